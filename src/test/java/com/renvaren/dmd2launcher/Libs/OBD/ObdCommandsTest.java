package com.renvaren.dmd2launcher.Libs.OBD;

import static org.junit.Assert.assertEquals;

import com.github.pires.obd.commands.ObdCommand;
import com.github.pires.obd.commands.control.TroubleCodesCommand;
import com.renvaren.dmd2launcher.Libs.OBD.commands.control.OBDLinkVoltage;
import com.renvaren.dmd2launcher.Libs.OBD.commands.control.TimingAdvanceCommand;
import com.renvaren.dmd2launcher.Libs.OBD.commands.fuel.OxygenSensor1;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.PipedInputStream;
import java.io.PipedOutputStream;

import standin.elm327.Elm327Adapter;

/** The project's own OBD commands, read from the stand-in adapter over a serial link. */
@RunWith(RobolectricTestRunner.class)
public class ObdCommandsTest {

    private Elm327Adapter adapter;
    private PipedInputStream fromAdapter;
    private PipedOutputStream toAdapter;

    @Before
    public void connect() throws Exception {
        adapter = new Elm327Adapter();
        PipedInputStream adapterIn = new PipedInputStream();
        toAdapter = new PipedOutputStream(adapterIn);
        fromAdapter = new PipedInputStream(4096);
        adapter.serve(adapterIn, new PipedOutputStream(fromAdapter));
        run(new com.github.pires.obd.commands.protocol.EchoOffCommand());
    }

    private <T extends ObdCommand> T run(T command) throws Exception {
        command.run(fromAdapter, toAdapter);
        return command;
    }

    @Test
    public void decodesTheLocalCommands() throws Exception {
        adapter.timingDegrees = 12.5;
        adapter.voltage = 13.8;
        assertEquals(12.5, run(new TimingAdvanceCommand()).getTimingAdvanceDouble(), 1e-9);
        assertEquals(13.8, run(new OBDLinkVoltage()).getVoltage(), 1e-9);
        // Oxygen sensor 1 voltage: first data byte / 200.
        assertEquals("0.45", run(new OxygenSensor1()).getCalculatedResult());
        assertEquals("Oxygen Sensor 1", new OxygenSensor1().getName());
    }

    @Test
    public void decodesTroubleCodesOverSeveralFrames() throws Exception {
        adapter.troubleCodes.add("P0133");
        adapter.troubleCodes.add("C0035");
        adapter.troubleCodes.add("B1A20");
        adapter.troubleCodes.add("U0100");
        assertEquals("P0133\nC0035\nB1A20\nU0100", run(new TroubleCodesCommand()).getCalculatedResult().trim());
    }
}
