/*
 * A RecyclerView adapter that lists GPX files, one row each with a title and a show/hide icon.
 * When a row is bound, its background depends on three things: whether the analysis manager's last
 * point lies within distance 500 of a track or route of that file, whether the file is the
 * selected one, and the screen orientation. Tapping the icon toggles the file's visibility through
 * the GPX manager. Tapping elsewhere calls the item click listener and repaints the selection on
 * the views themselves. The fields selectedFile, previousSelectedView and
 * previousSelectedViewWasGreen are shared between binding and click handling, so a tap shows its
 * highlight without a rebind, and a later bind keeps it.
 */
package com.renvaren.dmd2launcher.Map.GpxManager.Dialogs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.renvaren.dmd2launcher.Map.GpxManager.DataTypes.GpxFile;
import com.renvaren.dmd2launcher.Map.MapInstance;
import com.renvaren.dmd2launcher.R;

import java.util.List;

public class GpxFilesAdapter extends RecyclerView.Adapter<GpxFilesAdapter.ViewHolder> {
    private final List<GpxFile> items;
    private ItemClickListener mClickListener;
    private final LayoutInflater mInflater;
    private final int mResource;
    private final MapInstance mapInstance;
    /**
     * Compared by reference against the items during binding, and set only when a row is tapped;
     * null means no row gets a selected background.
     */
    private GpxFile selectedFile;
    /**
     * Root layout of the row last drawn as selected, written both in binding and in onClick;
     * onClick resets its background when a different row is tapped.
     */
    private View previousSelectedView=null;
    /**
     * Set only in onClick; it picks which unselected background is restored to
     * previousSelectedView on the next tap, green contour or plain.
     */
    private boolean previousSelectedViewWasGreen=false;
    private OnItemLongClickListener onItemLongClickListener;

    /**
     * The caller's list is stored as is, not copied, so later edits to it show here after the
     * usual notify calls.
     */
    GpxFilesAdapter(Context context, int resource, List<GpxFile> items, MapInstance mapInstance) {
        this.mInflater = LayoutInflater.from(context);
        this.mResource = resource;
        this.items = items;
        this.mapInstance = mapInstance;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = mInflater.inflate(mResource, parent, false);
        // Haptic feedback is switched off on the inflated row; the ViewHolder also switches it off
        // on the row and its root layout.
        view.setHapticFeedbackEnabled(false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Negative positions and a null or empty list bind nothing, so a recycled row keeps
        // whatever it last showed.
        if(position <=-1){
            return;
        }

        if(items==null || items.isEmpty()){
            return;
        }

        // The bounds and null checks only steer the icon choice: any failing check shows the hide
        // icon.
        if(items.size() > position && items.get(position)!=null && items.get(position).getState()){
            holder.show_hide.setImageDrawable(
                    AppCompatResources.getDrawable(
                            holder.show_hide.getContext(),
                            R.drawable.gpx_show_icon
                    )
            );
        }else {
            holder.show_hide.setImageDrawable(
                    AppCompatResources.getDrawable(
                            holder.show_hide.getContext(),
                            R.drawable.gpx_hide_icon)
            );
        }

        //connected to gpx route overlay, use this to color different connected elements
        if(mapInstance.getGpxManager().getAnalysisManager().getLastPoint()!=null) {
            // Green case for tracks: the last point's track must belong to this exact file object
            // (==) and its distance to the line must be below 500. For example, 499.9 passes; 500
            // falls through to the route test and then to the plain backgrounds.
            if(mapInstance.getGpxManager().getAnalysisManager().getLastPoint().getGpxTrack()!=null
                    && mapInstance.getGpxManager().getAnalysisManager().getLastPoint().getGpxTrack().getGpxFile()==items.get(position)
                    && mapInstance.getGpxManager().getAnalysisManager().getLastPoint().getDistanceToLine()<500) {
                // Inside the green case, the selected file gets the selected variant and becomes
                // previousSelectedView; landscape uses the open drawables and portrait uses the
                // closed ones.
                if(selectedFile!=null) {
                    if (items.get(position) == selectedFile) {
                        previousSelectedView = holder.main_root;
                        if (mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)) {
                            holder.main_root.setBackgroundResource(R.drawable.global_box_contour_thin_green_open_selected);
                        } else {
                            holder.main_root.setBackgroundResource(R.drawable.global_box_contour_thing_green_closed_selected);
                        }
                    } else {
                        if (mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)) {
                            holder.main_root.setBackgroundResource(R.drawable.global_box_contour_thing_green_open_unselected);
                        } else {
                            holder.main_root.setBackgroundResource(R.drawable.global_box_contour_thing_green_closed_unselected);
                        }
                    }
                }
                else{
                    if (mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)) {
                        holder.main_root.setBackgroundResource(R.drawable.global_box_contour_thing_green_open_unselected);
                    } else {
                        holder.main_root.setBackgroundResource(R.drawable.global_box_contour_thing_green_closed_unselected);
                    }
                }
            }
            else if(mapInstance.getGpxManager().getAnalysisManager().getLastPoint().getGpxRoute()!=null
                    && mapInstance.getGpxManager().getAnalysisManager().getLastPoint().getGpxRoute().getGpxFile()==items.get(position)
                    && mapInstance.getGpxManager().getAnalysisManager().getLastPoint().getDistanceToLine()<500) {
                // Same green rules as for tracks, applied when the last point lies on a route
                // owned by this file.
                if(selectedFile!=null) {
                    if (items.get(position) == selectedFile) {
                        previousSelectedView = holder.main_root;
                        if (mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)) {
                            holder.main_root.setBackgroundResource(R.drawable.global_box_contour_thin_green_open_selected);
                        } else {
                            holder.main_root.setBackgroundResource(R.drawable.global_box_contour_thing_green_closed_selected);
                        }
                    } else {
                        if (mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)) {
                            holder.main_root.setBackgroundResource(R.drawable.global_box_contour_thing_green_open_unselected);
                        } else {
                            holder.main_root.setBackgroundResource(R.drawable.global_box_contour_thing_green_closed_unselected);
                        }
                    }
                }
                else{
                    if (mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)) {
                        holder.main_root.setBackgroundResource(R.drawable.global_box_contour_thing_green_open_unselected);
                    } else {
                        holder.main_root.setBackgroundResource(R.drawable.global_box_contour_thing_green_closed_unselected);
                    }
                }
            }
            else {
                // There is a last point, but it is not near this file: both orientations use the
                // same drawables, the accent one for the selected file and the unselected one
                // otherwise.
                if (mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)) {
                    if (selectedFile != null && items.get(position) == selectedFile) {
                        previousSelectedView = holder.main_root;
                        holder.main_root.setBackgroundResource(R.drawable.global_box_contour_thin_accent_dark_right_open);
                    } else {
                        holder.main_root.setBackgroundResource(R.drawable.global_box_contour_thin_unselected_open_right);
                    }
                } else {
                    if (selectedFile != null && items.get(position) == selectedFile) {
                        previousSelectedView = holder.main_root;
                        holder.main_root.setBackgroundResource(R.drawable.global_box_contour_thin_accent_dark_right_open);
                    } else {
                        holder.main_root.setBackgroundResource(R.drawable.global_box_contour_thin_unselected_open_right);
                    }
                }
            }
        }
        else {
            // With no last point at all, rows follow the same plain selected/unselected rule as
            // above.
            if (mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)) {
                if (selectedFile != null && items.get(position) == selectedFile) {
                    previousSelectedView = holder.main_root;
                    holder.main_root.setBackgroundResource(R.drawable.global_box_contour_thin_accent_dark_right_open);
                } else {
                    holder.main_root.setBackgroundResource(R.drawable.global_box_contour_thin_unselected_open_right);
                }
            } else {
                if (selectedFile != null && items.get(position) == selectedFile) {
                    previousSelectedView = holder.main_root;
                    holder.main_root.setBackgroundResource(R.drawable.global_box_contour_thin_accent_dark_right_open);
                } else {
                    holder.main_root.setBackgroundResource(R.drawable.global_box_contour_thin_unselected_open_right);
                }
            }
        }


        // A group GPX row is titled with the active group's name plus " GPX" (for example "Hiking"
        // gives "Hiking GPX"); with no active group, or an empty name, a string resource is used
        // instead.
        if(items.get(position).getFileType()== GpxFile.gpxType.group_gpx){
            if(mapInstance.getGroupManager().getActiveGroupData()!=null && !mapInstance.getGroupManager().getActiveGroupData().getGroupName().isEmpty()){
                holder.countryName.setText(mapInstance.getGroupManager().getActiveGroupData().getGroupName()+" GPX");
            }else {
                holder.countryName.setText(mapInstance.getContext().getString(R.string.group_manager_group_gpx_active));
            }
        }else {
            // Every other file type shows its own title.
            String tempValue = items.get(position).getTitle();
            holder.countryName.setText(tempValue);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Registers itself as click listener on both the row and the icon, and as long-click listener
     * on the row, so onClick tells the two taps apart by comparing the view it receives.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener , View.OnLongClickListener{
        AppCompatTextView countryName;
        AppCompatImageView show_hide;
        LinearLayout main_root;
        ViewHolder(View itemView) {
            super(itemView);
            itemView.setHapticFeedbackEnabled(false);
            countryName = itemView.findViewById(R.id.layer_name);
            show_hide = itemView.findViewById(R.id.layer_icon);
            main_root = itemView.findViewById(R.id.widget_list_line_linear_layout);
            main_root.setHapticFeedbackEnabled(false);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
            show_hide.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // With no item click listener set, every tap is ignored, the show/hide icon included.
            if (mClickListener != null) {
                // getBindingAdapterPosition returns NO_POSITION (-1) while the row is not bound to
                // a position, which the next check rejects.
                int position = getBindingAdapterPosition();
                if(position<0){
                    return;
                }

                if(items==null || items.isEmpty()){
                    return;
                }

                if(position >= items.size()){
                    return;
                }

                GpxFile file = items.get(position);
                if(file==null){
                    return;
                }

                // The icon is swapped right here and notifyItemChanged is not called. Because
                // state holds the value from before the toggle, !state is the new visibility, e.g.
                // shown (true) becomes hidden and gets the hide icon.
                if(view==show_hide){
                    boolean state = file.getState();
                    mapInstance.getGpxManager().setGpxState(file,!state);
                    show_hide.setImageDrawable(
                            AppCompatResources.getDrawable(
                                    show_hide.getContext(),
                                    !state ? R.drawable.gpx_show_icon : R.drawable.gpx_hide_icon)
                    );
                }
                else {
                    if (mClickListener != null) {
                        mClickListener.onItemClick(view, position);
                    }

                    if(view != null){
                        // Returns the previously highlighted root to its unselected look, green
                        // contour if it was drawn green, before the tapped row is highlighted.
                        if(previousSelectedView!=null && previousSelectedView!=view){
                            if(previousSelectedViewWasGreen) {
                                previousSelectedView.setBackgroundResource(R.drawable.global_box_contour_thing_green_open_unselected);
                            }
                            else{
                                previousSelectedView.setBackgroundResource(R.drawable.global_box_contour_thin_unselected_open_right);
                            }
                        }

                        // Same proximity test as in binding (same file, distance below 500). Here
                        // the open green selected drawable is used in both orientations, and the
                        // green flag is recorded for the next tap.
                        if(mapInstance.getGpxManager().getAnalysisManager().getLastPoint()!=null) {
                            if(mapInstance.getGpxManager().getAnalysisManager().getLastPoint().getGpxTrack()!=null
                                    && mapInstance.getGpxManager().getAnalysisManager().getLastPoint().getGpxTrack().getGpxFile()==items.get(position)
                                    && mapInstance.getGpxManager().getAnalysisManager().getLastPoint().getDistanceToLine()<500){
                                main_root.setBackgroundResource(R.drawable.global_box_contour_thin_green_open_selected);
                                previousSelectedViewWasGreen = true;
                            }
                            else if(mapInstance.getGpxManager().getAnalysisManager().getLastPoint().getGpxRoute()!=null
                                    && mapInstance.getGpxManager().getAnalysisManager().getLastPoint().getGpxRoute().getGpxFile()==items.get(position)
                                    && mapInstance.getGpxManager().getAnalysisManager().getLastPoint().getDistanceToLine()<500){
                                main_root.setBackgroundResource(R.drawable.global_box_contour_thin_green_open_selected);
                                previousSelectedViewWasGreen = true;
                            }
                            else {
                                main_root.setBackgroundResource(R.drawable.global_box_contour_thin_accent_dark_right_open);
                                previousSelectedViewWasGreen = false;
                            }
                        }
                        else {
                            main_root.setBackgroundResource(R.drawable.global_box_contour_thin_accent_dark_right_open);
                            previousSelectedViewWasGreen = false;
                        }
                        // Recording the root and the file lets the next tap reset this row, and
                        // lets later binds draw it as selected.
                        previousSelectedView = main_root;
                        selectedFile = file;
                    }
                }
            }
        }

        @Override
        public boolean onLongClick(View v) {
            // Returning true consumes the long press even when no listener is set, so no ordinary
            // click follows it.
            if (onItemLongClickListener != null) {
                onItemLongClickListener.onItemLongClick(getBindingAdapterPosition());
            }
            return true;
        }
    }

    /**
     * Indexes the list directly; an id outside 0..size-1 throws IndexOutOfBoundsException.
     */
    GpxFile getItem(int id) {
        return items.get(id);
    }

    void setClickListener(ItemClickListener itemClickListener) {
        this.mClickListener = itemClickListener;
    }
    /**
     * Gets the tapped row view and its adapter position; it is called only for taps outside the
     * show/hide icon.
     */
    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }

    void setLongClickListener(OnItemLongClickListener listener) {
        this.onItemLongClickListener = listener;
    }

    /**
     * The position comes from getBindingAdapterPosition and can be NO_POSITION (-1).
     */
    public interface OnItemLongClickListener {
        void onItemLongClick(int position);
    }
}
