/*
 * A fragment drawn into a caller's container as a two-button dialog for choosing decimal places.
 * setArguments supplies the title, message, button labels and button ids; onCreateView inflates
 * the layout once and onResume fills it. Input comes from taps and from local "KEYDISPATCH"
 * broadcasts: LEFT and RIGHT move a highlight tracked in ControllerFocus, and ENTER clicks the
 * highlighted button. Every exit hides the container and calls DialogSet.DialogSetDo with the
 * chosen button's id, or "DONE" on back. onResume blocks the bottom menu and onPause releases it.
 */
package com.renvaren.dmd2launcher.Roadbook.Dialogs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renvaren.dmd2launcher.Global.Classes.Controller.ControllerHelperInstance;
import com.renvaren.dmd2launcher.Global.Classes.PreferencesInstance;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.renvaren.dmd2launcher.R;
import com.renvaren.dmd2launcher.Roadbook.Interfaces.DialogSet;

public class RoadbookDecimalPlaces extends Fragment {

    /**
     * The inflated view is cached, so a repeated onCreateView returns the same view and keeps the
     * bound widgets.
     */
    View LayoutView = null;
    TextView dialog_title;
    TextView dialog_message;
    TextView Button1_text_val;
    TextView Button2_text_val;
    ConstraintLayout left_button;
    ConstraintLayout right_button;
    ViewGroup Container;
    BroadcastReceiver ControllerReceiver;
    String Title = null;
    String Message = null;
    String Button1_text = null;
    String Button2_text = null;
    /**
     * Both ids start as an empty string so that the equals checks in onResume work even if
     * setArguments never receives a bundle. Button1_id also decides which stored decimal
     * preference is used for the initial highlight.
     */
    String Button1_id = "";
    String Button2_id = "";
    /**
     * 0 means no button is highlighted, 1 the left button and 2 the right one. ENTER acts only on
     * 1 or 2.
     */
    int ControllerFocus = 0;
    private final DialogSet SendDataInterface;
    public RoadbookDecimalPlaces(DialogSet sendData) {
        SendDataInterface = sendData;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (LayoutView == null) {
            Container = container;
            LayoutView = inflater.inflate(R.layout.roadbook_dialog_decimals, container, false);
            dialog_title = LayoutView.findViewById(R.id.dialog_title);
            dialog_message = LayoutView.findViewById(R.id.dialog_message);
            Button1_text_val = LayoutView.findViewById(R.id.button1);
            Button2_text_val = LayoutView.findViewById(R.id.button2);
            left_button = LayoutView.findViewById(R.id.left_button);
            right_button = LayoutView.findViewById(R.id.right_button);
        }

        return LayoutView;
    }

    /**
     * super is not called, so the values live only in these fields and getArguments() will not
     * return this bundle. The arguments must be set before onResume runs for them to appear.
     */
    @Override
    public void setArguments(Bundle b) {
        if (b != null) {
            Title = b.getString("TITLE");
            Message = b.getString("MESSAGE");
            Button1_text = b.getString("BUTTON1-TEXT");
            Button2_text = b.getString("BUTTON2-TEXT");
            Button1_id = b.getString("BUTTON1-ID");
            Button2_id = b.getString("BUTTON2-ID");
        }

    }

    @Override
    public void onDestroy() {
        try {
            // The try catches failures such as requireActivity throwing when the fragment is no
            // longer attached. Such failures are only logged.
            LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(ControllerReceiver);
        } catch (Exception ex) {
            Log.v("DMD", ex.toString());
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Pairs with onResume, which sets BlockBottomMenu while the dialog is showing.
        ControllerHelperInstance.getInstance().DisableBottomMenu(false);
        try {
            LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(ControllerReceiver);
        } catch (Exception ex) {
            Log.v("DMD", ex.toString());
        }
        // Container is the parent captured in onCreateView. Clearing it here hides the dialog
        // whenever the fragment pauses, not only after a button is chosen.
        Container.removeAllViewsInLayout();
        Container.setVisibility(View.GONE);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Blocks the bottom menu while the dialog is visible; onPause releases it.
        ControllerHelperInstance.getInstance().BlockBottomMenu = true;
        if (dialog_title != null) {
            dialog_title.setText(Title);
        }
        if (dialog_title != null) {
            dialog_message.setText(Message);
        }
        if (Button1_text_val != null) {
            if (Button1_text.equals("")) {
                left_button.setVisibility(View.GONE);
            } else {
                left_button.setVisibility(View.VISIBLE);
                Button1_text_val.setText(Button1_text);
                // The zoom-out and zoom-in animations each take 100 ms. LeftButtonClick is then
                // posted after 150 ms so the animation shows before the container is cleared.
                left_button.setOnClickListener(view -> {
                    YoYo.with(Techniques.ZoomOut)
                            .duration(100)
                            .repeat(0)
                            .playOn(left_button);
                    YoYo.with(Techniques.ZoomIn)
                            .duration(100)
                            .repeat(0)
                            .playOn(left_button);
                    new Handler(Looper.getMainLooper()).postDelayed(this::LeftButtonClick, 150);
                });
            }
        }
        if (right_button != null) {
            if (Button2_text.equals("")) {
                right_button.setVisibility(View.GONE);
            } else {
                right_button.setVisibility(View.VISIBLE);
                Button2_text_val.setText(Button2_text);
                // Same tap handling as the left button, finishing with RightButtonClick and
                // Button2_id.
                right_button.setOnClickListener(view -> {
                    YoYo.with(Techniques.ZoomOut)
                            .duration(100)
                            .repeat(0)
                            .playOn(right_button);
                    YoYo.with(Techniques.ZoomIn)
                            .duration(100)
                            .repeat(0)
                            .playOn(right_button);
                    new Handler(Looper.getMainLooper()).postDelayed(this::RightButtonClick, 150);
                });
            }
        }
        // A new receiver is created on each resume and registered below. onPause, onDestroy and
        // the ENTER and BACK paths unregister it.
        ControllerReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent != null) {
                    Bundle b = intent.getExtras();
                    if (b != null) {
                        if (b.get("command") != null) {
                            String Command = intent.getStringExtra("command");
                            if (Command != null && Command.equals("LEFT")) {
                                left_button.requestFocus();
                                left_button.setBackground(AppCompatResources.getDrawable(requireActivity(), R.drawable.button_box_fill_green));
                                right_button.setBackground(AppCompatResources.getDrawable(requireActivity(), R.drawable.button_box));
                                ControllerFocus = 1;
                            } else if (Command != null && Command.equals("RIGHT")) {
                                right_button.requestFocus();
                                left_button.setBackground(AppCompatResources.getDrawable(requireActivity(), R.drawable.button_box));
                                right_button.setBackground(AppCompatResources.getDrawable(requireActivity(), R.drawable.button_box_fill_green));
                                ControllerFocus = 2;
                            } else if (Command != null && Command.equals("ENTER")) {
                                // The receiver unregisters itself before clicking, so further key
                                // broadcasts during the 150 ms delay are ignored. ENTER with
                                // ControllerFocus 0 does nothing.
                                if (ControllerFocus == 1) {
                                    ControllerFocus = 0;
                                    LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
                                    left_button.callOnClick();
                                } else if (ControllerFocus == 2) {
                                    ControllerFocus = 0;
                                    LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
                                    right_button.callOnClick();
                                }
                            } else if (Command != null && (Command.equals("BACK") || Command.equals("ZOOMOUT"))) {
                                LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
                                Container.removeAllViewsInLayout();
                                Container.setVisibility(View.GONE);
                                SendDataInterface.DialogSetDo("DONE");

                            }
                        }
                    }
                }

            }
        };
        // Listens only for local broadcasts with action "KEYDISPATCH"; the command is read from
        // the "command" extra.
        IntentFilter filter = new IntentFilter("KEYDISPATCH");
        try {
            LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(ControllerReceiver, filter);
        } catch (Exception ex) {
            Log.v("DMD", ex.toString());
        }

        // Pre-focus the button matching the currently stored decimal setting
        if (Button1_id.equals("4")) {
            // A stored value of 2 highlights the right button, and any other value highlights the
            // left one. For example, a stored 1 sets ControllerFocus to 1, so an immediate ENTER
            // clicks the left button. The default of 2 applies when nothing is stored.
            int tot_dec = PreferencesInstance.getInstance().getPreferences(requireActivity()).getInt("ROADBOOK-TotalDecimals", 2);
            if (tot_dec == 2) {
                right_button.requestFocus();
                left_button.setBackground(AppCompatResources.getDrawable(requireActivity(), R.drawable.button_box));
                right_button.setBackground(AppCompatResources.getDrawable(requireActivity(), R.drawable.button_box_fill_green));
                ControllerFocus = 2;
            } else {
                left_button.requestFocus();
                left_button.setBackground(AppCompatResources.getDrawable(requireActivity(), R.drawable.button_box_fill_green));
                right_button.setBackground(AppCompatResources.getDrawable(requireActivity(), R.drawable.button_box));
                ControllerFocus = 1;
            }

        } else if (Button1_id.equals("9")) {
            // Same rule as above, but it reads ROADBOOK-PartialDecimals when Button1_id is "9".
            // Any other id leaves nothing highlighted until LEFT or RIGHT arrives.
            int tot_dec = PreferencesInstance.getInstance().getPreferences(requireActivity()).getInt("ROADBOOK-PartialDecimals", 2);
            if (tot_dec == 2) {
                right_button.requestFocus();
                left_button.setBackground(AppCompatResources.getDrawable(requireActivity(), R.drawable.button_box));
                right_button.setBackground(AppCompatResources.getDrawable(requireActivity(), R.drawable.button_box_fill_green));
                ControllerFocus = 2;
            } else {
                left_button.requestFocus();
                left_button.setBackground(AppCompatResources.getDrawable(requireActivity(), R.drawable.button_box_fill_green));
                right_button.setBackground(AppCompatResources.getDrawable(requireActivity(), R.drawable.button_box));
                ControllerFocus = 1;
            }
        }
    }

    /**
     * Hides the dialog and reports Button1_id to the caller. RightButtonClick does the same with
     * Button2_id.
     */
    private void LeftButtonClick() {
        Container.removeAllViewsInLayout();
        Container.setVisibility(View.GONE);
        SendDataInterface.DialogSetDo(Button1_id);
    }

    private void RightButtonClick() {
        Container.removeAllViewsInLayout();
        Container.setVisibility(View.GONE);
        SendDataInterface.DialogSetDo(Button2_id);
    }

}
