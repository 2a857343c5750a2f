package com.renvaren.dmd2launcher.OBD.DTC;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;

import com.renvaren.dmd2launcher.R;

import java.util.List;

/**
 * Lists the trouble codes of the DTC dialog, one "CODE : description" line each. Rows are taller
 * on ultra-wide landscape screens.
 */
public class DtcDialogAdapter extends ArrayAdapter<String> {

    private final int layout;
    private final boolean ultraWide;

    public DtcDialogAdapter(Context context, int layout, List<String> codes, boolean ultraWide) {
        super(context, layout, codes);
        this.layout = layout;
        this.ultraWide = ultraWide;
    }

    @Override
    public @NonNull View getView(int position, View convertView, @NonNull ViewGroup parent) {
        View row = convertView != null ? convertView : View.inflate(getContext(), layout, null);
        AppCompatTextView code = row.findViewById(R.id.app_name);
        code.setText(getItem(position));
        code.setHeight(ultraWide ? 60 : 50);
        return row;
    }
}
