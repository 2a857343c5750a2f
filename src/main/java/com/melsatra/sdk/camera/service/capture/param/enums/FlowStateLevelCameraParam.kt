/*
 * Maps the "flowstate_level" camera parameter to FlowStateLevel values through EnumCameraParam,
 * converting between the enum and its native integer or proto name. Reading, writing and fetching
 * each first ask the device core for the camera type, then pick either the Cv5 call or the
 * standard core call. The same four-type list and fallback appear in all three methods, so any
 * change to which cameras use Cv5 must be made in each one.
 */
package com.melsatra.sdk.camera.service.capture.param.enums

import com.melsatra.sdk.camera.core.DeviceCore
import com.melsatra.sdk.camera.core.model.CameraType
import com.melsatra.sdk.camera.core.model.FunctionMode
import com.melsatra.sdk.camera.core.model.photography.FlowStateLevel
import unnamed.Invoker

class FlowStateLevelCameraParam(
    readInvoker: Invoker,
    writeInvoker: Invoker
) : EnumCameraParam<FlowStateLevel>(
    paramName = "flowstate_level",
    readInvoker = readInvoker,
    writeInvoker = writeInvoker
) {
    /**
     * No FlowStateLevel stands for an unknown value here, so null is returned; how null is handled
     * is left to EnumCameraParam.
     */
    override fun unknowValue(): FlowStateLevel? {
        return null
    }

    /**
     * Decoding goes through nativeOf, while toInt below uses nativeValue; the two must stay paired
     * for values to round-trip.
     */
    override fun fromInt(value: Int): FlowStateLevel {
        return FlowStateLevel.nativeOf(value)
    }

    /**
     * Names use the proto form via protoOf, which is separate from the native integer form.
     */
    override fun fromName(`val`: String): FlowStateLevel {
        return FlowStateLevel.protoOf(`val`)
    }

    override fun toInt(from: FlowStateLevel): Int {
        return from.nativeValue
    }

    // These camera types use the Cv5 variant, which is also the fallback when the type cannot be read.
    override suspend fun readFormCamera(core: DeviceCore, mode: FunctionMode): Result<FlowStateLevel> {
        // The camera type is queried again on every call; this class keeps no cached copy.
        val cameraTypeResult = core.getCameraType()
        val exception = cameraTypeResult.exceptionOrNull()
        return if (exception == null) {
            val cameraType = cameraTypeResult.getOrThrow()
            if (listOf(CameraType.ACE, CameraType.ACE_PRO, CameraType.ACE_PRO_2, CameraType.GO_ULTRA).contains(cameraType)) {
                core.getFlowStateLevelCv5(mode)
            } else {
                core.getFlowStateLevel(mode)
            }
        } else {
            // When the type query fails, its error is dropped and the result comes only from the
            // Cv5 getter.
            core.getFlowStateLevelCv5(mode)
        }
    }

    /**
     * Uses the same routing and the same Cv5 fallback as readFormCamera, and returns the Result
     * from whichever setter was chosen.
     */
    override suspend fun writeToCamera(
        core: DeviceCore,
        mode: FunctionMode,
        from: FlowStateLevel
    ): Result<FlowStateLevel> {
        val cameraTypeResult = core.getCameraType()
        val exception = cameraTypeResult.exceptionOrNull()
        return if (exception == null) {
            val cameraType = cameraTypeResult.getOrThrow()
            if (listOf(CameraType.ACE, CameraType.ACE_PRO, CameraType.ACE_PRO_2, CameraType.GO_ULTRA).contains(cameraType)) {
                core.setFlowStateLevelCv5(mode, from)
            } else {
                core.setFlowStateLevel(mode, from)
            }
        } else {
            core.setFlowStateLevelCv5(mode, from)
        }
    }

    /**
     * Routing matches the read and write methods, so all three reach the same variant for a given
     * camera type.
     */
    override suspend fun fetchFormCamera(core: DeviceCore, mode: FunctionMode): Result<FlowStateLevel> {
        val cameraTypeResult = core.getCameraType()
        val exception = cameraTypeResult.exceptionOrNull()
        return if (exception == null) {
            val cameraType = cameraTypeResult.getOrThrow()
            if (listOf(CameraType.ACE, CameraType.ACE_PRO, CameraType.ACE_PRO_2, CameraType.GO_ULTRA).contains(cameraType)) {
                core.fetchFlowStateLevelCv5(mode)
            } else {
                core.fetchFlowStateLevel(mode)
            }
        } else {
            core.fetchFlowStateLevelCv5(mode)
        }
    }

}
