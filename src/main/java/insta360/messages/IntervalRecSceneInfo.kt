/*
 * Defines an immutable proto3 message with seven scalar fields (six unsigned 32-bit integers and
 * one enum), its mutable Builder, and the ProtoAdapter that sizes, writes and reads it. Values
 * reach the immutable instance through the constructor or Builder.build. newBuilder copies them
 * back out, so an edit runs newBuilder, then field changes, then build. The adapter skips every
 * field equal to its default (0, or INTERVAL_REC_SCENE_TYPE_DIY for the enum), so an all-default
 * message encodes to just its unknown fields. Unlisted tags, and enum numbers the enum adapter
 * cannot map, are kept as unknown fields and written back on encode.
 */
package insta360.messages

import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.WireField
import com.squareup.wire.FieldEncoding
import com.squareup.wire.ProtoReader
import com.squareup.wire.Syntax
import okio.ByteString

/**
 * Every field is labelled OMIT_IDENTITY, so a default value is never put on the wire and a missing
 * tag decodes back to that same default. The Int fields carry UINT32 values, so wire values above
 * Int.MAX_VALUE come out as negative Ints.
 */
class IntervalRecSceneInfo(
        @field:WireField(
                tag = 1,
                adapter = "com.squareup.wire.ProtoAdapter#UINT32",
                label = WireField.Label.OMIT_IDENTITY,
                schemaIndex = 0
        )
        @JvmField
        val mode: kotlin.Int = 0,
        @field:WireField(
                tag = 2,
                adapter = "com.squareup.wire.ProtoAdapter#UINT32",
                label = WireField.Label.OMIT_IDENTITY,
                schemaIndex = 1
        )
        @JvmField
        val singleDuration: kotlin.Int = 0,
        @field:WireField(
                tag = 3,
                adapter = "com.squareup.wire.ProtoAdapter#UINT32",
                label = WireField.Label.OMIT_IDENTITY,
                schemaIndex = 2
        )
        @JvmField
        val intervalTime: kotlin.Int = 0,
        @field:WireField(
                tag = 4,
                adapter = "com.squareup.wire.ProtoAdapter#UINT32",
                label = WireField.Label.OMIT_IDENTITY,
                schemaIndex = 3
        )
        @JvmField
        val resolution: kotlin.Int = 0,
        @field:WireField(
                tag = 5,
                adapter = "com.squareup.wire.ProtoAdapter#UINT32",
                label = WireField.Label.OMIT_IDENTITY,
                schemaIndex = 4
        )
        @JvmField
        val fps: kotlin.Int = 0,
        @field:WireField(
                tag = 6,
                adapter = "insta360.messages.IntervalRecSceneType#ADAPTER",
                label = WireField.Label.OMIT_IDENTITY,
                schemaIndex = 5
        )
        @JvmField
        val SceneType: IntervalRecSceneType = IntervalRecSceneType.INTERVAL_REC_SCENE_TYPE_DIY,
        @field:WireField(
                tag = 7,
                adapter = "com.squareup.wire.ProtoAdapter#UINT32",
                label = WireField.Label.OMIT_IDENTITY,
                schemaIndex = 6
        )
        @JvmField
        val intervalRecFunctionMode: kotlin.Int = 0,
        unknownFields: ByteString = ByteString.EMPTY
) : Message<IntervalRecSceneInfo, IntervalRecSceneInfo.Builder>(ADAPTER, unknownFields) {

  // Copies every field, unknown fields included, into a fresh Builder. The Builder uses snake_case
  // names for the camelCase properties, so a rename on either side must be mirrored here and in
  // Builder.build.
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.mode = mode
    builder.single_duration = singleDuration
    builder.interval_time = intervalTime
    builder.resolution = resolution
    builder.fps = fps
    builder.SceneType = SceneType
    builder.interval_rec_function_mode = intervalRecFunctionMode
    builder.addUnknownFields(unknownFields)
    return builder
  }

  // Compares unknown fields first, then each of the seven fields in schema order. Two messages
  // that differ only in unrecognised tags are therefore not equal.
  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is IntervalRecSceneInfo) return false
    if (unknownFields != other.unknownFields) return false
    if (mode != other.mode) return false
    if (singleDuration != other.singleDuration) return false
    if (intervalTime != other.intervalTime) return false
    if (resolution != other.resolution) return false
    if (fps != other.fps) return false
    if (SceneType != other.SceneType) return false
    if (intervalRecFunctionMode != other.intervalRecFunctionMode) return false
    return true
  }

  // Caches the hash in the inherited hashCode field and uses 0 to mean "not yet computed", so a
  // message whose real hash is 0 is recomputed on every call but still returns the same value.
  // Each step multiplies by 37 and adds the next field: a running value of 2 followed by mode 1
  // gives 2*37+1 = 75.
  override fun hashCode(): Int {
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + mode.hashCode()
      result = result * 37 + singleDuration.hashCode()
      result = result * 37 + intervalTime.hashCode()
      result = result * 37 + resolution.hashCode()
      result = result * 37 + fps.hashCode()
      result = result * 37 + SceneType.hashCode()
      result = result * 37 + intervalRecFunctionMode.hashCode()
      hashCode = result
    }
    return result
  }

  // Prints all seven fields, even those at their defaults, and leaves unknownFields out of the
  // text.
  override fun toString(): String {
    val result = mutableListOf<String>()
    result += """mode=$mode"""
    result += """singleDuration=$singleDuration"""
    result += """intervalTime=$intervalTime"""
    result += """resolution=$resolution"""
    result += """fps=$fps"""
    result += """SceneType=$SceneType"""
    result += """intervalRecFunctionMode=$intervalRecFunctionMode"""
    return result.joinToString(prefix = "IntervalRecSceneInfo{", separator = ", ", postfix = "}")
  }

  // Builds a new instance through the primary constructor. Any argument not passed keeps this
  // message's value, unknownFields included.
  fun copy(
      mode: kotlin.Int = this.mode,
      singleDuration: kotlin.Int = this.singleDuration,
      intervalTime: kotlin.Int = this.intervalTime,
      resolution: kotlin.Int = this.resolution,
      fps: kotlin.Int = this.fps,
      SceneType: IntervalRecSceneType = this.SceneType,
      intervalRecFunctionMode: kotlin.Int = this.intervalRecFunctionMode,
      unknownFields: ByteString = this.unknownFields
  ): IntervalRecSceneInfo = IntervalRecSceneInfo(mode, singleDuration, intervalTime, resolution,
      fps, SceneType, intervalRecFunctionMode, unknownFields)

  // Mutable counterpart used by newBuilder and, through the @JvmField properties, by Java callers.
  // Its defaults match the message's, so build on a fresh Builder yields an all-default message.
  class Builder : Message.Builder<IntervalRecSceneInfo, Builder>() {
    @JvmField
    var mode: kotlin.Int = 0

    @JvmField
    var single_duration: kotlin.Int = 0

    @JvmField
    var interval_time: kotlin.Int = 0

    @JvmField
    var resolution: kotlin.Int = 0

    @JvmField
    var fps: kotlin.Int = 0

    @JvmField
    var SceneType: IntervalRecSceneType = IntervalRecSceneType.INTERVAL_REC_SCENE_TYPE_DIY

    @JvmField
    var interval_rec_function_mode: kotlin.Int = 0

    // Maps the snake_case builder properties onto the constructor and attaches the unknown fields
    // gathered through addUnknownFields.
    override fun build(): IntervalRecSceneInfo = IntervalRecSceneInfo(
        mode = mode,
        singleDuration = single_duration,
        intervalTime = interval_time,
        resolution = resolution,
        fps = fps,
        SceneType = SceneType,
        intervalRecFunctionMode = interval_rec_function_mode,
        unknownFields = buildUnknownFields()
    )
  }

  companion object {
    /**
     * Singleton codec passed to the Message superclass. IntervalRecSceneInfoResp names it by the
     * string "insta360.messages.IntervalRecSceneInfo#ADAPTER" in its WireField annotation, so the
     * property name and its place in the companion must stay as they are.
     */
    @JvmField
    val ADAPTER: ProtoAdapter<IntervalRecSceneInfo> = object :
        ProtoAdapter<IntervalRecSceneInfo>(
      FieldEncoding.LENGTH_DELIMITED, 
      IntervalRecSceneInfo::class, 
      "type.googleapis.com/insta360.messages.IntervalRecSceneInfo", 
      Syntax.PROTO_3, 
      null, 
      "interval_rec_info.proto"
    ) {
      // Must count exactly the fields that encode writes, using the same skip-if-default tests, or
      // the length prefixes of enclosing messages will be wrong. For example, with only mode = 3
      // set this gives 1 tag byte plus 1 value byte, so 2 plus the unknown field bytes.
      override fun encodedSize(value: IntervalRecSceneInfo): kotlin.Int {
        var size = value.unknownFields.size
        if (value.mode != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(1, value.mode)
        if (value.singleDuration != 0) size +=
            ProtoAdapter.UINT32.encodedSizeWithTag(2, value.singleDuration)
        if (value.intervalTime != 0) size +=
            ProtoAdapter.UINT32.encodedSizeWithTag(3, value.intervalTime)
        if (value.resolution != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(4,
            value.resolution)
        if (value.fps != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(5, value.fps)
        if (value.SceneType != IntervalRecSceneType.INTERVAL_REC_SCENE_TYPE_DIY) size +=
            IntervalRecSceneType.ADAPTER.encodedSizeWithTag(6, value.SceneType)
        if (value.intervalRecFunctionMode != 0) size +=
            ProtoAdapter.UINT32.encodedSizeWithTag(7, value.intervalRecFunctionMode)
        return size
      }

      // Writes the fields in ascending tag order and the unknown fields last.
      override fun encode(writer: ProtoWriter, value: IntervalRecSceneInfo) {
        if (value.mode != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 1, value.mode)
        if (value.singleDuration != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 2,
            value.singleDuration)
        if (value.intervalTime != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 3,
            value.intervalTime)
        if (value.resolution != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 4, value.resolution)
        if (value.fps != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 5, value.fps)
        if (value.SceneType != IntervalRecSceneType.INTERVAL_REC_SCENE_TYPE_DIY)
            IntervalRecSceneType.ADAPTER.encodeWithTag(writer, 6, value.SceneType)
        if (value.intervalRecFunctionMode != 0)
            ProtoAdapter.UINT32.encodeWithTag(writer, 7, value.intervalRecFunctionMode)
        writer.writeBytes(value.unknownFields)
      }

      // A reverse writer fills its buffer from the end, so the steps run opposite to the forward
      // encode: unknown fields first, then tags 7 down to 1. This produces the same bytes as the
      // forward encode.
      override fun encode(writer: ReverseProtoWriter, value: IntervalRecSceneInfo) {
        writer.writeBytes(value.unknownFields)
        if (value.intervalRecFunctionMode != 0)
            ProtoAdapter.UINT32.encodeWithTag(writer, 7, value.intervalRecFunctionMode)
        if (value.SceneType != IntervalRecSceneType.INTERVAL_REC_SCENE_TYPE_DIY)
            IntervalRecSceneType.ADAPTER.encodeWithTag(writer, 6, value.SceneType)
        if (value.fps != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 5, value.fps)
        if (value.resolution != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 4, value.resolution)
        if (value.intervalTime != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 3,
            value.intervalTime)
        if (value.singleDuration != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 2,
            value.singleDuration)
        if (value.mode != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 1, value.mode)
      }

      // Every local starts at its default, so a tag absent from the input leaves the default,
      // matching OMIT_IDENTITY. A tag that appears more than once overwrites the earlier value, so
      // the last occurrence wins.
      override fun decode(reader: ProtoReader): IntervalRecSceneInfo {
        var mode: kotlin.Int = 0
        var singleDuration: kotlin.Int = 0
        var intervalTime: kotlin.Int = 0
        var resolution: kotlin.Int = 0
        var fps: kotlin.Int = 0
        var SceneType: IntervalRecSceneType = IntervalRecSceneType.INTERVAL_REC_SCENE_TYPE_DIY
        var intervalRecFunctionMode: kotlin.Int = 0
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> mode = ProtoAdapter.UINT32.decode(reader)
            2 -> singleDuration = ProtoAdapter.UINT32.decode(reader)
            3 -> intervalTime = ProtoAdapter.UINT32.decode(reader)
            4 -> resolution = ProtoAdapter.UINT32.decode(reader)
            5 -> fps = ProtoAdapter.UINT32.decode(reader)
            // An enum number that IntervalRecSceneType cannot map is not dropped. It is kept as an
            // unknown varint field under tag 6, and SceneType stays at DIY or at whatever an
            // earlier tag 6 set.
            6 -> try {
              SceneType = IntervalRecSceneType.ADAPTER.decode(reader)
            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            7 -> intervalRecFunctionMode = ProtoAdapter.UINT32.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return IntervalRecSceneInfo(
          mode = mode,
          singleDuration = singleDuration,
          intervalTime = intervalTime,
          resolution = resolution,
          fps = fps,
          SceneType = SceneType,
          intervalRecFunctionMode = intervalRecFunctionMode,
          unknownFields = unknownFields
        )
      }

      // Only strips unknown fields; the seven declared fields are returned unchanged.
      override fun redact(value: IntervalRecSceneInfo): IntervalRecSceneInfo = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    /**
     * Fixed version number for Java serialization of the message.
     */
    private const val serialVersionUID: Long = 0L
  }
}
