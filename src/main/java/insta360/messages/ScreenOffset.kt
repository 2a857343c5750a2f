/*
 * Holds a signed 32-bit X and Y screen offset as an immutable proto3 message, and the companion
 * ADAPTER converts it to and from wire bytes. Data enters through decode or Builder.build and
 * leaves through the two encode methods, with encodedSize giving the byte count beforehand. Tags
 * this class does not handle are kept as raw unknownFields bytes, so they survive a decode
 * followed by an encode.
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
 * 设备Screen Offset信息
 */
class ScreenOffset(
  @field:WireField(adapter = "com.squareup.wire.ProtoAdapter#INT32", jsonName = "facScreenOffsetX", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 0, tag = 1) @JvmField val fac_screen_offset_x: Int = 0,
  @field:WireField(adapter = "com.squareup.wire.ProtoAdapter#INT32", jsonName = "facScreenOffsetY", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 1, tag = 2) @JvmField val fac_screen_offset_y: Int = 0,
  unknownFields: ByteString = ByteString.EMPTY
) : Message<ScreenOffset, ScreenOffset.Builder>(ADAPTER, unknownFields) {
  /**
   * Copies both offsets and the kept unknown bytes into a fresh Builder, so building it straight
   * away gives a message equal to this one.
   */
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.fac_screen_offset_x = fac_screen_offset_x
    builder.fac_screen_offset_y = fac_screen_offset_y
    builder.addUnknownFields(unknownFields)
    return builder
  }

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is ScreenOffset) return false
    // Unknown bytes count toward equality, so two offsets with the same X and Y still differ if
    // only one carried unrecognised fields.
    if (unknownFields != other.unknownFields) return false
    if (fac_screen_offset_x != other.fac_screen_offset_x) return false
    if (fac_screen_offset_y != other.fac_screen_offset_y) return false
    return true
  }

  override fun hashCode(): Int {
    // The cached hash is stored in the inherited hashCode field, and 0 means not yet computed. A
    // message whose hash really comes out as 0 is recomputed on every call, which gives the same
    // result because the fields never change.
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + fac_screen_offset_x.hashCode()
      result = result * 37 + fac_screen_offset_y.hashCode()
      hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    result += """fac_screen_offset_x=$fac_screen_offset_x"""
    result += """fac_screen_offset_y=$fac_screen_offset_y"""
    return result.joinToString(prefix = "ScreenOffset{", separator = ", ", postfix = "}")
  }

  /**
   * Any argument left out keeps its current value, including the unknown bytes; redact relies on
   * this to drop only those bytes.
   */
  fun copy(fac_screen_offset_x: Int = this.fac_screen_offset_x, fac_screen_offset_y: Int =
      this.fac_screen_offset_y, unknownFields: ByteString = this.unknownFields): ScreenOffset =
      ScreenOffset(fac_screen_offset_x, fac_screen_offset_y, unknownFields)

  /**
   * Mutable form for setting fields one at a time; both offsets start at 0, matching the
   * constructor defaults.
   */
  class Builder : Message.Builder<ScreenOffset, Builder>() {
    @JvmField
    var fac_screen_offset_x: Int = 0

    @JvmField
    var fac_screen_offset_y: Int = 0

    override fun build(): ScreenOffset = ScreenOffset(
        fac_screen_offset_x = fac_screen_offset_x,
        fac_screen_offset_y = fac_screen_offset_y,
        unknownFields = buildUnknownFields()
    )
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<ScreenOffset> = object : ProtoAdapter<ScreenOffset>(
      FieldEncoding.LENGTH_DELIMITED,
      ScreenOffset::class,
      "type.googleapis.com/insta360.messages.ScreenOffset",
      Syntax.PROTO_3,
      null,
      "commands/factory_screen_offset.proto"
    ) {
      // Must agree byte for byte with encode, because a length prefix for this message is taken
      // from this value. Zero fields are skipped because proto3 omits them. For example, x = 5 and
      // y = 0 gives 1 tag byte plus 1 value byte, so 2. x = -1 costs 11, because a negative INT32
      // is sign-extended to a 10-byte varint.
      override fun encodedSize(value: ScreenOffset): Int {
        var size = value.unknownFields.size
        if (value.fac_screen_offset_x != 0) size += INT32.encodedSizeWithTag(1, value.fac_screen_offset_x)
        if (value.fac_screen_offset_y != 0) size += INT32.encodedSizeWithTag(2, value.fac_screen_offset_y)
        return size
      }

      // Writes fields in ascending tag order, then appends the unknown bytes unchanged; an
      // all-zero message with no unknown bytes writes nothing.
      override fun encode(writer: ProtoWriter, value: ScreenOffset) {
        if (value.fac_screen_offset_x != 0) INT32.encodeWithTag(writer, 1, value.fac_screen_offset_x)
        if (value.fac_screen_offset_y != 0) INT32.encodeWithTag(writer, 2, value.fac_screen_offset_y)
        writer.writeBytes(value.unknownFields)
      }

      // This writer fills its buffer from the end, so the steps run opposite to the forward encode
      // to give identical bytes, with tag 1 first and the unknown bytes last.
      override fun encode(writer: ReverseProtoWriter, value: ScreenOffset) {
        writer.writeBytes(value.unknownFields)
        if (value.fac_screen_offset_y != 0) INT32.encodeWithTag(writer, 2, value.fac_screen_offset_y)
        if (value.fac_screen_offset_x != 0) INT32.encodeWithTag(writer, 1, value.fac_screen_offset_x)
      }

      // Starting from 0 makes an absent field decode as its proto3 default; the token from
      // beginMessage must be handed back to endMessageAndGetUnknownFields to close this message's
      // bounds.
      override fun decode(reader: ProtoReader): ScreenOffset {
        var fac_screen_offset_x: Int = 0
        var fac_screen_offset_y: Int = 0
        val token = reader.beginMessage()
        while (true) {
          // -1 marks the end of this message; if a tag repeats, the later value overwrites the
          // earlier one.
          when (val tag = reader.nextTag()) {
            -1 -> break
            1 -> fac_screen_offset_x = INT32.decode(reader)
            2 -> fac_screen_offset_y = INT32.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return ScreenOffset(
            fac_screen_offset_x = fac_screen_offset_x,
            fac_screen_offset_y = fac_screen_offset_y,
            unknownFields = reader.endMessageAndGetUnknownFields(token)
        )
      }

      // No field is marked for redaction, so this only strips the unknown bytes and leaves both
      // offsets intact.
      override fun redact(value: ScreenOffset): ScreenOffset = value.copy(
          unknownFields = ByteString.EMPTY)
    }

    private const val serialVersionUID: Long = 0L
  }
}
