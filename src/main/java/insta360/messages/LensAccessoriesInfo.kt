/*
 * Holds one proto3 enum field that names a lens accessory, and converts it to and from protobuf
 * bytes through the companion ADAPTER. Instances are immutable, so newBuilder, Builder and copy
 * are the only ways to get a changed value. Encoding leaves the field out when it equals the zero
 * constant LENS_ACCESSORIES_TYPE_UNKOWN. Decoding starts from that same constant, so a missing tag
 * reads back as it. Wire numbers that fromValue cannot map are kept as unknown-field bytes, and
 * encode writes them out again.
 */
package insta360.messages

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
 * With OMIT_IDENTITY, the zero constant is never written for tag 1. The unknownFields bytes are
 * filled by decode and written back after the known field.
 */
class LensAccessoriesInfo(
  @field:WireField(
    tag = 1,
    adapter = "insta360.messages.LensAccessoriesInfo${'$'}Lens_Accessories_Type#ADAPTER",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "lensAccessoriesType"
  )
  @JvmField
  val lens_accessories_type: Lens_Accessories_Type = Lens_Accessories_Type.LENS_ACCESSORIES_TYPE_UNKOWN,
  unknownFields: ByteString = ByteString.EMPTY
) : Message<LensAccessoriesInfo, LensAccessoriesInfo.Builder>(ADAPTER, unknownFields) {

  /**
   * Each constant's value is its wire number. A new constant also needs a branch in fromValue, or
   * decoding treats its number as unknown.
   */
  enum class Lens_Accessories_Type(
    override val value: Int
  ) : WireEnum {
    LENS_ACCESSORIES_TYPE_UNKOWN(0),

    LENS_ACCESSORIES_TYPE_STANDARD(1),

    LENS_ACCESSORIES_TYPE_BLACK_MIST_FILTER(2),

    LENS_ACCESSORIES_TYPE_WIDE_ANGLE_LENS(3),

    LENS_ACCESSORIES_TYPE_ADJUSTABLE_MACRO_LENS(4),

    LENS_ACCESSORIES_TYPE_ANAMORPHIC_LENS(5),

    LENS_ACCESSORIES_TYPE_STAR_FILTER(6),

    LENS_ACCESSORIES_TYPE_ND_FILTER(7),

    LENS_ACCESSORIES_TYPE_MICEO_LENS(8),

    LENS_ACCESSORIES_TYPE_MICEO_LENS_5(9),

    LENS_ACCESSORIES_TYPE_MICEO_LENS_11P6(10),

    LENS_ACCESSORIES_TYPE_MICEO_LENS_21P5(11),

    LENS_ACCESSORIES_TYPE_MICEO_LENS_38(12),

    LENS_ACCESSORIES_TYPE_TELE_PHOTO_LENS_50MM(13),

    LENS_ACCESSORIES_TYPE_WIDE_ANGLE_LENS_180(14),

    LENS_ACCESSORIES_TYPE_TELE_PHOTO_LENS_85MM(15),

    LENS_ACCESSORIES_TYPE_ND_FILTER_ND16(16),

    LENS_ACCESSORIES_TYPE_ND_FILTER_ND32(17),

    LENS_ACCESSORIES_TYPE_ND_FILTER_ND64(18),

    LENS_ACCESSORIES_TYPE_STD_WIDE_ANGLE_BLACK_MIST_FILTER(19),

    LENS_ACCESSORIES_TYPE_STD_WIDE_ANGLE_ND16(20),

    LENS_ACCESSORIES_TYPE_STD_WIDE_ANGLE_ND32(21),

    LENS_ACCESSORIES_TYPE_STD_WIDE_ANGLE_ND64(22),

    LENS_ACCESSORIES_TYPE_STD_WIDE_ANGLE_DIVING_HOUSING(23),

    LENS_ACCESSORIES_TYPE_DIVING_HOUSING(24),

    LENS_ACCESSORIES_TYPE_UV_FILTER(25),

    LENS_ACCESSORIES_TYPE_TELE_PHOTO_LENS_200MM(26);

    companion object {
      /**
       * A null from fromValue makes decode throw EnumConstantNotFoundException, which the message
       * decoder catches. The third argument marks the constant treated as the proto3 default.
       */
      @JvmField
      val ADAPTER: ProtoAdapter<Lens_Accessories_Type> = object :
          EnumAdapter<Lens_Accessories_Type>(Lens_Accessories_Type::class, Syntax.PROTO_3,
              LENS_ACCESSORIES_TYPE_UNKOWN) {
        override fun fromValue(value: Int): Lens_Accessories_Type? = Lens_Accessories_Type.fromValue(value)
      }

      @JvmStatic
      fun fromValue(value: Int): Lens_Accessories_Type? = when (value) {
        0 -> LENS_ACCESSORIES_TYPE_UNKOWN
        1 -> LENS_ACCESSORIES_TYPE_STANDARD
        2 -> LENS_ACCESSORIES_TYPE_BLACK_MIST_FILTER
        3 -> LENS_ACCESSORIES_TYPE_WIDE_ANGLE_LENS
        4 -> LENS_ACCESSORIES_TYPE_ADJUSTABLE_MACRO_LENS
        5 -> LENS_ACCESSORIES_TYPE_ANAMORPHIC_LENS
        6 -> LENS_ACCESSORIES_TYPE_STAR_FILTER
        7 -> LENS_ACCESSORIES_TYPE_ND_FILTER
        8 -> LENS_ACCESSORIES_TYPE_MICEO_LENS
        9 -> LENS_ACCESSORIES_TYPE_MICEO_LENS_5
        10 -> LENS_ACCESSORIES_TYPE_MICEO_LENS_11P6
        11 -> LENS_ACCESSORIES_TYPE_MICEO_LENS_21P5
        12 -> LENS_ACCESSORIES_TYPE_MICEO_LENS_38
        13 -> LENS_ACCESSORIES_TYPE_TELE_PHOTO_LENS_50MM
        14 -> LENS_ACCESSORIES_TYPE_WIDE_ANGLE_LENS_180
        15 -> LENS_ACCESSORIES_TYPE_TELE_PHOTO_LENS_85MM
        16 -> LENS_ACCESSORIES_TYPE_ND_FILTER_ND16
        17 -> LENS_ACCESSORIES_TYPE_ND_FILTER_ND32
        18 -> LENS_ACCESSORIES_TYPE_ND_FILTER_ND64
        19 -> LENS_ACCESSORIES_TYPE_STD_WIDE_ANGLE_BLACK_MIST_FILTER
        20 -> LENS_ACCESSORIES_TYPE_STD_WIDE_ANGLE_ND16
        21 -> LENS_ACCESSORIES_TYPE_STD_WIDE_ANGLE_ND32
        22 -> LENS_ACCESSORIES_TYPE_STD_WIDE_ANGLE_ND64
        23 -> LENS_ACCESSORIES_TYPE_STD_WIDE_ANGLE_DIVING_HOUSING
        24 -> LENS_ACCESSORIES_TYPE_DIVING_HOUSING
        25 -> LENS_ACCESSORIES_TYPE_UV_FILTER
        26 -> LENS_ACCESSORIES_TYPE_TELE_PHOTO_LENS_200MM
        else -> null
      }
    }
  }

  /**
   * Carrying unknownFields into the builder means build() returns a message equal to this one.
   */
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.lens_accessories_type = lens_accessories_type
    builder.addUnknownFields(unknownFields)
    return builder
  }

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is LensAccessoriesInfo) return false
    // Unknown fields take part in equality, so two messages with the same type but different
    // preserved bytes are not equal.
    if (unknownFields != other.unknownFields) return false
    return lens_accessories_type == other.lens_accessories_type
  }

  override fun hashCode(): Int {
    // The hashCode field caches the result, and 0 means not yet computed. A hash that really comes
    // out as 0 is therefore recomputed on every call.
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + lens_accessories_type.hashCode()
      hashCode = result
    }
    return result
  }

  /**
   * Only the known field is printed, and unknown fields are left out.
   */
  override fun toString(): String {
    val result = mutableListOf<String>()
    result += """lens_accessories_type=$lens_accessories_type"""
    return result.joinToString(prefix = "LensAccessoriesInfo{", separator = ", ", postfix = "}")
  }

  fun copy(
    lens_accessories_type: Lens_Accessories_Type = this.lens_accessories_type,
    unknownFields: ByteString = this.unknownFields
  ): LensAccessoriesInfo = LensAccessoriesInfo(lens_accessories_type, unknownFields)

  class Builder : Message.Builder<LensAccessoriesInfo, Builder>() {
    // Starts at the zero constant, matching the constructor default, so an untouched builder
    // builds the default message.
    var lens_accessories_type: Lens_Accessories_Type = Lens_Accessories_Type.LENS_ACCESSORIES_TYPE_UNKOWN

    fun lens_accessories_type(lens_accessories_type: Lens_Accessories_Type): Builder {
      this.lens_accessories_type = lens_accessories_type
      return this
    }

    override fun build(): LensAccessoriesInfo = LensAccessoriesInfo(
      lens_accessories_type = lens_accessories_type,
      unknownFields = buildUnknownFields()
    )
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<LensAccessoriesInfo> = object : ProtoAdapter<LensAccessoriesInfo>(
      FieldEncoding.LENGTH_DELIMITED, 
      LensAccessoriesInfo::class, 
      "type.googleapis.com/insta360.messages.LensAccessoriesInfo", 
      Syntax.PROTO_3, 
      null, 
      "lens_accessories.proto"
    ) {
      // This must agree byte for byte with both encode methods. For
      // LENS_ACCESSORIES_TYPE_ND_FILTER (7), it adds 2 bytes: key byte 8 (tag 1, varint) plus
      // value byte 7. For the zero constant it adds nothing.
      override fun encodedSize(value: LensAccessoriesInfo): Int {
        var size = value.unknownFields.size
        if (value.lens_accessories_type != Lens_Accessories_Type.LENS_ACCESSORIES_TYPE_UNKOWN) size += Lens_Accessories_Type.ADAPTER.encodedSizeWithTag(1, value.lens_accessories_type)
        return size
      }

      override fun encode(writer: ProtoWriter, value: LensAccessoriesInfo) {
        // The known field is written first, then the raw unknown-field bytes in their decoded
        // order.
        if (value.lens_accessories_type != Lens_Accessories_Type.LENS_ACCESSORIES_TYPE_UNKOWN) Lens_Accessories_Type.ADAPTER.encodeWithTag(writer, 1, value.lens_accessories_type)
        writer.writeBytes(value.unknownFields)
      }

      // The reverse writer emits fields back to front, so unknown fields come first.
      override fun encode(writer: ReverseProtoWriter, value: LensAccessoriesInfo) {
        writer.writeBytes(value.unknownFields)
        if (value.lens_accessories_type != Lens_Accessories_Type.LENS_ACCESSORIES_TYPE_UNKOWN) Lens_Accessories_Type.ADAPTER.encodeWithTag(writer, 1, value.lens_accessories_type)
      }

      override fun decode(reader: ProtoReader): LensAccessoriesInfo {
        // A message with no tag 1 keeps this default.
        var lens_accessories_type = Lens_Accessories_Type.LENS_ACCESSORIES_TYPE_UNKOWN
        // forEachTag runs the block for each tag and returns the unknown-field bytes collected by
        // readUnknownField and addUnknownField.
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> try {
              lens_accessories_type = Lens_Accessories_Type.ADAPTER.decode(reader)
            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              // An unmapped number such as 30 is stored as a varint under tag 1. The field stays
              // at the zero constant, and encode re-emits 30 from the unknown bytes.
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            else -> reader.readUnknownField(tag)
          }
        }
        return LensAccessoriesInfo(
          lens_accessories_type = lens_accessories_type,
          unknownFields = unknownFields
        )
      }

      // Redaction keeps the field and drops unknown fields.
      override fun redact(value: LensAccessoriesInfo): LensAccessoriesInfo = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    /**
     * Runs the block on a fresh Builder and builds the result, for example build {
     * lens_accessories_type = ... }.
     */
    fun build(body: Builder.() -> Unit): LensAccessoriesInfo {
      val builder = Builder()
      builder.body()
      return builder.build()
    }

    private const val serialVersionUID: Long = 0L
  }
}
