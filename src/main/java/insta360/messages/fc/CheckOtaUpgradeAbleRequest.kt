/*
 * Represents a proto3 request with no fields of its own, carrying only unknown bytes through the
 * Wire library. The ADAPTER writes and reads those bytes unchanged, so a default instance encodes
 * to zero bytes. Equality, hashing, copy and the Builder all depend on unknownFields alone.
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

class CheckOtaUpgradeAbleRequest(
  unknownFields: ByteString = ByteString.EMPTY
) : Message<CheckOtaUpgradeAbleRequest, CheckOtaUpgradeAbleRequest.Builder>(ADAPTER, unknownFields)
    {
  public override fun newBuilder(): Builder {
    val builder = Builder()
    builder.addUnknownFields(unknownFields)
    return builder
  }

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is CheckOtaUpgradeAbleRequest) return false
    if (unknownFields != other.unknownFields) return false
    return true
  }

  /**
   * Unlike messages with fields, the hash is not cached and is recomputed from the unknown bytes
   * on each call.
   */
  override fun hashCode(): Int = unknownFields.hashCode()

  override fun toString(): String {
    val result = mutableListOf<String>()
    // The list is never filled, so this always returns "CheckOtaUpgradeAbleRequest{}" and never
    // shows unknown bytes.
    return result.joinToString(prefix = "CheckOtaUpgradeAbleRequest{", separator = ", ", postfix =
        "}")
  }

  public fun copy(unknownFields: ByteString = this.unknownFields): CheckOtaUpgradeAbleRequest =
      CheckOtaUpgradeAbleRequest(unknownFields)

  public class Builder : Message.Builder<CheckOtaUpgradeAbleRequest, Builder>() {
    override fun build(): CheckOtaUpgradeAbleRequest = CheckOtaUpgradeAbleRequest(buildUnknownFields())
  }

  public companion object {
    @JvmField
    public val ADAPTER: ProtoAdapter<CheckOtaUpgradeAbleRequest> = object :
        ProtoAdapter<CheckOtaUpgradeAbleRequest>(
      FieldEncoding.LENGTH_DELIMITED, 
      CheckOtaUpgradeAbleRequest::class, 
      "type.googleapis.com/insta360.messages.fc.CheckOtaUpgradeAbleRequest", 
      Syntax.PROTO_3, 
      null, 
      "ota.proto"
    ) {
      override fun encodedSize(value: CheckOtaUpgradeAbleRequest): Int {
        // The size is exactly the stored unknown byte count, 0 for a default instance.
        var size = value.unknownFields.size
        return size
      }

      override fun encode(writer: ProtoWriter, value: CheckOtaUpgradeAbleRequest) {
        writer.writeBytes(value.unknownFields)
      }

      override fun encode(writer: ReverseProtoWriter, value: CheckOtaUpgradeAbleRequest) {
        writer.writeBytes(value.unknownFields)
      }

      override fun decode(reader: ProtoReader): CheckOtaUpgradeAbleRequest {
        val token = reader.beginMessage()
        while (true) {
          // Every tag lands in readUnknownField, so any fields a sender includes survive as
          // unknown bytes and are written back out on encode.
          when (val tag = reader.nextTag()) {
            -1 -> break
            else -> reader.readUnknownField(tag)
          }
        }
        return CheckOtaUpgradeAbleRequest(
          unknownFields = reader.endMessageAndGetUnknownFields(token)
        )
      }

      // Redaction yields an instance equal to a default one.
      override fun redact(value: CheckOtaUpgradeAbleRequest): CheckOtaUpgradeAbleRequest = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
