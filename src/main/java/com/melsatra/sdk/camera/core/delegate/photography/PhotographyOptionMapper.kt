package com.melsatra.sdk.camera.core.delegate.photography

import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import insta360.messages.PhotographyOptionType
import insta360.messages.PhotographyOptions
import okio.Buffer

/**
 * Between the camera's PhotographyOptions message and the SDK's per-mode photography values. As with Options, each
 * value is the field numbered by its PhotographyOptionType, carried as the message's kept fields; a type without a
 * known field type is left out.
 */
internal object PhotographyOptionMapper {

    private val adapters: Map<PhotographyOptionType, ProtoAdapter<*>> = buildMap {
        listOf(PhotographyOptionType.HDR_SWITCH_STATUS, PhotographyOptionType.I_LOG_SWITCH, PhotographyOptionType.P3_SWITCH,
            PhotographyOptionType.DARK_EIS_ENABLE).forEach { put(it, ProtoAdapter.BOOL) }
        listOf(PhotographyOptionType.RECORD_RESOLUTION, PhotographyOptionType.PHOTO_SIZE_ID, PhotographyOptionType.FOV_TYPE,
            PhotographyOptionType.PHOTOGRAPHY_SELF_TIMER, PhotographyOptionType.VIDEO_GAMMA_MODE,
            PhotographyOptionType.EV_INDEX).forEach { put(it, ProtoAdapter.INT32) }
    }

    /** The requested values the message carries; a requested type it lacks maps to null. */
    fun photographyOptions2Map(types: List<PhotographyOptionType>, options: PhotographyOptions): Map<PhotographyOptionType, Any?> {
        val map = types.associateWith<PhotographyOptionType, Any?> { null }.toMutableMap()
        val reader = ProtoReader(Buffer().write(options.unknownFields))
        val token = reader.beginMessage()
        while (true) {
            val tag = reader.nextTag()
            if (tag == -1) break
            val type = PhotographyOptionType.fromValue(tag)
            val adapter = type?.let { adapters[it] }
            if (type == null || adapter == null || type !in map) reader.skip() else map[type] = adapter.decode(reader)
        }
        reader.endMessageAndGetUnknownFields(token)
        return map
    }

    fun map2PhotographyOptions(map: Map<PhotographyOptionType, Any?>): PhotographyOptions {
        val buffer = Buffer()
        val writer = ProtoWriter(buffer)
        map.forEach { (type, value) ->
            @Suppress("UNCHECKED_CAST")
            val adapter = adapters[type] as ProtoAdapter<Any>? ?: return@forEach
            if (value != null) adapter.encodeWithTag(writer, type.value, value)
        }
        return PhotographyOptions(buffer.readByteString())
    }
}
