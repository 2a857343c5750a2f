/*
 * Builds a vertical side menu from icon and label lists and places it on the left or right of a
 * container according to the move_left_menu_right preference. BMgoto receives navigation commands:
 * it shows a hidden menu with a starting row, and once the menu is visible it steps the selection
 * through MoveTo. CurrentSelectedID is shared by all paths and holds -100 while no row is picked.
 * Choosing a row, by click or by CURRENT, hides the menu and passes that row's label to the
 * LeftMenuSet. A ten-second main-looper timer hides the menu after the last command or tap.
 */
package com.renvaren.dmd2launcher.Global.UIElements.LeftMenu;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renvaren.dmd2launcher.Global.Classes.PreferencesInstance;
import com.renvaren.dmd2launcher.Global.Listeners.OnSwipeTouchListener;
import com.renvaren.dmd2launcher.Global.UIElements.BottomMenu.CenterSmoothScroller;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.renvaren.dmd2launcher.MainActivity;
import com.renvaren.dmd2launcher.R;

import java.util.ArrayList;
import java.util.Objects;

public class LeftMenuGenerator implements LMRecycler.ItemClickListener {


    /**
     * Receives the label of the chosen row.
     */
    public interface LeftMenuSet {
        void LeftMenuSetVal(String value);
    }

    View layoutView;

    private LMRecycler adapter;
    private RecyclerView ScrollRecycler;
    private LinearLayoutManager horizontalLayoutManager;
    private final LeftMenuSet SendDataInterface;
    /**
     * -100 marks that no row is picked. BuildMenu resets the value, and BMgoto picks a starting
     * row only while it holds -100.
     */
    private int CurrentSelectedID=-100;
    /**
     * This handler and the runnable below form the auto-hide timer.
     */
    private final Handler BottomMenuAnimatorHandler = new Handler(Looper.getMainLooper());
    private final Runnable BottomMenuAnimatorTimer = this::HideBottomMenuDo;
    ArrayList<Drawable> Icons=new ArrayList<>();
    ArrayList<String> Labels=new ArrayList<>();

    public ConstraintLayout LeftMenu;
    private ConstraintLayout left_menu_indicator;
    /**
     * Records which layout is inflated. ResumeMenu compares it with the preference to decide when
     * to rebuild.
     */
    boolean MenuMovedRight=false;

    /**
     * Kept so that ResumeMenu can re-inflate and re-add the menu without StartLayout.
     */
    ViewGroup Container;
    LayoutInflater Inflater;

    public LeftMenuGenerator(LeftMenuSet SendDataInterface) {
        this.SendDataInterface=SendDataInterface;
    }

    public void RemoveLayout(ViewGroup container)
    {
        if (layoutView!=null) {
            container.removeView(layoutView);
        }
    }

    /**
     * Must run before BMgoto, ResumeMenu and PauseMenu, which rely on the views and lists set
     * here.
     */
    public void StartLayout(Activity ctx, LayoutInflater inflater, ViewGroup container, ArrayList<Drawable> Icons, ArrayList<String> Labels)
    {
        SharedPreferences preferences = PreferencesInstance.getInstance().getPreferences(ctx);
        Container=container;
        Inflater=inflater;
        // The preference defaults to false, so the left-side layout is used unless the preference
        // is set.
        if (!preferences.getBoolean("move_left_menu_right", false)) {
            layoutView = inflater.inflate(R.layout.left_menu_left, container, false);
            MenuMovedRight=false;
        }else
        {
            layoutView = inflater.inflate(R.layout.left_menu_right, container, false);
            MenuMovedRight=true;
        }
        left_menu_indicator= layoutView.findViewById(R.id.left_menu_indicator);

        RecyclerView tempRecycler=layoutView.findViewById(R.id.LeftScrollRecycler);

        // A swipe toward the screen edge where the menu sits broadcasts an EXIT command on the
        // local KEYDISPATCH action. When preferences are not loaded, swipes in both directions
        // send it.
        tempRecycler.setOnTouchListener(new OnSwipeTouchListener(ctx) {
            public void onSwipeTop() {

            }

            public void onSwipeRight() {
                if (PreferencesInstance.getInstance().Preferences == null || PreferencesInstance.getInstance().Preferences.getBoolean("move_left_menu_right", false)) {
                    Intent dispatchIntent = new Intent("KEYDISPATCH");
                    dispatchIntent.putExtra("command", "EXIT");
                    LocalBroadcastManager.getInstance(ctx).sendBroadcast(dispatchIntent);
                }
            }

            public void onSwipeLeft() {
                if (PreferencesInstance.getInstance().Preferences == null || !PreferencesInstance.getInstance().Preferences.getBoolean("move_left_menu_right", false)) {
                    Intent dispatchIntent = new Intent("KEYDISPATCH");
                    dispatchIntent.putExtra("command", "EXIT");
                    LocalBroadcastManager.getInstance(ctx).sendBroadcast(dispatchIntent);
                }
            }

            public void onSwipeBottom() {

            }

            // A tap restarts the hide timer but does not show the menu.
            public void onTap()
            {
                HideBottomMenuStart();
            }
        });
        container.addView(layoutView);

        // The lists are held by reference and shared with the adapter that BuildMenu creates.
        this.Icons=Icons;
        this.Labels=Labels;

        BuildMenu();
    }

    /**
     * Called after each inflate, from both StartLayout and ResumeMenu. It wires a fresh layout
     * manager and adapter to the current layoutView and clears the selection.
     */
    private void BuildMenu( )
    {
        LeftMenu = layoutView.findViewById(R.id.LeftMenu);
        ScrollRecycler=layoutView.findViewById(R.id.LeftScrollRecycler);
        horizontalLayoutManager = new LinearLayoutManager(ScrollRecycler.getContext(), LinearLayoutManager.VERTICAL, false);
        ScrollRecycler.setLayoutManager(horizontalLayoutManager);
        // Row height is derived from MainActivity.Sheight.
        adapter = new LMRecycler(ScrollRecycler.getContext(), Icons, Labels, MainActivity.Sheight);
        adapter.setClickListener(this);
        ScrollRecycler.setAdapter(adapter);


        CurrentSelectedID=-100;
        CenterSmoothScroller centerSmoothScroller = new CenterSmoothScroller(ScrollRecycler.getContext());
        centerSmoothScroller.setTargetPosition(CurrentSelectedID);
        horizontalLayoutManager.startSmoothScroll(centerSmoothScroller);
    }


    private void HideBottomMenuStart() {
        // Removing before posting keeps only one hide pending; commands at 0 s and 4 s leave a
        // single hide at 14 s.
        BottomMenuAnimatorHandler.removeCallbacks(BottomMenuAnimatorTimer);
        BottomMenuAnimatorHandler.postDelayed(BottomMenuAnimatorTimer, 10000);
    }

    /**
     * The exit animation matches the side: a fade to the left, or a slide to the right.
     */
    private void HideBottomMenuDo()
    {

        if (!MenuMovedRight) {
            YoYo.with(Techniques.FadeOutLeft).duration(180).repeat(0).playOn(LeftMenu);
        }else
        {
            YoYo.with(Techniques.SlideOutRight).duration(180).repeat(0).playOn(LeftMenu);
        }

        // GONE is set 220 ms later, after the 180 ms animation has finished.
        Handler delayFadeOut = new Handler(Looper.getMainLooper());
        delayFadeOut.postDelayed(() -> {
            if (LeftMenu!=null) {
                LeftMenu.setVisibility(View.GONE);
            }
        }, 220);
    }
    public void BMgoto(String position)
    {
        HideBottomMenuStart();
        // A hidden menu is only shown on this command; the selection moves only from the next
        // command on.
        if (LeftMenu.getVisibility()!=View.VISIBLE) {
            if (!PreferencesInstance.getInstance().Preferences.getBoolean("move_left_menu_right", false)) {
                LeftMenu.setVisibility(View.VISIBLE);
                YoYo.with(Techniques.SlideInLeft).duration(200).repeat(0).delay(0).playOn(LeftMenu);
            }else
            {
                LeftMenu.setVisibility(View.VISIBLE);
                YoYo.with(Techniques.SlideInRight).duration(200).repeat(0).delay(0).playOn(LeftMenu);
            }
            // With no row picked, UP starts at the last row and DOWN or SHOW at the first. Any
            // other command, or an existing selection, just shows the menu with its old highlight.
            if (position.equals("UP") && CurrentSelectedID==-100) {
                CurrentSelectedID=Icons.size()-1;
                CenterSmoothScroller centerSmoothScroller = new CenterSmoothScroller(ScrollRecycler.getContext());
                centerSmoothScroller.setTargetPosition(CurrentSelectedID);
                horizontalLayoutManager.startSmoothScroll(centerSmoothScroller);
                // If the row is not laid out yet, findViewByPosition returns null and setSelected
                // only greys the old row. The repeat after 200 ms highlights the row once it
                // exists.
                adapter.setSelected(Objects.requireNonNull(ScrollRecycler.getLayoutManager()).findViewByPosition(CurrentSelectedID));

                Handler delayViewSet1=new Handler(Looper.getMainLooper());
                delayViewSet1.postDelayed(() -> adapter.setSelected(Objects.requireNonNull(ScrollRecycler.getLayoutManager()).findViewByPosition(CurrentSelectedID)), 200);

            }else if ((position.equals("DOWN") || position.equals("SHOW")) && CurrentSelectedID==-100) {
                CurrentSelectedID=0;
                CenterSmoothScroller centerSmoothScroller = new CenterSmoothScroller(ScrollRecycler.getContext());
                centerSmoothScroller.setTargetPosition(CurrentSelectedID);
                horizontalLayoutManager.startSmoothScroll(centerSmoothScroller);
                adapter.setSelected(Objects.requireNonNull(ScrollRecycler.getLayoutManager()).findViewByPosition(CurrentSelectedID));

                Handler delayViewSet2=new Handler(Looper.getMainLooper());
                delayViewSet2.postDelayed(() -> adapter.setSelected(Objects.requireNonNull(ScrollRecycler.getLayoutManager()).findViewByPosition(CurrentSelectedID)), 200);

            }
        }else
        {
            // While the menu is visible, commands move or confirm the selection instead of showing
            // the menu.
            MoveTo(position);
        }
    }
    private void MoveTo(String position)
    {
        switch(position)
        {
            case "UP":
                // UP stops at row 0 and DOWN stops at the last row; with five rows, DOWN from 4
                // does nothing.
                if (CurrentSelectedID > 0 && CurrentSelectedID < Icons.size()) {
                    CurrentSelectedID--;
                    CenterSmoothScroller centerSmoothScroller = new CenterSmoothScroller(ScrollRecycler.getContext());
                    centerSmoothScroller.setTargetPosition(CurrentSelectedID);
                    horizontalLayoutManager.startSmoothScroll(centerSmoothScroller);
                    adapter.setSelected(Objects.requireNonNull(ScrollRecycler.getLayoutManager()).findViewByPosition(CurrentSelectedID));
                }
                break;
            case "DOWN":
                if (CurrentSelectedID < Icons.size() - 1) {
                    CurrentSelectedID++;
                    CenterSmoothScroller centerSmoothScroller = new CenterSmoothScroller(ScrollRecycler.getContext());
                    centerSmoothScroller.setTargetPosition(CurrentSelectedID);
                    horizontalLayoutManager.startSmoothScroll(centerSmoothScroller);
                    adapter.setSelected(Objects.requireNonNull(ScrollRecycler.getLayoutManager()).findViewByPosition(CurrentSelectedID));
                }
                break;
            case "EXIT":
                // Hides at once without animation and keeps CurrentSelectedID, so the next show
                // keeps the same highlight.
                LeftMenu.setVisibility(View.GONE);
                break;
            case "CURRENT":
                // Confirms the highlighted row exactly as a click would, but without the 200 ms
                // delay.
                LeftMenuClick(CurrentSelectedID);
                break;
        }
    }


    @Override
    public void onItemClick(View view, int position) {
        // The menu stays visible for 200 ms with the new highlight and pulse, then LeftMenuClick
        // hides it and reports the label.
        CurrentSelectedID=position;
        adapter.setSelected(Objects.requireNonNull(ScrollRecycler.getLayoutManager()).findViewByPosition(position));
        Handler delayViewSet2=new Handler(Looper.getMainLooper());
        delayViewSet2.postDelayed(() -> LeftMenuClick(position), 200);

    }



    /**
     * Does not reset CurrentSelectedID, so the next BMgoto shows the menu with the same row still
     * picked.
     */
    private void LeftMenuClick(int Position) {
        LeftMenu.setVisibility(View.GONE);
        SendDataInterface.LeftMenuSetVal(adapter.getItem(Position));
    }

    public void ResumeMenu()
    {
        // Does nothing before StartLayout has set the indicator, or while preferences are not
        // loaded.
        if (left_menu_indicator!=null && PreferencesInstance.getInstance().Preferences!=null)
        {
            // If the side preference changed since the layout was built, the view is swapped for
            // the other side's layout. BuildMenu then clears the selection.
            if (MenuMovedRight!= PreferencesInstance.getInstance().Preferences.getBoolean("move_left_menu_right", false))
            {
                Container.removeView(layoutView);
                MenuMovedRight= PreferencesInstance.getInstance().Preferences.getBoolean("move_left_menu_right", false);

                if (!PreferencesInstance.getInstance().Preferences.getBoolean("move_left_menu_right", false)) {
                    layoutView = Inflater.inflate(R.layout.left_menu_left, Container, false);
                }else
                {
                    layoutView = Inflater.inflate(R.layout.left_menu_right, Container, false);
                }
                Container.addView(layoutView);
                left_menu_indicator= layoutView.findViewById(R.id.left_menu_indicator);
                BuildMenu();
            }


            // The indicator is shown on every resume, even if an earlier fade left it hidden.
            if (left_menu_indicator.getVisibility()!=View.VISIBLE)left_menu_indicator.setVisibility(View.VISIBLE);
            if (PreferencesInstance.getInstance().Preferences.getBoolean("auto_hide_left_menu_indicator", false)) {
                // When auto-hide is on, the indicator fades out over 500 ms after a 2 s delay.
                YoYo.with(Techniques.FadeOut).duration(500).repeat(0).delay(2000).playOn(left_menu_indicator);
            }
        }
    }

    public void PauseMenu()
    {
        // Requires StartLayout to have run, since left_menu_indicator is read here without a null
        // check.
        if (left_menu_indicator.getVisibility()==View.VISIBLE)left_menu_indicator.setVisibility(View.GONE);
    }
}
