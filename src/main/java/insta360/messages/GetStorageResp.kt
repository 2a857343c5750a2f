/*
 * Defines a protobuf response message whose only field is a nested StorageState message at tag 1.
 * The field is nullable, so an absent field reads back as null rather than as an empty instance.
 * ADAPTER delegates the nested bytes to StorageState.ADAPTER for sizing, encoding, decoding and
 * redaction. Unrecognised tags are kept in unknownFields and written after the field.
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

class GetStorageResp(
  @field:WireField(
    tag = 1,
    adapter = "insta360.messages.StorageState#ADAPTER",
    jsonName = "storageState",
    schemaIndex = 0,
    label = WireField.Label.OMIT_IDENTITY
  )
  @JvmField
  val storage_state: StorageState? = null,
  unknownFields: ByteString = ByteString.EMPTY
) : Message<GetStorageResp, GetStorageResp.Builder>(ADAPTER, unknownFields) {
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.storageState = storage_state
    builder.addUnknownFields(unknownFields)
    return builder
  }

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is GetStorageResp) return false
    if (unknownFields != other.unknownFields) return false
    if (storage_state != other.storage_state) return false
    return true
  }

  override fun hashCode(): Int {
    var result = super.hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      // A null storage_state adds 0, so the hash then depends only on the unknown bytes; once
      // non-zero, the result is cached in the base class.
      result = result * 37 + (storage_state?.hashCode() ?: 0)
      super.hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    // Null is left out entirely, so an empty response prints as GetStorageResp{}.
    if (storage_state != null) result += """storage_state=$storage_state"""
    return result.joinToString(prefix = "GetStorageResp{", separator = ", ", postfix = "}")
  }

  fun copy(
    storage_state: StorageState? = this.storage_state,
    unknownFields: ByteString = this.unknownFields
  ): GetStorageResp = GetStorageResp(storage_state, unknownFields)

  class Builder : Message.Builder<GetStorageResp, Builder>() {
    @JvmField
    var storageState: StorageState? = null

    override fun build() = GetStorageResp(storageState, buildUnknownFields())
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<GetStorageResp> = object : ProtoAdapter<GetStorageResp>(
      FieldEncoding.LENGTH_DELIMITED,
      GetStorageResp::class,
      "type.googleapis.com/insta360.messages.GetStorageResp",
      Syntax.PROTO_3,
      null,
      "commands/get_storage.proto"
    ) {
      override fun encodedSize(value: GetStorageResp): Int {
        var size = value.unknownFields.size
        // Null adds nothing; otherwise the size is the tag, a length prefix and the nested
        // message's own encoded size as reported by StorageState.ADAPTER.
        if (value.storage_state != null) size +=
            StorageState.ADAPTER.encodedSizeWithTag(1, value.storage_state)
        return size
      }

      override fun encode(writer: ReverseProtoWriter, `value`: GetStorageResp) {
        writer.writeBytes(value.unknownFields)
        // Unknown bytes go in first because the reverse writer builds output from the end, so they
        // follow field 1 in the final bytes.
        if (value.storage_state != null) StorageState.ADAPTER.encodeWithTag(writer, 1, value.storage_state)
      }

      override fun encode(writer: ProtoWriter, `value`: GetStorageResp) {
        if (value.storage_state != null) StorageState.ADAPTER.encodeWithTag(writer, 1, value.storage_state)
        writer.writeBytes(value.unknownFields)
      }

      override fun decode(reader: ProtoReader): GetStorageResp {
        var storageState: StorageState? = null
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            // If tag 1 appears more than once, the last nested message decoded replaces the
            // earlier ones rather than merging with them.
            1 -> storageState = StorageState.ADAPTER.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return GetStorageResp(
          storage_state = storageState,
          unknownFields = unknownFields
        )
      }

      // Redaction recurses: the nested StorageState passes through its own adapter's redact, null
      // stays null, and unknown bytes are cleared.
      override fun redact(`value`: GetStorageResp): GetStorageResp = value.copy(
        storage_state = value.storage_state?.let(StorageState.ADAPTER::redact),
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
