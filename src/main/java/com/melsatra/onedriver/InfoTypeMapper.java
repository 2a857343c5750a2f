/*
 * Translates each MessageCode enum constant into an integer info type using one read-only lookup
 * table that is built once when the class initializes. The table is a Kotlin map assembled from
 * key/value pairs made by a small generic helper. The single public lookup method only reads that
 * table, so the shared state is fixed once class loading finishes. Callers reach the lookup
 * through one shared instance, and a code missing from the table yields a fixed fallback number
 * instead of an exception. The mapping runs one way only, because several codes share a value, so
 * an info type cannot be turned back into a unique MessageCode.
 */
package com.melsatra.onedriver;

import insta360.messages.MessageCode;

import java.util.Map;

import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.collections.MapsKt;

/**
 * Keeps no per-instance state: the table and the instance are both static, so the single object
 * exists only so callers can invoke the lookup as INSTANCE.infoTypeFromMessageCode(code), in the
 * style of a Kotlin object declaration.
 */
final public class InfoTypeMapper {


    /**
     * Static fields initialize in textual order, so this instance is created before the table
     * below is built. The constructor is empty, so that order does no harm now, but a constructor
     * that read the table would find the field still null at that moment.
     */
    public static final InfoTypeMapper INSTANCE = new InfoTypeMapper();

    /**
     * Private so that INSTANCE is the only object of this class; keeping it empty keeps the static
     * initialization order above harmless.
     */
    private InfoTypeMapper() {
    }

    /**
     * Keys are MessageCode constants and values are boxed Integers, ranging from 0x00 up to 0x7DD
     * (2013) for the photography-options-change notification. Kotlin's mapOf preserves the listing
     * order when iterating and keeps the value of the last pair when a key repeats. The tracking
     * codes PHONE_COMMAND_OPEN_TRACKING_WITH_RECT, PHONE_COMMAND_CANCEL_TRACKING and
     * PHONE_COMMAND_GET_PTZ_TRACK_STATE each appear twice with the same value, so editing only one
     * of their listings would leave the later one in force. Values need not be unique: three
     * charging-box factory codes all give 0x71 (113). No entry maps to 0x64, the fallback the
     * lookup returns.
     */
    private static final Map<MessageCode, Integer> messageCodeToInfoTypeMap = MapsKt.mapOf(
            pair(MessageCode.CAMERA_NOTIFICATION_FIRMWARE_UPGRADE_COMPLETE, 0x00),
            pair(MessageCode.CAMERA_NOTIFICATION_CAPTURE_AUTO_SPLIT, 0x01),
            pair(MessageCode.CAMERA_NOTIFICATION_BATTERY_UPDATE, 0x02),
            pair(MessageCode.CAMERA_NOTIFICATION_BATTERY_LOW, 0x03),
            pair(MessageCode.CAMERA_NOTIFICATION_CHARGE_BOX_BATTERY_UPDATE, 0xE0),
            pair(MessageCode.CAMERA_NOTIFICATION_SHUTDOWN, 0x04),
            pair(MessageCode.CAMERA_NOTIFICATION_STORAGE_UPDATE, 0x05),
            pair(MessageCode.CAMERA_NOTIFICATION_PHOTOGRAPHY_OPTIONS_CHANGE, 0x7DD),
            pair(MessageCode.CAMERA_NOTIFICATION_STORAGE_FULL, 0x06),
            pair(MessageCode.CAMERA_NOTIFICATION_KEY_PRESSED, 0x07),
            pair(MessageCode.CAMERA_NOTIFICATION_CAPTURE_STOPPED, 0x08),
            pair(MessageCode.CAMERA_NOTIFICATION_TAKE_PICTURE_STATE_UPDATE, 0x09),
            pair(MessageCode.CAMERA_NOTIFICATION_PHONE_INSERT, 0x0B),
            pair(MessageCode.CAMERA_NOTIFICATION_BT_DISCOVER_PERIPHERAL, 0x0C),
            pair(MessageCode.CAMERA_NOTIFICATION_BT_CONNECTED_TO_PERIPHERAL, 0x0D),
            pair(MessageCode.CAMERA_NOTIFICATION_BT_DISCONNECTED_PERIPHERAL, 0x0E),
            pair(MessageCode.CAMERA_NOTIFICATION_CAM_SUBMODE_CHANGE, 0xef),

            pair(MessageCode.PHONE_COMMAND_START_LIVE_STREAM, 0x32),
            pair(MessageCode.PHONE_COMMAND_STOP_LIVE_STREAM, 0x33),
            pair(MessageCode.PHONE_COMMAND__IFRAME_REQUEST, 0xd9),
            pair(MessageCode.PHONE_COMMAND_CANCEL_CAPTURE, 0x34),
            pair(MessageCode.CAMERA_NOTIFICATION_DELETE_FILE_RESULT, 0xf2),
            pair(MessageCode.PHONE_COMMAND_SET_OPTIONS, 0x35),
            pair(MessageCode.PHONE_COMMAND_GET_OPTIONS, 0x36),
            pair(MessageCode.PHONE_COMMAND_SET_PHOTOGRAPHY_OPTIONS, 0x37),

            pair(MessageCode.PHONE_COMMAND_GET_PHOTOGRAPHY_OPTIONS, 0x38),
            pair(MessageCode.PHONE_COMMAND_GET_FILE_EXTRA, 0x39),
            pair(MessageCode.PHONE_COMMAND_DELETE_FILES, 0x3A),
            pair(MessageCode.PHONE_COMMAND_GET_FILE_LIST, 0x3B),
            pair(MessageCode.PHONE_COMMAND_GET_RECORDING_FILE, 0xD3),
            pair(MessageCode.PHONE_COMMAND_GET_FILEINFO_LIST, 0x4C),
            pair(MessageCode.PHONE_COMMAND_GET_EDITINFO_LIST, 0xf7),
            pair(MessageCode.PHONE_COMMAND_SET_FILE_EXTRA, 0x3C),
            pair(MessageCode.PHONE_COMMAND_PREPARE_GET_FILE_PACKAGE, 0xD0),
            pair(MessageCode.PHONE_COMMAND_PREPARE_GET_FILE_SYNC_PACKAGE, 0xE3),
            pair(MessageCode.PHONE_COMMAND_GET_FILE_PACKAGE_FINISH, 0xD1),
            pair(MessageCode.PHONE_COMMAND_GET_FILE_PACKAGE_SYNC_FINISH, 0xE4),
            pair(MessageCode.PHONE_COMMAND_GET_TIMELAPSE_OPTIONS, 0x3D),
            pair(MessageCode.PHONE_COMMAND_SET_TIMELAPSE_OPTIONS, 0x3E),
            pair(MessageCode.PHONE_COMMAND_ERASE_SD_CARD, 0x40),
            pair(MessageCode.PHONE_COMMAND_CALIBRATE_GYRO, 0x41),
            pair(MessageCode.PHONE_COMMAND_GET_MINI_THUMBNAIL, 0x42),
            pair(MessageCode.PHONE_COMMAND_TEST_SD_CARD_SPEED, 0x43),
            pair(MessageCode.PHONE_COMMAND_REBOOT_CAMERA, 0x44),
            pair(MessageCode.PHONE_COMMAND_OPEN_CAMERA_WIFI, 0x45),
            pair(MessageCode.PHONE_COMMAND_CLOSE_CAMERA_WIFI, 0x46),
            pair(MessageCode.PHONE_COMMAND_RESET_WIFI, 0x12D),
            pair(MessageCode.PHONE_COMMAND_SET_WIFI_SEIZE_ENABLE, 0xD2),
            pair(MessageCode.PHONE_COMMAND_SET_WIFI_CONNECTION_INFO, 0xDA),
            pair(MessageCode.PHONE_COMMAND_GET_WIFI_CONNECTION_INFO, 0xDB),
            pair(MessageCode.PHONE_COMMAND_SET_AVAILABLE_WIFI, 0xf0),
            pair(MessageCode.PHONE_COMMAND_GET_CONNECTED_BT_PERIPHERALS, 0x47),
            pair(MessageCode.PHONE_COMMAND_GET_CURRENT_CAPTURE_STATUS, 0x48),
            pair(MessageCode.PHONE_COMMAND_SCAN_BT_PERIPHERAL, 0x49),
            pair(MessageCode.PHONE_COMMAND_CONNECT_TO_BT_PERIPHERAL, 0x4A),
            pair(MessageCode.PHONE_COMMAND_DISCONNECT_BT_PERIPHERAL, 0x4B),
            pair(MessageCode.CAMERA_NOTIFICATION_CURRENT_CAPTURE_STATUS, 0x4D),
            pair(MessageCode.PHONE_COMMAND_CHECK_AUTHORIZATION, 0x4E),
            pair(MessageCode.PHONE_COMMAND_CANCEL_AUTHORIZATION, 0x4F),
            pair(MessageCode.PHONE_COMMAND_REQUEST_AUTHORIZATION, 0xD4),
            pair(MessageCode.PHONE_COMMAND_CANCEL_REQUEST_AUTHORIZATION, 0xD5),
            pair(MessageCode.CAMERA_NOTIFICATION_AUTHORIZATION_RESULT, 0x50),
            pair(MessageCode.PHONE_COMMAND_OPEN_OLED, 0x52),
            pair(MessageCode.PHONE_COMMAND_CLOSE_OLED, 0x53),
            pair(MessageCode.PHONE_COMMAND_UPLOAD_GPS, 0x54),
            pair(MessageCode.PHONE_COMMAND_GET_GYRO, 0x55),
            pair(MessageCode.CAMERA_NOTIFICATION_TIMELAPSE_STATUS_UPDATE, 0x51),
            pair(MessageCode.PHONE_COMMAND_GET_IPERF_AVERAGE, 0x56),
            pair(MessageCode.PHONE_COMMAND_OPEN_IPERF, 0x57),
            pair(MessageCode.PHONE_COMMAND_CLOSE_IPERF, 0x58),
            pair(MessageCode.FACTORY_COMMAND_LED_TEST, 0x59),
            pair(MessageCode.FACTORY_COMMAND_MOTOR_TEST, 0x70),
            pair(MessageCode.FACTORY_COMMAND_SPEAKER_TEST, 0x5A),
            pair(MessageCode.FACTORY_COMMAND_WIFI_STATUS_TEST, 0x5B),
            pair(MessageCode.FACTORY_COMMAND_BLUETOOTH_STATUS_TEST, 0x5C),
            pair(MessageCode.PHONE_COMMAND_SET_SYNC_CAPTURE_MODE, 0x5D),
            pair(MessageCode.PHONE_COMMAND_GET_SYNC_CAPTURE_MODE, 0x5E),
            pair(MessageCode.PHONE_COMMAND_SET_STANDBY_MODE, 0x5F),
            pair(MessageCode.PHONE_COMMAND_RESTORE_FACTORY_SETTINGS, 0x83),
            pair(MessageCode.PHONE_COMMAND_SET_CAMERA_LIVE_INFO, 0xf8),
            pair(MessageCode.PHONE_COMMAND_GET_CAMERA_LIVE_INFO, 0xf9),
            pair(MessageCode.PHONE_COMMAND_SET_WIFI_STATE, 0x109),
            pair(MessageCode.PHONE_COMMAND_SET_CLOUD_TAB_SHOW, 0x10a),
            pair(MessageCode.PHONE_COMMAND_PHONE_INFO, 0x10b),
            pair(MessageCode.PHONE_COMMAND_SET_WIFI_MODE, 0xfa),
            pair(MessageCode.PHONE_COMMAND_GET_WIFI_MODE, 0xfb),
            pair(MessageCode.PHONE_COMMAND_GET_WIFI_SCAN_LIST, 0xfc),
            pair(MessageCode.PHONE_COMMAND_GET_CONNECTED_WIFI_LIST, 0xfd),
            pair(MessageCode.PHONE_COMMAND_START_CAMERA_LIVE, 0xfe),
            pair(MessageCode.PHONE_COMMAND_STOP_CAMERA_LIVE, 0xff),

            pair(MessageCode.CAMERA_NOTIFICATION_WIFI_MODE_CHANGE, 0x100),
            pair(MessageCode.CAMERA_NOTIFICATION_CAMERA_LIVE_STATUS, 0x101),
            pair(MessageCode.PHONE_COMMAND_SET_CAMERA_LIVE_PREPARE, 0x113),
            pair(MessageCode.CAMERA_NOTIFICATION_LIVE_ONLINE_STATUS, 0x114),

            pair(MessageCode.CAMERA_NOTIFICATION_SYNC_CAPTURE_MODE_UPDATE, 0x0F),
            pair(MessageCode.CAMERA_NOTIFICATION_BT_REMOTE_VER_UPDATED, 0x11),

            pair(MessageCode.FACTORY_COMMAND_BUTTON_STATUS_TEST, 0x69),
            pair(MessageCode.FACTORY_COMMAND_TP_JIUGONGGE_TEST, 0x65),
            pair(MessageCode.FACTORY_COMMAND_LCD_COLOR_TEST, 0x66),
            pair(MessageCode.FACTORY_COMMAND_USB_SPEED_TEST, 0x67),
            pair(MessageCode.FACTORY_COMMAND_USB_LCD_TP_CLOSE_TEST, 0x68),
            pair(MessageCode.CAMERA_NOTIFICATION_CAM_TEMPERATURE_VALUE, 0x60),

            pair(MessageCode.CAMERA_NOTIFICATION_CAM_WIFI_START, 0xCC),
            pair(MessageCode.CAMERA_NOTIFICATION_CAM_BT_MSG_ANALYZE_FAILED, 0xCD),
            pair(MessageCode.CAMERA_NOTIFICATION_LIVEVIEW_BEGIN_ROTATE, 0xCE),
            pair(MessageCode.CAMERA_NOTIFICATION_UPDATE_LIVE_STREAM_PARAMS, 0xDF),
            pair(MessageCode.CAMERA_NOTIFICATION_EXPOSURE_UPDATE, 0xCF),
            pair(MessageCode.CAMERA_NOTIFICATION_WIFI_SCAN_LIST_CHANGED, 0x102),
            pair(MessageCode.CAMERA_NOTIFICATION_WIFI_STATUS, 0xDC),
            pair(MessageCode.CAMERA_NOTIFICATION_DATA_EXPORT_STATUS, 0xE2),
            pair(MessageCode.CAMERA_NOTIFICATION_FIRMWARE_UPGRADE_STATUS_TOAPP, 0xE1),
            pair(MessageCode.CAMERA_NOTIFICATION_CLOUD_STORAGE_BIND_STATUS, 0x7F),
            pair(MessageCode.CAMERA_NOTIFICATION_APP_CLOUD_UPLOAD_INTERRUPT, 0x81),
            pair(MessageCode.PHONE_COMMAND_SET_KEY_TIME_POINT, 0x61),
            pair(MessageCode.PHONE_COMMAND_SET_FLOWSTATE_ENABLE, 0x62),
            pair(MessageCode.PHONE_COMMAND_GET_FLOWSTATE_ENABLE, 0x63),
            pair(MessageCode.PHONE_COMMAND_SET_ACTIVE_SENSOR, 0xCA),
            pair(MessageCode.PHONE_COMMAND_GET_ACTIVE_SENSOR, 0xCB),
            pair(MessageCode.PHONE_COMMAND_GET_MULTI_PHOTOGRAPHY_OPTIONS, 0xC9),
            pair(MessageCode.PHONE_COMMAND_SET_MULTI_PHOTOGRAPHY_OPTIONS, 0xC8),
            pair(MessageCode.CAMERA_NOTIFICATION_CHARGE_BOX_CONNECT_STATUS,0xD6),
            pair(MessageCode.PHONE_COMMAND_SET_BUTTON_PRESS_PARAM, 0xD7),
            pair(MessageCode.PHONE_COMMAND_GET_BUTTON_PRESS_PARAM, 0xD8),
            pair(MessageCode.PHONE_COMMAND_SET_ACCESS_CAMERA_FILE_STATE,0xDD),
            pair(MessageCode.PHONE_COMMAND_SET_APPID, 0xDE),
            pair(MessageCode.CAMERA_NOTIFICATION_DETECTED_FACE, 0xE5),
            pair (MessageCode. PHONE_COMMAND_DARK_EIS_STATUS, 0xE6),
            pair(MessageCode.CAMERA_NOTIFICATION_DARK_EIS_STATUS, 0xE7),
            pair(MessageCode.PHONE_COMMAND_QUICKREADER_GET_STATUS, 0xF4),
            pair(MessageCode.PHONE_COMMAND_STOP_USBCARD_BACKUP, 0xF3),
            pair (MessageCode. PHONE_COMMAND_NOTIFY_OTA_ERROR, 0xEA),
            pair(MessageCode.PHONE_COMMAND_STOP_TAKE_PICTURE, 0x115),
            pair(MessageCode.CAMERA_NOTIFICATION_SUPPORT_TAKE_PHOTO_ON_REC_STATUS,
                    0xE8),
            pair(MessageCode.PHONE_COMMAND_PAUSE_RECORDING, 0xE9),
            pair(MessageCode.PHONE_COMMAND_GET_P3_STATIC_HDR_PARAMS, 0x112),
            pair(MessageCode.FACTORY_COMMAND_GYROSCOPE_TEST, 0x6F),
            pair(MessageCode.FACTORY_COMMAND_GET_AGEINGTEST_STATUS, 0x6A),
            pair(MessageCode.FACTORY_COMMAND_DEVLINK_TEST, 0x6B),
            pair(MessageCode.FACTORY_COMMAND_VIGNETTE_DATA_SAVE, 0x6C),
            pair(MessageCode.FACTORY_COMMAND_BLC_DATA_SAVE, 0x6D),
            pair(MessageCode.FACTORY_COMMAND_BPC_DATA_SAVE, 0x6E),
            pair(MessageCode.FACTORY_COMMAND_CHARGINGBOX, 0x71),
            pair(MessageCode.FACTORY_COMMAND_CHARGINGBOX_BUTTON_TEST,0x71),
            pair(MessageCode.FACTORY_COMMAND_CHARGINGBOX_HALL_TEST, 0x71),
            pair(MessageCode.FACTORY_COMMAND_SCRIPT_JSON_UPLOAD, 0x72),
            pair(MessageCode.FACTORY_COMMAND_SCRIPT_CMD_UPLOAD, 0x73),
            pair(MessageCode.FACTORY_COMMAND_SCRIPT_REFRESH, 0x74),
            pair(MessageCode.FACTORY_COMMAND_SCRIPT_CMD_RUN, 0x75),
            pair(MessageCode.FACTORY_COMMAND_SET_AAA_FACTORYMODE, 0x76),
            pair(MessageCode.FACTORY_COMMAND_SET_AAA_NORMALMODE, 0x77),
            pair(MessageCode.FACTORY_COMMAND_GET_WHITEBLANCE_STATUS, 0x78),
            pair(MessageCode.FACTORY_COMMAND_GET_SFR_STATUS, 0x79),
            pair(MessageCode.FACTORY_COMMAND_GET_SFR_RESULT, 0x7A),

            pair(MessageCode.CAMERA_NOTIFICATION_NEED_DOWNLOAD_FILE,0xEB),
            pair(MessageCode.PHONE_COMMAND_DOWNLOAD_INFO, 0xEC),
            pair(MessageCode.PHONE_COMMAND_GET_DOWNLOAD_FILE_LIST, 0xED),
            pair(MessageCode.PHONE_COMMAND_ADD_DOWNLOAD_LIST_RESULT_SYNC, 0xEE),

            //intervalrec 间隔录像
            pair(MessageCode.PHONE_COMMAND_GET_INTERVALREC_CFG, 0x11A),
            pair(MessageCode.PHONE_COMMAND_SET_INTERVALREC_CFG, 0x11B),
            pair(MessageCode.PHONE_COMMAND_INTERVALREC_REC_START_STOP, 0x11C),
            pair(MessageCode.PHONE_COMMAND_INTERVALREC_REC_CANCEL_CMD, 0x11D),
            pair(MessageCode.PHONE_COMMAND_GET_INTERVAL_RECORD_STATUS, 0x11E),
            pair(MessageCode.PHONE_COMMAND_GET_INTERVALREC_SCENE_CFG, 0x11F),
            pair(MessageCode.PHONE_COMMAND_GET_INTERVALREC_FEEDBACK_CFG, 0x120),
            pair(MessageCode.PHONE_COMMAND_SET_INTERVALREC_FEEDBACK_CFG, 0x121),
            pair(MessageCode.CAMERA_NOTIFICATION_INTERVAL_REC_INFO, 0x122),
            pair(MessageCode.CAMERA_NOTIFICATION_INTERVAL_REC_RESULT, 0x123),
            pair(MessageCode.CAMERA_NOTIFICATION_USER_TAKEOVER, 0x124),

            //UsbCard
            pair(MessageCode.CAMERA_NOTIFICATION_USBCARD_STATUS, 0xF5),

            pair(MessageCode.CAMERA_NOTIFICATION_FAVORITE_CHANGE_STATUS, 0x103),
            pair(MessageCode.PHONE_COMMAND_SET_FAVORITE, 0x104),

            //Onecloud
            pair(MessageCode.PHONE_COMMAND_GET_CLOUD_STORAGE_UPLOAD_STATUS, 0x7B),
            pair(MessageCode.PHONE_COMMAND_SET_CLOUD_STORAGE_UPLOAD_STATUS, 0x7C),
            pair(MessageCode.PHONE_COMMAND_GET_CLOUD_STORAGE_BIND_STATUS, 0x7D),
            pair(MessageCode.PHONE_COMMAND_SET_CLOUD_STORAGE_BIND_STATUS, 0x7E),
            pair(MessageCode.PHONE_COMMAND_DEL_WIFI_HISTORY_INFO, 0x80),

            //PreRecord
            pair(MessageCode.PHONE_COMMAND_CTRL_PRE_RECORD, 0x106),

            pair(MessageCode.PHONE_COMMAND_SYNCTIME_ACCURATE, 0x107),

            pair(MessageCode.CAMERA_NOTIFICATION_DASH_CAM_INFO, 0x108),

            //Virtual PTZ
            pair(MessageCode.CAMERA_NOTIFICATION_VIRTUAL_PTZ_MOVEMENT_STATUS, 0x10D),
            pair(MessageCode.CAMERA_NOTIFICATION_PTZ_PERSPECTIVE_STATUS, 0x153),
            pair(MessageCode.PHONE_COMMAND_CANCEL_ANGLE_FIXED, 0x154),

            pair(MessageCode.PHONE_COMMAND_OPEN_TRACKING_WITH_RECT,0x13f),
            pair(MessageCode.PHONE_COMMAND_CANCEL_TRACKING, 0x140),
            pair(MessageCode.PHONE_COMMAND_GET_PTZ_TRACK_STATE, 0x13e),

            pair(MessageCode.PHONE_COMMAND_SET_NETWORK_CONFIG_ENABLE, 0x82),
            pair(MessageCode.PHONE_COMMAND_SET_SHUTDOWN, 0x10c),

            pair(MessageCode.PHONE_COMMAND_SWITCH_WIFI_CHANNEL, 0x10e),
            pair(MessageCode.PHONE_COMMAND_GET_WIFI_INTERFERENCE_STATUS, 0x10f),
            pair(MessageCode.CAMERA_NOTIFICATION_WIFI_CHANNEL_SWITCH_RES, 0x110),
            pair(MessageCode.CAMERA_NOTIFICATION_WIFI_INTERFERENCE_STATUS, 0x111),
            pair(MessageCode.CAMERA_NOTIFICATION_WATCH_RES, 0x12E),

            //P2P
            pair(MessageCode.CAMERA_NOTIFICATION_IS_P2P_TRANSMITING, 0x116),

            //livephoto
            pair(MessageCode.CAMERA_NOTIFICATION_LIVEPHOTO_SWITCH_STATUS, 0x117),
            pair(MessageCode.PHONE_COMMAND_SET_CLOUD_PROMPT_INTERVAL, 0x118),
            pair(MessageCode.CAMERA_NOTIFICATION_CLOSE_WIFI,0x119),
            pair(MessageCode.CAMERA_NOTIFICATION_STREET_PHOTO_STATE, 0x12F),
            pair(MessageCode.PHONE_COMMAND_GIMBAL_CONTROL, 0x130),
            pair(MessageCode.CAMERA_NOTIFICATION_GIMBAL_CALIBRATION, 0x131),
            pair(MessageCode.CAMERA_NOTIFICATION_PTZ_STATE, 0x159),

            pair(MessageCode.CAMERA_NOTIFICATION_DETACHABLE_SCREEN_BATTERY_UPDATE,0x132),
            pair(MessageCode.CAMERA_NOTIFICATION_DETACHABLE_SCREEN_CONNECT_STATUS, 0x133),

            //存储位置切换
            pair(MessageCode.PHONE_COMMAND_SET_MAIN_STORAGE, 0x134),
            pair(MessageCode.CAMERA_NOTIFICATION_STORAGE_LOCATION_CHANGE, 0x135),
            pair(MessageCode.PHONE_COMMAND_FORMAT_STORAGE, 0x136),

            //一拖多
            pair(MessageCode.PHONE_COMMAND_SINGLE_HOST_CTRL_INFO,0x137),
            pair(MessageCode.CAMERA_NOTIFICATION_SINGLE_HOST_INFO, 0x138),
            pair(MessageCode.PHONE_COMMAND_RECIPE_SHARE_STATUS, 0x13a),
            pair(MessageCode.CAMERA_NOTIFICATION_RECIPE_SHARE, 0x139),

            // 鉴权
            pair(MessageCode.PHONE_COMMAND_ENCRYPT_CAPABILITY_QUERY, 0x13b),
            pair(MessageCode.PHONE_COMMAND_ENCRYPT_KEY_EXCHANGE,0x13c),

            //PTZ
            pair(MessageCode.CAMERA_NOTIFICATION_PTZ_TRACK_STATE, 0x13d),
            pair(MessageCode.PHONE_COMMAND_GET_PTZ_TRACK_STATE, 0x13e),
            pair(MessageCode.PHONE_COMMAND_OPEN_TRACKING_WITH_RECT,0x13f),
            pair(MessageCode.PHONE_COMMAND_CANCEL_TRACKING, 0x140),

            //Preset
            pair(MessageCode.PHONE_COMMAND_SET_PRESET_COMPOSITION, 0x141),
            pair(MessageCode.PHONE_COMMAND_GET_PRESET_COMPOSITION, 0x142),
            pair(MessageCode.CAMERA_NOTIFICATION_PRESET_COMPOSITION, 0x143),
            pair(MessageCode.PHONE_COMMAND_NOTIFY_PHOTO_SETTING_PAGE, 0x15a),
            pair(MessageCode.CAMERA_NOTIFICATION_AF_SCENE_CHANGE, 0x144),

            pair(MessageCode.CAMERA_NOTIFICATION_TM_TRACKER_EAR_HOOK_WEAR_STATE, 0x156),

            pair(MessageCode.PHONE_COMMAND_GET_FIRMWARE_VERSIONS, 0x145),
            pair(MessageCode.CAMERA_NOTIFICATION_AI_HIGHLIGHT_STATUS, 0x14F),
            pair(MessageCode.PHONE_COMMAND_FEATURE_BLUETOOTHMAC_BIND, 0x14e),
            pair(MessageCode.CAMERA_NOTIFICATION_OFFSET_STATE_UPDATE, 0x152),
            pair(MessageCode.PHONE_COMMAND_SET_AUDIO_STREAM, 0x125),
            pair(MessageCode.PHONE_COMMAND_AI_INTENT, 0x14c),
            pair(MessageCode.PHONE_COMMAND_SET_USER_REGION, 0x157),
            pair(MessageCode.PHONE_COMMAND_SET_ASSISTANT_LANGUAGE, 0x158),
            pair(MessageCode.PHONE_COMMAND_GET_TRANSLATE_CONFIG, 0x151),
            pair(MessageCode.CAMERA_NOTIFICATION_AUDIO_ACTIVITY_STATUS, 0x147),
            pair(MessageCode.CAMERA_NOTIFICATION_DATA_INFO_READY, 0x148),
            pair(MessageCode.PHONE_COMMAND_REQUEST_DATA, 0x149),
            pair(MessageCode.CAMERA_NOTIFICATION_DATA_TRANSPORT, 0x14a),
            pair(MessageCode.PHONE_COMMAND_DATA_TRANSPORT_FEEDBACK, 0x14b),

            pair(MessageCode.CAMERA_NOTIFICATION_AI_QUIT_ASSISTANT, 0x150),
            pair(MessageCode.CAMERA_NOTIFICATION_BLUETOOTH_STATUS, 0x14d),
            pair(MessageCode.CAMERA_NOTIFICATION_AUTO_SWITCH_NIGHT_VIDEO, 0x15b),
            pair(MessageCode.CAMERA_NOTIFICATION_POSTURE_REBUILD_STATE, 0x15c)
    );

    /**
     * Wraps Kotlin's infix `to` function, which Java can only call as TuplesKt.to, so each table
     * row reads as pair(key, value). The type parameters are inferred at each call. An int literal
     * passed as the second argument is autoboxed to Integer, which makes every row a
     * Pair<MessageCode, Integer>, the element type mapOf needs to produce a Map<MessageCode,
     * Integer>.
     */
    private static <A, B> Pair<A, B> pair(A first, B second) {
        // Returns a new Kotlin Pair holding the two arguments in order, first becoming the map key
        // and second its value.
        return TuplesKt.to(first, second);
    }

    // Unmapped codes fall back to info type 100
    public final int infoTypeFromMessageCode(MessageCode messageCode) {
        // The result is kept as an Integer rather than an int because Map.get returns null for a
        // code that has no entry, and unboxing that null directly would throw a
        // NullPointerException. A map lookup also means any MessageCode can be passed in,
        // including constants added to the enum later but not yet listed in the table.
        Integer value = messageCodeToInfoTypeMap.get(messageCode);
        // A found value comes back unchanged; for example, CAMERA_NOTIFICATION_BATTERY_UPDATE
        // gives 0x02 (2) and PHONE_COMMAND_RESET_WIFI gives 0x12D (301). A missing key gives null,
        // which selects 0x64. Because no table entry maps to 0x64, a caller can treat that result
        // as meaning "not in the table" without mistaking it for a real info type, and this only
        // stays true while no row is given 0x64.
        return value != null ? value : 0x64;
    }

}
