/*
 * Shows each server map as a list row in one of four states: queued or downloading, not
 * downloaded, downloaded and current, or downloaded with a different server date. Each bind
 * registers a DownloadListener with the shared DownloadManager and first unregisters the one from
 * the holder's previous bind, so a recycled row follows only the map it now shows. Progress from
 * the listener is stored on the ViewHolder, so rebinding a queued row redraws the last known
 * percentage instead of an empty bar.
 */
package com.renvaren.dmd2_map.UiBoxes.MapLayers.MapDownloader;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.renvaren.dmd2_downloader.DownloadListener;
import com.renvaren.dmd2_downloader.DownloadManager;
import com.renvaren.dmd2_downloader.RoomDB.EntityFileDownload;
import com.renvaren.dmd2_map.R;

import java.util.List;

public class DialogCountryAdapter extends ArrayAdapter<MapDownloaderData> {


    private final int mResource;
    private final List<MapDownloaderData> items;
    /**
     * Supplies the queue read by isInQueue and the listener registry that every row joins.
     */
    private final DownloadManager downloadManager;


    public DialogCountryAdapter(Context context, int resource, List<MapDownloaderData> countriesList, DownloadManager downloadManager) {
        super(context, resource, countriesList);
        mResource = resource;
        items = countriesList;
        this.downloadManager = downloadManager;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        View rowView;
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            rowView = View.inflate(getContext(), mResource, null);

            holder.countryName = rowView.findViewById(R.id.layer_name);
            holder.stateIcon = rowView.findViewById(R.id.layer_icon);
            holder.loading_spinner= rowView.findViewById(R.id.loading_spinner);
            holder.progressBar= rowView.findViewById(R.id.progressBar);
            holder.progress = 0;

            rowView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
            rowView = convertView;
        }

        // Progress kept on the holder belongs to the map it was bound to. Start from zero when the
        // row now shows a different map.
        String boundFileName = items.get(position).getFileName();
        if (boundFileName == null || !boundFileName.equals(holder.boundFileName)) {
            holder.progress = 0;
        }
        holder.boundFileName = boundFileName;

        // Drops the listener from this holder's previous bind before a new one replaces it. On a
        // fresh holder the field is still null.
        downloadManager.removeDownloadManagerListener(holder.downloadListener);
        ViewHolder finalHolder = holder;
        // Matches events by exact equality of the reported path with the map's file name. On a
        // match it stores the progress and switches the row to the downloading look, with the
        // warning text replacing the country name.
        holder.downloadListener = (filePath, warning, progress) -> {
            if (filePath!=null && items.get(position)!=null && items.get(position).getFileName()!=null && filePath.equals(items.get(position).getFileName())){
                finalHolder.progress = progress;
                if (finalHolder.stateIcon!=null) {
                    finalHolder.stateIcon.setVisibility(View.GONE);
                    finalHolder.loading_spinner.setVisibility(View.VISIBLE);

                    finalHolder.progressBar.setVisibility(View.VISIBLE);
                    finalHolder.countryName.setText(warning);
                    finalHolder.progressBar.setProgress(progress);
                }
            }
        };

        downloadManager.addDownloadManagerListener(holder.downloadListener);

        // Queue membership is checked before local state, so a map being updated shows progress
        // rather than its update icon.
        if (isInQueue(position)) {
            if (holder.stateIcon!=null) {
                holder.stateIcon.setVisibility(View.GONE);
                holder.loading_spinner.setVisibility(View.VISIBLE);

                holder.progressBar.setVisibility(View.VISIBLE);
                // The queued message stays until the listener's first event replaces it with that
                // event's warning text.
                holder.countryName.setText(holder.stateIcon.getContext().getString(R.string.download_manager_active_download_in_queue));
                holder.progressBar.setProgress(holder.progress);
            }
        } else if (items.get(position).getLocalEntity()==null){
            holder.countryName.setText(items.get(position).getCountry());
            holder.stateIcon.setVisibility(View.VISIBLE);
            holder.loading_spinner.setVisibility(View.GONE);

            holder.progressBar.setVisibility(View.GONE);
            holder.stateIcon.setImageDrawable(AppCompatResources.getDrawable(rowView.getContext(), R.drawable.map_layers_downloader_download_icon));
        } else if (items.get(position).getDate().equals(items.get(position).getLocalEntity().getDate())){
            holder.countryName.setText(items.get(position).getCountry());
            holder.stateIcon.setVisibility(View.VISIBLE);
            holder.loading_spinner.setVisibility(View.GONE);

            holder.progressBar.setVisibility(View.GONE);
            holder.stateIcon.setImageDrawable(AppCompatResources.getDrawable(rowView.getContext(), R.drawable.map_layers_downloader_download_good_icon));
        } else {
            holder.countryName.setText(items.get(position).getCountry());
            holder.stateIcon.setVisibility(View.VISIBLE);
            holder.loading_spinner.setVisibility(View.GONE);

            holder.progressBar.setVisibility(View.GONE);
            holder.stateIcon.setImageDrawable(AppCompatResources.getDrawable(rowView.getContext(), R.drawable.map_layers_downloader_download_update_icon));
        }
        return rowView;
    }

    /**
     * True when any queued path contains this map's file name as a substring, e.g. a path ending
     * in /maps/france.map matches france.map. An empty or missing queue gives false.
     */
    private boolean isInQueue(int position){
        boolean value = false;
        if (downloadManager!=null && downloadManager.getDownloadQueue()!=null && items!=null && !downloadManager.getDownloadQueue().isEmpty()){

            for (EntityFileDownload fileDownload:downloadManager.getDownloadQueue()) {
                if (items.get(position) != null && fileDownload.getPath() != null && fileDownload.getPath().contains(items.get(position).getFileName())) {
                    value = true;
                    break;
                }
            }
        }
        return value;
    }

    static class ViewHolder {
        AppCompatTextView countryName;
        AppCompatImageView stateIcon;
        ProgressBar loading_spinner;
        LinearProgressIndicator progressBar;
        /**
         * Last progress reported for boundFileName, reset to zero when the row is bound to another
         * map.
         */
        int progress;
        String boundFileName;
        /**
         * Kept so that the next bind of this row can unregister the listener before adding its
         * replacement.
         */
        DownloadListener downloadListener;
    }

}
