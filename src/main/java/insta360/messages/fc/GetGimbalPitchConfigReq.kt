/*
 * Represents a request message with no fields of its own, so every decoded tag is kept only in
 * unknownFields, and the companion ADAPTER converts it to and from protobuf bytes. Equality and
 * hash depend only on unknownFields, and toString prints fixed text that leaves them out.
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

class GetGimbalPitchConfigReq(
  unknownFields: ByteString = ByteString.EMPTY
) : Message<GetGimbalPitchConfigReq, GetGimbalPitchConfigReq.Builder>(ADAPTER, unknownFields) {
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.addUnknownFields(unknownFields)
    return builder
  }

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is GetGimbalPitchConfigReq) return false
    return unknownFields == other.unknownFields
  }

  /**
   * The hash is recomputed from the unknown bytes on each call rather than cached in
   * super.hashCode.
   */
  override fun hashCode(): Int = unknownFields.hashCode()

  override fun toString(): String = "GetGimbalPitchConfigReq{}"

  fun copy(unknownFields: ByteString = this.unknownFields): GetGimbalPitchConfigReq =
      GetGimbalPitchConfigReq(unknownFields)

  class Builder : Message.Builder<GetGimbalPitchConfigReq, Builder>() {
    override fun build(): GetGimbalPitchConfigReq = GetGimbalPitchConfigReq(
      unknownFields = buildUnknownFields()
    )
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<GetGimbalPitchConfigReq> = object :
        ProtoAdapter<GetGimbalPitchConfigReq>(
      FieldEncoding.LENGTH_DELIMITED, 
      GetGimbalPitchConfigReq::class, 
      "type.googleapis.com/insta360.messages.fc.GetGimbalPitchConfigReq", 
      Syntax.PROTO_3, 
      null, 
      "commands/gimbal_pitch_config.proto"
    ) {
      // The size is just the retained unknown bytes, so a default instance encodes to 0 bytes, and
      // the two encode overrides write nothing else.
      override fun encodedSize(value: GetGimbalPitchConfigReq): Int {
        var size = value.unknownFields.size
        return size
      }

      override fun encode(writer: ProtoWriter, value: GetGimbalPitchConfigReq) {
        writer.writeBytes(value.unknownFields)
      }

      override fun encode(writer: ReverseProtoWriter, value: GetGimbalPitchConfigReq) {
        writer.writeBytes(value.unknownFields)
      }

      override fun decode(reader: ProtoReader): GetGimbalPitchConfigReq {
        // Any tag number goes to readUnknownField, since no tag belongs to this message.
        val unknownFields = reader.forEachTag(reader::readUnknownField)
        return GetGimbalPitchConfigReq(
          unknownFields = unknownFields
        )
      }

      // Clearing unknownFields empties the message entirely, so the redacted copy equals a default
      // instance.
      override fun redact(value: GetGimbalPitchConfigReq): GetGimbalPitchConfigReq = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
