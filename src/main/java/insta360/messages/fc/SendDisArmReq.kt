/*
 * Defines a protobuf message for the flight_manager schema that has no declared fields and keeps
 * only the unknown field bytes it was decoded with. Its ADAPTER does all the wire work. Decoding
 * collects every tag as an unknown field, encoding writes those bytes back unchanged, and redact
 * drops them. As a result, a decode and re-encode round trip preserves data this schema does not
 * name.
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

class SendDisArmReq(
  unknownFields: ByteString = ByteString.EMPTY
) : Message<SendDisArmReq, SendDisArmReq.Builder>(ADAPTER, unknownFields) {
  /**
   * The builder starts with the current unknown bytes, so build() returns a message equal to this
   * one.
   */
  override fun newBuilder(): Builder = Builder().also {
    it.addUnknownFields(unknownFields)
  }

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is SendDisArmReq) return false
    // With no declared fields, equality rests only on the retained unknown bytes, so two requests
    // decoded from different extra data are unequal.
    if (unknownFields != other.unknownFields) return false
    return true
  }

  override fun hashCode(): Int = unknownFields.hashCode()

  override fun toString(): String = "SendDisArmReq{}"

  fun copy(unknownFields: ByteString = this.unknownFields): SendDisArmReq = SendDisArmReq(
      unknownFields
  )

  class Builder : Message.Builder<SendDisArmReq, Builder>() {
    override fun build(): SendDisArmReq = SendDisArmReq(buildUnknownFields())
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<SendDisArmReq> = object : ProtoAdapter<SendDisArmReq>(
        FieldEncoding.LENGTH_DELIMITED, 
        SendDisArmReq::class, 
        "type.googleapis.com/insta360.messages.fc.SendDisArmReq", 
        Syntax.PROTO_3, 
        null, 
        "commands/flight_manager.proto"
    ) {
      override fun encodedSize(`value`: SendDisArmReq): Int {
        var size = 0
        size += value.unknownFields.size
        return size
      }

      override fun encode(writer: ProtoWriter, `value`: SendDisArmReq) {
        writer.writeBytes(value.unknownFields)
      }

      override fun encode(writer: ReverseProtoWriter, `value`: SendDisArmReq) {
        writer.writeBytes(value.unknownFields)
      }

      override fun decode(reader: ProtoReader): SendDisArmReq {
        // Every tag falls into the else branch, so the returned ByteString holds the whole payload
        // as unknown fields; empty input yields ByteString.EMPTY.
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            else -> reader.readUnknownField(tag)
          }
          }
        return SendDisArmReq(
            unknownFields = unknownFields
        )
      }

      override fun redact(`value`: SendDisArmReq): SendDisArmReq = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
