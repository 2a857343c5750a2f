/*
 * Shows one row per app with its icon, label and a switch, where the switch is on when the app is
 * hidden from the drawer. The switch state is the inverse of the app's stored showOnDrawer flag. A
 * user toggle updates the app's in-memory entry right away and writes the same value to the
 * database on a background thread. Bind first removes the shared listener, sets the tag and
 * checked state, then attaches the listener again, so bind-time changes are never saved.
 */
package com.renvaren.dmd2launcher.Apps.Filter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.annotation.LayoutRes;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.materialswitch.MaterialSwitch;
import com.renvaren.dmd2launcher.Apps.AppData;
import com.renvaren.dmd2launcher.ModulesController;
import com.renvaren.dmd2launcher.R;

import java.util.List;
import java.util.Objects;

public class AppsFilterAdapter extends RecyclerView.Adapter<AppsFilterAdapter.ViewHolder> {

    private ModulesController modulesController;
    private final List<AppData> mData;
    private final int mResource;


    /**
     * The list is kept by reference, so the caller can change its contents and then call a notify
     * method. Stable ids let the RecyclerView match rows across a full refresh.
     */
    public AppsFilterAdapter(ModulesController c, @LayoutRes int viewResource, List<AppData> data) {
        modulesController = c;
        mResource = viewResource;
        mData = data;
        setHasStableIds(true);
    }

    @Override
    public long getItemId(int position) {
        // Ids come from the package name's hash. A position outside the list falls back to the
        // position itself.
        AppData item = (position >= 0 && position < mData.size()) ? mData.get(position) : null;
        return item != null ? item.getPackageName().hashCode() : position;
    }

    /**
     * One listener is shared by every row; it finds the row's app through the switch tag that bind
     * sets.
     */
    private final CompoundButton.OnCheckedChangeListener switchListener = (buttonView, isChecked) -> {

        // Only a touch-driven change counts, so a setChecked call made during binding or recycling
        // never writes to the database.
        if (buttonView.isPressed()) {
            Object tag = buttonView.getTag();
            if (tag instanceof AppData) {
                AppData appData = (AppData) tag;

                // The value is inverted: switch on means the app is not shown on the drawer.
                appData.getNotificationDbEntry().setShowOnDrawer(!isChecked);

                modulesController.runMultiThread(() -> modulesController.getDatabase().daoApps().updateShowOnDrawerStateByPackageName(appData.getPackageName(), !isChecked));
            }
        }

    };


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(mResource, parent, false);

        ViewHolder viewHolder = new ViewHolder(view);

        viewHolder.materialSwitch.setOnCheckedChangeListener(switchListener);
        return viewHolder;
    }


    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        AppData appData = mData.get(position);

        // Detaching the listener before retagging and setting the state keeps a recycled switch
        // from reporting the old app's change.
        holder.materialSwitch.setOnCheckedChangeListener(null);
        holder.materialSwitch.setTag(appData);
        holder.materialSwitch.setChecked(!Objects.requireNonNull(appData).getNotificationDbEntry().getShowOnDrawer());
        holder.materialSwitch.setOnCheckedChangeListener(switchListener);

        holder.appIcon.setImageDrawable(appData.getIcon());
        holder.appLabel.setText(appData.getLabel());
    }


    @Override
    public int getItemCount() {
        // A null list reports zero rows instead of throwing.
        return mData != null ? mData.size() : 0;
    }


    static class ViewHolder extends RecyclerView.ViewHolder {
        AppCompatImageView appIcon;
        AppCompatTextView appLabel;
        MaterialSwitch materialSwitch;

        ViewHolder(View itemView) {
            super(itemView);
            appIcon = itemView.findViewById(R.id.app_icon);
            appLabel = itemView.findViewById(R.id.app_name);
            materialSwitch = itemView.findViewById(R.id.enable_switch);

        }
    }
}
