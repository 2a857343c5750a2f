/*
 * Builds and runs the launcher's navigation menu, and switches the main screen between the home,
 * map, roadbook, obd, apps and settings views. The entries come from profile preferences, are
 * cached in menuEntries and are shown in a RecyclerView through MenuAdapter. Touches, the two
 * arrows and remote keys (onKeyPress to menuGoNext or menuGoPrevious, which click an arrow) all
 * end in a click on an item view. The adapter listener then retints icons, stores the index and
 * calls menuEntryClick, which unloads the old view and loads the new one or asks about exiting.
 * The constructor inflates and attaches the layout, the first onResume restores the saved entry,
 * later onResume and onPause calls forward to the current view, and onDestroy releases the views.
 */
package com.renvaren.dmd2launcher.Menu;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.graphics.BlendModeColorFilterCompat;
import androidx.core.graphics.BlendModeCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renvaren.dmd2launcher.Dialogs.DMDDialog;
import com.renvaren.dmd2launcher.Dialogs.interfaces.dialogOutput;
import com.renvaren.dmd2launcher.Menu.MenuEntry.menuViewType;
import com.renvaren.dmd2launcher.ModulesController;
import com.renvaren.dmd2launcher.R;
import com.renvaren.dmd2launcher.Utils.Animate;
import com.renvaren.dmd2launcher.Utils.Information;
import com.renvaren.dmd2launcher.Utils.RemoteControllerKeys.controllerKeyTypes;
import com.renvaren.dmd2launcher.Utils.Screen;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class Menu {
    private RecyclerView menuRecycler;
    private ConstraintLayout BottomMenuScroll;
    private ConstraintLayout leftArrow;
    private ConstraintLayout rightArrow;
    /**
     * Item view whose icon currently carries the Accent tint; the next click or reorderMenu tints
     * it back to IconMain before another view takes the highlight.
     */
    private View previousSelectedMenuButtonView =null;
    private MenuAdapter menuAdapter;
    private LinearLayoutManager menuLayoutManager;

    /**
     * Cache of the filtered entry list. Null means the next getMenuEntriesFiltered call reads
     * preferences again, which is how reorderMenu and onDestroy force a rebuild. While the cache
     * holds, the MenuEntry objects keep their identity, and menuEntryClick relies on that.
     */
    private List<MenuEntry> menuEntries;
    private MenuEntry selectedView;
    /**
     * Index into the filtered list. The arrow listeners move it before they click the item at the
     * new index, and loadInitialPosition seeds it from the stored menu id.
     */
    private int selectedPosition =0;
    private final ModulesController modulesController;
    /**
     * Set only when the screen is ultra-wide landscape; it selects the automotive layout and is
     * passed to MenuAdapter.
     */
    private boolean automotive =false;

    /**
     * Main-looper handler used only by resizeMenu's retry loop; onPause and onDestroy empty it so
     * no retry outlives the screen.
     */
    private final Handler resizeHandler = new Handler(Looper.getMainLooper());
    private final Runnable resizeTimer = this::resizeMenu;

    /**
     * False until loadInitialPosition has found an entry to show; onResume uses it to choose
     * between the first load and a normal resume.
     */
    private boolean inited =false;
    /**
     * True after the exit entry was clicked; remote buttons 1 and 2 then open the exit dialog
     * instead of only leaving menu focus.
     */
    private boolean exitSelected =false;
    /**
     * Tracks whether the map is overlaid on the roadbook, so toggleRoadbookMap knows which way to
     * switch.
     */
    private boolean roadbookInMapMode =false;
    /**
     * Time of the last remote key. menuEntryClick holds back the exit dialog for 500 ms after a
     * key, so moving onto exit with the arrows does not open it at once.
     */
    private long lastKeyPressTime =0;
    private DMDDialog exitDialog=null;
    /**
     * Starts true so the first resumed pass only clears it; the launcher-default check in onResume
     * runs from the second pass onward, comparing against wasHome.
     */
    private boolean firstHitDone =true;
    private boolean wasHome;

    /**
     * The inflated menu layout, added as a child of menuTargetView, whose visibility stands for
     * the menu's visibility.
     */
    private View menuRootView;
    private View menuTargetView;

    /**
     * Builds the visible entry list once and caches it. For each slot i, one per menuViewType
     * constant, it reads MenuPosition_i. If that is unset ("none") it resolves the digit i, so the
     * default order is home, map, roadbook, obd, apps, settings, exit. Otherwise it resolves the
     * stored name. Example: MenuPosition_0 = "settings" puts settings first. Names that don't
     * resolve are skipped, and duplicates are not filtered.
     */
    private List<MenuEntry> getMenuEntriesFiltered()
    {
        if(menuEntries==null)
        {
            List<MenuEntry> filteredList = new ArrayList<>();
            for(int i=0;i<MenuEntry.menuViewType.values().length;i++)
            {
                // An unset slot falls back to its own index, which getMenuEntryByName maps to the
                // default entry for that position.
                if(modulesController.getPreferencesHelper().getPreferencesProfile().getString("MenuPosition_" + i, "none").equals("none"))
                {
                    MenuEntry selectedViewItem= getMenuEntryByName(i+"");
                    if(selectedViewItem!=null) {
                        // Hidden entries are dropped here; the visibility flag defaults to true,
                        // so an entry without a stored flag is shown.
                        if (modulesController.getPreferencesHelper().getPreferencesProfile().getBoolean("menu_visibility_" + selectedViewItem.getViewType().name(), true)) {
                            // The exit entry is only offered when this app is not the default launcher
                            if (selectedViewItem.getViewType().name().equals("exit")) {
                                if (!Information.isMyLauncherDefault(modulesController.getContext())) {
                                    filteredList.add(selectedViewItem);
                                }
                            } else {
                                filteredList.add(selectedViewItem);
                            }
                        }
                    }
                }else
                {
                    // The stored value may be an entry name or a digit, since getMenuEntryByName
                    // accepts both forms.
                    String view = modulesController.getPreferencesHelper().getPreferencesProfile().getString("MenuPosition_" + i, "none");
                    MenuEntry selectedViewItem= getMenuEntryByName(view);
                    if(selectedViewItem!=null) {
                        if(modulesController.getPreferencesHelper().getPreferencesProfile().getBoolean("menu_visibility_" + selectedViewItem.getViewType().name(), true)) {
                            if (selectedViewItem.getViewType().name().equals("exit")) {
                                if (!Information.isMyLauncherDefault(modulesController.getContext())) {
                                    filteredList.add(selectedViewItem);
                                }
                            } else {
                                filteredList.add(selectedViewItem);
                            }
                        }
                    }
                }
            }
            menuEntries = filteredList;
        }
        return menuEntries;
    }

    /**
     * Resolves the slots the same way as getMenuEntriesFiltered, but ignores the visibility flags
     * and the launcher check. It builds a new uncached list, with new MenuEntry objects, on every
     * call.
     */
    public List<MenuEntry> getMenuEntriesNonFiltered()
    {
        List<MenuEntry> filteredList = new ArrayList<>();
        for(int i=0;i<MenuEntry.menuViewType.values().length;i++)
        {
            if(modulesController.getPreferencesHelper().getPreferencesProfile().getString("MenuPosition_" + i, "none").equals("none"))
            {
                MenuEntry selectedViewItem= getMenuEntryByName(i+"");
                if(selectedViewItem!=null) {
                    filteredList.add(selectedViewItem);
                }
            }else
            {
                String view = modulesController.getPreferencesHelper().getPreferencesProfile().getString("MenuPosition_" + i, "none");
                MenuEntry selectedViewItem= getMenuEntryByName(view);
                if(selectedViewItem!=null) {
                    filteredList.add(selectedViewItem);
                }
            }
        }
        return filteredList;
    }

    /**
     * Maps an entry name or its index string ("home" or "0" up to "exit" or "6") to a new
     * MenuEntry with its icon, label and view type.
     */
    private MenuEntry getMenuEntryByName(String name)
    {
        switch (name)
        {
            case "home":
            case "0":
                return new MenuEntry(
                        AppCompatResources.getDrawable(modulesController.getContext(), R.drawable.menu_icon_home),
                        modulesController.getContext().getString(R.string.menu_home),
                        menuViewType.home
                );
            case "map":
            case "1":
                return new MenuEntry(
                        AppCompatResources.getDrawable(modulesController.getContext(), R.drawable.menu_icon_map),
                        modulesController.getContext().getString(R.string.menu_map),
                        menuViewType.map
                );
            case "roadbook":
            case "2":
                return new MenuEntry(
                        AppCompatResources.getDrawable(modulesController.getContext(), R.drawable.menu_icon_roadbook),
                        modulesController.getContext().getString(R.string.menu_roadbook),
                        menuViewType.roadbook
                );
            case "obd":
            case "3":
                return new MenuEntry(
                        AppCompatResources.getDrawable(modulesController.getContext(), R.drawable.menu_icon_obd),
                        modulesController.getContext().getString(R.string.menu_obd),
                        menuViewType.obd
                );
            case "apps":
            case "4":
                return new MenuEntry(
                        AppCompatResources.getDrawable(modulesController.getContext(), R.drawable.menu_icon_apps),
                        modulesController.getContext().getString(R.string.menu_apps),
                        menuViewType.apps
                );
            case "settings":
            case "5":
                return new MenuEntry(
                        AppCompatResources.getDrawable(modulesController.getContext(), R.drawable.menu_icon_settings),
                        modulesController.getContext().getString(R.string.menu_global_settings),
                        menuViewType.settings
                );
            case "exit":
            case "6":
                return new MenuEntry(
                        AppCompatResources.getDrawable(modulesController.getContext(), R.drawable.menu_icon_exit),
                        modulesController.getContext().getString(R.string.menu_exit),
                        menuViewType.exit
                );
        }
        // Any other string gives null, and both list builders skip that slot.
        return null;
    }

    /**
     * Rebuilds the menu after the preferences or the launcher-default state change, keeping the
     * same view type selected when it is still listed. If that type is gone (for example exit,
     * once this app becomes the default launcher), selectedView stays null and getSelectedView
     * later falls back to index 0.
     */
    public void reorderMenu() {

        TypedValue typedValue = new TypedValue();
        // Removes the Accent tint from the old highlighted item before its adapter is discarded,
        // so no stale highlight stays on a recycled view.
        if (previousSelectedMenuButtonView != null) {
            modulesController.getContext().getTheme().resolveAttribute(R.attr.IconMain, typedValue, true);
            AppCompatImageView previousDrawable = previousSelectedMenuButtonView.findViewById(R.id.icon_resource);
            previousDrawable.setColorFilter(BlendModeColorFilterCompat.createBlendModeColorFilterCompat(typedValue.data, BlendModeCompat.SRC_IN));
        }

        // Defaults to home when nothing was selected, so a fresh rebuild highlights home if home
        // is listed.
        MenuEntry.menuViewType prevSelected = selectedView != null ? selectedView.getViewType() : menuViewType.home;
        // Clearing the cache makes the next getMenuEntriesFiltered call read preferences and the
        // launcher state again.
        menuEntries = null;
        selectedView = null;
        menuRecycler.setAdapter(null);
        getMenuEntriesFiltered();
        generateAdapter();
        menuRecycler.setAdapter(menuAdapter);
        // Posted so resizing happens after the new adapter's first layout pass.
        menuRecycler.post(this::resizeMenu);
        int counter = 0;
        for(MenuEntry menuEntry: getMenuEntriesFiltered())
        {
            if(menuEntry.getViewType().name().equals(prevSelected.name())){
                selectedView = menuEntry;
                selectedPosition = counter;
                int position = counter;
                // View holders exist only after layout, so the lookup is posted. If the holder is
                // still not bound, previousSelectedMenuButtonView keeps its older value.
                menuRecycler.post(()->
                {
                    if(menuRecycler.findViewHolderForAdapterPosition(position)!=null)
                    {
                        previousSelectedMenuButtonView = Objects.requireNonNull(menuRecycler.findViewHolderForAdapterPosition(position)).itemView;
                    }
                });
                TypedValue accentValue = new TypedValue();
                modulesController.getContext().getTheme().resolveAttribute(R.attr.Accent, accentValue, true);
                // The tint goes on the entry's own drawable because its item view may not be bound
                // yet at this point.
                menuEntry.getIcon().setColorFilter(BlendModeColorFilterCompat.createBlendModeColorFilterCompat(accentValue.data, BlendModeCompat.SRC_IN));
                break;
            }
            counter++;
        }
    }

    public Menu(ModulesController modulesController, ViewGroup menuViewTarget)
    {
        // Records whether this app is the default launcher now, so onResume can later see a change
        // and rebuild the list with or without the exit entry.
        wasHome = Information.isMyLauncherDefault(modulesController.getContext());
        this.modulesController = modulesController;
        generateLayout(menuViewTarget);
    }

    /**
     * Lazily selects the first entry and resets selectedPosition to 0 when nothing is selected. It
     * returns null only when the filtered list is empty.
     */
    public MenuEntry getSelectedView() {
        if(selectedView==null)
        {
            selectedPosition = 0;
            if(!getMenuEntriesFiltered().isEmpty())
            {
                selectedView = getMenuEntriesFiltered().get(0);
            }
        }
        return selectedView;
    }

    /**
     * Chooses the layout and list orientation from the screen shape: ultra-wide landscape gets the
     * automotive layout with a vertical list, other screens a horizontal list. It wires both
     * arrows, builds the adapter, and only then attaches the inflated root to the target.
     */
    private void generateLayout(ViewGroup menuViewTarget)
    {
        menuTargetView = menuViewTarget;
        if(Screen.isUltraWideLandscape(modulesController.getContext())) {
            automotive = true;
            menuRootView = modulesController.getInflater().inflate(R.layout.menu_automotive, menuViewTarget, false);
        }else
        {

            // Inflated with attachToRoot false; the view is added at the end of this method.
            menuRootView = modulesController.getInflater().inflate(R.layout.menu, menuViewTarget, false);
        }

        leftArrow =    (ConstraintLayout) menuRootView.findViewById(R.id.LeftArrow);
        rightArrow =   (ConstraintLayout) menuRootView.findViewById(R.id.RightArrow);
        menuRecycler = (RecyclerView) menuRootView.findViewById(R.id.ScrollRecycler);
        BottomMenuScroll = (ConstraintLayout) menuRootView.findViewById(R.id.bottom_menu);

        if(Screen.isUltraWideLandscape(modulesController.getContext())){
            menuLayoutManager = new LinearLayoutManager(modulesController.getContext(), RecyclerView.VERTICAL, false);
        }
        else
        {
            menuLayoutManager = new LinearLayoutManager(modulesController.getContext(), RecyclerView.HORIZONTAL, false);
        }


        menuRecycler.setLayoutManager(menuLayoutManager);

        // Moves one entry back. The bound check comes first, so index 0 does nothing. Example: at
        // position 2 this sets 1, waits for the press animation, scrolls to 1, then clicks the
        // item view at 1. If no holder is bound there, the click is skipped while selectedPosition
        // keeps its new value.
        leftArrow.setOnClickListener(v ->
        {
            if(menuLayoutManager!=null) {
                if(modulesController != null && modulesController.isResumed()){
                if (selectedPosition - 1 >= 0) {
                    selectedPosition--;
                    Animate.buttonPressCallback(() ->
                    {
                        modulesController.getMainThreadHandler().post(() ->
                        {
                            if(menuLayoutManager!=null && menuRecycler!=null) {
                            menuLayoutManager.scrollToPosition(selectedPosition);
                            // A second post gives the scroll a layout pass before the holder at
                            // the new position is looked up.
                            menuRecycler.post(() ->
                            {
                                if(modulesController.isResumed()) {
                                    if (menuRecycler != null) {
                                        try {
                                            if (menuRecycler.findViewHolderForAdapterPosition(selectedPosition) != null) {
                                                Objects.requireNonNull(menuRecycler.findViewHolderForAdapterPosition(selectedPosition)).itemView.performClick();
                                            }
                                        } catch (Exception ignore) {
                                        }
                                    }
                                }
                            });
                            }
                        });
                    }, leftArrow);
                }
            }
        }});
        // Moves one entry forward, bounded by the filtered list size, so on the last entry nothing
        // happens. After the press animation it scrolls to the new position and clicks its item
        // view, the same way as the left arrow.
        rightArrow.setOnClickListener(v ->
        {
            if(menuLayoutManager!=null) {
                if(modulesController != null && modulesController.isResumed()){
                if (selectedPosition + 1 < getMenuEntriesFiltered().size()) {
                    selectedPosition++;

                    Animate.buttonPressCallback(() ->
                    {
                        modulesController.getMainThreadHandler().post(() ->
                        {
                            if(menuLayoutManager!=null && menuRecycler!=null) {
                                if(selectedPosition>=0)
                                {
                                    menuLayoutManager.scrollToPosition(selectedPosition);
                                }
                            menuRecycler.post(() ->
                            {
                                if(modulesController.isResumed()) {
                                    if (menuRecycler != null) {
                                        try {
                                            if (menuRecycler.findViewHolderForAdapterPosition(selectedPosition) != null) {
                                                Objects.requireNonNull(menuRecycler.findViewHolderForAdapterPosition(selectedPosition)).itemView.performClick();
                                            }
                                        } catch (Exception ignore) {
                                        }
                                    }
                                }
                            });
                            }
                        });
                    }, rightArrow);
                }
            }
            }

        });
        generateAdapter();
        menuViewTarget.addView(menuRootView);
    }

    /**
     * Resizes the item views once both the target container and the adapter are laid out; until
     * then it polls every 500 ms. Clearing the handler first keeps at most one retry pending, and
     * the final resize runs 50 ms later on the main thread.
     */
    private void resizeMenu()
    {
        if(menuTargetView!=null && menuTargetView.isLaidOut() &&
                menuAdapter!=null && menuAdapter.isLaidOut())
        {
            modulesController.getMainThreadHandler().postDelayed(()-> menuAdapter.resizeHolderViews(),50);
        }else
        {
            resizeHandler.removeCallbacks(resizeTimer);
            resizeHandler.removeCallbacksAndMessages(null);
            resizeHandler.postDelayed(resizeTimer,500);
        }
    }

    /**
     * Creates the adapter for the current filtered list and installs its click listener, which all
     * selection paths reach. The listener records the position, stores it as the selected menu id
     * unless the entry is exit (so exit is never restored at startup), and after the press
     * animation moves the Accent tint to the clicked icon. It then runs menuEntryClick and
     * remembers the clicked view for the next retint.
     */
    private void generateAdapter()  {

        menuAdapter =  new MenuAdapter(modulesController.getContext(), getMenuEntriesFiltered(), automotive);

        MenuAdapter.ItemClickListener itemClickListener =
                (view, position) ->
                {
                    selectedPosition = position;
                    if(getMenuEntriesFiltered().get(selectedPosition).getViewType()!= menuViewType.exit)
                    {
                        // The stored id is an index into the filtered list, so it can point at a
                        // different entry once the list changes; loadInitialPosition bound-checks
                        // it.
                        modulesController.getPreferencesHelper().setSelectedMenuId(selectedPosition);
                    }
                    AppCompatImageView drawable =view.findViewById(R.id.icon_resource);
                    Animate.buttonPressCallback(
                            ()->modulesController.getMainThreadHandler().post(()->
                            {
                                if(modulesController.getContext()!=null && modulesController.getContext().getTheme()!=null) {
                                    // The same TypedValue is resolved twice, first for IconMain on
                                    // the old view and then for Accent on the new one.
                                    TypedValue typedValue = new TypedValue();
                                    if(previousSelectedMenuButtonView!=null) {
                                        modulesController.getContext().getTheme().resolveAttribute(R.attr.IconMain,typedValue,true);
                                        AppCompatImageView previousDrawable = previousSelectedMenuButtonView.findViewById(R.id.icon_resource);
                                        previousDrawable.setColorFilter(BlendModeColorFilterCompat.createBlendModeColorFilterCompat(typedValue.data, BlendModeCompat.SRC_IN));
                                    }

                                    modulesController.getContext().getTheme().resolveAttribute(R.attr.Accent,typedValue,true);
                                    drawable.setColorFilter(BlendModeColorFilterCompat.createBlendModeColorFilterCompat(typedValue.data, BlendModeCompat.SRC_IN));
                                    menuEntryClick(selectedPosition);
                                    previousSelectedMenuButtonView = view;
                            }})
                            ,drawable);
                };

        menuAdapter.setClickListener(itemClickListener);
        menuRecycler.setAdapter(menuAdapter);
    }



    /**
     * Restores the stored entry, or falls back to index 0 when the stored index is out of range.
     * Example: a stored id of 4 with only three visible entries selects index 0. It loads the view
     * directly, then clicks the item so the highlight is applied. Because selectedView already
     * equals that entry, menuEntryClick does not reload it. inited is set only when an entry
     * exists, and the following onResume takes the resumed branch.
     */
    public void loadInitialPosition()
    {
        // getMenuEntriesFiltered never returns null here, because it builds the list when the
        // cache is empty.
        if(getMenuEntriesFiltered()!=null && getMenuEntriesFiltered().size()>modulesController.getPreferencesHelper().getSelectedMenuId())
        {
            selectedPosition = modulesController.getPreferencesHelper().getSelectedMenuId();
            selectedView = getMenuEntriesFiltered().get(selectedPosition);
        }else
        {
            selectedPosition = 0;
            if(!getMenuEntriesFiltered().isEmpty()) {
                selectedView = getMenuEntriesFiltered().get(0);
            } else {
                selectedView = null;
            }
        }

        if(menuRecycler!=null && selectedView!=null)
        {
            loadView(getMenuEntriesFiltered().get(selectedPosition).getViewType());
            menuRecycler.post(() ->
            {
                if(menuRecycler!=null)
                {
                    try {
                        if(selectedPosition<=-1) return;

                        if(menuRecycler.findViewHolderForAdapterPosition(selectedPosition)!=null) {
                            Objects.requireNonNull(menuRecycler.findViewHolderForAdapterPosition(selectedPosition)).itemView.performClick();
                        }

                    }catch (Exception e)
                    {
                        Log.v("DMD2", e.toString());
                    }
                }

            });
            inited = true;
            // With inited now true, this call clears firstHitDone and resumes the chosen view.
            onResume();
        }
    }

    /**
     * Reports visible when no target container exists, that is before layout or after onDestroy.
     */
    public boolean isBottomMenuVisible()
    {
        if(menuTargetView==null) return true;
        return menuTargetView.getVisibility()==View.VISIBLE;
    }

    /**
     * Visibility changes are posted to the main thread, and only when the state differs. The map
     * is told at once so it can adjust to the menu space. Hiding the menu also drops remote focus
     * from it.
     */
    public void setBottomMenuVisibile(boolean state)
    {
        if(menuTargetView!=null) {
            if (state) {
                if(menuTargetView.getVisibility()!=View.VISIBLE)
                    modulesController.getMainThreadHandler().post(() -> menuTargetView.setVisibility(View.VISIBLE));
                modulesController.getMap().adjustToBottomMenuHidden(false);
            } else {

                modulesController.getRemoteControllerManager().removeBottomMenuFocus();
                if(menuTargetView.getVisibility()!=View.GONE)
                    modulesController.getMainThreadHandler().post(() -> menuTargetView.setVisibility(View.GONE));
                modulesController.getMap().adjustToBottomMenuHidden(true);
            }
        }
    }

    /**
     * Finds the given type's index in the filtered list and calls the click listener of its item
     * view. Nothing happens when the type is not listed or its item is not laid out, for example
     * when it is scrolled off screen. callOnClick runs only the listener, without the extra click
     * actions performClick adds.
     */
    public void menuGoToView(menuViewType view)
    {
        int count = 0;
        for(MenuEntry menuEntry: getMenuEntriesFiltered()) {
            if (menuEntry.getViewType() == view) {
                if (menuRecycler.getLayoutManager() != null && menuRecycler.getLayoutManager().getItemCount() > 0) {
                    if(menuRecycler.getLayoutManager().findViewByPosition(count)!=null) {
                        Objects.requireNonNull(menuRecycler.getLayoutManager().findViewByPosition(count)).callOnClick();
                    }
                }
                break;
            }
            count++;
        }
    }

    /**
     * Acts only when the clicked entry differs by reference from the current selection, so
     * clicking the current entry again does nothing. Exit does not change selectedView, so the
     * current view stays loaded behind the dialog. Example: pressing right onto exit sets
     * lastKeyPressTime, so the dialog waits until button 1 or 2 is pressed, and onKeyPress opens
     * it because exitSelected is true.
     */
    private void menuEntryClick(int position)
    {
        if(getMenuEntriesFiltered().get(position)!=getSelectedView())
        {
             if(getMenuEntriesFiltered().get(position).getViewType()==menuViewType.exit)
             {
              exitSelected =true;
              if(System.currentTimeMillis()-lastKeyPressTime>500)
              {
                    showExitDialog();
              }
             }else
             {
                 exitSelected = false;
                 // getSelectedView is non-null here because the list holds at least the clicked
                 // entry. The old view is released before the new one is loaded.
                 removePreviousView(getSelectedView().getViewType());
                 loadView(getMenuEntriesFiltered().get(position).getViewType());
                 selectedView = getMenuEntriesFiltered().get(position);
             }
        }
    }

    /**
     * Reuses the right arrow's click handler so keys get the same bound check, animation and
     * selection path as touch.
     */
    public void menuGoNext()
    {
      if(rightArrow!=null)
      {
          modulesController.getMainThreadHandler().post(() -> rightArrow.callOnClick());
      }
    }
    public void menuGoPrevious()
    {
      if(leftArrow!=null)
      {
          modulesController.getMainThreadHandler().post(() -> leftArrow.callOnClick());
      }
    }


    /**
     * The map is only paused, not unloaded, so it can be shown again quickly. Exit has no case
     * because exit never becomes the selected view.
     */
    private void removePreviousView(menuViewType previousViewType)
    {
        switch (previousViewType)
        {
            case home:
                modulesController.getHomeManager().unloadView();
                break;
            case map:
                modulesController.getMap().onPauseView();
                break;
            case roadbook:
                modulesController.getRoadbookView().unloadView();
                break;
            case obd:
                modulesController.getOBD().unloadView();
                break;
            case settings:
                modulesController.getSettingsView().unloadView();
                break;
            case apps:
                modulesController.getAppsView().unloadView();
                break;
        }
    }

    /**
     * Arranges the shared containers for the new view and starts it. Each case clones the current
     * constraints of the root ConstraintLayout, so other constraints are kept, and moves or hides
     * map_container. Each case also resets the map elevation and hides the roadbook overlay,
     * undoing setMapToRoadbookMode. Exit has no case.
     */
    private void loadView(menuViewType newViewType)
    {
        switch (newViewType)
        {
                case home:
                    // On ultra-wide screens, home, map and settings drop the side-map area that
                    // roadbook, obd and apps use.
                    if(Screen.isUltraWideLandscape(modulesController.getContext()))
                    {
                        removeMapFromSideMode();
                    }
                    modulesController.getMapViewContainer().setVisibility(View.INVISIBLE);
                    modulesController.getViewsContainer().setVisibility(View.INVISIBLE);
                    ConstraintSet constraintSet = new ConstraintSet();
                    // Home pins the map container to the left_center region and keeps both
                    // containers invisible while HomeManager shows its own view.
                    constraintSet.clone((ConstraintLayout) modulesController.getMainViewRoot());
                    constraintSet.connect(R.id.map_container, ConstraintSet.TOP,R.id.left_center,ConstraintSet.TOP,0);
                    constraintSet.connect(R.id.map_container, ConstraintSet.BOTTOM,R.id.left_center,ConstraintSet.BOTTOM,0);
                    constraintSet.connect(R.id.map_container, ConstraintSet.START,R.id.left_center,ConstraintSet.START,0);
                    constraintSet.connect(R.id.map_container, ConstraintSet.END,R.id.left_center,ConstraintSet.END,0);
                    constraintSet.applyTo((ConstraintLayout) modulesController.getMainViewRoot());
                    modulesController.getHomeManager().getInView();
                    modulesController.getMapViewContainer().setElevation(0);
                    modulesController.getMainViewRoot().findViewById(R.id.map_roadbook_constrained_click).setVisibility(View.GONE);
                    break;
                case map:
                    if(Screen.isUltraWideLandscape(modulesController.getContext()))
                    {
                        removeMapFromSideMode();
                    }
                    modulesController.getViewsContainer().setVisibility(View.INVISIBLE);
                    modulesController.getMapViewContainer().setVisibility(View.VISIBLE);
                    ConstraintSet set3 = new ConstraintSet();
                    set3.clone((ConstraintLayout) modulesController.getMainViewRoot());
                    // Map mode stretches the map over the views container's area and maximizes it.
                    set3.connect(R.id.map_container, ConstraintSet.TOP,R.id.views_container,ConstraintSet.TOP,0);
                    set3.connect(R.id.map_container, ConstraintSet.BOTTOM,R.id.views_container,ConstraintSet.BOTTOM,0);
                    set3.connect(R.id.map_container, ConstraintSet.START,R.id.views_container,ConstraintSet.START,0);
                    set3.connect(R.id.map_container, ConstraintSet.END,R.id.views_container,ConstraintSet.END,0);
                    set3.applyTo((ConstraintLayout) modulesController.getMainViewRoot());
                    modulesController.getMap().setMaximized();
                    modulesController.getMapViewContainer().setElevation(0);
                    modulesController.getMainViewRoot().findViewById(R.id.map_roadbook_constrained_click).setVisibility(View.GONE);
                    modulesController.getMap().onResumeView();


                    break;
                case roadbook:
                    // Roadbook, obd and apps keep a minimized side map on ultra-wide screens; on
                    // other screens the map is hidden while the view loads into the views
                    // container.
                    if(Screen.isUltraWideLandscape(modulesController.getContext()))
                    {
                        setMapToSideMode();
                    }else
                    {
                        modulesController.getMapViewContainer().setVisibility(View.INVISIBLE);
                    }
                    modulesController.getViewsContainer().setVisibility(View.VISIBLE);
                    modulesController.getRoadbookView().loadView();
                    modulesController.getMapViewContainer().setElevation(0);
                    modulesController.getMainViewRoot().findViewById(R.id.map_roadbook_constrained_click).setVisibility(View.GONE);
                    break;
                case obd:
                    if(Screen.isUltraWideLandscape(modulesController.getContext()))
                    {
                        setMapToSideMode();
                    }else
                    {
                        modulesController.getMapViewContainer().setVisibility(View.INVISIBLE);
                    }
                    modulesController.getViewsContainer().setVisibility(View.VISIBLE);
                    modulesController.getOBD().loadView();
                    modulesController.getMapViewContainer().setElevation(0);
                    modulesController.getMainViewRoot().findViewById(R.id.map_roadbook_constrained_click).setVisibility(View.GONE);
                    break;
                case settings:
                    if(Screen.isUltraWideLandscape(modulesController.getContext()))
                    {
                        removeMapFromSideMode();
                    }
                    modulesController.getMapViewContainer().setVisibility(View.INVISIBLE);
                    modulesController.getViewsContainer().setVisibility(View.VISIBLE);
                    modulesController.getSettingsView().loadView();
                    modulesController.getMapViewContainer().setElevation(0);
                    modulesController.getMainViewRoot().findViewById(R.id.map_roadbook_constrained_click).setVisibility(View.GONE);
                    break;
                case apps:
                    if(Screen.isUltraWideLandscape(modulesController.getContext()))
                    {
                        setMapToSideMode();
                    }else
                    {
                        modulesController.getMapViewContainer().setVisibility(View.INVISIBLE);
                    }
                    modulesController.getViewsContainer().setVisibility(View.VISIBLE);
                    modulesController.getAppsView().loadView();
                    modulesController.getMapViewContainer().setElevation(0);
                    modulesController.getMainViewRoot().findViewById(R.id.map_roadbook_constrained_click).setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Shows the map minimized inside map_side_constrained and resumes it. The 6 passed to connect
     * is a start margin in pixels.
     */
    public void setMapToSideMode()
    {
        modulesController.getMapViewContainer().setVisibility(View.VISIBLE);
        modulesController.getMainViewRoot().findViewById(R.id.map_side_constrained).setVisibility(View.VISIBLE);
        ConstraintSet set = new ConstraintSet();
        set.clone((ConstraintLayout) modulesController.getMainViewRoot());
        set.connect(R.id.map_container, ConstraintSet.TOP,R.id.map_side_constrained,ConstraintSet.TOP,0);
        set.connect(R.id.map_container, ConstraintSet.BOTTOM,R.id.map_side_constrained,ConstraintSet.BOTTOM,0);
        set.connect(R.id.map_container, ConstraintSet.START,R.id.map_side_constrained,ConstraintSet.START,6);
        set.connect(R.id.map_container, ConstraintSet.END,R.id.map_side_constrained,ConstraintSet.END,0);
        set.applyTo((ConstraintLayout) modulesController.getMainViewRoot());
        modulesController.getMap().setMinimized();
        modulesController.getMap().onResumeView();
    }

    /**
     * Only hides the side area; map_container keeps its side constraints until loadView connects
     * it elsewhere or hides it.
     */
    public void removeMapFromSideMode()
    {
        modulesController.getMainViewRoot().findViewById(R.id.map_side_constrained).setVisibility(View.GONE);
    }

    /**
     * Overlays a minimized map on the roadbook region and hides the bottom menu. This happens only
     * on screens that are not ultra-wide; there the flag stays false and nothing changes.
     * Elevation 1 lifts the map over the views, and the click overlay at elevation 2 sits above
     * the map.
     */
    public void setMapToRoadbookMode()
    {
        if(!Screen.isUltraWideLandscape(modulesController.getContext())) {
            setBottomMenuVisibile(false);
            roadbookInMapMode = true;
            modulesController.getMapViewContainer().setVisibility(View.VISIBLE);
            ConstraintSet set = new ConstraintSet();
            set.clone((ConstraintLayout) modulesController.getMainViewRoot());
            set.connect(R.id.map_container, ConstraintSet.TOP,R.id.map_roadbook_constrained,ConstraintSet.TOP,0);
            set.connect(R.id.map_container, ConstraintSet.BOTTOM,R.id.map_roadbook_constrained,ConstraintSet.BOTTOM,0);
            set.connect(R.id.map_container, ConstraintSet.START,R.id.map_roadbook_constrained,ConstraintSet.START,0);
            set.connect(R.id.map_container, ConstraintSet.END,R.id.map_roadbook_constrained,ConstraintSet.END,0);
            set.applyTo((ConstraintLayout) modulesController.getMainViewRoot());
            modulesController.getMapViewContainer().setElevation(1);
            modulesController.getMainViewRoot().findViewById(R.id.map_roadbook_constrained_click).setElevation(2);
            modulesController.getMainViewRoot().findViewById(R.id.map_roadbook_constrained_click).setVisibility(View.VISIBLE);
            modulesController.getMap().setMinimized();
            modulesController.getMap().onResumeView();
        }
    }

    /**
     * Pauses and hides the overlaid map and clears the flag. The bottom menu is not shown again
     * here.
     */
    public void RemoveMapToRoadbook()
    {

        modulesController.getMap().onPauseView();
        roadbookInMapMode = false;
        modulesController.getMapViewContainer().setVisibility(View.INVISIBLE);
        modulesController.getMapViewContainer().setElevation(0);
        modulesController.getMainViewRoot().findViewById(R.id.map_roadbook_constrained_click).setVisibility(View.GONE);
    }

    /**
     * Switches on roadbookInMapMode. On ultra-wide screens setMapToRoadbookMode does nothing, so
     * every toggle there leaves the layout as it is.
     */
    public void toggleRoadbookMap()
    {
        if(roadbookInMapMode)
        {
            RemoveMapToRoadbook();
        }else
        {
            setMapToRoadbookMode();
        }
    }

    /**
     * The first call does the initial load. Later calls restart the resize polling and resume the
     * current view only when its module reports it is not resumed; settings is always resumed.
     * getSelectedView is dereferenced directly, so a selected entry must exist.
     */
    public void onResume()
    {
       if(!inited)
       {
           loadInitialPosition();
       }else
       {
           resizeMenu();

           switch (getSelectedView().getViewType())
           {
               case home:
                   if(!modulesController.getHomeManager().getIsResume()) {
                       modulesController.getHomeManager().onResume();
                   }
                   break;
               case apps:
                   if(!modulesController.getAppsView().getIsResume()) {
                       modulesController.getAppsView().onResume();
                   }
                   break;
               case map:
                   if(!modulesController.getMap().getIsResume()) {
                       modulesController.getMap().onResumeView();
                   }
                   break;
               case roadbook:
                   if(!modulesController.getRoadbookView().getIsResume()) {
                       modulesController.getRoadbookView().onResume();
                   }
                   break;
               case obd:
                   if(!modulesController.getOBD().getIsResume()) {
                       modulesController.getOBD().onResume();
                   }
                   break;
               case settings:
                   modulesController.getSettingsView().onResume();
                   break;
           }

           // From the second resumed pass, the menu is rebuilt only when the default-launcher
           // state has flipped since the last check, because that decides whether exit is listed.
           // menuEntries being null means no list was built yet, so there is nothing to rebuild.
           if(!firstHitDone)
           {
               if(wasHome && !Information.isMyLauncherDefault(modulesController.getContext()))
               {
                   wasHome = false;
                   if(menuEntries!=null)
                   {
                       reorderMenu();
                   }
               }else if(!wasHome && Information.isMyLauncherDefault(modulesController.getContext()))
               {
                   wasHome = true;
                   if(menuEntries!=null)
                   {
                       reorderMenu();
                   }
               }
           }else
           {
               firstHitDone = false;
           }
       }
    }

    /**
     * Stops the resize retries, then pauses the current view only if its module reports it is
     * resumed; settings is always paused. The map has no case here, so a selected map keeps
     * running.
     */
    public void onPause()
    {
        resizeHandler.removeCallbacks(resizeTimer);
        resizeHandler.removeCallbacksAndMessages(null);
        switch (getSelectedView().getViewType())
        {
            case home:
                if(modulesController.getHomeManager().getIsResume())
                    modulesController.getHomeManager().onPause();
                break;
            case apps:
                if(modulesController.getAppsView().getIsResume())
                    modulesController.getAppsView().onPause();
                break;
            case roadbook:
                if(modulesController.getRoadbookView().getIsResume())
                    modulesController.getRoadbookView().onPause();
                break;
            case obd:
                if(modulesController.getOBD().getIsResume())
                    modulesController.getOBD().onPause();
                break;
            case settings:
                modulesController.getSettingsView().onPause();
                break;
        }
    }

    /**
     * Tears the menu down in a fixed order: pending resizes, the exit dialog, the arrow listeners,
     * the recycler and its adapter, then the root view's link to its parent. Each step has its own
     * try so one failure does not skip the rest. After this, loadInitialPosition finds
     * menuRecycler null and does not load again.
     */
    public void onDestroy() {
        try {
            resizeHandler.removeCallbacks(resizeTimer);
            resizeHandler.removeCallbacksAndMessages(null);
        } catch (Exception ignore) {}

        if (exitDialog != null) {
            try { exitDialog.close(); } catch (Exception ignore) {}
            exitDialog = null;
        }

        if (leftArrow != null) {
            try { leftArrow.setOnClickListener(null); } catch (Exception ignore) {}
        }
        if (rightArrow != null) {
            try { rightArrow.setOnClickListener(null); } catch (Exception ignore) {}
        }
        if (menuRecycler != null) {
            try { menuRecycler.stopScroll(); } catch (Exception ignore) {}
            try { menuRecycler.setAdapter(null); } catch (Exception ignore) {}
            try { menuRecycler.setLayoutManager(null); } catch (Exception ignore) {}
            try { menuRecycler.getRecycledViewPool().clear(); } catch (Exception ignore) {}
            try { menuRecycler.removeAllViews(); } catch (Exception ignore) {}
        }

        if (menuTargetView != null && menuRootView != null) {
            try {
                // The root is removed from its current parent, which may not be the original
                // target.
                ViewParent parent = menuRootView.getParent();
                if (parent instanceof ViewGroup) {
                    ((ViewGroup) parent).removeView(menuRootView);
                }
            } catch (Exception ignore) {}
        }

        previousSelectedMenuButtonView = null;
        selectedView = null;
        menuEntries = null;

        menuAdapter = null;
        menuLayoutManager = null;

        menuRecycler = null;
        leftArrow = null;
        rightArrow = null;

        BottomMenuScroll = null;

        menuRootView = null;
        menuTargetView = null;

        exitSelected = false;
        inited = false;
        automotive = false;
    }

    /**
     * Shows or clears the focus highlight. Landscape screens restyle the arrows, other screens
     * restyle the bottom_menu background. Each view's tag holds the id of the drawable it last
     * received, so the background is posted only when it would change.
     */
    public void setMenuFocus(boolean state)
    {
        if(state)
        {
            if(modulesController.getContext().getResources().getBoolean(R.bool.is_landscape)) {
                if (leftArrow.getTag() == null || !leftArrow.getTag().equals(R.drawable.menu_selected_rounded_left_top)) {
                    modulesController.getMainThreadHandler().post(() -> {
                        leftArrow.setBackgroundResource(R.drawable.menu_selected_rounded_left_top);
                        leftArrow.setTag(R.drawable.menu_selected_rounded_left_top);
                        rightArrow.setBackgroundResource(R.drawable.menu_selected_rounded_right_top);
                        rightArrow.setTag(R.drawable.menu_selected_rounded_right_top);
                    });
                }
            }else
            {
                if(BottomMenuScroll!=null && (BottomMenuScroll.getTag()==null || !BottomMenuScroll.getTag().equals(R.drawable.menu_background_selected))) {
                    modulesController.getMainThreadHandler().post(() ->
                    {
                        BottomMenuScroll.setTag(R.drawable.menu_background_selected);
                        BottomMenuScroll.setBackgroundResource(R.drawable.menu_background_selected);
                    });
                }
            }
        }else
        {
            // Losing focus while screen touch is locked may also hide the menu, if the preference
            // asks for it, and applies the map lock when the map's lockStatus is 1.
            if(Information.SCREENTOUCH_LOCKED)
            {
                if(modulesController.getPreferencesHelper().getHideBottomMenuOnLock()) {
                    setBottomMenuVisibile(false);
                }
                if(modulesController.getMap().lockStatus==1)
                {
                    modulesController.getMap().setLockStatus(true);
                }
            }
            if(modulesController.getContext().getResources().getBoolean(R.bool.is_landscape)) {
                if (leftArrow.getTag() == null || !leftArrow.getTag().equals(R.drawable.menu_unselected_rounded_left_top)) {
                    modulesController.getMainThreadHandler().post(() -> {
                        leftArrow.setTag(R.drawable.menu_unselected_rounded_left_top);
                        leftArrow.setBackgroundResource(R.drawable.menu_unselected_rounded_left_top);
                        rightArrow.setBackgroundResource(R.drawable.menu_unselected_rounded_right_top);
                        rightArrow.setTag(R.drawable.menu_unselected_rounded_right_top);
                    });
                }
            }else
            {
                if(BottomMenuScroll!=null && (BottomMenuScroll.getTag()==null || !BottomMenuScroll.getTag().equals(R.drawable.menu_background_unselected))) {
                    modulesController.getMainThreadHandler().post(() ->
                    {
                        BottomMenuScroll.setTag(R.drawable.menu_background_unselected);
                        BottomMenuScroll.setBackgroundResource(R.drawable.menu_background_unselected);
                    });
                }
            }
        }
    }

    /**
     * The time is recorded before any key is handled, so a move onto exit made by this key counts
     * as recent in menuEntryClick. Right and left move the selection. Buttons 1 and 2 behave the
     * same: they open the exit dialog when exit is selected and otherwise hand focus away from the
     * menu. Other keys only update the time.
     */
    public void onKeyPress(controllerKeyTypes key)
    {
        lastKeyPressTime = System.currentTimeMillis();

        if(key==controllerKeyTypes.right)
        {
            menuGoNext();
        }else if(key==controllerKeyTypes.left)
        {
            menuGoPrevious();
        }else if(key==controllerKeyTypes.button_1)
        {
            if(exitSelected)
            {
                showExitDialog();
            }else
            {
                modulesController.getRemoteControllerManager().removeBottomMenuFocus();
                setMenuFocus(false);
            }
        }else if(key==controllerKeyTypes.button_2)
        {
            if(exitSelected)
            {
                showExitDialog();
            }else
            {
                modulesController.getRemoteControllerManager().removeBottomMenuFocus();
                setMenuFocus(false);
            }
        }
    }

    /**
     * When the app runs as a service, it asks on the main thread with three choices. The menu
     * loses focus first, and any earlier dialog is closed so only one is open. Otherwise it exits
     * at once with no dialog.
     */
    private void showExitDialog()
    {
        if(modulesController.getPreferencesHelper().getRunAsService())
        {

            modulesController.getMainThreadHandler().post(() ->
            {
                setMenuFocus(false);
                modulesController.getRemoteControllerManager().removeBottomMenuFocus();

                if(exitDialog!=null){
                    exitDialog.close();
                    exitDialog=null;
                }
                // The chosen button is matched by its label: close exits the app, the background
                // option sends it to the back, and cancel or any other label only closes the
                // dialog.
                dialogOutput dialogOutput = s ->
                {
                    if(exitDialog!=null){
                        exitDialog.close();
                        exitDialog=null;
                    }
                    if(s.equals(modulesController.getContext().getString(R.string.close)))
                    {
                        modulesController.getViewModel().doAction("exit_app");
                    }else if(s.equals(modulesController.getContext().getString(R.string.exit_confirm_dialog_send_to_background)))
                    {
                        modulesController.getViewModel().doAction("send_app_to_back");
                    }
                };
                exitDialog = modulesController.getDialogManager().threeButtonDialog(dialogOutput,
                        modulesController.getContext().getResources().getString(R.string.exit_confirm_dialog),
                        modulesController.getContext().getResources().getString(R.string.exit_confirm_dialog_message),
                        modulesController.getContext().getResources().getString(R.string.close) ,
                        modulesController.getContext().getResources().getString(R.string.exit_confirm_dialog_send_to_background),
                        modulesController.getContext().getResources().getString(R.string.cancel),
                        AppCompatResources.getDrawable(modulesController.getContext(), R.drawable.global_icon_shutdown),
                        true);
            });
        }else
        {
            modulesController.getViewModel().doAction("exit_app");
        }
    }
}
