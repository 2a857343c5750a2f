package com.melsatra.onedriver;

import static org.junit.Assert.assertEquals;

import insta360.messages.MessageCode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InfoTypeMapperTest {

    @Test
    public void mappedCodesGiveTheirInfoTypeAndOthersTheFallback() {
        assertEquals(0x15c, InfoTypeMapper.INSTANCE.infoTypeFromMessageCode(MessageCode.CAMERA_NOTIFICATION_POSTURE_REBUILD_STATE));
        assertEquals(0x125, InfoTypeMapper.INSTANCE.infoTypeFromMessageCode(MessageCode.PHONE_COMMAND_SET_AUDIO_STREAM));
        assertEquals(0x64, InfoTypeMapper.INSTANCE.infoTypeFromMessageCode(MessageCode.PHONE_COMMAND_BEGIN));
    }
}
