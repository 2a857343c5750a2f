package com.melsatra.sdk.camera.core.delegate.option

import com.melsatra.sdk.camera.core.model.CameraType
import com.melsatra.sdk.camera.core.model.option.BatteryData
import com.melsatra.sdk.camera.core.model.option.SensorMode
import com.melsatra.sdk.camera.core.model.option.StorageData
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoWriter
import insta360.messages.BatteryInfo
import insta360.messages.CardLocation
import insta360.messages.CardState
import insta360.messages.OptionType
import insta360.messages.Options
import insta360.messages.StorageState
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class OptionMapperTest {

    private val inner = StorageState(card_state = CardState.STOR_CS_PASS, free_space = 5, total_space = 9,
        location = CardLocation.STOR_CL_CAMERA_INNER)
    private val card = StorageState(card_state = CardState.STOR_CS_NOSPACE, total_space = 64, location = CardLocation.STOR_CL_CAMERA_SD)

    @Test
    fun optionsTravelByTheirTypeNumberAndReadBackAsTheSdkModel() {
        val sent = mapOf(
            OptionType.BATTERY_INFO to BatteryInfo(power_type = BatteryInfo.PowerType.ADAPTER_, battery_level = 3, battery_scale = 4),
            OptionType.STORAGE_STATE_LIST to listOf(inner, card),
            OptionType.CAMERA_TYPE to "Insta360 X6",
            OptionType.LOCAL_TIME to 1_700_000_000L,
            OptionType.TIME_ZONE to -18000,
            OptionType.MUTE to true,
            OptionType.SERIAL_NUMBER to null
        )

        val received = OptionMapper.options2Map(OptionMapper.map2Options(sent))

        assertEquals(sent.filterValues { it != null }, received)
        assertEquals(BatteryData(3, 4, true), OptionMapper.optionTransform(OptionType.BATTERY_INFO, received))
        assertEquals(listOf(StorageData(StorageData.FileLocation.INNER, StorageData.State.NORMAL, 5, 9),
            StorageData(StorageData.FileLocation.SD, StorageData.State.NO_SPACE, 0, 64)),
            OptionMapper.optionTransform(OptionType.STORAGE_STATE_LIST, received))
        assertEquals(CameraType.X6, OptionMapper.optionTransform(OptionType.CAMERA_TYPE, received))
        assertNull(OptionMapper.optionTransform(OptionType.SERIAL_NUMBER, received))
        assertEquals(mapOf(OptionType.BATTERY_INFO to sent[OptionType.BATTERY_INFO]),
            OptionMapper.options2Map(listOf(OptionType.BATTERY_INFO, OptionType.UUID), OptionMapper.map2Options(sent)))
    }

    @Test
    fun unknownFieldsAreSkippedAndEnumsAreSetByTheirNumber() {
        val buffer = Buffer()
        val writer = ProtoWriter(buffer)
        ProtoAdapter.STRING.encodeWithTag(writer, OptionType.GPS_TIMEOUT.value, "a type with no known field")
        ProtoAdapter.STRING.encodeWithTag(writer, 9999, "no option at all")
        ProtoAdapter.STRING.encodeWithTag(writer, OptionType.FIRMWAREREVISION.value, "1.2.3")

        assertEquals(mapOf(OptionType.FIRMWAREREVISION to "1.2.3"), OptionMapper.options2Map(Options(buffer.readByteString())))
        assertEquals(mapOf(OptionType.LENS_INDEX to 2), OptionMapper.mapTransform(OptionType.LENS_INDEX, SensorMode.REAR))
    }
}
