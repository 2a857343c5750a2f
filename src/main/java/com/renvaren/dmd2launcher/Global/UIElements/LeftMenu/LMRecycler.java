/*
 * Adapts two parallel lists, icons and labels, into the rows of a vertical menu and tracks one
 * highlighted row. Row height comes from the integer given to the constructor: a tenth of it in
 * landscape and a fifteenth otherwise. The highlight is driven from outside through setSelected,
 * which greys the last highlighted row, turns the new one white and records its adapter position.
 * onBindViewHolder uses that position to restore the right colours when rows are recycled. Clicks
 * go from each ViewHolder to the single registered ItemClickListener, together with the row's
 * adapter position.
 */
package com.renvaren.dmd2launcher.Global.UIElements.LeftMenu;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.renvaren.dmd2launcher.R;

import java.util.List;

public class LMRecycler extends RecyclerView.Adapter<LMRecycler.ViewHolder> {

    /**
     * Parallel to mAppName. getItemCount uses this list's size, so mAppName must hold at least as
     * many entries.
     */
    private final List<Drawable> mIcon;
    private final List<String> mAppName;
    private final LayoutInflater mInflater;
    private final int mScreenWidth;
    private ItemClickListener mClickListener;
    /**
     * The row view that was last highlighted. Both fields always point to the same row view, and
     * setSelected greys that view before the next highlight.
     */
    View PrevIconView;
    View PrevTextView;
    View view;
    /**
     * Adapter position of the highlighted row. It stays NO_POSITION until setSelected gets a view
     * whose parent is a RecyclerView.
     */
    private int mSelectedPosition = RecyclerView.NO_POSITION;

    // data is passed into the constructor
    public LMRecycler(Context context, List<Drawable> Icon, List<String> AppName,int ScreenWidth) {
        this.mInflater = LayoutInflater.from(context);
        this.mIcon = Icon;
        this.mAppName= AppName;
        this.mScreenWidth=ScreenWidth;
    }

    // inflates the row layout from xml when needed
    @Override
    @NonNull
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        view = mInflater.inflate(R.layout.left_menu_item, parent, false);


        ConstraintLayout temp= view.findViewById(R.id.main_view);
        ViewGroup.LayoutParams params;
        // Integer division on the constructor value; for example, 1080 gives rows 108 px high in
        // landscape and 72 px high otherwise.
        if (parent.getContext().getResources().getConfiguration().orientation ==  Configuration.ORIENTATION_LANDSCAPE)
        {
            params=new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mScreenWidth/10);
        }else
        {
            params=new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mScreenWidth/15);
        }
        temp.setLayoutParams(params);
        return new ViewHolder(view);
    }

    // binds the icon and label to each row
    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Drawable Icon = mIcon.get(position);
        holder.iconView.setImageDrawable(Icon);

        String app_name = mAppName.get(position);
        holder.textLabelView.setText(app_name);

        boolean selected = position == mSelectedPosition;
        holder.itemView.setSelected(selected);
        // Recording the bound row lets the next setSelected grey it, even after scrolling rebinds
        // it.
        if (selected) {
            holder.iconView.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
            holder.textLabelView.setTextColor(Color.WHITE);
            PrevIconView = holder.itemView;
            PrevTextView = holder.itemView;
        } else if (holder.itemView == PrevIconView) {
            holder.iconView.setColorFilter(Color.parseColor("#858585"), PorterDuff.Mode.SRC_IN);
            holder.textLabelView.setTextColor(Color.parseColor("#858585"));
        }
    }

    // total number of rows
    @Override
    public int getItemCount() {
        return mIcon == null ? 0 : mIcon.size();
    }

    public String getItem(int id) {
        // Wraps the index with modulo; for example, 7 with five labels returns the label at index
        // 2.
        return mAppName.get(id % mAppName.size());
    }

    public void setSelected(View view)
    {
        // The old row loses its white tint before the new one gains it.
        if (PrevIconView!=null)
        {
            ImageView Prev_Icon= PrevIconView.findViewById(R.id.icon_resource);
            Prev_Icon.setColorFilter(Color.parseColor("#858585"), PorterDuff.Mode.SRC_IN);

        }
        if (PrevTextView!=null)
        {
            TextView Prev_Text= PrevTextView.findViewById(R.id.label);
            Prev_Text.setTextColor(Color.parseColor("#858585"));
        }


        // A null view, such as a row that is not laid out yet, only greys the old row and leaves
        // mSelectedPosition unchanged.
        if (view!=null) {
            // A view whose parent is not a RecyclerView yields NO_POSITION, so no row turns white
            // when rows are rebound.
            mSelectedPosition = view.getParent() instanceof RecyclerView
                    ? ((RecyclerView) view.getParent()).getChildAdapterPosition(view)
                    : RecyclerView.NO_POSITION;
            view.setSelected(true);
            view.requestFocus();

            ImageView Current_Icon=view.findViewById(R.id.icon_resource);

            Current_Icon.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
            // Plays a single 500 ms pulse on the icon.
            YoYo.with(Techniques.Pulse).duration(500).repeat(0).playOn(Current_Icon);

            TextView Current_Text=view.findViewById(R.id.label);
            Current_Text.setTextColor(Color.WHITE);

            PrevIconView=view;
            PrevTextView=view;
        }

    }




    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView iconView;
        TextView textLabelView;
        ViewHolder(View itemView) {
            super(itemView);
            iconView = itemView.findViewById(R.id.icon_resource);
            textLabelView = itemView.findViewById(R.id.label);



            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Reports the position the row is currently bound to. Nothing happens until
            // setClickListener has been called.
            if (mClickListener != null) mClickListener.onItemClick(view, getBindingAdapterPosition());
        }
    }

    // allows clicks events to be caught
    public void setClickListener(ItemClickListener itemClickListener) {
        this.mClickListener = itemClickListener;
    }

    // the owner implements this method to respond to click events
    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }
}
