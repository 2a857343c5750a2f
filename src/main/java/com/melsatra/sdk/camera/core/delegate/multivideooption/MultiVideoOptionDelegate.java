package com.melsatra.sdk.camera.core.delegate.multivideooption;

import com.melsatra.sdk.camera.core.model.FunctionMode;
import com.melsatra.sdk.camera.core.model.photography.RecordResolution;

import insta360.messages.MultiPhotographyOptionsType;

import java.util.List;

import kotlin.coroutines.Continuation;

/**
 * 多路录制选项委托接口。
 * 管理多路录制的分辨率、内部 FlowState 状态等。
 */
public interface MultiVideoOptionDelegate {

    /**
     * 获取指定模式的多路录制分辨率
     */
    Object getMultiVideoResolution_IoAF18A(FunctionMode functionMode);

    /**
     * 获取指定模式的多路录制内部 FlowState 状态
     */
    Object getMultiVideoInternalFlowState_IoAF18A(FunctionMode functionMode);

    /**
     * 设置多路录制分辨率
     */
    Object setMultiVideoResolution_0E7RQCE(FunctionMode functionMode, RecordResolution resolution, Continuation continuation);

    /**
     * 设置多路录制内部 FlowState 开关
     */
    Object setMultiVideoInternalFlowState_0E7RQCE(FunctionMode functionMode, boolean enabled, Continuation continuation);

    /**
     * 获取所有多路录制选项
     */
    Object fetchAllMultiVideoOptions_IoAF18A(Continuation continuation);

    /**
     * 获取指定模式的所有多路录制选项
     */
    Object fetchAllMultiVideoOptions_gIAlu_s(FunctionMode functionMode, Continuation continuation);

    /**
     * 获取指定模式的多路录制分辨率
     */
    Object fetchMultiVideoResolution_gIAlu_s(FunctionMode functionMode, Continuation continuation);

    /**
     * 获取指定模式的内部 FlowState 状态
     */
    Object fetchMultiVideoInternalFlowState_gIAlu_s(FunctionMode functionMode, Continuation continuation);

    /**
     * 获取指定类型的多路录制选项
     */
    Object fetchMultiVideoOptions_0E7RQCE(FunctionMode functionMode, List<? extends MultiPhotographyOptionsType> optionTypes, Continuation continuation);
}
