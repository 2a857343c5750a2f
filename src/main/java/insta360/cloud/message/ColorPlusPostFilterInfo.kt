/*
 * Defines a protobuf message with five fields, serialized through the Wire library. Values move in
 * one of two ways: Builder to build() to an immutable instance, or bytes to ADAPTER.decode to an
 * instance, and back out through ADAPTER.encode. frameInterval and paddingRatio are nullable
 * wrapper fields, so absence stays distinct from 0. width, height and ltmMode are plain proto3
 * scalars that are left out on the wire when they hold their defaults. Bytes with tags this class
 * does not know are kept in unknownFields and written back on encode, so data survives a
 * decode/encode round trip.
 */
package insta360.cloud.message

import com.squareup.wire.EnumAdapter
import com.squareup.wire.FieldEncoding
import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum
import com.squareup.wire.WireField
import okio.ByteString

/**
 * The INT32_VALUE wrapper on tags 1 and 5 lets null mean "absent". OMIT_IDENTITY on tags 2–4 means
 * 0 or LTM_MODE_NORMAL is never written, so a sent 0 and an omitted field decode the same.
 */
@Suppress("NAME_SHADOWING", "PLATFORM_CLASS_MAPPED_TO_KOTLIN")
class ColorPlusPostFilterInfo(
  @field:WireField(
    tag = 1,
    adapter = "com.squareup.wire.ProtoAdapter#INT32_VALUE",
    schemaIndex = 0,
  )
  val frameInterval: Int? = null,
  @field:WireField(
    tag = 2,
    adapter = "com.squareup.wire.ProtoAdapter#UINT32",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 1,
  )
  val width: Int = 0,
  @field:WireField(
    tag = 3,
    adapter = "com.squareup.wire.ProtoAdapter#UINT32",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 2,
  )
  val height: Int = 0,
  @field:WireField(
    tag = 4,
    adapter = "insta360.cloud.message.ColorPlusPostFilterInfo${'$'}LtmMode#ADAPTER",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 3,
  )
  val ltmMode: LtmMode = LtmMode.LTM_MODE_NORMAL,
  @field:WireField(
    tag = 5,
    adapter = "com.squareup.wire.ProtoAdapter#INT32_VALUE",
    schemaIndex = 4,
  )
  val paddingRatio: Int? = null,
  unknownFields: ByteString = ByteString.EMPTY
) : Message<ColorPlusPostFilterInfo, ColorPlusPostFilterInfo.Builder>(ADAPTER, unknownFields) {
  /**
   * Copies every field plus the retained unknown bytes, so calling build() on an untouched builder
   * gives an instance equal to this one.
   */
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.frameInterval = frameInterval
    builder.width = width
    builder.height = height
    builder.ltmMode = ltmMode
    builder.paddingRatio = paddingRatio
    builder.addUnknownFields(unknownFields)
    return builder
  }

  /**
   * Unknown fields take part in equality, so two messages with identical known fields but
   * different retained unknown bytes are not equal.
   */
  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is ColorPlusPostFilterInfo) return false
    if (unknownFields != other.unknownFields) return false
    if (frameInterval != other.frameInterval) return false
    if (width != other.width) return false
    if (height != other.height) return false
    if (ltmMode != other.ltmMode) return false
    if (paddingRatio != other.paddingRatio) return false
    return true
  }

  /**
   * The result is cached in the inherited hashCode field, where 0 means "not computed yet". A
   * message whose real hash is 0 is therefore recomputed on every call. Null wrapper fields add 0.
   */
  override fun hashCode(): Int {
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + (frameInterval?.hashCode() ?: 0)
      result = result * 37 + width.hashCode()
      result = result * 37 + height.hashCode()
      result = result * 37 + ltmMode.hashCode()
      result = result * 37 + (paddingRatio?.hashCode() ?: 0)
      hashCode = result
    }
    return result
  }

  /**
   * Null wrapper fields are left out, while width, height and ltmMode always appear, even when
   * they hold their defaults.
   */
  override fun toString(): String {
    val result = mutableListOf<String>()
    if (frameInterval != null) result += """frameInterval=$frameInterval"""
    result += """width=$width"""
    result += """height=$height"""
    result += """ltmMode=$ltmMode"""
    if (paddingRatio != null) result += """paddingRatio=$paddingRatio"""
    return result.joinToString(prefix = "ColorPlusPostFilterInfo{", separator = ", ", postfix = "}")
  }

  /**
   * Unknown fields are carried over unless a new value is passed; redact relies on this to strip
   * them.
   */
  fun copy(
    frameInterval: Int? = this.frameInterval,
    width: Int = this.width,
    height: Int = this.height,
    ltmMode: LtmMode = this.ltmMode,
    paddingRatio: Int? = this.paddingRatio,
    unknownFields: ByteString = this.unknownFields
  ): ColorPlusPostFilterInfo = ColorPlusPostFilterInfo(frameInterval, width, height, ltmMode,
      paddingRatio, unknownFields)

  /**
   * The numbers passed to each constant are the wire values that fromValue and the adapter map
   * back and forth.
   */
  enum class LtmMode(
    override val value: Int
  ) : WireEnum {
    LTM_MODE_NORMAL(0),
    LTM_MODE_PADDING(1),
    LTM_MODE_PADDING_BLEND(2);

    companion object {
      /**
       * LTM_MODE_NORMAL is given as the proto3 identity value, matching the default that encode
       * skips and decode starts from.
       */
      @JvmField
      val ADAPTER: ProtoAdapter<LtmMode> = object : EnumAdapter<LtmMode>(
        LtmMode::class,
        Syntax.PROTO_3,
        LTM_MODE_NORMAL
      ) {
        // When this returns null, EnumAdapter.decode throws EnumConstantNotFoundException, which
        // the message decoder catches for tag 4.
        override fun fromValue(value: Int): LtmMode? = LtmMode.fromValue(value)
      }

      @JvmStatic
      fun fromValue(value: Int): LtmMode? = when (value) {
        0 -> LTM_MODE_NORMAL
        1 -> LTM_MODE_PADDING
        2 -> LTM_MODE_PADDING_BLEND
        else -> null
      }
    }
  }

  /**
   * A mutable counterpart of the message. Its defaults match the constructor's, so unset fields
   * build to the same values as a freshly decoded empty message.
   */
  class Builder : Message.Builder<ColorPlusPostFilterInfo, Builder>() {
    @JvmField
    var frameInterval: Int? = null

    @JvmField
    var width: Int = 0

    @JvmField
    var height: Int = 0

    @JvmField
    var ltmMode: LtmMode = LtmMode.LTM_MODE_NORMAL

    @JvmField
    var paddingRatio: Int? = null

    fun frameInterval(frameInterval: Int?): Builder {
      this.frameInterval = frameInterval
      return this
    }

    fun width(width: Int): Builder {
      this.width = width
      return this
    }

    fun height(height: Int): Builder {
      this.height = height
      return this
    }

    fun ltmMode(ltmMode: LtmMode): Builder {
      this.ltmMode = ltmMode
      return this
    }

    fun paddingRatio(paddingRatio: Int?): Builder {
      this.paddingRatio = paddingRatio
      return this
    }

    /**
     * Unknown fields come from whatever was passed to addUnknownFields, for example by newBuilder.
     */
    override fun build(): ColorPlusPostFilterInfo = ColorPlusPostFilterInfo(
      frameInterval = frameInterval,
      width = width,
      height = height,
      ltmMode = ltmMode,
      paddingRatio = paddingRatio,
      unknownFields = buildUnknownFields()
    )
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<ColorPlusPostFilterInfo> = object :
        ProtoAdapter<ColorPlusPostFilterInfo>(
      FieldEncoding.LENGTH_DELIMITED, 
      ColorPlusPostFilterInfo::class, 
      "type.googleapis.com/insta360.cloud.message.ColorPlusPostFilterInfo", 
      Syntax.PROTO_3, 
      null, 
      "ins_cloud_export_filter.proto"
    ) {
      // The skip conditions must mirror encode exactly, or the declared length will not match the
      // bytes written. For example, width = 1920 costs 3 bytes: one key byte for tag 2 plus a
      // 2-byte varint, since 1920 needs 11 bits.
      override fun encodedSize(value: ColorPlusPostFilterInfo): Int = 
        value.unknownFields.size + (if (value.frameInterval != null) ProtoAdapter.INT32_VALUE.encodedSizeWithTag(1, value.frameInterval) else 0) + (if (value.width != 0) ProtoAdapter.UINT32.encodedSizeWithTag(2, value.width) else 0) + (if (value.height != 0) ProtoAdapter.UINT32.encodedSizeWithTag(3, value.height) else 0) + (if (value.ltmMode != LtmMode.LTM_MODE_NORMAL) LtmMode.ADAPTER.encodedSizeWithTag(4, value.ltmMode) else 0) + (if (value.paddingRatio != null) ProtoAdapter.INT32_VALUE.encodedSizeWithTag(5, value.paddingRatio) else 0)

      // Fields are written in ascending tag order, followed by the retained unknown bytes.
      override fun encode(writer: ProtoWriter, value: ColorPlusPostFilterInfo) {
        if (value.frameInterval != null) ProtoAdapter.INT32_VALUE.encodeWithTag(writer, 1, value.frameInterval)
        if (value.width != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 2, value.width)
        if (value.height != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 3, value.height)
        if (value.ltmMode != LtmMode.LTM_MODE_NORMAL) LtmMode.ADAPTER.encodeWithTag(writer, 4, value.ltmMode)
        if (value.paddingRatio != null) ProtoAdapter.INT32_VALUE.encodeWithTag(writer, 5, value.paddingRatio)
        writer.writeBytes(value.unknownFields)
      }

      // ReverseProtoWriter fills its buffer from the back, so each step here runs in the opposite
      // order from the forward encoder, and the final bytes come out in the same order.
      override fun encode(writer: ReverseProtoWriter, value: ColorPlusPostFilterInfo) {
        writer.writeBytes(value.unknownFields)
        if (value.paddingRatio != null) ProtoAdapter.INT32_VALUE.encodeWithTag(writer, 5, value.paddingRatio)
        if (value.ltmMode != LtmMode.LTM_MODE_NORMAL) LtmMode.ADAPTER.encodeWithTag(writer, 4, value.ltmMode)
        if (value.height != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 3, value.height)
        if (value.width != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 2, value.width)
        if (value.frameInterval != null) ProtoAdapter.INT32_VALUE.encodeWithTag(writer, 1, value.frameInterval)
      }

      // Locals start at the proto3 defaults, so a missing tag leaves the default. If a tag
      // repeats, the last value read wins.
      override fun decode(reader: ProtoReader): ColorPlusPostFilterInfo {
        var frameInterval: Int? = null
        var width: Int = 0
        var height: Int = 0
        var ltmMode: LtmMode = LtmMode.LTM_MODE_NORMAL
        var paddingRatio: Int? = null
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> frameInterval = ProtoAdapter.INT32_VALUE.decode(reader)
            2 -> width = ProtoAdapter.UINT32.decode(reader)
            3 -> height = ProtoAdapter.UINT32.decode(reader)
            // An enum number this code does not know does not fail the decode. It is stored as an
            // unknown varint field and ltmMode keeps its prior value, so re-encoding still emits
            // the original number.
            4 -> try {
              ltmMode = LtmMode.ADAPTER.decode(reader)
            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            5 -> paddingRatio = ProtoAdapter.INT32_VALUE.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        // forEachTag returns the unknown bytes it collected, and they are kept on the new
        // instance.
        return ColorPlusPostFilterInfo(
          frameInterval = frameInterval,
          width = width,
          height = height,
          ltmMode = ltmMode,
          paddingRatio = paddingRatio,
          unknownFields = unknownFields
        )
      }

      // Only the two wrapper fields pass through INT32_VALUE.redact, and unknown bytes are
      // dropped. width, height and ltmMode are copied unchanged.
      override fun redact(value: ColorPlusPostFilterInfo): ColorPlusPostFilterInfo = value.copy(
        frameInterval = value.frameInterval?.let(ProtoAdapter.INT32_VALUE::redact),
        paddingRatio = value.paddingRatio?.let(ProtoAdapter.INT32_VALUE::redact),
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L

    /**
     * Builder DSL; for example, build { width = 1920; height = 1080 } leaves every other field at
     * its default.
     */
    inline fun build(body: Builder.() -> Unit): ColorPlusPostFilterInfo = Builder().apply(body).build()
  }
}
