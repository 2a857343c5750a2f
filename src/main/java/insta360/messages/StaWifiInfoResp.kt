/*
 * Represents a message with no declared fields, so its whole content is whatever bytes arrive as
 * unknownFields. Decoding keeps every tag it meets as unknown data, and encoding writes those
 * bytes back unchanged, so a message that carries tags still round-trips intact. Equality, hashing
 * and size all depend on those bytes alone.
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

class StaWifiInfoResp(
  unknownFields: ByteString = ByteString.EMPTY
) : Message<StaWifiInfoResp, StaWifiInfoResp.StaWifiInfoRespBuilder>(ADAPTER, unknownFields) {
  override fun newBuilder(): StaWifiInfoRespBuilder {
    val builder = StaWifiInfoRespBuilder()
    builder.addUnknownFields(unknownFields)
    return builder
  }

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is StaWifiInfoResp) return false
    if (unknownFields != other.unknownFields) return false
    return true
  }

  /**
   * This hash is not cached, unlike the cached hash in the messages that have fields. Two
   * instances with identical unknown bytes hash alike.
   */
  override fun hashCode(): Int = unknownFields.hashCode()

  /**
   * Always prints the same text, even when unknown fields are present, so logs show none of their
   * content.
   */
  override fun toString(): String = "StaWifiInfoResp{}"

  fun copy(unknownFields: ByteString = this.unknownFields): StaWifiInfoResp = StaWifiInfoResp(unknownFields)

  class StaWifiInfoRespBuilder : Message.Builder<StaWifiInfoResp, StaWifiInfoRespBuilder>() {
    override fun build(): StaWifiInfoResp {
      return StaWifiInfoResp(
        unknownFields = buildUnknownFields()
      )
    }
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<StaWifiInfoResp> = object : ProtoAdapter<StaWifiInfoResp>(
      FieldEncoding.LENGTH_DELIMITED, 
      StaWifiInfoResp::class, 
      "type.googleapis.com/insta360.messages.StaWifiInfoResp", 
      Syntax.PROTO_3, 
      null, 
      "commands/sta_wifi_info.proto"
    ) {
      // The size is just the unknown bytes, so an empty instance encodes to zero bytes.
      override fun encodedSize(value: StaWifiInfoResp): Int {
        var size = value.unknownFields.size
        return size
      }

      override fun encode(writer: ProtoWriter, value: StaWifiInfoResp) {
        writer.writeBytes(value.unknownFields)
      }

      override fun encode(writer: ReverseProtoWriter, value: StaWifiInfoResp) {
        writer.writeBytes(value.unknownFields)
      }

      override fun decode(reader: ProtoReader): StaWifiInfoResp {
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            else -> reader.readUnknownField(tag)
          }
        }
        return StaWifiInfoResp(
          unknownFields = unknownFields
        )
      }

      // Clearing the unknown fields leaves nothing, so every redacted instance equals
      // StaWifiInfoResp().
      override fun redact(value: StaWifiInfoResp): StaWifiInfoResp = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
