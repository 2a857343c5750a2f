/*
 * Represents a reply that declares no fields of its own. The companion adapter reads every
 * incoming field into the unknown-field bytes and writes those bytes back out unchanged, so
 * whatever the sender included survives a decode and re-encode. Builder, copy and redact each pass
 * along or clear that single ByteString.
 */
package insta360.messages

import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.FieldEncoding
import com.squareup.wire.ProtoReader
import com.squareup.wire.Syntax
import okio.ByteString

class SetAvailableWifiResp(
    fields: ByteString = ByteString.EMPTY
) : Message<SetAvailableWifiResp, SetAvailableWifiResp.Builder>(ADAPTER, fields) {
  override fun newBuilder(): Builder = Builder().also { it.addUnknownFields(unknownFields) }

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is SetAvailableWifiResp) return false
    // With no declared fields, two replies are equal exactly when their raw unknown-field bytes
    // match.
    if (unknownFields != other.unknownFields) return false
    return true
  }

  override fun hashCode(): Int = unknownFields.hashCode()

  override fun toString(): String {
    return "SetAvailableWifiResp{}"
  }

  class Builder : Message.Builder<SetAvailableWifiResp, Builder>() {
    override fun build(): SetAvailableWifiResp = SetAvailableWifiResp(buildUnknownFields())
  }

  companion object {
    private const val serialVersionUID: Long = 0L

    @JvmField
    val ADAPTER: ProtoAdapter<SetAvailableWifiResp> = object : ProtoAdapter<SetAvailableWifiResp>(
        FieldEncoding.LENGTH_DELIMITED, 
        SetAvailableWifiResp::class, 
        "type.googleapis.com/insta360.messages.SetAvailableWifiResp", 
        Syntax.PROTO_3, 
        null, 
        "commands/set_available_wifi.proto"
    ) {
      override fun encode(writer: ReverseProtoWriter, value: SetAvailableWifiResp) {
        writer.writeBytes(value.unknownFields)
      }

      // Every tag is unknown here, so each one is read with readUnknownField and collected by the
      // reader. nextTag returns -1 at the end of the message, and endMessageAndGetUnknownFields
      // then hands the gathered bytes to the new instance.
      override fun decode(reader: ProtoReader): SetAvailableWifiResp {
        val token = reader.beginMessage()
        while (true) {
          val tag = reader.nextTag()
          if (tag == -1) break
          reader.readUnknownField(tag)
        }
        return SetAvailableWifiResp(reader.endMessageAndGetUnknownFields(token))
      }

      override fun encode(writer: ProtoWriter, value: SetAvailableWifiResp) {
        writer.writeBytes(value.unknownFields)
      }

      // The size is just the stored unknown bytes, which is exactly what both encode methods
      // write; an empty reply gives 0.
      override fun encodedSize(value: SetAvailableWifiResp): Int {
        return value.unknownFields.size
      }

      // Redaction strips the unknown bytes, giving an instance equal to a freshly built empty one.
      override fun redact(value: SetAvailableWifiResp): SetAvailableWifiResp {
        return value.copy(
            fields = ByteString.EMPTY
        )
      }
    }
  }

  fun copy(
    fields: ByteString = this.unknownFields
  ): SetAvailableWifiResp = SetAvailableWifiResp(
      fields = fields
  )
}
