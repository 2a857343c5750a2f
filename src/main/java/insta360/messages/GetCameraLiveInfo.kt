/*
 * Defines a request message with no fields of its own, so its whole content is unknownFields.
 * decode stores every tag it meets there, and encodedSize and both encode overloads write exactly
 * those bytes back. A fresh instance therefore encodes to zero bytes and decodes from an empty
 * input.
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

class GetCameraLiveInfo(
  unknownFields: ByteString = ByteString.EMPTY
) : Message<GetCameraLiveInfo, GetCameraLiveInfo.Builder>(ADAPTER, unknownFields) {
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.addUnknownFields(unknownFields)
    return builder
  }

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is GetCameraLiveInfo) return false
    if (unknownFields != other.unknownFields) return false
    return true
  }

  /**
   * Not cached, unlike the messages with fields. It is simply the hash of the unknown bytes,
   * matching what equals compares.
   */
  override fun hashCode(): Int = unknownFields.hashCode()

  /**
   * The list is always empty, so this returns GetCameraLiveInfo{} even when unknown fields are
   * present.
   */
  override fun toString(): String {
    val result = mutableListOf<String>()
    return result.joinToString(prefix = "GetCameraLiveInfo{", separator = ", ", postfix = "}")
  }

  fun copy(unknownFields: ByteString = this.unknownFields): GetCameraLiveInfo =
      GetCameraLiveInfo(unknownFields)

  class Builder : Message.Builder<GetCameraLiveInfo, Builder>() {
    override fun build(): GetCameraLiveInfo = GetCameraLiveInfo(buildUnknownFields())
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<GetCameraLiveInfo> = object : ProtoAdapter<GetCameraLiveInfo>(
      FieldEncoding.LENGTH_DELIMITED, 
      GetCameraLiveInfo::class, 
      "type.googleapis.com/insta360.messages.GetCameraLiveInfo", 
      Syntax.PROTO_3, 
      null, 
      "commands/get_camera_live_info.proto"
    ) {
      override fun encodedSize(value: GetCameraLiveInfo): Int {
        var size = value.unknownFields.size
        return size
      }

      override fun encode(writer: ProtoWriter, value: GetCameraLiveInfo) {
        writer.writeBytes(value.unknownFields)
      }

      override fun encode(writer: ReverseProtoWriter, value: GetCameraLiveInfo) {
        writer.writeBytes(value.unknownFields)
      }

      override fun decode(reader: ProtoReader): GetCameraLiveInfo {
        // readUnknownField is called for every tag, so every field in the input is kept for
        // re-encoding.
        val unknownFields = reader.forEachTag(reader::readUnknownField)
        return GetCameraLiveInfo(
          unknownFields = unknownFields
        )
      }

      // Redaction leaves nothing, so the result equals GetCameraLiveInfo().
      override fun redact(value: GetCameraLiveInfo): GetCameraLiveInfo = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
