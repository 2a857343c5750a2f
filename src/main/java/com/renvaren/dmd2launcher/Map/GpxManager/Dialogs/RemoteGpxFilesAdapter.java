/*
 * Lists remote GPX files in a RecyclerView, filters them by color, vehicle, difficulty and tag,
 * and marks the files already loaded. setItems replaces the full list, starts a loaded-cache
 * refresh and rebuilds filteredItems. setFilter and clearFilters also rebuild that list, and
 * binding reads only filteredItems. The loaded marker comes from two id sets that
 * refreshLoadedFilesCache fills from the synced-GPX database table on a single background thread,
 * then swaps in on the main thread before a full redraw. Taps go to an optional
 * OnItemClickListener, and release stops the background executor.
 */
package com.renvaren.dmd2launcher.Map.GpxManager.Dialogs;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.renvaren.dmd2launcher.Map.GpxManager.GpxSync;
import com.renvaren.dmd2launcher.Map.MapInstance;
import com.renvaren.dmd2launcher.Map.RoomDB.EntitySyncedGPX;
import com.renvaren.dmd2launcher.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RemoteGpxFilesAdapter extends RecyclerView.Adapter<RemoteGpxFilesAdapter.ViewHolder> {

    private final LayoutInflater inflater;
    /**
     * The full unfiltered list; filteredItems holds the matching subset in the same order, and
     * positions in the RecyclerView refer to it.
     */
    private final List<GpxSync.RemoteGpxFile> items;
    private final List<GpxSync.RemoteGpxFile> filteredItems;
    private final MapInstance mapInstance;

    /**
     * Ids of files marked loaded in the database. They are built on the single background thread,
     * so refreshes run one at a time in submit order, and swapped in on the main thread.
     */
    private final Set<String> loadedServerIds = new HashSet<>();
    /**
     * Share ids of loaded files, used for shared remote files instead of server ids.
     */
    private final Set<String> loadedShareIds = new HashSet<>();
    private final ExecutorService backgroundExecutor = Executors.newSingleThreadExecutor();

    /**
     * A null filter turns its criterion off; all four start null and clearFilters resets them to
     * null.
     */
    private String colorFilter = null;
    private String vehicleFilter = null;
    private String difficultyFilter = null;
    private String tagFilter = null;

    private OnItemClickListener clickListener;

    public interface OnItemClickListener {
        void onItemClick(GpxSync.RemoteGpxFile file, int position);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final View itemRoot;
        final AppCompatImageView icon;
        final AppCompatTextView title;
        final AppCompatImageView distanceIcon;
        final AppCompatTextView distance;
        final AppCompatTextView tracks;
        final AppCompatTextView routes;
        final AppCompatTextView waypoints;
        final AppCompatTextView source;
        final AppCompatImageView loadedIndicator;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            itemRoot = itemView.findViewById(R.id.item_root);
            icon = itemView.findViewById(R.id.file_icon);
            title = itemView.findViewById(R.id.file_title);
            distanceIcon = itemView.findViewById(R.id.distance_icon);
            distance = itemView.findViewById(R.id.file_distance);
            tracks = itemView.findViewById(R.id.file_tracks);
            routes = itemView.findViewById(R.id.file_routes);
            waypoints = itemView.findViewById(R.id.file_waypoints);
            source = itemView.findViewById(R.id.file_source);
            loadedIndicator = itemView.findViewById(R.id.loaded_indicator);
        }
    }

    public RemoteGpxFilesAdapter(Context context, MapInstance mapInstance) {
        this.inflater = LayoutInflater.from(context);
        this.items = new ArrayList<>();
        this.filteredItems = new ArrayList<>();
        this.mapInstance = mapInstance;
        refreshLoadedFilesCache();
    }

    /**
     * The database is read off the main thread into local sets. Those sets are copied into the
     * fields only inside the posted runnable, so onBindViewHolder on the main thread never sees a
     * half-filled set.
     */
    public void refreshLoadedFilesCache() {
        backgroundExecutor.execute(() -> {
            try {
                Set<String> serverIds = new HashSet<>();
                Set<String> shareIds = new HashSet<>();

                List<EntitySyncedGPX> syncedGPXList = mapInstance.getDatabase().daoEntitySyncedGPX().getAll();
                if (syncedGPXList != null) {
                    for (EntitySyncedGPX synced : syncedGPXList) {
                        // Only rows flagged as loaded count, and null or empty ids are skipped so
                        // they can never match a file.
                        if (synced.getIs_loaded()) {
                            String serverId = synced.getServer_id();
                            String shareId = synced.getShare_id();

                            if (serverId != null && !serverId.isEmpty()) {
                                serverIds.add(serverId);
                            }
                            if (shareId != null && !shareId.isEmpty()) {
                                shareIds.add(shareId);
                            }
                        }
                    }
                }

                mapInstance.getMainThreadHandler().post(() -> {
                    loadedServerIds.clear();
                    loadedServerIds.addAll(serverIds);
                    loadedShareIds.clear();
                    loadedShareIds.addAll(shareIds);
                    // A full redraw is needed because any visible row's loaded indicator may have
                    // changed.
                    notifyDataSetChanged();
                });

            } catch (Exception e) {
                // On failure only a log line is written; the sets keep their previous contents and
                // no redraw happens.
                Log.e("RemoteGpxFilesAdapter", "Failed to refresh loaded GPX files", e);
            }
        });
    }

    /**
     * Shared files with a share id are looked up by share id, and all others by server id. A
     * shared file whose shareId is null falls through to the server-id check on its id, and a file
     * with no usable id is treated as not loaded.
     */
    private boolean isFileLoadedCached(GpxSync.RemoteGpxFile remoteFile) {
        if (remoteFile == null) return false;

        if (remoteFile.isShared && remoteFile.shareId != null) {
            return loadedShareIds.contains(remoteFile.shareId);
        } else if (remoteFile.id != null) {
            return loadedServerIds.contains(remoteFile.id);
        }

        return false;
    }

    /**
     * A null argument leaves the list empty. The cache refresh is asynchronous, so applyFilters
     * first draws rows with the old id sets, and they are redrawn once the refresh posts its
     * result.
     */
    public void setItems(List<GpxSync.RemoteGpxFile> newItems) {
        items.clear();
        if (newItems != null) {
            items.addAll(newItems);
        }
        refreshLoadedFilesCache();
        applyFilters();
    }

    /**
     * filterType must not be null, because a switch on a null String throws NullPointerException.
     * An unknown type changes nothing but still rebuilds the list, and a null value clears just
     * that criterion.
     */
    public void setFilter(String filterType, String value) {
        switch (filterType) {
            case "colors":
                colorFilter = value;
                break;
            case "vehicles":
                vehicleFilter = value;
                break;
            case "difficulties":
                difficultyFilter = value;
                break;
            case "tags":
                tagFilter = value;
                break;
        }
        applyFilters();
    }

    public void clearFilters() {
        colorFilter = null;
        vehicleFilter = null;
        difficultyFilter = null;
        tagFilter = null;
        applyFilters();
    }

    private void applyFilters() {
        filteredItems.clear();

        for (GpxSync.RemoteGpxFile file : items) {
            if (matchesFilters(file)) {
                filteredItems.add(file);
            }
        }

        notifyDataSetChanged();
    }

    /**
     * A criterion rejects a file only when both the filter and the file's field are set and
     * differ, so a file with a null field passes that criterion. Color, vehicle and difficulty
     * compare whole values ignoring case, while tags use a case-insensitive substring match.
     * Example: a tag filter "hill" matches tags "Hills,Forest".
     */
    private boolean matchesFilters(GpxSync.RemoteGpxFile file) {
        if (colorFilter != null && file.color != null && !file.color.equalsIgnoreCase(colorFilter)) {
            return false;
        }

        if (vehicleFilter != null && file.vehicle != null && !file.vehicle.equalsIgnoreCase(vehicleFilter)) {
            return false;
        }

        if (difficultyFilter != null && file.difficulty != null && !file.difficulty.equalsIgnoreCase(difficultyFilter)) {
            return false;
        }

        if (tagFilter != null && file.tags != null && !file.tags.toLowerCase().contains(tagFilter.toLowerCase())) {
            return false;
        }

        return true;
    }

    public void setClickListener(OnItemClickListener listener) {
        this.clickListener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.list_line_gpx_remote_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Ignores positions outside the filtered list.
        if (position < 0 || position >= filteredItems.size()) return;

        GpxSync.RemoteGpxFile remoteFile = filteredItems.get(position);
        if (remoteFile == null) return;

        holder.title.setText(remoteFile.title);

        // A zero or negative distance hides both the distance text and its icon. Example: 1234
        // gives "1.2 km" with the locale's decimal separator, 850 gives "850 m", and 999.6 stays
        // under 1000 and gives "1000 m".
        if (remoteFile.distance > 0) {
            String distanceText;
            if (remoteFile.distance >= 1000) {
                distanceText = String.format(Locale.getDefault(), "%.1f km", remoteFile.distance / 1000.0);
            } else {
                distanceText = String.format(Locale.getDefault(), "%.0f m", remoteFile.distance);
            }
            holder.distance.setText(distanceText);
            holder.distance.setVisibility(View.VISIBLE);
            holder.distanceIcon.setVisibility(View.VISIBLE);
        } else {
            holder.distance.setVisibility(View.GONE);
            holder.distanceIcon.setVisibility(View.GONE);
        }

        // Each count is hidden at zero and uses the singular word only at exactly 1, so 1 gives "1
        // track" and 3 gives "3 tracks".
        if (remoteFile.tracksCount > 0) {
            holder.tracks.setText(remoteFile.tracksCount + " " +
                    (remoteFile.tracksCount == 1 ? "track" : "tracks"));
            holder.tracks.setVisibility(View.VISIBLE);
        } else {
            holder.tracks.setVisibility(View.GONE);
        }

        if (remoteFile.routesCount > 0) {
            holder.routes.setText(remoteFile.routesCount + " " +
                    (remoteFile.routesCount == 1 ? "route" : "routes"));
            holder.routes.setVisibility(View.VISIBLE);
        } else {
            holder.routes.setVisibility(View.GONE);
        }

        if (remoteFile.waypointsCount > 0) {
            holder.waypoints.setText(remoteFile.waypointsCount + " " +
                    (remoteFile.waypointsCount == 1 ? "waypoint" : "waypoints"));
            holder.waypoints.setVisibility(View.VISIBLE);
        } else {
            holder.waypoints.setVisibility(View.GONE);
        }

        // Both branches set the text and make the view visible, because a recycled row may still
        // carry values from another file.
        if (remoteFile.isShared) {
            String sharedByText = mapInstance.getContext().getString(R.string.gpx_manager_remote_shared_by);
            if (remoteFile.sharedBy != null && !remoteFile.sharedBy.isEmpty()) {
                sharedByText += " " + remoteFile.sharedBy;
            }
            holder.source.setText(sharedByText);
            holder.source.setVisibility(View.VISIBLE);
        } else {
            holder.source.setText(mapInstance.getContext().getString(R.string.gpx_manager_remote_my_file));
            holder.source.setVisibility(View.VISIBLE);
        }

        // A file counts as loaded when its id is in the cached sets or its own showOnMap flag is
        // set. Loaded rows show the indicator and are dimmed to 0.6 alpha, and other rows are
        // reset to full alpha.
        boolean isLoaded = isFileLoadedCached(remoteFile) || remoteFile.showOnMap;

        if (isLoaded) {
            holder.loadedIndicator.setVisibility(View.VISIBLE);
            holder.itemRoot.setAlpha(0.6f);
        } else {
            holder.loadedIndicator.setVisibility(View.GONE);
            holder.itemRoot.setAlpha(1.0f);
        }

        // clickListener is read at click time, so a listener set after binding still receives the
        // tap. The position passed is the bind-time index in filteredItems.
        holder.itemRoot.setOnClickListener(v -> {
            if (clickListener != null) {
                clickListener.onItemClick(remoteFile, position);
            }
        });
    }

    @Override
    public int getItemCount() {
        return filteredItems.size();
    }

    /**
     * shutdownNow interrupts a refresh that is still running. After this, refreshLoadedFilesCache,
     * and setItems through it, will have their task rejected by the executor with
     * RejectedExecutionException. Exceptions from the shutdown itself are ignored.
     */
    public void release() {
        try {
            backgroundExecutor.shutdownNow();
        } catch (Exception ignored) {}
    }
}
