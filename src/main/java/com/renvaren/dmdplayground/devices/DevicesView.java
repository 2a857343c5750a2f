package com.renvaren.dmdplayground.devices;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.renvaren.dmdplayground.R;
import com.renvaren.dmdplayground.ResourceIds2;
import com.renvaren.dmdplayground.alerts.AlertManager;
import com.renvaren.dmdplayground.alerts.BatteryMonitor;
import com.renvaren.dmdplayground.alerts.BatteryVoltageMonitor;
import com.renvaren.dmdplayground.devices.ble.AncsConnection;
import com.renvaren.dmdplayground.devices.camera.AutoConnectPrefs;
import com.renvaren.dmdplayground.devices.camera.GpsPrefs;
import com.renvaren.dmdplayground.devices.camera.KeepAlivePrefs;
import com.renvaren.dmdplayground.devices.camera.dji.DjiCameraClient;
import com.renvaren.dmdplayground.devices.camera.dji.DjiScanner;
import com.renvaren.dmdplayground.devices.camera.gopro.GoproScanner;
import com.renvaren.dmdplayground.devices.camera.insta360.Insta360Scanner;
import com.renvaren.dmdplayground.devices.camera.gopro.GoProCamera;
import com.renvaren.dmdplayground.devices.camera.gopro.ui.GoproCardView;
import com.renvaren.dmdplayground.devices.camera.insta360.CaptureMode;
import com.renvaren.dmdplayground.devices.camera.insta360.Insta360Client;
import com.renvaren.dmdplayground.devices.camera.insta360.ui.CameraStatusView;
import com.renvaren.dmdplayground.devices.fuel.FuelLevelView;
import com.renvaren.dmdplayground.devices.fuel.FuelSimulator;
import com.renvaren.dmdplayground.devices.maintenance.MaintenanceCard;
import com.renvaren.dmdplayground.devices.maintenance.MaintenanceItem;
import com.renvaren.dmdplayground.devices.maintenance.MaintenanceText;
import com.renvaren.dmdplayground.devices.maintenance.MaintenanceStore;
import com.renvaren.dmdplayground.devices.powerbox.PowerBoxClient;
import com.renvaren.dmdplayground.DMDApplication;
import com.renvaren.dmdplayground.devices.remote.QuickActionStore;
import com.renvaren.dmdplayground.devices.remote.RemoteKeymap;
import com.renvaren.dmdplayground.devices.remote.TestTonePlayer;
import com.renvaren.dmdplayground.devices.remote.bmw.DashboardView;
import com.renvaren.dmdplayground.devices.remote.can.CanCableReceiver;
import com.renvaren.dmdplayground.devices.remote.can.CanControlPanel;
import com.renvaren.dmdplayground.devices.remote.obd.ObdClient;
import com.renvaren.dmdplayground.devices.remote.obd.ObdDataHub;
import com.renvaren.dmdplayground.devices.remote.obd.ObdReading;
import com.renvaren.dmdplayground.devices.remote.obd.ObdSlotConfig;
import com.renvaren.dmdplayground.devices.remote.obd.ui.ObdDashboardView;
import com.renvaren.dmdplayground.devices.tpms.TpmsHub;
import com.renvaren.dmdplayground.devices.tpms.TpmsManager;
import com.renvaren.dmdplayground.devices.tpms.TpmsSensorStore;
import com.renvaren.dmdplayground.devices.tpms.ui.TpmsSensorView;
import com.renvaren.dmdplayground.devices.ui.DeviceDialogs;
import com.renvaren.dmdplayground.utils.BluetoothUtils;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.ThemeManager;
import com.renvaren.dmdplayground.utils.UnitUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * The DEVICES tab: the action bar over the active profile's saved devices, one row a kind in the
 * order {@link DeviceRowOrder} keeps, each device as the card of the client that controls it.
 */
public class DevicesView {

    public final Context context;
    public final DeviceStore store;
    public final LinearLayout root;
    public final ActionBarView actionBar;
    public final LinearLayout rows;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** Insta360 clients and their cards by saved address; kept across rebuilds so a session lives on. */
    public final Map<String, Insta360Client> instaClients = new LinkedHashMap<>();
    public final Map<String, CameraStatusView> instaCards = new LinkedHashMap<>();
    public final Map<String, GoProCamera> goPros = new LinkedHashMap<>();
    public final Map<String, GoproCardView> goproCards = new LinkedHashMap<>();
    /** DJI cameras by saved address: no card of their own (the name row); the remote's DJI record key drives them. */
    public final Map<String, DjiCameraClient> djiClients = new LinkedHashMap<>();
    /** The last error each camera's client told, by saved address: shown on its row until the camera is ready again or its recording changes. */
    public final Map<String, String> cameraErrors = new java.util.concurrent.ConcurrentHashMap<>();

    /** The clients of the other kinds, made when a device of the kind is first shown. */
    public ObdClient obdClient;
    public ObdDashboardView obdDashboard;
    public DashboardView bmwDashboard;
    public CanCableReceiver canCable;
    public CanControlPanel canPanel;
    public FuelSimulator fuel;
    public FuelLevelView fuelView;
    /** Tells Mini Launcher the fuel range as it changes. */
    public MiniLauncherShare fuelShare;
    public MaintenanceStore maintenance;
    public MaintenanceCard maintenanceCard;
    public TpmsHub tpmsHub;
    public TpmsManager tpmsManager;
    /** The saved PowerBox's link: no card of its own (the name row); its rules and the Mini Launcher share run in the client. */
    public PowerBoxClient powerBox;

    /** The dongle's battery voltage (with the engine state from its RPM) raises the battery alerts. */
    public BatteryVoltageMonitor batteryMonitor;

    /** The dongle's readings to the alerts: battery voltage to the monitor, a coolant temperature at the set limit to the coolant alert. */
    public final ObdDataHub.ObdDataListener obdAlerts(ObdDataHub hub) {
        batteryMonitor = new BatteryVoltageMonitor((kind, volts) -> alerts.onBattery(BatteryMonitor.BatteryAlertType.valueOf(kind.name())));
        return new ObdDataHub.ObdDataListener() {
            @Override public void onReading(ObdReading reading) {
                if ("battery_voltage".equals(reading.protocol.key)) {
                    ObdReading rpm = hub.getReading("rpm");
                    batteryMonitor.onSample(SystemClock.elapsedRealtime(), reading.isValid() ? reading.value : Float.NaN,
                            rpm.isValid() ? rpm.value : Float.NaN);
                } else if ("coolant_temp".equals(reading.protocol.key) && reading.isValid()
                        && reading.value >= alerts.getSettings().getCoolantLimitC()) {
                    alerts.onCoolant();
                }
            }
            @Override public void onCleared() { batteryMonitor.reset(); }
        };
    }

    /** The name the BMW sensor box is saved under (as the remote's BMW details action looks it up). */
    public static final String BMW_SYNC_BOX = "BMW Sync Box";

    /** Starts a remote key's pairing (MapScreen.startKeyPairing). */
    public java.util.function.BiConsumer<RemoteKeymap, RemoteKeymap.KeyAction> onKeyPairing;
    /** The remote's test tone, played while the rider tries the remote's audio. */
    public final TestTonePlayer testTone = new TestTonePlayer();

    /** A tap on the OBD dashboard: the dongle's full panel (MapScreen.openObdPanel). */
    public Runnable onObdTap;
    /** The action bar's toggle: back to the map. */
    public Runnable onToggleMap;
    /** Asks the rider for the Bluetooth permissions before a device is added. */
    public Runnable onBluetoothNeeded;

    /** The phone's fixes for the cameras. */
    public Insta360Client.LocationSource cameraLocation;
    /** Opens the tapped Insta360 card's camera options. */
    public Consumer<Insta360Client> onCameraTap;
    /** The saved iPhone's ANCS link; its notifications go to onIphoneNotification (the screen's home card). */
    public AncsConnection iphone;
    public AncsConnection.NotificationListener onIphoneNotification;
    /** Raises the TPMS alarms (the screen flash) of the saved sensors. */
    public final AlertManager alerts;

    public DevicesView(Context context, DeviceStore store, AlertManager alerts) {
        this.context = context;
        this.store = store;
        this.alerts = alerts;
        root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        actionBar = new ActionBarView(context);
        FrameLayout bar = new FrameLayout(context);
        bar.addView(actionBar.getContainer());
        root.addView(bar, new LinearLayout.LayoutParams(-1, DisplayUtils.getScaledPx(56)));
        actionBar.setListener(new ActionBarView.Listener() {
            @Override public void onToggleClicked() { if (onToggleMap != null) onToggleMap.run(); }
            @Override public void onLocateClicked() { showAddMenu(); }
            @Override public void onArrowsClicked() { showRowOrderMenu(); }
            @Override public void onLayoutClicked() { DeviceRowOrder.setTwoColumns(context, !DeviceRowOrder.isTwoColumns(context)); refresh(); }
            @Override public void onStatusClicked() { reconnectPass(); }
        });
        rows = new LinearLayout(context);
        rows.setOrientation(LinearLayout.VERTICAL);
        int pad = DisplayUtils.getScaledPx(12);
        rows.setPadding(pad, 0, pad, pad);
        ScrollView scroll = new ScrollView(context);
        scroll.addView(rows, new FrameLayout.LayoutParams(-1, -2));
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        refresh();
    }

    public View getRootView() {
        return root;
    }

    /** The kind whose row shows a saved device. */
    public static DeviceRowOrder.DeviceKind kindOf(DeviceStore.SavedDevice device) {
        if (BMW_SYNC_BOX.equals(device.name)) return DeviceRowOrder.DeviceKind.BMW;
        switch (device.type) {
            case OBD2: return DeviceRowOrder.DeviceKind.OBD;
            case CAN_CABLE: return DeviceRowOrder.DeviceKind.CAN_CABLE;
            case FUEL_SIMULATOR: return DeviceRowOrder.DeviceKind.FUEL;
            case MAINTENANCE: return DeviceRowOrder.DeviceKind.MAINTENANCE;
            case DMD_POWERBOX: return DeviceRowOrder.DeviceKind.POWER_BOX;
            case DJI_CAMERA:
            case INSTA360_CAMERA:
            case GOPRO_CAMERA: return DeviceRowOrder.DeviceKind.CAMERAS;
            case DMD_TPMS: return DeviceRowOrder.DeviceKind.TPMS;
            default: return DeviceRowOrder.DeviceKind.OTHER;
        }
    }

    /** Rebuilds the rows from the saved devices (after a pairing, a removal or a profile switch). */
    public void refresh() {
        rows.removeAllViews();
        for (DeviceRowOrder.DeviceKind kind : new DeviceRowOrder(context).loadOrder()) {
            List<View> cards = new ArrayList<>();
            for (DeviceStore.SavedDevice device : store.getDevices()) {
                if (kindOf(device) != kind) continue;
                for (View card : cardsOf(device)) {
                    // A name row opens the device's menu; a card keeps its own tap and opens the menu when held.
                    if (card.hasOnClickListeners()) card.setOnLongClickListener(v -> { showDeviceMenu(device); return true; });
                    else card.setOnClickListener(v -> showDeviceMenu(device));
                    cards.add(card);
                }
            }
            if (cards.isEmpty()) continue;
            TextView label = new TextView(context);
            label.setText(kind.labelRes);
            label.setTextColor(ThemeManager.resolveColor(0xFF8A95B5, ThemeManager.getHintColor()));
            label.setPadding(0, DisplayUtils.getScaledPx(12), 0, DisplayUtils.getScaledPx(6));
            rows.addView(label);
            for (View card : cards) rows.addView(card, new LinearLayout.LayoutParams(-1, -2));
        }
        updateBar();
    }

    /**
     * The bar's layout button shows the chosen layout while the tab shows devices; its status
     * button the saved links: OK while one is up or dialled, ERROR while the reconnect loop dials
     * links that dropped or failed, hidden when none is up or dialled.
     */
    public void updateBar() {
        actionBar.setLayoutMode(rows.getChildCount() == 0 ? ActionBarView.LayoutMode.HIDDEN : DeviceRowOrder.isTwoColumns(context)
                ? ActionBarView.LayoutMode.TWO_COLUMNS : ActionBarView.LayoutMode.COLUMN_AND_MAP);
        boolean connected = powerBox != null && powerBox.isConnected();
        boolean connecting = !reconnectAttempts.isEmpty();
        for (Insta360Client c : instaClients.values()) {
            connected |= c.getState() == Insta360Client.ConnectionState.READY;
            connecting |= c.getState() == Insta360Client.ConnectionState.CONNECTING;
        }
        for (GoProCamera c : goPros.values()) {
            connected |= c.getState() == GoProCamera.CameraState.READY;
            connecting |= c.getState() == GoProCamera.CameraState.CONNECTING || c.getState() == GoProCamera.CameraState.HANDSHAKING;
        }
        for (DjiCameraClient c : djiClients.values()) {
            connected |= c.getState() == DjiCameraClient.State.READY;
            connecting |= c.getState() == DjiCameraClient.State.CONNECTING || c.getState() == DjiCameraClient.State.HANDSHAKING;
        }
        actionBar.setStatusMode(ActionBarView.StatusMode.statusFor(connecting, connected, reconnectAttempts.size()));
    }

    public List<View> cardsOf(DeviceStore.SavedDevice device) {
        List<View> cards = new ArrayList<>();
        if (BMW_SYNC_BOX.equals(device.name)) {
            if (bmwDashboard == null) bmwDashboard = new DashboardView(context);
            cards.add(detached(bmwDashboard));
            return cards;
        }
        switch (device.type) {
            case INSTA360_CAMERA: cards.add(instaCard(device)); return cards;
            case GOPRO_CAMERA: cards.add(goproCard(device)); return cards;
            case OBD2:
                if (obdClient == null) {
                    obdClient = new ObdClient(context);
                    ObdSlotConfig slots = new ObdSlotConfig(context);
                    obdDashboard = new ObdDashboardView(context, obdClient, slots);
                    obdDashboard.setSlotTapListener(slot -> { if (onObdTap != null) onObdTap.run(); });
                    // The client polls what the dashboard's row shows.
                    obdClient.updatePollList(slots.getPids(ObdSlotConfig.SlotSize.ROW));
                    obdClient.getCapabilityStore().addListener(obdAlerts(obdClient.getCapabilityStore()));
                    obdClient.connect(device.address);
                }
                cards.add(detached(obdDashboard));
                return cards;
            case CAN_CABLE:
                if (canCable == null) {
                    canCable = new CanCableReceiver();
                    canCable.start(context);
                    canPanel = new CanControlPanel(context, canCable);
                }
                cards.add(detached(canPanel.getRoot()));
                return cards;
            case FUEL_SIMULATOR:
                if (fuel == null) {
                    fuel = new FuelSimulator(context);
                    fuelView = new FuelLevelView(context, fuel);
                    // The pump refills the tank; the card sets the range a full tank gives.
                    fuelView.setCallbacks(new FuelLevelView.Callbacks() {
                        @Override public void onGaugeTap() { fuel.refill(); }
                        @Override public void onRootTap() { askTankRange(); }
                    });
                    fuelShare = new MiniLauncherShare(context, fuel);
                }
                cards.add(detached(fuelView));
                return cards;
            case MAINTENANCE:
                if (maintenance == null) {
                    maintenance = new MaintenanceStore(context);
                    maintenanceCard = new MaintenanceCard(context, maintenance);
                    maintenanceCard.setCallbacks(this::showMaintenanceMenu);
                }
                cards.add(detached(maintenanceCard));
                return cards;
            case IPHONE:
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                if (iphone == null && adapter != null) {
                    iphone = new AncsConnection();
                    iphone.setNotificationListener((uid, eventId, app, title, message, category) -> {
                        if (onIphoneNotification != null) onIphoneNotification.onNotification(uid, eventId, app, title, message, category);
                    });
                    iphone.connect(context, adapter.getRemoteDevice(device.address));
                }
                break;
            case DJI_CAMERA:
                if (!djiClients.containsKey(device.address)) {
                    DjiCameraClient dji = new DjiCameraClient(context);
                    dji.setCameraMac(device.address);
                    dji.setListener(new DjiCameraClient.ClientCallback() {
                        @Override public void onStateChanged(DjiCameraClient.State state) {
                            // A link that gives up or drops tells no error of its own; one closed as Bluetooth goes off gave up nothing.
                            if (state == DjiCameraClient.State.READY) cameraErrors.remove(device.address);
                            else if (state == DjiCameraClient.State.CLOSED && BluetoothUtils.isBluetoothEnabled(context)) cameraErrors.putIfAbsent(device.address, context.getString(R.string.j2_camera_no_answer));
                            refresh();
                        }
                        @Override public void onRecordingChanged(boolean recording) { cameraErrors.remove(device.address); refresh(); }
                        @Override public void onStatusChanged(int status) { }
                        @Override public void onModeChanged(int mode) { }
                        @Override public void onError(String message) { cameraErrors.put(device.address, message); refresh(); }
                        @Override public void onDisconnected() { }
                    });
                    djiClients.put(device.address, dji);
                    if (AutoConnectPrefs.isAutoConnectEnabled(context, device.name)) dji.connect(device.address);
                }
                break;
            case DMD_POWERBOX:
                if (powerBox == null) {
                    powerBox = new PowerBoxClient(context);
                    powerBox.connect(device.address);
                }
                break;
            case DMD_TPMS:
                if (tpmsHub == null) {
                    tpmsHub = new TpmsHub(context);
                    tpmsManager = new TpmsManager(context, tpmsHub);
                    tpmsHub.setManager(tpmsManager);
                    tpmsManager.setAlertController(alerts);
                    tpmsManager.start();
                    tpmsHub.startScanning();
                }
                // One tile a paired sensor.
                for (TpmsSensorStore.PairedSensor sensor : tpmsHub.getPairedDevices()) {
                    cards.add(new TpmsSensorView(context, tpmsHub, sensor.id, sensor.label));
                }
                if (!cards.isEmpty()) return cards;
                break;
            default:
                break;
        }
        TextView row = new TextView(context);
        row.setText(device.name);
        row.setTextColor(ThemeManager.resolveColor(0xFFFFFFFF, ThemeManager.getOnSurfaceColor()));
        row.setPadding(0, DisplayUtils.getScaledPx(8), 0, DisplayUtils.getScaledPx(8));
        cards.add(row);
        // A DJI camera's last error, or else its recording, on a line under its name.
        DjiCameraClient dji = djiClients.get(device.address);
        String status = dji == null ? null : cameraErrors.getOrDefault(device.address, dji.isRecording() ? context.getString(ResourceIds2.resRecording) : null);
        if (status != null) {
            TextView line = new TextView(context);
            line.setText(status);
            line.setTextColor(0xFFFF3B30);
            cards.add(line);
        }
        return cards;
    }

    // ---- adding, renaming and removing devices ----

    /** The kinds a rider can add, each under its name. */
    public String typeLabel(DeviceStore.DeviceType type) {
        return context.getResources().getStringArray(R.array.j2_device_types)[type.ordinal()];
    }

    /** The action bar's add button: the kind first, then the device of that kind. */
    public void showAddMenu() {
        if (onBluetoothNeeded != null) onBluetoothNeeded.run();
        DeviceDialogs.showMenu(context, context.getString(R.string.j2_add_device), () -> {
            List<DeviceDialogs.MenuOption> options = new ArrayList<>();
            for (DeviceStore.DeviceType type : DeviceStore.DeviceType.values()) {
                options.add(DeviceDialogs.ActionOption.secondary(typeLabel(type), () -> addOfType(type)));
            }
            return options;
        });
    }

    /**
     * Adds a device of the kind: the fuel simulator, maintenance, the TPMS hub and the CAN cable
     * (wired through the Wired Devices app) at once; a camera from those found nearby; any other
     * from the phone's paired devices.
     */
    public void addOfType(DeviceStore.DeviceType type) {
        switch (type) {
            case FUEL_SIMULATOR: case MAINTENANCE: case DMD_TPMS: case CAN_CABLE:
                save(new DeviceStore.SavedDevice(type, typeLabel(type), type.name()));
                return;
            default:
                break;
        }
        List<DeviceStore.BondedDevice> bonded = store.readBondedDevices();
        List<DeviceStore.BondedDevice> found = new ArrayList<>();
        if (bonded != null) found.addAll(bonded);
        Runnable stopScan = null;
        DeviceDialogs.Menu[] menu = new DeviceDialogs.Menu[1];
        java.util.function.BiConsumer<String, String> onFound = (address, name) -> mainHandler.post(() -> {
            for (DeviceStore.BondedDevice d : found) if (d.address.equals(address)) return;
            found.add(new DeviceStore.BondedDevice(address, name));
            if (menu[0] != null) menu[0].refresh.run();
        });
        if (type == DeviceStore.DeviceType.INSTA360_CAMERA) {
            Insta360Scanner scanner = new Insta360Scanner(context);
            scanner.setListener((address, name, rssi, result) -> onFound.accept(address, name));
            scanner.start();
            stopScan = scanner::stop;
        } else if (type == DeviceStore.DeviceType.GOPRO_CAMERA) {
            GoproScanner scanner = new GoproScanner(context);
            scanner.setListener((address, name, rssi) -> onFound.accept(address, name));
            scanner.start();
            stopScan = scanner::stop;
        } else if (type == DeviceStore.DeviceType.DJI_CAMERA) {
            DjiScanner scanner = new DjiScanner(context);
            scanner.setListener((address, name, rssi) -> onFound.accept(address, name));
            scanner.start();
            stopScan = scanner::stop;
        }
        menu[0] = DeviceDialogs.showMenu(context, typeLabel(type), () -> {
            List<DeviceDialogs.MenuOption> options = new ArrayList<>();
            for (DeviceStore.BondedDevice d : found) {
                String name = d.name != null ? d.name : d.address;
                options.add(DeviceDialogs.ActionOption.primary(name, () -> save(store.buildDevice(type, name, d.address, bonded))));
            }
            if (options.isEmpty()) options.add(new DeviceDialogs.TextOption(context.getString(R.string.j2_none_found), null));
            return options;
        });
        Runnable stop = stopScan;
        if (stop != null) menu[0].dialog.setOnDismissListener(d -> stop.run());
    }

    public void save(DeviceStore.SavedDevice device) {
        store.addDevice(device);
        refresh();
    }

    /** A device's menu: what sets it up, then rename and remove. */
    public void showDeviceMenu(DeviceStore.SavedDevice device) {
        DeviceDialogs.showMenu(context, device.name, () -> {
            List<DeviceDialogs.MenuOption> options = new ArrayList<>();
            DjiCameraClient dji = djiClients.get(device.address);
            if (dji != null) {
                options.add(new DeviceDialogs.TextOption(device.name, dji.getState().name()));
                if (dji.getState() != DjiCameraClient.State.READY) {
                    options.add(DeviceDialogs.ActionOption.primary(context.getString(R.string.j2_connect), () -> dji.connect(device.address)));
                } else {
                    options.add(DeviceDialogs.ActionOption.primary(context.getString(dji.isRecording() ? R.string.j2_stop_recording : R.string.j2_start_recording), dji::toggleRecording));
                }
            }
            if (device.type == DeviceStore.DeviceType.DMD_POWERBOX && powerBox != null) {
                // The outputs and idle switch live while the box is linked; each profile's set any time.
                PowerBoxClient box = powerBox;
                for (int n = 1; n <= 6; n++) {
                    int output = n;
                    options.add(new DeviceDialogs.ToggleOption(box.getSwitchName(output), box.getSwitchState(output),
                            on -> box.toggleSwitch(output), box.isConnected()));
                }
                options.add(new DeviceDialogs.ToggleOption(context.getString(R.string.j2_idle), box.idleState, on -> box.toggleIdle(), box.isConnected()));
                for (int slot = 1; slot <= 2; slot++) {
                    int profile = slot;
                    options.add(DeviceDialogs.ActionOption.secondary(context.getString(R.string.j2_powerbox_profile, profile), () -> showPowerBoxProfile(box, profile)));
                }
            }
            if (device.type == DeviceStore.DeviceType.REMOTE_CONTROLLER) {
                // The remote's keys, its menu's actions, and the test tone.
                options.add(DeviceDialogs.ActionOption.primary(context.getString(R.string.j2_remote_keys), () -> showRemoteKeys(device)));
                options.add(DeviceDialogs.ActionOption.secondary(context.getString(R.string.j2_remote_menu_actions), this::showRemoteMenuActions));
                options.add(new DeviceDialogs.ToggleOption(context.getString(R.string.j2_test_tone), testTone.running, on -> {
                    if (on) testTone.start(); else testTone.stop();
                }));
            }
            if (kindOf(device) == DeviceRowOrder.DeviceKind.CAMERAS || device.type == DeviceStore.DeviceType.DMD_POWERBOX) {
                options.add(new DeviceDialogs.ToggleOption(context.getString(R.string.j2_auto_connect),
                        AutoConnectPrefs.isAutoConnectEnabled(context, device.name),
                        on -> AutoConnectPrefs.setAutoConnectEnabled(context, device.name, on)));
            }
            options.add(DeviceDialogs.ActionOption.secondary(context.getString(R.string.j2_rename), () -> askRename(device)));
            options.add(DeviceDialogs.ActionOption.colored(context.getString(R.string.j2_remove), () ->
                    DeviceDialogs.showConfirmDialog(context, device.name, context.getString(R.string.j2_remove_question, device.name),
                            context.getString(R.string.j2_remove), true, () -> remove(device))));
            return options;
        });
    }

    /**
     * Each action the remote can take with the key bound to it; choosing one waits for
     * the next key of the remote. A double tap of a long-press key can do its long press, and the
     * touch-lock key's long press can go back to the locations instead.
     */
    public void showRemoteKeys(DeviceStore.SavedDevice device) {
        RemoteKeymap keymap = new RemoteKeymap(context, device.name);
        DeviceDialogs.showMenu(context, context.getString(R.string.j2_remote_keys), () -> {
            List<DeviceDialogs.MenuOption> options = new ArrayList<>();
            for (RemoteKeymap.KeyAction action : RemoteKeymap.KeyAction.allActions()) {
                if (!keymap.isActionAvailableForRemote(action)) continue;
                options.add(DeviceDialogs.ActionOption.secondary(action.label + ": " + RemoteKeymap.keyCodeLabel(keymap.getKeyCode(action)), () -> {
                    if (onKeyPairing != null) onKeyPairing.accept(keymap, action);
                    DMDApplication.showToast(context.getString(R.string.j2_press_key, action.label));
                }));
            }
            options.add(new DeviceDialogs.ToggleOption(context.getString(R.string.j2_double_tap_menu), keymap.getDoubleTapAction(1) != null,
                    on -> keymap.setDoubleTapAction(1, on ? RemoteKeymap.KeyAction.LONG_PRESS_MENU.prefKey : null)));
            options.add(new DeviceDialogs.ToggleOption(context.getString(R.string.j2_double_tap_cancel), keymap.getDoubleTapAction(2) != null,
                    on -> keymap.setDoubleTapAction(2, on ? RemoteKeymap.KeyAction.LONG_PRESS_CANCEL.prefKey : null)));
            options.add(new DeviceDialogs.ToggleOption(context.getString(R.string.j2_long_press_back),
                    keymap.getLongPressTouchLockAction() == RemoteKeymap.LongPressAction.BACK_LOCATIONS,
                    on -> keymap.setLongPressTouchLockAction(on ? RemoteKeymap.LongPressAction.BACK_LOCATIONS : RemoteKeymap.LongPressAction.TOUCH_LOCK)));
            return options;
        });
    }

    /** The remote menu's actions, each shown or hidden. */
    public void showRemoteMenuActions() {
        QuickActionStore actions = new QuickActionStore(context);
        DeviceDialogs.showMenu(context, context.getString(R.string.j2_remote_menu_actions), () -> {
            List<DeviceDialogs.MenuOption> options = new ArrayList<>();
            for (String key : actions.getVisibleActions()) {
                options.add(new DeviceDialogs.ToggleOption(QuickActionStore.getDisplayLabel(key, context), !actions.isActionHidden(key),
                        on -> actions.setActionHidden(key, !on)));
            }
            return options;
        });
    }

    /** A PowerBox profile: switched to, and the outputs and idle state it sets. */
    public void showPowerBoxProfile(PowerBoxClient box, int slot) {
        DeviceDialogs.showMenu(context, context.getString(R.string.j2_powerbox_profile, slot), () -> {
            List<DeviceDialogs.MenuOption> options = new ArrayList<>();
            options.add(DeviceDialogs.ActionOption.primary(context.getString(R.string.j2_powerbox_use_profile), () -> box.loadProfile(slot)));
            int mask = box.getProfileMask(slot);
            for (int n = 1; n <= 6; n++) {
                int output = n;
                options.add(new DeviceDialogs.ToggleOption(box.getSwitchName(output), (mask & (1 << (output - 1))) != 0,
                        on -> box.setProfileSwitch(slot, output, on)));
            }
            options.add(new DeviceDialogs.ToggleOption(context.getString(R.string.j2_idle), box.getProfileIdle(slot), on -> box.setProfileIdle(slot, on)));
            return options;
        });
    }

    public void askRename(DeviceStore.SavedDevice device) {
        DeviceDialogs.showInputDialog(context, context.getString(R.string.j2_rename), device.name, device.name,
                InputType.TYPE_CLASS_TEXT, name -> {
                    if (store.renameDevice(device.address, name) != null) refresh();
                });
    }

    /** The device leaves the list; its link closes. */
    public void remove(DeviceStore.SavedDevice device) {
        Insta360Client insta = instaClients.remove(device.address);
        if (insta != null) insta.disconnect();
        instaCards.remove(device.address);
        GoProCamera gopro = goPros.remove(device.address);
        if (gopro != null) gopro.disconnect();
        goproCards.remove(device.address);
        DjiCameraClient dji = djiClients.remove(device.address);
        if (dji != null) dji.disconnect();
        if (device.type == DeviceStore.DeviceType.DMD_POWERBOX && powerBox != null) {
            powerBox.disconnect();
            powerBox = null;
        }
        store.removeByAddress(device.address);
        refresh();
    }

    /** The arrows: a kind moves up one row. */
    public void showRowOrderMenu() {
        DeviceRowOrder order = new DeviceRowOrder(context);
        DeviceDialogs.showMenu(context, context.getString(R.string.j2_row_order), () -> {
            List<DeviceDialogs.MenuOption> options = new ArrayList<>();
            for (DeviceRowOrder.DeviceKind kind : order.loadOrder()) {
                options.add(DeviceDialogs.ActionOption.secondary(context.getString(R.string.j2_move_up, context.getString(kind.labelRes)), () -> {
                    order.moveUp(kind);
                    refresh();
                }));
            }
            return options;
        });
    }

    /** The range on a full tank, in the rider's distance unit; a new range is a full tank. */
    public void askTankRange() {
        boolean metric = UnitUtils.getInstance().isMetricDistance();
        double factor = metric ? 1 : 1.609344;
        String current = fuel.hasCapacity() ? String.valueOf(Math.round(fuel.getCapacityKm() / factor)) : null;
        DeviceDialogs.showInputDialog(context, context.getString(R.string.j2_tank_range),
                context.getString(metric ? R.string.j2_tank_range_hint_km : R.string.j2_tank_range_hint_mi), current,
                InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL, text -> {
                    try {
                        fuel.setCapacityKm(Double.parseDouble(text.trim()) * factor);
                    } catch (NumberFormatException e) {
                        // nothing entered: the range stays
                    }
                });
    }

    /** Each item can be marked serviced at the current odometer; each type not yet followed can be added. */
    public void showMaintenanceMenu() {
        DeviceDialogs.showMenu(context, context.getString(ResourceIds2.labelMaintenance), () -> {
            List<DeviceDialogs.MenuOption> options = new ArrayList<>();
            long now = System.currentTimeMillis();
            for (MaintenanceItem item : maintenance.getItems()) {
                options.add(DeviceDialogs.ActionOption.secondary(context.getString(R.string.j2_serviced, MaintenanceText.itemTitle(context, item)),
                        () -> maintenance.updateService(item.id, maintenance.getCurrentKm(), now)));
            }
            for (MaintenanceItem.ItemType type : MaintenanceItem.ItemType.all()) {
                if (maintenance.hasType(type)) continue;
                options.add(DeviceDialogs.ActionOption.primary(context.getString(R.string.j2_add_item, context.getString(MaintenanceText.labelRes(type))),
                        () -> maintenance.addItem(MaintenanceItem.fromType(type, UnitUtils.getInstance().isMetricDistance(), maintenance.getCurrentKm(), now))));
            }
            return options;
        });
    }

    /**
     * The odometer's totals: the fuel range drains by the distance (a new revision, the
     * odometer set by hand, re-anchors it) and the maintenance reminders judge by the total.
     */
    public void onOdometer(double totalKm, long revision) {
        if (fuel != null) fuel.onOdometerUpdate(totalKm, revision);
        if (maintenance != null) maintenance.setCurrentKm(totalKm);
    }

    // ---- the reconnect loop, and the peripheral manager DeviceReconnectReceiver asks for ----

    public static final long RECONNECT_STEP_MS = 5_000L;
    public static final long RECONNECT_MAX_MS = 120_000L;
    /** Per saved address whose link is down: the uptime before which the loop leaves it alone, and the dials made. */
    public final Map<String, Long> reconnectBackoffs = new HashMap<>();
    public final Map<String, Integer> reconnectAttempts = new HashMap<>();
    /** Set while the app is in the background: then only the devices kept alive are dialled. */
    public boolean background;
    public final Runnable reconnectRunnable = this::reconnectPass;

    /**
     * One pass of the loop: each saved camera or PowerBox to keep linked whose link is down is
     * dialled, then left 5 s, 10 s, 20 s ... up to 2 min before its next dial; passes repeat every 5 s
     * while any is down. A link that is up again forgets its count. The OBD dongle keeps its own backoff.
     */
    public void reconnectPass() {
        mainHandler.removeCallbacks(reconnectRunnable);
        Map<String, Runnable> down = linksDown();
        reconnectBackoffs.keySet().retainAll(down.keySet());
        reconnectAttempts.keySet().retainAll(down.keySet());
        long now = SystemClock.uptimeMillis();
        for (Map.Entry<String, Runnable> link : down.entrySet()) {
            Long until = reconnectBackoffs.get(link.getKey());
            if (until != null && now < until) continue;
            int attempts = reconnectAttempts.merge(link.getKey(), 1, Integer::sum);
            reconnectBackoffs.put(link.getKey(), now + Math.min(RECONNECT_MAX_MS, RECONNECT_STEP_MS << Math.min(attempts - 1, 5)));
            link.getValue().run();
        }
        if (!down.isEmpty()) mainHandler.postDelayed(reconnectRunnable, RECONNECT_STEP_MS);
        updateBar();
    }

    /** The saved cameras and PowerBox to keep linked (auto-connect; keep-alive in the background) whose link is not up, each with its dial. */
    public Map<String, Runnable> linksDown() {
        Map<String, Runnable> down = new LinkedHashMap<>();
        for (DeviceStore.SavedDevice device : store.getDevices()) {
            if (!(background ? KeepAlivePrefs.isKeepAliveEnabled(context, device.name)
                    : AutoConnectPrefs.isAutoConnectEnabled(context, device.name))) continue;
            String address = device.address;
            Insta360Client insta = instaClients.get(address);
            GoProCamera gopro = goPros.get(address);
            DjiCameraClient dji = djiClients.get(address);
            if (insta != null && insta.getState() != Insta360Client.ConnectionState.READY) down.put(address, () -> insta.connect(address));
            else if (gopro != null && gopro.getState() != GoProCamera.CameraState.READY) down.put(address, () -> gopro.connect(address));
            else if (dji != null && dji.getState() != DjiCameraClient.State.READY) down.put(address, () -> dji.connect(address));
            else if (device.type == DeviceStore.DeviceType.DMD_POWERBOX && powerBox != null && !powerBox.isConnected())
                down.put(address, () -> powerBox.connect(address));
        }
        return down;
    }

    /** The adapter goes off: the Insta360, DJI and PowerBox links close (the receiver closes the OBD and GoPro links itself). */
    public void closeAll() {
        for (Insta360Client client : instaClients.values()) client.disconnect();
        for (DjiCameraClient client : djiClients.values()) client.disconnect();
        if (powerBox != null) powerBox.disconnect();
    }

    /** A saved device's link dropped: the loop takes it up once its client has seen the drop. */
    public void onAclStateChanged(BluetoothDevice device, boolean connected) {
        if (connected || device == null || store.findByAddress(device.getAddress()) == null) return;
        mainHandler.removeCallbacks(reconnectRunnable);
        mainHandler.postDelayed(reconnectRunnable, RECONNECT_STEP_MS);
    }

    /** A card kept across rebuilds leaves its old row first. */
    public static View detached(View card) {
        if (card.getParent() instanceof LinearLayout) ((LinearLayout) card.getParent()).removeView(card);
        return card;
    }

    /** The Insta360 card: the camera connects at once when its auto-connect setting is on; the
     *  record button records, or wakes and connects the saved camera first. */
    public CameraStatusView instaCard(DeviceStore.SavedDevice device) {
        Insta360Client client = instaClients.get(device.address);
        if (client == null) {
            client = new Insta360Client(context);
            client.setCameraAddress(device.address);
            // The camera's GPS setting: the phone's fixes go to the camera while it records, and
            // its clock is set from them, shifted by the camera's GPS delay.
            client.setGpsEnabled(GpsPrefs.isGpsSendEnabled(context, device.name));
            client.setGpsClockOffset(GpsPrefs.getGpsDelayMs(context, device.name));
            client.setLocationSource(() -> cameraLocation != null ? cameraLocation.getLocation() : null);
            instaClients.put(device.address, client);
        }
        CameraStatusView card = instaCards.get(device.address);
        if (card == null) {
            card = new CameraStatusView(context, client, device.name);
            instaCards.put(device.address, card);
            CameraStatusView shown = card;
            // The client tells some changes from the camera SDK's threads: the card redraws on the main thread,
            // its status the client's last error while one is kept.
            Runnable redraw = () -> mainHandler.post(() -> {
                shown.updateState();
                String error = cameraErrors.get(device.address);
                if (error != null) { shown.statusText.setText(error); shown.statusText.setTextColor(0xFFFF3B30); }
                updateBar();
            });
            client.setListener(new Insta360Client.CameraListener() {
                @Override public void onStateChanged(Insta360Client.ConnectionState state) {
                    if (state == Insta360Client.ConnectionState.READY) cameraErrors.remove(device.address);
                    redraw.run();
                }
                @Override public void onRecordingChanged(boolean recording) { cameraErrors.remove(device.address); redraw.run(); }
                @Override public void onModeChanged(CaptureMode mode) { redraw.run(); }
                @Override public void onBatteryChanged(int percent) { redraw.run(); }
                @Override public void onChargingChanged(boolean charging) { redraw.run(); }
                @Override public void onStorageChanged(long freeSpaceBytes, long totalBytes) { redraw.run(); }
                @Override public void onError(String message) { cameraErrors.put(device.address, message); redraw.run(); }
                @Override public void onDataChanged() { redraw.run(); }
            });
            Insta360Client tapped = client;
            card.setCallback(() -> {
                if (onCameraTap != null) onCameraTap.accept(tapped);
            });
            if (AutoConnectPrefs.isAutoConnectEnabled(context, device.name)) client.connect(device.address);
        } else if (card.getParent() instanceof LinearLayout) {
            ((LinearLayout) card.getParent()).removeView(card);
        }
        return card;
    }

    /** The GoPro card; the camera connects at once when its auto-connect setting is on. */
    public GoproCardView goproCard(DeviceStore.SavedDevice device) {
        GoproCardView card = goproCards.get(device.address);
        if (card != null) {
            if (card.getParent() instanceof LinearLayout) ((LinearLayout) card.getParent()).removeView(card);
            return card;
        }
        GoProCamera camera = new GoProCamera(context);
        camera.setSavedAddress(device.address);
        goPros.put(device.address, camera);
        GoproCardView shown = new GoproCardView(context, camera, device.name);
        shown.setCallback(() -> showDeviceMenu(device));
        goproCards.put(device.address, shown);
        camera.setListener(new GoProCamera.ClientListener() {
            @Override public void onStateChanged(GoProCamera.CameraState state) { shown.refresh(); updateBar(); }
            @Override public void onRecordingChanged(boolean recording) { shown.refresh(); }
            @Override public void onBatteryChanged(int percent) { shown.refresh(); }
            @Override public void onRemainingCapacityChanged(int seconds) { shown.refresh(); }
            @Override public void onModeChanged(GoProCamera.CaptureMode mode) { shown.refresh(); }
            @Override public void onError(String message) { shown.refresh(); }
            @Override public void onUpdated() { shown.refresh(); }
        });
        if (AutoConnectPrefs.isAutoConnectEnabled(context, device.name)) camera.connect(device.address);
        return shown;
    }
}
