/*
 * Defines a protobuf message carrying one int32 field, state, at tag 1, plus any unrecognised
 * bytes kept in unknownFields so they survive a decode and re-encode. The companion ADAPTER does
 * all the wire work: encodedSize, both encode overloads and decode treat 0 as the proto3 default
 * and leave it off the wire. Builder and copy both produce new instances through the constructor.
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

class GetSfrStatus(
  @field:WireField(
    tag = 1,
    adapter = "com.squareup.wire.ProtoAdapter#INT32",
    schemaIndex = 0,
    label = WireField.Label.OMIT_IDENTITY
  )
  @JvmField
  val state: Int = 0,
  unknownFields: ByteString = ByteString.EMPTY
) : Message<GetSfrStatus, GetSfrStatus.Builder>(ADAPTER, unknownFields) {
  /**
   * Copies state and the retained unknown bytes into a fresh Builder, so calling build() on it
   * yields an equal message.
   */
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.state = state
    builder.addUnknownFields(unknownFields)
    return builder
  }

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is GetSfrStatus) return false
    if (unknownFields != other.unknownFields) return false
    if (state != other.state) return false
    return true
  }

  override fun hashCode(): Int {
    // The hash is computed once and cached in the base class field; 0 means not yet computed, so a
    // message whose hash really comes out as 0 is recomputed on every call.
    var result = super.hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + state.hashCode()
      super.hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    result += """state=$state"""
    return result.joinToString(prefix = "GetSfrStatus{", separator = ", ", postfix = "}")
  }

  fun copy(state: Int = this.state, unknownFields: ByteString = this.unknownFields): GetSfrStatus =
      GetSfrStatus(state, unknownFields)

  class Builder : Message.Builder<GetSfrStatus, Builder>() {
    @JvmField
    var state: Int = 0

    override fun build() = GetSfrStatus(state, buildUnknownFields())
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<GetSfrStatus> = object : ProtoAdapter<GetSfrStatus>(
      FieldEncoding.LENGTH_DELIMITED,
      GetSfrStatus::class,
      "type.googleapis.com/insta360.messages.GetSfrStatus",
      Syntax.PROTO_3,
      null,
      "commands/get_sfr_status.proto"
    ) {
      override fun encodedSize(value: GetSfrStatus): Int {
        var size = value.unknownFields.size
        // Zero is skipped, so the default message with no unknown bytes has size 0; state 5 adds 2
        // bytes (one tag byte plus one varint byte), and a negative state adds 11 because int32
        // negatives are sign-extended to ten varint bytes.
        if (value.state != 0) size += ProtoAdapter.INT32.encodedSizeWithTag(1, value.state)
        return size
      }

      override fun encode(writer: ReverseProtoWriter, `value`: GetSfrStatus) {
        // The reverse writer fills its buffer from the end, so the unknown bytes written first end
        // up after field 1, matching the forward encoder's order.
        writer.writeBytes(value.unknownFields)
        if (value.state != 0) ProtoAdapter.INT32.encodeWithTag(writer, 1, value.state)
      }

      override fun encode(writer: ProtoWriter, `value`: GetSfrStatus) {
        if (value.state != 0) ProtoAdapter.INT32.encodeWithTag(writer, 1, value.state)
        writer.writeBytes(value.unknownFields)
      }

      override fun decode(reader: ProtoReader): GetSfrStatus {
        var state: Int = 0
        // Tags other than 1 are gathered by readUnknownField into the returned ByteString; if tag
        // 1 repeats, the last value read wins.
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> state = ProtoAdapter.INT32.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return GetSfrStatus(
          state = state,
          unknownFields = unknownFields
        )
      }

      // Redaction drops only the unknown bytes; state is kept.
      override fun redact(`value`: GetSfrStatus): GetSfrStatus = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
