/*
 * Reports storage state, namely free and total space, a status value and a full flag, as an
 * immutable Wire proto3 message. The companion ADAPTER does sizing, encoding and decoding. Values
 * come in through the constructor, the Builder or decode and leave through encode, and newBuilder
 * and copy make changed instances. A field equal to its default (0, 0, STORAGE_STATUS_NORMAL,
 * false) is skipped on write and comes back as that default when decode does not find it. Unknown
 * tags, and status numbers with no matching FCCameraStorageStatus constant, are kept in
 * unknownFields and written after the known fields.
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
 * free_space and total_space are unsigned 64-bit on the wire but are stored in a signed Long. A
 * value past Long.MAX_VALUE therefore reads as negative here and in toString.
 */
class FCCameraStorageInfo(
    @field:WireField(
        tag = 1,
        adapter = "com.squareup.wire.ProtoAdapter#UINT64",
        label = WireField.Label.OMIT_IDENTITY,
        jsonName = "freeSpace",
        schemaIndex = 0
    )
    @JvmField
    val free_space: Long = 0L,
    @field:WireField(
        tag = 2,
        adapter = "com.squareup.wire.ProtoAdapter#UINT64",
        label = WireField.Label.OMIT_IDENTITY,
        jsonName = "totalSpace",
        schemaIndex = 1
    )
    @JvmField
    val total_space: Long = 0L,
    @field:WireField(
        tag = 3,
        adapter = "insta360.messages.FCCameraStorageStatus#ADAPTER",
        label = WireField.Label.OMIT_IDENTITY,
        jsonName = "storageStatus",
        schemaIndex = 2
    )
    @JvmField
    val storage_status: FCCameraStorageStatus = FCCameraStorageStatus.STORAGE_STATUS_NORMAL,
    @field:WireField(
        tag = 4,
        adapter = "com.squareup.wire.ProtoAdapter#BOOL",
        label = WireField.Label.OMIT_IDENTITY,
        jsonName = "storageIsFull",
        schemaIndex = 3
    )
    @JvmField
    val storage_is_full: Boolean = false,
    unknownFields: ByteString = ByteString.EMPTY
) : Message<FCCameraStorageInfo, FCCameraStorageInfo.Builder>(ADAPTER, unknownFields) {
    /** Builder for [FCCameraStorageInfo]. */
    class Builder : Message.Builder<FCCameraStorageInfo, Builder>() {
        @JvmField
        var free_space: Long = 0L

        @JvmField
        var total_space: Long = 0L

        @JvmField
        var storage_status: FCCameraStorageStatus = FCCameraStorageStatus.STORAGE_STATUS_NORMAL

        @JvmField
        var storage_is_full: Boolean = false

        /**
         * Passes buildUnknownFields, so unknown data added to the builder, including what
         * newBuilder copies in, is kept in the built message.
         */
        override fun build(): FCCameraStorageInfo = FCCameraStorageInfo(free_space, total_space, storage_status, storage_is_full, buildUnknownFields())
    }

    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.free_space = free_space
        builder.total_space = total_space
        builder.storage_status = storage_status
        builder.storage_is_full = storage_is_full
        builder.addUnknownFields(unknownFields)
        return builder
    }

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is FCCameraStorageInfo) return false
        // Unknown fields count toward equality. Two messages with the same four values are unequal
        // if only one of them carried an unrecognised tag or status number.
        if (unknownFields != other.unknownFields) return false
        if (free_space != other.free_space) return false
        if (total_space != other.total_space) return false
        if (storage_status != other.storage_status) return false
        if (storage_is_full != other.storage_is_full) return false
        return true
    }

    override fun hashCode(): Int {
        // Uses the same cached-hash scheme as the base Message: each field is folded in with
        // multiplier 37, and 0 means not yet computed. A real hash of 0 is therefore recomputed on
        // every call.
        var result = super.hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + free_space.hashCode()
            result = result * 37 + total_space.hashCode()
            result = result * 37 + storage_status.hashCode()
            result = result * 37 + storage_is_full.hashCode()
            super.hashCode = result
        }
        return result
    }

    override fun toString(): String {
        val result = mutableListOf<String>()
        result += "free_space=$free_space"
        result += "total_space=$total_space"
        result += "storage_status=$storage_status"
        result += "storage_is_full=$storage_is_full"
        return result.joinToString(prefix = "FCCameraStorageInfo{", separator = ", ", postfix = "}")
    }

    fun copy(
        free_space: Long = this.free_space,
        total_space: Long = this.total_space,
        storage_status: FCCameraStorageStatus = this.storage_status,
        storage_is_full: Boolean = this.storage_is_full,
        unknownFields: ByteString = this.unknownFields
    ): FCCameraStorageInfo = FCCameraStorageInfo(free_space, total_space, storage_status, storage_is_full, unknownFields)

    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<FCCameraStorageInfo> = object : ProtoAdapter<FCCameraStorageInfo>(
            FieldEncoding.LENGTH_DELIMITED, 
            FCCameraStorageInfo::class, 
            "type.googleapis.com/insta360.messages.FCCameraStorageInfo", 
            Syntax.PROTO_3, 
            null, 
            "camera_state_info.proto"
        ) {
            override fun encodedSize(value: FCCameraStorageInfo): Int {
                var size = value.unknownFields.size
                // Worked example: free_space 1000000 takes a 3-byte varint plus a 1-byte key, so 4
                // bytes. total_space 0 adds nothing, and storage_is_full true adds a key and one
                // byte, so 2. That makes 6 bytes before the unknown fields.
                if (value.free_space != 0L) size += ProtoAdapter.UINT64.encodedSizeWithTag(1, value.free_space)
                if (value.total_space != 0L) size += ProtoAdapter.UINT64.encodedSizeWithTag(2, value.total_space)
                if (value.storage_status != FCCameraStorageStatus.STORAGE_STATUS_NORMAL) size += FCCameraStorageStatus.ADAPTER.encodedSizeWithTag(3, value.storage_status)
                if (value.storage_is_full != false) size += ProtoAdapter.BOOL.encodedSizeWithTag(4, value.storage_is_full)
                return size
            }

            override fun encode(writer: ProtoWriter, value: FCCameraStorageInfo) {
                if (value.free_space != 0L) ProtoAdapter.UINT64.encodeWithTag(writer, 1, value.free_space)
                if (value.total_space != 0L) ProtoAdapter.UINT64.encodeWithTag(writer, 2, value.total_space)
                if (value.storage_status != FCCameraStorageStatus.STORAGE_STATUS_NORMAL) FCCameraStorageStatus.ADAPTER.encodeWithTag(writer, 3, value.storage_status)
                if (value.storage_is_full != false) ProtoAdapter.BOOL.encodeWithTag(writer, 4, value.storage_is_full)
                writer.writeBytes(value.unknownFields)
            }

            // The reverse writer fills its buffer from the end, so this writes tags 4 down to 1
            // after the unknown fields. The final bytes then match the forward encoder's order.
            override fun encode(writer: ReverseProtoWriter, value: FCCameraStorageInfo) {
                writer.writeBytes(value.unknownFields)
                if (value.storage_is_full != false) ProtoAdapter.BOOL.encodeWithTag(writer, 4, value.storage_is_full)
                if (value.storage_status != FCCameraStorageStatus.STORAGE_STATUS_NORMAL) FCCameraStorageStatus.ADAPTER.encodeWithTag(writer, 3, value.storage_status)
                if (value.total_space != 0L) ProtoAdapter.UINT64.encodeWithTag(writer, 2, value.total_space)
                if (value.free_space != 0L) ProtoAdapter.UINT64.encodeWithTag(writer, 1, value.free_space)
            }

            override fun decode(reader: ProtoReader): FCCameraStorageInfo {
                var free_space = 0L
                var total_space = 0L
                var storage_status = FCCameraStorageStatus.STORAGE_STATUS_NORMAL
                var storage_is_full = false
                // The token from beginMessage must be handed to endMessageAndGetUnknownFields to
                // close this message and collect the unknown bytes read inside it.
                val token = reader.beginMessage()
                while (true) {
                    when (val tag = reader.nextTag()) {
                        -1 -> break
                        // If a tag repeats, the later value overwrites the earlier one, so the
                        // last occurrence wins.
                        1 -> free_space = ProtoAdapter.UINT64.decode(reader)
                        2 -> total_space = ProtoAdapter.UINT64.decode(reader)
                        // An unrecognised status number raises EnumConstantNotFoundException.
                        // storage_status then keeps its default or an earlier decoded value. The
                        // number is stored as a varint under tag 3, so re-encoding still writes
                        // it.
                        3 -> try {
                            storage_status = FCCameraStorageStatus.ADAPTER.decode(reader)
                        } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
                            // Unknown enum values are kept as unknown fields.
                            reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
                        }
                        4 -> storage_is_full = ProtoAdapter.BOOL.decode(reader)
                        else -> reader.readUnknownField(tag)
                    }
                }
                return FCCameraStorageInfo(
                    free_space = free_space,
                    total_space = total_space,
                    storage_status = storage_status,
                    storage_is_full = storage_is_full,
                    unknownFields = reader.endMessageAndGetUnknownFields(token)
                )
            }

            // Only the unknown fields are removed, including any kept status numbers. The four
            // modelled fields have no redaction mark and are kept unchanged.
            override fun redact(value: FCCameraStorageInfo): FCCameraStorageInfo = value.copy(
                unknownFields = ByteString.EMPTY
            )
        }
        
        // Wire messages are Serializable, and this fixes their serialized version id at 0.
        private const val serialVersionUID: Long = 0L
    }
}
