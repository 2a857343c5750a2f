/*
 * Binds a list of AppData to rows that each show an app's icon, label and a switch. The switch
 * shows the app's stored show-notification flag. A user toggle does three things: it updates that
 * flag in memory, adds or removes the package in the notification service manager's filter, and
 * queues a database write through the controller. The list is held by reference, so a caller that
 * changes it in place must call notifyDataSetChanged to refresh the rows.
 */
package com.renvaren.dmd2launcher.Utility.NotificationListener;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.materialswitch.MaterialSwitch;
import com.renvaren.dmd2launcher.Apps.AppData;
import com.renvaren.dmd2launcher.ModulesController;
import com.renvaren.dmd2launcher.R;

import java.util.List;

public class NotificationAppSelectionAdapter extends RecyclerView.Adapter<NotificationAppSelectionAdapter.ViewHolder> {

    private final Context context;
    private final int mResource;
    /**
     * Same list object the caller passed in, not a copy; getItemCount and binding read it live.
     */
    private final List<AppData> appData;
    private final ModulesController modulesController;

    public NotificationAppSelectionAdapter(Context context, ModulesController modulesController, @LayoutRes int resource, @NonNull List<AppData> appData) {
        this.context = context;
        this.mResource = resource;
        this.appData = appData;
        this.modulesController = modulesController;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view  = LayoutInflater.from(context).inflate(mResource,parent,false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Position must be within appData's current size, so the list must not shrink without a
        // matching notify call.
        AppData a = appData.get(position);

        // A recycled holder still carries the listener bound to its previous app, so it is removed
        // before setChecked. Otherwise that old listener could fire for the wrong package.
        holder.materialSwitch.setOnCheckedChangeListener(null);
        holder.materialSwitch.setChecked(a.getNotificationDbEntry().getShowNotification());

        holder.appIcon.setImageDrawable(a.getIcon());
        holder.appLabel.setText(a.getLabel());


        // The lambda captures this row's AppData, so each switch writes only to the app it was
        // bound with.
        holder.materialSwitch.setOnCheckedChangeListener((buttonView,isChecked)->{
            // Only a toggle made while the switch is pressed is acted on. Checked changes from
            // setChecked during binding or a notifyDataSetChanged refresh write nothing back.
            if(buttonView.isPressed()) {
                a.getNotificationDbEntry().setShowNotification(isChecked);
                if(isChecked){
                    modulesController.getNotificationServiceManager().addFilteredApp(a.getPackageName());
                }else{
                    modulesController.getNotificationServiceManager().removeFilteredApp(a.getPackageName());
                }
                boolean newState = isChecked;
                // Memory and filter change at once on the calling thread, while the database
                // update runs through runMultiThread.
                modulesController.runMultiThread(()->{
                    modulesController.getDatabase().daoApps().updateNotificationStateByPackageName(a.getPackageName(),newState);
                });
            }
        });
    }

    @Override
    public int getItemCount() {
        return appData.size();
    }

    /**
     * Looks up the row's views once when the row is inflated. The ids must exist in the layout
     * passed as mResource, or findViewById returns null and binding fails with a
     * NullPointerException.
     */
    static class ViewHolder extends RecyclerView.ViewHolder{

        AppCompatImageView appIcon;
        AppCompatTextView appLabel;
        MaterialSwitch materialSwitch;

        ViewHolder(View itemView) {
            super(itemView);
            this.appIcon = itemView.findViewById(R.id.app_icon);
            this.appLabel = itemView.findViewById(R.id.app_name);
            this.materialSwitch = itemView.findViewById(R.id.enable_switch);
        }
    }
}
