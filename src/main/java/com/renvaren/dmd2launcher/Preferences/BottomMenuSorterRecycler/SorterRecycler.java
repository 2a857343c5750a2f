/*
 * Shows bottom-menu entries as a drag-to-reorder list in which each row has an icon, a name and a
 * visibility switch. The icon, display-name and internal-reference lists are parallel and stay
 * aligned by index. While a row is dragged, onRowSelected and onRowClear swap its background. Each
 * move calls onRowMoved, which swaps all three lists together, writes the whole order to
 * preferences as "MenuPosition_<i>" and raises MainActivity.ReloadBottomMenu. Toggling a switch
 * stores "menu_visibility_<ref>" and raises the same flag.
 */
package com.renvaren.dmd2launcher.Preferences.BottomMenuSorterRecycler;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.renvaren.dmd2launcher.Global.Classes.PreferencesInstance;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.renvaren.dmd2launcher.MainActivity;
import com.renvaren.dmd2launcher.R;

import java.util.Collections;
import java.util.List;

public class SorterRecycler extends RecyclerView.Adapter<SorterRecycler.ViewHolder> implements ItemMoveCallback.ItemTouchHelperContract {

    /**
     * The constructor stores the caller's lists in these fields, so row moves reorder the caller's
     * lists too. All three must have the same length and order, because getItemCount uses mIcon
     * while binding reads mInternalRef by raw position.
     */
    private final List<Drawable> mIcon;
    private final List<String> mAppName;
    private final List<String> mInternalRef;
    private final LayoutInflater mInflater;
    private ItemClickListener mClickListener;
    /**
     * PrevView holds the last view given to setSelected so that its icon tint can be reset on the
     * next call. view is overwritten by every onCreateViewHolder.
     */
    View PrevView;
    View view;

    public SorterRecycler(Context context, List<Drawable> icon, List<String> appname,List<String> internalref) {
        this.mInflater = LayoutInflater.from(context);
        mIcon=icon;
        mAppName=appname;
        mInternalRef=internalref;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        view = mInflater.inflate(R.layout.preferences_menu_sorter_item, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // When the lists are the same length and position is below getItemCount, the modulo leaves
        // the index unchanged: with 5 items, position 3 stays 3.
        Drawable icon = mIcon.get(position % mIcon.size());
        String ID = mAppName.get(position % mIcon.size());
        holder.iconView.setImageDrawable(icon);
        holder.appName.setText(ID);
        // Holders are recycled, so the switch is re-enabled and shown here first. Otherwise a
        // holder last bound to "settings" or "exit" would keep a hidden, disabled switch.
        holder.Visible.setEnabled(true);
        holder.Visible.setVisibility(View.VISIBLE);
        // The default is true, so an entry with no stored key shows as visible.
        holder.Visible.setChecked(PreferencesInstance.getInstance().Preferences.getBoolean("menu_visibility_"+mInternalRef.get(position),true));

        // Settings and exit entries are always shown and cannot be hidden
        if(mInternalRef.get(position).equals("settings")){
            holder.Visible.setChecked(true);
            holder.Visible.setEnabled(false);
            holder.Visible.setVisibility(View.INVISIBLE);
        }
        if(mInternalRef.get(position).equals("exit")){
            holder.Visible.setChecked(true);
            holder.Visible.setEnabled(false);
            holder.Visible.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public int getItemCount()
    {
        return mIcon.size();
    }


    @Override
    public void onRowMoved(int fromPosition, int toPosition)
    {

        // The row is moved by adjacent swaps so that the rows in between shift by one. Moving 1→3
        // swaps (1,2) and then (2,3); moving 3→1 swaps (3,2) and then (2,1).
        if (fromPosition < toPosition)
        {
            for (int i = fromPosition; i < toPosition; i++)
            {
                Collections.swap(mIcon, i, i + 1);
                Collections.swap(mAppName, i, i + 1);
                Collections.swap(mInternalRef, i, i + 1);
            }
        }
        else
        {
            for (int i = fromPosition; i > toPosition; i--) {
                Collections.swap(mIcon, i, i - 1);
                Collections.swap(mAppName, i, i - 1);
                Collections.swap(mInternalRef, i, i - 1);
            }
        }
        // This is called after the lists are already reordered, so the RecyclerView animates a
        // single move that matches the data.
        notifyItemMoved(fromPosition, toPosition);

        // Every index is rewritten, not only the moved range, so the stored order matches the
        // whole list. Keys at indexes beyond the list size are left untouched.
        for(int i=0;i<mInternalRef.size();i++){
            PreferencesInstance.getInstance().editor.putString("MenuPosition_"+i, mInternalRef.get(i));
            PreferencesInstance.getInstance().editor.apply();
        }
        // The bottom menu is not rebuilt here; this only sets a flag for MainActivity to read.
        MainActivity.ReloadBottomMenu=true;
    }

    @Override
    public void onRowSelected(final ViewHolder myViewHolder) {
         myViewHolder.RowEntry.setBackground(AppCompatResources.getDrawable(myViewHolder.RowEntry.getContext(), R.drawable.box_contour_selector_thick_selected));
    }

    @Override
    public void onRowClear(final ViewHolder myViewHolder) {
        myViewHolder.RowEntry.setBackground(AppCompatResources.getDrawable(myViewHolder.RowEntry.getContext(), R.drawable.box_contour_selector_thick_unselected));
    }

    /**
     * Returns the internal reference rather than the display name, reduced modulo the name list's
     * size.
     */
    public String getItem(int id) {
        return mInternalRef.get(id % mAppName.size());
    }
    public String getItemName(int id) {return mAppName.get(id % mAppName.size());}

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView iconView;
        TextView appName;
        SwitchCompat Visible;
        ConstraintLayout RowEntry;

        ViewHolder(View itemView) {
            super(itemView);
            iconView = itemView.findViewById(R.id.icon_resource);
            appName = itemView.findViewById(R.id.menu_item_name);
            RowEntry=itemView.findViewById(R.id.main_view);
            Visible=itemView.findViewById(R.id.visible);
            // The position is read when the switch is toggled rather than when it is bound, so
            // after drags the key uses the reference now at that row.
            Visible.setOnCheckedChangeListener((buttonView, isChecked) -> {
                PreferencesInstance.getInstance().editor.putBoolean("menu_visibility_"+mInternalRef.get(getBindingAdapterPosition()), isChecked);
                PreferencesInstance.getInstance().editor.apply();
                MainActivity.ReloadBottomMenu=true;
            });
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {

            // Reports the current adapter position only if a listener was set with
            // setClickListener.
            if (mClickListener != null) mClickListener.onItemClick(view, getBindingAdapterPosition());
        }
    }

    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }

    /**
     * Resets the previous view's icon to the unselected color, tints the new icon white and plays
     * a 500 ms pulse on it. It then remembers the new view for the next call.
     */
    public void setSelected(Context context, View view) {
        if (PrevView != null) {
            ImageView iconview = PrevView.findViewById(R.id.icon_resource);
            iconview.setColorFilter(ContextCompat.getColor(context, R.color.app_icon_bottom_unselected), PorterDuff.Mode.SRC_IN);
        }
        ImageView iconViewSelected = view.findViewById(R.id.icon_resource);
        iconViewSelected.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        YoYo.with(Techniques.Pulse).duration(500).repeat(0).playOn(iconViewSelected);
        PrevView = view;
    }

    public void setClickListener(ItemClickListener itemClickListener) {
        this.mClickListener = itemClickListener;
    }
}
