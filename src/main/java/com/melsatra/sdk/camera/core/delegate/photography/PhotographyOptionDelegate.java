/*
 * Declares the contract for reading and writing photography options per FunctionMode. Three
 * families share option names: get methods take only the mode and no Continuation, set methods
 * take the mode, a new value and a kotlin Continuation last, and fetch methods take the mode and a
 * Continuation. Bulk fetches read by a list of PhotographyOptionType or read all options, and one
 * bulk setter writes a map. Every method returns Object, so a caller casts the result to the type
 * it expects.
 */
package com.melsatra.sdk.camera.core.delegate.photography;

import com.melsatra.sdk.camera.core.model.FunctionMode;
import com.melsatra.sdk.camera.core.model.photography.ExportType;
import com.melsatra.sdk.camera.core.model.photography.Exposure;
import com.melsatra.sdk.camera.core.model.photography.FlowStateLevel;
import com.melsatra.sdk.camera.core.model.photography.FovType;
import com.melsatra.sdk.camera.core.model.photography.Iq3AMode;
import com.melsatra.sdk.camera.core.model.photography.PanoExposureMode;
import com.melsatra.sdk.camera.core.model.photography.PhotoHdrType;
import com.melsatra.sdk.camera.core.model.photography.PhotoResolution;
import com.melsatra.sdk.camera.core.model.photography.PhotoSize;
import com.melsatra.sdk.camera.core.model.photography.RawType;
import com.melsatra.sdk.camera.core.model.photography.RecordResolution;
import com.melsatra.sdk.camera.core.model.photography.ResolutionRecordLimit;
import com.melsatra.sdk.camera.core.model.photography.VideoGammaMode;
import com.melsatra.sdk.camera.core.model.photography.VideoSelfieMode;
import com.melsatra.sdk.camera.core.model.photography.WB;

import insta360.messages.PhotographyOptionType;

import java.util.List;
import java.util.Map;

import kotlin.coroutines.Continuation;

/**
 * 拍摄选项委托接口，定义所有拍摄参数的读取和设置操作。
 * 包括分辨率、曝光、白平衡、录制时长、变焦、HDR 等各类拍摄选项。
 */
public interface PhotographyOptionDelegate {

    // ========== 获取拍摄选项 ==========

    /**
     * 获取指定功能模式的变焦倍数
     */
    Object getZoomScale_IoAF18A(FunctionMode functionMode);

    /**
     * 获取指定功能模式的连拍时间
     */
    Object getBurstCaptureTime_IoAF18A(FunctionMode functionMode);

    /**
     * Has no Continuation, so the answer comes back from this call itself; the writing side,
     * setResolutionRecordLimits, takes a List of ResolutionRecordLimit for the same option.
     */
    Object getResolutionRecordLimits_IoAF18A(FunctionMode functionMode);

    Object getExportType_IoAF18A(FunctionMode functionMode);

    Object getBurstCaptureNum_IoAF18A(FunctionMode functionMode);

    /**
     * Switch getters such as this one and getILogSwitch pair with setters whose new value is a
     * boolean named enabled, so a caller writes these options back as a boolean.
     */
    Object getPureVideoEnhancSwitch_IoAF18A(FunctionMode functionMode);

    Object getILogSwitch_IoAF18A(FunctionMode functionMode);

    Object getPhotoResolution_IoAF18A(FunctionMode functionMode);

    Object getVideoSelfieMode_IoAF18A(FunctionMode functionMode);

    Object getFovType_IoAF18A(FunctionMode functionMode);

    Object getIq3AMode_IoAF18A(FunctionMode functionMode);

    Object getRecordDuration_IoAF18A(FunctionMode functionMode);

    Object getPhotoHdrType_IoAF18A(FunctionMode functionMode);

    Object getRecordResolution_IoAF18A(FunctionMode functionMode);

    /**
     * getRemaining is read-only in this interface: it has fetchRemaining as its counterpart but no
     * setter, unlike most options here.
     */
    Object getRemaining_IoAF18A(FunctionMode functionMode);

    Object getVideoGammaMode_IoAF18A(FunctionMode functionMode);

    Object getRawType_IoAF18A(FunctionMode functionMode);

    Object getLivePhotoMode_IoAF18A(FunctionMode functionMode);

    Object getFocalLength_IoAF18A(FunctionMode functionMode);

    Object getPanoExposureMode_IoAF18A(FunctionMode functionMode);

    Object getHdrSwitch_IoAF18A(FunctionMode functionMode);

    /**
     * The matching setter takes frequency as an int, so values written back are whole numbers.
     */
    Object getAccelerateFrequency_IoAF18A(FunctionMode functionMode);

    /**
     * Kept apart from getWhiteBalance below even though setWhiteBalanceValue and setWhiteBalance
     * both take a WB; because the types match, the compiler will not catch a call wired to the
     * wrong one.
     */
    Object getWhiteBalanceValue_IoAF18A(FunctionMode functionMode);

    /**
     * 获取指定功能模式的静帧曝光设置
     */
    Object getStillExposure_IoAF18A(FunctionMode functionMode);

    Object getDoubleZoomEnable_IoAF18A(FunctionMode functionMode);

    /**
     * getMaxRecordDuration and getRecordDuration are separate options whose setters both take an
     * int named durationSeconds, so swapping them still compiles.
     */
    Object getMaxRecordDuration_IoAF18A(FunctionMode functionMode);

    Object getVideoExposure_IoAF18A(FunctionMode functionMode);

    Object getPhotographySelfTimer_IoAF18A(FunctionMode functionMode);

    Object getPhotoSize_IoAF18A(FunctionMode functionMode);

    Object getVideoIsoTopLimit_IoAF18A(FunctionMode functionMode);

    /**
     * 获取指定功能模式的曝光补偿值
     */
    Object getExposureBias_IoAF18A(FunctionMode functionMode);

    /**
     * The setter for this option takes a plain int, so nothing in the signature bounds the values
     * a caller may pass.
     */
    Object getAeb_IoAF18A(FunctionMode functionMode);

    /**
     * Note the lowercase s in Flowstate, unlike FlowStateLevel; this option also has no setter,
     * only fetchFlowstateBaseEnable, so it can be read but not written here.
     */
    Object getFlowstateBaseEnable_IoAF18A(FunctionMode functionMode);

    Object getP3Switch_IoAF18A(FunctionMode functionMode);

    Object getWhiteBalance_IoAF18A(FunctionMode functionMode);

    Object getFlowStateLevel_IoAF18A(FunctionMode functionMode);

    /**
     * FlowStateLevel and FlowStateLevelCv5 are separate options whose setters share the
     * FlowStateLevel type, so the value alone does not say which option it belongs to.
     */
    Object getFlowStateLevelCv5_IoAF18A(FunctionMode functionMode);

    // ========== 设置拍摄选项 ==========

    Object setStillExposure_0E7RQCE(FunctionMode functionMode, Exposure exposure, Continuation continuation);

    /**
     * Each setter takes the FunctionMode first, the new value second and a kotlin Continuation
     * last, the callback through which a coroutine call can resume its caller.
     */
    Object setAeb_0E7RQCE(FunctionMode functionMode, int aeb, Continuation continuation);

    Object setILogSwitch_0E7RQCE(FunctionMode functionMode, boolean enabled, Continuation continuation);

    Object setDoubleZoomEnable_0E7RQCE(FunctionMode functionMode, boolean enabled, Continuation continuation);

    /**
     * setBurstCaptureTime and setBurstCaptureNum write one burst value each; setBurstCaptureParams
     * further down takes both in a single call.
     */
    Object setBurstCaptureTime_0E7RQCE(FunctionMode functionMode, int timeSeconds, Continuation continuation);

    Object setBurstCaptureNum_0E7RQCE(FunctionMode functionMode, int count, Continuation continuation);

    Object setVideoExposure_0E7RQCE(FunctionMode functionMode, Exposure exposure, Continuation continuation);

    /**
     * Durations are whole seconds, as the parameter name states, e.g. 90 for a minute and a half;
     * setRecordDuration below uses the same unit.
     */
    Object setMaxRecordDuration_0E7RQCE(FunctionMode functionMode, int durationSeconds, Continuation continuation);

    /**
     * Zoom scale, focal length and exposure bias are the only single options written as a double.
     */
    Object setZoomScale_0E7RQCE(FunctionMode functionMode, double scale, Continuation continuation);

    Object setLivePhotoMode_0E7RQCE(FunctionMode functionMode, boolean enabled, Continuation continuation);

    Object setRecordDuration_0E7RQCE(FunctionMode functionMode, int durationSeconds, Continuation continuation);

    Object setPhotographySelfTimer_0E7RQCE(FunctionMode functionMode, int seconds, Continuation continuation);

    Object setPhotoHdrType_0E7RQCE(FunctionMode functionMode, PhotoHdrType hdrType, Continuation continuation);

    Object setVideoSelfieMode_0E7RQCE(FunctionMode functionMode, VideoSelfieMode selfieMode, Continuation continuation);

    Object setVideoGammaMode_0E7RQCE(FunctionMode functionMode, VideoGammaMode gammaMode, Continuation continuation);

    Object setRecordResolution_0E7RQCE(FunctionMode functionMode, RecordResolution resolution, Continuation continuation);

    Object setPanoExposureMode_0E7RQCE(FunctionMode functionMode, PanoExposureMode exposureMode, Continuation continuation);

    /**
     * Takes count before timeSeconds and both are int, so swapped arguments still compile; for
     * example (mode, 10, 3, c) passes count 10 and timeSeconds 3.
     */
    Object setBurstCaptureParams_BWLJW6A(FunctionMode functionMode, int count, int timeSeconds, Continuation continuation);

    Object setAccelerateFrequency_0E7RQCE(FunctionMode functionMode, int frequency, Continuation continuation);

    /**
     * Takes the whole list of limits in one call rather than one limit at a time.
     */
    Object setResolutionRecordLimits_0E7RQCE(FunctionMode functionMode, List<ResolutionRecordLimit> limits, Continuation continuation);

    Object setHdrSwitch_0E7RQCE(FunctionMode functionMode, boolean enabled, Continuation continuation);

    Object setPhotoResolution_0E7RQCE(FunctionMode functionMode, PhotoResolution resolution, Continuation continuation);

    Object setWhiteBalanceValue_0E7RQCE(FunctionMode functionMode, WB whiteBalance, Continuation continuation);

    Object setFocalLength_0E7RQCE(FunctionMode functionMode, double focalLength, Continuation continuation);

    Object setWhiteBalance_0E7RQCE(FunctionMode functionMode, WB whiteBalance, Continuation continuation);

    Object setFlowStateLevel_0E7RQCE(FunctionMode functionMode, FlowStateLevel level, Continuation continuation);

    Object setFlowStateLevelCv5_0E7RQCE(FunctionMode functionMode, FlowStateLevel level, Continuation continuation);

    Object setIq3AMode_0E7RQCE(FunctionMode functionMode, Iq3AMode iq3AMode, Continuation continuation);

    Object setVideoIsoTopLimit_0E7RQCE(FunctionMode functionMode, int isoLimit, Continuation continuation);

    Object setExportType_0E7RQCE(FunctionMode functionMode, ExportType exportType, Continuation continuation);

    Object setPureVideoEnhancSwitch_0E7RQCE(FunctionMode functionMode, boolean enabled, Continuation continuation);

    Object setP3Switch_0E7RQCE(FunctionMode functionMode, boolean enabled, Continuation continuation);

    Object setRawType_0E7RQCE(FunctionMode functionMode, RawType rawType, Continuation continuation);

    Object setPhotoSize_0E7RQCE(FunctionMode functionMode, PhotoSize photoSize, Continuation continuation);

    Object setExposureBias_0E7RQCE(FunctionMode functionMode, double bias, Continuation continuation);

    Object setFovType_0E7RQCE(FunctionMode functionMode, FovType fovType, Continuation continuation);

    /**
     * Writes several options in one call: each key is a PhotographyOptionType and each value is
     * typed only as Object, so the compiler cannot check that a value suits its key.
     */
    Object setPhotographyOptions_0E7RQCE(FunctionMode functionMode, Map<PhotographyOptionType, ? extends Object> options, Continuation continuation);

    // ========== 获取选项 ==========

    Object fetchAllPhotographyOptions_gIAlu_s(FunctionMode functionMode, Continuation continuation);
    /**
     * Every getter above has a fetch here with the same option name that takes the mode plus a
     * Continuation; use the fetch form where the call must be able to suspend, since the getter
     * has no Continuation.
     */
    Object fetchFlowStateLevelCv5_gIAlu_s(FunctionMode functionMode, Continuation continuation);
    Object fetchAccelerateFrequency_gIAlu_s(FunctionMode functionMode, Continuation continuation);
    Object fetchAeb_gIAlu_s(FunctionMode functionMode, Continuation continuation);
    Object fetchBurstCaptureNum_gIAlu_s(FunctionMode functionMode, Continuation continuation);
    Object fetchBurstCaptureTime_gIAlu_s(FunctionMode functionMode, Continuation continuation);
    Object fetchDoubleZoomEnable_gIAlu_s(FunctionMode functionMode, Continuation continuation);
    Object fetchExportType_gIAlu_s(FunctionMode functionMode, Continuation continuation);
    Object fetchExposureBias_gIAlu_s(FunctionMode functionMode, Continuation continuation);
    Object fetchFlowStateLevel_gIAlu_s(FunctionMode functionMode, Continuation continuation);
    Object fetchFlowstateBaseEnable_gIAlu_s(FunctionMode functionMode, Continuation continuation);
    Object fetchFocalLength_gIAlu_s(FunctionMode functionMode, Continuation continuation);
    Object fetchFovType_gIAlu_s(FunctionMode functionMode, Continuation continuation);
    Object fetchHdrSwitch_gIAlu_s(FunctionMode functionMode, Continuation continuation);
    Object fetchILogSwitch_gIAlu_s(FunctionMode functionMode, Continuation continuation);
    Object fetchIq3AMode_gIAlu_s(FunctionMode functionMode, Continuation continuation);
    Object fetchLivePhotoMode_gIAlu_s(FunctionMode functionMode, Continuation continuation);
    Object fetchMaxRecordDuration_gIAlu_s(FunctionMode functionMode, Continuation continuation);
    Object fetchP3Switch_gIAlu_s(FunctionMode functionMode, Continuation continuation);
    Object fetchPanoExposureMode_gIAlu_s(FunctionMode functionMode, Continuation continuation);
    Object fetchPhotoHdrType_gIAlu_s(FunctionMode functionMode, Continuation continuation);
    Object fetchPhotoResolution_gIAlu_s(FunctionMode functionMode, Continuation continuation);
    Object fetchPhotoSize_gIAlu_s(FunctionMode functionMode, Continuation continuation);
    Object fetchPhotographySelfTimer_gIAlu_s(FunctionMode functionMode, Continuation continuation);
    Object fetchPureVideoEnhancSwitch_gIAlu_s(FunctionMode functionMode, Continuation continuation);
    Object fetchRawType_gIAlu_s(FunctionMode functionMode, Continuation continuation);
    Object fetchRecordDuration_gIAlu_s(FunctionMode functionMode, Continuation continuation);
    Object fetchRecordResolution_gIAlu_s(FunctionMode functionMode, Continuation continuation);
    Object fetchRemaining_gIAlu_s(FunctionMode functionMode, Continuation continuation);
    Object fetchResolutionRecordLimits_gIAlu_s(FunctionMode functionMode, Continuation continuation);
    Object fetchStillExposure_gIAlu_s(FunctionMode functionMode, Continuation continuation);
    Object fetchVideoExposure_gIAlu_s(FunctionMode functionMode, Continuation continuation);
    Object fetchVideoGammaMode_gIAlu_s(FunctionMode functionMode, Continuation continuation);
    Object fetchVideoIsoTopLimit_gIAlu_s(FunctionMode functionMode, Continuation continuation);
    Object fetchVideoSelfieMode_gIAlu_s(FunctionMode functionMode, Continuation continuation);
    Object fetchWhiteBalance_gIAlu_s(FunctionMode functionMode, Continuation continuation);
    Object fetchWhiteBalanceValue_gIAlu_s(FunctionMode functionMode, Continuation continuation);
    Object fetchZoomScale_gIAlu_s(FunctionMode functionMode, Continuation continuation);
    /**
     * Unlike fetchAllPhotographyOptions_gIAlu_s above, takes no FunctionMode, so its arguments do
     * not narrow it to one mode.
     */
    Object fetchAllPhotographyOptions_IoAF18A(Continuation continuation);
    /**
     * The option types arrive as a list; the wildcard lets a List of any PhotographyOptionType
     * subtype be passed.
     */
    Object fetchPhotographyOptions_0E7RQCE(FunctionMode functionMode, List<? extends PhotographyOptionType> optionTypes, Continuation continuation);
    /**
     * Has the same parameters as fetchPhotographyOptions_0E7RQCE, so only the name tells the two
     * apart at a call site.
     */
    Object fetchMorePhotographyOptions_0E7RQCE(FunctionMode functionMode, List<? extends PhotographyOptionType> optionTypes, Continuation continuation);
}
