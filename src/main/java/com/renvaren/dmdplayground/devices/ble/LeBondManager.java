package com.renvaren.dmdplayground.devices.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class LeBondManager {

    public interface BondCallback {
        void onFinished(boolean trusted);
    }

    private static final long SCAN_DURATION_MS    = 6000L;
    private static final long RSSI_FLOOR_DBM      = -72;
    private static final int  MAX_CANDIDATES      = 6;
    private static final long PER_CANDIDATE_MS    = 20000L;
    // Bluetooth SIG company identifier of Apple, used to filter manufacturer data in adverts
    private static final int  APPLE_COMPANY_ID    = 76;

    private static final UUID gapServiceUuid   = UUID.fromString("00001800-0000-1000-8000-00805F9B34FB");
    private static final UUID deviceNameUuid   = UUID.fromString("00002A00-0000-1000-8000-00805F9B34FB");

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private volatile boolean running = false;
    private String targetAddress;
    private String expectedName;
    private BondCallback callback;
    private BluetoothGatt gatt;
    private ScanCallback scanCallback;

    private final Map<String, Integer> rssiByAddress = new HashMap<>();
    private final Map<String, BluetoothDevice> devicesByAddress = new HashMap<>();
    private final Map<String, Boolean> connectableByAddress = new HashMap<>();
    private final List<String> candidates = new ArrayList<>();
    private String currentAddress;
    private volatile boolean pairingInFlight = false;
    private boolean pairingWaited = false;
    private volatile boolean identified = false;

    private BroadcastReceiver bondReceiver;

    private final Runnable scanTimeoutTask = this::selectCandidates;
    private final Runnable timeoutTask     = this::onCandidateTimeout;

    public LeBondManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public void start(String address, String expectedGapName, BondCallback cb) {
        if (running) {
            log("already running — ignoring start()");
            return;
        }
        BluetoothAdapter adapter = getBluetoothAdapter();
        if (adapter == null || adapter.getState() != BluetoothAdapter.STATE_ON) {
            log("adapter not ON — cannot LE-bond");
            if (cb != null) {
                cb.onFinished(false);
            }
            return;
        }
        running = true;
        targetAddress = address;
        expectedName = expectedGapName;
        callback = cb;
        identified = false;
        rssiByAddress.clear();
        devicesByAddress.clear();
        connectableByAddress.clear();
        candidates.clear();
        currentAddress = null;
        pairingInFlight = false;

        registerBondReceiver();
        startScan();
    }

    public void stop() {
        finish(false, "stopped by caller");
    }

    public boolean isIdentified() {
        return identified;
    }

    private void log(String msg) {
        Log.i("ANCS", "LeBond: " + msg);
    }

    private BluetoothAdapter getBluetoothAdapter() {
        try {
            BluetoothManager mgr = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            return mgr != null ? mgr.getAdapter() : null;
        } catch (Exception ignored) {
            return null;
        }
    }

    private void startScan() {
        BluetoothAdapter adapter = getBluetoothAdapter();
        BluetoothLeScanner scanner = adapter != null ? adapter.getBluetoothLeScanner() : null;
        if (scanner == null) {
            finish(false, "no LE scanner");
            return;
        }
        scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                if (result == null) {
                    return;
                }
                ScanRecord record = result.getScanRecord();
                if (record == null || record.getManufacturerSpecificData(APPLE_COMPANY_ID) == null) {
                    return;
                }
                BluetoothDevice device = result.getDevice();
                if (device == null) {
                    return;
                }
                String address = device.getAddress();
                if (address == null) {
                    return;
                }
                int rssi = result.getRssi();
                if (rssi < RSSI_FLOOR_DBM) {
                    return;
                }
                if (result.isConnectable()) {
                    connectableByAddress.put(address, Boolean.TRUE);
                }
                Integer previous = rssiByAddress.get(address);
                if (previous == null || rssi > previous) {
                    rssiByAddress.put(address, rssi);
                    devicesByAddress.put(address, device);
                }
            }
        };
        ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build();
        try {
            scanner.startScan(null, settings, scanCallback);
        } catch (Exception e) {
            finish(false, "startScan threw: " + e);
            return;
        }
        log("scanning " + SCAN_DURATION_MS + "ms for Apple adverts >= " + RSSI_FLOOR_DBM + "dBm");
        handler.postDelayed(scanTimeoutTask, SCAN_DURATION_MS);
    }

    private void stopScan() {
        ScanCallback cb = scanCallback;
        if (cb == null) {
            return;
        }
        scanCallback = null;
        try {
            BluetoothAdapter adapter = getBluetoothAdapter();
            BluetoothLeScanner scanner = adapter != null ? adapter.getBluetoothLeScanner() : null;
            if (scanner != null) {
                scanner.stopScan(cb);
            }
        } catch (Exception ignored) {
        }
    }

    private void selectCandidates() {
        stopScan();
        if (!running) {
            return;
        }
        ArrayList<String> sorted = new ArrayList<>(rssiByAddress.keySet());
        // strongest signal first
        Collections.sort(sorted, new Comparator<String>() {
            @Override
            public int compare(String left, String right) {
                Integer leftRssi = rssiByAddress.get(left);
                Integer rightRssi = rssiByAddress.get(right);
                return Integer.compare(rightRssi != null ? rightRssi : -127,
                        leftRssi != null ? leftRssi : -127);
            }
        });
        StringBuilder summary = new StringBuilder();
        for (String address : sorted) {
            if (summary.length() > 0) {
                summary.append(", ");
            }
            summary.append(address).append('@').append(rssiByAddress.get(address));
            summary.append(Boolean.TRUE.equals(connectableByAddress.get(address)) ? "/conn" : "/nonconn");
        }
        log("candidates: " + summary);
        candidates.clear();
        for (String address : sorted) {
            if (!Boolean.TRUE.equals(connectableByAddress.get(address))) {
                continue;
            }
            candidates.add(address);
            if (candidates.size() >= MAX_CANDIDATES) {
                break;
            }
        }
        if (candidates.isEmpty()) {
            finish(false, "no Apple candidates in range");
            return;
        }
        tryNextCandidate();
    }

    private void tryNextCandidate() {
        if (!running) {
            return;
        }
        disconnectGatt();
        pairingInFlight = false;
        pairingWaited = false;
        handler.removeCallbacks(timeoutTask);
        if (candidates.isEmpty()) {
            finish(false, "all candidates exhausted");
            return;
        }
        String address = candidates.remove(0);
        currentAddress = address;
        BluetoothDevice device = devicesByAddress.get(address);
        if (device == null) {
            tryNextCandidate();
            return;
        }
        log("probing " + address + " (rssi " + rssiByAddress.get(address) + ")");
        try {
            gatt = device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
        } catch (Exception e) {
            log("connectGatt threw: " + e);
            gatt = null;
        }
        if (gatt == null) {
            tryNextCandidate();
            return;
        }
        handler.postDelayed(timeoutTask, PER_CANDIDATE_MS);
    }

    private void onCandidateTimeout() {
        if (!running) {
            return;
        }
        // Pairing gets one more window for the prompt to be confirmed; a second timeout moves on.
        if (pairingInFlight && !pairingWaited) {
            pairingWaited = true;
            log("candidate " + currentAddress + " timed out while pairing — waiting on bond state");
            handler.postDelayed(timeoutTask, PER_CANDIDATE_MS);
            return;
        }
        log("candidate " + currentAddress + " timed out");
        tryNextCandidate();
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (!running) {
                return;
            }
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                log("connected to " + currentAddress + " — discovering services");
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (g != null) {
                                g.discoverServices();
                            }
                        } catch (Exception ignored) {
                        }
                    }
                });
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                if (pairingInFlight) {
                    log("link dropped during pairing (status=" + status + ") — waiting on bond state");
                    return;
                }
                log("disconnected from " + currentAddress + " (status=" + status + ")");
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        tryNextCandidate();
                    }
                });
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            if (!running || g == null) {
                return;
            }
            List<BluetoothGattService> services = g.getServices();
            StringBuilder uuids = new StringBuilder();
            if (services != null) {
                for (BluetoothGattService s : services) {
                    if (uuids.length() > 0) {
                        uuids.append(", ");
                    }
                    uuids.append(s.getUuid().toString().substring(0, 8));
                }
            }
            log(currentAddress + " services=" + (services != null ? services.size() : 0)
                    + ": " + uuids);
            BluetoothGattService gap = g.getService(gapServiceUuid);
            BluetoothGattCharacteristic nameChar = null;
            if (gap != null) {
                nameChar = gap.getCharacteristic(deviceNameUuid);
            }
            if (nameChar != null) {
                BluetoothGattCharacteristic target = nameChar;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            g.readCharacteristic(target);
                        } catch (Exception ignored) {
                        }
                    }
                });
                return;
            }
            identifyDevice(g, null);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            if (!running || g == null) {
                return;
            }
            String name = null;
            if (status == BluetoothGatt.GATT_SUCCESS && c != null) {
                try {
                    byte[] raw = c.getValue();
                    if (raw != null && raw.length > 0) {
                        name = new String(raw, StandardCharsets.UTF_8).trim();
                        int nul = name.indexOf('\u0000');
                        if (nul >= 0) {
                            name = name.substring(0, nul);
                        }
                    }
                } catch (Exception ignored) {
                }
            }
            log(currentAddress + " gap-name=" + (name != null ? name : "-")
                    + " (status=" + status + ")");
            identifyDevice(g, name);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g,
                                      BluetoothGattDescriptor descriptor,
                                      int status) {
            log(currentAddress + " subscribe status=" + status + " — pairing should be in flight");
        }
    };

    private void identifyDevice(final BluetoothGatt g, String gapName) {
        String target = expectedName != null ? expectedName.trim() : null;
        String found = gapName != null ? gapName.trim() : null;
        boolean nameMatch = found != null && target != null && found.equalsIgnoreCase(target);
        boolean looksApple = found != null
                && (found.toLowerCase(Locale.US).contains("iphone")
                    || found.toLowerCase(Locale.US).contains("ipad")
                    || found.toLowerCase(Locale.US).contains("ipod"));
        boolean ancsVisible = g.getService(AncsConnection.ancsServiceUuid) != null;
        if (!nameMatch && !looksApple && !ancsVisible) {
            log(currentAddress + " is not our iPhone (name=" + (found != null ? found : "-")
                    + ", no ANCS) — next");
            handler.post(new Runnable() {
                @Override
                public void run() {
                    tryNextCandidate();
                }
            });
            return;
        }
        if (!ancsVisible) {
            log(currentAddress + " name matched (exact=" + nameMatch + ") — ANCS not yet visible, pairing anyway");
        }
        log(currentAddress + " identified (name=" + (found != null ? found : "-")
                + " exact=" + nameMatch + " ancs=" + ancsVisible + ") — LE pairing");
        identified = true;
        pairingInFlight = true;
        verifyAndPair(g);
    }

    private void verifyAndPair(final BluetoothGatt g) {
        BluetoothDevice device = g.getDevice();
        boolean initiated = createBondLe(device);
        if (!initiated) {
            if (device != null && device.getBondState() == BluetoothDevice.BOND_BONDED) {
                finish(false, "the iPhone answered on its bonded address — no LE pairing possible");
                return;
            }
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!running || !pairingInFlight) {
                    return;
                }
                triggerPairing(g);
            }
        }, 6000L);
    }

    private void triggerPairing(final BluetoothGatt g) {
        BluetoothGattService ancs = g.getService(AncsConnection.ancsServiceUuid);
        BluetoothGattCharacteristic notificationSource = null;
        if (ancs != null) {
            notificationSource = ancs.getCharacteristic(AncsConnection.notificationSourceUuid);
        }
        if (notificationSource == null) {
            log("no ANCS characteristic (expected) — bonding over the LE link");
            createBondLe(g.getDevice());
            return;
        }
        final BluetoothGattCharacteristic target = notificationSource;
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    g.setCharacteristicNotification(target, true);
                    BluetoothGattDescriptor cccd = target.getDescriptor(AncsConnection.cccdUuid);
                    if (cccd != null) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            g.writeDescriptor(cccd, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        } else {
                            cccd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                            g.writeDescriptor(cccd);
                        }
                    } else {
                        log("no CCCD — bonding over the LE link instead");
                        createBondLe(g.getDevice());
                    }
                } catch (Exception e) {
                    log("triggerPairing threw: " + e);
                }
            }
        });
    }

    // Uses the hidden createBond(int transport) to force LE transport, falling back to the public API
    private boolean createBondLe(BluetoothDevice device) {
        if (device == null) {
            return false;
        }
        boolean started;
        try {
            Method createBond = device.getClass().getMethod("createBond", int.class);
            Object result = createBond.invoke(device, 2);
            started = Boolean.TRUE.equals(result);
        } catch (Exception e) {
            log("createBond(TRANSPORT_LE) unavailable (" + e + ") — falling back to createBond()");
            try {
                started = device.createBond();
            } catch (Exception ignored) {
                started = false;
            }
        }
        log("createBond over LE started=" + started + " on " + device.getAddress());
        return started;
    }

    private void disconnectGatt() {
        BluetoothGatt g = gatt;
        if (g == null) {
            return;
        }
        gatt = null;
        try {
            g.disconnect();
        } catch (Exception ignored) {
        }
        try {
            g.close();
        } catch (Exception ignored) {
        }
    }

    private void registerBondReceiver() {
        if (bondReceiver != null) {
            return;
        }
        bondReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                if (!running || intent == null) {
                    return;
                }
                if (!BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(intent.getAction())) {
                    return;
                }
                BluetoothDevice device;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE,
                            BluetoothDevice.class);
                } else {
                    device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                }
                if (device == null) {
                    return;
                }
                int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);
                int previous = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, -1);
                if (state == BluetoothDevice.BOND_NONE
                        && previous == BluetoothDevice.BOND_BONDING
                        && pairingInFlight
                        && currentAddress != null
                        && currentAddress.equalsIgnoreCase(device.getAddress())) {
                    finish(false, "the iPhone refused LE pairing on " + device.getAddress());
                    return;
                }
                if (state == BluetoothDevice.BOND_BONDED) {
                    boolean target = targetAddress != null
                            && (targetAddress.equalsIgnoreCase(device.getAddress())
                                || matchesIdentityAddress(device));
                    if (target) {
                        finish(true, "LE bond established with " + device.getAddress());
                    } else {
                        log("bonded the WRONG device (" + device.getAddress()
                                + ") — unbonding and moving on");
                        removeBond(device);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                tryNextCandidate();
                            }
                        });
                    }
                }
            }
        };
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(bondReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(bondReceiver, filter);
        }
    }

    // Compares the target with the device's identity address (hidden API) to handle resolvable private addresses
    private boolean matchesIdentityAddress(BluetoothDevice device) {
        if (targetAddress == null || device == null) {
            return false;
        }
        try {
            Object identity = device.getClass().getMethod("getIdentityAddress").invoke(device);
            return identity instanceof String && targetAddress.equalsIgnoreCase((String) identity);
        } catch (Exception ignored) {
            return false;
        }
    }

    private boolean removeBond(BluetoothDevice device) {
        try {
            Method removeBond = device.getClass().getMethod("removeBond");
            return Boolean.TRUE.equals(removeBond.invoke(device));
        } catch (Exception ignored) {
            return false;
        }
    }

    private void finish(final boolean success, String reason) {
        if (!running) {
            return;
        }
        running = false;
        log("finished success=" + success + " (" + reason + ")");
        handler.removeCallbacks(timeoutTask);
        handler.removeCallbacks(scanTimeoutTask);
        stopScan();
        disconnectGatt();
        if (bondReceiver != null) {
            try {
                context.unregisterReceiver(bondReceiver);
            } catch (Exception ignored) {
            }
            bondReceiver = null;
        }
        final BondCallback finished = callback;
        callback = null;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (finished != null) {
                    finished.onFinished(success);
                }
            }
        });
    }
}
