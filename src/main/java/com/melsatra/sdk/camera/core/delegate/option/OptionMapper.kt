package com.melsatra.sdk.camera.core.delegate.option

import com.melsatra.sdk.camera.core.model.BaseEnum
import com.melsatra.sdk.camera.core.model.CameraType
import com.melsatra.sdk.camera.core.model.option.BatteryData
import com.melsatra.sdk.camera.core.model.option.StorageData
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import insta360.messages.BatteryInfo
import insta360.messages.OptionType
import insta360.messages.Options
import insta360.messages.PhotoSubMode
import insta360.messages.StorageState
import insta360.messages.VideoSubMode
import okio.Buffer

/**
 * Between the camera's Options message and the SDK's option values. Options carries each option as the field
 * numbered by its OptionType; the message declares none, so they travel as its kept fields and are read and written
 * here by that number. An option without a known field type is left out.
 */
internal object OptionMapper {

    private val adapters: Map<OptionType, ProtoAdapter<*>> = buildMap {
        put(OptionType.BATTERY_INFO, BatteryInfo.ADAPTER)
        put(OptionType.STORAGE_STATE, StorageState.ADAPTER)
        put(OptionType.STORAGE_STATE_LIST, StorageState.ADAPTER)
        put(OptionType.LOCAL_TIME, ProtoAdapter.INT64)
        put(OptionType.ACTIVATE_TIME, ProtoAdapter.INT64)
        put(OptionType.MEDIA_TIME, ProtoAdapter.INT64)
        listOf(OptionType.TIME_ZONE, OptionType.VIDEO_BITRATE, OptionType.SHARPNESS_GLOBAL, OptionType.TEMP_VALUE)
            .forEach { put(it, ProtoAdapter.INT32) }
        listOf(OptionType.SERIAL_NUMBER, OptionType.UUID, OptionType.FIRMWAREREVISION, OptionType.CAMERA_TYPE,
            OptionType.MEDIA_OFFSET_V2, OptionType.ORIGIN_OFFSET_V2).forEach { put(it, ProtoAdapter.STRING) }
        listOf(OptionType.MUTE, OptionType.ASSISTIVE_GRID, OptionType.FREEFRAME_GRID, OptionType.INTERNAL_SPLICING,
            OptionType.DARK_EIS_ENABLE_GLOBAL, OptionType.IS_SELFIE).forEach { put(it, ProtoAdapter.BOOL) }
        put(OptionType.PHOTO_SUB_MODE, PhotoSubMode.ADAPTER)
        put(OptionType.VIDEO_SUB_MODE, VideoSubMode.ADAPTER)
    }

    /** Options repeated on the wire, read back as a list. */
    private val repeated = setOf(OptionType.STORAGE_STATE_LIST)

    /** The options the message carries, by type; values as the messages give them. */
    fun options2Map(options: Options): Map<OptionType, Any?> {
        val map = mutableMapOf<OptionType, Any?>()
        val reader = ProtoReader(Buffer().write(options.unknownFields))
        val token = reader.beginMessage()
        while (true) {
            val tag = reader.nextTag()
            if (tag == -1) break
            val type = OptionType.fromValue(tag)
            val adapter = type?.let { adapters[it] }
            if (type == null || adapter == null) {
                reader.skip()
                continue
            }
            val value = adapter.decode(reader)
            if (type in repeated) {
                @Suppress("UNCHECKED_CAST")
                map[type] = (map[type] as List<Any?>? ?: emptyList()) + value
            } else {
                map[type] = value
            }
        }
        reader.endMessageAndGetUnknownFields(token)
        return map
    }

    /** Only the requested types, so that one missing from the answer reads as absent rather than stale. */
    fun options2Map(types: List<OptionType>, options: Options): Map<OptionType, Any?> =
        options2Map(options).filterKeys { it in types }

    /** The message that carries these option values; a null value or a type without a field type is left out. */
    fun map2Options(map: Map<OptionType, Any?>): Options {
        val buffer = Buffer()
        val writer = ProtoWriter(buffer)
        map.forEach { (type, value) ->
            @Suppress("UNCHECKED_CAST")
            val adapter = adapters[type] as ProtoAdapter<Any>? ?: return@forEach
            when {
                value == null -> {}
                type in repeated -> (value as List<*>).forEach { adapter.encodeWithTag(writer, type.value, it) }
                else -> adapter.encodeWithTag(writer, type.value, value)
            }
        }
        return Options(buffer.readByteString())
    }

    /** A value to set, as the option entries that carry it: the SDK's enums go as their protocol number. */
    fun mapTransform(type: OptionType, value: Any): Map<OptionType, Any?> =
        mapOf(type to if (value is BaseEnum) value.nativeValue else value)

    /** The cached value of one option as the SDK's model gives it. */
    fun optionTransform(type: OptionType, cache: Map<OptionType, Any?>): Any? {
        val value = cache[type] ?: return null
        return when (type) {
            OptionType.BATTERY_INFO -> BatteryData.nativeOf(value as BatteryInfo)
            OptionType.STORAGE_STATE -> StorageData.nativeOf(value as StorageState)
            OptionType.STORAGE_STATE_LIST -> (value as List<*>).map { StorageData.nativeOf(it as StorageState) }
            OptionType.CAMERA_TYPE -> CameraType.getForType(value as String)
            else -> value
        }
    }

}

/** An option's number as the camera's notices give it, and as the key of its entry in Options. */
internal val OptionType.valueInt: Int get() = value
internal val OptionType.valueString: String get() = value.toString()

/** The field numbers the message carries, each as its option's valueString. */
internal fun Options.containsKey(key: String): Boolean {
    val reader = ProtoReader(Buffer().write(unknownFields))
    val token = reader.beginMessage()
    var found = false
    while (true) {
        val tag = reader.nextTag()
        if (tag == -1) break
        if (tag.toString() == key) found = true
        reader.skip()
    }
    reader.endMessageAndGetUnknownFields(token)
    return found
}

/** The option values the message carries, as (type, value) entries. */
internal fun Options.map2List(): List<Pair<OptionType, Any?>> = OptionMapper.options2Map(this).toList()

/** One option value built as Options: `options { type = OptionType.IS_SELFIE; isSelfie = true }`. */
internal class OptionsBuilder {
    var type: OptionType? = null
    var isSelfie: Boolean? = null
}

internal fun options(block: OptionsBuilder.() -> Unit): Options =
    OptionsBuilder().apply(block).let { OptionMapper.map2Options(mapOf(it.type!! to it.isSelfie)) }
