/*
 * Holds a proto3 reply with an int status and an unsigned 64-bit timestamp, and turns it into wire
 * bytes and back through the Wire library. Instances are immutable. newBuilder copies the fields
 * into a mutable Builder whose build makes a new instance, and copy does the same in one call. The
 * companion ADAPTER does all sizing, encoding and decoding. Every path carries tags it does not
 * recognise along as unknownFields, so a decode-then-encode round trip keeps them.
 */
package insta360.messages.fc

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
 * Both fields use OMIT_IDENTITY, so a zero status or zero timestamp is never written, and a
 * decoded message cannot tell a sent zero from an absent field.
 */
class CancelTakeOffResp(
  @WireField(
    tag = 1,
    adapter = "com.squareup.wire.ProtoAdapter#INT32",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 0
  )
  @JvmField
  val status: Int = 0,
  @WireField(
    tag = 2,
    adapter = "com.squareup.wire.ProtoAdapter#UINT64",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "timestampUs",
    schemaIndex = 1
  )
  @JvmField
  val timestamp_us: Long = 0L,
  unknownFields: ByteString = ByteString.EMPTY
) : Message<CancelTakeOffResp, CancelTakeOffResp.Builder>(ADAPTER, unknownFields) {
  public override fun newBuilder(): Builder {
    val builder = Builder()
    builder.status = status
    builder.timestamp_us = timestamp_us
    // The unknown bytes are appended to the builder so that build() puts them back on the new
    // instance.
    builder.addUnknownFields(unknownFields)
    return builder
  }

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is CancelTakeOffResp) return false
    // Equality includes the unread bytes, so two replies with the same status and timestamp but
    // different unknown tags are not equal.
    if (unknownFields != other.unknownFields) return false
    if (status != other.status) return false
    if (timestamp_us != other.timestamp_us) return false
    return true
  }

  override fun hashCode(): Int {
    // A cached value of 0 means not yet computed; a hash that really comes out as 0 is simply
    // recomputed on each call.
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + status.hashCode()
      result = result * 37 + timestamp_us.hashCode()
      hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    result += """status=$status"""
    result += """timestamp_us=$timestamp_us"""
    return result.joinToString(prefix = "CancelTakeOffResp{", separator = ", ", postfix = "}")
  }

  public fun copy(
    status: Int = this.status,
    timestamp_us: Long = this.timestamp_us,
    unknownFields: ByteString = this.unknownFields
  ): CancelTakeOffResp = CancelTakeOffResp(status, timestamp_us, unknownFields)

  public class Builder : Message.Builder<CancelTakeOffResp, Builder>() {
    @JvmField
    public var status: Int = 0

    @JvmField
    public var timestamp_us: Long = 0L

    override fun build(): CancelTakeOffResp = CancelTakeOffResp(status, timestamp_us,
        buildUnknownFields())
  }

  public companion object {
    @JvmField
    public val ADAPTER: ProtoAdapter<CancelTakeOffResp> = object :
        ProtoAdapter<CancelTakeOffResp>(
      FieldEncoding.LENGTH_DELIMITED, 
      CancelTakeOffResp::class, 
      "type.googleapis.com/insta360.messages.fc.CancelTakeOffResp", 
      Syntax.PROTO_3, 
      null, 
      "commands/flight_manager.proto"
    ) {
      override fun encodedSize(value: CancelTakeOffResp): Int {
        var size = value.unknownFields.size
        // A field adds only when non-zero; for example, status 1 adds 2 bytes (tag byte plus one
        // varint byte), while a negative status is sign-extended to a 10-byte varint and adds 11.
        if (value.status != 0) size += ProtoAdapter.INT32.encodedSizeWithTag(1, value.status)
        if (value.timestamp_us != 0L) size += ProtoAdapter.UINT64.encodedSizeWithTag(2, value.timestamp_us)
        return size
      }

      override fun encode(writer: ProtoWriter, value: CancelTakeOffResp) {
        if (value.status != 0) ProtoAdapter.INT32.encodeWithTag(writer, 1, value.status)
        if (value.timestamp_us != 0L) ProtoAdapter.UINT64.encodeWithTag(writer, 2, value.timestamp_us)
        writer.writeBytes(value.unknownFields)
      }

      // ReverseProtoWriter fills its buffer from the end, so writing unknown bytes, then tag 2,
      // then tag 1 yields the same forward order as the other encode.
      override fun encode(writer: ReverseProtoWriter, value: CancelTakeOffResp) {
        writer.writeBytes(value.unknownFields)
        if (value.timestamp_us != 0L) ProtoAdapter.UINT64.encodeWithTag(writer, 2, value.timestamp_us)
        if (value.status != 0) ProtoAdapter.INT32.encodeWithTag(writer, 1, value.status)
      }

      override fun decode(reader: ProtoReader): CancelTakeOffResp {
        var status: Int = 0
        var timestamp_us: Long = 0L
        // Fields start at their defaults and a repeated tag overwrites the earlier value, so the
        // last occurrence wins; nextTag returns -1 at the end of the message.
        val token = reader.beginMessage()
        while (true) {
          when (val tag = reader.nextTag()) {
            -1 -> break
            1 -> status = ProtoAdapter.INT32.decode(reader)
            // UINT64 is held in a signed Long, so a timestamp above Long.MAX_VALUE reads back as a
            // negative number.
            2 -> timestamp_us = ProtoAdapter.UINT64.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return CancelTakeOffResp(
          status = status,
          timestamp_us = timestamp_us,
          unknownFields = reader.endMessageAndGetUnknownFields(token)
        )
      }

      // No field is marked redacted, so redaction only drops the unknown bytes.
      override fun redact(value: CancelTakeOffResp): CancelTakeOffResp = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
