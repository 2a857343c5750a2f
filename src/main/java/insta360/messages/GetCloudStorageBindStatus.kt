/*
 * Models a protobuf request with no declared fields, so its only content is whatever unknown bytes
 * it was decoded with, and supplies the Wire adapter for it. Encoding with either writer just
 * emits those bytes. Decoding routes every tag into them, and redaction empties them.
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

class GetCloudStorageBindStatus(
  unknownFields: ByteString = ByteString.EMPTY
) : Message<GetCloudStorageBindStatus, GetCloudStorageBindStatus.Builder>(ADAPTER, unknownFields) {
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.addUnknownFields(unknownFields)
    return builder
  }

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is GetCloudStorageBindStatus) return false
    if (unknownFields != other.unknownFields) return false
    return true
  }

  /**
   * This is not cached, since it only delegates to the unknown bytes' own hash.
   */
  override fun hashCode(): Int = unknownFields.hashCode()

  /**
   * Unknown bytes are never shown, so every instance prints the same text even when equals reports
   * a difference.
   */
  override fun toString(): String = "GetCloudStorageBindStatus{}"

  fun copy(unknownFields: ByteString = this.unknownFields): GetCloudStorageBindStatus =
      GetCloudStorageBindStatus(unknownFields)

  class Builder : Message.Builder<GetCloudStorageBindStatus, Builder>() {
    override fun build(): GetCloudStorageBindStatus = GetCloudStorageBindStatus(
        buildUnknownFields()
    )
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<GetCloudStorageBindStatus> = object : ProtoAdapter<GetCloudStorageBindStatus>(
        FieldEncoding.LENGTH_DELIMITED,
        GetCloudStorageBindStatus::class, 
        "type.googleapis.com/insta360.messages.GetCloudStorageBindStatus", 
        Syntax.PROTO_3, 
        null, 
        "commands/get_cloud_storage_status.proto"
    ) {
      override fun encodedSize(value: GetCloudStorageBindStatus): Int {
        // With no declared fields, the size is exactly the count of preserved unknown bytes, so an
        // empty instance encodes to zero bytes.
        var size = value.unknownFields.size
        return size
      }

      override fun encode(writer: ReverseProtoWriter, value: GetCloudStorageBindStatus) {
        writer.writeBytes(value.unknownFields)
      }

      override fun encode(writer: ProtoWriter, value: GetCloudStorageBindStatus) {
        writer.writeBytes(value.unknownFields)
      }

      override fun decode(reader: ProtoReader): GetCloudStorageBindStatus {
        val token = reader.beginMessage()
        while (true) {
          val tag = reader.nextTag()
          if (tag == -1) break
          // No tag is recognised here, so each one read is kept as unknown data instead of being
          // dropped.
          when (tag) {
            else -> reader.readUnknownField(tag)
          }
        }
        val unknownFields = reader.endMessageAndGetUnknownFields(token)
        return GetCloudStorageBindStatus(
            unknownFields = unknownFields
        )
      }

      // The result equals a freshly built empty message.
      override fun redact(value: GetCloudStorageBindStatus): GetCloudStorageBindStatus = value.copy(
          unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
