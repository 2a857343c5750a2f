/*
 * Models an immutable proto3 message holding a signed status and an unsigned event code, using the
 * same constructor, Builder, copy and ADAPTER flow as the request type. Every path builds through
 * the constructor, the adapter writes only non-zero fields, and unknown tags are carried from
 * decode through re-encode.
 */
package insta360.messages.fc

import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.WireField
import com.squareup.wire.FieldEncoding
import com.squareup.wire.ProtoReader
import com.squareup.wire.Syntax.PROTO_3
import okio.ByteString

/**
 * status is a signed INT32 while event is a UINT32 held in an Int, so event values above
 * Int.MAX_VALUE read back as negative numbers.
 */
class UpdateHmsEventResp(
  @field:WireField(
    tag = 1,
    adapter = "com.squareup.wire.ProtoAdapter#INT32",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 0
  )
  @JvmField
  val status: Int = 0,
  @field:WireField(
    tag = 2,
    adapter = "com.squareup.wire.ProtoAdapter#UINT32",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 1
  )
  @JvmField
  val event: Int = 0,
  unknownFields: ByteString = ByteString.EMPTY
) : Message<UpdateHmsEventResp, UpdateHmsEventResp.Builder>(ADAPTER, unknownFields) {
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.status = status
    builder.event = event
    builder.addUnknownFields(unknownFields)
    return builder
  }

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is UpdateHmsEventResp) return false
    // Differing unknown bytes alone make two otherwise equal responses unequal.
    if (unknownFields != other.unknownFields) return false
    if (status != other.status) return false
    if (event != other.event) return false
    return true
  }

  /**
   * The hash is cached in the inherited slot, with 0 meaning not yet computed.
   */
  override fun hashCode(): Int {
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + status.hashCode()
      result = result * 37 + event.hashCode()
      hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    result += """status=$status"""
    result += """event=$event"""
    return result.joinToString(prefix = "UpdateHmsEventResp{", separator = ", ", postfix = "}")
  }

  fun copy(
    status: Int = this.status,
    event: Int = this.event,
    unknownFields: ByteString = this.unknownFields
  ): UpdateHmsEventResp = UpdateHmsEventResp(status, event, unknownFields)

  class Builder : Message.Builder<UpdateHmsEventResp, Builder>() {
    @JvmField
    var status: Int = 0

    @JvmField
    var event: Int = 0

    override fun build(): UpdateHmsEventResp = UpdateHmsEventResp(
      status = status,
      event = event,
      unknownFields = buildUnknownFields()
    )
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<UpdateHmsEventResp> = object :
        ProtoAdapter<UpdateHmsEventResp>(
      FieldEncoding.LENGTH_DELIMITED, 
      UpdateHmsEventResp::class, 
      "type.googleapis.com/insta360.messages.fc.UpdateHmsEventResp", 
      PROTO_3, 
      null, 
      "commands/hms.proto"
    ) {
      override fun encodedSize(value: UpdateHmsEventResp): Int {
        var size = value.unknownFields.size
        // Negative INT32 values are sign-extended, so status = -1 with event = 0 costs 11 bytes:
        // one key byte plus a ten-byte varint.
        if (value.status != 0) size += ProtoAdapter.INT32.encodedSizeWithTag(1, value.status)
        if (value.event != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(2, value.event)
        return size
      }

      override fun encode(writer: ProtoWriter, value: UpdateHmsEventResp) {
        if (value.status != 0) ProtoAdapter.INT32.encodeWithTag(writer, 1, value.status)
        if (value.event != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 2, value.event)
        writer.writeBytes(value.unknownFields)
      }

      // The fields are written in reverse order because the reverse writer builds the output back
      // to front.
      override fun encode(writer: ReverseProtoWriter, value: UpdateHmsEventResp) {
        writer.writeBytes(value.unknownFields)
        if (value.event != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 2, value.event)
        if (value.status != 0) ProtoAdapter.INT32.encodeWithTag(writer, 1, value.status)
      }

      override fun decode(reader: ProtoReader): UpdateHmsEventResp {
        var status: Int = 0
        var event: Int = 0
        // A tag seen twice keeps its last value, and any other tag is saved into the returned
        // unknown-field bytes.
        val unknownFields = reader.forEachTag { tag -> when (tag) {
          1 -> status = ProtoAdapter.INT32.decode(reader)
          2 -> event = ProtoAdapter.UINT32.decode(reader)
          else -> reader.readUnknownField(tag)
        } }
        return UpdateHmsEventResp(
          status = status,
          event = event,
          unknownFields = unknownFields
        )
      }

      // Redaction clears only the unknown bytes; status and event stay unchanged.
      override fun redact(value: UpdateHmsEventResp): UpdateHmsEventResp = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
