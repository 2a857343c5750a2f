/*
 * List adapter that shows each server map entry as a row whose text, icon, spinner and progress
 * bar reflect its download state. The states are tested in a fixed order: downloading at zero
 * progress, downloading, installed with an equal date, installed with a different date, and no
 * local entity. In the downloading state, the map instance's downloader manager decides whether
 * the row shows the queued label or the entry's own progress message. Rows reuse their views
 * through a holder stored in the view tag.
 */
package com.renvaren.dmd2launcher.Map.UiBoxes.MapLayers.MapDownloader;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.renvaren.dmd2launcher.Map.MapInstance;
import com.renvaren.dmd2launcher.R;
import com.renvaren.dmd2launcher.Utils.Screen;

import java.util.List;

public class DialogCountryAdapter extends ArrayAdapter<MapDownloaderData> {

    private final int mResource;
    private final List<MapDownloaderData> items;
    private final MapInstance mapInstance;

    /**
     * The list is held by reference, so progress and messages set on its entries elsewhere show up
     * on the next refresh.
     */
    public DialogCountryAdapter(@NonNull Context mContext, int layoutResource, List<MapDownloaderData> list, MapInstance mapInstance) {
        super(mContext, layoutResource, list);
        this.mResource = layoutResource;
        this.items = list;
        this.mapInstance=mapInstance;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {

        ViewHolder holder;
        View convertView2 = convertView;
        // Inflation and view lookup happen only for new rows; recycled rows reuse the cached
        // holder.
        if (convertView2 == null) {
            holder = new ViewHolder();
            convertView2 = View.inflate(getContext(), mResource, null);

            holder.countryName = (AppCompatTextView) convertView2.findViewById(R.id.layer_name);
            holder.stateIcon = (AppCompatImageView) convertView2.findViewById(R.id.layer_icon);
            holder.loading_spinner = (ProgressBar) convertView2.findViewById(R.id.loading_spinner);
            holder.progressBar=  (LinearProgressIndicator) convertView2.findViewById(R.id.progressBar);
            convertView2.setTag(holder);
        } else {
            holder = (ViewHolder) convertView2.getTag();
        }

        // On ultra-wide landscape screens the name and icon are fixed at 60, a raw pixel value for
        // these setters.
        if (Screen.isUltraWideLandscape(convertView2.getContext())){
            holder.countryName.setHeight(60);
            holder.stateIcon.setMaxHeight(60);
            holder.stateIcon.setMinimumHeight(60);
            holder.stateIcon.setMinimumWidth(60);
            holder.stateIcon.setMaxWidth(60);

        }

        // A downloading entry still at 0 progress is shown as queued with an empty bar. This check
        // must come before the general downloading branch, which matches the same entries.
        if (items.get(position).getLocalEntity()!=null && items.get(position).getLocalEntity().getDownloading() && items.get(position).getDownloadProgress()==0){
            // Every state change is skipped for layouts without the state icon view, but the row
            // is still returned.
            if (holder.stateIcon!=null){
                holder.stateIcon.setVisibility(View.GONE);
                holder.loading_spinner.setVisibility(View.VISIBLE);
                holder.progressBar.setVisibility(View.VISIBLE);
                holder.countryName.setText(holder.stateIcon.getContext().getString(R.string.download_manager_active_download_in_queue));
                holder.progressBar.setProgress(0);
            }
            return convertView2;
        }
        else if (items.get(position).getLocalEntity()!=null && items.get(position).getLocalEntity().getDownloading()){
            if (holder.stateIcon!=null){
                // If the downloader manager reports the entry as not in its queue, the row keeps
                // the queued label but shows the current progress. If it is in the queue, the
                // entry's own download message replaces the label.
                if(!mapInstance.getDownloaderManager().isInQueue(items.get(position))){
                    holder.stateIcon.setVisibility(View.GONE);
                    holder.loading_spinner.setVisibility(View.VISIBLE);
                    holder.progressBar.setVisibility(View.VISIBLE);
                    holder.countryName.setText(holder.stateIcon.getContext().getString(R.string.download_manager_active_download_in_queue));
                    holder.progressBar.setProgress(items.get(position).getDownloadProgress());
                }
                    else{
                        holder.stateIcon.setVisibility(View.GONE);
                        holder.loading_spinner.setVisibility(View.VISIBLE);
                        holder.progressBar.setVisibility(View.VISIBLE);
                        holder.countryName.setText(items.get(position).getDownloadMessage());
                        holder.progressBar.setProgress(items.get(position).getDownloadProgress());
                    }

            }
            return convertView2;
            }

        else if (items.get(position).getLocalEntity()!=null && items.get(position).getDate().equals(items.get(position).getLocalEntity().getDate())){
            if (holder.stateIcon!=null){
                holder.countryName.setText(items.get(position).getCountry());
                holder.stateIcon.setVisibility(View.VISIBLE);
                // Spinner and bar are hidden explicitly, because a recycled row may have last
                // shown a download.
                holder.loading_spinner.setVisibility(View.GONE);
                holder.progressBar.setVisibility(View.GONE);
                holder.stateIcon.setImageDrawable(AppCompatResources.getDrawable(convertView2.getContext(), R.drawable.map_layers_downloader_download_good_icon));
            }
        }
        else if (items.get(position).getLocalEntity()!=null && !items.get(position).getDate().equals(items.get(position).getLocalEntity().getDate())){
            if (holder.stateIcon!=null){
                holder.countryName.setText("Update: "+items.get(position).getCountry());
                holder.stateIcon.setVisibility(View.VISIBLE);
                holder.loading_spinner.setVisibility(View.GONE);
                holder.progressBar.setVisibility(View.GONE);
                holder.stateIcon.setImageDrawable(AppCompatResources.getDrawable(convertView2.getContext(), R.drawable.map_layers_downloader_download_update_icon));
            }
        }
        else if (items.get(position).getLocalEntity()==null || !items.get(position).getLocalEntity().getDownloading()){
            if (holder.stateIcon!=null){
                holder.countryName.setText(items.get(position).getCountry());
                holder.stateIcon.setVisibility(View.VISIBLE);
                holder.loading_spinner.setVisibility(View.GONE);
                holder.progressBar.setVisibility(View.GONE);
                holder.stateIcon.setImageDrawable(AppCompatResources.getDrawable(convertView2.getContext(), R.drawable.map_layers_downloader_download_icon));
            }
        }
        return convertView2;
    }

    static class ViewHolder {

        AppCompatTextView countryName;
        AppCompatImageView stateIcon;
        ProgressBar loading_spinner;
        LinearProgressIndicator progressBar;
    }
}
