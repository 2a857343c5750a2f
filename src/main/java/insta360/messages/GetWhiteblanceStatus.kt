/*
 * Carries an integer state and an opaque byte payload, and converts them to and from protobuf
 * bytes with Wire. Both fields use identity omission: a state of 0 or an empty payload is never
 * written, and a missing tag decodes back to that same default, so an absent field and a default
 * one cannot be told apart. The payload's Kotlin property is data_ while its declared proto name
 * is data, which is the name the Builder and the decoder use. As in the other messages, bytes
 * under undeclared tags are kept and written back.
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

class GetWhiteblanceStatus(
  @field:WireField(
    tag = 1,
    adapter = "com.squareup.wire.ProtoAdapter#INT32",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 0
  )
  @JvmField
  var state: Int = 0,
  @field:WireField(
    tag = 2,
    adapter = "com.squareup.wire.ProtoAdapter#BYTES",
    declaredName = "data",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 1
  )
  @JvmField
  var data_: ByteString = ByteString.EMPTY,
  unknownFields: ByteString = ByteString.EMPTY
) : Message<GetWhiteblanceStatus, GetWhiteblanceStatus.Builder>(ADAPTER, unknownFields) {

  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.state = state
    builder.data = data_
    builder.addUnknownFields(unknownFields)
    return builder
  }

  /**
   * ByteString equality compares content, so two separately decoded payloads with the same bytes
   * count as equal.
   */
  override fun equals(other: Any?) = when {
    other === this -> true
    other !is GetWhiteblanceStatus -> false
    unknownFields != other.unknownFields -> false
    state != other.state -> false
    data_ != other.data_ -> false
    else -> true
  }

  override fun hashCode(): Int {
    // The fields are mutable, so the hash is recomputed on every call.
    var result = 0
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + state.hashCode()
      result = result * 37 + data_.hashCode()
      super.hashCode = result
    }
    return result
  }

  /**
   * Both fields are always printed, even at their defaults, unlike on the wire where defaults are
   * left out.
   */
  override fun toString(): String = mutableListOf<String>().apply {
    add("state=$state")
    add("data_=$data_")
  }
      .joinToString(prefix = "GetWhiteblanceStatus{", separator = ", ", postfix = "}")

  fun copy(
    state: Int = this.state,
    data_: ByteString = this.data_,
    unknownFields: ByteString = this.unknownFields
  ): GetWhiteblanceStatus = GetWhiteblanceStatus(state, data_, unknownFields)

  /**
   * The builder's payload property is named data, without the underscore; newBuilder and build
   * translate between the two names.
   */
  class Builder : Message.Builder<GetWhiteblanceStatus, Builder>() {
    @JvmField
    var state: Int = 0

    @JvmField
    var data: ByteString = ByteString.EMPTY

    override fun build(): GetWhiteblanceStatus = GetWhiteblanceStatus(state, data,
        buildUnknownFields())
  }

  companion object {
    private const val serialVersionUID: Long = 0L

    @JvmField
    var ADAPTER: ProtoAdapter<GetWhiteblanceStatus> = object : ProtoAdapter<GetWhiteblanceStatus>(
        FieldEncoding.LENGTH_DELIMITED,
        GetWhiteblanceStatus::class,
        "type.googleapis.com/insta360.messages.GetWhiteblanceStatus",
        Syntax.PROTO_3,
        null,
        "commands/get_whiteblance_status.proto"
    ) {
      // Example: a state of 5 with a 3-byte payload costs 2 bytes for tag 1 (key plus one varint
      // byte) and 5 for tag 2 (key, length byte and three bytes), giving 7 plus any unknown bytes.
      // A negative state costs 11 bytes, because int32 negatives are sign-extended to a ten-byte
      // varint.
      override fun encodedSize(value: GetWhiteblanceStatus): Int {
        var size = value.unknownFields.size
        if (value.state != 0) size += ProtoAdapter.INT32.encodedSizeWithTag(1, value.state)
        if (value.data_ != ByteString.EMPTY) size +=
            ProtoAdapter.BYTES.encodedSizeWithTag(2, value.data_)
        return size
      }

      // The skip conditions here must mirror encodedSize, or the declared length will not match
      // the bytes written.
      override fun encode(writer: ProtoWriter, value: GetWhiteblanceStatus) {
        if (value.state != 0) ProtoAdapter.INT32.encodeWithTag(writer, 1, value.state)
        if (value.data_ != ByteString.EMPTY) ProtoAdapter.BYTES.encodeWithTag(writer, 2, value.data_)
        writer.writeBytes(value.unknownFields)
      }

      override fun encode(writer: ReverseProtoWriter, value: GetWhiteblanceStatus) {
        // The reverse writer takes the unknown fields first and the fields back to front.
        writer.writeBytes(value.unknownFields)
        if (value.data_ != ByteString.EMPTY) ProtoAdapter.BYTES.encodeWithTag(writer, 2, value.data_)
        if (value.state != 0) ProtoAdapter.INT32.encodeWithTag(writer, 1, value.state)
      }

      // The locals start at the defaults, so a missing tag yields 0 or an empty payload; if a tag
      // repeats, the last value read wins.
      override fun decode(reader: ProtoReader): GetWhiteblanceStatus {
        var state: Int = 0
        var data: ByteString = ByteString.EMPTY
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> state = ProtoAdapter.INT32.decode(reader)
            2 -> data = ProtoAdapter.BYTES.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return GetWhiteblanceStatus(
            state = state,
            data_ = data,
            unknownFields = unknownFields
        )
      }

      // Only unknown bytes are removed; the state and the payload pass through unchanged.
      override fun redact(value: GetWhiteblanceStatus): GetWhiteblanceStatus = value.copy(
          unknownFields = ByteString.EMPTY
      )
    }
  }
}
