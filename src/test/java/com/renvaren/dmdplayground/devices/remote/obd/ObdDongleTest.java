package com.renvaren.dmdplayground.devices.remote.obd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.renvaren.dmdplayground.devices.remote.obd.protocol.DtcReader;
import com.renvaren.dmdplayground.devices.remote.obd.protocol.Elm327Session;
import com.renvaren.dmdplayground.devices.remote.obd.protocol.ObdResponseParser;
import com.renvaren.dmdplayground.devices.remote.obd.protocol.PidDefinition;
import com.renvaren.dmdplayground.devices.remote.obd.protocol.PidTable;
import com.renvaren.dmdplayground.devices.remote.obd.protocol.VehicleProfiles;
import com.renvaren.dmdplayground.devices.remote.obd.transport.ConnectionStateListener.ConnectionState;
import com.renvaren.dmdplayground.devices.remote.obd.transport.DongleTransport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.elm327.Elm327Adapter;

/** An ELM327 adapter dialled over SPP, initialised, its PIDs decoded and its trouble codes read and cleared. */
@RunWith(RobolectricTestRunner.class)
public class ObdDongleTest {

    private DongleTransport transport;

    @After
    public void tearDown() {
        PidTable.setExtraDefinitions(null);
        if (transport != null) transport.close(false);
    }

    private Elm327Session connect(Elm327Adapter adapter) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        BluetoothAdapter bt = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(bt).setEnabled(true);
        transport = new DongleTransport(context);
        transport.dial("00:11:22:33:44:55");
        assertEquals(ConnectionState.INITIALIZING, transport.getState());
        adapter.serve(shadowOf(transport.socket).getOutputStreamSink(), shadowOf(transport.socket).getInputStreamFeeder());
        Elm327Session session = new Elm327Session(transport);
        BlockingQueue<String> init = new ArrayBlockingQueue<>(1);
        session.initialize(false, new Elm327Session.InitListener() {
            @Override public void onInitialized() { init.add("ok"); }
            @Override public void onError(String error) { init.add(error); }
        });
        assertEquals("ok", init.poll(20, TimeUnit.SECONDS));
        assertEquals(ConnectionState.READY, transport.getState());
        return session;
    }

    @Test
    public void readsAndClearsStoredTroubleCodes() throws Exception {
        Elm327Adapter adapter = new Elm327Adapter();
        adapter.troubleCodes.add("P0301");
        adapter.troubleCodes.add("C0035");
        adapter.troubleCodes.add("U0100");
        adapter.troubleCodes.add("B1234");
        DtcReader reader = new DtcReader(connect(adapter));

        BlockingQueue<Object> codes = new ArrayBlockingQueue<>(1);
        DtcReader.DtcListCallback collect = new DtcReader.DtcListCallback() {
            @Override public void onDtcs(List list) { codes.add(list); }
            @Override public void onError(String message) { codes.add(message); }
        };
        reader.readStoredDtcs(collect);
        List<?> read = (List<?>) codes.poll(10, TimeUnit.SECONDS);
        assertEquals(4, read.size());
        DtcReader.DtcCode first = (DtcReader.DtcCode) read.get(0);
        assertEquals("P0301", first.code);
        assertEquals("C0035", ((DtcReader.DtcCode) read.get(1)).code);
        assertEquals(DtcReader.DtcCode.DtcSystem.NETWORK, ((DtcReader.DtcCode) read.get(2)).system);
        assertEquals("B1234", ((DtcReader.DtcCode) read.get(3)).code);

        BlockingQueue<String> cleared = new ArrayBlockingQueue<>(1);
        reader.clearDtcs(new DtcReader.ClearCallback() {
            @Override public void onSuccess() { cleared.add("ok"); }
            @Override public void onError(String message) { cleared.add(message); }
        });
        assertEquals("ok", cleared.poll(10, TimeUnit.SECONDS));
        reader.readStoredDtcs(collect);
        assertTrue(((List<?>) codes.poll(10, TimeUnit.SECONDS)).isEmpty());
    }

    @Test
    public void livePidIsReadAndDecodedFromTheEngine() throws Exception {
        Elm327Adapter adapter = new Elm327Adapter();
        adapter.rpm = 4321;
        Elm327Session session = connect(adapter);
        BlockingQueue<Object> got = new ArrayBlockingQueue<>(1);
        session.sendCommand("010C", 4000, new Elm327Session.ResponseListener() {
            @Override public void onResponse(String response) { got.add(response); }
            @Override public void onError(String error) { got.add(error); }
        });
        String reply = (String) got.poll(10, TimeUnit.SECONDS);
        ObdResponseParser.ParseResult pr = ObdResponseParser.decodeResponse(reply, PidTable.findDefinitionByName("rpm"));
        assertEquals(ObdResponseParser.ResponseStatus.OK, pr.status);
        assertEquals(4321f, PidTable.findDefinitionByName("rpm").decoder.decode(pr.data), 0.5f);
    }

    @Test
    public void pidRepliesDecodeByTheirFormulaOrReportWhyNot() {
        PidDefinition coolant = PidTable.findDefinitionByCode(0x01, 0x05);
        ObdResponseParser.ParseResult ok = ObdResponseParser.decodeResponse("41 05 7B", coolant);
        assertEquals(83f, coolant.decoder.decode(ok.data), 0f);
        PidDefinition evap = PidTable.findDefinitionByName("evap_vapor_pressure");
        assertEquals(-1f, evap.decoder.decode(new int[]{0xFF, 0xFC}), 0f);
        assertEquals(ObdResponseParser.ResponseStatus.NO_DATA, ObdResponseParser.decodeResponse("NO DATA", coolant).status);
        assertEquals(ObdResponseParser.ResponseStatus.UNSUPPORTED, ObdResponseParser.decodeResponse("7F 01 12", coolant).status);
        assertEquals(ObdResponseParser.ResponseStatus.INCOMPLETE, ObdResponseParser.decodeResponse("41 0C 1A", PidTable.findDefinitionByName("rpm")).status);
        assertEquals(ObdResponseParser.ResponseStatus.ERROR, ObdResponseParser.decodeResponse("UNABLE TO CONNECT", coolant).status);
    }

    @Test
    public void vehiclePresetAddsItsPidsBehindTheBuiltIns() {
        assertNull(PidTable.findDefinitionByName("honda_dct"));
        VehicleProfiles.VehicleProfile honda = VehicleProfiles.buildHondaProfile();
        PidTable.setExtraDefinitions(honda);
        assertEquals("honda_dct", PidTable.findDefinitionByName("honda_dct").key);
        assertEquals(PidTable.definitions.size() + honda.pids.size(), PidTable.getAllDefinitions().size());
        // a built-in key still wins over an extra one
        assertEquals(0x0C, PidTable.findDefinitionByName("rpm").pid);
    }
}
