/*
 * Models a response with a 64-bit microsecond timestamp (tag 1, unsigned varint), an int32 status
 * (tag 2) and any unknown fields kept from decoding. Its ADAPTER sizes, encodes and decodes these
 * under proto3 rules: a field equal to zero is left off the wire and reads back as zero. Instances
 * are immutable, so changes go through copy() or through newBuilder() followed by Builder.build().
 * The hash is computed lazily and cached on the base Message.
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

class SendDisArmResp(
  @field:WireField(
      tag = 1,
      adapter = "com.squareup.wire.ProtoAdapter#UINT64",
      label = WireField.Label.OMIT_IDENTITY,
      jsonName = "timestampUs",
      schemaIndex = 0,
  )
  @JvmField
  val timestamp_us: Long = 0L,
  @field:WireField(
      tag = 2,
      adapter = "com.squareup.wire.ProtoAdapter#INT32",
      label = WireField.Label.OMIT_IDENTITY,
      schemaIndex = 1,
  )
  @JvmField
  val status: Int = 0,
  unknownFields: ByteString = ByteString.EMPTY
) : Message<SendDisArmResp, SendDisArmResp.Builder>(ADAPTER, unknownFields) {
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.timestamp_us = timestamp_us
    builder.status = status
    builder.addUnknownFields(unknownFields)
    return builder
  }

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is SendDisArmResp) return false
    if (unknownFields != other.unknownFields) return false
    if (timestamp_us != other.timestamp_us) return false
    if (status != other.status) return false
    return true
  }

  override fun hashCode(): Int {
    // The base class caches the hash, with zero meaning not yet computed; a message whose hash
    // really is zero is recomputed on each call and gives the same result.
    var result = super.hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + timestamp_us.hashCode()
      result = result * 37 + status.hashCode()
      super.hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    // Both fields are printed even at their zero defaults, so a default response shows as
    // SendDisArmResp{timestamp_us=0, status=0}.
    result += "timestamp_us=$timestamp_us"
    result += "status=$status"
    return result.joinToString(prefix = "SendDisArmResp{", separator = ", ", postfix = "}")
  }

  fun copy(
    timestamp_us: Long = this.timestamp_us,
    status: Int = this.status,
    unknownFields: ByteString = this.unknownFields
  ): SendDisArmResp = SendDisArmResp(	      timestamp_us, 
	      status, 
	      unknownFields)

  class Builder : Message.Builder<SendDisArmResp, Builder>() {
    @JvmField
    var timestamp_us: Long = 0L

    @JvmField
    var status: Int = 0

    override fun build(): SendDisArmResp = SendDisArmResp(timestamp_us, status, buildUnknownFields())
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<SendDisArmResp> = object : ProtoAdapter<SendDisArmResp>(
        FieldEncoding.LENGTH_DELIMITED, SendDisArmResp::class, "type.googleapis.com/insta360.messages.fc.SendDisArmResp", Syntax.PROTO_3,
        null, "commands/flight_manager.proto") {
	override fun encodedSize(`value`: SendDisArmResp): Int {
        var size = value.unknownFields.size
		// For example, timestamp_us = 1 costs one tag byte plus one varint byte, 2 in all. A
		// negative status such as -1 is sign-extended to a 10-byte varint, so it costs 11.
		if (value.timestamp_us != 0L) size += ProtoAdapter.UINT64.encodedSizeWithTag(1, value.timestamp_us)
				if (value.status != 0) size += ProtoAdapter.INT32.encodedSizeWithTag(2, value.status)
		
        return size
      }

      override fun encode(writer: ReverseProtoWriter, `value`: SendDisArmResp) {
        // The reverse writer fills its buffer from the end, so unknown bytes go first and fields
        // follow in descending tag order; this yields the same byte order as the forward encode
        // below.
        writer.writeBytes(value.unknownFields)
		if (value.status != 0) ProtoAdapter.INT32.encodeWithTag(writer, 2, value.status)
				if (value.timestamp_us != 0L) ProtoAdapter.UINT64.encodeWithTag(writer, 1, value.timestamp_us)
		
      }

      override fun encode(writer: ProtoWriter, `value`: SendDisArmResp) {
		if (value.timestamp_us != 0L) ProtoAdapter.UINT64.encodeWithTag(writer, 1, value.timestamp_us)
				if (value.status != 0) ProtoAdapter.INT32.encodeWithTag(writer, 2, value.status)
		
        writer.writeBytes(value.unknownFields)
      }

      override fun decode(reader: ProtoReader): SendDisArmResp {
        var timestamp_us: Long = 0L
		var status: Int = 0
		val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            // Fields that are absent keep their zero defaults; if a tag repeats, the later value
            // overwrites the earlier one.
            1 -> timestamp_us = ProtoAdapter.UINT64.decode(reader)
						2 -> status = ProtoAdapter.INT32.decode(reader)
						else -> reader.readUnknownField(tag)
          }
        }
        return SendDisArmResp(	    timestamp_us, 
	    status, 
	    unknownFields)
      }

      // Only the unknown bytes are dropped; timestamp_us and status are kept as they are.
      override fun redact(`value`: SendDisArmResp): SendDisArmResp = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
