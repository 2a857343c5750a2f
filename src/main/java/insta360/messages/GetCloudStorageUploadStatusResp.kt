/*
 * Holds a reply that may carry one CloudStorageUploadParams under field 1, and converts it to and
 * from protobuf bytes through the ADAPTER in the companion object. Decoding reads tags until the
 * message ends. It keeps tag 1 and stores every other tag as unknown bytes, which encode writes
 * back out so they survive a round trip. newBuilder, copy and Builder.build move the same two
 * values, the params and the unknown bytes, between the immutable message and a mutable builder.
 */
package insta360.messages

import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.WireField
import com.squareup.wire.FieldEncoding
import com.squareup.wire.ProtoReader
import com.squareup.wire.Syntax
import okio.ByteString

class GetCloudStorageUploadStatusResp(
  @field:WireField(
      adapter = "insta360.messages.CloudStorageUploadParams#ADAPTER",
      jsonName = "uploadParams",
      label = WireField.Label.OMIT_IDENTITY,
      schemaIndex = 0,
      tag = 1
  )
  @JvmField
  val upload_params: CloudStorageUploadParams? = null,
  unknownFields: ByteString = ByteString.EMPTY
) : Message<GetCloudStorageUploadStatusResp, GetCloudStorageUploadStatusResp.Builder>(ADAPTER, unknownFields) {
  /**
   * Copies both the params and the unknown bytes, so building the returned builder unchanged gives
   * a message equal to this one.
   */
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.uploadParams = upload_params
    builder.addUnknownFields(unknownFields)
    return builder
  }

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is GetCloudStorageUploadStatusResp) return false
    // Unknown bytes take part in equality, so two replies with equal params but different
    // unrecognized fields are not equal.
    if (unknownFields != other.unknownFields) return false
    if (upload_params != other.upload_params) return false
    return true
  }

  override fun hashCode(): Int {
    // The Message base caches the hash, and 0 means not yet computed, so a hash that really works
    // out to 0 is recomputed on every call.
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      // A null params adds 0, so a reply without params hashes to unknownFields.hashCode() * 37.
      result = result * 37 + (upload_params?.hashCode() ?: 0)
      hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    // Null params are left out, so an empty reply prints as GetCloudStorageUploadStatusResp{}.
    if (upload_params != null) result += """upload_params=$upload_params"""
    return result.joinToString(prefix = "GetCloudStorageUploadStatusResp{", separator = ", ", postfix =
        "}")
  }

  fun copy(
    uploadParams: CloudStorageUploadParams? = this.upload_params,
    unknownFields: ByteString = this.unknownFields
  ): GetCloudStorageUploadStatusResp = GetCloudStorageUploadStatusResp(uploadParams, unknownFields)

  class Builder : Message.Builder<GetCloudStorageUploadStatusResp, Builder>() {
    @JvmField
    var uploadParams: CloudStorageUploadParams? = null

    // buildUnknownFields returns the bytes gathered through addUnknownFields, for example those
    // copied in by newBuilder.
    override fun build(): GetCloudStorageUploadStatusResp =
        GetCloudStorageUploadStatusResp(uploadParams, buildUnknownFields())
  }

  companion object {
    private const val serialVersionUID: Long = 0L

    @JvmField
    val ADAPTER: ProtoAdapter<GetCloudStorageUploadStatusResp> = object :
        ProtoAdapter<GetCloudStorageUploadStatusResp>(
      FieldEncoding.LENGTH_DELIMITED, 
      GetCloudStorageUploadStatusResp::class, 
      "type.googleapis.com/insta360.messages.GetCloudStorageUploadStatusResp", 
      Syntax.PROTO_3, 
      null, 
      "commands/get_cloud_storage_status.proto"
    ) {
      override fun encodedSize(value: GetCloudStorageUploadStatusResp): Int {
        // Counts the unknown bytes, plus the tag, length prefix and body of field 1 when params
        // are present; this must match exactly what both encode methods write.
        var size = value.unknownFields.size
        if (value.upload_params != null) size += CloudStorageUploadParams.ADAPTER.encodedSizeWithTag(1, value.upload_params)
        return size
      }

      override fun encode(writer: ProtoWriter, value: GetCloudStorageUploadStatusResp) {
        if (value.upload_params != null) CloudStorageUploadParams.ADAPTER.encodeWithTag(writer, 1, value.upload_params)
        writer.writeBytes(value.unknownFields)
      }

      override fun encode(writer: ReverseProtoWriter, value: GetCloudStorageUploadStatusResp) {
        // ReverseProtoWriter fills its output from the end backwards, so writing the unknown bytes
        // first places them after field 1, the same layout as the forward encode.
        writer.writeBytes(value.unknownFields)
        if (value.upload_params != null) CloudStorageUploadParams.ADAPTER.encodeWithTag(writer, 1, value.upload_params)
      }

      override fun decode(reader: ProtoReader): GetCloudStorageUploadStatusResp {
        // Stays null when field 1 never appears in the input.
        var uploadParams: CloudStorageUploadParams? = null
        val unknownFields = reader.beginMessage()
        while (true) {
          when (val tag = reader.nextTag()) {
            -1 -> break
            // If tag 1 occurs more than once, the later value replaces the earlier one rather than
            // being merged into it.
            1 -> uploadParams = CloudStorageUploadParams.ADAPTER.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        // Returns the bytes of every unrecognized tag read since beginMessage, in the order they
        // were read.
        return GetCloudStorageUploadStatusResp(
          upload_params = uploadParams,
          unknownFields = reader.endMessageAndGetUnknownFields(unknownFields)
        )
      }

      // Redacts the nested params with their own adapter and drops the unknown bytes, whose
      // contents cannot be inspected.
      override fun redact(value: GetCloudStorageUploadStatusResp): GetCloudStorageUploadStatusResp = value.copy(
        uploadParams = value.upload_params?.let(CloudStorageUploadParams.ADAPTER::redact),
        unknownFields = ByteString.EMPTY
      )
    }
  }
}
