/*
 * Holds a one-field int32 status reply and converts it to and from protobuf wire bytes through the
 * companion ADAPTER. Decoding reads each tag in turn, keeps tag 1 as status and stores every other
 * tag as unknown bytes. Those bytes are carried through copy, newBuilder and re-encoding. A status
 * of 0 is never written, so a default message encodes to its unknown bytes alone, which may be
 * empty.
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

class BeaconGPSReportResp(
  @WireField(
    tag = 1,
    adapter = "com.squareup.wire.ProtoAdapter#INT32",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 0
  )
  @JvmField
  val status: Int = 0,
  unknownFields: ByteString = ByteString.EMPTY
) : Message<BeaconGPSReportResp, BeaconGPSReportResp.Builder>(ADAPTER, unknownFields) {
  /**
   * Copies status and the unknown bytes into a fresh Builder, so calling build() on an unchanged
   * builder gives back an equal message.
   */
  override fun newBuilder(): Builder = Builder().apply {
    status = this@BeaconGPSReportResp.status
    addUnknownFields(unknownFields)
  }

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is BeaconGPSReportResp) return false
    // Unknown bytes count toward equality: two messages that both have status 5 but carry
    // different unknown fields are not equal.
    if (unknownFields != other.unknownFields) return false
    if (status != other.status) return false
    return true
  }

  override fun hashCode(): Int {
    // hashCode is the cache field inherited from Message, where 0 means not yet computed; a hash
    // that really is 0 is therefore computed again on every call.
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      // Example: if the unknown bytes hash to h and status is 3, the result is h * 37 + 3.
      result = result * 37 + status.hashCode()
      hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    result += """status=$status"""
    return result.joinToString(prefix = "BeaconGPSReportResp{", separator = ", ", postfix = "}")
  }

  fun copy(status: Int = this.status, unknownFields: ByteString = this.unknownFields): BeaconGPSReportResp =
      BeaconGPSReportResp(status, unknownFields)

  class Builder : Message.Builder<BeaconGPSReportResp, Builder>() {
    @JvmField
    var status: Int = 0

    override fun build(): BeaconGPSReportResp = BeaconGPSReportResp(
      status,
      buildUnknownFields()
    )
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<BeaconGPSReportResp> = object :
        ProtoAdapter<BeaconGPSReportResp>(
      FieldEncoding.LENGTH_DELIMITED, 
      BeaconGPSReportResp::class,
      "type.googleapis.com/insta360.messages.fc.BeaconGPSReportResp",
      Syntax.PROTO_3,
      null,
      "commands/flight_manager.proto"
    ) {
      override fun encodedSize(value: BeaconGPSReportResp): Int {
        var size = value.unknownFields.size
        // Tag 1 costs a one-byte key plus the varint, so status 150 takes 1 + 2 = 3 bytes. Any
        // negative status takes 1 + 10 = 11 bytes, because int32 is sign-extended to 64 bits.
        if (value.status != 0) size += ProtoAdapter.INT32.encodedSizeWithTag(1, value.status)
        return size
      }

      override fun encode(writer: ProtoWriter, value: BeaconGPSReportResp) {
        if (value.status != 0) ProtoAdapter.INT32.encodeWithTag(writer, 1, value.status)
        writer.writeBytes(value.unknownFields)
      }

      // The reverse writer fills its buffer from the end, so writing the unknown bytes first puts
      // them after field 1 in the output, the same order the forward encode produces.
      override fun encode(writer: ReverseProtoWriter, value: BeaconGPSReportResp) {
        writer.writeBytes(value.unknownFields)
        if (value.status != 0) ProtoAdapter.INT32.encodeWithTag(writer, 1, value.status)
      }

      override fun decode(reader: ProtoReader): BeaconGPSReportResp {
        var status: Int = 0
        val token = reader.beginMessage()
        while (true) {
          val tag = reader.nextTag()
          // nextTag returns -1 once this message's bytes are used up, so an empty input decodes to
          // status 0 with no unknown fields.
          if (tag == -1) break
          when (tag) {
            // If tag 1 appears more than once, each occurrence overwrites the last, so the final
            // value read wins.
            1 -> status = ProtoAdapter.INT32.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        val unknownFields = reader.endMessageAndGetUnknownFields(token)
        return BeaconGPSReportResp(
          status = status,
          unknownFields = unknownFields
        )
      }

      // Redaction drops only the unknown bytes; status is kept unchanged.
      override fun redact(value: BeaconGPSReportResp): BeaconGPSReportResp = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }
    
    private const val serialVersionUID: Long = 0L
  }
}
