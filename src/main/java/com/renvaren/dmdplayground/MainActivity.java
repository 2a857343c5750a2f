/*
 * Hosts the whole app screen: onCreate builds a DmdPanelLayout and a MapScreen, and most
 * lifecycle, key, touch and result events are handed to them. Every permission prompt and system
 * picker is registered as a launcher field when the activity is constructed. A pending-callback
 * field holds the caller's callback from the launch until the matching static result handler reads
 * it, clears it and answers. Permissions are asked in a chain (location, notifications, a 900 ms
 * pause, Bluetooth, then activity recognition), so only one prompt is open at a time. Incoming
 * intents go first to explicit actions and link matchers, then to the IntakeManager, which reports
 * back through the IntakeListener methods. Leaving the app can switch it to Picture-in-Picture,
 * with a watchdog that restores the UI if the switch never happens.
 */
package com.renvaren.dmdplayground;

import android.Manifest;
import android.app.PictureInPictureParams;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.util.Rational;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts.GetContent;
import androidx.activity.result.contract.ActivityResultContracts.OpenDocument;
import androidx.activity.result.contract.ActivityResultContracts.OpenMultipleDocuments;
import androidx.activity.result.contract.ActivityResultContracts.PickVisualMedia;
import androidx.activity.result.contract.ActivityResultContracts.RequestMultiplePermissions;
import androidx.activity.result.contract.ActivityResultContracts.RequestPermission;
import androidx.activity.result.contract.ActivityResultContracts.TakePicture;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.renvaren.dmdplayground.devices.remote.RemoteKeypressReceiver;
import com.renvaren.dmdplayground.hub.DeepLinkMatcher;
import com.renvaren.dmdplayground.hub.GpxDetailView;
import com.renvaren.dmdplayground.hub.groups.HelpMeOverlayManager;
import com.renvaren.dmdplayground.intake.FileKind;
import com.renvaren.dmdplayground.intake.IntakeListener;
import com.renvaren.dmdplayground.intake.IntakeManager;
import com.renvaren.dmdplayground.intake.IntakeStaging;
import com.renvaren.dmdplayground.intake.MapLinkResolver;
import com.renvaren.dmdplayground.intake.convert.ConvertResult;
import com.renvaren.dmdplayground.license.LicensePurchaseFlow;
import com.renvaren.dmdplayground.map.geopdf.GeoPdfLayers;
import com.renvaren.dmdplayground.map.gpx.GpxFile;
import com.renvaren.dmdplayground.map.views.GeoPdfPanel;
import com.renvaren.dmdplayground.migration.MigrationChecker;
import com.renvaren.dmdplayground.osm.ImproveMapController;
import com.renvaren.dmdplayground.profile.PhotoCallback;
import com.renvaren.dmdplayground.utils.AccentColors;
import com.renvaren.dmdplayground.utils.BackgroundNotifier;
import com.renvaren.dmdplayground.utils.CameraUtils;
import com.renvaren.dmdplayground.utils.CrashReporter;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.ElapsedTimer;
import com.renvaren.dmdplayground.utils.ExclusiveAccessGate;
import com.renvaren.dmdplayground.utils.FileNameSanitizer;
import com.renvaren.dmdplayground.utils.FontLoader;
import com.renvaren.dmdplayground.utils.FontPrefs;
import com.renvaren.dmdplayground.utils.InputOverlayManager;
import com.renvaren.dmdplayground.utils.LocaleUtils;
import com.renvaren.dmdplayground.utils.MediaLocationPermission;
import com.renvaren.dmdplayground.utils.OrientationUtils;
import com.renvaren.dmdplayground.utils.ThemeManager;
import com.renvaren.dmdplayground.utils.UnitUtils;
import com.renvaren.dmdplayground.utils.ViewGroupNpeChecker;
import com.renvaren.dmdplayground.views.BottomNavView;
import com.renvaren.dmdplayground.views.DialogManager;
import com.renvaren.dmdplayground.views.FocusNavigator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Predicate;

/**
 * The application's main activity. Owns the Android lifecycle, the permission prompts and the
 * system pickers, and hands the rest to the {@link DmdPanelLayout} and the {@link MapScreen}
 * it creates.
 */
public class MainActivity extends ComponentActivity implements IntakeListener {

    /**
     * Set in onCreate before the MapScreen is built; creating the instance runs the holder's
     * static block, so the native library is loaded by then.
     */
    public static NativeLibHolder nativeLibs;

    /** The Android 12+ runtime permissions Bluetooth needs. */
    public static final String[] BLUETOOTH_CONNECT_PERMISSIONS = {
        Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN
    };
    /**
     * Requested together with the connect permissions in requestBluetoothPermissions, but
     * hasBluetoothPermissions checks only the connect set, so a denied advertise permission does
     * not count as missing there.
     */
    public static final String[] BLUETOOTH_ADVERTISE_PERMISSIONS = {
        Manifest.permission.BLUETOOTH_ADVERTISE
    };

    /**
     * Process-wide flag, set before the registration attempt, so a registration that throws is not
     * tried again for the rest of the process.
     */
    public static boolean receiverRegistered = false;

    /**
     * Suspended while the UI is in Picture-in-Picture and resumed afterwards;
     * onConfigurationChanged calls it without a null check, so it must already exist by the first
     * configuration change, which onCreate ensures.
     */
    public DmdPanelLayout chromeHelper;
    /**
     * Null until onCreate builds it and again after onDestroy, which is why nearly every handler
     * below checks it before use.
     */
    public MapScreen moduleManager;
    /**
     * True when the first_run_done preference was unset and no migrated data was found; while
     * true, requestLocationPermission leaves out the automatic background-location request.
     */
    public boolean firstRun;
    /** Routes external intents and deep links. */
    public IntakeManager intentRouter;
    /** Empty overlay the group Help Me views are shown in. */
    public FrameLayout overlayLayout;
    /**
     * Created only when the MapScreen has a group manager, so it can stay null for the whole
     * lifetime of the activity.
     */
    public HelpMeOverlayManager groupOverlay;
    public InputOverlayManager statusHelper;
    /** Last seen configuration, so {@link #onConfigurationChanged} can diff against it. */
    public Configuration lastConfiguration;
    /** Runs once the user has answered the POST_NOTIFICATIONS prompt. */
    public Runnable pendingNotificationAction;
    /** The pending GeoPDF pick callback. Cleared after delivery. */
    public Consumer pendingUriCallback;
    /**
     * Shared by launchGroupFilePicker and launchSingleGpxPicker because both use documentPicker; a
     * second launch before the first result replaces the earlier callback.
     */
    public MainActivity.FilePickCallback pendingFileCallback;
    /**
     * Shared by the camera, gallery, photo-picker and media-location flows, each of which reads
     * and clears it when its result arrives; onUserLeaveHint also checks it to avoid switching to
     * Picture-in-Picture while a picker is open.
     */
    public GpxDetailView.PhotoCallback pendingPhotoCallback;
    /** Target of the current camera capture. */
    public Uri cameraUri;
    /**
     * Kept beside cameraUri so onCameraResult can delete the empty capture file when the capture
     * fails or is cancelled.
     */
    public File cameraFile;
    /**
     * Set by launchProfilePhotoPicker and taken and cleared by onProfilePhotoPicked.
     */
    public PhotoCallback pendingProfilePhotoCallback;
    /** True while the OS reports we are in Picture-in-Picture mode. */
    public volatile boolean inPictureInPicture;
    /**
     * Non-null only while a speech request is open; onActivityResult clears it, and
     * onUserLeaveHint and closeSpeechInput both check it.
     */
    public Consumer speechResultCallback;

    /**
     * Launchers are registered as field initialisers because AndroidX accepts
     * registerForActivityResult only before the activity is started; each handler is a static
     * method that receives the activity.
     */
    public final ActivityResultLauncher locationPermissionLauncher = registerForActivityResult(
            new RequestPermission(),
            given -> onLocationPermissionResult(this, given));
    /**
     * Its result runs whatever requestNotificationPermission stored in pendingNotificationAction,
     * whether or not the permission was granted.
     */
    public final ActivityResultLauncher notificationPermissionLauncher = registerForActivityResult(
            new RequestPermission(),
            granted -> onNotificationPermissionResult(this, granted));
    /**
     * Its result passes the grant to MapScreen.setActivityRecognitionGranted.
     */
    public final ActivityResultLauncher activityRecognitionLauncher = registerForActivityResult(
            new RequestPermission(),
            granted -> onActivityRecognitionResult(this, granted));
    /**
     * Launched by requestBackgroundLocation with ACCESS_BACKGROUND_LOCATION; its result is only
     * logged.
     */
    public final ActivityResultLauncher activityTriggersLauncher = registerForActivityResult(
            new RequestPermission(),
            granted -> onBackgroundLocationResult(granted));
    /** Tracks whether a Bluetooth prompt is open and whether the automatic ask was used. */
    public final ExclusiveAccessGate bluetoothPermissionGate = new ExclusiveAccessGate();
    /**
     * The grants map is logged only; the handler decides by checking the permissions again through
     * hasBluetoothPermissions.
     */
    public final ActivityResultLauncher bluetoothPermissionLauncher = registerForActivityResult(
            new RequestMultiplePermissions(),
            grants -> onBluetoothPermissionResult(this, (Map) grants));
    /** Document picker for a single roadbook document (PDF or GPX). */
    public final ActivityResultLauncher roadbookPicker = registerForActivityResult(
            new OpenDocument(),
            uri -> onRoadbookPicked(this, uri));
    /**
     * Multi-select picker used by launchGpxPicker; onGpxPicked takes persistable read access to
     * each returned Uri before importing.
     */
    public final ActivityResultLauncher gpxPicker = registerForActivityResult(
            new OpenMultipleDocuments(),
            uris -> onGpxPicked(this, (List) uris));
    /** Document picker for a GeoPDF layer. */
    public final ActivityResultLauncher geoPdfPicker = registerForActivityResult(
            new OpenDocument(),
            uri -> onGeoPdfPicked(this, uri));
    /** System document picker for group files and single GPX picks. */
    public final ActivityResultLauncher documentPicker = registerForActivityResult(
            new OpenDocument(),
            uri -> onGroupFilePicked(this, uri));
    public final ActivityResultLauncher profilePhotoPicker = registerForActivityResult(
            new GetContent(),
            uri -> onProfilePhotoPicked(this, uri));
    /** System image picker (gallery). */
    public final ActivityResultLauncher galleryPicker = registerForActivityResult(
            new GetContent(),
            uri -> onGalleryPicked(this, uri));
    /** Camera capture into the cache file prepared in {@link #launchCamera()}. */
    public final ActivityResultLauncher cameraLauncher = registerForActivityResult(
            new TakePicture(),
            success -> onCameraResult(this, success));
    /**
     * The Android photo picker, limited to images; if launching it throws, launchPhotoPicker falls
     * back to the gallery picker.
     */
    public final ActivityResultLauncher photoPicker = registerForActivityResult(
            new PickVisualMedia(),
            uri -> onPhotoPicked(this, uri));
    /**
     * Asked at most once per MediaLocationPermission's own bookkeeping; the answer does not
     * matter, because the gallery opens either way.
     */
    public final ActivityResultLauncher mediaLocationPermissionLauncher = registerForActivityResult(
            new RequestPermission(),
            granted -> onMediaLocationResult(this, granted));
    /**
     * Asked only when CAMERA is not yet granted; a grant opens the camera and a refusal cancels
     * the pending photo callback.
     */
    public final ActivityResultLauncher cameraPermissionLauncher = registerForActivityResult(
            new RequestPermission(),
            granted -> onCameraPermissionResult(this, granted));
    /**
     * Created disabled, so back presses keep their default behaviour until
     * setBackHandlerEnabled(true) hands them to MapScreen.handleBackPressed.
     */
    public final OnBackPressedCallback backHandler = new OnBackPressedCallback(false) {
        @Override
        public void handleOnBackPressed() {
            // MapScreen is cleared in onDestroy, so the null check keeps a late back press from
            // failing.
            if (MainActivity.getModules(MainActivity.this) != null) {
                MainActivity.getModules(MainActivity.this).handleBackPressed();
            }
        }
    };
    /** Set once both Bluetooth permissions were seen granted. */
    public volatile boolean bluetoothPermissionsGranted = false;
    /**
     * Set when the window first gains focus; shouldEnterPictureInPicture refuses to switch until
     * it is set.
     */
    public volatile boolean hasWindowFocus = false;
    /** {@code SystemClock.elapsedRealtime()} when the window last gained focus. */
    public volatile long foregroundSince = 0L;
    /**
     * Registered with FocusNavigator in onCreate and removed in onDestroy; it reads the field into
     * a local, so after onDestroy clears it the interceptor returns false instead of failing.
     */
    public final Predicate<KeyEvent> keyInterceptor = event -> {
        MapScreen fb = moduleManager;
        return fb != null && fb.handleFocusNavigationKey(event);
    };

    public static void applyFont(Context context) {
        String id = FontPrefs.getCurrentFamily();
    }

    /**
     * onGroupFilePicked calls one of these two methods on the UI thread for each pick that found a
     * pending callback.
     */
    public interface FilePickCallback {
        /** Picker cancelled or failed. */
        void onCancelled();

        /**
         * bytes holds the whole file; fileName is the sanitised display name or "file_" plus the
         * current milliseconds; mime falls back to application/octet-stream.
         */
        void onFilePicked(byte[] bytes, String fileName, String mime);
    }

    /**
     * automatic is true for the background ask from scheduleDelayedRefresh and false for
     * requestBluetoothPermissionsNow; the gate uses it to allow the automatic prompt only once,
     * while a user ask may repeat.
     */
    public final void requestBluetoothPermissions(
        boolean automatic
    ) {
        int something = Build.VERSION.SDK_INT;
        Log.d("BTPerm", "requestBluetoothPermission sdk=" + something + " auto=" + automatic);
        // Pre-S there are no runtime BT permissions; the manifest grant is enough.
        if (something < 31) {
            Log.d("BTPerm", "pre-API-31, no runtime permission needed");
            if (moduleManager != null) moduleManager.onBluetoothPermissionGranted();
            return;
        }
        // Collects only the permissions still missing from connect plus advertise; for example, if
        // CONNECT is granted but SCAN and ADVERTISE are not, the prompt asks for those two alone.
        List<String> missing = new ArrayList<>();
        List<String> all = new ArrayList<>();
        Collections.addAll(all, BLUETOOTH_CONNECT_PERMISSIONS);
        Collections.addAll(all, BLUETOOTH_ADVERTISE_PERMISSIONS);
        for (String p : all) {
            boolean granted = ContextCompat.checkSelfPermission(this, p)
                == PackageManager.PERMISSION_GRANTED;
            Log.d("BTPerm", "checkSelfPermission " + p + " = " + (granted ? "GRANTED" : "DENIED"));
            if (!granted) missing.add(p);
        }
        if (missing.isEmpty()) {
            Log.d("BTPerm", "both already granted, calling onGranted");
            if (moduleManager != null) moduleManager.onBluetoothPermissionGranted();
            return;
        }
        // The gate stays held until onBluetoothPermissionResult releases it, or until the catch
        // below does so when the launch throws.
        if (!bluetoothPermissionGate.tryAcquire(automatic)) {
            Log.d("BTPerm", "not launching: a prompt is open or the automatic ask was used");
            return;
        }
        Log.d("BTPerm", "launching permission request for " + missing);
        try {
            bluetoothPermissionLauncher.launch(missing.toArray(new String[0]));
        } catch (RuntimeException e) {
            // Releasing here means a prompt that never opened cannot block later requests.
            bluetoothPermissionGate.release(true);
            Log.w("BTPerm", "permission request failed to launch", e);
        }
    }

    /**
     * Used by scheduleDelayedRefresh, so it goes through the gate's once-only automatic ask.
     */
    public void requestBluetoothPermissionsAuto() {
        requestBluetoothPermissions(true);
    }

    /**
     * Maps the converter's failure reason to a message: NETWORK_LINK_ONLY and EMPTY have their own
     * strings, and every other reason shares the generic failure string.
     */
    @Override
    public void onConversionEmpty(
        FileKind kind,
        ConvertResult.FailureReason reason,
        String detail
    ) {
        if (moduleManager == null) return;
        int reasonRes;
        switch (reason) {
            case NETWORK_LINK_ONLY:
                reasonRes = StringIds.conversionNetworkLinkOnly;
                break;
            case EMPTY:
                reasonRes = StringIds.conversionEmpty;
                break;
            default:
                reasonRes = StringIds.conversionFailed;
                break;
        }
        // Prefer the converter's own detail; the format label is only the fallback.
        String shownDetail = (detail != null && !detail.trim().isEmpty()) ? detail.trim() : kind.label();
        moduleManager.showConversionFailure(kind.label(), getString(reasonRes), shownDetail);
    }

    /**
     * Starts the permission chain. When fine location is missing, only the prompt is launched here
     * and onLocationPermissionResult continues with notifications; when it is granted, the chain
     * goes straight on to notifications and the delayed refresh.
     */
    public final void requestLocationPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
            != PackageManager.PERMISSION_GRANTED) {
            locationPermissionLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION);
        } else {
            requestNotificationPermission(() -> {
                scheduleDelayedRefresh();
                // Background location is asked for automatically only outside the first run, and
                // only on this path with fine location already granted; the result handler path
                // does not ask for it.
                if (!firstRun) {
                    requestBackgroundLocation(false);
                }
            });
        }
    }

    /**
     * A resolved link marked as navigation starts route guidance; any other link only shows the
     * place with its name and address.
     */
    @Override
    public void onLocationResolved(MapLinkResolver.ResolvedLocation resolved) {
        if (moduleManager == null) return;
        if (resolved.navigation) {
            moduleManager.navigateTo(resolved.latitude, resolved.longitude, resolved.name);
        } else {
            moduleManager.showLocation(resolved.latitude, resolved.longitude, resolved.name, resolved.address);
        }
    }

    /**
     * The action runs exactly once: at once when no prompt is needed, or from
     * onNotificationPermissionResult after the answer; a second call while a prompt is open
     * replaces the stored action.
     */
    public final void requestNotificationPermission(Runnable afterDecision) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            boolean granted = ContextCompat.checkSelfPermission(this,
                Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
            if (!granted) {
                pendingNotificationAction = afterDecision;
                notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
                return;
            }
        }
        // Pre-API-33 has no runtime gate, so the action runs directly.
        if (afterDecision != null) afterDecision.run();
    }

    /**
     * Watchdog for a PiP entry that the system accepted but never carried out: if the
     * activity is still not in PiP after a short delay, the hidden chrome is restored.
     */
    public void schedulePipWatchdog() {
        // The delay is posted on the decor view, so without a window there is nothing to check and
        // the method returns.
        View decorView = getWindow() != null ? getWindow().getDecorView() : null;
        if (decorView == null) return;
        decorView.postDelayed(() -> {
            // It checks both the flag set by onPictureInPictureModeChanged and the platform's own
            // state, and skips a finishing or destroyed activity.
            if (!inPictureInPicture && !isFinishing() && !isDestroyed() && !isInPictureInPictureMode()) {
                // Restores only while the layout is still suspended, so if leaving
                // Picture-in-Picture has already resumed it, nothing runs twice.
                if (chromeHelper != null && chromeHelper.suspended) {
                    Log.w("PiP", "accepted PiP entry never materialised — restoring chrome (watchdog)");
                    chromeHelper.resumeLayout();
                    if (moduleManager != null) moduleManager.restoreChrome();
                }
            }
        }, 700L);
    }

    public void setBackHandlerEnabled(boolean enabled) {
        backHandler.setEnabled(enabled);
    }

    /**
     * Blocks the switch when no MapScreen exists, before the first window focus, or within 2500 ms
     * of regaining focus; for example, focus at 10000 ms and leaving at 11200 ms gives 1200 ms, so
     * the switch is skipped.
     */
    public final boolean shouldEnterPictureInPicture() {
        if (moduleManager == null) return false;
        if (!hasWindowFocus) {
            Log.d("PiP", "user-leave before first window focus — skipping PiP (boot race)");
            return false;
        }
        long sinceForeground = SystemClock.elapsedRealtime() - foregroundSince;
        if (sinceForeground < 2500L) {
            Log.d("PiP", "user-leave " + sinceForeground + "ms after foreground — skipping PiP (boot race)");
            return false;
        }
        boolean navigating = moduleManager.isNavigationActive();
        boolean recording = moduleManager.isTrackRecording();
        // The final choice belongs to MapScreen, given whether navigation is running and whether a
        // track is being recorded.
        return moduleManager.shouldEnterPictureInPicture(navigating, recording);
    }

    /** Offers to show a received GeoPDF on the map; otherwise imports it straight away. */
    @Override
    public void onMapPdf(File pdf, String displayName) {
        MapScreen fb = moduleManager;
        if (fb == null) return;
        DialogManager dialogs = fb.getDialogManager();
        GeoPdfLayers layers = GeoPdfLayers.getInstance();
        View content = findViewById(android.R.id.content);
        if (dialogs != null && layers != null && content instanceof FrameLayout) {
            dialogs.showConfirm((FrameLayout) content, getString(StringIds.geoPdfPromptTitle),
                    getString(StringIds.geoPdfPromptMessage), getString(StringIds.geoPdfPromptPositive),
                    getString(StringIds.geoPdfPromptNegative), null,
                    new DialogManager.ConfirmCallback() {
                @Override
                public void onPositive() {
                    // MapScreen is read again when the button is tapped rather than taken from the
                    // local above.
                    BottomNavView nav = MainActivity.getModules(MainActivity.this).getBottomNav();
                    if (nav != null) {
                        nav.selectTab(BottomNavView.Tab.MAP);
                    }
                    // The positive answer shows the PDF as a map layer on the map tab; the
                    // negative answer below imports it instead.
                    GeoPdfPanel.show(MainActivity.this, layers, pdf, displayName, null);
                }

                @Override
                public void onNegative() {
                    MainActivity.this.importGeoPdf(pdf);
                }
            });
            return;
        }
        importGeoPdf(pdf);
    }

    /**
     * Stores the done flag before the chain starts, but firstRun stays true for this session, so
     * the automatic background-location ask waits for a later launch.
     */
    public final void completeFirstRun() {
        getSharedPreferences("DMDPlayground", 0).edit().putBoolean("first_run_done", true).apply();
        requestLocationPermission();
    }

    /**
     * Runs 900 ms after the permission answers, and only while the activity is alive.
     */
    public final void scheduleDelayedRefresh() {
        getWindow().getDecorView().postDelayed(() -> {
            if (!isDestroyed() && !isFinishing()) {
                // Modules are refreshed first, then Bluetooth is asked automatically.
                if (moduleManager != null) moduleManager.refreshAfterPermissions(false);
                // Then the saved devices' Bluetooth, once by itself; activity recognition after it.
                requestBluetoothPermissionsAuto();
                // Activity recognition is asked here only when Bluetooth is already granted;
                // otherwise onBluetoothPermissionResult asks once the Bluetooth prompt is
                // answered, so two prompts never overlap.
                if (hasBluetoothPermissions()) requestActivityRecognitionIfEnabled();
            }
        }, 900L);
    }

    /**
     * Configures the system bars: hides them, lets them reappear by swipe, draws
     * edge-to-edge and keeps the screen on.
     */
    public final void configureSystemBars() {
        // Called from onCreate and again by handleLaunchMode in navigator mode; hub mode skips it
        // there.
        View decor = getWindow().getDecorView();
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(
            getWindow(), decor);
        controller.hide(WindowInsetsCompat.Type.systemBars());
        // 2: transient bars shown by swipe
        controller.setSystemBarsBehavior(2);
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        // FLAG_KEEP_SCREEN_ON holds the display awake for as long as this window is visible.
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onError(String message) {
        // Intake errors are shown as a toast with the message as given.
        DMDApplication.showToast(message);
    }

    public InputOverlayManager getStatusHelper() {
        return statusHelper;
    }

    /** Loads the native map library when instantiated. */
    public static class NativeLibHolder {
        static {
            // Runs once per class load, the first time a NativeLibHolder is created.
            System.loadLibrary("vtm-jni");
        }
    }

    /** Pins the font scale so system font size settings don't change the layout. */
    @Override
    public void attachBaseContext(Context base) {
        // applyOverrideConfiguration has to run before resources are first read, which is why the
        // font scale and locale are fixed here rather than in onCreate.
        super.attachBaseContext(base);
        Configuration configuration = new Configuration();
        configuration.fontScale = 1f;
        LocaleUtils.applyLocale(configuration);
        applyOverrideConfiguration(configuration);
    }

    /**
     * Only reached through handleIncomingIntent, which has already checked that MapScreen exists.
     */
    public final void handleNavigateTo(Intent intent) {
        if (!isTrustedCaller()) {
            android.util.Log.w("MainActivity", "Ignoring NAVIGATE_TO from an untrusted caller");
            return;
        }
        // NaN is the default for a missing extra; for example, an intent with only "lat" leaves
        // lon as NaN and is ignored below.
        double lat = intent.getDoubleExtra("lat", Double.NaN);
        double lon = intent.getDoubleExtra("lon", Double.NaN);
        String name = intent.getStringExtra("name");
        if (Double.isNaN(lat) || Double.isNaN(lon)) {
            android.util.Log.w("MainActivity", "NAVIGATE_TO missing lat/lon extras");
            return;
        }
        android.util.Log.d("MainActivity", "External NAVIGATE_TO " + lat + "," + lon + " (" + name + ")");
        moduleManager.navigateTo(lat, lon, name);
    }

    /**
     * Explicit app actions are tried first, then VIEW links in the order deep link, improve-map
     * link, group invite; anything left, including unmatched VIEW intents, goes to the
     * IntakeManager.
     */
    public final void handleIncomingIntent(Intent intent) {
        if (intent == null) return;
        if (moduleManager == null) {
            android.util.Log.w("MainActivity",
                "Dropping incoming intent — modules not built yet: action="
                    + intent.getAction() + " data=" + intent.getData());
            return;
        }
        String action = intent.getAction();
        if ("com.renvaren.dmdplayground.action.NAVIGATE_TO".equals(action)) {
            handleNavigateTo(intent);
            // The action is cleared once handled, so the same Intent object, which may remain the
            // activity's intent, no longer matches any of these branches.
            intent.setAction(null);
            return;
        }
        if ("com.renvaren.dmdplayground.action.SHOW_GROUP".equals(action)) {
            handleShowGroup(intent);
            intent.setAction(null);
            return;
        }
        if ("com.renvaren.dmdplayground.action.SHOW_DISCOVER".equals(action)) {
            handleShowDiscover(intent);
            intent.setAction(null);
            return;
        }

        if (Intent.ACTION_VIEW.equals(action)) {
            Uri gu = intent.getData();
            // Deep links are matched before the other link kinds, so a Uri that fits more than one
            // pattern is treated as a deep link.
            if (DeepLinkMatcher.matches(gu, getPackageName())) {
                moduleManager.handleDeepLink(gu);
                intent.setAction(null);
                return;
            }

            if (ImproveMapController.isImproveLink(gu)) {
                moduleManager.handleImproveMapLink(gu);
                intent.setAction(null);
                return;
            }
            if (gu != null && isGroupJoinLink(gu)) {
                // The token comes from the "t" query parameter and is passed on even when that
                // parameter is absent (null).
                String token = gu.getQueryParameter("t");
                android.util.Log.d("MainActivity", "Group invite link received");
                moduleManager.joinGroup(token);
                intent.setAction(null);
                return;
            }
        }

        if (intentRouter != null) intentRouter.accept(intent);
    }

    /**
     * Accepts two forms: the dmdhub scheme with host "join" and any path, or https with one fixed
     * host and an exact path. Scheme and host compare case-insensitively, the path exactly;
     * String.valueOf turns a missing host into "null" so no exception is thrown.
     */
    public static boolean isGroupJoinLink(Uri uri) {
        String scheme = uri.getScheme();
        if (scheme == null) return false;
        if ("dmdhub".equalsIgnoreCase(scheme)) {
            return "join".equalsIgnoreCase(String.valueOf(uri.getHost()));
        }
        return "https".equalsIgnoreCase(scheme)
                && "hub.navapp.example".equalsIgnoreCase(String.valueOf(uri.getHost()))
                && "/api/group-join.php".equals(uri.getPath());
    }

    /**
     * Reports true only when some installed activity handles the speech-recognition action; any
     * failure during the lookup counts as unavailable.
     */
    public static boolean isSpeechRecognitionAvailable(Context context) {
        try {
            if (new Intent("android.speech.action.RECOGNIZE_SPEECH").resolveActivity(context.getPackageManager())
                    != null) {
                return true;
            }
        } catch (Exception e) {
            // treated as unavailable
        }
        return false;
    }

    /**
     * The group name is optional and may be null; only a missing or empty group id stops the
     * request.
     */
    public final void handleShowGroup(Intent intent) {
        if (!isTrustedCaller()) {
            android.util.Log.w("MainActivity", "Ignoring SHOW_GROUP from an untrusted caller");
            return;
        }
        String groupId = intent.getStringExtra("group_id");
        String groupName = intent.getStringExtra("group_name");
        if (groupId == null || groupId.isEmpty()) {
            android.util.Log.w("MainActivity", "SHOW_GROUP missing group_id");
            return;
        }
        android.util.Log.d("MainActivity", "External SHOW_GROUP " + groupId + " (" + groupName + ")");
        moduleManager.showGroup(groupId, groupName);
    }

    /**
     * Both type and id must be present; an empty type is still accepted, an empty id is not.
     */
    public final void handleShowDiscover(Intent intent) {
        if (!isTrustedCaller()) {
            android.util.Log.w("MainActivity", "Ignoring SHOW_DISCOVER from an untrusted caller");
            return;
        }
        String type = intent.getStringExtra("discover_type");
        String id = intent.getStringExtra("discover_id");
        if (type == null || id == null || id.isEmpty()) {
            android.util.Log.w("MainActivity", "SHOW_DISCOVER missing type/id");
            return;
        }
        android.util.Log.d("MainActivity", "External SHOW_DISCOVER " + type + " " + id);
        moduleManager.showDiscover(type, id);
    }

    /** Only intents from an app signed with the same certificate are accepted. */
    public final boolean isTrustedCaller() {
        try {
            // For an app caller, getReferrer() carries the calling package as the host of an
            // android-app: Uri. The check passes only when that package's signature matches this
            // app's. The referrer extras are the caller's own say, so they are dropped first and
            // getReferrer() falls back to the calling package the system recorded.
            Intent intent = getIntent();
            if (intent != null) {
                intent.removeExtra(Intent.EXTRA_REFERRER);
                intent.removeExtra(Intent.EXTRA_REFERRER_NAME);
            }
            Uri referrer = getReferrer();
            String host = referrer != null ? referrer.getHost() : null;
            if (host == null) return false;
            // Trust comes only from a signature match between this package and the referrer's
            // package; an unknown package or any exception falls through to false.
            if (getPackageManager().checkSignatures(getPackageName(), host) == PackageManager.SIGNATURE_MATCH) {
                return true;
            }
        } catch (Throwable e) {
            // treated as untrusted
        }
        return false;
    }

    @Override
    public boolean dispatchGenericMotionEvent(android.view.MotionEvent event) {
        // Every generic motion restarts the ElapsedTimer, whatever its source.
        ElapsedTimer.mark();
        int src = event.getSource();
        // The & test needs every bit of the source constant to be set, not just a shared class
        // bit; only gamepad or joystick events are logged and offered to MapScreen.
        boolean isPeripheralClass =
            (src & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD
            || (src & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK;
        if (isPeripheralClass) {
            android.util.Log.d("GenericRemote",
                "dispatchGenericMotionEvent action=" + event.getActionMasked()
                    + " src=0x" + Integer.toHexString(src)
                    + " devId=" + event.getDeviceId()
                    + " hatX=" + event.getAxisValue(android.view.MotionEvent.AXIS_HAT_X)
                    + " hatY=" + event.getAxisValue(android.view.MotionEvent.AXIS_HAT_Y)
                    + " X=" + event.getAxisValue(android.view.MotionEvent.AXIS_X)
                    + " Y=" + event.getAxisValue(android.view.MotionEvent.AXIS_Y)
                    + " Z=" + event.getAxisValue(android.view.MotionEvent.AXIS_Z)
                    + " Rz=" + event.getAxisValue(android.view.MotionEvent.AXIS_RZ));
            // If MapScreen does not consume the event, it still reaches the normal view dispatch
            // below.
            if (moduleManager != null && moduleManager.handleGenericMotion(event)) return true;
        }
        return super.dispatchGenericMotionEvent(event);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Every key event restarts the ElapsedTimer, including keys that are let through during a
        // call.
        ElapsedTimer.mark();
        android.util.Log.d("GenericRemote",
            "dispatchKeyEvent action=" + event.getAction()
                + " keyCode=" + event.getKeyCode()
                + " (" + KeyEvent.keyCodeToString(event.getKeyCode()) + ")"
                + " src=0x" + Integer.toHexString(event.getSource())
                + " devId=" + event.getDeviceId());
        android.util.Log.d("QuickSave",
            "MainActivity.dispatchKeyEvent action=" + event.getAction()
                + " keyCode=" + event.getKeyCode()
                + " (" + KeyEvent.keyCodeToString(event.getKeyCode()) + ")"
                + " src=0x" + Integer.toHexString(event.getSource())
                + " devId=" + event.getDeviceId());

        // Key handling is suspended while the launcher reports its call UI.
        if (RemoteKeypressReceiver.disabled) {
            return super.dispatchKeyEvent(event);
        }
        // Handlers are tried in order: pairing, focus navigation, remote keys; the first that
        // returns true consumes the key, so pairing takes precedence over the other two.
        if (moduleManager != null && moduleManager.handlePairingKey(event)) {
            return true;
        }
        if (moduleManager != null && moduleManager.handleFocusNavigationKey(event)) {
            return true;
        }
        if (moduleManager != null && moduleManager.handleRemoteKey(event)) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(android.view.MotionEvent ev) {
        // Dashboard touches are consumed before ElapsedTimer.mark(), so they do not restart the
        // timer.
        if (moduleManager != null && moduleManager.handleDashboardTouch(ev)) {
            return true;
        }
        ElapsedTimer.mark();
        try {
            return super.dispatchTouchEvent(ev);
        } catch (NullPointerException npe) {
            // Only the NullPointerException that ViewGroupNpeChecker recognises is absorbed; any
            // other is rethrown unchanged.
            if (!ViewGroupNpeChecker.isViewGroupNpe(npe)) throw npe;
            Log.w("DMD2",
                "Touch target removed mid-gesture; gesture cancelled", npe);
            // Deliver an ACTION_CANCEL so any half-tracked gesture is cleared.
            android.view.MotionEvent cancel =
                android.view.MotionEvent.obtain(ev);
            cancel.setAction(android.view.MotionEvent.ACTION_CANCEL);
            try {
                super.dispatchTouchEvent(cancel);
            } catch (NullPointerException inner) {
                if (!ViewGroupNpeChecker.isViewGroupNpe(inner)) throw inner;
            } finally {
                cancel.recycle();
            }
            // Returning true reports the failed gesture as consumed.
            return true;
        }
    }

    public void onTextReceived(String text) {
        // Shared text that no resolver handled is shown as text by MapScreen.
        if (moduleManager != null) moduleManager.showSharedText(text);
    }

    /** Shared text that named no place the resolver could find. */
    @Override
    public void onUnresolved(boolean resolveAttempted) {
        DMDApplication.showToast(getString(R.string.intake_location_not_resolved));
    }

    /** A plain (not geo-referenced) PDF opens as a roadbook. */
    @Override
    public void onPdfImport(File pdf) {
        if (moduleManager == null) return;
        moduleManager.openRoadbook(pdf);
    }

    /**
     * Used by onMapPdf when no dialog can be shown and when the user declines the map-layer view.
     */
    public void importGeoPdf(File pdf) {
        if (moduleManager == null) return;
        moduleManager.importGeoPdf(pdf);
    }

    /**
     * The intake code gets its Context through this method, which returns the activity itself.
     */
    @Override
    public Context getContext() {
        return this;
    }

    /** Checks the BLUETOOTH_CONNECT + BLUETOOTH_SCAN runtime permissions; only a granted result is cached. */
    public boolean hasBluetoothPermissions() {
        // Once the connect permissions are seen granted, the result is kept for the rest of this
        // activity's life; a denied result is checked again on every call.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true;
        if (bluetoothPermissionsGranted) return true;
        for (String perm : BLUETOOTH_CONNECT_PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(this, perm)
                    != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        bluetoothPermissionsGranted = true;
        return true;
    }

    /** Updates the overlay banner; it is only shown while in Picture-in-Picture. */
    public void setOverlayBanner(Drawable avatar, String leader,
                                 String trailer) {
        View banner = findViewById(ViewIds.overlayBanner);
        ImageView avatarView = (ImageView) findViewById(ViewIds.overlayBannerIcon);
        TextView labelView = (TextView) findViewById(ViewIds.overlayBannerText);
        // An empty or null leader hides the banner and clears the label.
        boolean visible = leader != null && !leader.isEmpty();

        if (avatarView != null && avatar != null) avatarView.setImageDrawable(avatar);
        if (labelView != null) labelView.setText(leader == null ? "" : leader);
        if (banner != null && inPictureInPicture) {
            if (!visible) {
                banner.setVisibility(View.GONE);
            } else {
                banner.setVisibility(View.VISIBLE);
                // Keep the banner above the map and force a redraw of its parent.
                banner.bringToFront();
                banner.invalidate();
                ViewGroup bannerParent = (ViewGroup) banner.getParent();
                if (bannerParent != null) bannerParent.invalidate();
            }
        }

    }

    /**
     * Does nothing unless a speech request is open; the callback is not cleared here but when
     * onActivityResult for request code 1505 arrives.
     */
    public void closeSpeechInput() {
        if (speechResultCallback == null) return;

        try {
            finishActivity(1505);
        } catch (Exception e) {
            android.util.Log.w("MainActivity", "Could not close speech input: " + e.getMessage());
        }
    }

    /** Launched through the HubLauncher alias the hub takes over; otherwise the navigator starts normally. */
    public final void handleLaunchMode() {
        try {
            // Matches on the class-name suffix of the launching component, so the hub launcher is
            // detected whatever package prefix it has.
            ComponentName component = getIntent().getComponent();
            if (component != null && component.getClassName().endsWith(".HubLauncher")) {
                // Hub mode returns before configureSystemBars, so the system-bar setup is not
                // applied in that mode.
                if (moduleManager != null) moduleManager.enterHubMode();
                return;
            }
            if (moduleManager != null) moduleManager.enterNavigatorMode();
            configureSystemBars();
        } catch (Exception e) {
            android.util.Log.w("MainActivity", "Error checking hub launch mode: " + e.getMessage());
        }
    }

    /**
     * Reads the bytes of a picked image, preferring the original (location-preserving) URI
     * when one is available, and hands them to the callback.
     */
    public final void readPickedPhoto(Uri source, GpxDetailView.PhotoCallback cb) {
        if (cb == null) return;
        try {
            // withOriginalUri returns a different Uri only when an original with location data can
            // be used; the identity check below tells the two cases apart.
            Uri openedFrom = MediaLocationPermission.withOriginalUri(this, source);
            InputStream in = null;
            if (openedFrom != source) {
                try {
                    in = getContentResolver().openInputStream(openedFrom);
                } catch (Exception e) {
                    Log.w("MainActivity",
                            "Original photo refused, reading it as handed over: " + e.getMessage());
                }
            }
            // If the original Uri was refused or there was none, the Uri as handed over is read
            // instead.
            if (in == null) in = getContentResolver().openInputStream(source);
            if (in != null) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                byte[] buf = new byte[16384];
                int n;
                long total = 0;
                // read returning 0 or -1 both end the loop.
                while ((n = in.read(buf)) > 0) {
                    total += n;
                    // 64 MiB upper limit
                    if (total > 64L * 1024 * 1024) {
                        in.close();
                        DMDApplication.showToast(getString(StringIds.imageTooLarge));
                        cb.onPhotoCancelled();
                        return;
                    }
                    baos.write(buf, 0, n);
                }
                in.close();
                // The MIME type comes from the handed-over Uri; for example, image/webp is kept as
                // the MIME type but gets a "jpg" extension, and a non-image or missing type
                // becomes image/jpeg.
                String mime = getContentResolver().getType(source);
                if (mime == null || !mime.startsWith("image/")) mime = "image/jpeg";
                String ext = "image/png".equals(mime) ? "png" : "jpg";
                String detected = "gpx_photo_" + System.currentTimeMillis() + "." + ext;
                cb.onPhotoReceived(new GpxDetailView.Photo(baos.toByteArray(), detected, mime));
            } else {
                cb.onPhotoCancelled();
            }
        } catch (Exception e) {
            Log.w("MainActivity", "Failed to read picked image: " + e.getMessage());
            cb.onPhotoCancelled();
        }
    }

    /** Decodes a picked profile photo into a 256x256 centre-cropped bitmap. */
    public final void decodeProfilePhoto(Uri uri, PhotoCallback cb) {
        if (cb == null) return;
        try {
            // First pass reads only the image size, so the full bitmap is not decoded before the
            // sample size is known.
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            try (InputStream in = getContentResolver().openInputStream(uri)) {
                BitmapFactory.decodeStream(in, null, bounds);
            }
            // For example, 4000x3000 gives min 3000: 3000/2=1500 and 3000/4=750 stay at or above
            // 512, while 3000/8=375 does not, so the sample size is 4 and the decoded bitmap is
            // about 1000x750.
            int min = Math.min(bounds.outWidth, bounds.outHeight);
            // Largest power-of-two sample size that keeps the short side at 512 px or more.
            int sampleSize = 1;
            while (true) {
                int next = sampleSize * 2;
                if (min / next < 512) {
                    break;
                }
                sampleSize = next;
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = sampleSize;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            Bitmap decoded;
            try (InputStream in = getContentResolver().openInputStream(uri)) {
                decoded = BitmapFactory.decodeStream(in, null, options);
            }
            // A null decode, such as an unsupported format, is reported as empty.
            if (decoded == null) {
                cb.onEmpty();
                return;
            }
            // Continuing the example, side is 750 and the crop starts at x 125, y 0, taking the
            // centre square before scaling it to 256x256.
            int side = Math.min(decoded.getWidth(), decoded.getHeight());
            Bitmap cropped = Bitmap.createBitmap(decoded, (decoded.getWidth() - side) / 2,
                    (decoded.getHeight() - side) / 2, side, side);
            Bitmap scaled = Bitmap.createScaledBitmap(cropped, 256, 256, true);
            // createBitmap and createScaledBitmap may return their source when nothing changes, so
            // a bitmap is recycled only when a new one replaced it.
            if (cropped != decoded) {
                decoded.recycle();
            }
            if (scaled != cropped) {
                cropped.recycle();
            }
            cb.onLoaded(scaled);
        } catch (Throwable e) {
            Log.w("MainActivity", "Failed to decode profile photo: " + e.getMessage());
            cb.onEmpty();
        }
    }

    /**
     * The chain goes on to notifications and the delayed refresh whether or not location was
     * granted.
     */
    private static void onLocationPermissionResult(MainActivity a, Boolean granted) {
        if (granted && a.moduleManager != null && a.moduleManager.getLocationTracker() != null) {
            a.moduleManager.getLocationTracker().onPermissionGranted();
        }
        a.requestNotificationPermission(a::scheduleDelayedRefresh);
    }

    /**
     * The stored action is cleared before it runs, so the action may store a new one.
     */
    private static void onNotificationPermissionResult(MainActivity a, Boolean granted) {
        Log.d("NotifPerm", "POST_NOTIFICATIONS granted=" + granted);
        Runnable action = a.pendingNotificationAction;
        a.pendingNotificationAction = null;
        if (action != null) action.run();
    }

    /**
     * Copies a picked roadbook document off the UI thread and forwards it to
     * {@link MapScreen}.
     */
    private static void onRoadbookPicked(
        MainActivity a,
        Uri uri
    ) {
        // A null Uri means the picker was cancelled; nothing is shown.
        if (uri == null) {
            return;
        }
        if (a.moduleManager == null) return;
        // Copying the document into the import directory runs on its own thread so a large file
        // does not block the UI.
        new Thread(() -> {
            File staged = IntakeStaging.stageToDir(a, uri,
                    IntakeStaging.importDir(a), a.getDisplayName(uri));
            a.runOnUiThread(() -> {
                // MapScreen is checked again on the UI thread because the activity may have been
                // destroyed while the copy ran.
                if (a.moduleManager == null) return;
                if (staged != null) {
                    a.moduleManager.openRoadbook(staged);
                } else {
                    DMDApplication.showToast(a.getString(StringIds.roadbookImportFailed));
                }
            });
        }, "dmd-roadbook-pick").start();
    }

    /**
     * Nothing else depends on this answer.
     */
    private static void onBackgroundLocationResult(Boolean granted) {
        Log.d("BgLocPerm", "ACCESS_BACKGROUND_LOCATION granted=" + granted);
    }

    /** Takes persistable read access to every picked GPX and forwards the list to {@link MapScreen}. */
    private static void onGpxPicked(MainActivity a, List<Uri> uris) {
        // An empty or cancelled pick tells MapScreen to clear its waiting state; with no MapScreen
        // there is no one to tell.
        if (uris == null || uris.isEmpty() || a.moduleManager == null) {
            if (a.moduleManager != null) a.moduleManager.onGpxPickCancelled();
            return;
        }
        for (Uri uri : uris) {
            try {
                // A failed persistable grant is logged only; the import still goes ahead with
                // every Uri in the list.
                a.getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } catch (SecurityException e) {
                Log.w("MainActivity", "Could not take persistable URI permission: " + e.getMessage());
            }
        }
        a.moduleManager.importGpxUris(uris);
    }

    private static void onCameraPermissionResult(MainActivity a, Boolean granted) {
        // A grant opens the camera, which then takes the pending callback itself.
        if (granted) {
            a.launchCamera();
        } else if (a.pendingPhotoCallback != null) {
            GpxDetailView.PhotoCallback cb = a.pendingPhotoCallback;
            a.pendingPhotoCallback = null;
            cb.onPhotoCancelled();
        }
    }

    private static void onCameraResult(MainActivity a, Boolean success) {
        // All capture state is cleared before answering, so a new capture can start from the
        // callback.
        GpxDetailView.PhotoCallback cb = a.pendingPhotoCallback;
        a.pendingPhotoCallback = null;
        Uri uri = a.cameraUri;
        File file = a.cameraFile;
        a.cameraUri = null;
        a.cameraFile = null;
        // On success the photo is read through the FileProvider Uri and the cache file is left in
        // place; on failure the callback is cancelled and the empty file deleted.
        if (success && uri != null) {
            a.readPickedPhoto(uri, cb);
            return;
        }
        if (cb != null) cb.onPhotoCancelled();
        if (file != null && file.exists()) {
            file.delete();
        }
    }

    /**
     * Whatever the answer, the gallery opens next; launchGalleryPicker stores the callback again.
     */
    private static void onMediaLocationResult(MainActivity a, Boolean granted) {
        GpxDetailView.PhotoCallback cb = a.pendingPhotoCallback;
        a.pendingPhotoCallback = null;
        if (cb != null) {
            a.launchGalleryPicker(cb);
        }
    }

    /**
     * A cancelled pick answers with onEmpty; otherwise decoding runs on the calling thread.
     */
    private static void onProfilePhotoPicked(MainActivity a, Uri uri) {
        PhotoCallback cb = a.pendingProfilePhotoCallback;
        a.pendingProfilePhotoCallback = null;
        if (uri == null) {
            if (cb != null) cb.onEmpty();
            return;
        }
        a.decodeProfilePhoto(uri, cb);
    }

    /**
     * A cancelled pick passes null to the consumer, the same value launchGeoPdfPicker gives when
     * no picker exists.
     */
    private static void onGeoPdfPicked(MainActivity a, Uri uri) {
        Consumer cb = a.pendingUriCallback;
        a.pendingUriCallback = null;
        if (cb != null) cb.accept(uri);
    }

    private static void onBluetoothPermissionResult(MainActivity a, Map<String, Boolean> grants) {
        Log.d("BTPerm", "launcher callback — grants=" + grants);
        // Decided by checking again, not by the map; for example, CONNECT and SCAN granted with
        // ADVERTISE denied still counts as granted.
        boolean allGranted = a.hasBluetoothPermissions();
        // The gate's answer decides whether a refusal is shown as a toast.
        boolean shouldReport = a.bluetoothPermissionGate.release(allGranted);
        // Asked whatever the Bluetooth outcome, so the next prompt follows only after this one is
        // answered.
        a.requestActivityRecognitionIfEnabled();   // the next prompt, once this one is answered
        if (allGranted) {
            if (a.moduleManager != null) a.moduleManager.onBluetoothPermissionGranted();
            return;
        }
        if (shouldReport)
            DMDApplication.showToast(a.getString(StringIds.bluetoothPermissionDenied));
    }

    /**
     * Gallery and photo-picker results share the cancel path and readPickedPhoto.
     */
    private static void onGalleryPicked(MainActivity a, Uri uri) {
        GpxDetailView.PhotoCallback cb = a.pendingPhotoCallback;
        a.pendingPhotoCallback = null;
        if (uri == null) {
            if (cb != null) cb.onPhotoCancelled();
            return;
        }
        a.readPickedPhoto(uri, cb);
    }

    /**
     * Same handling as the gallery result, for the Android photo picker.
     */
    private static void onPhotoPicked(MainActivity a, Uri selectedUri) {
        GpxDetailView.PhotoCallback cb = a.pendingPhotoCallback;
        a.pendingPhotoCallback = null;
        if (selectedUri == null) {
            if (cb != null) cb.onPhotoCancelled();
            return;
        }
        a.readPickedPhoto(selectedUri, cb);
    }

    /** Reads a picked group file off the UI thread and hands its bytes, name and MIME type on. */
    private static void onGroupFilePicked(MainActivity a, Uri uri) {
        MainActivity.FilePickCallback cb = a.pendingFileCallback;
        a.pendingFileCallback = null;
        // With no pending callback the pick is dropped, since there is no one to deliver it to.
        if (cb == null) return;
        if (uri == null) {
            cb.onCancelled();
            return;
        }
        // The whole file is read into memory on a background thread with no size limit, then
        // handed over on the UI thread.
        new Thread(() -> {
            String displayName = a.getDisplayName(uri);
            String type = a.getContentResolver().getType(uri);
            byte[] bytes = null;
            try (InputStream in = a.getContentResolver().openInputStream(uri);
                 ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                if (in != null) {
                    byte[] buf = new byte[8192];
                    int n;
                    while ((n = in.read(buf)) > 0) {
                        out.write(buf, 0, n);
                    }
                    bytes = out.toByteArray();
                }
            } catch (Exception e) {
                Log.w("MainActivity", "groupFilePicker read failed: " + e.getMessage());
            }
            // A missing name becomes "file_" plus the current milliseconds; a missing type becomes
            // application/octet-stream.
            String fileName = displayName == null || displayName.isEmpty()
                    ? "file_" + System.currentTimeMillis() : displayName;
            String mime = type == null || type.isEmpty() ? "application/octet-stream" : type;
            byte[] result = bytes;
            a.runOnUiThread(() -> {
                // A read that failed or had no stream leaves result null and is reported as a
                // cancel.
                if (result == null) {
                    cb.onCancelled();
                    return;
                }
                cb.onFilePicked(result, fileName, mime);
            });
        }).start();
    }

    @Override
    public void onUnknownKind(FileKind kind, String srcUri) {
        if (moduleManager == null) return;
        moduleManager.showUnsupportedFile(kind.label(), srcUri);
    }

    /**
     * Static accessor used by the result handlers and the back handler; returns null before
     * onCreate and after onDestroy.
     */
    public static MapScreen getModules(MainActivity a) {
        return a.moduleManager;
    }

    private static void onActivityRecognitionResult(MainActivity a, Boolean granted) {
        // The grant is passed to MapScreen when it exists.
        Log.d("ARPerm", "Activity Recognition granted=" + granted);
        MapScreen m = getModules(a);
        if (m != null) m.setActivityRecognitionGranted(granted);
    }

    /**
     * The callback is stored before launching so onGeoPdfPicked finds it.
     */
    public void launchGeoPdfPicker(Consumer callback) {
        pendingUriCallback = callback;
        try {
            geoPdfPicker.launch(new String[]{"application/pdf", "application/x-pdf"});
        } catch (ActivityNotFoundException e) {
            Log.w("MainActivity", "GeoPDF picker not handled: " + e.getMessage());
            // Without a picker the callback gets null, just as on a cancelled pick.
            pendingUriCallback = null;
            DMDApplication.showToast(getString(StringIds.noPickerAvailable));
            if (callback != null) callback.accept(null);
        }
    }

    public void launchGpxPicker() {
        try {
            gpxPicker.launch(new String[]{"application/gpx+xml", "application/xml", "text/xml", "*/*"});
        } catch (ActivityNotFoundException e) {
            Log.w("MainActivity", "GPX picker not handled: " + e.getMessage());
            DMDApplication.showToast(getString(StringIds.noPickerAvailable));
        } catch (Exception e) {
            Log.w("MainActivity", "GPX picker failed: " + e.getMessage());
            DMDApplication.showToast(getString(StringIds.noPickerAvailable));
        }
    }

    /**
     * Shares documentPicker and onGroupFilePicked with launchSingleGpxPicker; both failure paths
     * clear the callback and answer with onCancelled.
     */
    public void launchGroupFilePicker(MainActivity.FilePickCallback callback) {
        pendingFileCallback = callback;
        try {
            documentPicker.launch(new String[]{"application/gpx+xml", "application/vnd.google-earth.kml+xml",
                    "application/vnd.google-earth.kmz", "application/pdf", "image/jpeg", "image/png", "application/xml",
                    "text/xml", "*/*"});
        } catch (ActivityNotFoundException e) {
            Log.w("MainActivity", "Group file picker not handled: " + e.getMessage());
            pendingFileCallback = null;
            DMDApplication.showToast(getString(StringIds.noPickerAvailable));
            if (callback != null) callback.onCancelled();
        } catch (Exception e) {
            Log.w("MainActivity", "Group file picker failed: " + e.getMessage());
            pendingFileCallback = null;
            DMDApplication.showToast(getString(StringIds.noPickerAvailable));
            if (callback != null) callback.onCancelled();
        }
    }

    @Override
    public void onGpxFile(File file, Uri uri) {
        // GPX files the intake resolves to a route arrive through onRoute instead.
        if (moduleManager == null) return;
        // The intake hands over only OpenRally GPX as a file (any other GPX comes back as its URI): it is a roadbook.
        moduleManager.openRoadbook(file);
    }

    /** Captures a full-resolution photo into a cache file shared through the FileProvider. */
    public final void launchCamera() {
        // Capture files go in a camera_captures folder under the cache directory, named by the
        // current milliseconds.
        try {
            File dir = new File(getCacheDir(), "camera_captures");
            if (!dir.exists()) {
                dir.mkdirs();
            }
            File file = new File(dir, "gpx_photo_" + System.currentTimeMillis() + ".jpg");
            // The FileProvider authority is the package name plus ".fileprovider"; cameraUri and
            // cameraFile are set before launching so onCameraResult can read them.
            Uri uri = cameraUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file);
            cameraFile = file;
            cameraLauncher.launch(uri);
        } catch (Exception e) {
            Log.w("MainActivity", "Camera launch failed: " + e.getMessage());
            // Every failure cancels the pending callback, but only a missing camera app also shows
            // a toast.
            if (e instanceof ActivityNotFoundException) {
                DMDApplication.showToast(getString(StringIds.cameraUnavailable));
            }
            GpxDetailView.PhotoCallback cb = pendingPhotoCallback;
            pendingPhotoCallback = null;
            if (cb != null) cb.onPhotoCancelled();
        }
    }

    public void requestCameraPhoto(GpxDetailView.PhotoCallback callback) {
        // Devices without a camera are turned away before any permission prompt.
        if (!CameraUtils.hasCamera(this)) {
            DMDApplication.showToast(getString(StringIds.cameraUnavailable));
            if (callback != null) callback.onPhotoCancelled();
            return;
        }
        // Stored before either branch, so both launchCamera and the permission result find the
        // callback.
        pendingPhotoCallback = callback;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
            launchCamera();
            return;
        }
        cameraPermissionLauncher.launch(Manifest.permission.CAMERA);
    }

    public void launchGalleryPicker(GpxDetailView.PhotoCallback callback) {
        // Also reached from onMediaLocationResult, requestPhotoWithLocation and the photo-picker
        // fallback; each failure path clears the callback and cancels it.
        pendingPhotoCallback = callback;
        try {
            galleryPicker.launch("image/*");
        } catch (ActivityNotFoundException e) {
            Log.w("MainActivity", "Gallery picker not handled: " + e.getMessage());
            pendingPhotoCallback = null;
            DMDApplication.showToast(getString(StringIds.noPickerAvailable));
            if (callback != null) callback.onPhotoCancelled();
        } catch (Exception e) {
            Log.w("MainActivity", "Gallery picker failed: " + e.getMessage());
            pendingPhotoCallback = null;
            DMDApplication.showToast(getString(StringIds.noPickerAvailable));
            if (callback != null) callback.onPhotoCancelled();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the speech request code is handled here; every other result goes through the
        // registered launchers.
        if (requestCode == 1505) {
            Consumer callback = speechResultCallback;
            String text = null;
            speechResultCallback = null;
            if (callback != null) {
                // The first result is taken; a cancelled or empty result passes null to the
                // callback.
                if (resultCode == RESULT_OK && data != null) {
                    ArrayList<String> results = data.getStringArrayListExtra("android.speech.extra.RESULTS");
                    if (results != null && !results.isEmpty()) {
                        text = results.get(0);
                    }
                }
                callback.accept(text);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // The first change has no previous configuration, so diff is -1, which sets every bit.
        Configuration previous = lastConfiguration;
        int diff = previous != null ? previous.diff(configuration) : -1;
        // A copy is stored, so later changes are compared with this snapshot rather than with an
        // object that may change.
        lastConfiguration = new Configuration(configuration);
        boolean minorChange = ThemeManager.isMinorChange(diff);
        MapScreen fb = moduleManager;
        // A minor change only notifies MapScreen and skips the full rebuild.
        if (minorChange) {
            if (fb != null) {
                fb.onMinorConfigurationChange();
            }
            return;
        }
        // Full path in order: MapScreen prepares, the panel layout adapts, then MapScreen applies
        // the new configuration.
        if (fb != null) {
            fb.beforeConfigurationChange();
        }
        chromeHelper.onConfigurationChanged(configuration);
        if (moduleManager != null) {
            moduleManager.onConfigurationChanged(configuration);
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        CrashReporter.setKey("phase", "onCreate:begin");
        // Registered first, so call-UI broadcasts are followed from the start.
        registerCallUiReceiver();
        FontPrefs.init(this);
        // Font and theme settings are loaded before the layout is inflated.
        ThemeManager.init(this);
        applyFont(this);
        setContentView(LayoutIds.activityMain);
        CrashReporter.setKey("phase", "onCreate:contentView");
        configureSystemBars();
        ThemeManager.applyWindow(this);
        // Loads the native library before the MapScreen, which uses it, is created.
        nativeLibs = new NativeLibHolder();
        DisplayUtils.init(this);
        UnitUtils.init(this);
        AccentColors.load(this);
        BackgroundNotifier.init(this);
        BackgroundNotifier.cancelStale(this);
        ConstraintLayout layout = (ConstraintLayout) findViewById(ViewIds.rootLayout);
        // The starting configuration is recorded so the first onConfigurationChanged has something
        // to compare against.
        lastConfiguration = new Configuration(getResources().getConfiguration());
        chromeHelper = new DmdPanelLayout(this, layout);
        CrashReporter.setKey("phase", "onCreate:modulesManager");
        // Everything below that touches MapScreen needs it, so it is built before the key
        // interceptor, back handler and overlays.
        moduleManager = new MapScreen(this, chromeHelper);
        FocusNavigator.addKeyInterceptor(keyInterceptor);
        CrashReporter.setKey("phase", "onCreate:modulesManager:done");
        getOnBackPressedDispatcher().addCallback(this, backHandler);
        DMDApplication.setMapScreen(moduleManager);
        overlayLayout = new FrameLayout(this);
        overlayLayout.setClickable(false);
        overlayLayout.setFocusable(false);
        // Match the parent on all four sides.
        ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(0, 0);
        params.leftToLeft = 0;
        params.rightToRight = 0;
        params.topToTop = 0;
        params.bottomToBottom = 0;
        layout.addView(overlayLayout, params);
        if (moduleManager.getGroupManager() != null) {
            groupOverlay = new HelpMeOverlayManager(this, overlayLayout, moduleManager.getGroupManager());
            groupOverlay.start();
        }
        statusHelper = new InputOverlayManager(this);
        statusHelper.install();
        // Launch mode is chosen only after MapScreen exists, because both modes are entered
        // through it.
        handleLaunchMode();
        SharedPreferences prefs = getSharedPreferences("DMDPlayground", 0);
        boolean firstRunDone = prefs.getBoolean("first_run_done", false);
        firstRun = !firstRunDone;
        // Migrated data counts as a finished first run, so a user carried over from a migration
        // does not get the first-run flow.
        if (!firstRunDone && MigrationChecker.hasMigratedData(this)) {
            prefs.edit().putBoolean("first_run_done", true).apply();
            firstRun = false;
        }
        if (firstRun) {
            completeFirstRun();
        } else {
            requestLocationPermission();
        }
        // The router is created just before the starting intent is handled, so
        // handleIncomingIntent can fall back to it.
        intentRouter = new IntakeManager(this);
        handleIncomingIntent(getIntent());
        CrashReporter.setKey("phase", "onCreate:end");
    }

    @Override
    public void onDestroy() {
        // The interceptor is removed first, so no key reaches a MapScreen that is being destroyed.
        FocusNavigator.removeKeyInterceptor(keyInterceptor);
        FocusNavigator.dismissDialogs();
        if (intentRouter != null) {
            intentRouter.release();
            intentRouter = null;
        }
        if (moduleManager != null) {
            moduleManager.destroy();
        }
        if (groupOverlay != null) {
            groupOverlay.release();
            groupOverlay = null;
        }
        DMDApplication.setMapScreen(null);
        // Cleared after destroy so any later callback sees null and returns early.
        moduleManager = null;
        Log.v("DMD2", "On Destroy");
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Deep links are handled without replacing the activity's intent or re-checking launch
        // mode, so the current mode and intent stay as they were.
        if (DeepLinkMatcher.matches(intent.getData(), getPackageName())) {
            handleIncomingIntent(intent);
            return;
        }
        // Other intents become the activity's intent, so handleLaunchMode and isTrustedCaller read
        // this intent and not the one that started the activity.
        setIntent(intent);
        handleLaunchMode();
        handleIncomingIntent(intent);
    }

    @Override
    public void onPause() {
        // The map pauses before the other modules.
        if (moduleManager != null) {
            moduleManager.pauseMap();
        }
        if (groupOverlay != null) {
            groupOverlay.onPause();
        }
        if (moduleManager != null) {
            moduleManager.pauseModules();
        }
        // In Picture-in-Picture the activity pauses but stays visible, and the notifier is shown
        // already; onStop shows it in every case.
        if (isInPictureInPictureMode()) {
            BackgroundNotifier.show(this);
        }
        Log.v("DMD2", "On Pause");
        super.onPause();
    }

    @Override
    public void onPictureInPictureModeChanged(boolean inPip, Configuration configuration) {
        super.onPictureInPictureModeChanged(inPip, configuration);
        // The flag is set first, so setOverlayBanner and the watchdog see the new state.
        inPictureInPicture = inPip;
        CrashReporter.setPictureInPicture(inPip);
        View banner = findViewById(ViewIds.overlayBanner);
        // Entering: MapScreen prepares, the panel layout suspends, then MapScreen is told the
        // switch is done. Leaving: banner hidden, layout resumed, UI restored.
        if (inPip) {
            if (moduleManager != null) {
                moduleManager.prepareForPictureInPicture();
            }
            if (chromeHelper != null) {
                chromeHelper.suspendLayout();
            }
            if (moduleManager != null) {
                moduleManager.onEnteredPictureInPicture();
            }
        } else {
            if (banner != null) {
                banner.setVisibility(View.GONE);
            }
            if (chromeHelper != null) {
                chromeHelper.resumeLayout();
            }
            if (moduleManager != null) {
                moduleManager.restoreChrome();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The orientation lock is refreshed on every resume.
        OrientationUtils.refreshLock(this);
        // Outside Picture-in-Picture the panel layout and the hidden UI come back first, before
        // the map resumes.
        if (!isInPictureInPictureMode()) {
            if (chromeHelper != null) {
                chromeHelper.resumeLayout();
                if (moduleManager != null) {
                    moduleManager.restoreChrome();
                }
            }
        }
        if (moduleManager != null) {
            moduleManager.resumeMap();
        }
        if (!isInPictureInPictureMode()) {
            BackgroundNotifier.hide(this);
        }
        // A pending licence recheck is used up here, so the licence state refreshes once per
        // pending purchase.
        if (moduleManager != null && LicensePurchaseFlow.consumePendingRecheck(this)) {
            moduleManager.refreshLicenseState();
        }
        if (groupOverlay != null) {
            groupOverlay.onResume();
        }
        if (moduleManager != null) {
            moduleManager.resumeModules();
        }
        if (intentRouter != null) {
            intentRouter.resume();
        }
        Log.v("DMD2", "On Resume");
    }

    @Override
    public void onStop() {
        if (moduleManager != null) {
            moduleManager.stopModules();
        }
        BackgroundNotifier.show(this);
        Log.v("DMD2", "On Stop");
        super.onStop();
    }

    @Override
    public void onUserLeaveHint() {
        super.onUserLeaveHint();
        // The remaining checks skip the switch while the user is typing credentials (an EditText
        // with autofill hints) or has left for one of the app's own photo or speech screens.
        if (!shouldEnterPictureInPicture()) return;
        View currentFocus = getCurrentFocus();
        if (currentFocus instanceof EditText && currentFocus.getAutofillHints() != null) {
            Log.d("PiP", "user-leave during credential entry — skipping PiP");
            return;
        }
        if (pendingPhotoCallback != null) {
            Log.d("PiP", "user-leave for our photo picker — skipping PiP");
            return;
        }
        if (speechResultCallback != null) {
            Log.d("PiP", "user-leave for our speech input — skipping PiP");
            return;
        }
        try {
            if (moduleManager != null) {
                moduleManager.prepareForPictureInPicture();
            }
            if (chromeHelper != null) {
                chromeHelper.suspendLayout();
            }
            // The window uses a 16:9 aspect ratio; an accepted request still gets the watchdog,
            // since the switch may never take place.
            if (enterPictureInPictureMode(new PictureInPictureParams.Builder().setAspectRatio(new Rational(16, 9))
                    .build())) {
                schedulePipWatchdog();
                return;
            }
            // A declined or failed request restores the UI that was hidden just before.
            Log.w("PiP", "enterPictureInPictureMode declined — restoring chrome");
            if (chromeHelper != null) {
                chromeHelper.resumeLayout();
            }
            if (moduleManager != null) {
                moduleManager.restoreChrome();
            }
        } catch (Exception e) {
            Log.w("PiP", "enterPictureInPictureMode failed: " + e.getMessage());
            if (chromeHelper != null) {
                chromeHelper.resumeLayout();
            }
            if (moduleManager != null) {
                moduleManager.restoreChrome();
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Only gaining focus is recorded; losing focus resets nothing, so the 2500 ms window in
        // shouldEnterPictureInPicture counts from the last gain.
        if (hasFocus) {
            hasWindowFocus = true;
            foregroundSince = SystemClock.elapsedRealtime();
        }
    }

    /** Asks for ACCESS_MEDIA_LOCATION once before opening the gallery, so picked photos keep their location. */
    public void requestPhotoWithLocation(GpxDetailView.PhotoCallback callback) {
        // Marked as asked before launching, so a launch that fails does not prompt again later; in
        // that case the gallery opens at once.
        if (MediaLocationPermission.shouldAskPermission(this)) {
            MediaLocationPermission.markAsked(this);
            pendingPhotoCallback = callback;
            try {
                mediaLocationPermissionLauncher.launch(Manifest.permission.ACCESS_MEDIA_LOCATION);
                return;
            } catch (Exception e) {
                Log.w("MainActivity", "Media-location request failed: " + e.getMessage());
                pendingPhotoCallback = null;
            }
        }
        launchGalleryPicker(callback);
    }

    @Override
    public void onUnreadable(String name) {
        // An unreadable file is reported with the generic import-failed toast; its name is not
        // shown.
        onImportFinished(false);
    }

    public void onImportFinished(boolean success) {
        DMDApplication.showToast(getString(success ? StringIds.importSucceeded : StringIds.importFailed));
    }

    public void launchPhotoPicker(GpxDetailView.PhotoCallback callback) {
        // Stored before launching; on failure it is cleared and launchGalleryPicker stores it
        // again.
        pendingPhotoCallback = callback;
        try {
            photoPicker.launch(new PickVisualMediaRequest.Builder()
                    .setMediaType(PickVisualMedia.ImageOnly.INSTANCE).build());
        } catch (Exception e) {
            Log.w("MainActivity", "Photo picker failed, using the gallery: " + e.getMessage());
            pendingPhotoCallback = null;
            launchGalleryPicker(callback);
        }
    }

    public void launchProfilePhotoPicker(PhotoCallback callback) {
        pendingProfilePhotoCallback = callback;
        try {
            // Throwable is caught, so any failure to launch answers the callback with onEmpty.
            profilePhotoPicker.launch("image/*");
        } catch (Throwable e) {
            Log.w("MainActivity", "launchProfilePhotoPicker threw: " + e.getMessage());
            pendingProfilePhotoCallback = null;
            if (callback != null) callback.onEmpty();
        }
    }

    @Override
    public double[] currentLocation() {
        // Returns null before MapScreen exists; otherwise whatever MapScreen reports.
        if (moduleManager == null) return null;
        return moduleManager.getCurrentLocation();
    }

    /**
     * Needs no callback: the result goes straight to onRoadbookPicked.
     */
    public void launchRoadbookPicker() {
        try {
            roadbookPicker.launch(new String[]{"application/pdf", "application/gpx+xml", "application/xml", "text/xml", "*/*"});
        } catch (ActivityNotFoundException e) {
            Log.w("MainActivity", "Roadbook picker not handled: " + e.getMessage());
            DMDApplication.showToast(getString(StringIds.noPickerAvailable));
        } catch (Exception e) {
            Log.w("MainActivity", "Roadbook picker failed: " + e.getMessage());
            DMDApplication.showToast(getString(StringIds.noPickerAvailable));
        }
    }

    /**
     * Uses the same picker and result handler as the group file picker, so its result also arrives
     * through onGroupFilePicked.
     */
    public void launchSingleGpxPicker(MainActivity.FilePickCallback callback) {
        pendingFileCallback = callback;
        try {
            documentPicker.launch(new String[]{"application/gpx+xml", "application/xml", "text/xml", "*/*"});
        } catch (Exception e) {
            Log.w("MainActivity", "Single GPX picker failed: " + e.getMessage());
            pendingFileCallback = null;
            DMDApplication.showToast(getString(StringIds.noPickerAvailable));
            if (callback != null) callback.onCancelled();
        }
    }

    /** Starts the system speech recognizer; the result is delivered in {@link #onActivityResult}. */
    public boolean startSpeechInput(String prompt, Consumer callback) {
        // Asks for a free-form model and a single result; request code 1505 ties the answer to
        // onActivityResult.
        Intent intent = new Intent("android.speech.action.RECOGNIZE_SPEECH");
        intent.putExtra("android.speech.extra.LANGUAGE_MODEL", "free_form");
        intent.putExtra("android.speech.extra.MAX_RESULTS", 1);
        if (prompt != null) {
            intent.putExtra("android.speech.extra.PROMPT", prompt);
        }
        try {
            // The callback is stored before starting so a result is always matched; it is cleared
            // again when the start fails.
            speechResultCallback = callback;
            startActivityForResult(intent, 1505);
            return true;
        } catch (Exception e) {
            speechResultCallback = null;
            Log.w("MainActivity", "Speech input unavailable: " + e.getMessage());
            return false;
        }
    }

    @Override
    public void onRoute(GpxFile gpxFile) {
        // Routes are opened through MapScreen once it exists.
        if (moduleManager == null) return;
        moduleManager.openGpxFile(gpxFile);
    }

    public final String getDisplayName(Uri uri) {
        // Returns the sanitised _display_name of the first row, or null when the query fails,
        // returns no row, or lacks that column.
        try (Cursor cursor = getContentResolver().query(uri, null, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex("_display_name");
                if (columnIndex >= 0) {
                    return FileNameSanitizer.sanitize(cursor.getString(columnIndex));
                }
            }
        } catch (Exception e) {
            // no display name available
        }
        return null;
    }

    @Override
    public void onUnhandledUris(List<Uri> uris) {
        if (moduleManager == null) return;
        moduleManager.importGpxUris(uris);
    }

    /** Registers the call-UI-state receiver once per process, on the application context. */
    public final void registerCallUiReceiver() {
        if (receiverRegistered) return;
        receiverRegistered = true;
        try {
            IntentFilter filter = new IntentFilter("com.dmdnavigation.minilauncher.action.CALL_UI_STATE");
            CallUiStateReceiver receiver = new CallUiStateReceiver();
            if (Build.VERSION.SDK_INT >= 33) {
                // The application context keeps the receiver alive beyond this activity; on API
                // 33+ the flagged form marks it exported, so broadcasts from another app reach it.
                getApplicationContext().registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
                return;
            }
            getApplicationContext().registerReceiver(receiver, filter);
        } catch (Exception e) {
            // best effort
        }
    }

    @Override
    public boolean isReady() {
        // Ready only while the activity is alive and MapScreen has a map view.
        if (isDestroyed() || isFinishing()) return false;
        return moduleManager != null && moduleManager.getMapView() != null;
    }

    public void requestActivityRecognition() {
        // ACTIVITY_RECOGNITION became a runtime permission in API 29 (Q); older devices need no
        // prompt.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return;
        boolean granted = ContextCompat.checkSelfPermission(this,
            Manifest.permission.ACTIVITY_RECOGNITION) == PackageManager.PERMISSION_GRANTED;
        if (granted) return;
        activityRecognitionLauncher.launch(Manifest.permission.ACTIVITY_RECOGNITION);
    }

    /** The activity gate wakes by activity recognition when the background setting asks it and Android grants it. */
    public void requestActivityRecognitionIfEnabled() {
        // With the background setting off, MapScreen is not updated and no prompt is shown.
        if (!getSharedPreferences("DMDPlayground", 0).getBoolean("bg_activity_recognition_enabled", false)) return;
        // MapScreen gets the current grant before any prompt, and the prompt's result updates it
        // again.
        if (moduleManager != null) moduleManager.setActivityRecognitionGranted(ContextCompat.checkSelfPermission(this,
            Manifest.permission.ACTIVITY_RECOGNITION) == PackageManager.PERMISSION_GRANTED);
        requestActivityRecognition();
    }

    /**
     * Asks for background location once foreground location is granted. The automatic
     * ask happens only once per install; a user-initiated ask always launches.
     */
    public void requestBackgroundLocation(boolean userInitiated) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return;
        boolean fineGranted = ContextCompat.checkSelfPermission(this,
            Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean coarseGranted = ContextCompat.checkSelfPermission(this,
            Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        // Either fine or coarse location is enough; without one, background location cannot be
        // asked.
        if (!fineGranted && !coarseGranted) return;
        boolean bgGranted = ContextCompat.checkSelfPermission(this,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED;
        if (bgGranted) return;
        // For example, the first automatic call stores the flag and launches; later automatic
        // calls return here; a user-initiated call skips the flag and launches every time.
        if (!userInitiated) {
            SharedPreferences perms = getSharedPreferences("dmd_perm_flags", Context.MODE_PRIVATE);
            if (perms.getBoolean("bg_location_auto_asked", false)) return;
            perms.edit().putBoolean("bg_location_auto_asked", true).apply();
        }
        try {
            activityTriggersLauncher.launch(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        } catch (Exception e) {
            Log.w("BgLocPerm", "Could not launch background-location request: "
                + e.getMessage());
        }
    }

    /**
     * The user-initiated ask; the gate still refuses while a prompt is open.
     */
    public void requestBluetoothPermissionsNow() {
        requestBluetoothPermissions(false);
    }

    /** Mirrors the launcher's call UI state into {@link RemoteKeypressReceiver#disabled}. */
    public static final class CallUiStateReceiver extends BroadcastReceiver {
        /**
         * Posts on the main looper, so the flag is cleared on the UI thread where dispatchKeyEvent
         * reads it.
         */
        public final Handler handler = new Handler(Looper.getMainLooper());
        public final Runnable clearCallUi = new Runnable() {
            @Override
            public void run() {
                RemoteKeypressReceiver.disabled = false;
            }
        };

        public CallUiStateReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {
            // The flag follows the extra directly, so a broadcast with call_ui_shown false
            // re-enables keys at once.
            boolean shown = RemoteKeypressReceiver.disabled = intent.getBooleanExtra("call_ui_shown", false);
            // Each broadcast cancels the pending clear; for example, shown at 0 s and shown again
            // at 5 s clears at 17 s, not 12 s.
            handler.removeCallbacks(clearCallUi);
            // Clears the flag again after 12 s.
            if (shown) {
                handler.postDelayed(clearCallUi, 12000L);
            }
        }
    }
}
