/*
 * Defines a proto3 message that declares no fields, together with its Wire ProtoAdapter. Decoding
 * keeps every incoming field as raw unknown bytes, and both encoders write those bytes back
 * verbatim, so a received instance round-trips unchanged.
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

public class SetWifiConnectionInfoResp(
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<SetWifiConnectionInfoResp, SetWifiConnectionInfoResp.Builder>(ADAPTER, unknownFields) {
  public override fun newBuilder(): Builder {
    val builder = Builder()
    builder.addUnknownFields(unknownFields)
    return builder
  }

  public override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is SetWifiConnectionInfoResp) return false
    if (unknownFields != other.unknownFields) return false
    return true
  }

  /**
   * Computed fresh on every call from the unknown bytes, which are the only state an instance
   * carries.
   */
  public override fun hashCode(): Int = unknownFields.hashCode()

  /**
   * The fixed text hides any unknown bytes, so instances that are not equal can still print the
   * same.
   */
  public override fun toString(): String = "SetWifiConnectionInfoResp{}"

  public fun copy(unknownFields: ByteString = this.unknownFields): SetWifiConnectionInfoResp =
      SetWifiConnectionInfoResp(unknownFields)

  public class Builder : Message.Builder<SetWifiConnectionInfoResp, Builder>() {
    public override fun build(): SetWifiConnectionInfoResp = SetWifiConnectionInfoResp(
      unknownFields = buildUnknownFields()
    )

  }

  public companion object {
    @JvmField
    public val ADAPTER: ProtoAdapter<SetWifiConnectionInfoResp> = object :
        ProtoAdapter<SetWifiConnectionInfoResp>(
      FieldEncoding.LENGTH_DELIMITED, 
      SetWifiConnectionInfoResp::class, 
      "type.googleapis.com/insta360.messages.SetWifiConnectionInfoResp", 
      Syntax.PROTO_3, 
      null,
      "commands/set_wifi_connection_info.proto"
    ) {
      public override fun encode(writer: ReverseProtoWriter, `value`: SetWifiConnectionInfoResp) {
        writer.writeBytes(value.unknownFields)
      }

      // Each tag goes to readUnknownField since none is declared; an empty body produces an
      // instance with empty unknownFields.
      public override fun decode(reader: ProtoReader): SetWifiConnectionInfoResp {
        val token = reader.beginMessage()
        while (true) {
          val tag = reader.nextTag()
          if (tag == -1) break
          reader.readUnknownField(tag)
        }
        return SetWifiConnectionInfoResp(
          unknownFields = reader.endMessageAndGetUnknownFields(token)
        )
      }

      public override fun encode(writer: ProtoWriter, `value`: SetWifiConnectionInfoResp) {
        writer.writeBytes(value.unknownFields)
      }

      public override fun encodedSize(`value`: SetWifiConnectionInfoResp): Int =
          value.unknownFields.size

      // Clearing unknownFields removes everything, leaving an instance equal to
      // SetWifiConnectionInfoResp().
      public override fun redact(`value`: SetWifiConnectionInfoResp): SetWifiConnectionInfoResp =
          value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
