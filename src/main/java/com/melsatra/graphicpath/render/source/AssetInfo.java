/*
 * Stores the metadata of one media asset in public fields, most of them nullable wrappers in which
 * null means the value was never set. Private typed setters and getters pass a string key through
 * two matching switch statements in set and get, so code that knows only a key can write or read
 * the field; an unknown key is logged and otherwise ignored. Repeated records live in listData,
 * where each item is added empty and then filled. getOffsetInfoList and getBigboomTracks convert
 * two of those lists into objects, and the nested classes at the end hold named integer codes.
 */
package com.melsatra.graphicpath.render.source;

import com.melsatra.insbase.arlog.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Instances hold data and do no validation. Each field can be written directly or through the
 * keyed set method. The Integer fields hold plain numbers, so nothing ties a field to one of the
 * code groups at the end of the class, and a value outside a group's constants is stored
 * unchanged.
 */
public class AssetInfo implements Cloneable {
    /**
     * The wrapper fields, such as Integer, Double and Boolean, start as null, and has() uses that
     * to tell an unset field from a set one. A set field that holds 0 or false still counts as
     * present.
     */
    public String path;
    public String serialNumber;
    public String offset;
    public String offsetV2;
    public String offsetV3;
    public String offsetV6;
    public String originOffsetV2;
    public String originOffsetV3;
    public String originOffsetV6;
    public String originalOffset;
    public Integer width;
    public Integer height;
    public Integer panoWidth;
    /**
     * This is a primitive long, unlike the wrapper fields around it. It starts at 0 and is never
     * null, so has("fileExpectBitrate") returns true even on a fresh object. The keyed set case
     * for this key needs a non-null Long value.
     */
    public long fileExpectBitrate;
    public Integer totalFrames;
    public Double videoFramerate;
    public Integer codecType;
    public Double videoDurationS;
    public Double videoBitrate;
    public String videoCodecName;
    public Integer videoColorPrimaries;
    public Integer videoColorRange;
    public Integer videoColorSpace;
    public Integer videoColorTransfer;
    public Integer videoNamedColorSpace;
    public Double audioDurationS;
    public Double audioBitrate;
    public Integer audioSampleRate;
    /**
     * This is a Long, not an Integer, so the keyed set case casts the value to Long. An Integer
     * passed for this key throws ClassCastException, and getLong is the typed getter whose cast
     * accepts this field.
     */
    public Long audioChannelLayout;
    public Integer audioChannelCount;
    public String audioCodecName;
    public Integer audioTrackNum;
    public Double bitrate;
    public Boolean hasAudio;
    public Boolean hasVideo;
    public Boolean isVideo;
    public Boolean isInsFormat;
    public Boolean isSelfie;
    public Boolean isAFLens;
    public Integer afLensInfoRangeFar;
    public Integer afLensInfoRangeNear;
    public Boolean isRawGyro;
    public Boolean isPreRecord;
    public Boolean isCaptureBeautyModeOn;
    public String sphereMappingTypeName;
    public String stereo3dTypeName;
    public Integer fileDurationTailorTime;
    public Integer fileTotalTimeMs;
    /**
     * This is also a Long, so the casting rule for audioChannelLayout applies to it in set,
     * getLong and getInt.
     */
    public Long fileSceneInfoCaptureTimeStamp;
    public Integer aiSwitchState;
    public Integer baseCubeWidthExtend;
    public Integer aeState;
    public Integer aeFlickerType;
    public Integer evMapLevel;
    public Integer sharpenState;
    public Integer mctfProcessType;
    public Integer hdrProcessType;
    public Integer repairedType;
    public Integer coolingShellAlgoDetectedState;
    public Integer coolingShellSelectedState;
    public Boolean p3FakeOn;
    public Integer mainVideoBitDepth;
    public Integer optionalVideoBitDepth;
    public Integer captureDimensionWidth;
    public Integer captureDimensionHeight;
    public Integer focusSensor;
    public Integer gyroRange;
    /**
     * This is the second primitive long field. It defaults to 0 and has() always reports it
     * present. Its set case unboxes the value, so a null for this key throws NullPointerException
     * instead of clearing the field.
     */
    public long timelapseIntervalMs;
    public Integer gyroDeviceType;
    public Integer gyroFilterType;
    public Integer dewarpType;
    public Integer waterMarkType;
    public Integer expectedPanoRatioWidth;
    public Integer expectedPanoRatioHeight;
    public Integer fileRotate;
    public Boolean bContinueRecord;
    public Integer offsetState;
    public Integer guardDetectedType;
    public Integer fileSplitType;
    public Integer panoRecordType;
    public Integer cameraLensType;
    public String captureCameraName;
    public Integer streamType;
    public Integer timelapseStorageType;
    public Boolean bTorchMode;
    public String externFilter;
    public Integer fileGroupInfoType0;
    public Integer fileCategory;
    public Integer cloudVideoType;
    public Integer takeoverStartTimeMs;
    public Integer takeoverEndTimeMs;
    public Integer directionLockType;
    public Integer resolutionType;
    public Integer screenOrientation;
    public Integer folderType;
    public String folderInfoIdentify;
    public Integer folderInfoIndex;
    public Integer folderInfoMaxNum;
    public String fwVersion;
    public Integer captureOffsetVersion;
    public Integer removePurpleFringing;
    public Integer shootingAccessoriesType;
    public Integer sceneType;
    public Integer reprocessingType;
    public Integer imageStitchType;
    public Integer thumbnailStitchType;
    public Integer trimStartTimeMs;
    public Integer trimEndTimeMs;
    public Integer rawCaptureType;
    public Integer pureShotProcessType;
    public Integer highLightSource;
    public Integer fileSceneInfoType;
    public String fileSceneInfoIdentity;
    public Integer timeScale;
    public Integer audioMode;
    public Integer cameraLensCount;
    public Integer thumbnailType;
    public Integer batteryType;
    public Boolean isFlowstateOnline;
    /**
     * The keyed accessors reach this field through the string "panoRecordMultiTrackOrder", spelt
     * with Track, not Trace. Passing the field's own name as the key falls to the default branch
     * and is only logged.
     */
    public Integer panoRecordMultiTraceOrder;
    public Boolean bFavorite;
    public Boolean bPausedRecord;
    public Boolean isPanoFormat;
    public Boolean isAIGC;
    public String aigcToken;
    public Integer streetPhotoHorizCorrection;
    public Integer presetType;
    public Integer fileSceneInfoLiveModeType;
    public Integer fileSceneInfoLiveSceneType;
    public Integer fileSceneInfoLiveSdkVersion;
    public Integer fileSceneInfoSelectFrameNum;
    public Boolean isBulletTimeVideo;
    public Integer captureFovType;
    public Double captureFov;
    public Double renderFov;
    public Boolean isFisheye3dFormat;
    public Boolean isNormalPlane;
    public Double captureDistance;
    public Boolean isStaticTimelapseVideo;
    public Boolean isCaptureBeautySupport;
    public Boolean isCuttingThumbnail;
    public Double beautyInfoSkinCareStrength;
    public Double beautyInfoBlemishRemovalStrength;
    public Integer cameraLensVersion;
    /**
     * Represents one entry of the "offset_info" list. getOffsetInfoList builds it from the version
     * and offset values of one stored map. A new object is made on every call, so changing its
     * public fields does not change listData.
     */
    public static class OffsetInfo {
        // Offset版本
        public int version;
        // Offset值
        public String offset;

        /**
         * Stores both arguments as given; nothing checks the version number or a null offset.
         */
        public OffsetInfo(int version, String offset) {
            this.version = version;
            this.offset = offset;
        }
    }
    public Integer exposureDataSize;
    public Integer gyroDataSize;
    public Boolean bHighLightEdited;
    /**
     * Represents one entry of the "bigboom_tracks" list, filled by getBigboomTracks. The three
     * arrays stay null when their source text is missing or empty. The scalar fields fall back to
     * 0, 0.0 or false. Callers must therefore null-check the arrays but not the scalars.
     */
    public static class BigboomTrack {
        /**
         * Parsed from the comma-separated "sfov" text, one double per part, in source order.
         */
        public double[] sfov;
        public double[] attrs;
        /**
         * Parsed with Integer.parseInt from "attrs_index", so each part must be a whole number. A
         * part such as "1.0" throws NumberFormatException.
         */
        public int[] attrsIndex;
        public double score;
        public double viewScore;
        /**
         * Set from the "is_asteroid" Integer; 0 or a missing key leaves it false.
         */
        public boolean isAsteroid;
        public boolean bestView;
        /**
         * Copied from the "aspect" Integer, or 0 when that key is absent.
         */
        public int aspect;
    }
    public Integer editVersion;
    public Integer planeRotationDegree;
    public Integer cropOffsetX;
    public Integer cropOffsetY;
    public Integer cropWindowSrcWidth;
    public Integer cropWindowSrcHeight;
    public Integer cropWindowDstWidth;
    public Integer cropWindowDstHeight;
    public Integer blendAngle;
    public Boolean isDewarp;
    public Boolean isX3Selfie;
    public Boolean bInsideEditorExport;
    public Integer expectOutputType;
    public Integer lensAccessoryType;
    public Integer accRange;
    public Integer uavCameraMode;
    public Integer captureRecommendStitchType;
    public Integer captureFlipType;
    public Integer oneRCameraPosture;

    /**
     * Object.clone makes a shallow copy. Each field, including wrappers and Strings, is copied by
     * reference. listData in the copy points at the same map, so an addListItem or setListItem
     * call on either object changes what both see. AssetInfo implements Cloneable, so super.clone
     * does not throw here, even though the signature keeps the checked exception.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    /**
     * Each typed setter boxes its primitive argument and passes it to set, which picks the field
     * by key. The box must match the field's declared type. For example, setInt on a Double field
     * such as "captureFov" throws ClassCastException instead of converting the value.
     */
    private void setBoolean(String fieldName, boolean value) {
        set(fieldName, value);
    }

    /**
     * setDouble works for the Double fields, such as "videoFramerate" or "renderFov". An Integer
     * field key such as "width" fails the cast in set.
     */
    private void setDouble(String fieldName, double value) {
        set(fieldName, value);
    }

    /**
     * setInt works for the Integer fields. It fails for the two primitive long fields, because
     * their set cases cast to long and an Integer cannot be cast to Long.
     */
    private void setInt(String fieldName, int value) {
        set(fieldName, value);
    }

    /**
     * setLong works for the fields declared Long or long: audioChannelLayout,
     * fileSceneInfoCaptureTimeStamp, fileExpectBitrate and timelapseIntervalMs.
     */
    private void setLong(String fieldName, long value) {
        set(fieldName, value);
    }

    /**
     * The String cases in set store a null value as given, so setString can clear a String field,
     * after which has() reports it absent.
     */
    private void setString(String fieldName, String value) {
        set(fieldName, value);
    }

    /**
     * Each typed getter reads through get and then casts. If a Boolean field is still null, the
     * unboxing throws NullPointerException, so call has() first for any optional field.
     */
    private boolean getBoolean(String fieldName) {
        return (Boolean) get(fieldName);
    }

    /**
     * As with getBoolean, a null Double field throws when unboxed. A key for a field of another
     * type throws ClassCastException.
     */
    private double getDouble(String fieldName) {
        return (Double) get(fieldName);
    }

    /**
     * Returns the unboxed Integer. An unknown key makes get log and return null, so getInt then
     * throws NullPointerException as well.
     */
    private int getInt(String fieldName) {
        return (Integer) get(fieldName);
    }

    /**
     * A (long) cast on an Object first casts to Long and then unboxes. It works for
     * audioChannelLayout, fileSceneInfoCaptureTimeStamp and the two primitive long fields, whose
     * values get boxes. An Integer field such as "width" throws ClassCastException instead of
     * widening.
     */
    private long getLong(String fieldName) {
        return (long) get(fieldName);
    }

    /**
     * Unlike the primitive getters, this one returns null without throwing, both for an unset
     * String field and for an unknown key.
     */
    private String getString(String fieldName) {
        return (String) get(fieldName);
    }

    /**
     * Returns true only when get finds a non-null value. An unknown key gives false after get logs
     * it. The two primitive long fields always give true, because get boxes their values, 0
     * included.
     */
    private boolean has(String fieldName) {
        return get(fieldName) != null;
    }

    /**
     * Matches the key against the case labels with String.equals, so the match is case-sensitive
     * and "Width" falls to default. A null key makes the string switch throw NullPointerException.
     * Each case casts the value to its field's type, so a value of another boxed type throws
     * ClassCastException and the field keeps its old value.
     */
    private void set(String fieldName, Object value) {
        switch (fieldName) {
            // The order of the cases has no effect, because keys are matched by equality. A new
            // field can be added anywhere in this switch, but get needs a case with the same key
            // string, or reads of that key will only be logged.
            case "isFlowstateOnline":
                isFlowstateOnline = (Boolean) value;
                break;
            case "editVersion":
                editVersion = (Integer) value;
                break;
            case "bContinueRecord":
                bContinueRecord = (Boolean) value;
                break;
            case "isStaticTimelapseVideo":
                isStaticTimelapseVideo = (Boolean) value;
                break;
            case "uavCameraMode":
                uavCameraMode = (Integer) value;
                break;
            case "cloudVideoType":
                cloudVideoType = (Integer) value;
                break;
            case "exposureDataSize":
                exposureDataSize = (Integer) value;
                break;
            case "captureDistance":
                captureDistance = (Double) value;
                break;
            case "isCuttingThumbnail":
                isCuttingThumbnail = (Boolean) value;
                break;
            case "videoColorRange":
                videoColorRange = (Integer) value;
                break;
            case "videoColorSpace":
                videoColorSpace = (Integer) value;
                break;
            case "lensAccessoryType":
                lensAccessoryType = (Integer) value;
                break;
            case "isBulletTimeVideo":
                isBulletTimeVideo = (Boolean) value;
                break;
            case "cameraLensVersion":
                cameraLensVersion = (Integer) value;
                break;
            case "bPausedRecord":
                bPausedRecord = (Boolean) value;
                break;
            case "sharpenState":
                sharpenState = (Integer) value;
                break;
            case "audioBitrate":
                audioBitrate = (Double) value;
                break;
            case "isNormalPlane":
                isNormalPlane = (Boolean) value;
                break;
            case "isX3Selfie":
                isX3Selfie = (Boolean) value;
                break;
            case "isPanoFormat":
                isPanoFormat = (Boolean) value;
                break;
            case "folderInfoIndex":
                folderInfoIndex = (Integer) value;
                break;
            case "expectOutputType":
                expectOutputType = (Integer) value;
                break;
            case "audioSampleRate":
                audioSampleRate = (Integer) value;
                break;
            case "folderInfoIdentify":
                folderInfoIdentify = (String) value;
                break;
            case "bInsideEditorExport":
                bInsideEditorExport = (Boolean) value;
                break;
            case "fileSceneInfoSelectFrameNum":
                fileSceneInfoSelectFrameNum = (Integer) value;
                break;
            case "audioDurationS":
                audioDurationS = (Double) value;
                break;
            case "panoRecordType":
                panoRecordType = (Integer) value;
                break;
            case "videoDurationS":
                videoDurationS = (Double) value;
                break;
            case "gyroFilterType":
                gyroFilterType = (Integer) value;
                break;
            case "fileDurationTailorTime":
                fileDurationTailorTime = (Integer) value;
                break;
            case "height":
                height = (Integer) value;
                break;
            case "fileCategory":
                fileCategory = (Integer) value;
                break;
            case "panoWidth":
                panoWidth = (Integer) value;
                break;
            case "audioChannelLayout":
                audioChannelLayout = (Long) value;
                break;
            case "streamType":
                streamType = (Integer) value;
                break;
            case "isAIGC":
                isAIGC = (Boolean) value;
                break;
            case "waterMarkType":
                waterMarkType = (Integer) value;
                break;
            case "aeState":
                aeState = (Integer) value;
                break;
            case "expectedPanoRatioHeight":
                expectedPanoRatioHeight = (Integer) value;
                break;
            case "codecType":
                codecType = (Integer) value;
                break;
            case "totalFrames":
                totalFrames = (Integer) value;
                break;
            case "aigcToken":
                aigcToken = (String) value;
                break;
            case "offset":
                offset = (String) value;
                break;
            case "evMapLevel":
                evMapLevel = (Integer) value;
                break;
            case "removePurpleFringing":
                removePurpleFringing = (Integer) value;
                break;
            case "hdrProcessType":
                hdrProcessType = (Integer) value;
                break;
            case "audioCodecName":
                audioCodecName = (String) value;
                break;
            case "streetPhotoHorizCorrection":
                streetPhotoHorizCorrection = (Integer) value;
                break;
            case "cropWindowSrcHeight":
                cropWindowSrcHeight = (Integer) value;
                break;
            case "folderType":
                folderType = (Integer) value;
                break;
            case "videoCodecName":
                videoCodecName = (String) value;
                break;
            case "isAFLens":
                isAFLens = (Boolean) value;
                break;
            case "offsetV2":
                offsetV2 = (String) value;
                break;
            case "offsetV3":
                offsetV3 = (String) value;
                break;
            case "offsetV6":
                offsetV6 = (String) value;
                break;
            case "audioChannelCount":
                audioChannelCount = (Integer) value;
                break;
            case "fwVersion":
                fwVersion = (String) value;
                break;
            // Unlike the Boolean cases around it, this cast unboxes. The value for "isPreRecord"
            // must therefore be a non-null Boolean, and null throws NullPointerException.
            case "isPreRecord":
                isPreRecord = (boolean) value;
                break;
            case "fileSceneInfoLiveSceneType":
                fileSceneInfoLiveSceneType = (Integer) value;
                break;
            case "beautyInfoSkinCareStrength":
                beautyInfoSkinCareStrength = (Double) value;
                break;
            case "audioTrackNum":
                audioTrackNum = (Integer) value;
                break;
            case "isDewarp":
                isDewarp = (Boolean) value;
                break;
            case "folderInfoMaxNum":
                folderInfoMaxNum = (Integer) value;
                break;
            // fileExpectBitrate is a primitive long, so the value must be a non-null Long. An
            // Integer such as 5000 throws ClassCastException, while 5000L is stored.
            case "fileExpectBitrate":
                fileExpectBitrate = (long) value;
                break;
            case "fileSceneInfoCaptureTimeStamp":
                fileSceneInfoCaptureTimeStamp = (Long) value;
                break;
            case "cropWindowSrcWidth":
                cropWindowSrcWidth = (Integer) value;
                break;
            case "captureFov":
                captureFov = (Double) value;
                break;
            case "imageStitchType":
                imageStitchType = (Integer) value;
                break;
            case "fileGroupInfoType0":
                fileGroupInfoType0 = (Integer) value;
                break;
            case "sphereMappingTypeName":
                sphereMappingTypeName = (String) value;
                break;
            case "expectedPanoRatioWidth":
                expectedPanoRatioWidth = (Integer) value;
                break;
            // The key is spelt with Track while the field is named panoRecordMultiTraceOrder. get
            // uses the same key string, so reads and writes under this key reach the same field.
            case "panoRecordMultiTrackOrder":
                panoRecordMultiTraceOrder = (Integer) value;
                break;
            case "takeoverStartTimeMs":
                takeoverStartTimeMs = (Integer) value;
                break;
            case "fileSplitType":
                fileSplitType = (Integer) value;
                break;
            case "captureFlipType":
                captureFlipType = (Integer) value;
                break;
            case "videoBitrate":
                videoBitrate = (Double) value;
                break;
            case "isSelfie":
                isSelfie = (Boolean) value;
                break;
            case "reprocessingType":
                reprocessingType = (Integer) value;
                break;
            case "originOffsetV2":
                originOffsetV2 = (String) value;
                break;
            case "originOffsetV3":
                originOffsetV3 = (String) value;
                break;
            case "originOffsetV6":
                originOffsetV6 = (String) value;
                break;
            case "rawCaptureType":
                rawCaptureType = (Integer) value;
                break;
            case "pureShotProcessType":
                pureShotProcessType = (Integer) value;
                break;
            case "coolingShellSelectedState":
                coolingShellSelectedState = (Integer) value;
                break;
            case "aeFlickerType":
                aeFlickerType = (Integer) value;
                break;
            case "gyroDataSize":
                gyroDataSize = (Integer) value;
                break;
            case "bitrate":
                bitrate = (Double) value;
                break;
            case "isInsFormat":
                isInsFormat = (Boolean) value;
                break;
            case "captureDimensionHeight":
                captureDimensionHeight = (Integer) value;
                break;
            case "isCaptureBeautySupport":
                isCaptureBeautySupport = (Boolean) value;
                break;
            case "path":
                path = (String) value;
                break;
            case "timeScale":
                timeScale = (Integer) value;
                break;
            case "videoNamedColorSpace":
                videoNamedColorSpace = (Integer) value;
                break;
            case "bFavorite":
                bFavorite = (Boolean) value;
                break;
            case "serialNumber":
                serialNumber = (String) value;
                break;
            case "videoColorTransfer":
                videoColorTransfer = (Integer) value;
                break;
            case "takeoverEndTimeMs":
                takeoverEndTimeMs = (Integer) value;
                break;
            case "width":
                width = (Integer) value;
                break;
            case "hasAudio":
                hasAudio = (Boolean) value;
                break;
            case "hasVideo":
                hasVideo = (Boolean) value;
                break;
            case "cropWindowDstHeight":
                cropWindowDstHeight = (Integer) value;
                break;
            case "directionLockType":
                directionLockType = (Integer) value;
                break;
            case "highLightSource":
                highLightSource = (Integer) value;
                break;
            case "dewarpType":
                dewarpType = (Integer) value;
                break;
            case "captureOffsetVersion":
                captureOffsetVersion = (Integer) value;
                break;
            case "audioMode":
                audioMode = (Integer) value;
                break;
            case "beautyInfoBlemishRemovalStrength":
                beautyInfoBlemishRemovalStrength = (Double) value;
                break;
            case "videoColorPrimaries":
                videoColorPrimaries = (Integer) value;
                break;
            case "resolutionType":
                resolutionType = (Integer) value;
                break;
            case "screenOrientation":
                screenOrientation = (Integer) value;
                break;
            case "bHighLightEdited":
                bHighLightEdited = (Boolean) value;
                break;
            case "gyroRange":
                gyroRange = (Integer) value;
                break;
            case "repairedType":
                repairedType = (Integer) value;
                break;
            case "isRawGyro":
                isRawGyro = (Boolean) value;
                break;
            case "mainVideoBitDepth":
                mainVideoBitDepth = (Integer) value;
                break;
            case "afLensInfoRangeFar":
                afLensInfoRangeFar = (Integer) value;
                break;
            case "cropWindowDstWidth":
                cropWindowDstWidth = (Integer) value;
                break;
            case "fileSceneInfoIdentity":
                fileSceneInfoIdentity = (String) value;
                break;
            case "shootingAccessoriesType":
                shootingAccessoriesType = (Integer) value;
                break;
            case "afLensInfoRangeNear":
                afLensInfoRangeNear = (Integer) value;
                break;
            case "coolingShellAlgoDetectedState":
                coolingShellAlgoDetectedState = (Integer) value;
                break;
            case "cropOffsetX":
                cropOffsetX = (Integer) value;
                break;
            case "cropOffsetY":
                cropOffsetY = (Integer) value;
                break;
            case "guardDetectedType":
                guardDetectedType = (Integer) value;
                break;
            case "fileSceneInfoLiveModeType":
                fileSceneInfoLiveModeType = (Integer) value;
                break;
            case "captureDimensionWidth":
                captureDimensionWidth = (Integer) value;
                break;
            case "cameraLensType":
                cameraLensType = (Integer) value;
                break;
            case "mctfProcessType":
                mctfProcessType = (Integer) value;
                break;
            case "videoFramerate":
                videoFramerate = (Double) value;
                break;
            case "captureRecommendStitchType":
                captureRecommendStitchType = (Integer) value;
                break;
            case "optionalVideoBitDepth":
                optionalVideoBitDepth = (Integer) value;
                break;
            case "fileSceneInfoLiveSdkVersion":
                fileSceneInfoLiveSdkVersion = (Integer) value;
                break;
            case "gyroDeviceType":
                gyroDeviceType = (Integer) value;
                break;
            case "fileSceneInfoType":
                fileSceneInfoType = (Integer) value;
                break;
            case "planeRotationDegree":
                planeRotationDegree = (Integer) value;
                break;
            case "baseCubeWidthExtend":
                baseCubeWidthExtend = (Integer) value;
                break;
            // Follows the same rule as fileExpectBitrate: the target is a primitive long, so the
            // value must be a non-null Long.
            case "timelapseIntervalMs":
                timelapseIntervalMs = (long) value;
                break;
            case "offsetState":
                offsetState = (Integer) value;
                break;
            case "cameraLensCount":
                cameraLensCount = (Integer) value;
                break;
            case "timelapseStorageType":
                timelapseStorageType = (Integer) value;
                break;
            case "fileTotalTimeMs":
                fileTotalTimeMs = (Integer) value;
                break;
            case "originalOffset":
                originalOffset = (String) value;
                break;
            case "presetType":
                presetType = (Integer) value;
                break;
            case "trimStartTimeMs":
                trimStartTimeMs = (Integer) value;
                break;
            case "thumbnailStitchType":
                thumbnailStitchType = (Integer) value;
                break;
            case "focusSensor":
                focusSensor = (Integer) value;
                break;
            case "sceneType":
                sceneType = (Integer) value;
                break;
            case "stereo3dTypeName":
                stereo3dTypeName = (String) value;
                break;
            case "aiSwitchState":
                aiSwitchState = (Integer) value;
                break;
            case "fileRotate":
                fileRotate = (Integer) value;
                break;
            case "thumbnailType":
                thumbnailType = (Integer) value;
                break;
            case "renderFov":
                renderFov = (Double) value;
                break;
            case "trimEndTimeMs":
                trimEndTimeMs = (Integer) value;
                break;
            case "captureFovType":
                captureFovType = (Integer) value;
                break;
            case "isCaptureBeautyModeOn":
                isCaptureBeautyModeOn = (Boolean) value;
                break;
            case "bTorchMode":
                bTorchMode = (Boolean) value;
                break;
            case "isFisheye3dFormat":
                isFisheye3dFormat = (Boolean) value;
                break;
            case "blendAngle":
                blendAngle = (Integer) value;
                break;
            case "batteryType":
                batteryType = (Integer) value;
                break;
            case "p3FakeOn":
                p3FakeOn = (Boolean) value;
                break;
            case "isVideo":
                isVideo = (Boolean) value;
                break;
            case "captureCameraName":
                captureCameraName = (String) value;
                break;
            case "oneRCameraPosture":
                oneRCameraPosture = (Integer) value;
                break;
            case "accRange":
                accRange = (Integer) value;
                break;
            case "externFilter":
                externFilter = (String) value;
                break;

            // A key with no case is only logged under the tag "ins". Nothing is thrown and no
            // field changes, so a misspelt key shows up only in the log.
            default:
                Log.e("ins", "set asset info, unknown key name: " + fieldName);
        }
    }

    /**
     * Has the same cases as set and returns the field's value as an Object. Wrapper fields come
     * back as they are, null included, and the two primitive long fields are autoboxed to Long. As
     * in set, a null key throws NullPointerException from the string switch.
     */
    private Object get(String fieldName) {
        switch (fieldName) {
            case "isFlowstateOnline":
                return isFlowstateOnline;
            case "editVersion":
                return editVersion;
            case "bContinueRecord":
                return bContinueRecord;
            case "isStaticTimelapseVideo":
                return isStaticTimelapseVideo;
            case "uavCameraMode":
                return uavCameraMode;
            case "cloudVideoType":
                return cloudVideoType;
            case "exposureDataSize":
                return exposureDataSize;
            case "captureDistance":
                return captureDistance;
            case "isCuttingThumbnail":
                return isCuttingThumbnail;
            case "videoColorRange":
                return videoColorRange;
            case "videoColorSpace":
                return videoColorSpace;
            case "lensAccessoryType":
                return lensAccessoryType;
            case "isBulletTimeVideo":
                return isBulletTimeVideo;
            case "cameraLensVersion":
                return cameraLensVersion;
            case "bPausedRecord":
                return bPausedRecord;
            case "sharpenState":
                return sharpenState;
            case "audioBitrate":
                return audioBitrate;
            case "isNormalPlane":
                return isNormalPlane;
            case "isX3Selfie":
                return isX3Selfie;
            case "isPanoFormat":
                return isPanoFormat;
            case "folderInfoIndex":
                return folderInfoIndex;
            case "expectOutputType":
                return expectOutputType;
            case "audioSampleRate":
                return audioSampleRate;
            case "folderInfoIdentify":
                return folderInfoIdentify;
            case "bInsideEditorExport":
                return bInsideEditorExport;
            case "fileSceneInfoSelectFrameNum":
                return fileSceneInfoSelectFrameNum;
            case "audioDurationS":
                return audioDurationS;
            case "panoRecordType":
                return panoRecordType;
            case "videoDurationS":
                return videoDurationS;
            case "gyroFilterType":
                return gyroFilterType;
            case "fileDurationTailorTime":
                return fileDurationTailorTime;
            case "height":
                return height;
            case "fileCategory":
                return fileCategory;
            case "panoWidth":
                return panoWidth;
            case "audioChannelLayout":
                return audioChannelLayout;
            case "streamType":
                return streamType;
            case "isAIGC":
                return isAIGC;
            case "waterMarkType":
                return waterMarkType;
            case "aeState":
                return aeState;
            case "expectedPanoRatioHeight":
                return expectedPanoRatioHeight;
            case "codecType":
                return codecType;
            case "totalFrames":
                return totalFrames;
            case "aigcToken":
                return aigcToken;
            case "offset":
                return offset;
            case "evMapLevel":
                return evMapLevel;
            case "removePurpleFringing":
                return removePurpleFringing;
            case "hdrProcessType":
                return hdrProcessType;
            case "audioCodecName":
                return audioCodecName;
            case "streetPhotoHorizCorrection":
                return streetPhotoHorizCorrection;
            case "cropWindowSrcHeight":
                return cropWindowSrcHeight;
            case "folderType":
                return folderType;
            case "videoCodecName":
                return videoCodecName;
            case "isAFLens":
                return isAFLens;
            case "offsetV2":
                return offsetV2;
            case "offsetV3":
                return offsetV3;
            case "offsetV6":
                return offsetV6;
            case "audioChannelCount":
                return audioChannelCount;
            case "fwVersion":
                return fwVersion;
            case "isPreRecord":
                return isPreRecord;
            case "fileSceneInfoLiveSceneType":
                return fileSceneInfoLiveSceneType;
            case "beautyInfoSkinCareStrength":
                return beautyInfoSkinCareStrength;
            case "audioTrackNum":
                return audioTrackNum;
            case "isDewarp":
                return isDewarp;
            case "folderInfoMaxNum":
                return folderInfoMaxNum;
            // fileExpectBitrate is boxed here, so callers always get a Long and never null; the
            // same holds for timelapseIntervalMs below.
            case "fileExpectBitrate":
                return fileExpectBitrate;
            case "fileSceneInfoCaptureTimeStamp":
                return fileSceneInfoCaptureTimeStamp;
            case "cropWindowSrcWidth":
                return cropWindowSrcWidth;
            case "captureFov":
                return captureFov;
            case "imageStitchType":
                return imageStitchType;
            case "fileGroupInfoType0":
                return fileGroupInfoType0;
            case "sphereMappingTypeName":
                return sphereMappingTypeName;
            case "expectedPanoRatioWidth":
                return expectedPanoRatioWidth;
            // Uses the same Track-spelt key as set, so the pair stays matched.
            case "panoRecordMultiTrackOrder":
                return panoRecordMultiTraceOrder;
            case "takeoverStartTimeMs":
                return takeoverStartTimeMs;
            case "fileSplitType":
                return fileSplitType;
            case "captureFlipType":
                return captureFlipType;
            case "videoBitrate":
                return videoBitrate;
            case "isSelfie":
                return isSelfie;
            case "reprocessingType":
                return reprocessingType;
            case "originOffsetV2":
                return originOffsetV2;
            case "originOffsetV3":
                return originOffsetV3;
            case "originOffsetV6":
                return originOffsetV6;
            case "rawCaptureType":
                return rawCaptureType;
            case "pureShotProcessType":
                return pureShotProcessType;
            case "coolingShellSelectedState":
                return coolingShellSelectedState;
            case "aeFlickerType":
                return aeFlickerType;
            case "gyroDataSize":
                return gyroDataSize;
            case "bitrate":
                return bitrate;
            case "isInsFormat":
                return isInsFormat;
            case "captureDimensionHeight":
                return captureDimensionHeight;
            case "isCaptureBeautySupport":
                return isCaptureBeautySupport;
            case "path":
                return path;
            case "timeScale":
                return timeScale;
            case "videoNamedColorSpace":
                return videoNamedColorSpace;
            case "bFavorite":
                return bFavorite;
            case "serialNumber":
                return serialNumber;
            case "videoColorTransfer":
                return videoColorTransfer;
            case "takeoverEndTimeMs":
                return takeoverEndTimeMs;
            case "width":
                return width;
            case "hasAudio":
                return hasAudio;
            case "hasVideo":
                return hasVideo;
            case "cropWindowDstHeight":
                return cropWindowDstHeight;
            case "directionLockType":
                return directionLockType;
            case "highLightSource":
                return highLightSource;
            case "dewarpType":
                return dewarpType;
            case "captureOffsetVersion":
                return captureOffsetVersion;
            case "audioMode":
                return audioMode;
            case "beautyInfoBlemishRemovalStrength":
                return beautyInfoBlemishRemovalStrength;
            case "videoColorPrimaries":
                return videoColorPrimaries;
            case "resolutionType":
                return resolutionType;
            case "screenOrientation":
                return screenOrientation;
            case "bHighLightEdited":
                return bHighLightEdited;
            case "gyroRange":
                return gyroRange;
            case "repairedType":
                return repairedType;
            case "isRawGyro":
                return isRawGyro;
            case "mainVideoBitDepth":
                return mainVideoBitDepth;
            case "afLensInfoRangeFar":
                return afLensInfoRangeFar;
            case "cropWindowDstWidth":
                return cropWindowDstWidth;
            case "fileSceneInfoIdentity":
                return fileSceneInfoIdentity;
            case "shootingAccessoriesType":
                return shootingAccessoriesType;
            case "afLensInfoRangeNear":
                return afLensInfoRangeNear;
            case "coolingShellAlgoDetectedState":
                return coolingShellAlgoDetectedState;
            case "cropOffsetX":
                return cropOffsetX;
            case "cropOffsetY":
                return cropOffsetY;
            case "guardDetectedType":
                return guardDetectedType;
            case "fileSceneInfoLiveModeType":
                return fileSceneInfoLiveModeType;
            case "captureDimensionWidth":
                return captureDimensionWidth;
            case "cameraLensType":
                return cameraLensType;
            case "mctfProcessType":
                return mctfProcessType;
            case "videoFramerate":
                return videoFramerate;
            case "captureRecommendStitchType":
                return captureRecommendStitchType;
            case "optionalVideoBitDepth":
                return optionalVideoBitDepth;
            case "fileSceneInfoLiveSdkVersion":
                return fileSceneInfoLiveSdkVersion;
            case "gyroDeviceType":
                return gyroDeviceType;
            case "fileSceneInfoType":
                return fileSceneInfoType;
            case "planeRotationDegree":
                return planeRotationDegree;
            case "baseCubeWidthExtend":
                return baseCubeWidthExtend;
            case "timelapseIntervalMs":
                return timelapseIntervalMs;
            case "offsetState":
                return offsetState;
            case "cameraLensCount":
                return cameraLensCount;
            case "timelapseStorageType":
                return timelapseStorageType;
            case "fileTotalTimeMs":
                return fileTotalTimeMs;
            case "originalOffset":
                return originalOffset;
            case "presetType":
                return presetType;
            case "trimStartTimeMs":
                return trimStartTimeMs;
            case "thumbnailStitchType":
                return thumbnailStitchType;
            case "focusSensor":
                return focusSensor;
            case "sceneType":
                return sceneType;
            case "stereo3dTypeName":
                return stereo3dTypeName;
            case "aiSwitchState":
                return aiSwitchState;
            case "fileRotate":
                return fileRotate;
            case "thumbnailType":
                return thumbnailType;
            case "renderFov":
                return renderFov;
            case "trimEndTimeMs":
                return trimEndTimeMs;
            case "captureFovType":
                return captureFovType;
            case "isCaptureBeautyModeOn":
                return isCaptureBeautyModeOn;
            case "bTorchMode":
                return bTorchMode;
            case "isFisheye3dFormat":
                return isFisheye3dFormat;
            case "blendAngle":
                return blendAngle;
            case "batteryType":
                return batteryType;
            case "p3FakeOn":
                return p3FakeOn;
            case "isVideo":
                return isVideo;
            case "captureCameraName":
                return captureCameraName;
            case "oneRCameraPosture":
                return oneRCameraPosture;
            case "accRange":
                return accRange;
            case "externFilter":
                return externFilter;
            // An unknown key is logged and returns null. has() reads that as absent, and the
            // primitive getters throw when they unbox it.
            default:
                Log.e("ins", "get asset info, unknown key name: " + fieldName);
                return null;
        }
    }

    /**
     * Counts the items stored under one list name. A listData that was never created and an
     * unknown name both count as empty, so the result is 0 instead of an exception. For example,
     * after two addListItem("offset_info") calls it returns 2.
     */
    private int getListSize(String fieldName) {
        if (listData == null) {
            return 0;
        }
        List<Map<String, Object>> list = listData.get(fieldName);
        if (list != null) {
            return list.size();
        }
        return 0;
    }

    /**
     * Starts a new record in the named list. listData and the list are created on first use, and
     * the new item is an empty map added at the end. The setListItem methods then fill fields of
     * that last item, so all fields of one record must be set before the next addListItem call on
     * the same list.
     */
    private void addListItem(String fieldName) {
        if (listData == null) {
            listData = new HashMap<>();
        }

        // Reuses the list already stored under this name, so repeated calls add to one list
        // instead of replacing it.
        List<Map<String, Object>> list = listData.get(fieldName);
        if (list == null) {
            list = new ArrayList<>();
            listData.put(fieldName, list);
        }
        // Adding at the end keeps earlier items in order: index 0 is the first record added, and
        // size - 1 is the one the setters write to.
        list.add(new HashMap<>());
    }

    /**
     * Writes one key into the most recently added item of listName, replacing any earlier value
     * for that key. If that list is missing or empty, the call does nothing. If no list was ever
     * added, listData is still null and the get call throws NullPointerException, so addListItem
     * must come first.
     */
    private void setListItemString(String listName, String fieldName, String value) {
        List<Map<String, Object>> list = listData.get(listName);
        if (list == null || list.isEmpty()) {
            return;
        }
        // For example, after addListItem("bigboom_tracks") has been called twice, this writes into
        // the item at index 1 and leaves index 0 unchanged.
        list.get(list.size() - 1).put(fieldName, value);
    }

    /**
     * Follows the same last-item rule as setListItemString. The int is boxed to Integer, which is
     * the type that getListItemInt, getOffsetInfoList and getBigboomTracks cast it back to.
     */
    private void setListItemInt(String listName, String fieldName, int value) {
        List<Map<String, Object>> list = listData.get(listName);
        if (list == null || list.isEmpty()) {
            return;
        }
        list.get(list.size() - 1).put(fieldName, value);
    }

    /**
     * Reads one key from the item at index and has no guards. A missing listData or list name
     * throws NullPointerException, an index outside 0 to size - 1 throws
     * IndexOutOfBoundsException, and a missing key returns null.
     */
    private String getListItemString(String listName, int index, String fieldName) {
        return (String) listData.get(listName).get(index).get(fieldName);
    }

    /**
     * Does the same lookup as getListItemString but unboxes the value. A missing key throws
     * NullPointerException, and a String stored under the key throws ClassCastException.
     */
    private int getListItemInt(String listName, int index, String fieldName) {
        return (Integer) listData.get(listName).get(index).get(fieldName);
    }

    /**
     * Maps a list name, such as "offset_info" or "bigboom_tracks", to its records in the order
     * they were added. Each record maps field names to the String or Integer values written by the
     * setListItem methods. The map stays null until the first addListItem call.
     */
    private Map<String, List<Map<String, Object>>> listData;

    /**
     * Returns null when no list has been added at all and when the name is unknown. The returned
     * list is the stored one, not a copy, so changes made through it alter this object and any
     * clone that shares listData.
     */
    public List<Map<String, Object>> getListData(String fieldName) {
        if (listData == null) {
            return null;
        }
        return listData.get(fieldName);
    }

    /**
     * Converts each stored "offset_info" map into an OffsetInfo and keeps the stored order. A null
     * result means no such list exists; a list that exists but has no items gives an empty result.
     * A missing "offset" key leaves that OffsetInfo's offset null.
     */
    public List<OffsetInfo> getOffsetInfoList() {
        List<Map<String, Object>> offsetList = this.getListData("offset_info");
        if (offsetList == null) {
            return null;
        }

        // Sized to the source count, since each stored map produces exactly one OffsetInfo.
        List<OffsetInfo> retList = new ArrayList<OffsetInfo>(offsetList.size());
        for (Map<String, Object> offsetInfoMap : offsetList) {
            // The (int) cast on the Object value casts to Integer and unboxes. "version" must
            // therefore be a non-null Integer, as setListItemInt stores it. A missing key throws
            // NullPointerException, and a String there throws ClassCastException.
            OffsetInfo offsetInfo = new OffsetInfo((int)offsetInfoMap.get("version"), (String) offsetInfoMap.get("offset"));
            retList.add(offsetInfo);
        }

        return retList;
    }

    /**
     * Builds one BigboomTrack for each stored "bigboom_tracks" map, in stored order, and returns
     * null when no such list exists. The comma-separated text fields become arrays, the two scores
     * are parsed from text, and the flags and aspect come from Integer values. A part that does
     * not parse, such as "abc" in sfov, throws NumberFormatException, and no list is returned.
     */
    public List<BigboomTrack> getBigboomTracks() {
        List<Map<String, Object>> tracks = this.getListData("bigboom_tracks");
        if (tracks ==null) {
            return null;
        }
        // One BigboomTrack is added for each stored map, even when that map has none of the keys;
        // in that case every field keeps its default.
        List<BigboomTrack> retList = new ArrayList<BigboomTrack>(tracks.size());
        for (Map<String, Object> singleTrack : tracks) {
            BigboomTrack bigboomTrack = new BigboomTrack();
            // For example, "10.5,20,30" splits into three parts and becomes {10.5, 20.0, 30.0}.
            // String.split drops trailing empty parts, so "10.5,20," gives two elements. An empty
            // middle part, as in "1,,2", reaches parseDouble and throws NumberFormatException.
            String sfov = (String) singleTrack.get("sfov");
            // Without the isEmpty test, "" would split into one empty part and parseDouble would
            // throw. With it, both null and the empty string leave sfov null instead of a
            // zero-length array.
            if (sfov != null && !sfov.isEmpty()) {
                String[] sfovs = sfov.split(",");
                bigboomTrack.sfov = new double[sfovs.length];
                for (int i = 0; i < sfovs.length; i++) {
                    bigboomTrack.sfov[i] = Double.parseDouble(sfovs[i]);
                }
            }
            // Uses the same split-and-parse steps as sfov. attrs and attrsIndex are parsed
            // separately, and nothing here checks that their lengths agree.
            String attrs = (String) singleTrack.get("attrs");
            if (attrs != null && !attrs.isEmpty()) {
                String[] attrss = attrs.split(",");
                bigboomTrack.attrs = new double[attrss.length];
                for (int i = 0; i < attrss.length; i++) {
                    bigboomTrack.attrs[i] = Double.parseDouble(attrss[i]);
                }
            }
            // Stored under the key "attrs_index". Each part must be an int literal, because
            // Integer.parseInt rejects decimals and values outside the int range.
            String attrsIndex = (String) singleTrack.get("attrs_index");
            if (attrsIndex != null && !attrsIndex.isEmpty()) {
                String[] attrsIndexs = attrsIndex.split(",");
                bigboomTrack.attrsIndex = new int[attrsIndexs.length];
                for (int i = 0; i < attrsIndexs.length; i++) {
                    bigboomTrack.attrsIndex[i] = Integer.parseInt(attrsIndexs[i]);
                }
            }
            // Scores are stored as text, not as an Integer or Double, so the map value must be a
            // String. A null or empty value gives 0.0; for example, "0.87" becomes 0.87.
            String score = (String) singleTrack.get("score");
            if (score != null && !score.isEmpty()) {
                bigboomTrack.score = Double.parseDouble(score);
            } else {
                bigboomTrack.score = 0.0;
            }
            // Stored under the key "view_score" and parsed the same way as score, with the same
            // 0.0 default.
            String viewScore = (String) singleTrack.get("view_score");
            if (viewScore != null && !viewScore.isEmpty()) {
                bigboomTrack.viewScore = Double.parseDouble(viewScore);
            } else {
                bigboomTrack.viewScore = 0.0;
            }

            // Flags are read as Integer, so a String stored under "is_asteroid" throws
            // ClassCastException. Any non-zero number, for example 1 or -1, counts as true, and 0
            // or a missing key gives false. The null test comes first, so the unboxing in
            // isAsteroid != 0 never sees null.
            Integer isAsteroid = (Integer) singleTrack.get("is_asteroid");
            bigboomTrack.isAsteroid = isAsteroid != null && isAsteroid != 0;
            Integer bestView = (Integer) singleTrack.get("best_view");
            bigboomTrack.bestView = bestView != null && bestView != 0;
            // A missing "aspect" key gives 0; otherwise the stored Integer is copied unchanged.
            Integer aspect = (Integer) singleTrack.get("aspect");
            bigboomTrack.aspect = aspect != null ? aspect : 0;

            retList.add(bigboomTrack);
        }

        return retList;
    }

    /**
     * The code groups below are non-static inner classes that hold only compile-time int
     * constants, so they are read as, for example,
     * AssetInfo.VideoNamedColorSpace.VIDEO_NAMEDCOLORSPACE_BT709 without any instance. In this
     * group 3 has no name, so a stored 3 matches none of these constants.
     */
    public class VideoNamedColorSpace {
        public static final int VIDEO_NAMEDCOLORSPACE_UNKNOWN = 0;
        public static final int VIDEO_NAMEDCOLORSPACE_BT709 = 1;
        public static final int VIDEO_NAMEDCOLORSPACE_DISPLAYP3 = 2;
        public static final int VIDEO_NAMEDCOLORSPACE_BT2020HLG = 4;
        public static final int VIDEO_NAMEDCOLORSPACE_DOLBY_VISION_8_4 = 5;
    }

    /**
     * The values run from 0 to 3 with no gaps.
     */
    public class ThumbnailType {
        public static final int THUMBNAIL_TYPE_UNKNOWN = 0;
        public static final int THUMBNAIL_TYPE_YUV = 1;
        public static final int THUMBNAIL_TYPE_JPEG = 2;
        public static final int THUMBNAIL_TYPE_H264 = 3;
    }

    /**
     * Only two codes exist; any other number matches neither constant.
     */
    public class SceneType {
        public static final int SCENE_TYPE_UNKNOW = 0;
        public static final int SCENE_TYPE_UNDER_WATER = 1;
    }

    public class HighLightSource {
        public static final int HIGHLIGHTSOURCE_NONE = 0;
        public static final int HIGHLIGHTSOURCE_SELFIE = 1;
        public static final int HIGHLIGHTSOURCE_TM1 = 2;
    }

    /**
     * The ND codes here run from 5 to 8, while OffsetState gives its ND filters 7, 8, 9 and 12.
     * The two groups cannot be compared directly: ND16 is 5 here and 7 in OffsetState.
     */
    public class GuardDetectedType {
        public static final int UNKNOW = 0;
        public static final int A = 1;
        public static final int S = 2;
        public static final int OFF = 3;
        public static final int A_S = 4;
        public static final int ND16 = 5;
        public static final int ND32 = 6;
        public static final int ND64 = 7;
        public static final int ND128 = 8;
    }

    /**
     * The codes are not grouped by number. Filter_ND128 is 12, after DivingWaterPro at 10 and
     * DivingAirPro at 11, so a range test from Filter_ND16 to Filter_ND64 does not cover all four
     * ND constants.
     */
    public class OffsetState {
        public static final int Common = 0;
        public static final int SphereProtect = 1;
        public static final int DivingWater = 2;
        public static final int DivingWater23 = 3;

        public static final int Protect_A = 4;
        public static final int Protect_S = 5;
        public static final int Protect_Auto = 6;

        // ND滤镜
        public static final int Filter_ND16 = 7;   // ND16
        public static final int Filter_ND32 = 8;   // ND32
        public static final int Filter_ND64 = 9;   // ND64

        public static final int DivingWaterPro = 10;
        public static final int DivingAirPro = 11;

        public static final int Filter_ND128 = 12;   // ND128
    }

    /**
     * Like several groups below, this one uses 0 for unknown and 1 for off, so a zero value does
     * not mean off.
     */
    public class AISwitchState {
        public static final int AI_SWITCH_UNKNOW = 0;
        public static final int AI_SWITCH_OFF = 1;
        public static final int AI_SWITCH_ON = 2;
    }

    /**
     * Codes 1 to 4 share the AE_EXTERNAL_ON prefix and differ only in their suffix; 0 is the off
     * code.
     */
    public class AeState {
        public static final int AE_EXTERNAL_OFF = 0;
        public static final int AE_EXTERNAL_ON_V1 = 1;
        public static final int AE_EXTERNAL_ON_V2 = 2;
        public static final int AE_EXTERNAL_ON_V3 = 3;
        public static final int AE_EXTERNAL_ON_V4 = 4;
    }

    /**
     * A non-zero test also matches AEFLICKER_TYPE_NONE and AEFLICKER_TYPE_UNKNOW; only 3 and 4
     * name a frequency.
     */
    public class AeFlickerType {
        public static final int AEFLICKER_TYPE_UNCOMPLETE = 0;
        public static final int AEFLICKER_TYPE_NONE = 1;      // 无flicker
        public static final int AEFLICKER_TYPE_UNKNOW = 2;
        public static final int AEFLICKER_TYPE_50HZ = 3;     // 50HZ
        public static final int AEFLICKER_TYPE_60HZ = 4;     // 60HZ
    }

    public class EvMapLevel {
        public static final int EVMAP_LEVEL_OFF = 0;
        public static final int EVMAP_LEVEL_LOW = 1;
        public static final int EVMAP_LEVEL_HIGH = 2;
    }

    public class SharpenState {
        public static final int SHARPEN_EXTERNAL_OFF = 0;    // 无锐化
        public static final int SHARPEN_EXTERNAL_ON = 1;     // 锐化
    }

    public class RemovePurpleFringing {
        public static final int REMOVR_PURPLE_FRINGING_NOT_SUPPORT = 0;
        public static final int REMOVR_PURPLE_FRINGING_INNER = 1;
        public static final int REMOVR_PURPLE_FRINGING_EXTERNAL = 2;
    }

    /**
     * The constants are declared out of numeric order: CYCLING is 2, RUNNING is 3 and PARENT_CHILD
     * is 4, and DIY at 9 comes after STARFIELD at 8. The values still cover 0 to 9 with no gaps,
     * so compare by value, not by position in the list.
     */
    public class PresetType {
        public static final int PRESET_TYPE_BASE = 0;
        public static final int PRESET_TYPE_VLOG = 1;// vlog
        public static final int PRESET_TYPE_PARENT_CHILD = 4;   // 亲子
        public static final int PRESET_TYPE_RUNNING = 3;
        public static final int PRESET_TYPE_CYCLING = 2;        // 骑行
        public static final int PRESET_TYPE_OUTDOOR = 5;        // 户外
        public static final int PRESET_TYPE_SKIING = 6;
        public static final int PRESET_TYPE_SURFING = 7;
        public static final int PRESET_TYPE_DIY = 9;
        public static final int PRESET_TYPE_STARFIELD = 8;      // 星空
    }

    /**
     * 0 is unknown and 1 is off, and codes 2 to 5 name processing variants, with 5 combining the
     * names of 2 and 3.
     */
    public class MCTFProcessType {
        public static final int MCTF_PROCESS_TYPE_UNKNOW = 0;
        public static final int MCTF_PROCESS_TYPE_OFF = 1;
        public static final int MCTF_PROCESS_TYPE_AMBA = 2;
        public static final int MCTF_PROCESS_TYPE_INSTA = 3;
        public static final int MCTF_PROCESS_TYPE_PUREVIDEO = 4;
        public static final int MCTF_PROCESS_TYPE_AMBA_INSTA = 5;
    }

    /**
     * Here 0 is HDR_PROCESS_EXTERNAL, not an unknown or off code, and NO_HDR is 2, so a zero value
     * names external processing.
     */
    public class HdrProcessType {
        public static final int HDR_PROCESS_EXTERNAL = 0;
        public static final int HDR_PROCESS_INNER = 1;
        public static final int NO_HDR = 2;
        public static final int HDR_PROCESS_EXTERNAL_VERSION2 = 3;
    }

    public class RepairedType {
        public static final int REPAIRED_TYPE_UNKNOWN = 0;
        public static final int REPAIRED_TYPE_FILE_REPAIRED_ASSIST = 1;
    }

    public class CoolingShellAlgoDetectedState {
        public static final int ALGO_NONE = 0;
        public static final int ALGO_ON = 1;
        public static final int ALGO_OFF = 2;
    }

    public class CoolingShellSelectedState {
        public static final int SELECTED_UNKNOW = 0;
        public static final int SELECTED_AUTO = 1;
        public static final int SELECTED_ON = 2;
        public static final int SELECTED_OFF = 3;
    }

    /**
     * These are codes, not multipliers: TIMESCALE_8X is stored as 2 and TIMESCALE_1_4X as 3, so
     * the number cannot be used as a speed factor.
     */
    public class TimeScale {
        public static final int TIMESCALE_1X = 0;
        public static final int TIMESCALE_4X = 1;
        public static final int TIMESCALE_8X = 2;
        public static final int TIMESCALE_1_4X = 3;
        public static final int TIMESCALE_1_8X = 4;
    }

    public class ImageStitchType {
        public static final int IMAGE_STITCH_TYPE_UNKNOWN = 0;
        public static final int IMAGE_STITCH_TYPE_ORIGINAL = 1;
        public static final int IMAGE_STITCH_TYPE_STITCHED = 2;
    }

    public class ThumbnailStitchType {
        public static final int THUMBNAIL_STITCH_TYPE_UNKNOWN = 0;
        public static final int THUMBNAIL_STITCH_TYPE_ORIGINAL = 1;
        public static final int THUMBNAIL_STITCH_TYPE_STITCHED = 2;
    }

    public class DirectionLockType {
        public static final int DIRECTION_LOCK_TYPE_UNKNOW = 0;
        public static final int DIRECTION_LOCK_TYPE_OFF = 1;
        public static final int DIRECTION_LOCK_TYPE_PANOFPVON = 2;
    }

    public class DewarpType {
        public static final int DEWARP_TYPE_UNKNOWN = 0;
        public static final int DEWARP_TYPE_OFF = 1;
        public static final int DEWARP_TYPE_ON = 2;
    }

    public class WaterMarkType {
        public static final int WATER_MARK_TYPE_UNKNOW = 0;
        public static final int WATER_MARK_TYPE_OFF = 1;           // 无水印
        public static final int WATER_MARK_TYPE_ON = 2;
        public static final int WATER_MARK_TYPE_PANO_ON = 3;
        public static final int WATER_MARK_TYPE_EIS_ON = 4;
    }

    /**
     * OFFSET_V6 is 4, not 6, so the number after V does not match the stored code. OFFSET_NUM is
     * 5, the count of codes 0 to 4 declared above it, which makes it usable as an exclusive upper
     * bound.
     */
    public class CaptureOffsetVersion {
        public static final int OFFSET_UNKNOWN = 0;
        public static final int OFFSET_V1 = 1;
        public static final int OFFSET_V2 = 2;
        public static final int OFFSET_V3 = 3;
        public static final int OFFSET_V6 = 4;
        public static final int OFFSET_NUM = 5;
    }

    /**
     * FILE_CATEGORY_UNKNOW is 0. An unset fileCategory field is null, not 0, so null and 0 are two
     * different ways of saying nothing.
     */
    public class FileCategory {
        public static final int FILE_CATEGORY_UNKNOW = 0;
        public static final int FILE_CATEGORY_PLANE = 1;                    // 平面
        public static final int FILE_CATEGORY_DOUBLE_FISH_EYE_PANO = 2;     // 双鱼眼全景
        public static final int FILE_CATEGORY_FISH_EYE = 3;                 // 单鱼眼
        public static final int FILE_CATEGORY_WIDE_ANGLE = 4;               // 广角
        public static final int FILE_CATEGORY_DOUBLE_HALF_FISH_EYE_PANO = 5;// 双半鱼眼全景
        public static final int FILE_CATEGORY_EQUIRECTANGULAR_PANO = 6;     // 等距柱状全景
    }

    /**
     * The codes run from 0 to 32 with no gaps. UNDEFINED is 0xffff, far outside that range, so a
     * range check from 0 to 32 leaves it out.
     */
    public class SubMediaType {
        public static final int VIDEO_NORMAL = 0;
        public static final int VIDEO_BULLETTIME = 1;
        public static final int VIDEO_TIMELAPSE = 2;
        public static final int PHOTO_NORMAL = 3;
        public static final int PHOTO_HDR = 4;
        public static final int PHOTO_INTERVALSHOOTING = 5;
        public static final int VIDEO_HDR = 6;
        public static final int PHOTO_BURST = 7;
        public static final int VIDEO_STATIC_TIMELAPSE = 8;
        public static final int VIDEO_TIMESHIFT = 9;
        public static final int PHOTO_AEB_NIGHT_MODE = 10;
        public static final int VIDEO_SUPER_NORMAL = 11;
        public static final int VIDEO_LOOPRECORDING = 12;
        public static final int PHOTO_STARLAPSE = 13;
        public static final int PHOTO_PANO_MODE = 14;
        public static final int VIDEO_FPV = 15;
        public static final int VIDEO_MOVIE = 16;
        public static final int VIDEO_SLOWMOTION = 17;
        public static final int VIDEO_SELFIE = 18;
        public static final int PHOTO_PURESHOTPLUS = 19;
        public static final int VIDEO_PURE = 20;
        public static final int VIDEO_STARLAPSE = 21;
        public static final int PHOTO_STARTRAIL = 22;
        public static final int VIDEO_DASH_CAM = 23;
        public static final int VIDEO_VIR_PTZ = 24;
        public static final int VIDEO_ORDINARY = 25;
        public static final int PHOTO_ORDINARY = 26;
        public static final int VIDEO_IEV = 27;
        public static final int PHOTO_AEB = 28;
        public static final int LONG_EXP = 29;
        public static final int PHOTO_360_PANO = 30;
        public static final int PHOTO_SUPER_PANO = 31;
        public static final int PHOTO_GIMBAL_PANO_MODE = 32;

        public static final int UNDEFINED = 0xffff;        // 未定义类型
    }

    /**
     * 0 is unknown; vertical and horizontal framing are 1 and 2.
     */
    public class ScreenOrientation {
        public static final int CAM_SCREEN_UNKNOWN = 0;
        public static final int CAM_SCREEN_VERTI = 1;    // 垂直取景
        public static final int CAM_SCREEN_HORIZ = 2;    // 水平取景
    }

    /**
     * Declared from high to low. Thick is 0, so zero is a real battery code here, not an unknown
     * marker.
     */
    public class BatteryType {
        public static final int Vertical = 2;
        public static final int Thin = 1;
        public static final int Thick = 0;
    }

    /**
     * 0 means no flip, and the three flip codes are 1 to 3.
     */
    public class CaptureFlipType {
        public static final int CAPTURE_FILP_TYPE_NULL = 0;
        public static final int CAPTURE_FILP_TYPE_0_HORZ_FLIP = 1;
        public static final int CAPTURE_FILP_TYPE_180_HORZ_FLIP = 2;
        public static final int CAPTURE_FILP_TYPE_PHOTO_HORZ_FLIP = 3;
    }

    /**
     * Rotate90 is 1 here, while FileRotate keeps 0 for unknown and stores 90 degrees as 2, so the
     * two encodings must not be mixed.
     */
    public class ONERCameraPosture {
        public static final int Rotate0 = 0;
        public static final int Rotate90 = 1;
        public static final int Rotate180 = 2;
        public static final int Rotate270 = 3;
    }

    /**
     * FOV_TYPE_NUM is 19, the count of codes 0 to 18 declared above it.
     */
    public class FovType {
        public static final int FOV_TYPE_UNKNOWN = 0;
        public static final int FOV_TYPE_WIDE = 1;
        public static final int FOV_TYPE_LINEAR = 2;
        public static final int FOV_TYPE_ULTRAWIDE = 3;
        public static final int FOV_TYPE_NARROW = 4;
        public static final int FOV_TYPE_POV = 5;
        public static final int FOV_TYPE_LINEARPLUS = 6;
        public static final int FOV_TYPE_LINEARHORIZON = 7;
        public static final int FOV_TYPE_FPV = 8;
        public static final int FOV_TYPE_SUPER = 9;
        public static final int FOV_TYPE_TINYPLANET = 10;
        public static final int FOV_TYPE_INFINITYWIDE = 11;
        public static final int FOV_TYPE_360LINEARHORIZON = 12;
        public static final int FOV_TYPE_MAX_VIEW = 13;
        public static final int FOV_TYPE_DEWARP = 14;
        public static final int FOV_TYPE_MEGA = 15;
        public static final int FOV_TYPE_BULLETTIME = 16;
        public static final int FOV_TYPE_MOSQUITO = 17;
        public static final int FOV_TYPE_SUPER_MICRO = 18;
        public static final int FOV_TYPE_NUM = 19;
    }

    // LivePhoto/LiveVideo
    public class LiveModeType {
        public static final int LIVE_MODE_TYPE_INVALID = 0;
        public static final int LIVE_MODE_TYPE_PHOTO = 1;
        public static final int LIVE_MODE_TYPE_VIDEO = 2;
    }

    /**
     * 0 is invalid; 1 to 3 are the named scene types.
     */
    public class LiveSceneType {
        public static final int LIVE_SCENE_TYPE_INVALID = 0;
        public static final int LIVE_SCENE_TYPE_FIRST_CAPTURE = 1;
        public static final int LIVE_SCENE_TYPE_RAISE_LOWER_HAND = 2;
        public static final int LIVE_SCENE_TYPE_DYNAMIC_FPS = 3;
    }

    public class LiveSDKVersion {
        public static final int LIVE_SDK_VERSION_INVALID = 0;
        public static final int LIVE_SDK_VERSION_NORMAL = 1;
        public static final int LIVE_SDK_VERSION_Z03_V1 = 2;
    }

    public class CaptureRecommendStitchType {
        public static final int CAPTURE_RECOMMEND_STITCH_TYPE_UNKNOWN = 0;
        public static final int CAPTURE_RECOMMEND_STITCH_TYPE_AI_2 = 1;
    }

    public class StreetPhotoHorizCorrection {
        public static final int HORIZ_CORRECTION_UNKNOWN = 0;
        public static final int HORIZ_CORRECTION_OFF = 1;
        public static final int HORIZ_CORRECTION_ON = 2;
    }

    public class ShootingAccessoriesType {
        public static final int ACCESSORIES_NONE = 0;
        public static final int ACCESSORIES_STREET = 1;
    }

    /**
     * Codes 8 to 12 share the MICEO_LENS prefix. 8 has no suffix, while 9 to 12 add one, so a test
     * for this whole family needs the range 8 to 12, not just 8.
     */
    public class LensAccessoryType {
        public static final int LENS_ACCESSORIES_TYPE_UNKOWN = 0;
        public static final int LENS_ACCESSORIES_TYPE_STANDARD = 1;
        public static final int LENS_ACCESSORIES_TYPE_BLACK_MIST_FILTER = 2;
        public static final int LENS_ACCESSORIES_TYPE_WIDE_ANGLE_LENS = 3;
        public static final int LENS_ACCESSORIES_TYPE_ADJUSTABLE_MACRO_LENS = 4;
        public static final int LENS_ACCESSORIES_TYPE_ANAMORPHIC_LENS = 5;
        public static final int LENS_ACCESSORIES_TYPE_STAR_FILTER = 6;
        public static final int LENS_ACCESSORIES_TYPE_ND_FILTER = 7; // 中性灰色滤镜
        public static final int LENS_ACCESSORIES_TYPE_MICEO_LENS = 8;
        public static final int LENS_ACCESSORIES_TYPE_MICEO_LENS_5 = 9; // 微摄镜头 5
        public static final int LENS_ACCESSORIES_TYPE_MICEO_LENS_11P6 = 10; // 微摄镜头 11.6
        public static final int LENS_ACCESSORIES_TYPE_MICEO_LENS_21P5 = 11; // 微摄镜头 21.5
        public static final int LENS_ACCESSORIES_TYPE_MICEO_LENS_38 = 12; // 微摄镜头 38
    }

    /**
     * Unlike most groups here, 0 is a real mode, UAV_CAM_MODE_RECORD, and there is no unknown
     * code; 10 is the highest value.
     */
    public class UavCameraMode {
        public static final int UAV_CAM_MODE_RECORD = 0;                // 录像
        public static final int UAV_CAM_MODE_PHOTO = 1;                 // 拍照
        public static final int UAV_CAM_MODE_TIMELAPSE = 2;             // 延时
        public static final int UAV_CAM_MODE_HDR_RECORD = 3;            // HDR录像
        public static final int UAV_CAM_MODE_SLOWMOTION = 4;            // 慢动作
        public static final int UAV_CAM_MODE_PHOTO_HDR = 5;             // HDR拍照
        public static final int UAV_CAM_MODE_PHOTO_BURST = 6;           // 连拍拍照
        public static final int UAV_CAM_MODE_PHOTO_AEB = 7;             // AEB拍照
        public static final int UAV_CAM_MODE_PHOTO_INTERVAL = 8;        // 定时拍照
        public static final int UAV_CAM_MODE_PHOTO_STACK = 9;           // 叠图拍照
        public static final int UAV_CAM_MODE_PLAYBACK = 10;             // 回放
    }

    /**
     * DEFAULT takes 0, so a zero value selects the default output instead of marking it as
     * unknown.
     */
    public class ExpectOutputType {
        public static final int DEFAULT = 0;
        public static final int INSTA_PANO = 1;
        public static final int MULTI_CAMERA = 2;
        public static final int ONE_TAKE = 3;
    }

    /**
     * SENSOR_DEVICE_ALL is 3, which equals FRONT (1) plus REAR (2), but nothing in this class
     * combines or tests these values as bits.
     */
    public class SensorDevice {
        public static final int SENSOR_DEVICE_UNKNOWN = 0;
        public static final int SENSOR_DEVICE_FRONT = 1;
        public static final int SENSOR_DEVICE_REAR = 2;
        public static final int SENSOR_DEVICE_ALL = 3;
    }

    /**
     * The class name is spelt FileSplieType, and code must use that spelling to reach these
     * constants. 0 is unknown, 1 is not split and 2 is split.
     */
    public class FileSplieType {
        public static final int FILE_SPLIT_TYPE_UNKNOW = 0;     // 未知
        public static final int FILE_SPLIT_TYPE_NOT_SPLIT = 1;     // 未切分
        public static final int FILE_SPLIT_TYPE_SPLITTED = 2;     // 已切分
    }

    public class PureShotProcessType {
        public static final int PURESHOT_PROCESS_EXTERNAL = 0;
        public static final int PURESHOT_PROCESS_INNER = 1;
    }

    /**
     * The stored code is not the angle: FILE_ROTATE_90 is 2 and FILE_ROTATE_270 is 4, because 0 is
     * kept for unknown.
     */
    public class FileRotate {
        public static final int FILE_ROTATE_UNKNOWN = 0;
        public static final int FILE_ROTATE_0 = 1;
        public static final int FILE_ROTATE_90 = 2;
        public static final int FILE_ROTATE_180 = 3;
        public static final int FILE_ROTATE_270 = 4;
    }

    public class ReprocessingType {
        public static final int REPROCESSING_TYPE_UNKNOWN = 0;
        public static final int REPROCESSING_TYPE_INSIDE = 1;
    }

    public class ResolutionType {
        public static final int INS_RES_UNKNOW = 0;
        public static final int INS_RES_PLUS = 1;
    }

    public class GyroDeviceType {
        public static final int INSDEV_IMU_TYPE_20948 = 0;
        public static final int INSDEV_IMU_TYPE_40609 = 1;
    }

    public class FolderType {
        public static final int FOLDERTYPE_UNKNOW = 0;
        public static final int FOLDERTYPE_INTERVAL_VIDEO = 1; // 定间隔录像
    }

    public class GyroFilterType {
        public static final int GYRO_FILTER_TYPE_UNKNOWN = 0;
        public static final int GYRO_FILTER_TYPE_BRUTE = 1;
        public static final int GYRO_FILTER_TYPE_AKF = 2;
    }

    /**
     * 0 is unknown; 1 and 2 name the two storage kinds.
     */
    public class TimelapseStorageType {
        public static final int TIMELAPS_STORAGE_TYPE_UNKNOW = 0;
        public static final int TIMELAPS_STORAGE_TYPE_GYRO = 1;   // gyro
        public static final int TIMELAPS_STORAGE_TYPE_QUATERNION = 2; // 四元数
    }

    /**
     * CLOUD_VIDEO_TYPE_ORIGINAL takes 0, so there is no unknown code and a zero value means an
     * original video.
     */
    public class CloudVideoType { // 云端视频的类型
        public static final int CLOUD_VIDEO_TYPE_ORIGINAL = 0;        // 原始视频
        public static final int CLOUD_VIDEO_TYPE_AGENT = 1;           // 代理视频
        public static final int CLOUD_VIDEO_TYPE_STITCHED_PANO = 2;   // 缝合视频
        public static final int CLOUD_VIDEO_TYPE_EACUBEMAP = 3;       // 等立方体映射视频
        public static final int CLOUD_VIDEO_TYPE_SINGLE_FISHEYE = 4;  // 单个鱼眼流视频
    }

    /**
     * Codes 4 and 5 are the intra versions of codes 1 and 2.
     */
    public class CodecType {
        public static final int VIDEO_CODEC_TYPE_UNKNOW = 0;
        public static final int VIDEO_CODEC_TYPE_H264 = 1;
        public static final int VIDEO_CODEC_TYPE_H265 = 2;
        public static final int VIDEO_CODEC_TYPE_MJPEG = 3;
        public static final int VIDEO_CODEC_TYPE_H264_INTRA = 4;
        public static final int VIDEO_CODEC_TYPE_H265_INTRA = 5;
    }

    /**
     * The codes run from 0 to 24 with no gaps. The AIRPODDEV prefix appears on 6, on 12 to 19 and
     * on 22 and 23, so one prefix family is not one numeric range.
     */
    public class AudioMode {
        public static final int AUDIO_MODE_UNKNOWN = 0;
        public static final int AUDIO_MODE_FOCUS = 1;                // 聚焦
        public static final int AUDIO_MODE_STEREO = 2;
        public static final int AUDIO_MODE_360 = 3;                  // 全景
        public static final int AUDIO_MODE_RS_STEREO = 4;
        public static final int AUDIO_MODE_EXTMICDEV = 5;            // 外接麦克风
        public static final int AUDIO_MODE_AIRPODDEV = 6;
        public static final int AUDIO_MODE_INSALGO_FOCUS = 7;
        public static final int AUDIO_MODE_ADAPTIVE_DENOISE = 8;     // 自适应降噪
        public static final int AUDIO_MODE_AI = 9;                   // AI模式
        public static final int AUDIO_MODE_AMBISONIC = 10;
        public static final int AUDIO_MODE_SPEECH_ENHANCE = 11;      // SpeechEnhance
        public static final int AUDIO_MODE_AIRPODDEV_FOCUS = 12;
        public static final int AUDIO_MODE_AIRPODDEV_WINDREDUCTION = 13;
        public static final int AUDIO_MODE_AIRPODDEV_STEREO = 14;
        public static final int AUDIO_MODE_AIRPODDEV_EXTMICDEV = 15;
        public static final int AUDIO_MODE_AIRPODDEV_AI_WINDREDUCTION = 16;
        public static final int AUDIO_MODE_AIRPODDEV_TRADITION_WINDREDUCTION = 17;
        public static final int AUDIO_MODE_AIRPODDEV_SPEECH_ENHANCE = 18;
        public static final int AUDIO_MODE_AIRPODDEV_SPEECH_AMBISONIC = 19;
        public static final int AUDIO_MODE_AI_WINDREDUCTION_INNER = 20;
        public static final int AUDIO_MODE_SPEECH_ENHANCE_INNER = 21;
        public static final int AUDIO_MODE_AIRPODDEV_AI_WINDREDUCTION_INNER = 22;
        public static final int AUDIO_MODE_AIRPODDEV_SPEECH_ENHANCE_INNER = 23;
        public static final int AUDIO_MODE_RESERVE2 = 24;
    }

    public class PanoRecordType {
        public static final int PANO_RECORD_TYPE_UNKNOW = 0;
        public static final int PANO_RECORD_TYPE_SPLIT_FILE = 1;
        public static final int PANO_RECORD_TYPE_MULTI_TRACK = 2;
    }

    /**
     * 0 is unknown; 1 and 2 name the two track orders.
     */
    public class PanoRecordMultiTrackOrder {
        public static final int PANO_RECORD_TRACK_ORDER_UNKNOW = 0;
        public static final int PANO_RECORD_TRACK_ORDER_TRACK0_STREAM10 = 1;
        public static final int PANO_RECORD_TRACK_ORDER_TRACK0_STREAM00 = 2;
    }

    /**
     * The three dual-stream codes are 2 to 4, with the reversed track form at 4.
     */
    public class StreamType {
        public static final int STREAM_TYPE_UNKNOW = 0;
        public static final int STREAM_TYPE_SINGLE_STREAM_FILE = 1;
        public static final int STREAM_TYPE_DUAL_STREAM_FILE = 2;
        public static final int STREAM_TYPE_DUAL_STREAM_TRACK = 3;
        public static final int STREAM_TYPE_DUAL_STREAM_TRACK_REVERSE = 4;

    }

    /**
     * RAW_CAPTURE_TYPE_OFF is 0, so here zero means an explicit off, not unknown.
     */
    public class RawCaptureType {
        public static final int RAW_CAPTURE_TYPE_OFF = 0;
        public static final int RAW_CAPTURE_TYPE_DNG = 1;          // 保存dng文件
        public static final int RAW_CAPTURE_TYPE_RAW = 2;
        public static final int RAW_CAPTURE_TYPE_PURESHOT = 3;
    }
}
