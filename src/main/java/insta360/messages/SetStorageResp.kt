/*
 * Models a response holding an optional StorageState value in field 1 and converts it to and from
 * proto3 bytes through ADAPTER. Absence is represented by null: the constructor, Builder and
 * decoder start from null, and the adapter writes tag 1 only when a value is present. Unrecognised
 * tags are carried as raw bytes in unknownFields. Redaction clears those bytes and passes the
 * nested value through StorageState's own adapter.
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

public class SetStorageResp(
  @WireField(
      tag = 1,
      adapter = "insta360.messages.StorageState#ADAPTER",
      label = WireField.Label.OMIT_IDENTITY,
      jsonName = "storageState",
      schemaIndex = 0
  )
  @JvmField
  public val storage_state: StorageState? = null,
  unknownFields: ByteString = ByteString.EMPTY
) : Message<SetStorageResp, SetStorageResp.Builder>(ADAPTER, unknownFields) {
  public override fun newBuilder(): Builder {
    val builder = Builder()
    builder.storageState = storage_state
    builder.addUnknownFields(unknownFields)
    return builder
  }

  public override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is SetStorageResp) return false
    if (unknownFields != other.unknownFields) return false
    if (storage_state != other.storage_state) return false
    return true
  }

  /**
   * The result is cached in the inherited slot, where 0 means not yet computed, and a null field
   * contributes 0 to the sum before the cache is filled.
   */
  public override fun hashCode(): Int {
    var result = super.hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + (storage_state?.hashCode() ?: 0)
      super.hashCode = result
    }
    return result
  }

  /**
   * storage_state appears only when non-null, so a response without it prints as SetStorageResp{}.
   */
  public override fun toString(): String {
    val result = mutableListOf<String>()
    if (storage_state != null) result += """storage_state=$storage_state"""
    return result.joinToString(prefix = "SetStorageResp{", separator = ", ", postfix = "}")
  }

  public fun copy(storage_state: StorageState? = this.storage_state,
      unknownFields: ByteString = this.unknownFields): SetStorageResp =
      SetStorageResp(storage_state, unknownFields)

  public class Builder : Message.Builder<SetStorageResp, Builder>() {
    @JvmField
    public var storageState: StorageState? = null

    public override fun build(): SetStorageResp = SetStorageResp(
        storage_state = storageState,
        unknownFields = buildUnknownFields()
    )
  }

  public companion object {
    /**
     * The source file path is the same one SetStorage names, so the request and its response are
     * declared together.
     */
    @JvmField
    public val ADAPTER: ProtoAdapter<SetStorageResp> = object : ProtoAdapter<SetStorageResp>(
        FieldEncoding.LENGTH_DELIMITED, 
        SetStorageResp::class, 
        "type.googleapis.com/insta360.messages.SetStorageResp", 
        Syntax.PROTO_3, 
        null, 
        "commands/set_storage.proto"
    ) {
      // A null field adds nothing, so an empty response with no unknown bytes has size 0;
      // otherwise the size adds the tag and the length-prefixed size that StorageState's adapter
      // reports.
      public override fun encodedSize(value: SetStorageResp): Int {
        var size = value.unknownFields.size
        if (value.storage_state != null) size += StorageState.ADAPTER.encodedSizeWithTag(1, value.storage_state)
        return size
      }

      // The reverse writer emits bytes back to front, so writing the unknown fields before the
      // field puts them after tag 1 in the output, the same order the ProtoWriter path produces.
      public override fun encode(writer: ReverseProtoWriter, value: SetStorageResp) {
        writer.writeBytes(value.unknownFields)
        if (value.storage_state != null) StorageState.ADAPTER.encodeWithTag(writer, 1,
            value.storage_state)
      }

      public override fun encode(writer: ProtoWriter, value: SetStorageResp) {
        if (value.storage_state != null) StorageState.ADAPTER.encodeWithTag(writer, 1,
            value.storage_state)
        writer.writeBytes(value.unknownFields)
      }

      public override fun decode(reader: ProtoReader): SetStorageResp {
        var storage_state: StorageState? = null
        val unknownFields = reader.beginMessage()
        while (true) {
          val tag = reader.nextTag()
          if (tag == -1) break
          when (tag) {
            // Each occurrence of tag 1 replaces storage_state with a freshly decoded value, so if
            // the field appears twice only the last one is kept.
            1 -> storage_state = StorageState.ADAPTER.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return SetStorageResp(
            storage_state = storage_state,
            unknownFields = reader.endMessageAndGetUnknownFields(unknownFields)
        )
      }

      // A null storage_state stays null; otherwise the nested value is replaced by its redacted
      // copy, and the unknown bytes are dropped.
      public override fun redact(value: SetStorageResp): SetStorageResp = value.copy(
        storage_state = value.storage_state?.let(StorageState.ADAPTER::redact),
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
