package com.melsatra.sdk.camera.core.model.photography

import com.melsatra.sdk.camera.core.model.photography.Exposure.ExposureProgram
import com.melsatra.sdk.common.kotlin.Fraction
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ExposureLinkageRuleTest {

    private val fixedShutter = Fraction(1, 100)

    @Test
    fun programFollowsWhichOfIsoAndShutterAreAutomatic() {
        val auto = Exposure(ExposureProgram.AUTO, 0, Exposure.AUTO_SHUTTER_SPEED)

        assertEquals(ExposureProgram.ISO_PRIORITY, ExposureLinkageRule.onIsoChanged(auto, 400).program)
        assertEquals(ExposureProgram.SHUTTER_PRIORITY, ExposureLinkageRule.onShutterChanged(auto, fixedShutter).program)
        assertEquals(ExposureProgram.MANUAL,
            ExposureLinkageRule.onShutterChanged(Exposure(ExposureProgram.AUTO, 400, Exposure.AUTO_SHUTTER_SPEED), fixedShutter).program)
        // Panorama's ADAPTIVE survives ISO changes; an ISO ceiling turns ISO back to automatic.
        assertEquals(ExposureProgram.ADAPTIVE, ExposureLinkageRule.onIsoChanged(auto.copy(program = ExposureProgram.ADAPTIVE), 400).program)
        assertEquals(Exposure(ExposureProgram.SHUTTER_PRIORITY, 0, fixedShutter),
            ExposureLinkageRule.onIsoTopLimitChanged(Exposure(ExposureProgram.MANUAL, 400, fixedShutter), 800))
    }

    @Test
    fun modeChangesWriteOnlyWhatTheTierAsks() {
        val manual = Exposure(ExposureProgram.MANUAL, 400, fixedShutter)

        assertEquals(ExposureLinkageRule.ModeChange.Unchanged,
            ExposureLinkageRule.onModeChanged(ExposureLinkageTier.DISABLED, manual, 400, ExposureMode.MANUAL))
        assertEquals(ExposureLinkageRule.ModeChange.Write(Exposure(ExposureProgram.AUTO, 0, Exposure.AUTO_SHUTTER_SPEED)),
            ExposureLinkageRule.onModeChanged(ExposureLinkageTier.NEW_FROM_RS, manual, 400, ExposureMode.AUTO))
        assertEquals(ExposureLinkageRule.ModeChange.Write(manual.copy(program = ExposureProgram.FULL_AUTO)),
            ExposureLinkageRule.onModeChanged(ExposureLinkageTier.NEW_FROM_X3, manual, 400, ExposureMode.AUTO))
        assertEquals(ExposureLinkageRule.ModeChange.AdaptiveBlocksManual,
            ExposureLinkageRule.onModeChanged(ExposureLinkageTier.NEW_FROM_X3,
                manual.copy(program = ExposureProgram.ADAPTIVE), 400, ExposureMode.MANUAL))
        // Exposure-first: MANUAL from automatic ISO takes the ISO handed in.
        assertEquals(ExposureLinkageRule.ModeChange.Write(Exposure(ExposureProgram.MANUAL, 200, fixedShutter)),
            ExposureLinkageRule.onModeChanged(ExposureLinkageTier.EXPOSURE_FIRST,
                Exposure(ExposureProgram.FULL_AUTO, 0, fixedShutter), 200, ExposureMode.MANUAL))
    }

    @Test
    fun panoramaSwitchesToAdaptiveAndRestoresTheTiersAutoProgram() {
        val auto = Exposure(ExposureProgram.AUTO, 0, Exposure.AUTO_SHUTTER_SPEED)
        val adaptive = auto.copy(program = ExposureProgram.ADAPTIVE)

        assertEquals(adaptive, ExposureLinkageRule.onPanoExposureChanged(ExposureLinkageTier.DISABLED, auto, true))
        assertNull(ExposureLinkageRule.onPanoExposureChanged(ExposureLinkageTier.DISABLED, adaptive, true))
        assertNull(ExposureLinkageRule.onPanoExposureChanged(ExposureLinkageTier.DISABLED, auto, false))
        assertEquals(ExposureProgram.FULL_AUTO,
            ExposureLinkageRule.onPanoExposureChanged(ExposureLinkageTier.AUTO_M_APART, adaptive, false)!!.program)
        assertEquals(listOf(ExposureMode.AUTO, ExposureMode.MANUAL),
            ExposureLinkageRule.supportedModesOfIq3A(listOf(Iq3AMode.PRO, Iq3AMode.NORMAL, Iq3AMode.PRO)))
    }
}
