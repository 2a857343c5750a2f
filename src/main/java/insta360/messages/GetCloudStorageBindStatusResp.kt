/*
 * Represents a protobuf response that carries one optional nested CloudStorageBindParams at tag 1,
 * along with the Wire adapter that measures, writes, reads and redacts it. Any tag other than 1
 * survives decoding as raw unknown bytes. Both encode paths append those bytes, so a round trip
 * keeps them. The forward writer emits the field and then those bytes, while the reverse writer
 * issues the calls in the opposite order to produce the same layout. Instances are immutable, and
 * Builder or copy are the ways to derive a changed one.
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

/**
 * A null bind_params means the field was not present, and every encode and size path skips a null
 * value.
 */
class GetCloudStorageBindStatusResp(
  @WireField(
      tag = 1,
      adapter = "insta360.messages.CloudStorageBindParams#ADAPTER",
      label = WireField.Label.OMIT_IDENTITY,
      jsonName = "bindParams",
      schemaIndex = 0
  )
  @JvmField
  val bind_params: CloudStorageBindParams? = null,
  unknownFields: ByteString = ByteString.EMPTY
) : Message<GetCloudStorageBindStatusResp, GetCloudStorageBindStatusResp.Builder>(ADAPTER, unknownFields) {
  override fun newBuilder(): Builder {
    val builder = Builder()
    // The builder starts from this message's current field and unknown bytes, so calling build()
    // on an untouched builder gives an equal message.
    builder.bindParams = bind_params
    builder.addUnknownFields(unknownFields)
    return builder
  }

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is GetCloudStorageBindStatusResp) return false
    // Unknown bytes take part in equality, so two messages with the same bind_params but different
    // unrecognised data are not equal.
    if (unknownFields != other.unknownFields) return false
    if (bind_params != other.bind_params) return false
    return true
  }

  override fun hashCode(): Int {
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + (bind_params?.hashCode() ?: 0)
      // This stores the result in the inherited cache. A result of exactly 0 is treated as
      // uncomputed and is recalculated on the next call.
      hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    if (bind_params != null) result += """bind_params=$bind_params"""
    return result.joinToString(prefix = "GetCloudStorageBindStatusResp{", separator = ", ", postfix = "}")
  }

  fun copy(bind_params: CloudStorageBindParams? = this.bind_params, unknownFields: ByteString = this.unknownFields):
      GetCloudStorageBindStatusResp = GetCloudStorageBindStatusResp(bind_params, unknownFields)

  class Builder : Message.Builder<GetCloudStorageBindStatusResp, Builder>() {
    @JvmField
    var bindParams: CloudStorageBindParams? = null

    override fun build(): GetCloudStorageBindStatusResp = GetCloudStorageBindStatusResp(
        bindParams,
        buildUnknownFields()
    )
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<GetCloudStorageBindStatusResp> = object :
        ProtoAdapter<GetCloudStorageBindStatusResp>(
        FieldEncoding.LENGTH_DELIMITED,
        GetCloudStorageBindStatusResp::class, 
        "type.googleapis.com/insta360.messages.GetCloudStorageBindStatusResp", 
        Syntax.PROTO_3, 
        null, 
        "commands/get_cloud_storage_status.proto"
    ) {
      override fun encodedSize(value: GetCloudStorageBindStatusResp): Int {
        var size = value.unknownFields.size
        if (value.bind_params != null) {
          // This adds the key, the length prefix and the nested body, so a 5-byte body at tag 1
          // gives 1 + 1 + 5 = 7 bytes.
          size += CloudStorageBindParams.ADAPTER.encodedSizeWithTag(1, value.bind_params)
        }
        return size
      }

      // The reverse writer emits back to front, so unknown fields go first.
      override fun encode(writer: ReverseProtoWriter, value: GetCloudStorageBindStatusResp) {
        writer.writeBytes(value.unknownFields)
        if (value.bind_params != null) {
          CloudStorageBindParams.ADAPTER.encodeWithTag(writer, 1, value.bind_params)
        }
      }

      override fun encode(writer: ProtoWriter, value: GetCloudStorageBindStatusResp) {
        if (value.bind_params != null) {
          CloudStorageBindParams.ADAPTER.encodeWithTag(writer, 1, value.bind_params)
        }
        writer.writeBytes(value.unknownFields)
      }

      override fun decode(reader: ProtoReader): GetCloudStorageBindStatusResp {
        var bindParams: CloudStorageBindParams? = null
        val token = reader.beginMessage()
        while (true) {
          val tag = reader.nextTag()
          // nextTag returns -1 once the bytes of this message are used up, which ends the loop.
          if (tag == -1) break
          when (tag) {
            1 -> bindParams = CloudStorageBindParams.ADAPTER.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        val unknownFields = reader.endMessageAndGetUnknownFields(token)
        return GetCloudStorageBindStatusResp(
            bind_params = bindParams,
            unknownFields = unknownFields
        )
      }

      // Redaction drops the unknown bytes and redacts a present bind_params through its own
      // adapter, while a null field stays null.
      override fun redact(value: GetCloudStorageBindStatusResp): GetCloudStorageBindStatusResp =
          value.copy(
          bind_params = value.bind_params?.let(CloudStorageBindParams.ADAPTER::redact),
          unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
