/*
 * Shows a dashboard logo tile with an image the user can replace, an editable message and a fixed
 * version label, and collapses parts of the tile by size. The view is inflated once and kept in
 * LayoutView, so listeners are wired a single time and later calls return the same view. Local
 * WIDGETRECEIVER broadcasts resize the tile when their column matches WidgetColumIndex, and they
 * can also drive onResume and onPause. onResume reloads the saved message and the logo file,
 * onPause writes the shown message back, and the receiver registered in onCreate is removed in
 * onDestroy.
 */
package com.renvaren.dmd2launcher.Dashboard.WidgetFragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.input.DialogInputExtKt;
import com.renvaren.dmd2launcher.Utils.Screen;
import com.renvaren.dmd2launcher.Global.Classes.PreferencesInstance;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.renvaren.dmd2launcher.MainActivity;
import com.renvaren.dmd2launcher.R;

import java.io.File;
import java.util.ArrayList;

public class LogoWidget extends Fragment {
    TextView message,dmdversion,imagesize;
    ConstraintLayout center,bottom;
    ImageView logo_image;

    /**
     * Cached root view. A non-null value means the views are bound, and onResume and onPause check
     * it to skip work before inflation.
     */
    View LayoutView = null;
    BroadcastReceiver WidgetReceiver = null;
    /**
     * Column and starting size come from setArguments; broadcasts for other columns are ignored.
     */
    int WidgetColumIndex = 0;
    int InitialSize = 3;

    public LogoWidget() {}
    @Nullable
    @Override
    public View onCreateView( @NonNull LayoutInflater inflater,  ViewGroup container,  Bundle savedInstanceState) {
        // Inflates and wires the tile only on the first call, so a recreated fragment view reuses
        // the same tree and keeps its listeners.
        if (LayoutView == null){
            LayoutView = inflater.inflate(R.layout.dashboard_widget_logo, container, false);
            center = LayoutView.findViewById(R.id.center);
            bottom = LayoutView.findViewById(R.id.bottom);
            logo_image = LayoutView.findViewById(R.id.logo_image);
            imagesize = LayoutView.findViewById(R.id.imagesize);
            message = LayoutView.findViewById(R.id.message);
            dmdversion = LayoutView.findViewById(R.id.dmdversion);

            // Maps the start size onto the three layouts: 3 and 2 pass through, and any other
            // value, such as 0 or 5, becomes size 1.
            if(InitialSize == 3)SetSize(3);
            else if(InitialSize == 2)SetSize(2);
            else SetSize(1);

            // Waits for the first layout pass, because before it the logo view reports zero width
            // and height.
            ViewTreeObserver vto = imagesize.getViewTreeObserver();
            if(vto.isAlive())vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Removing the listener first makes this block run once rather than on every
                    // later layout.
                    imagesize.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    int width = logo_image.getWidth();
                    int height = logo_image.getHeight();

                    // The size read above is shown one second later, so 240 by 180 shows "240x180
                    // px". A zero width or height leaves the label unchanged.
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        if(width!=0 && height!=0){
                            String imageSize = width+"x"+height+" px";
                            imagesize.setText(imageSize);
                        }
                    },1000);
                }
            });

            // Tapping the logo opens an image picker, except in the fantic version, where the tap
            // does nothing.
            logo_image.setOnClickListener(view -> {
                if(MainActivity.AppVersionSet!= MainActivity.AppVersion.fantic) {
                    // Both animations start at once and last 100 ms each, giving a short pulse.
                    YoYo.with(Techniques.ZoomOut)
                            .duration(100)
                            .repeat(0)
                            .playOn(logo_image);

                    YoYo.with(Techniques.ZoomIn)
                            .duration(100)
                            .repeat(0)
                            .playOn(logo_image);

                    // The 150 ms delay lets the pulse finish before the chooser covers the screen.
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        // The generic image type opens the picker, while the MIME extra narrows
                        // the offer to JPEG and PNG.
                        String[] mimetypes = {"image/jpeg", "image/jpg", "image/png"};
                        Intent i = new Intent();
                        i.setType("image/*");
                        i.setAction(Intent.ACTION_GET_CONTENT);
                        i.putExtra(Intent.EXTRA_MIME_TYPES, mimetypes);
                        Intent chooser = Intent.createChooser(i, "Select Picture");
                        // Started from the activity, so the result returns to the activity's
                        // result handler tagged 1268, not to this fragment.
                        requireActivity().startActivityForResult(chooser, 1268);
                    }, 150);
                }
            });
            // A long press swaps the logo back to the add-picture drawable and shows the view's
            // current pixel size.
            logo_image.setOnLongClickListener(view -> {
                if(MainActivity.AppVersionSet!= MainActivity.AppVersion.fantic) {
                    YoYo.with(Techniques.ZoomOut)
                            .duration(100)
                            .repeat(0)
                            .playOn(logo_image);

                    YoYo.with(Techniques.ZoomIn)
                            .duration(100)
                            .repeat(0)
                            .playOn(logo_image);

                    logo_image.setImageDrawable(AppCompatResources.getDrawable(requireActivity(), R.drawable.ic_picture_add));
                    imagesize.setVisibility(View.VISIBLE);

                    int width = logo_image.getWidth();
                    int height = logo_image.getHeight();
                    if(width!=0 && height!=0){
                        String imageSize = width+"x"+height+" px";
                        imagesize.setText(imageSize);
                    }
                }
                // Returning true consumes the long press, so the tap handler does not also fire.
                return true;
            });
            setLogoImage();

            dmdversion.setText("DMD2 Version 2.77");

            // Tapping the middle area opens a dialog to edit the message. This is also disabled
            // for the fantic version.
            center.setOnClickListener(view -> {
                if(MainActivity.AppVersionSet!= MainActivity.AppVersion.fantic) {
                    String defaulttext = getString(R.string.tap_to_edit_text);
                    // While the label shows the prompt, the dialog starts empty. Otherwise it is
                    // prefilled with the saved message, which falls back to the prompt text.
                    String olddata = message.getText().equals(defaulttext)?"": PreferencesInstance.getInstance().getPreferences(requireActivity()).getString("LOGOWIDGETMESSAGE", requireActivity().getResources().getString(R.string.tap_to_edit_text));

                    MaterialDialog dialog = new MaterialDialog(requireActivity(), MaterialDialog.getDEFAULT_BEHAVIOR());
                    dialog.title(R.string.write_logo_message, null);
                    // The arguments are: no hint, the prefill above, input type 1 (plain text), at
                    // most 50 characters, a callback that waits for the positive button, and empty
                    // input rejected.
                    DialogInputExtKt.input(dialog, null, null, olddata, null, 1, 50, true, false, (materialDialog, sequence) -> {
                        // The new text is shown and saved under LOGOWIDGETMESSAGE at once.
                        // Returning null satisfies the Kotlin callback type from Java.
                        message.setText(sequence);
                        PreferencesInstance.getInstance().getEditor(requireActivity()).putString("LOGOWIDGETMESSAGE", sequence.toString());
                        PreferencesInstance.getInstance().getEditor(requireActivity()).apply();
                        Screen.SetFullScreen(requireActivity());
                        return null;
                    });
                    dialog.positiveButton(R.string.ok, null, materialDialog -> null);
                    dialog.show();
                }
            });
        }
        return LayoutView;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The receiver is built once per fragment instance.
        if(WidgetReceiver==null)WidgetReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if(intent!=null){
                    String action = intent.getAction();
                    if(action!=null && action.equals("WIDGETRECEIVER")){
                        // Index 0 of the list is the target column and index 1 the new size, so
                        // the list needs at least two entries when its column matches.
                        ArrayList<Integer> Data = intent.getIntegerArrayListExtra("COLUMN_INDEX_ID");
                        if( Data!= null && Data.get(0) == WidgetColumIndex){
                            SetSize(Data.get(1));
                        }
                        // A STATE extra lets the dashboard pause or resume this tile directly,
                        // outside the fragment lifecycle.
                        String state = intent.getStringExtra("STATE");
                        if(state!=null){
                            if(state.equals("RESUME"))onResume();
                            else if(state.equals("PAUSE"))onPause();
                        }
                    }
                }
            }
        };

        IntentFilter filter = new IntentFilter("WIDGETRECEIVER");
        // A registration failure is only logged, and the tile then gets no resize or state
        // broadcasts.
        try {
            LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(WidgetReceiver, filter);
        }catch (Exception e){
            Log.v("DMD",e.toString());
        }
    }
    @Override
    public void onResume() {
        super.onResume();
        if(LayoutView!=null && LayoutView.getContext()!=null) {
            if(message!=null) {
                // Uses the tap-to-edit prompt when no message has been stored yet.
                String savedtext = PreferencesInstance.getInstance().getPreferences(requireActivity()).getString("LOGOWIDGETMESSAGE", requireActivity().getResources().getString(R.string.tap_to_edit_text));
                message.setText(savedtext);

                setLogoImage();
            }
        }
    }

    /**
     * Reads logo.png from the Others folder of the app's external files directory. If the file is
     * absent, the current image is kept and the size label stays as it is.
     */
    private void setLogoImage() {
       if(logo_image!=null) {
            if(new File(requireActivity().getExternalFilesDir(null) + "/Others/logo.png").exists()){
                try {
                    Bitmap logo = BitmapFactory.decodeFile(requireActivity().getExternalFilesDir(null) + "/Others/logo.png");
                    logo_image.setImageBitmap(logo);
                    imagesize.setVisibility(View.GONE);
                } catch (Exception e) {
                    Log.v("DMD2", "Exception loading logo: " + e.toString());
                }
            }
        }
    }

    @Override
    public void onPause() {
        // Saves the displayed text so it survives a restart. Before inflation there is nothing to
        // save.
        if(LayoutView!=null && LayoutView.getContext()!=null) {
           PreferencesInstance.getInstance().getEditor(requireActivity()).putString("LOGOWIDGETMESSAGE", message.getText().toString());
           PreferencesInstance.getInstance().getEditor(requireActivity()).apply();
        }
        super.onPause();
    }

    @Override
    public void setArguments(Bundle bundle) {
        // super is called so the bundle is saved and handed back on restore. The values are also
        // kept in these fields, and a null bundle keeps the defaults.
        super.setArguments(bundle);
        if(bundle!=null){
            WidgetColumIndex = bundle.getInt("WIDGET_COLUMN_INDEX");
            InitialSize = bundle.getInt("WIDGET_STARTSIZE");
        }
    }
    /**
     * In landscape, size 3 hides both the middle and bottom areas, size 2 hides only the bottom,
     * and any other size shows both. Portrait always shows both.
     */
    private void SetSize(int Size){
        if(!MainActivity.PortraitMode) {
            if (Size == 3) {
                center.setVisibility(View.GONE);
                bottom.setVisibility(View.GONE);
            } else if (Size == 2) {
                center.setVisibility(View.VISIBLE);
                bottom.setVisibility(View.GONE);
            } else {
                center.setVisibility(View.VISIBLE);
                bottom.setVisibility(View.VISIBLE);
            }
        }else{
            center.setVisibility(View.VISIBLE);
            bottom.setVisibility(View.VISIBLE);
        }

        // The size is read now, before the 500 ms delay, so the label shows the dimensions at call
        // time. A zero size, as before the first layout, leaves the label unchanged.
        int width = logo_image.getWidth();
        int height = logo_image.getHeight();
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if(width!=0 && height!=0){
                String imageSize = width+"x"+height+" px";
                imagesize.setText(imageSize);
            }
        },500);
    }

    @Override
    public void onDestroy() {
        try {
            // Pairs with the registration in onCreate; a failure is only logged.
            LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(WidgetReceiver);
        }catch (Exception e){
            Log.v("DMD",e.toString());
        }
        super.onDestroy();
    }
}
