/*
 * Models a protobuf request that declares no fields, together with its Wire adapter. Its whole
 * content is the unknown bytes it was decoded with or built from. Every tag read during decoding
 * is stored among those bytes, both encoders write them back unchanged, and redaction clears them.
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

/**
 * unknownFields defaults to no bytes, so GetCloudStorageUploadStatus() encodes to a zero-length
 * body.
 */
class GetCloudStorageUploadStatus(
  unknownFields: ByteString = ByteString.EMPTY
) : Message<GetCloudStorageUploadStatus, GetCloudStorageUploadStatus.Builder>(ADAPTER, unknownFields) {
  override fun newBuilder(): Builder {
    val builder = Builder()
    // Only the unknown bytes need copying, since there is no declared field to carry over.
    builder.addUnknownFields(unknownFields)
    return builder
  }

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is GetCloudStorageUploadStatus) return false
    if (unknownFields != other.unknownFields) return false
    return true
  }

  override fun hashCode(): Int = unknownFields.hashCode()

  /**
   * No content is printed, so distinct instances can print alike.
   */
  override fun toString(): String = "GetCloudStorageUploadStatus{}"

  fun copy(unknownFields: ByteString = this.unknownFields): GetCloudStorageUploadStatus =
      GetCloudStorageUploadStatus(unknownFields)

  class Builder : Message.Builder<GetCloudStorageUploadStatus, Builder>() {
    override fun build(): GetCloudStorageUploadStatus = GetCloudStorageUploadStatus(
        buildUnknownFields()
    )
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<GetCloudStorageUploadStatus> = object :
        ProtoAdapter<GetCloudStorageUploadStatus>(
        FieldEncoding.LENGTH_DELIMITED,
        GetCloudStorageUploadStatus::class, 
        "type.googleapis.com/insta360.messages.GetCloudStorageUploadStatus", 
        Syntax.PROTO_3, 
        null, 
        "commands/get_cloud_storage_status.proto"
    ) {
      override fun encodedSize(value: GetCloudStorageUploadStatus): Int {
        // The encoded size is just the unknown byte count, which matches what both encode methods
        // write.
        var size = value.unknownFields.size
        return size
      }

      override fun encode(writer: ReverseProtoWriter, value: GetCloudStorageUploadStatus) {
        // Both writers emit the same single block of bytes, so call order does not matter here.
        writer.writeBytes(value.unknownFields)
      }

      override fun encode(writer: ProtoWriter, value: GetCloudStorageUploadStatus) {
        writer.writeBytes(value.unknownFields)
      }

      override fun decode(reader: ProtoReader): GetCloudStorageUploadStatus {
        val token = reader.beginMessage()
        while (true) {
          val tag = reader.nextTag()
          if (tag == -1) break
          // With no declared tags, every branch falls to readUnknownField, which keeps the field's
          // raw bytes for re-encoding.
          when (tag) {
            else -> reader.readUnknownField(tag)
          }
        }
        val unknownFields = reader.endMessageAndGetUnknownFields(token)
        return GetCloudStorageUploadStatus(
            unknownFields = unknownFields
        )
      }

      // Clearing the unknown bytes leaves nothing, so the redacted form equals the default
      // instance.
      override fun redact(value: GetCloudStorageUploadStatus): GetCloudStorageUploadStatus =
          value.copy(
          unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
