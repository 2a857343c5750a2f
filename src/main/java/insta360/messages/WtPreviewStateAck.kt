/*
 * Defines an immutable proto3 message with an enum field, an unsigned 32-bit field and a signed
 * 32-bit field, and keeps any unrecognised wire bytes in unknownFields. The companion ADAPTER
 * moves data between bytes and instances. It leaves out every field that equals its default when
 * encoding. When decoding, it starts from those defaults and overwrites them with whichever tags
 * appear. Builder, newBuilder and copy are the ways to derive new instances, and each of them
 * carries the unknown bytes forward so that re-encoding keeps them.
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
 * Acknowledgement of a preview state change.
 */
class WtPreviewStateAck(
    @field:WireField(
        tag = 1,
        adapter = "insta360.messages.WtPreviewStateAck\$AckedType#ADAPTER",
        label = WireField.Label.OMIT_IDENTITY,
        jsonName = "ackedType",
        schemaIndex = 0
    )
    @JvmField
    val acked_type: AckedType = AckedType.ACK_START,
    @field:WireField(
        tag = 2,
        adapter = "com.squareup.wire.ProtoAdapter#UINT32",
        label = WireField.Label.OMIT_IDENTITY,
        jsonName = "currentSsrc",
        schemaIndex = 1
    )
    @JvmField
    val current_ssrc: Int = 0,
    @field:WireField(
        tag = 3,
        adapter = "com.squareup.wire.ProtoAdapter#INT32",
        label = WireField.Label.OMIT_IDENTITY,
        jsonName = "errorCode",
        schemaIndex = 2
    )
    @JvmField
    val error_code: Int = 0,
    unknownFields: ByteString = ByteString.EMPTY
) : Message<WtPreviewStateAck, WtPreviewStateAck.Builder>(ADAPTER, unknownFields) {
  /**
   * Copies all three fields and the unknown bytes into a fresh Builder, so calling build() on it
   * yields a message equal to this one.
   */
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.acked_type = acked_type
    builder.current_ssrc = current_ssrc
    builder.error_code = error_code
    builder.addUnknownFields(unknownFields)
    return builder
  }

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is WtPreviewStateAck) return false
    // Unknown bytes take part in equality, so two messages with identical known fields but
    // different preserved bytes are unequal.
    if (unknownFields != other.unknownFields) return false
    if (acked_type != other.acked_type) return false
    if (current_ssrc != other.current_ssrc) return false
    if (error_code != other.error_code) return false
    return true
  }

  override fun hashCode(): Int {
    // The hash is computed lazily and cached in the inherited hashCode field, with 0 meaning not
    // computed yet; recomputing always gives the same value because every field is a val.
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + acked_type.hashCode()
      result = result * 37 + current_ssrc.hashCode()
      result = result * 37 + error_code.hashCode()
      hashCode = result
    }
    return result
  }

  override fun toString(): String {
    // Unknown fields are left out of the text, and the enum prints as its constant name.
    val result = mutableListOf<String>()
    result += "acked_type=$acked_type"
    result += "current_ssrc=$current_ssrc"
    result += "error_code=$error_code"
    return result.joinToString(prefix = "WtPreviewStateAck{", separator = ", ", postfix = "}")
  }

  /**
   * Omitted arguments keep this instance's values, including its unknown bytes.
   */
  fun copy(
    acked_type: AckedType = this.acked_type,
    current_ssrc: Int = this.current_ssrc,
    error_code: Int = this.error_code,
    unknownFields: ByteString = this.unknownFields
  ): WtPreviewStateAck = WtPreviewStateAck(acked_type, current_ssrc, error_code, unknownFields)

  /**
   * Starts from the same defaults as the message, so an untouched Builder builds a message that
   * encodes to zero bytes.
   */
  class Builder : Message.Builder<WtPreviewStateAck, Builder>() {
    @JvmField
    var acked_type: AckedType = AckedType.ACK_START

    @JvmField
    var current_ssrc: Int = 0

    @JvmField
    var error_code: Int = 0

    // Each setter returns the same Builder so calls can be chained.
    fun acked_type(acked_type: AckedType): Builder {
      this.acked_type = acked_type
      return this
    }

    fun current_ssrc(current_ssrc: Int): Builder {
      this.current_ssrc = current_ssrc
      return this
    }

    fun error_code(error_code: Int): Builder {
      this.error_code = error_code
      return this
    }

    override fun build(): WtPreviewStateAck = WtPreviewStateAck(
      acked_type = acked_type,
      current_ssrc = current_ssrc,
      error_code = error_code,
      unknownFields = buildUnknownFields()
    )
  }

  enum class AckedType(
    override val value: Int
  ) : WireEnum {
    /**
     * ACK_START is 0, the proto3 default, so the adapter never writes it on the wire.
     */
    ACK_START(0),

    ACK_STOP(1);

    companion object {
      @JvmField
      val ADAPTER: ProtoAdapter<AckedType> = object : EnumAdapter<AckedType>(
          AckedType::class,
          Syntax.PROTO_3,
          ACK_START
      ) {
        // Returns null for any number other than 0 or 1, which makes EnumAdapter throw
        // EnumConstantNotFoundException during decode.
        override fun fromValue(value: Int): AckedType? = AckedType.fromValue(value)
      }

      @JvmStatic
      fun fromValue(value: Int): AckedType? = when(value) {
        0 -> ACK_START
        1 -> ACK_STOP
        else -> null
      }
    }
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<WtPreviewStateAck> = object : ProtoAdapter<WtPreviewStateAck>(
      FieldEncoding.LENGTH_DELIMITED, 
      WtPreviewStateAck::class, 
      "type.googleapis.com/insta360.messages.WtPreviewStateAck", 
      Syntax.PROTO_3, 
      null, 
      "commands/wt_stats.proto"
    ) {
      // Example: ACK_STOP, current_ssrc 300, error_code 0 and no unknown bytes give a 1-byte key
      // plus 1-byte value for tag 1, then a 1-byte key plus a 2-byte varint for tag 2, for 5 bytes
      // in total.
      override fun encodedSize(`value`: WtPreviewStateAck): Int {
        var size = value.unknownFields.size
        if (value.acked_type != AckedType.ACK_START) size += AckedType.ADAPTER.encodedSizeWithTag(1,
            value.acked_type)
        // UINT32 reads the Int as unsigned, so a negative Int costs a 5-byte varint, while a
        // negative error_code under INT32 costs 10 bytes.
        if (value.current_ssrc != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(2,
            value.current_ssrc)
        if (value.error_code != 0) size += ProtoAdapter.INT32.encodedSizeWithTag(3,
            value.error_code)
        return size
      }

      // Must test the same conditions as encodedSize, because the caller's length prefix comes
      // from that size; fields go out in ascending tag order, with the unknown bytes last.
      override fun encode(writer: ProtoWriter, `value`: WtPreviewStateAck) {
        if (value.acked_type != AckedType.ACK_START) AckedType.ADAPTER.encodeWithTag(writer, 1,
            value.acked_type)
        if (value.current_ssrc != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 2,
            value.current_ssrc)
        if (value.error_code != 0) ProtoAdapter.INT32.encodeWithTag(writer, 3, value.error_code)
        writer.writeBytes(value.unknownFields)
      }

      // ReverseProtoWriter fills its buffer from the end, so these steps run in the opposite order
      // of the forward encode and produce the same bytes.
      override fun encode(writer: ReverseProtoWriter, `value`: WtPreviewStateAck) {
        writer.writeBytes(value.unknownFields)
        if (value.error_code != 0) ProtoAdapter.INT32.encodeWithTag(writer, 3, value.error_code)
        if (value.current_ssrc != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 2,
            value.current_ssrc)
        if (value.acked_type != AckedType.ACK_START) AckedType.ADAPTER.encodeWithTag(writer, 1,
            value.acked_type)
      }

      override fun decode(reader: ProtoReader): WtPreviewStateAck {
        // Defaults are preset because proto3 omits them on the wire; if a tag repeats, the last
        // occurrence wins.
        var acked_type: AckedType = AckedType.ACK_START
        var current_ssrc: Int = 0
        var error_code: Int = 0
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            // An enum number other than 0 or 1 leaves acked_type at ACK_START and stores the raw
            // number as an unknown varint, so re-encoding still emits it.
            1 -> try {
              acked_type = AckedType.ADAPTER.decode(reader)
            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              // Unknown enum values are kept as unknown fields
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            2 -> current_ssrc = ProtoAdapter.UINT32.decode(reader)
            3 -> error_code = ProtoAdapter.INT32.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        // unknownFields is the ByteString that forEachTag returns, holding every tag passed to
        // readUnknownField or addUnknownField.
        return WtPreviewStateAck(
          acked_type = acked_type,
          current_ssrc = current_ssrc,
          error_code = error_code,
          unknownFields = unknownFields
        )
      }

      // Only the unknown bytes are dropped; no field is marked redacted, so all three known values
      // survive.
      override fun redact(`value`: WtPreviewStateAck): WtPreviewStateAck = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    /**
     * Applies the body to a fresh Builder, for example build { acked_type = AckedType.ACK_STOP }.
     */
    inline fun build(body: Builder.() -> Unit): WtPreviewStateAck = Builder().apply(body).build()
  }
}
