/*
 * Home-screen widget that lists current notifications, newest first, in a ListView inflated into
 * the given container. While resumed it is registered as a listener with the notification service
 * manager. Each pushed list is copied on the main thread into a local list that the adapter shares
 * by reference. The first update after a resume builds the adapter and the swipe and click
 * listeners; later updates only call notifyDataSetChanged. Swiping removes an item locally and
 * asks the manager to clear it. Tapping opens an emergency notification in a dialog, or launches
 * the owning app. loadView and removeView attach or detach the layout and drive onResume and
 * onPause.
 */
package com.renvaren.dmd2launcher.Home.Widgets.NotificationList;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.renvaren.dmd2launcher.Dialogs.DMDDialog;
import com.renvaren.dmd2launcher.Dialogs.interfaces.dialogOutput;
import com.renvaren.dmd2launcher.Home.WidgetData;
import com.renvaren.dmd2launcher.Home.Widgets.Widget;
import com.renvaren.dmd2launcher.ModulesController;
import com.renvaren.dmd2launcher.R;
import com.renvaren.dmd2launcher.Utility.NotificationListener.NotificationData;
import com.renvaren.dmd2launcher.Utility.NotificationListener.NotificationListInterface;
import com.renvaren.dmd2launcher.Utils.Animate;
import com.renvaren.dmd2launcher.Utils.RemoteControllerKeys;
import com.renvaren.dmd2launcher.Utils.Screen;
import com.renvaren.dmd2launcher.Utils.Swipe.SwipeListViewTouchListener;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class NotificationList extends Widget implements NotificationListInterface {

    //GUI
    private final View container;
    /**
     * Chosen once in the constructor from the panel and the orientation, and never null after
     * construction.
     */
    private final View inflatedLayoutView;
    private final AppCompatTextView no_notification_text;
    private final AppCompatImageView clear_notifications_button;
    private final ListView notificationsGrid;
    private final ConstraintLayout notification_fade_bottom;
    private final WidgetData.WidgetPanels panel;

    /**
     * At most one emergency dialog is kept open. It is closed before a new one opens and by its
     * own button callback.
     */
    private DMDDialog alertDialog = null;

    /**
     * Created lazily on the first update and handed to the adapter by reference. It is cleared and
     * refilled in place, never replaced, so the adapter keeps seeing the current contents.
     */
    private List<NotificationData> notificationDataList;
    /**
     * Null until the first update after a resume. It is reset to null on pause or remove, so the
     * next update rebuilds it together with its listeners.
     */
    private NotificationListAdapter notificationListAdapter;

    private final ModulesController modulesController;

    public NotificationList(ModulesController modulesController, View view, WidgetData.WidgetPanels panel) {
        this.modulesController = modulesController;
        this.panel = panel;
        this.container = view;

        //GUI
        if (panel == WidgetData.WidgetPanels.center_top) {
            // Only center_top picks between a landscape and a portrait layout, using the
            // is_landscape resource flag.
            if (view.getResources().getBoolean(R.bool.is_landscape)) {
                inflatedLayoutView = modulesController.getInflater().inflate(R.layout.home_widgets_notifications_center_top, (ViewGroup) view, false);
            } else {
                inflatedLayoutView = modulesController.getInflater().inflate(R.layout.home_widgets_notifications_center_top_portrait, (ViewGroup) view, false);
            }
        } else {
            // Every other panel shares one layout.
            inflatedLayoutView = modulesController.getInflater().inflate(R.layout.home_widgets_notifications_panels, (ViewGroup) view, false);
        }

        this.notificationsGrid = inflatedLayoutView.findViewById(R.id.notificationsGrid);
        this.no_notification_text = inflatedLayoutView.findViewById(R.id.no_notification_text);
        this.clear_notifications_button = inflatedLayoutView.findViewById(R.id.clear_notifications_button);
        this.notification_fade_bottom = inflatedLayoutView.findViewById(R.id.notification_fade_bottom);

        // Clear button: the press animation runs, then the list slides out to the right. The
        // manager is asked to clear all notifications only after that slide animation ends, on the
        // main thread.
        clear_notifications_button.setOnClickListener(clickedView -> Animate.buttonPressCallback(() -> modulesController.getMainThreadHandler().post(() -> {
            Animate.animationEnd animationEnd = () -> modulesController.getMainThreadHandler().post(() -> modulesController.getNotificationServiceManager().clearNotificationList());
            Animate.viewSlideOutRightCallback(notificationsGrid, animationEnd);
        }), clear_notifications_button));

    }


    @Override
    public void loadView() {
        if (inflatedLayoutView != null) {
            ((ViewGroup) container).addView(inflatedLayoutView);
        }
        // onResume is always called after attaching, so listener registration follows the view
        // being in the container.
        onResume();
    }

    @Override
    public void removeView() {
        if (inflatedLayoutView != null) {
            // Listeners and adapter are dropped before the view is detached. onPause then posts
            // its own adapter reset, which finds the adapter already null and does nothing.
            notificationsGrid.setOnTouchListener(null);
            notificationsGrid.setAdapter(null);
            notificationListAdapter=null;
            ((ViewGroup) container).removeView(inflatedLayoutView);
        }
        onPause();
    }

    @Override
    public void destroyView() {

    }

    @Override
    public void onPause() {
        if (isResumed) {
            isResumed = false;
            // The adapter reset is posted to the main thread, where updates build the adapter. It
            // therefore runs after any update already queued there, and a later resume starts from
            // a fresh adapter.
            modulesController.getMainThreadHandler().post(() -> {
                if (notificationListAdapter != null) {
                    notificationsGrid.setAdapter(null);
                    notificationListAdapter = null;
                }
            });
            // Unregistering happens immediately rather than posted, so no new lists are delivered
            // after pause.
            modulesController.getNotificationServiceManager().removeNotificationListener(this);
        }
    }

    @Override
    public void onResume() {
        if (!isResumed) {
            isResumed = true;
            // Registration is deferred to the view's message queue and rechecks isResumed. A pause
            // that happens before the queued task runs therefore skips registering.
            inflatedLayoutView.post(() -> {
                if (isResumed) {
                    modulesController.getNotificationServiceManager().addNotificationListener(this);
                }
            });
        }
    }

    @Override
    public String getWidgetShortName() {
        return modulesController.getContext().getString(R.string.home_widget_notifications_list_title);
    }

    @Override
    public void notifyUpdatedNotificationList(List<NotificationData> list) {
        // Updates are ignored while paused; the list is refreshed on the next update after
        // resuming.
        if (isResumed && clear_notifications_button != null && notificationsGrid != null) {
            modulesController.getMainThreadHandler().post(() -> {
                if (notificationDataList == null) {
                    notificationDataList = new ArrayList<>();
                }
                // Cleared and refilled in place to keep the object identity the adapter holds.
                notificationDataList.clear();
                notificationDataList.addAll(list);
                if (!notificationDataList.isEmpty()) {
                    // Sorts by getTime in descending order; for example times 100, 300, 200 are
                    // shown as 300, 200, 100.
                    notificationDataList.sort(Comparator.comparing(NotificationData::getTime).reversed());
                }

                if (notificationListAdapter != null) {
                    notificationListAdapter.notifyDataSetChanged();
                } else {

                    // The row layout is fixed when the adapter is built: ultra-wide landscape
                    // screens get the automotive row, all others the single-line row.
                    if (!Screen.isUltraWideLandscape(modulesController.getContext())) {
                        notificationListAdapter = new NotificationListAdapter(modulesController.getContext(), R.layout.home_widgets_notifications_list_single_line, notificationDataList);
                    } else {
                        notificationListAdapter = new NotificationListAdapter(modulesController.getContext(), R.layout.home_widgets_notifications_list_single_line_automotive, notificationDataList);
                    }

                    notificationsGrid.setAdapter(notificationListAdapter);
                    // Both swipe directions do the same thing. They take the first entry of
                    // reverseSortedPositions, remove that item from the local list, refresh the
                    // adapter and ask the manager to clear it. Any exception is swallowed.
                    SwipeListViewTouchListener touchListener = new SwipeListViewTouchListener(notificationsGrid,
                            new SwipeListViewTouchListener.OnSwipeCallback() {
                                @Override
                                public void onSwipeLeft(ListView listView, int[] reverseSortedPositions) {
                                    try {
                                        if (listView != null && reverseSortedPositions != null && reverseSortedPositions.length > 0) {
                                            // Acts only when rows are on screen and the position
                                            // maps to a non-null item.
                                            if (listView.getChildCount() > 0 && listView.getItemAtPosition(reverseSortedPositions[0]) != null) {
                                                NotificationData notificationData = (NotificationData) listView.getItemAtPosition(reverseSortedPositions[0]);
                                                if (notificationDataList != null) {
                                                    notificationDataList.remove(notificationData);
                                                    if (notificationListAdapter != null) {
                                                        notificationListAdapter.notifyDataSetChanged();
                                                    }
                                                }
                                                modulesController.getNotificationServiceManager().clearNotification(notificationData);
                                            }
                                        }
                                    } catch (Exception ignored) {
                                    }
                                }

                                @Override
                                public void onSwipeRight(ListView listView, int[] reverseSortedPositions) {
                                    try {
                                        if (listView != null && reverseSortedPositions != null && reverseSortedPositions.length > 0) {
                                            if (listView.getChildCount() > 0 && listView.getItemAtPosition(reverseSortedPositions[0]) != null) {
                                                NotificationData notificationData = (NotificationData) listView.getItemAtPosition(reverseSortedPositions[0]);
                                                if (notificationDataList != null) {
                                                    notificationDataList.remove(notificationData);
                                                    if (notificationListAdapter != null) {
                                                        notificationListAdapter.notifyDataSetChanged();
                                                    }
                                                }
                                                modulesController.getNotificationServiceManager().clearNotification(notificationData);

                                            }
                                        }
                                    } catch (Exception ignored) {
                                    }
                                }
                            },
                            false, false);

                    notificationsGrid.setOnTouchListener(touchListener);
                    // The scroll listener comes from the same touch listener object as the touch
                    // handling.
                    notificationsGrid.setOnScrollListener(touchListener.makeScrollListener());

                    notificationsGrid.setOnItemClickListener((adapterView, view, i, l) -> {
                        NotificationData notificationData = (NotificationData) adapterView.getItemAtPosition(i);
                        // Notifications tagged "dmd_emergency_notification_service" are shown in
                        // an in-app dialog instead of launching an app.
                        if (notificationData != null && notificationData.getTag() != null && notificationData.getTag().equals("dmd_emergency_notification_service")) {
                            if (alertDialog != null) {
                                alertDialog.close();
                                alertDialog = null;
                            }
                            dialogOutput dialogOutput = s -> {
                                if (alertDialog != null) {
                                    alertDialog.close();
                                    alertDialog = null;
                                }
                            };
                            // The regex, in multiline mode, deletes empty or space/tab-only lines.
                            // For example "a\n\n  \nb" becomes "a\nb".
                            alertDialog = modulesController.getDialogManager().oneButtonDialog(dialogOutput, notificationData.getNotificationTitle(), notificationData.getNotificationMessage().replaceAll("(?m)^[ \t]*\r?\n", ""), modulesController.getContext().getString(R.string.close), notificationData.getNotificationIcon(), true);
                        } else if (notificationData != null && notificationData.getPendingIntent() != null && notificationData.getPackageName() != null) {
                            try {
                                Intent launchIntent = modulesController.getContext().getPackageManager().getLaunchIntentForPackage(notificationData.getPackageName());

                                modulesController.getContext().startActivity(launchIntent);
                                modulesController.getNotificationServiceManager().clearNotification(notificationData);
                            } catch (Exception ignore) {
                            }

                        }
                    });
                }

                // The bottom fade marks an overflowing list. In center_bottom it shows at 3 or
                // more items, elsewhere at 4 or more. For example, 3 items show the fade in
                // center_bottom but hide it in other panels.
                if (notification_fade_bottom != null) {
                    if (panel == WidgetData.WidgetPanels.center_bottom) {
                        if (notificationDataList != null && !notificationDataList.isEmpty() && notificationDataList.size() >= 3) {
                            notification_fade_bottom.setVisibility(View.VISIBLE);
                        } else {
                            notification_fade_bottom.setVisibility(View.GONE);
                        }
                    } else {
                        if (notificationDataList != null && !notificationDataList.isEmpty() && notificationDataList.size() >= 4) {
                            notification_fade_bottom.setVisibility(View.VISIBLE);
                        } else {
                            notification_fade_bottom.setVisibility(View.GONE);
                        }
                    }
                }
            });


            // The visibility is changed on the main thread, in order with the list updates posted
            // there.
            if (list.isEmpty()) {
                // Decided from the incoming list rather than the local copy. The visibility change
                // is posted after the list update, so both run on the main thread in that order.
                if (no_notification_text!=null) {
                    modulesController.getMainThreadHandler().post(() -> {
                        if (no_notification_text != null) {
                            no_notification_text.setVisibility(View.VISIBLE);
                        }
                    });
                }
            } else if (no_notification_text!=null) {
                modulesController.getMainThreadHandler().post(() -> {
                    if (no_notification_text != null) {
                        no_notification_text.setVisibility(View.GONE);
                    }
                });
            }
        }
    }


    //NOT NEEDED IN THIS WIDGET

    @Override
    public void enterControllerLockedMode() {

    }

    @Override
    public void exitControllerLockedMode() {

    }

    @Override
    public boolean getGotControllerActions() {
        return false;
    }

    @Override
    public void onKeyPress(RemoteControllerKeys.controllerKeyTypes controllerKeyTypes) {

    }

}
