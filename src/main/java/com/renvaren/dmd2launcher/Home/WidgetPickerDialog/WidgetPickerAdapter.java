/*
 * Supplies the rows of the widget picker list from a list of widget data, giving each row its long
 * name. The layout is chosen per row by whether that widget fits the dialog's target panel. On
 * screens the dialog reports as ultra-wide landscape, rows get a fixed height.
 */
package com.renvaren.dmd2launcher.Home.WidgetPickerDialog;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

import com.renvaren.dmd2launcher.Home.WidgetData;
import com.renvaren.dmd2launcher.R;

import java.util.List;

public class WidgetPickerAdapter extends ArrayAdapter<WidgetData> {

    private final List<WidgetData> widgetData;
    private final WidgetData.WidgetPanels panel;
    private final boolean automotive;

    public WidgetPickerAdapter(@NonNull Context context, int textViewResourceId, @NonNull List<WidgetData> objects, WidgetData.WidgetPanels panel, boolean automotive) {
        super(context, textViewResourceId, objects);
        this.widgetData = objects;
        this.panel = panel;
        this.automotive = automotive;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        // A fresh holder and a freshly inflated row are made on every call, and convertView is
        // never reused.
        ViewHolder holder = new ViewHolder();


        holder.positionHolder = position;

        View itemView;

        // Widgets whose compatible slots do not include this panel get the empty-line layout. Both
        // layouts must hold an app_name text view, since it is read below without a check.
        if(!widgetData.get(holder.positionHolder).getCompatibleSlots().contains(panel)){
            itemView = View.inflate(getContext(),R.layout.home_widgets_picker_line_empty, null);
        }else {
            itemView = View.inflate(getContext(), R.layout.list_line_text_only, null);
        }

        holder.appLabel = itemView.findViewById(R.id.app_name);

        if (automotive) {
            // This is a fixed height in pixels, applied only when the automotive flag is set.
            holder.appLabel.setHeight(65);
        }

        itemView.setTag(holder);

        holder.positionHolder = position;

        holder.appLabel.setText(widgetData.get(position).getLongName());

        return itemView;
    }

    static class ViewHolder extends Object {
        int positionHolder;

        AppCompatTextView appLabel;


    }

}
