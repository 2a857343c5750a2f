/*
 * RecyclerView adapter that shows the bottom menu's icons as an endless strip. It holds the
 * caller's parallel icon, label and ref lists and reports size*100 items, mapping each position
 * back with modulo the list size. For example, position 25 of a 12-item list is item 1.
 * setSelected tints the centred icon white and remembers its view, so the next selection or a
 * rebind can restore the unselected colour. Taps go to the registered ItemClickListener with the
 * adapter position.
 */
package com.renvaren.dmd2launcher.Global.UIElements.BottomMenu;

import static android.content.res.Configuration.ORIENTATION_LANDSCAPE;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.renvaren.dmd2launcher.R;

import java.util.List;

public class BottomMenuRecycler extends RecyclerView.Adapter<BottomMenuRecycler.ViewHolder> {

    private final LayoutInflater mInflater;
    private final List<Drawable> mIcon;
    private final List<String> mAppName;
    private ItemClickListener mClickListener;
    private final List<String> mInternalRef;
    View view;
    /**
     * Item view currently tinted as selected; it is cleared when that view is rebound for another
     * position.
     */
    View PrevView;
    /**
     * Screen width in pixels, used to size each item.
     */
    private final int mScreenWidth;




    // data is passed into the constructor
    public BottomMenuRecycler(Context context, List<Drawable> icon, List<String> appname, List<String> internalref, int ScreenWidth) {
        this.mInflater = LayoutInflater.from(context);
        // The lists are stored by reference, not copied, so later changes to them show through in
        // the adapter.
        this.mIcon = icon;
        this.mAppName=appname;
        this.mInternalRef=internalref;
        this.mScreenWidth=ScreenWidth;
    }

    // inflates the item layout from xml when needed
    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        view = mInflater.inflate(R.layout.bottom_menu_item, parent, false);

        ConstraintLayout CurLay=view.findViewById(R.id.main_view);
        // Landscape fits 5 items across the screen, so 1920 px gives 384 px items; portrait fits
        // 3, so 1080 px gives 360 px.
        if (parent.getContext().getResources().getConfiguration().orientation == ORIENTATION_LANDSCAPE) {
            CurLay.setLayoutParams(new ConstraintLayout.LayoutParams(mScreenWidth/5, ConstraintLayout.LayoutParams.MATCH_PARENT));
        }
        else
        {
            CurLay.setLayoutParams(new ConstraintLayout.LayoutParams(mScreenWidth/3, ConstraintLayout.LayoutParams.MATCH_PARENT));
        }

        return new ViewHolder(view);
    }

    // binds the icon to the ImageView in each item
    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // The modulo maps a repeated position to a real icon, e.g. position 25 with 12 icons uses
        // icon 1.
        final Drawable mypos = mIcon.get(position % mIcon.size());
        holder.iconView.setImageDrawable(mypos);
        if (holder.itemView == PrevView) {
            // The selected view is being reused for another position, so it returns to the unselected colour.
            int color_out = ContextCompat.getColor(holder.itemView.getContext(), R.color.app_icon_bottom_unselected);
            holder.iconView.setColorFilter(color_out, PorterDuff.Mode.SRC_IN);
            PrevView = null;
        }
    }

    // total number of items; the list is repeated 100 times for endless scrolling
    public int getItemCount() {
        // 100 repetitions make the strip look endless; with 12 items there are 1200 positions.
        return (mIcon == null)?0:mIcon.size()*100;
    }

    /**
     * Takes the modulo by the label list's size; the lists are parallel, so their sizes match.
     */
    public String getItem(int id) {
        return mInternalRef.get(id % mAppName.size());
    }

    public String getItemName(int id) {
        return mAppName.get(id % mAppName.size());
    }


    /**
     * Moves the highlight from PrevView to CurrentView: the old icon gets the unselected tint, and
     * the new one turns white with a 500 ms pulse.
     */
    public void setSelected(Context context, View CurrentView)
    {

        if(PrevView!=null)
        {
            ImageView PrevIcon=PrevView.findViewById(R.id.icon_resource);
            int color_out = ContextCompat.getColor(context,R.color.app_icon_bottom_unselected);
            PrevIcon.setColorFilter(color_out, PorterDuff.Mode.SRC_IN);
        }

        ImageView NewIcon=CurrentView.findViewById(R.id.icon_resource);
        int color = Color.WHITE;
        NewIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        YoYo.with(Techniques.Pulse)
                .duration(500)
                .repeat(0)
                .playOn(NewIcon);

        PrevView=CurrentView;

    }

    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener  {
        ImageView iconView;

        ViewHolder(View itemView) {
            super(itemView);
            iconView = itemView.findViewById(R.id.icon_resource);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position is read at click time, so the listener gets the holder's current
            // binding position.
            if (mClickListener != null) mClickListener.onItemClick(view, getBindingAdapterPosition());
        }
    }

    // allows clicks events to be caught
    public void setClickListener(ItemClickListener itemClickListener) {
        this.mClickListener = itemClickListener;
    }

    // receives item click events
    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }


}
