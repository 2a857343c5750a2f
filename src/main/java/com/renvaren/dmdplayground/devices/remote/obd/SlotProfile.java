package com.renvaren.dmdplayground.devices.remote.obd;

import android.util.Log;

import com.renvaren.dmdplayground.devices.remote.obd.protocol.Elm327Session;
import com.renvaren.dmdplayground.devices.remote.obd.protocol.ObdResponseParser.ResponseStatus;
import com.renvaren.dmdplayground.devices.remote.obd.protocol.PidDefinition;
import com.renvaren.dmdplayground.devices.remote.obd.protocol.PidTable;
import com.renvaren.dmdplayground.devices.remote.obd.protocol.VehicleProfiles;

import java.util.HashSet;
import java.util.Set;

public final class SlotProfile {

    private static final String TAG = "ObdCapabilityScanner";

    /** Base PIDs of the support bitmask blocks, scanned in order. */
    public static final int[] BLOCK_STARTS = {0x00, 0x20, 0x40, 0x60, 0x80, 0xA0, 0xC0};

    public final Elm327Session session;

    public SlotProfile(Elm327Session session) {
        this.session = session;
    }

    /**
     * Callback for capability scan results.
     */
    public interface CapabilityCallback {
        /**
         * Called when the capability scan completes.
         *
         * @param supportedPidNames set of PID names confirmed supported by the dongle/ECU
         */
        void onResult(Set<String> supportedPidNames);
    }

    // ── Public API ────────────────────────────────────────────────

    /**
     * Probes which OBD Mode 01 PIDs the ECU actually supports using the PID Support
     * Bitmask protocol (PID 00/20/40/60/80/A0/C0). Each bitmask response reveals which
     * of the next 32 PIDs are supported. If the last PID in a block is set, the
     * chain continues to the next block.
     */
    public void scanCapabilities(CapabilityCallback callback) {
        // Each scan starts from a fresh set. Results from a previous scan are not merged in.
        Set<String> supported = new HashSet<>();
        scanBlock(0, supported, callback);
    }

    /**
     * Recursively scans each 32-PID block, stopping when a bitmask signals "no more
     * supported PIDs beyond this block" (i.e., its last bit is not set).
     */
    public final void scanBlock(final int blockIndex, final Set<String> supported,
                           final CapabilityCallback callback) {
        // Past the 0xC0 block there is nothing further to request, even if its last bit was set.
        if (blockIndex >= BLOCK_STARTS.length) {
            Log.d(TAG, "Capability scan done: " + supported.size() + " supported PIDs");
            if (callback != null) callback.onResult(supported);
            return;
        }

        final int blockStart = BLOCK_STARTS[blockIndex];
        // The next block is requested only from this callback, so bitmask queries never overlap.
        session.readBitmask(blockStart, new Elm327Session.BitmaskListener() {
            @Override
            public void onBitmask(int[] rawBitmask) {
                // A malformed response also returns false, which ends the scan with what was found
                // so far.
                boolean hasMore = parseBitmask(rawBitmask, blockStart, supported);
                if (hasMore) {
                    // Bit 32 (last PID in this block) was set → ECU supports next block
                    scanBlock(blockIndex + 1, supported, callback);
                } else {
                    // Chain terminates: this block's last bit indicates no further block
                    Log.d(TAG, "Capability scan stopped at block 0x"
                            + Integer.toHexString(blockStart) + " — " + supported.size() + " PIDs found");
                    if (callback != null) callback.onResult(supported);
                }
            }

            @Override
            public void onError(String message) {
                // An error ends the chain. Every path calls onResult exactly once per scan.
                Log.w(TAG, "Bitmask 0x" + Integer.toHexString(blockStart) + " failed: " + message);
                // Return whatever was found so far.
                if (callback != null) callback.onResult(supported);
            }
        });
    }

    /**
     * Parses a 4-byte PID Support Bitmask and adds supported PIDs to the set.
     *
     * @param rawBitmask response bytes [A, B, C, D] from the bitmask command
     * @param blockStart the 0x00, 0x20, etc. base for this group of 32 PIDs
     * @param supported  accumulator for PID names supported by the ECU
     * @return true if the last bit (bit 32, D0) is set — meaning the next bitmask block
     *         should be queried
     */
    public final boolean parseBitmask(int[] rawBitmask, int blockStart, Set<String> supported) {
        // Any response that is not exactly four bytes adds nothing.
        if (rawBitmask == null || rawBitmask.length != 4) return false;

        for (int byteIdx = 0; byteIdx < 4; byteIdx++) {
            int b = rawBitmask[byteIdx];
            for (int bit = 0; bit < 8; bit++) {
                // Bits are read MSB first. For example, with blockStart 0x20, byte B (index 1)
                // under mask 0x40 (bit 1) gives 0x20 + 8 + 1 + 1 = 0x2A.
                if ((b & (0x80 >> bit)) != 0) {
                    int pidCode = blockStart + (byteIdx * 8) + bit + 1;
                    PidDefinition def = PidTable.findDefinitionByCode(
                            0x01, pidCode);
                    // PIDs without a table definition are skipped, so the set holds only keys the
                    // table knows.
                    if (def != null) {
                        supported.add(def.key);
                    }
                }
            }
        }

        // If the last PID in this block (bit 32) is set, the ECU supports another block
        return (rawBitmask[3] & 0x01) != 0;
    }

    /**
     * Queries each PID of the preset once and adds those that answered with a
     * value to {@code supported}.
     *
     * @param preset    the vehicle profile preset to scan
     * @param supported accumulator for PID names that responded successfully
     * @param callback  invoked when all PIDs in the preset have been probed
     */
    public void scanPreset(VehicleProfiles.VehicleProfile preset, Set<String> supported,
                    CapabilityCallback callback) {
        // An empty or null preset reports the set unchanged.
        if (preset == null || preset.pids.isEmpty()) {
            if (callback != null) callback.onResult(supported);
            return;
        }
        probePreset(preset, 0, supported, callback);
    }

    /**
     * Probes a single DID from the preset and continues to the next entry.
     */
    public final void probePreset(final VehicleProfiles.VehicleProfile preset, final int index,
                              final Set<String> supported, final CapabilityCallback callback) {
        if (index >= preset.pids.size()) {
            Log.d(TAG, "Preset '" + preset.name + "' probe complete — "
                    + supported.size() + " PIDs total supported");
            if (callback != null) callback.onResult(supported);
            return;
        }

        final PidDefinition pid = preset.pids.get(index);
        // One DID is probed at a time. Every outcome moves on to the next, so a failing DID never
        // stops the probe.
        session.readPid(pid, new Elm327Session.VoltageListener() {
            @Override
            public void onValue(float displayed, int[] rawBytes) {
                // The set belongs to the caller and is filled in place.
                supported.add(pid.key);
                probePreset(preset, index + 1, supported, callback);
            }

            @Override
            public void onUnsupported(ResponseStatus status) {
                Log.v(TAG, "Preset DID " + pid.getLowercaseCommand()
                        + " not supported: " + status);
                probePreset(preset, index + 1, supported, callback);
            }

            @Override
            public void onError(String message) {
                Log.w(TAG, "Preset DID " + pid.getLowercaseCommand() + " error: " + message);
                probePreset(preset, index + 1, supported, callback);
            }
        });
    }
}
