package com.renvaren.dmd2launcher.Applications.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.renvaren.dmd2launcher.Applications.AppInfo;
import com.renvaren.dmd2launcher.Applications.AppsListInstance;
import com.renvaren.dmd2launcher.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks an app for a shortcut slot. The result hands back the slot ("application") with the chosen
 * "package_name", or "delete" when show_delete offered the delete entry and it was picked.
 */
public class AppSelector extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_selector);
        int slot = getIntent().getIntExtra("application", 1);
        boolean showDelete = getIntent().getBooleanExtra("show_delete", false);
        AppInfo[] apps = AppsListInstance.getInstance().getAppsList(this);
        List<String> names = new ArrayList<>();
        if (showDelete)
            names.add(getString(R.string.app_selector_delete));
        for (AppInfo app : apps)
            names.add(app.getName());
        ListView list = findViewById(R.id.app_selector_list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener((parent, view, position, id) -> {
            Intent result = new Intent();
            result.putExtra("application", slot);
            if (showDelete && position == 0)
                result.putExtra("delete", true);
            else
                result.putExtra("package_name", apps[showDelete ? position - 1 : position].getPackageName());
            setResult(RESULT_OK, result);
            finish();
        });
    }
}
