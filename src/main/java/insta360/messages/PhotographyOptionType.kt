/*
 * Maps integer photography option codes to enum constants for Wire protobuf encoding and decoding.
 * Each constant stores its wire number in value, and Wire writes that number when encoding.
 * Decoding goes through ADAPTER, whose fromValue override forwards to the companion fromValue, so
 * both paths share one lookup table. Codes run without gaps from 0 to 114, so every value equals
 * the constant's ordinal. Any code outside that range maps to null.
 */
package insta360.messages

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum

/**
 * value is the number sent on the wire and is fixed for each constant. Reordering the constants
 * does not change encoding, but changing a number changes which constant a given code decodes to.
 */
enum class PhotographyOptionType(
    override val value: Int
) : WireEnum {
    /**
     * Under proto3 this zero value is the field default, so a field holding it is normally omitted
     * from the encoded bytes and reads back as this constant.
     */
    PHOTOGRAPHY_OPTION_UNKNOWN(0),
    CHANNEL(1),
    BRIGHTNESS(2),
    CONTRAST(3),
    SATURATION(4),
    HUE(5),
    SHARPNESS(6),
    EXPOSURE_BIAS(7),
    EXPOSURE_MODE(8),
    EXPOSURE_PROG(9),
    EXPOSURE_MANUAL(10),
    AE_METER_MODE(11),
    AE_MANUAL_METER_WEIGHT(12),
    WHITE_BALANCE(13),
    FLICKER(14),
    EV_INDEX(15),
    AUTO_MODE_VIDEO_PARAM(16),
    AUTO_MODE_STILL_PARAM(17),
    VIDEO_GAMMA_MODE(18),
    LONG_EXPOSURE_MANUAL(19),
    STILL_EXPOSURE_OPTIONS(20),
    VIDEO_EXPOSURE_OPTIONS(21),
    PREVIEW_MCTF_ENABLE(22),
    PREVIEW_SPORT_MODE_ENABLE(23),
    VIDEO_ISO_TOP_LIMIT(24),
    RAW_CAPTURE_TYPE(25),
    PHOTOGRAPHY_SELF_TIMER(26),
    AEB_CAPTURE_NUM(27),
    PREVIEW_SPORT_LEVEL(28),
    RECORD_DURAION(29),
    PHOTO_SIZE_ID(30),
    RECORD_RESOLUTION(31),
    PHOTO_GRAPHY_BITRATE(32),
    FOV_TYPE(33),
    FLOWSTATE_BASE_TYPE(34),
    COLOR_MODE(35),
    RES_REC_LIMIT(36),
    ACCELERATE_FREQUENCY(37),
    FOCAL_LENGTH_VALUE(38),
    WHITE_BALANCE_VALUE(39),
    PHOTO_RESOLUTION(40),
    REMAINING_TIME(41),
    DARK_EIS_ENABLE(42),
    FLOWSTATE_LEVEL(43),
    BURST_CAPTURE_NUM(44),
    CACHE_CAPTURE_NUM(45),
    METERING_ENABLE(46),
    TIME_INFO(47),
    PRESET_MODE(48),
    PRESET_SUB_MODE(49),
    PRESET_NAME(50),
    BURST_CAPTURE_TIME(51),
    CACHE_CAPTURE_ENABLE(52),
    ZOOM_SCALE(53),
    MAX_REC_TIME(54),
    FLOWSTATE_LEVEL_BY_CV5(55),
    STARLAPSE_EXPORT_TYPE(56),
    TIMESHIFT_NORMAL_SPEED(57),
    VIDEO_FLOWSTATE_BASE_TYPE(58),
    DOUBLE_ZOOM(59),
    STROBE_RECOMMEND_FPS(60),
    PANO_EXPOSURE_MODE(61),
    VIDEO_SELFIE_MODE(62),
    HDR_SWITCH_STATUS(63),
    LIVE_RTMP_ENABLE_AUTO_BITRATE(64),
    LIVE_RTMP_PREFER_VIDEO_BITRATE(65),
    LIVE_RTMP_PREFER_AUDIO_BITRATE(66),
    LIVE_RTMP_VIDEO_ENCODER(67),
    LIVE_RTMP_AUDIO_ENCODER(68),
    LIVE_RTMP_PLANTFORM(69),
    FLOWSTATE_HORIZON_ENABLE(70),
    PURE_VIDEO_ENHANC_TYPE(71),
    I_LOG_SWITCH(72),
    COLOR_RECOVERY_SWITCH(73),
    RENDER_VLP_EULER(74),
    RENDER_VLP_RES(75),
    RENDER_VLP_FOV(76),
    PHOTO_HDR_TYPE(77),
    RENDER_DISTORTION_CORRECTION(78),
    VIRTUAL_PTZ_MOVEMENT_STATUS(79),
    RENDER_CENTER_POINT(80),
    PTZ_FOV_FACTOR(81),
    TRACKING_RESET(82),
    FACE_OPTIMIZE_MODE(83),
    RENDER_VLP_QUAT(84),
    LIVEPHOTO_MODE(85),
    P3_SWITCH(86),
    P3_EXTEND_PARAM(87),
    MACROLENS_SWITCH(88),
    BEAUTY_SWITCH(89),
    CAPTURE_BEAUTY_PARAM(90),
    GIMBAL_OPTIONS(91),
    GIMBAL_STATUS(92),
    AF_MODE_TYPE(93),
    AF_TRIGGER_PARAMS(94),
    AF_LEN_FOCUS_DISTANCE(95),
    SELFIE_MIRROR_SWITCH(96),
    AUTO_TRACKING_SWITCH(97),
    GIMBAL_PANO_TYPE(98),
    REMAINING_TIME_LIST(99),
    /**
     * Value 100 is an ordinary step in this run. It has no link to PhotoSubMode.PHOTO_NONE, which
     * also uses 100, because each enum has its own code space.
     */
    IQ_3A_MODE(100),
    FOVC_SWITCH(101),
    BLUE_LEVEL(102),
    NOISE_LEVEL(103),
    GAMMA_MODE_LEVEL(104),
    AF_SCENE_CHANGE(105),
    IS_INITIAL_PERSPECTIVE(106),
    TOUCH_AF_SUBSCRIBE(107),
    REBUILD_BEFORE_REC(108),
    ACTIONVIEW_SWITCH(109),
    VERSION_NUMBER(110),
    BORDER_STYLE(111),
    APERTURE_VALUE(112),
    PREVIEW_ORIENTATION(113),
    /**
     * Highest code is 114, so fromValue(115) returns null. A constant added after this needs the
     * next free number and its own branch in fromValue.
     */
    PHOTO_GRAPHY_OPTIONS_TYPE_NUM(114);
    
    companion object {
        /**
         * Wire's EnumAdapter does the varint encoding. Given PROTO_3 and
         * PHOTOGRAPHY_OPTION_UNKNOWN, it knows the default constant, and it relies on fromValue to
         * turn a decoded integer back into a constant.
         */
        @JvmField
        val ADAPTER: ProtoAdapter<PhotographyOptionType> = object : EnumAdapter<PhotographyOptionType>(
            PhotographyOptionType::class,
            Syntax.PROTO_3,
            PHOTOGRAPHY_OPTION_UNKNOWN
        ) {
            // Returning null here marks an unrecognized code, and Wire's EnumAdapter then throws
            // EnumConstantNotFoundException instead of returning a constant.
            override fun fromValue(value: Int): PhotographyOptionType? {
                return PhotographyOptionType.fromValue(value)
            }
        }
        
        /**
         * Looks up a code through explicit when branches, so each branch must repeat the number
         * given in the constructor. If they differ, a constant would encode as one code and decode
         * from another.
         */
        @JvmStatic
        fun fromValue(value: Int): PhotographyOptionType? = when (value) {
            // Example: a decoded 0 yields PHOTOGRAPHY_OPTION_UNKNOWN, the same constant a proto3
            // field takes when its value is absent.
            0 -> PHOTOGRAPHY_OPTION_UNKNOWN
            1 -> CHANNEL
            2 -> BRIGHTNESS
            3 -> CONTRAST
            4 -> SATURATION
            5 -> HUE
            6 -> SHARPNESS
            7 -> EXPOSURE_BIAS
            8 -> EXPOSURE_MODE
            9 -> EXPOSURE_PROG
            10 -> EXPOSURE_MANUAL
            11 -> AE_METER_MODE
            12 -> AE_MANUAL_METER_WEIGHT
            13 -> WHITE_BALANCE
            14 -> FLICKER
            15 -> EV_INDEX
            16 -> AUTO_MODE_VIDEO_PARAM
            17 -> AUTO_MODE_STILL_PARAM
            18 -> VIDEO_GAMMA_MODE
            19 -> LONG_EXPOSURE_MANUAL
            20 -> STILL_EXPOSURE_OPTIONS
            21 -> VIDEO_EXPOSURE_OPTIONS
            22 -> PREVIEW_MCTF_ENABLE
            23 -> PREVIEW_SPORT_MODE_ENABLE
            24 -> VIDEO_ISO_TOP_LIMIT
            25 -> RAW_CAPTURE_TYPE
            26 -> PHOTOGRAPHY_SELF_TIMER
            27 -> AEB_CAPTURE_NUM
            28 -> PREVIEW_SPORT_LEVEL
            29 -> RECORD_DURAION
            30 -> PHOTO_SIZE_ID
            31 -> RECORD_RESOLUTION
            32 -> PHOTO_GRAPHY_BITRATE
            33 -> FOV_TYPE
            34 -> FLOWSTATE_BASE_TYPE
            35 -> COLOR_MODE
            36 -> RES_REC_LIMIT
            37 -> ACCELERATE_FREQUENCY
            38 -> FOCAL_LENGTH_VALUE
            39 -> WHITE_BALANCE_VALUE
            40 -> PHOTO_RESOLUTION
            41 -> REMAINING_TIME
            42 -> DARK_EIS_ENABLE
            43 -> FLOWSTATE_LEVEL
            44 -> BURST_CAPTURE_NUM
            45 -> CACHE_CAPTURE_NUM
            46 -> METERING_ENABLE
            47 -> TIME_INFO
            48 -> PRESET_MODE
            49 -> PRESET_SUB_MODE
            50 -> PRESET_NAME
            51 -> BURST_CAPTURE_TIME
            52 -> CACHE_CAPTURE_ENABLE
            53 -> ZOOM_SCALE
            54 -> MAX_REC_TIME
            // Example: 55 yields FLOWSTATE_LEVEL_BY_CV5, whose constructor value is also 55. Every
            // branch keeps this one-to-one match, so no two codes share a constant.
            55 -> FLOWSTATE_LEVEL_BY_CV5
            56 -> STARLAPSE_EXPORT_TYPE
            57 -> TIMESHIFT_NORMAL_SPEED
            58 -> VIDEO_FLOWSTATE_BASE_TYPE
            59 -> DOUBLE_ZOOM
            60 -> STROBE_RECOMMEND_FPS
            61 -> PANO_EXPOSURE_MODE
            62 -> VIDEO_SELFIE_MODE
            63 -> HDR_SWITCH_STATUS
            64 -> LIVE_RTMP_ENABLE_AUTO_BITRATE
            65 -> LIVE_RTMP_PREFER_VIDEO_BITRATE
            66 -> LIVE_RTMP_PREFER_AUDIO_BITRATE
            67 -> LIVE_RTMP_VIDEO_ENCODER
            68 -> LIVE_RTMP_AUDIO_ENCODER
            69 -> LIVE_RTMP_PLANTFORM
            70 -> FLOWSTATE_HORIZON_ENABLE
            71 -> PURE_VIDEO_ENHANC_TYPE
            72 -> I_LOG_SWITCH
            73 -> COLOR_RECOVERY_SWITCH
            74 -> RENDER_VLP_EULER
            75 -> RENDER_VLP_RES
            76 -> RENDER_VLP_FOV
            77 -> PHOTO_HDR_TYPE
            78 -> RENDER_DISTORTION_CORRECTION
            79 -> VIRTUAL_PTZ_MOVEMENT_STATUS
            80 -> RENDER_CENTER_POINT
            81 -> PTZ_FOV_FACTOR
            82 -> TRACKING_RESET
            83 -> FACE_OPTIMIZE_MODE
            84 -> RENDER_VLP_QUAT
            85 -> LIVEPHOTO_MODE
            86 -> P3_SWITCH
            87 -> P3_EXTEND_PARAM
            88 -> MACROLENS_SWITCH
            89 -> BEAUTY_SWITCH
            90 -> CAPTURE_BEAUTY_PARAM
            91 -> GIMBAL_OPTIONS
            92 -> GIMBAL_STATUS
            93 -> AF_MODE_TYPE
            94 -> AF_TRIGGER_PARAMS
            95 -> AF_LEN_FOCUS_DISTANCE
            96 -> SELFIE_MIRROR_SWITCH
            97 -> AUTO_TRACKING_SWITCH
            98 -> GIMBAL_PANO_TYPE
            99 -> REMAINING_TIME_LIST
            100 -> IQ_3A_MODE
            101 -> FOVC_SWITCH
            102 -> BLUE_LEVEL
            103 -> NOISE_LEVEL
            104 -> GAMMA_MODE_LEVEL
            105 -> AF_SCENE_CHANGE
            106 -> IS_INITIAL_PERSPECTIVE
            107 -> TOUCH_AF_SUBSCRIBE
            108 -> REBUILD_BEFORE_REC
            109 -> ACTIONVIEW_SWITCH
            110 -> VERSION_NUMBER
            111 -> BORDER_STYLE
            112 -> APERTURE_VALUE
            113 -> PREVIEW_ORIENTATION
            // The last branch covers 114. Negative codes and anything above 114 fall to else and
            // return null.
            114 -> PHOTO_GRAPHY_OPTIONS_TYPE_NUM
            else -> null
        }
    }
}
