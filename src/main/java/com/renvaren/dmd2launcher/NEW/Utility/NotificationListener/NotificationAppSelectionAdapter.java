/*
 * Binds one list row per app, showing its icon, label and a switch that turns notification display
 * on or off for that app. A switch change updates three things together: the app's in-memory
 * notification entry, the package filter held statically by NotificationService, and the stored
 * state, which is written on the database executor. No row view is ever shared between positions,
 * because every position has its own view type.
 */
package com.renvaren.dmd2launcher.NEW.Utility.NotificationListener;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.renvaren.dmd2launcher.NEW.Apps.AppData;
import com.renvaren.dmd2launcher.NEW.ModulesController;
import com.renvaren.dmd2launcher.R;

import java.util.List;

public class NotificationAppSelectionAdapter extends ArrayAdapter<AppData> {
    private final int mResource;
    private final List<AppData> appData;
    /**
     * Caches the row's child views, so rebinding a recycled row skips the findViewById lookups.
     */
    static class ViewHolder {
        ImageView appIcon;
        TextView appLabel;
        SwitchCompat switchCompat;
    }
    private final ModulesController modulesController;

    public NotificationAppSelectionAdapter(Context context, ModulesController modulesController, int resource, List<AppData> objects) {
        super(context, resource, objects);
        mResource = resource;
        appData = objects;
        this.modulesController = modulesController;
    }

    @Override
    public int getViewTypeCount() {
        // With one view type per row, ListView only hands back a view created for the same
        // position, so the position captured by the switch listener below stays correct.
        return getCount();
    }

    @Override
    public int getItemViewType(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = View.inflate(getContext(), mResource, null);
            holder.appIcon = convertView.findViewById(R.id.app_icon);
            holder.appLabel = convertView.findViewById(R.id.app_name);
            holder.switchCompat = convertView.findViewById(R.id.enable_switch);
            // The listener is attached before the first setChecked below. Binding a row whose
            // entry is on therefore fires it once with true, which adds the package to the filter
            // and rewrites the same stored value.
            holder.switchCompat.setOnCheckedChangeListener((compoundButton, isChecked) -> {
                appData.get(position).getNotificationDbEntry().setShowNotification(isChecked);

                if(isChecked) {
                    NotificationService.addFilteredApp(appData.get(position).getPackageName());
                } else {
                    NotificationService.removeFilteredApp(appData.get(position).getPackageName());
                }

                // Only the stored write goes to the database executor; the in-memory entry and the
                // service filter have already changed on the calling thread.
                modulesController.getDatabase().databaseWriteExecutor.execute(() -> modulesController.getDatabase().daoApps().updateStateByPackageName(appData.get(position).getPackageName(), isChecked));
            });
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.switchCompat.setChecked(appData.get(position).getNotificationDbEntry().getShowNotification());
        holder.appIcon.setImageDrawable(appData.get(position).getIcon());
        holder.appLabel.setText(appData.get(position).getLabel());

        return convertView;
    }
}
