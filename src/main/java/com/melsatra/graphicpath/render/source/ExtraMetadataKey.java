/*
 * Holds the string keys that name extra metadata entries, as public static final String constants
 * covering file info, gyro, offsets, stitching, HDR, file groups and scene info. Each constant's
 * literal value is the key text itself. Several values do not spell out the constant's name, so
 * the value, not the name, is what identifies an entry. Because every field is a compile-time
 * constant, Java inlines these values into any class that reads them, so a changed value reaches
 * those classes only after they are recompiled.
 */
package com.melsatra.graphicpath.render.source;

/**
 * 额外的元数据的 Key
 */
public class ExtraMetadataKey {

    // 文件大小
    public static final String kFileSize = "file_size";

    // 文件总帧数
    public static final String kTotalFrames = "total_frames";

    /**
     * Base offset key; the versioned keys offset_v2, offset_v3 and offset_v6 further down are
     * separate strings, not aliases of this one.
     */
    public static final String kOffset = "offset";

    // 相机 IP
    public static final String kIp = "ip";

    public static final String kTimeScale = "time_scale";

    /**
     * Separate from file_total_time_ms below; this key's text names no unit, so the two must not
     * be treated as one entry.
     */
    public static final String kTotalTime = "total_time";

    public static final String kCreationTime = "creation_time";

    public static final String kSerialNumber = "serial_number";

    // 镜头附件类型
    public static final String kLensAccessoryType = "lens_accessory_type";

    // 第一帧时间戳
    public static final String kFirstFrameTimestamp = "first_frame_timestamp";

    /**
     * Key text drops the word Named and is video_color_space.
     */
    public static final String kVideoNamedColorSpace = "video_color_space";

    /**
     * Key text is gyro_type, without the word device.
     */
    public static final String kGyroDeviceType = "gyro_type";

    public static final String kEuler = "euler";

    /**
     * Word order in the value is euler_enable, the reverse of the constant name, and it is a
     * different key from euler just above.
     */
    public static final String kEnableEuler = "euler_enable";

    public static final String kCaptureDistance = "capture_distance"; // 拍摄距离

    public static final String kLogoType = "logo_type";

    public static final String kCaptureDimension = "capture_dimension";

    public static final String kUavCameraMode = "uav_camera_mode";

    // Evmap 档位
    public static final String kEvmapLevel = "evmap_level";

    public static final String kExpectedPanoRatio = "expected_pano_ratio";

    // 是否为自拍
    public static final String kIsSelfie = "is_selfie";

    public static final String kAeFlickerType = "aeflicker_type";

    public static final String kGyroFilterType = "gyro_filter_type";

    // 陀螺仪延迟时间
    public static final String kGyroDelayTime = "gyro_delay_time";

    // 相机姿态
    public static final String kCameraPosture = "cam_posture";

    public static final String kCameraType = "camera_type";

    public static final String kExternFilter = "extern_filter";

    public static final String kTakeoverInfo = "takeover_info";

    public static final String kSceneType = "scene_type";

    public static final String kFilter = "filter";

    public static final String kLutFilter = "lut_filter";

    public static final String kPresetType = "preset_type";

    public static final String kHighLightSource = "high_light_source";

    /**
     * Key text is the short form befilter, not a spelled-out beautify filter.
     */
    public static final String kBeautifyFilter = "befilter";

    /**
     * Value is camelCase focusSensor rather than snake_case; Java string comparison is
     * case-sensitive, so the capital S is part of the key.
     */
    public static final String kFocusSensor = "focusSensor";

    // BigBoom
    public static final String kBigboomTracks = "bigboom_tracks";

    public static final String kStreamType = "stream_type";

    // 电池类型
    public static final String kBatteryType = "battery_type";

    /**
     * The capital A in blend_Angle is part of the key, so an all-lowercase spelling would be a
     * different string.
     */
    public static final String kBlendAngle = "blend_Angle";

    /**
     * Another camelCase value, expectOutputType, with no underscores.
     */
    public static final String kExpectOutputType = "expectOutputType";

    public static final String kEditVersion = "edit_version";

    public static final String kTimelapseStorageType = "timelaps_storage_type";

    // 水印类型
    public static final String kWaterMarkType = "water_mark_type";

    public static final String kFileType = "file_type";

    public static final String kAudioMode = "audio_mode";

    public static final String kDewarpType = "dewarp_type";

    public static final String kResolutionType = "resolution_type";

    /**
     * Unlike total_time, this key names its unit in the text.
     */
    public static final String kFileTotalTimeMs = "file_total_time_ms";

    /**
     * Value uses a b prefix and camelCase, the same form as bContinueRecord, bPausedRecord and
     * bInsideEditorExport further down.
     */
    public static final String kBFavorite = "bFavorite";

    public static final String kIsDewarp = "is_dewarp";

    public static final String kAIGCToken = "aigc_token";

    public static final String kIsAIGC = "is_aigc";

    // 旋转角度
    public static final String kFileRotate = "file_rotate";

    /**
     * Pairs with offset; original_offset_v2, original_offset_v3, original_offset_v6 and
     * original_offset_3d below are each separate keys.
     */
    public static final String kOriginalOffset = "original_offset";

    public static final String kImageTranslate = "image_translate";

    /**
     * The value starts with a capital I, so it differs from an all-lowercase is_cutting_thumbnail.
     */
    public static final String kIsCuttingThumbnail = "Is_Cutting_Thumbnail";

    // 拼接模式信息
    public static final String kImageStitchType = "image_stitch_type";
    /**
     * Stitch type for the thumbnail, kept apart from image_stitch_type on the line above.
     */
    public static final String kThunmbnailStitchType = "thumbnail_stitch_type";

    public static final String kCaptureOffsetVersion = "capture_offset_version";

    public static final String kMainVideoBitDepth = "main_video_bitdepth";

    public static final String kCloudVideoType = "cloud_video_type";

    /**
     * Key text carries no capture prefix.
     */
    public static final String kCaptureFilpType = "filp_type";

    public static final String kFileExpectFps = "file_expect_fps";

    public static final String kFileExpectBitrate = "file_expect_bitrate";

    public static final String kFileSceneInfoSelectFrameNum = "file_scene_info_select_frame_num";

    public static final String kAeState = "ae_state";

    public static final String kIsPreRecord = "is_pre_record";

    // 在哪一个文件组中
    public static final String kFileGroupInfoIdentify = "file_group_info_identify";

    // 在文件组中的下标
    public static final String kFileGroupInfoIndex = "file_group_info_index";

    public static final String kFolderInfoIdentify = "folder_info_identify";

    public static final String kFolderInfoIndex = "folder_info_index";

    public static final String kFileSplitType = "file_split_type";

    public static final String kFolderType = "folder_type";

    public static final String kFolderInfoMaxNum = "folder_info_max_num";

    public static final String kFirstGpsTimestamp = "first_gps_timestamp";

    // 陀螺仪校准模式
    public static final String kGyroCalibrateMode = "gyro_calibrate_mode";

    // GPS
    public static final String kGps = "gps";

    public static final String kBContinueRecord = "bContinueRecord";

    public static final String kBPausedRecord = "bPausedRecord";

    public static final String kBInsideEditorExport = "bInsideEditorExport";

    // photo rot
    public static final String kPhotoRot = "photo_rot";

    /**
     * orientation and screen_orientation are two independent keys.
     */
    public static final String kOrientation = "orientation";

    public static final String kScreenOrientation = "screen_orientation";

    /**
     * Two related keys, one for whether beauty capture is supported and one for whether its mode
     * is on.
     */
    public static final String kIsCaptureBeautySupport = "is_capture_beauty_support";
    public static final String kIsCaptureBeautyModeOn = "is_capture_beauty_mode_on";

    public static final String kCaptureRecommendStitchType = "capture_recommend_stitch_type";

    public static final String kGpsSources = "gps_sources";

    public static final String kCaptureFov = "capture_fov";

    public static final String kCaptureFovType = "capture_fov_type";

    public static final String kTimelapseInterval = "timelapse_interval";

    /**
     * A separate key from timelapse_interval above; the two values differ only by the _ms suffix.
     */
    public static final String kTimelapseIntervalMs = "timelapse_interval_ms";

    /**
     * Value is trim_start; the Ms unit in the constant name does not appear in the key text, and
     * the same holds for trim_end below.
     */
    public static final String kTrimStartTimeMs = "trim_start";

    public static final String kTrimEndTimeMs = "trim_end";

    public static final String kAdjustFilters = "adjust_filters";

    public static final String kFileCategory = "file_category";

    public static final String kHdrIdentifier = "hdr_identifier";

    public static final String kTriggerSource = "trigger_source";

    public static final String kSharpenState = "sharpen_state";

    public static final String kGammaMode = "gamma_mode";

    public static final String kSweepTime = "sweep_time";

    public static final String kExportTime = "export_time";

    public static final String kHdrState = "hdr_state";

    public static final String kHdrProcessType = "hdr_process_type";

    /**
     * remove_purple_fringing and rm_purple on the next constant are two different strings, and
     * neither aliases the other.
     */
    public static final String kRemovePurpleFringing = "remove_purple_fringing";

    public static final String kRemovePurple = "rm_purple";

    public static final String kRawCaptureType = "raw_capture_type";

    public static final String kRepairedType = "repaired_type";

    public static final String kCloudVideoInfo = "cloud_video_info";

    public static final String kDirectionLockType = "direction_lock_type";

    // AI 开关识别状态
    public static final String kAISwitchState = "ai_switch_state";

    /**
     * Key text drops the file prefix and is sub_media_type.
     */
    public static final String kFileSubMediaType = "sub_media_type";

    public static final String kWindowCropInfo = "window_crop_info";

    public static final String kThumbnailType = "thumbnail_type";

    //冷却壳相关属性信息
    public static final String kCoolingShellSelectedState = "cooling_shell_selected_state";

    public static final String kCoolingShellAlgoState = "cooling_shell_algo_state";

    /**
     * Versioned offsets: offset_v2 and offset_v6 and their original_ counterparts here, plus the
     * v3 pair further down, each name an independent entry.
     */
    public static final String kOffsetV2 = "offset_v2";

    public static final String kOriginalOffsetV2 = "original_offset_v2";

    public static final String kOffsetV6 = "offset_v6";

    public static final String kOriginalOffsetV6 = "original_offset_v6";

    public static final String kAudioTrackNum = "audio_track_num";

    public static final String kAudioTrackInfo = "audio_track_info";

    /**
     * Key text omits the word type.
     */
    public static final String kShootingAccessoriesType = "shooting_accessories";

    public static final String kGuardDetectedType = "guard_detected_type";

    public static final String kAFLensInfo = "af_lens_info";

    public static final String kIsAFLens = "is_af_lens";

    public static final String kFileSceneInfoIdentity = "file_scene_info_identity";

    public static final String kFileSceneInfoType = "file_scene_info_type";

    public static final String kFileSceneInfoLiveSceneType = "file_scene_info_live_scene_type";

    public static final String kFileSceneInfoLiveModeType = "file_scene_info_live_mode_type";

    public static final String kFileSceneInfoLiveSdkVersion = "file_scene_info_live_sdk_version";

    public static final String kFileSceneInfoCaptureTimeStamp = "file_scene_info_capture_time_stamp";

    public static final String kCodecType = "codec_type";

    public static final String kEvoStatusId = "evo_status_id";

    public static final String kEvoStatusMode = "evo_status_mode";

    /**
     * The capital P in P3_fake_on is part of the key.
     */
    public static final String kP3FakeOn = "P3_fake_on";

    public static final String kBeautyInfo = "beauty_info";

    public static final String kFwVersion = "fw_version";

    public static final String kOptionalVideoBitDepth = "optional_video_bitdepth";

    public static final String kBHighLightEdited = "bHighLightEidted";

    public static final String kMediaDataRotateAngel = "media_data_rotate_angel";

    public static final String kIsFlowstateOnline = "is_flowstate_online";

    public static final String kOriginalOffset3d = "original_offset_3d";

    /**
     * offset_info_values, offset_info_versions and offset_convert_states are three separate keys,
     * and the last one lacks the info segment.
     */
    public static final String kOffsetInfoValues = "offset_info_values";

    public static final String kOffsetInfoVersions = "offset_info_versions";

    public static final String kOffsetConvertStates = "offset_convert_states";

    public static final String kIsRawGyro = "is_raw_gyro";

    public static final String kThumbnailGyro = "thumbnail_gyro";

    public static final String kThumbnailGyroInfo = "thumbnail_gyro_info";

    public static final String kStreetPhotoHorizCorrection = "street_photo_horizon_correction";

    public static final String kFileDimension = "file_dimension";

    public static final String kOriginalOffsetV3 = "original_offset_v3";

    /**
     * The v3 pair is declared original first, the reverse of the v2 and v6 pairs above.
     */
    public static final String kOffsetV3 = "offset_v3";

    // 编辑的文件时长
    public static final String kFileDurationTailorTime = "file_duration_tailor_time";

    // MCTF状态
    public static final String kMCTFProcessType = "mctf_process_type";

    public static final String kPureShotProcessType = "pureshot_process_type";

    public static final String kReprocessingType = "reprocessing_type";

}
