/*
 * Shows an edit dialog for one of three values, chosen by the "TYPE" argument: the total or
 * partial distance held in static fields of FusedLocationService, or the roadbook correction
 * factor. onResume loads the current value into the text field and converts kilometres to miles
 * when the "mph" preference is set. It then registers a local receiver for "KEYDISPATCH"
 * controller commands, which step the value, pick between the two buttons and confirm. The left
 * button or BACK closes without saving, while the right button parses the text, converts it back
 * to kilometres when needed and writes it. Both paths unregister the receiver, clear and hide the
 * host container, and report "DONE" through the DialogSet callback.
 */
package com.renvaren.dmd2launcher.Roadbook.Dialogs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.textfield.TextInputEditText;
import com.renvaren.dmd2launcher.Global.Classes.Controller.ControllerHelperInstance;
import com.renvaren.dmd2launcher.Global.Classes.PreferencesInstance;
import com.renvaren.dmd2launcher.Global.LocationManager.FusedLocationService;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.renvaren.dmd2launcher.R;
import com.renvaren.dmd2launcher.Roadbook.Interfaces.DialogSet;
import com.renvaren.dmd2launcher.Roadbook.Roadbook;

import java.util.Locale;

public class RoadbookValueInput extends Fragment {
    View LayoutView = null;
    /**
     * Callback that gets "DONE" on either close path. It is null only when the system rebuilt the
     * fragment through the no-argument constructor.
     */
    private final DialogSet SendDataInterface;
    TextInputEditText textInput;
    TextView Title;
    TextView Message;
    SharedPreferences Preferences = null;
    /**
     * Working value in the units shown to the user, so miles when usemiles is set. Controller
     * steps change this field, not the typed text, so a step taken after typing starts from the
     * last loaded or stepped value and overwrites the typing.
     */
    double InitialOdo=0;
    boolean usemiles=false;

    ConstraintLayout left_button;
    ConstraintLayout right_button;
    /**
     * Chooses which button ENTER triggers: false means the left button, which closes without
     * saving, and true means the right button, which saves. Only the LEFT and RIGHT commands
     * change it.
     */
    boolean actionsave=false;
    /**
     * Mode is "TOTAL", "PARTIAL" or "CORRECTION". Any other string loads and saves nothing, but
     * both buttons still close the dialog.
     */
    String Partial_Or_Total="TOTAL";
    /**
     * Host view group captured on the first onCreateView. Every close path and onPause empty and
     * hide it.
     */
    ViewGroup Container;

    public RoadbookValueInput(DialogSet SendDataInterface) {
        super();
        this.SendDataInterface=SendDataInterface;
    }
    /**
     * Used by the system when it makes the fragment again after a recreate. The caller's
     * DialogSet cannot come back then, so onCreate closes the dialog.
     */
    public RoadbookValueInput() {
        this(null);
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(SendDataInterface==null){
            getParentFragmentManager().beginTransaction().remove(this).commit();
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The inflated view is kept across view re-creation, so the container and view lookups are
        // captured only on the first call.
        if(LayoutView == null) {
            Container = container;
            LayoutView = inflater.inflate(R.layout.roadbook_dialog_val_input, container, false);
            textInput = LayoutView.findViewById(R.id.textInput);

            left_button = LayoutView.findViewById(R.id.left_button);
            right_button = LayoutView.findViewById(R.id.right_button);
            Title = LayoutView.findViewById(R.id.dialog_title);
            Message = LayoutView.findViewById(R.id.dialog_message);
            left_button.setVisibility(View.VISIBLE);
        }
        return LayoutView;
    }
    @Override
    public void onDestroy() {
        try{LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(ControllerReceiver);}catch (Exception e){Log.v("DMD",e.toString());}
        super.onDestroy();
    }
    @Override
    public void onPause() {
        // Pairs with onResume, which disables the bottom menu while the dialog is shown.
        ControllerHelperInstance.getInstance().DisableBottomMenu(false);
        try{LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(ControllerReceiver);}catch (Exception e){Log.v("DMD",e.toString());}
        // Pausing tears down the host views the same way the close paths do, but sends nothing to
        // the callback.
        Container.removeAllViewsInLayout();
        Container.setVisibility(View.GONE);
        super.onPause();
    }
    @Override
    public void setArguments(Bundle args) {
        // Reads only the "TYPE" entry into the mode field. A null bundle keeps the current mode.
        // The mode is used in onResume and RightButtonClick, so it must be set before the fragment
        // resumes.
        if(args!=null) {
            Partial_Or_Total =args.getString("TYPE");
        }
    }
    @Override
    public void onResume()
    {
        super.onResume();
        ControllerHelperInstance.getInstance().DisableBottomMenu(true);
        if (Preferences==null) {
            // Opened once and cached. The name follows Android's default shared-preferences file
            // naming for the package.
            Preferences = requireActivity().getSharedPreferences(
                    requireActivity().getPackageName() + "_preferences", Context.MODE_PRIVATE);
        }
        // Read again on every resume, so a change to the unit setting applies the next time the
        // dialog shows.
        usemiles = Preferences.getBoolean("mph",false);
        if (Partial_Or_Total.equals("TOTAL")){
            String valtostore;
            if(usemiles)
            {
                // Stored distances are in kilometres and 0.621371192 converts them to miles. For
                // example, a total of 10 km shows as 6.21.
                InitialOdo = FusedLocationService.total*0.621371192;
                valtostore= String.format(Locale.US, "%.2f", FusedLocationService.total*0.621371192);
            }else
            {
                InitialOdo = FusedLocationService.total;
                valtostore=String.format(Locale.US, "%.2f", FusedLocationService.total);
            }
            if (textInput!=null){
                // Decimal number keyboard without the signed flag, so no minus sign is offered.
                // The controller DOWN steps also clamp at zero.
                textInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                textInput.setText(valtostore);
            }

            Title.setText(requireActivity().getResources().getString(R.string.total_distance_edit_title));
            Message.setText(requireActivity().getResources().getString(R.string.total_distance_message));
        }else if (Partial_Or_Total.equals("PARTIAL")){
            String valtostore;
            if(usemiles)
            {
                InitialOdo = FusedLocationService.partial*0.621371192;
                valtostore=String.format(Locale.US, "%.2f", FusedLocationService.partial*0.621371192);
            }
            else
            {
                InitialOdo = FusedLocationService.partial;
                valtostore= String.format(Locale.US, "%.2f", FusedLocationService.partial);
            }
            if (textInput!=null){
                textInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                textInput.setText(valtostore);
            }

            Title.setText(requireActivity().getResources().getString(R.string.partial_distance_edit_title));
            Message.setText(requireActivity().getResources().getString(R.string.partial_distance_message));
        }else if(Partial_Or_Total.equals("CORRECTION")){
            // The correction factor gets no unit conversion, so controller steps change it
            // directly by 0.01 or 1.
            InitialOdo = PreferencesInstance.getInstance().getDouble("ROADBOOKCORRFACT",0.0);
            if (textInput!=null){
                textInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                // Shown as the raw double text, for example "0.0", not the two-decimal form used
                // for distances.
                textInput.setText(""+ PreferencesInstance.getInstance().getDouble("ROADBOOKCORRFACT",0.0));
            }
            Title.setText(requireActivity().getResources().getString(R.string.distance_measure_correction_title));
            Message.setText(requireActivity().getResources().getString(R.string.distance_measure_correction_message));
        }


        if (left_button!=null)
        {
            // Initial focus on the left button matches actionsave starting as false, so ENTER
            // first means close without saving.
            left_button.requestFocus();
            left_button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The click handler is posted 150 ms later so both 100 ms zoom animations run
                    // before the dialog is torn down.
                    YoYo.with(Techniques.ZoomOut).duration(100).repeat(0).playOn(left_button);
                    YoYo.with(Techniques.ZoomIn).duration(100).repeat(0).playOn(left_button);
                    Handler mainHandler = new Handler(Looper.getMainLooper());
                    Runnable myRunnable = () -> LeftButtonClick();
                    mainHandler.postDelayed(myRunnable, 150);
                }
            });
        }
        if (right_button!=null)
        {
            right_button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Same animation-then-delay sequence as the left button, leading to the save
                    // path.
                    YoYo.with(Techniques.ZoomOut).duration(100).repeat(0).playOn(right_button);
                    YoYo.with(Techniques.ZoomIn).duration(100).repeat(0).playOn(right_button);
                    Handler mainHandler = new Handler(Looper.getMainLooper());
                    Runnable myRunnable = () -> RightButtonClick();
                    mainHandler.postDelayed(myRunnable, 150);
                }
            });
        }
        // Receiver for controller key commands
        ControllerReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent != null){
                    Bundle bundle = intent.getExtras();
                    if ((bundle != null) && (bundle.get("command") != null)) {
                        String Command = intent.getStringExtra("command");
                        if ((Command != null) && (Command.equals("UP")))
                        {
                            // UP adds 0.01 with no upper limit. The display is rounded to two
                            // decimals, so, for example, 12.34 becomes 12.35.
                            InitialOdo+=0.01;
                            String valtostore= String.format(Locale.US, "%.2f", InitialOdo);
                            textInput.setText(valtostore);
                        }else if ((Command != null) && (Command.equals("DOWN")))
                        {
                            InitialOdo-=0.01;
                            // Clamp at zero. For example, 0.005 minus 0.01 becomes 0 and shows
                            // 0.00.
                            if (InitialOdo<0)
                            {
                                InitialOdo=0;
                            }
                            String valtostore= String.format(Locale.US, "%.2f", InitialOdo);
                            textInput.setText(valtostore);
                        }else if ((Command != null) && (Command.equals("LEFT")))
                        {
                            Log.v("DMD","GOT LEFT");
                            // The green fill marks the button that ENTER will now trigger.
                            left_button.setBackground(AppCompatResources.getDrawable(requireActivity(), R.drawable.button_box_fill_green));
                            right_button.setBackground(AppCompatResources.getDrawable(requireActivity(), R.drawable.button_box));
                            actionsave=false;
                            left_button.requestFocus();
                        }else if ((Command != null) && (Command.equals("RIGHT")))
                        {
                            right_button.setBackground(AppCompatResources.getDrawable(requireActivity(), R.drawable.button_box_fill_green));
                            left_button.setBackground(AppCompatResources.getDrawable(requireActivity(), R.drawable.button_box));
                            actionsave=true;
                            right_button.requestFocus();
                        }else if ((Command != null) && (Command.equals("ENTER")))
                        {
                            Log.v("DMD2","GOT ENTER");
                            // ENTER runs the same handler as tapping the highlighted button, but
                            // without the animation or delay.
                            if(!actionsave)
                            {
                                LeftButtonClick();
                            }else
                            {
                                RightButtonClick();
                            }
                        }else if ((Command != null) && (Command.equals("CENTERLONG")))
                        {
                            // CENTERLONG resets the value to zero at once in the current units.
                            InitialOdo=0;
                            textInput.setText("0.00");
                        }else if ((Command != null) && (Command.equals("ZOOMIN")))
                        {
                            // ZOOMIN and ZOOMOUT are the coarse steps of 1.0, and ZOOMOUT clamps
                            // at zero like DOWN.
                            InitialOdo+=1;
                            String valtostore= String.format(Locale.US, "%.2f", InitialOdo);
                            textInput.setText(valtostore);
                        }else if ((Command != null) && (Command.equals("ZOOMOUT")))
                        {
                            InitialOdo-=1;
                            if (InitialOdo<0)
                            {
                                InitialOdo=0;
                            }
                            String valtostore= String.format(Locale.US, "%.2f", InitialOdo);
                            textInput.setText(valtostore);
                        }else if ((Command != null) && (Command.equals("BACK")))
                        {
                            // BACK always cancels, whichever button is highlighted.
                            LeftButtonClick();
                        }
                    }
                }
            }
        };
        // We need to Register the ControlReceiver
        IntentFilter filter = new IntentFilter("KEYDISPATCH");
        // Errors are only logged, so the dialog still shows without controller input if
        // registration fails.
        try{LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(ControllerReceiver, filter);}catch (Exception e){Log.v("DMD",e.toString());}
    }
    /**
     * Cancel path: nothing is written, and the caller gets the same "DONE" as after a save, so
     * that string alone does not tell the caller which button was used.
     */
    private void LeftButtonClick()
    {
        try{LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(ControllerReceiver);}catch (Exception e){Log.v("DMD",e.toString());}
        Container.removeAllViewsInLayout();
        Container.setVisibility(View.GONE);
        SendDataInterface.DialogSetDo("DONE");
    }
    BroadcastReceiver ControllerReceiver;
    private void RightButtonClick()
    {
        try{LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(ControllerReceiver);}catch (Exception e){Log.v("DMD",e.toString());}
        // An empty field skips saving, but the dialog still closes and reports "DONE".
        if (!textInput.getEditableText().toString().equals(""))
        {
            if (Partial_Or_Total.equals("TOTAL")){
                try{
                    if(usemiles) {
                        // Typed miles go back to kilometres with 1.609344. Rounding makes a round
                        // trip drift: 10 km shows as 6.21, and saving that gives 9.99402624 km.
                        FusedLocationService.total = Double.parseDouble(textInput.getEditableText().toString())*1.609344;
                    }else
                    {
                        FusedLocationService.total = Double.parseDouble(textInput.getEditableText().toString());
                    }
                }catch (Exception e){
                    // Unparseable text leaves the previous distance in place. Only the log records
                    // the failure.
                    Log.v("DMD2",e.toString());
                }
            }else if(Partial_Or_Total.equals("PARTIAL")){
                try{
                    if(usemiles) {
                        FusedLocationService.partial = Double.parseDouble(textInput.getEditableText().toString())*1.609344;
                    }else
                    {
                        FusedLocationService.partial = Double.parseDouble(textInput.getEditableText().toString());
                    }
                }catch (Exception e){
                    Log.v("DMD2",e.toString());
                }
            }else if(Partial_Or_Total.equals("CORRECTION")){
                try{
                    // The static factor and its stored preference are updated together, so the
                    // next CORRECTION dialog loads the saved value.
                    Roadbook.CorrectionFactor = Double.parseDouble(textInput.getEditableText().toString());
                    PreferencesInstance.getInstance().putDouble("ROADBOOKCORRFACT",Roadbook.CorrectionFactor);
                }catch (Exception e){
                    // On a parse failure only the in-memory factor is reset to 0.0. The stored
                    // preference keeps its previous value.
                    Roadbook.CorrectionFactor = 0.0;
                    Log.v("DMD2",e.toString());
                }
            }
        }

        // Reached after any save attempt, successful or not, so the right button always closes the
        // dialog.
        Container.removeAllViewsInLayout();
        Container.setVisibility(View.GONE);
        SendDataInterface.DialogSetDo("DONE");
    }
}
