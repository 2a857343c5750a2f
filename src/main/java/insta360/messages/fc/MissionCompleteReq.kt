/*
 * Defines a proto3 message with no declared fields, together with its Wire adapter. Its only
 * content is unknownFields, so every tag read during decoding is kept there and written back as
 * is. An empty instance encodes to zero bytes.
 */
package insta360.messages.fc

import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.FieldEncoding
import com.squareup.wire.ProtoReader
import com.squareup.wire.Syntax
import okio.ByteString

class MissionCompleteReq(
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<MissionCompleteReq, MissionCompleteReq.Builder>(ADAPTER, unknownFields) {
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.addUnknownFields(unknownFields)
    return builder
  }

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is MissionCompleteReq) return false
    if (unknownFields != other.unknownFields) return false
    return true
  }

  /**
   * Unlike messages with fields, the hash is not cached and is just the hash of the unknown bytes.
   */
  override fun hashCode(): Int = unknownFields.hashCode()

  /**
   * Unknown bytes are not shown, so instances that differ only there print alike but are not
   * equal.
   */
  override fun toString(): String = "MissionCompleteReq{}"

  fun copy(unknownFields: ByteString = this.unknownFields): MissionCompleteReq =
      MissionCompleteReq(unknownFields)

  class Builder : Message.Builder<MissionCompleteReq, Builder>() {
    override fun build(): MissionCompleteReq = MissionCompleteReq(
      buildUnknownFields()
    )
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<MissionCompleteReq> = object : ProtoAdapter<MissionCompleteReq>(
      FieldEncoding.LENGTH_DELIMITED, 
      MissionCompleteReq::class, 
      "type.googleapis.com/insta360.messages.fc.MissionCompleteReq", 
      Syntax.PROTO_3, 
      null, 
      "commands/flight_manager.proto"
    ) {
      // The size is exactly the unknown byte count, for example 0 for a freshly built instance.
      override fun encodedSize(value: MissionCompleteReq): Int {
        var size = value.unknownFields.size
        return size
      }

      override fun encode(writer: ProtoWriter, value: MissionCompleteReq) {
        writer.writeBytes(value.unknownFields)
      }

      override fun encode(writer: ReverseProtoWriter, value: MissionCompleteReq) {
        writer.writeBytes(value.unknownFields)
      }

      override fun decode(reader: ProtoReader): MissionCompleteReq {
        val token = reader.beginMessage()
        while (true) {
          val tag = reader.nextTag()
          if (tag == -1) break
          // No tag is recognised, so each one is copied into the unknown field buffer.
          reader.readUnknownField(tag)
        }
        val unknownFields = reader.endMessageAndGetUnknownFields(token)
        return MissionCompleteReq(
          unknownFields = unknownFields
        )
      }

      // Redaction empties the message completely, giving an instance equal to
      // MissionCompleteReq().
      override fun redact(value: MissionCompleteReq): MissionCompleteReq = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
