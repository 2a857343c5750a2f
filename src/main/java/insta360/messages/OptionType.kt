/*
 * Maps camera option identifiers to the integer numbers they carry in protobuf messages, and maps
 * those numbers back. Each constant stores its number in value, which Wire reads through the
 * WireEnum interface when encoding. Decoding goes the other way: ADAPTER hands each incoming
 * number to the companion's fromValue lookup. allTypes gives callers the real options with the two
 * sentinel entries removed. The constructor numbers and the when table in fromValue must list the
 * same pairs, because nothing in the code derives one from the other.
 */
package insta360.messages

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

/**
 * value is the number written to the wire for a constant. Numbers are unique and rise with
 * declaration order, so entries yields the constants in ascending numeric order, and allTypes
 * keeps that order.
 */
enum class OptionType(override val value: Int) : WireEnum {
    /**
     * Zero is the identity value passed to ADAPTER, the one proto3 treats as a field's default. An
     * enum field holding OPTION_UNKNOWN is therefore indistinguishable from one that was never
     * set.
     */
    OPTION_UNKNOWN(0),
    VIDEO_RESOLUTION(1),
    PHOTO_SIZE(2),
    VIDEO_BITRATE(3),
    AUDIO_BITRATE(4),
    AUDIO_SAMPLERATE(5),
    ORIGIN_OFFSET(6),
    CAPTURE_TIME_LIMIT(7),
    GPS_TIMEOUT(8),
    REMAINING_CAPTURE_TIME(9),
    REMAINING_PICTURES(10),
    BATTERY_INFO(11),
    LOCAL_TIME(12),
    TIME_ZONE(13),
    MUTE(14),
    SERIAL_NUMBER(15),
    UUID(16),
    /**
     * No constant has the number 18, so numbering jumps from 17 to 19 here. A decoded 18 finds no
     * branch in fromValue and comes back as null.
     */
    BUTTON_PRESS_OPTIONS(17),
    ACTIVATE_TIME(19),
    STORAGE_STATE(20),
    LENS_INDEX(21),
    MEDIA_OFFSET(22),
    SELF_TIMER(23),
    GYRO_SAMPLE_RATE(24),
    ACC_FULL_SCALE_RANGE(25),
    GYRO_FULL_SCALE_RANGE(26),
    TAKE_RAW_PICTURE(27),
    GAMMA_MODE(28),
    MEDIA_TIME(29),
    FIRMWAREREVISION(30),
    SYS_ADOPTION(31),
    CPU_TYPE(32),
    GYRO_FILTER(33),
    MCTF_ENABLE(34),
    SPORT_MODE_ENABLE(35),
    WIFI_INFO(36),
    WIFI_CHANNEL_LIST(37),
    AUTHORIZATION_ID(38),
    CALIBRATION_OFFSET(39),
    PHOTO_SUB_MODE(40),
    VIDEO_SUB_MODE(41),
    SECOND_STREAM_RES(42),
    WIFI_STATUS(43),
    EVO_STATUS_MODE(44),
    ORIGIN_OFFSET_3D(45),
    MEDIA_OFFSET_3D(46),
    CALIBRATION_OFFSET_3D(47),
    CAMERA_TYPE(48),
    BT_REMOTE_VERSION(49),
    BT_REMOTE_TYPE(50),
    QUALITY_SETTING(51),
    OVERHEAT_PROTECTION(52),
    CALIBRATION_ORIENTATION(53),
    STANDBY_DURATION(54),
    QUICK_CAPTURE_ENABLE(55),
    BT_MAC_ADDR(56),
    TELEVISION_SYSTEM(57),
    SENSOR0_SERIAL_VR360(58),
    SENSOR1_SERIAL_VR360(59),
    SENSOR_SERIAL_VR180(60),
    MOBVOI_LICENSE(61),
    MOBVOI_PUBLIC_KEY(62),
    GYRO_INFO(63),
    SENSOR_ID(64),
    INTERNAL_FLOWSTATE(65),
    VIDEO_ENCODE_TYPE(66),
    SENSOR_INFO(67),
    IS_SELFIE(68),
    ROLLING_SHUTTER_TIME(69),
    GYRO_TIME_STAMP(70),
    VIDEO_FOV(71),
    STILL_FOV(72),
    GYRO_POLYFIT_STATE(73),
    GYRO_CALIBRATE_STATE(74),
    MOBVOI_LICENSE_VERITY_STATE(75),
    FLICKER_GLOBAL(76),
    TEMP_VALUE(77),
    ORIGIN_OFFSET_V2(78),
    ORIGIN_OFFSET_V3(79),
    MEDIA_OFFSET_V2(80),
    MEDIA_OFFSET_V3(81),
    INSTAPANO_FOCUS_SENSOR(82),
    EXPECT_OUTPUT_TYPE(83),
    HW_TYPE(84),
    CHARGEBOX_CONNECTED_STATUS(85),
    BT_CAR_TABLE(86),
    PTZ_CTRL(87),
    CAMERA_LANGUAGE(88),
    HW_BLE_VERSION(89),
    FACTORY_CALIBRATION_STATUS(90),
    MODULE_TYPE(91),
    SFR_CALIBRATION_STATUS(92),
    CAMERA_POSTURE(93),
    FACTORY_MODE_STATUS(94),
    UDISK_MODE(95),
    HW_VERSION(96),
    /**
     * 98 is likewise unassigned: BT_WAKEUP_SW is 97 and the next constant is 99, so decoding 98
     * yields no constant.
     */
    BT_WAKEUP_SW(97),
    FAC_AGEING_STATUS(99),
    RAW10BIT_ENABLE(100),
    SENSOR_TEMP_VALUE(101),
    GYRO_MASETER_HW_STATE(102),
    OFFSET_STATES(103),
    SENSOR_283LensType(104),
    VOICE_CTRL_LANGUAGE(105),
    VOICE_CTRL_ENABLE(106),
    MAIN_MODE(107),
    AUDIO_RECODER_ENABLE(108),
    AUDIO_WNR_TYPE(109),
    OTA_PKG_VERSION(110),
    AUTO_SHUTDOWN_TIME(111),
    APP_LIVE_VIEW_STATUS(112),
    CAMERA_BITRATE_TYPE(113),
    BOX_OTA_PKG_VERSION(114),
    BOX_BT_VERSION(115),
    BOX_VERSION(116),
    GO3_VERSION(117),
    WIFI_WORKING_STATUS(118),
    BUTTON_FOLLOW_OPTION(119),
    LED_SWITCH(120),
    BEEP_SWITCH(121),
    CAMERA_POSTURE_WHEN_CAPTURE_START(122),
    CHARGEBOX_CONNECTED_STATUS_WHEN_CAPTURE_START(123),
    WINDOW_CROP_INFO(124),
    VERTICAL_FLIP_ENABLE(125),
    GYRO_BIAS(126),
    BUTTON_AUTO_FOLLOW(127),
    ASSISTIVE_GRID(128),
    FREEFRAME_GRID(129),
    RC_CONN_INFO(130),
    AUTHORIZATION_CLEAN(131),
    MAIN_VIDEO_ENCODE_TYPE(132),
    DARK_EIS_ENABLE_GLOBAL(133),
    METERING_ENABLE_GLOBAL(134),
    INTERNAL_SPLICING(135),
    IPERF_STATUS(136),
    WIFI_FACTORY(137),
    SHARPNESS_GLOBAL(138),
    LIGHT_REFRESH_RATE(139),
    RF_RSSI(140),
    FINDMY_ENABLE(141),
    FINDMY_TOKEN(142),
    FINDMY_TOKEN_ID(143),
    FINDMY_TOKEN_UUID(144),
    CANCEL_CAPTURE_ENABLE(145),
    CANCEL_CAPTURE_GUIDE_FLAG(146),
    QUICK_READER_MOVING_FLAG(147),
    HAND_CONTROL_ENABLE(148),
    HEAT_SHELL_TYPE(149),
    OFFSET_DETECTED_TYPE(150),
    CHILD_MODE(151),
    HORIZON_INDICATOR_ENABLE(152),
    CAMERA_BT_RSSI(153),
    Q_BUTTON_CUSTOM_ACTION_INFO(154),
    HAS_CRASH(155),
    CLOUD_IS_BUSY_STATUS(156),
    TIME_WATERMARK_SWITCH(157),
    DASHCAM_INFO(158),
    CO_BRANDED_PRODUCT_ID(159),
    PTZ_PANO_SAVE_SWITCH(160),
    CHECK_BIAS_CORRECTED(161),
    RECTIFY_GYRO_BIAS(162),
    USB_STORAGE_PASSWD(163),
    WIRELESS_LINK_NUM(164),
    LIVE_BROADCAST_STATUS(165),
    LONG_BATTERY(166),
    P2P_TRANS_STATUS(167),
    HORIZON_FILP_ENABLE(168),
    LENS_ACCESSORIES_INFO(169),
    MEDIA_OFFSET_V6(170),
    STREET_PHOTO_TYPE(171),
    QC_SINGLE_PRESS_SHOOT_TYPE(172),
    NEED_ADAPTIVE_ROTATION(173),
    MEDIA_OFFSET_V8(174),
    GEOGRAPHIC_TIME_ZONE(175),
    STORAGE_STATE_LIST(176),
    CARD_LOCATION_LAST_UPDATE(177),
    FC_FLIGHT_ID(178),
    ZOOM_SPEED(179),
    DETACHABLE_SCREEN_BATTERY_INFO(180),
    IDLE_ANALYZE_SWITCH_ON(181),
    CAMERA_OFFSETS(182),
    LAST_UPGRADE_SUMMARY(183),
    BLUETOOTH_OPERATE(184),
    APP_WAKEUP_TYPE(185),
    IS_NEED_REBUILD_PIPELINE(186),
    AF_LENS_INFO_OPTION(187),
    SELFIE_FOLLOW_SWITCH(188),
    AI_FEATURE_STATUS_LIST(189),
    AI_FEATURE_SWITCH_CTRL(190),
    BLUETOOTH_CURR_INFO(191),
    BLUETOOTH_MAC_BIND(192),
    UOM_REAL_NAME_STATE(193),
    UOM_ACTIVATE_STATE(194),
    IDLE_ANALYZE_SIGN_AUTHORIZATION(195),
    TM_TRACKER_EAR_HOOK_WEAR_STATE(196),
    BATTERY_PRODUCT_SN(197),
    CONNECTION_STATUS(198),
    AI_PHOTO_QA_ENABLE(199),
    LEFT_BUTTON_OPTIONS(200),
    UOM_UAS_ID(201),
    /**
     * OPTIONS_NUM is 202, one more than the highest other number, 201, and allTypes drops it along
     * with OPTION_UNKNOWN. Any constant added to this list also needs a matching branch in
     * fromValue; otherwise its number encodes correctly but decodes to null.
     */
    OPTIONS_NUM(202)
    ;

    /**
     * Companion members are exposed to Java as static members through JvmField and JvmStatic.
     * allTypes builds a new filtered list on every call, 199 options long: 201 constants minus the
     * two sentinels. The list runs in ascending numeric order from VIDEO_RESOLUTION (1) to
     * UOM_UAS_ID (201), with 18 and 98 absent because no constant carries them.
     */
    companion object {
        // Proto3 adapter; unknown wire values resolve through fromValue
        @JvmField
        val ADAPTER: ProtoAdapter<OptionType> = object : EnumAdapter<OptionType>(
            OptionType::class,
            Syntax.PROTO_3,
            OPTION_UNKNOWN
        ) {
            // Delegates straight to the companion lookup. Wire's EnumAdapter reports a null result
            // as a number with no matching constant instead of substituting the identity value. An
            // unlisted number such as 18 or 500 is therefore never silently read as
            // OPTION_UNKNOWN.
            override fun fromValue(value: Int): OptionType? = OptionType.fromValue(value)
        }

        /**
         * Every option the camera can be asked for, the proto3 default OPTION_UNKNOWN and the
         * OPTIONS_NUM count aside.
         */
        @JvmStatic
        fun allTypes(): List<OptionType> = entries.filter { it != OPTION_UNKNOWN && it != OPTIONS_NUM }

        /**
         * fromValue is the reverse of value. Each listed number returns its constant, and anything
         * else returns null, including negatives, the gaps 18 and 98, and every number above 202.
         * For example, fromValue(19) gives ACTIVATE_TIME, fromValue(202) gives OPTIONS_NUM and
         * fromValue(203) gives null. Callers outside ADAPTER must handle the null themselves.
         */
        @JvmStatic
        fun fromValue(value: Int): OptionType? = when (value) {
            // Zero maps to OPTION_UNKNOWN, so a decoded zero resolves to the proto3 default
            // constant rather than to null.
            0 -> OPTION_UNKNOWN
            1 -> VIDEO_RESOLUTION
            2 -> PHOTO_SIZE
            3 -> VIDEO_BITRATE
            4 -> AUDIO_BITRATE
            5 -> AUDIO_SAMPLERATE
            6 -> ORIGIN_OFFSET
            7 -> CAPTURE_TIME_LIMIT
            8 -> GPS_TIMEOUT
            9 -> REMAINING_CAPTURE_TIME
            10 -> REMAINING_PICTURES
            11 -> BATTERY_INFO
            12 -> LOCAL_TIME
            13 -> TIME_ZONE
            14 -> MUTE
            15 -> SERIAL_NUMBER
            16 -> UUID
            17 -> BUTTON_PRESS_OPTIONS
            // 19 follows 17 directly, matching the enum's missing constant at 18, so 18 reaches
            // the else branch.
            19 -> ACTIVATE_TIME
            20 -> STORAGE_STATE
            21 -> LENS_INDEX
            22 -> MEDIA_OFFSET
            23 -> SELF_TIMER
            24 -> GYRO_SAMPLE_RATE
            25 -> ACC_FULL_SCALE_RANGE
            26 -> GYRO_FULL_SCALE_RANGE
            27 -> TAKE_RAW_PICTURE
            28 -> GAMMA_MODE
            29 -> MEDIA_TIME
            30 -> FIRMWAREREVISION
            31 -> SYS_ADOPTION
            32 -> CPU_TYPE
            33 -> GYRO_FILTER
            34 -> MCTF_ENABLE
            35 -> SPORT_MODE_ENABLE
            36 -> WIFI_INFO
            37 -> WIFI_CHANNEL_LIST
            38 -> AUTHORIZATION_ID
            39 -> CALIBRATION_OFFSET
            40 -> PHOTO_SUB_MODE
            41 -> VIDEO_SUB_MODE
            42 -> SECOND_STREAM_RES
            43 -> WIFI_STATUS
            44 -> EVO_STATUS_MODE
            45 -> ORIGIN_OFFSET_3D
            46 -> MEDIA_OFFSET_3D
            47 -> CALIBRATION_OFFSET_3D
            48 -> CAMERA_TYPE
            49 -> BT_REMOTE_VERSION
            50 -> BT_REMOTE_TYPE
            51 -> QUALITY_SETTING
            52 -> OVERHEAT_PROTECTION
            53 -> CALIBRATION_ORIENTATION
            54 -> STANDBY_DURATION
            55 -> QUICK_CAPTURE_ENABLE
            56 -> BT_MAC_ADDR
            57 -> TELEVISION_SYSTEM
            58 -> SENSOR0_SERIAL_VR360
            59 -> SENSOR1_SERIAL_VR360
            60 -> SENSOR_SERIAL_VR180
            61 -> MOBVOI_LICENSE
            62 -> MOBVOI_PUBLIC_KEY
            63 -> GYRO_INFO
            64 -> SENSOR_ID
            65 -> INTERNAL_FLOWSTATE
            66 -> VIDEO_ENCODE_TYPE
            67 -> SENSOR_INFO
            68 -> IS_SELFIE
            69 -> ROLLING_SHUTTER_TIME
            70 -> GYRO_TIME_STAMP
            71 -> VIDEO_FOV
            72 -> STILL_FOV
            73 -> GYRO_POLYFIT_STATE
            74 -> GYRO_CALIBRATE_STATE
            75 -> MOBVOI_LICENSE_VERITY_STATE
            76 -> FLICKER_GLOBAL
            77 -> TEMP_VALUE
            78 -> ORIGIN_OFFSET_V2
            79 -> ORIGIN_OFFSET_V3
            80 -> MEDIA_OFFSET_V2
            81 -> MEDIA_OFFSET_V3
            82 -> INSTAPANO_FOCUS_SENSOR
            83 -> EXPECT_OUTPUT_TYPE
            84 -> HW_TYPE
            85 -> CHARGEBOX_CONNECTED_STATUS
            86 -> BT_CAR_TABLE
            87 -> PTZ_CTRL
            88 -> CAMERA_LANGUAGE
            89 -> HW_BLE_VERSION
            90 -> FACTORY_CALIBRATION_STATUS
            91 -> MODULE_TYPE
            92 -> SFR_CALIBRATION_STATUS
            93 -> CAMERA_POSTURE
            94 -> FACTORY_MODE_STATUS
            95 -> UDISK_MODE
            96 -> HW_VERSION
            97 -> BT_WAKEUP_SW
            // 99 follows 97, mirroring the enum where 98 has no constant. Keeping the gap here
            // keeps fromValue and value in agreement.
            99 -> FAC_AGEING_STATUS
            100 -> RAW10BIT_ENABLE
            101 -> SENSOR_TEMP_VALUE
            102 -> GYRO_MASETER_HW_STATE
            103 -> OFFSET_STATES
            104 -> SENSOR_283LensType
            105 -> VOICE_CTRL_LANGUAGE
            106 -> VOICE_CTRL_ENABLE
            107 -> MAIN_MODE
            108 -> AUDIO_RECODER_ENABLE
            109 -> AUDIO_WNR_TYPE
            110 -> OTA_PKG_VERSION
            111 -> AUTO_SHUTDOWN_TIME
            112 -> APP_LIVE_VIEW_STATUS
            113 -> CAMERA_BITRATE_TYPE
            114 -> BOX_OTA_PKG_VERSION
            115 -> BOX_BT_VERSION
            116 -> BOX_VERSION
            117 -> GO3_VERSION
            118 -> WIFI_WORKING_STATUS
            119 -> BUTTON_FOLLOW_OPTION
            120 -> LED_SWITCH
            121 -> BEEP_SWITCH
            122 -> CAMERA_POSTURE_WHEN_CAPTURE_START
            123 -> CHARGEBOX_CONNECTED_STATUS_WHEN_CAPTURE_START
            124 -> WINDOW_CROP_INFO
            125 -> VERTICAL_FLIP_ENABLE
            126 -> GYRO_BIAS
            127 -> BUTTON_AUTO_FOLLOW
            128 -> ASSISTIVE_GRID
            129 -> FREEFRAME_GRID
            130 -> RC_CONN_INFO
            131 -> AUTHORIZATION_CLEAN
            132 -> MAIN_VIDEO_ENCODE_TYPE
            133 -> DARK_EIS_ENABLE_GLOBAL
            134 -> METERING_ENABLE_GLOBAL
            135 -> INTERNAL_SPLICING
            136 -> IPERF_STATUS
            137 -> WIFI_FACTORY
            138 -> SHARPNESS_GLOBAL
            139 -> LIGHT_REFRESH_RATE
            140 -> RF_RSSI
            141 -> FINDMY_ENABLE
            142 -> FINDMY_TOKEN
            143 -> FINDMY_TOKEN_ID
            144 -> FINDMY_TOKEN_UUID
            145 -> CANCEL_CAPTURE_ENABLE
            146 -> CANCEL_CAPTURE_GUIDE_FLAG
            147 -> QUICK_READER_MOVING_FLAG
            148 -> HAND_CONTROL_ENABLE
            149 -> HEAT_SHELL_TYPE
            150 -> OFFSET_DETECTED_TYPE
            151 -> CHILD_MODE
            152 -> HORIZON_INDICATOR_ENABLE
            153 -> CAMERA_BT_RSSI
            154 -> Q_BUTTON_CUSTOM_ACTION_INFO
            155 -> HAS_CRASH
            156 -> CLOUD_IS_BUSY_STATUS
            157 -> TIME_WATERMARK_SWITCH
            158 -> DASHCAM_INFO
            159 -> CO_BRANDED_PRODUCT_ID
            160 -> PTZ_PANO_SAVE_SWITCH
            161 -> CHECK_BIAS_CORRECTED
            162 -> RECTIFY_GYRO_BIAS
            163 -> USB_STORAGE_PASSWD
            164 -> WIRELESS_LINK_NUM
            165 -> LIVE_BROADCAST_STATUS
            166 -> LONG_BATTERY
            167 -> P2P_TRANS_STATUS
            168 -> HORIZON_FILP_ENABLE
            169 -> LENS_ACCESSORIES_INFO
            170 -> MEDIA_OFFSET_V6
            171 -> STREET_PHOTO_TYPE
            172 -> QC_SINGLE_PRESS_SHOOT_TYPE
            173 -> NEED_ADAPTIVE_ROTATION
            174 -> MEDIA_OFFSET_V8
            175 -> GEOGRAPHIC_TIME_ZONE
            176 -> STORAGE_STATE_LIST
            177 -> CARD_LOCATION_LAST_UPDATE
            178 -> FC_FLIGHT_ID
            179 -> ZOOM_SPEED
            180 -> DETACHABLE_SCREEN_BATTERY_INFO
            181 -> IDLE_ANALYZE_SWITCH_ON
            182 -> CAMERA_OFFSETS
            183 -> LAST_UPGRADE_SUMMARY
            184 -> BLUETOOTH_OPERATE
            185 -> APP_WAKEUP_TYPE
            186 -> IS_NEED_REBUILD_PIPELINE
            187 -> AF_LENS_INFO_OPTION
            188 -> SELFIE_FOLLOW_SWITCH
            189 -> AI_FEATURE_STATUS_LIST
            190 -> AI_FEATURE_SWITCH_CTRL
            191 -> BLUETOOTH_CURR_INFO
            192 -> BLUETOOTH_MAC_BIND
            193 -> UOM_REAL_NAME_STATE
            194 -> UOM_ACTIVATE_STATE
            195 -> IDLE_ANALYZE_SIGN_AUTHORIZATION
            196 -> TM_TRACKER_EAR_HOOK_WEAR_STATE
            197 -> BATTERY_PRODUCT_SN
            198 -> CONNECTION_STATUS
            199 -> AI_PHOTO_QA_ENABLE
            200 -> LEFT_BUTTON_OPTIONS
            201 -> UOM_UAS_ID
            // 202 resolves to OPTIONS_NUM, so decoding it returns the sentinel rather than null.
            // Code that wants only real options has to exclude it, as allTypes does.
            202 -> OPTIONS_NUM
            else -> null
        }
    }
}
