/*
 * A RecyclerView adapter that lists waypoint types, showing each type's icon and symbol text, and
 * keeps at most one row highlighted. The row layout comes from a resource id, and each holder
 * looks up its name, icon and root views by fixed ids, so that layout must contain them. A click
 * is passed to the registered ItemClickListener first. Only then does it update selectedElement
 * and redraw the previous row, so selection changes only while a click listener is set. Long
 * clicks go to the separate long-click listener. Haptic feedback is turned off on every created
 * row.
 */
package com.renvaren.dmd2launcher.Map.TripPlanner;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.renvaren.dmd2launcher.Map.GpxManager.GpxRecorder.Dialogs.WaypointTypes;
import com.renvaren.dmd2launcher.Map.MapInstance;
import com.renvaren.dmd2launcher.R;

import java.util.List;

public class WaypointIconsAdapter extends RecyclerView.Adapter<WaypointIconsAdapter.ViewHolder> {

    private final LayoutInflater mInflater;
    private final List<WaypointTypes> items;
    private final int mResource;
    private final MapInstance mapInstance;

    private ItemClickListener mClickListener;
    private OnItemLongClickListener mLongClickListener;
    /**
     * A value of -1 means nothing is selected.
     */
    private int selectedElement=-1;


    /**
     * The list is stored as given, not copied. Outside changes to it show only after a matching
     * notify call on this adapter.
     */
    WaypointIconsAdapter(Context context, int resource, List<WaypointTypes> items, MapInstance mapInstance) {
        this.mInflater = LayoutInflater.from(context);
        this.mResource = resource;
        this.items=items;
        this.mapInstance=mapInstance;
    }
    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = mInflater.inflate(mResource, parent, false);
        view.setHapticFeedbackEnabled(false);
        return new ViewHolder(view);
    }
    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.waypointIcon.setImageResource(items.get(position).getIcon());
        holder.waypointName.setText(items.get(position).getSymbolText());
        // Holders are recycled, so both branches must set a background. Otherwise a reused holder
        // would keep the highlight from the row it showed before.
        if(position>-1&&position== selectedElement)
        {
            holder.main_root.setBackgroundResource(R.drawable.global_line_selected);
        }
        else
        {
            holder.main_root.setBackgroundResource(R.drawable.global_line_unselected);
        }

    }
    @Override
    public int getItemCount() {
        return items.size();
    }
    /**
     * Throws IndexOutOfBoundsException for an id outside 0 to size-1.
     */
    WaypointTypes getItem(int id) {
        return items.get(id);
    }
    void setClickListener(ItemClickListener itemClickListener) {
        this.mClickListener = itemClickListener;
    }
    void setLongClickListener(OnItemLongClickListener onItemLongClickListener) {
        this.mLongClickListener = onItemLongClickListener;
    }
    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }
    public interface OnItemLongClickListener {
        void onItemLongClick(int position);
    }

    /**
     * An inner, non-static class, so its click handlers can read the adapter's listeners, list and
     * selectedElement.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        AppCompatTextView waypointName;
        AppCompatImageView waypointIcon;
        LinearLayout main_root;

        ViewHolder(View itemView) {
            super(itemView);

            itemView.setHapticFeedbackEnabled(false);

            waypointName = itemView.findViewById(R.id.layer_name);
            waypointIcon = itemView.findViewById(R.id.layer_icon);
            main_root = itemView.findViewById(R.id.widget_list_line_linear_layout);

            main_root.setHapticFeedbackEnabled(false);
            // Every holder starts unselected. onBindViewHolder then sets the real state for its
            // position.
            main_root.setBackgroundResource(R.drawable.global_line_unselected);

            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);

        }
        @Override
        public void onClick(View view) {
            if (mClickListener != null)
            {
                // The listener sees the position before the selection changes.
                // getBindingAdapterPosition returns -1 (NO_POSITION) for a holder that is no
                // longer bound; the range check below then skips the highlight.
                mClickListener.onItemClick(view, getBindingAdapterPosition());

                // The old index is saved before it is overwritten so that row can be redrawn
                // unselected.
                int previousElement=selectedElement;
                selectedElement= getBindingAdapterPosition();
                if(selectedElement>-1&&items!=null&&!items.isEmpty()&&items.size()>selectedElement&&view!=null)
                {

                    // Rebinds the old row, in whichever holder now shows it, before highlighting
                    // this one, so only one row shows as selected.
                    if(previousElement>-1&&previousElement!=selectedElement)
                    {
                        notifyItemChanged(previousElement);
                    }
                    // This holder is highlighted directly instead of being notified. For example,
                    // clicking row 2 while row 5 was selected calls notifyItemChanged(5) and
                    // paints row 2 at once.
                    main_root.setBackgroundResource(R.drawable.global_line_selected);
                }

            }
        }
        @Override
        public boolean onLongClick(View view) {
            if (mLongClickListener != null) mLongClickListener.onItemLongClick(getBindingAdapterPosition());
            // Returns true even when no listener is set, so the long press is always consumed.
            return true;
        }
    }
}
