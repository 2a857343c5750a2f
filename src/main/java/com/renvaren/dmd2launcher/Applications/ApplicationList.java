package com.renvaren.dmd2launcher.Applications;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.renvaren.dmd2launcher.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The "apps" screen: the installed apps from AppsListInstance; a tap starts the app.
 */
public class ApplicationList extends Fragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.applications_list, container, false);
        AppInfo[] apps = AppsListInstance.getInstance().getAppsList(requireContext());
        List<String> names = new ArrayList<>();
        for (AppInfo app : apps)
            names.add(app.getName());
        GridView grid = layout.findViewById(R.id.applications_grid);
        grid.setAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1, names));
        grid.setOnItemClickListener((parent, view, position, id) -> {
            Intent launch = requireContext().getPackageManager().getLaunchIntentForPackage(apps[position].getPackageName());
            if (launch != null)
                startActivity(launch);
        });
        return layout;
    }
}
