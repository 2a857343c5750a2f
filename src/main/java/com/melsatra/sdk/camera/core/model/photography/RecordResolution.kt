package com.melsatra.sdk.camera.core.model.photography

import com.melsatra.sdk.camera.core.model.BaseEnum
import insta360.messages.VideoResolution

/**
 * A recording resolution: one of the protocol's VideoResolution values, with the width, height and frame rate its
 * name gives (RES_3840_2160P30 is 3840 x 2160 at 30 fps); UNKNOWN stands for none.
 */
class RecordResolution private constructor(val proto: VideoResolution?) : BaseEnum {

    private val size = proto?.name?.let { SIZE.find(it) }

    val width: Int get() = size?.groupValues?.get(1)?.toInt() ?: 0
    val height: Int get() = size?.groupValues?.get(2)?.toInt() ?: 0
    val fps: Int get() = size?.groupValues?.get(3)?.toInt() ?: 0

    override val nativeValue: Int get() = proto?.value ?: -1

    override fun equals(other: Any?) = other is RecordResolution && other.proto == proto
    override fun hashCode() = proto.hashCode()
    override fun toString() = proto?.name ?: "UNKNOWN"

    companion object {
        private val SIZE = Regex("(\\d+)[_X](\\d+)_?P(\\d+)")

        @JvmField
        val UNKNOWN = RecordResolution(null)

        @JvmStatic
        fun nativeOf(value: Int): RecordResolution = VideoResolution.fromValue(value)?.let(::RecordResolution) ?: UNKNOWN

        /** By the protocol's constant name; a name it doesn't have reads as UNKNOWN. */
        @JvmStatic
        fun protoOf(name: String): RecordResolution =
            VideoResolution.entries.find { it.name == name }?.let(::RecordResolution) ?: UNKNOWN
    }
}
