package com.melsatra.fmg.command

import com.melsatra.camera.scheduler.CoroutineCommandScheduler
import com.melsatra.fmg.response.model.FmgButtonAbleParams
import com.melsatra.fmg.response.model.FmgModel
import com.melsatra.onecamera.OneDriver
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.camera.StandInCamera

@RunWith(RobolectricTestRunner::class)
class FmgModelCommandTest {

    /** Gimbal control with the gimbal's own numbers: the values read from it go back out unchanged. */
    @Test
    fun controlCommandsCarryTheGimbalsOwnNumbers() = runBlocking {
        val gimbal = StandInCamera()
        val drag = arrayListOf(FmgModel.PtzHandDrag.findByValue(2), FmgModel.PtzHandDrag.findByValue(5))

        CoroutineCommandScheduler().scheduleDirect(OneDriver(gimbal), 0,
            BasketballA2GCmd(FmgModel.PtzBaksetballMode.findByValue(1), FmgModel.PtzBaksetballState.findByValue(3),
                FmgModel.PtzBaksetballTransition.findByValue(0)),
            EnableFmgHandDragCmd(drag),
            InitFmgRecModeCmd(FmgModel.PtzRecMode.findByValue(4)),
            SetFmgButtonDisableCmd(FmgButtonAbleParams(intArrayOf(1, 0, 1))),
            SetAiTrackerStandbyModeCmd(FmgModel.PtzAiTrackerStandbyMode.nativeValueOf(1)))

        assertEquals(listOf("CMD_BASKETBALL_A2G", "CMD_ENABLE_HAND_DRAG", "CMD_REC_MODE", "CMD_BUTTON_DISABLE",
            "CMD_AI_TRACKER_STANDBY_MODE"), gimbal.received.map { it.command })
        assertArrayEquals(byteArrayOf(1, 3, 0), gimbal.received[0].payload)
        assertArrayEquals(byteArrayOf(2, 5), gimbal.received[1].payload)
        assertArrayEquals(byteArrayOf(4), gimbal.received[2].payload)
        assertArrayEquals(byteArrayOf(1, 0, 1), gimbal.received[3].payload)
        assertArrayEquals(byteArrayOf(1), gimbal.received[4].payload)
    }

}
