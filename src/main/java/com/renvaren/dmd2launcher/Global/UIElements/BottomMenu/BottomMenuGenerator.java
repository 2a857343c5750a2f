/*
 * Builds and drives a horizontally scrolling bottom menu that repeats its items endlessly. AddUI
 * inflates the menu into a host view. AddMenuItems then fills three parallel lists (labels, icons,
 * internal refs) from preferences and billing state, and wires a BottomMenuRecycler adapter, a
 * snap helper and a MiddleItemFinder onto one RecyclerView. Taps, the next/previous calls and GoTo
 * all lead to smooth scrolls and to BottomMenuClick, which reports fragment changes to the
 * BottomMenuInterface listener. CurrentSelectedID holds the adapter position of the chosen item,
 * and main-thread handlers time the auto-hide of the menu and of its selection message. The
 * listener is called without null checks from ShowMenu, AnimateTo and the hide timer, and
 * GoToInitial reaches it one second after AddUI, so setListener should come first.
 */
package com.renvaren.dmd2launcher.Global.UIElements.BottomMenu;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.renvaren.dmd2launcher.Global.Classes.BillingInstance;
import com.renvaren.dmd2launcher.Global.Classes.PreferencesInstance;
import com.renvaren.dmd2launcher.Global.Classes.Utils;
import com.renvaren.dmd2launcher.Global.UIElements.FragmentChange;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.renvaren.dmd2launcher.MainActivity;
import com.renvaren.dmd2launcher.R;

import java.util.ArrayList;
import java.util.Objects;

public class BottomMenuGenerator {

    /**
     * Internal ref of the last item whose fragment change was requested through BottomMenuClick;
     * it is static, so every generator instance shares it and it can be read without one.
     */
    public static String CurrentSelectedRef="none";

    private RecyclerView ScrollRecycler=null;
    private LinearLayoutManager horizontalLayoutManager = null;
    public BottomMenuRecycler adapter=null;
    /**
     * Main-thread handler plus a stored runnable for hiding the selection message; keeping the
     * same Runnable instance lets StartMenuSelectionTimer cancel a pending hide with
     * removeCallbacks before posting it again.
     */
    private final Handler MessageAnimatorHandler= new Handler(Looper.getMainLooper());
    private final Runnable MessageAnimatorTimer= this::HideMenuSelectionText;
    /**
     * Same pattern for auto-hiding the whole menu: HideMenu cancels and reposts this runnable, so
     * only the latest 6-second countdown can fire.
     */
    private final Handler BottomMenuAnimatorHandler= new Handler(Looper.getMainLooper());
    private final Runnable BottomMenuAnimatorTimer= this::HideBottomMenuDo;
    /**
     * Set when the selection-message hide starts and cleared by StartMenuSelectionTimer; the 220
     * ms delayed check in HideMenuSelectionText reads it, so a new selection made in that window
     * keeps the message on screen.
     */
    private boolean RemoveBottomM =false;
    /**
     * Adapter position of the selected item, not a list index; the adapter maps it back to an item
     * with modulo the list size.
     */
    public int CurrentSelectedID=0;
    /**
     * Parallel lists: index i in Labels, Icons and InternalRef describes one menu item, so entries
     * must always be added to all three together.
     */
    ArrayList<String> Labels;
    ArrayList<Drawable> Icons;
    ArrayList<String> InternalRef;
    private BottomMenuInterface bottommenuinterface;
    View InflatedView=null;
    PagerSnapHelper snapHelper=null;
    private MiddleItemFinder middleItemFinder=null;

    public BottomMenuGenerator()
    {

    }

    public void setListener(BottomMenuInterface _listener) {
        bottommenuinterface = _listener;
    }


    /**
     * Inflates without attaching (attachToRoot false), adds the view to DestinationView
     * explicitly, then builds the items; InflatedView is kept so ReloadMenu can rebuild on it.
     */
    public void AddUI(Activity activity, ViewGroup DestinationView, LayoutInflater LInflater) {
        InflatedView = LInflater.inflate(R.layout.bottom_menu, DestinationView, false);
        DestinationView.addView(InflatedView);
        AddMenuItems(activity, InflatedView);

    }

    /**
     * Appends one item for a ref read from the slot preferences. Most refs are added only if their
     * menu_visibility_ preference is true, which is the default. Settings is always added, and
     * exit needs this app to be the default launcher. An unknown ref adds nothing, so the menu
     * just gets shorter.
     */
    private void AddMenuItem(Activity activity, String menu_item)
    {

        switch(menu_item) {
            case "map":
                if (PreferencesInstance.getInstance().Preferences.getBoolean("menu_visibility_map", true)) {
                    Labels.add(activity.getResources().getString(R.string.map));
                    Icons.add(AppCompatResources.getDrawable(activity, R.drawable.main_menu_icon_map));
                    InternalRef.add("map");
                }
                break;
            case "ads":
                // The support entry appears only when none of the five purchase flags is active,
                // so any one purchase removes every ads slot.
                if (!BillingInstance.getInstance().getMapViewActivation(activity) && !BillingInstance.getInstance().getMapView12Activation(activity) && !BillingInstance.getInstance().getMapViewLifeActivation(activity) && !BillingInstance.getInstance().getRoadbookActivation(activity) && !BillingInstance.getInstance().getNoAdsActivation(activity)) {
                    Labels.add(activity.getResources().getString(R.string.support_project));
                    Icons.add(AppCompatResources.getDrawable(activity, R.drawable.preference_shop));
                    InternalRef.add("ads");
                }
                break;
            case "apps":
                if (PreferencesInstance.getInstance().Preferences.getBoolean("menu_visibility_apps", true)) {
                    Labels.add(activity.getResources().getString(R.string.apps));
                    Icons.add(AppCompatResources.getDrawable(activity, R.drawable.ic_apps));
                    InternalRef.add("apps");
                }
                break;
            case "settings":
                Labels.add(activity.getResources().getString(R.string.global_settings));
                Icons.add(AppCompatResources.getDrawable(activity, R.drawable.main_menu_icon_settings));
                InternalRef.add("settings");
                break;
            case "controlstation":
                if (PreferencesInstance.getInstance().Preferences.getBoolean("menu_visibility_controlstation", true)) {
                    Labels.add(activity.getResources().getString(R.string.control_station));
                    Icons.add(AppCompatResources.getDrawable(activity, R.drawable.ic_control_station));
                    InternalRef.add("controlstation");
                }
                break;
            case "roadbook":
                if (PreferencesInstance.getInstance().Preferences.getBoolean("menu_visibility_roadbook", true)) {
                    Labels.add(activity.getResources().getString(R.string.roadbook));
                    Icons.add(AppCompatResources.getDrawable(activity, R.drawable.ic_roadbook));
                    InternalRef.add("roadbook");
                }
                break;
            case "speedometer":
                if (PreferencesInstance.getInstance().Preferences.getBoolean("menu_visibility_speedometer", true)) {
                    Labels.add(activity.getResources().getString(R.string.speedometer));
                    Icons.add(AppCompatResources.getDrawable(activity, R.drawable.ic_speedo));
                    InternalRef.add("speedometer");
                }
                break;
            case "exit":
                if(Utils.isMyLauncherDefault(activity)) {
                    Labels.add(activity.getResources().getString(R.string.exit));
                    Icons.add(AppCompatResources.getDrawable(activity, R.drawable.main_menu_icon_exit));
                    InternalRef.add("exit");
                }
                break;
            case "obd":
                if (PreferencesInstance.getInstance().Preferences.getBoolean("menu_visibility_obd", true)) {
                    Labels.add(activity.getResources().getString(R.string.obd_bottom_menu_name));
                    Icons.add(AppCompatResources.getDrawable(activity, R.drawable.main_menu_icon_obd));
                    InternalRef.add("obd");
                }
                break;
        }
    }

    /**
     * Rebuilds the lists, adapter and scroll listener on the existing inflated view; the
     * RecyclerView and snap helper are reused.
     */
    public void ReloadMenu(Activity activity)
    {
        AddMenuItems(activity, InflatedView);
    }

    /**
     * Recreates the lists from scratch so a reload never appends to old entries. Home is always at
     * index 0, followed by eight configurable slots, with ads tried after the second, fourth and
     * seventh slot. Example: with defaults, no purchases and this app as default launcher there
     * are 12 items: home, map, apps, ads, controlstation, exit, ads, settings, roadbook, obd, ads,
     * speedometer.
     */
    private void AddItemstoLists(Activity activity)
    {

        Icons = new ArrayList<>();
        Labels = new ArrayList<>();
        InternalRef = new ArrayList<>();

        Labels.add(activity.getResources().getString(R.string.dashboard));
        Icons.add(AppCompatResources.getDrawable(activity, R.drawable.main_menu_icon_home));
        InternalRef.add("home");

        AddMenuItem(activity,PreferencesInstance.getInstance().getPreferences(activity).getString("MenuPosition_0","map"));
        AddMenuItem(activity,PreferencesInstance.getInstance().getPreferences(activity).getString("MenuPosition_1","apps"));
        AddMenuItem(activity,"ads");
        AddMenuItem(activity,PreferencesInstance.getInstance().getPreferences(activity).getString("MenuPosition_2","controlstation"));
        AddMenuItem(activity,PreferencesInstance.getInstance().getPreferences(activity).getString("MenuPosition_3","exit"));
        AddMenuItem(activity,"ads");
        AddMenuItem(activity,PreferencesInstance.getInstance().getPreferences(activity).getString("MenuPosition_4","settings"));
        AddMenuItem(activity,PreferencesInstance.getInstance().getPreferences(activity).getString("MenuPosition_5","roadbook"));
        AddMenuItem(activity,PreferencesInstance.getInstance().getPreferences(activity).getString("MenuPosition_6","obd"));
        AddMenuItem(activity,"ads");
        AddMenuItem(activity,PreferencesInstance.getInstance().getPreferences(activity).getString("MenuPosition_7","speedometer"));



    }


    private void AddMenuItems(Activity activity, View InflatedView)
    {


        AddItemstoLists(activity);

        // Looked up only once; every reload keeps using the same RecyclerView.
        if(ScrollRecycler==null)
        {
            ScrollRecycler = InflatedView.findViewById(R.id.ScrollRecycler);
        }

        // Attached only once, because SnapHelper throws if the RecyclerView already has a fling
        // listener from another helper.
        if(snapHelper==null) {
            snapHelper = new PagerSnapHelper();
            snapHelper.attachToRecyclerView(ScrollRecycler);
        }


        // A fresh layout manager on each build; the MiddleItemFinder created below is bound to
        // this instance.
        horizontalLayoutManager = new LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false);
        ScrollRecycler.setLayoutManager(horizontalLayoutManager);

        // Full display width in pixels, passed to the adapter so each item can be sized as a
        // fraction of the screen.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int width = displayMetrics.widthPixels;

        adapter = new BottomMenuRecycler(activity, Icons,Labels,InternalRef,width);

        // AnimateTo scrolls and switches fragments for positions above 1 but skips exit, so this
        // BottomMenuClick 200 ms later is what triggers exit. For other items it repeats the
        // request, which BottomMenuClick skips if FragmentChange.CurrentFragment already equals
        // the item. The isLaidOut check drops the click if the tapped view is no longer laid out
        // by then.
        BottomMenuRecycler.ItemClickListener ItemClickListener = (view, position) -> {
            AnimateTo(position);
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                if(view.isLaidOut())
                {
                    BottomMenuClick(position, true);
                }
            }, 200);
        };
        adapter.setClickListener(ItemClickListener);
        ScrollRecycler.setAdapter(adapter);

        // Runs when scrolling settles on a centre item: it records the position, highlights that
        // item's view and restarts the auto-hide countdown.
        MiddleItemFinder.MiddleItemCallback callback = currentItem -> {
            CurrentSelectedID =currentItem;
            adapter.setSelected(activity, Objects.requireNonNull(ScrollRecycler.getLayoutManager()).findViewByPosition(currentItem));
            HideMenu();
        };
        // Removes the listener from a previous build so reloads do not stack callbacks that all
        // write CurrentSelectedID.
        if(middleItemFinder!=null) {
            ScrollRecycler.removeOnScrollListener(middleItemFinder);
        }
        middleItemFinder = new MiddleItemFinder(activity, horizontalLayoutManager, callback, 0);
        ScrollRecycler.addOnScrollListener(middleItemFinder);

        StartMenuSelectionTimer();

        // On an animated start the menu stays invisible for 2 s, then slides up over 1.2 s; it is
        // made visible 100 ms after the slide starts.
        if (MainActivity.AnimateLoad) {

            InflatedView.setVisibility(View.INVISIBLE);
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                YoYo.with(Techniques.SlideInUp)
                        .duration(1200)
                        .repeat(0)
                        .delay(0)
                        .playOn(InflatedView);

                new Handler(Looper.getMainLooper()).postDelayed(() -> InflatedView.setVisibility(View.VISIBLE), 100);
            }, 2000);

        } else {
            InflatedView.setVisibility(View.VISIBLE);
        }

        GoToInitial();

    }

    // The adapter repeats the items 100 times; start near the middle so the menu can scroll both ways
    public void GoToInitial()
    {
        // Example with 12 items: midPosition = 1200/2 - 2 = 598, the list jumps to 586 and
        // CurrentSelectedID becomes 598. One second later GoTo searches forward from 598 and finds
        // home at 600, because 600 % 12 = 0.
        int midPosition = ((Icons.size() * 100)/2)-2;
        horizontalLayoutManager.scrollToPosition(midPosition-Icons.size());
        CurrentSelectedID =((Icons.size() * 100)/2)-2;
        new Handler(Looper.getMainLooper()).postDelayed(() -> GoTo("home"), 1000);
    }

    /**
     * Restarts the 6-second auto-hide countdown when auto_hide_bm is on (default off). While
     * settings is the selected item, any pending hide is cancelled instead, so the menu stays up
     * there.
     */
    private void HideMenu()
    {

        if(!adapter.getItem(CurrentSelectedID).equals("settings"))
        {

            // If preferences are not loaded yet, no hide is scheduled.
            if(PreferencesInstance.getInstance().Preferences!=null) {

                if (PreferencesInstance.getInstance().Preferences.getBoolean("auto_hide_bm", false)) {

                    BottomMenuAnimatorHandler.removeCallbacks(BottomMenuAnimatorTimer);
                    BottomMenuAnimatorHandler.postDelayed(BottomMenuAnimatorTimer, 6000);
                }
            }
        }
        else
        {
            BottomMenuAnimatorHandler.removeCallbacks(BottomMenuAnimatorTimer);
        }


    }

    /**
     * Runs on the main thread when the auto-hide countdown expires.
     */
    private void HideBottomMenuDo()
    {
        bottommenuinterface.ChangeBottomMenuVisibility(false);
    }

    /**
     * Rearms the auto-hide countdown before asking the host to show the menu, so a shown menu gets
     * a fresh timeout whenever auto-hide applies.
     */
    public void ShowMenu()
    {
        HideMenu();
        bottommenuinterface.ChangeBottomMenuVisibility(true);
    }


    /**
     * Selects the item at an adapter position: shows the menu, switches fragment, smooth-scrolls
     * the item to the centre, shows its label and restarts the message timer. Positions 0 and 1
     * are ignored.
     */
    private void AnimateTo(int Position)
    {

        if (Position > 1)
        {
            ShowMenu();
            CenterSmoothScroller smoothScroller = new CenterSmoothScroller(ScrollRecycler.getContext());
            smoothScroller.setTargetPosition(Position);

            // Scrolling onto exit never triggers it; only the delayed tap handler calls
            // BottomMenuClick for exit.
            if(!adapter.getItem(Position).equals("exit")) {
                BottomMenuClick(Position, true);
            }

            horizontalLayoutManager.startSmoothScroll(smoothScroller);

            bottommenuinterface.ShowMenuSelectionMessage(adapter.getItemName(Position));

            StartMenuSelectionTimer();
        }

    }

    /**
     * Moves the selection one item to the right. Four positions before the end of the repeated
     * range it jumps back to the middle and reselects the same ref there. Example with 12 items:
     * reaching 1196 (1196 % 12 = 8, roadbook) jumps to 600, and GoTo finds roadbook at 608.
     */
    public void AnimateToNext()
    {
        CurrentSelectedID++;
        if(CurrentSelectedID ==((Icons.size() * 100)-4))
        {
            String PrevFrag=adapter.getItem(CurrentSelectedID);
            int midPosition = ((Icons.size() * 100)/2);
            horizontalLayoutManager.scrollToPosition(midPosition);
            CurrentSelectedID =((Icons.size() * 100)/2);
            GoTo(PrevFrag);
        }
        else {
            ShowMenu();
            
            if (!adapter.getItem(CurrentSelectedID).equals("exit")) {
                // Direction false marks a forward move for the host's transition; the previous and
                // tap paths pass true.
                BottomMenuClick(CurrentSelectedID, false);
            }

            CenterSmoothScroller smoothScroller = new CenterSmoothScroller(ScrollRecycler.getContext());
            smoothScroller.setTargetPosition(CurrentSelectedID);
            horizontalLayoutManager.startSmoothScroll(smoothScroller);

            bottommenuinterface.ShowMenuSelectionMessage(adapter.getItemName(CurrentSelectedID));
            StartMenuSelectionTimer();
        }
    }

    /**
     * Mirror of AnimateToNext for the left edge: when the selection falls to position 3, it jumps
     * to the middle and GoTo searches forward from there for the same ref. Example with 12 items:
     * position 3 is ads, so the search from 600 lands on 603.
     */
    public void AnimateToPrevious()
    {

        CurrentSelectedID--;
        if(CurrentSelectedID ==3)
        {
            // Returns if AddMenuItems has not yet created the adapter and layout manager;
            // CurrentSelectedID has already been decremented by then.
            if (adapter == null || horizontalLayoutManager == null) {
                return;
            }
            String PrevFrag=adapter.getItem(CurrentSelectedID);
            int midPosition = ((Icons.size() * 100)/2);

            horizontalLayoutManager.scrollToPosition(midPosition);
            CurrentSelectedID =((Icons.size() * 100)/2);
            GoTo(PrevFrag);
        }
        else {

            if (adapter == null || horizontalLayoutManager == null) {
                return;
            }
            ShowMenu();
            if (!adapter.getItem(CurrentSelectedID).equals("exit")) {
                BottomMenuClick(CurrentSelectedID, true);
            }

            CenterSmoothScroller smoothScroller = new CenterSmoothScroller(ScrollRecycler.getContext());
            smoothScroller.setTargetPosition(CurrentSelectedID);

            horizontalLayoutManager.startSmoothScroll(smoothScroller);

            bottommenuinterface.ShowMenuSelectionMessage(adapter.getItemName(CurrentSelectedID));
            StartMenuSelectionTimer();
        }

    }


    /**
     * Turns a position into a fragment request to the host. Exit is always forwarded. Any other
     * ref is forwarded only when it differs from FragmentChange.CurrentFragment, after it is saved
     * as LASTSELECTEDMENU and stored in CurrentSelectedRef; direction is passed through as the
     * animation direction.
     */
    private void BottomMenuClick(int Position, boolean direction)
    {
        if(adapter!=null) {
            if (adapter.getItem(Position).equals("exit")) {
                bottommenuinterface.ChangeFragment("exit",adapter.getItemName(Position),true);
            } else if (FragmentChange.CurrentFragment != null && adapter.getItemCount() > 0 && adapter.getItem(Position)!=null) {
                if (!FragmentChange.CurrentFragment.equals(adapter.getItem(Position))) {
                    if(PreferencesInstance.getInstance().editor!=null && adapter!=null && bottommenuinterface!=null) {
                        PreferencesInstance.getInstance().editor.putString("LASTSELECTEDMENU", adapter.getItem(Position));
                        PreferencesInstance.getInstance().editor.apply();
                        CurrentSelectedRef = adapter.getItem(Position);
                        if(CurrentSelectedRef!=null)
                        {
                            bottommenuinterface.ChangeFragment(adapter.getItem(Position), adapter.getItemName(Position), direction);
                        }
                    }
                }
            }
        }
    }

    /**
     * Restarts the 1.5 s countdown before the selection message is hidden, and clears
     * RemoveBottomM so a hide check already waiting its 220 ms does nothing.
     */
    private void StartMenuSelectionTimer() {
        RemoveBottomM =false;
        MessageAnimatorHandler.removeCallbacks(MessageAnimatorTimer);
        MessageAnimatorHandler.postDelayed(MessageAnimatorTimer, 1500);
    }

    /**
     * Marks the message for removal and hides it 220 ms later, unless StartMenuSelectionTimer ran
     * in between and cleared the flag.
     */
    private void HideMenuSelectionText() {
        RemoveBottomM =true;

        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (RemoveBottomM) {
                bottommenuinterface.HideMenuSelectionMessage();
            }
        }, 220);

    }

    /**
     * Walks forward from CurrentSelectedID to the first adapter position whose ref equals fragref,
     * wrapping to 0 once past the item count, then selects it with AnimateTo. When the ref is in
     * the list, the match is at most one list length ahead, since every ref repeats every
     * list-size positions.
     */
    public void GoTo(String fragref)
    {
        int initialpos= CurrentSelectedID;
        boolean found=false;
        while(!found)
        {
            if(adapter.getItem(initialpos).equals(fragref))
            {
                found=true;
            }
            else
            {
                initialpos++;
                if(initialpos>adapter.getItemCount())
                {
                    initialpos=0;
                }
            }
        }
        AnimateTo(initialpos);
    }


    /**
     * Callbacks to the host: switching fragments with an animation direction, showing or hiding
     * the whole menu, and showing or hiding the label of the newly selected item.
     */
    public interface BottomMenuInterface {
         void ChangeFragment(String FragmentRef, String FragmentTitle,boolean animdirection);
         void ChangeBottomMenuVisibility(boolean visible);
         void ShowMenuSelectionMessage(String Text);
         void HideMenuSelectionMessage();
    }

}
