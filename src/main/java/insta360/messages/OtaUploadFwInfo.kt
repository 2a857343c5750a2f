/*
 * Models an immutable proto3 message that holds one unsigned 64-bit value at tag 1, along with any
 * unrecognized bytes kept in unknownFields. Changes go through copy, or through newBuilder, edit
 * and build. ADAPTER turns instances into wire bytes and back, writing field 1 only when it is
 * nonzero, so a default instance encodes to its unknown bytes alone.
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
 * package_size_mb is a signed Long that carries an unsigned wire value, so a negative Long stands
 * for a value above Long.MAX_VALUE on the wire.
 */
class OtaUploadFwInfo(
        @field:WireField(
                tag = 1,
                adapter = "com.squareup.wire.ProtoAdapter#UINT64",
                label = WireField.Label.OMIT_IDENTITY,
                jsonName = "packageSizeMb",
                schemaIndex = 0
        )
        @JvmField
        val package_size_mb: Long = 0,
        unknownFields: ByteString = ByteString.EMPTY
) : Message<OtaUploadFwInfo, OtaUploadFwInfo.Builder>(ADAPTER, unknownFields) {
    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.packageSizeMb = package_size_mb
        builder.addUnknownFields(unknownFields)
        return builder
    }

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is OtaUploadFwInfo) return false
        if (unknownFields != other.unknownFields) return false
        if (package_size_mb != other.package_size_mb) return false
        return true
    }

    override fun hashCode(): Int {
        // The hash is cached in the base class, with 0 meaning not yet computed, so a message
        // whose real hash is 0 is recomputed on every call.
        var result = super.hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + package_size_mb.hashCode()
            super.hashCode = result
        }
        return result
    }

    override fun toString(): String {
        val result = mutableListOf<String>()
        result += "package_size_mb=$package_size_mb"
        return result.joinToString(prefix = "OtaUploadFwInfo{", separator = ", ", postfix = "}")
    }

    fun copy(
            package_size_mb: Long = this.package_size_mb,
            unknownFields: ByteString = this.unknownFields
    ): OtaUploadFwInfo = OtaUploadFwInfo(package_size_mb, unknownFields)

    class Builder : Message.Builder<OtaUploadFwInfo, Builder>() {
        @JvmField
        var packageSizeMb: Long = 0

        override fun build(): OtaUploadFwInfo = OtaUploadFwInfo(
                packageSizeMb,
                buildUnknownFields()
        )
    }

    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<OtaUploadFwInfo> = object : ProtoAdapter<OtaUploadFwInfo>(
                FieldEncoding.LENGTH_DELIMITED,
                OtaUploadFwInfo::class,
                "type.googleapis.com/insta360.messages.OtaUploadFwInfo",
                Syntax.PROTO_3,
                null,
                "commands/prepare_ota_upload.proto"
        ) {
            override fun encodedSize(value: OtaUploadFwInfo): Int {
                var size = value.unknownFields.size
                // Example: 300 needs a 1-byte key and a 2-byte varint, so the size grows by 3.
                // Zero adds nothing because decode already restores 0 as the default.
                if (value.package_size_mb != 0L) size += ProtoAdapter.UINT64.encodedSizeWithTag(1, value.package_size_mb)
                return size
            }

            override fun encode(writer: ProtoWriter, value: OtaUploadFwInfo) {
                if (value.package_size_mb != 0L) ProtoAdapter.UINT64.encodeWithTag(writer, 1, value.package_size_mb)
                writer.writeBytes(value.unknownFields)
            }

            // The reverse writer fills its buffer from back to front, so the unknown bytes are
            // written first here to end up after field 1, which matches the forward encode.
            override fun encode(writer: ReverseProtoWriter, value: OtaUploadFwInfo) {
                writer.writeBytes(value.unknownFields)
                if (value.package_size_mb != 0L) ProtoAdapter.UINT64.encodeWithTag(writer, 1, value.package_size_mb)
            }

            override fun decode(reader: ProtoReader): OtaUploadFwInfo {
                var packageSizeMb: Long = 0
                // forEachTag passes each tag to the block and returns the bytes of every unmatched
                // tag. A repeated tag 1 overwrites, so the last value wins, and a missing tag
                // leaves 0.
                val unknownFields = reader.forEachTag { tag ->
                    when (tag) {
                        1 -> packageSizeMb = ProtoAdapter.UINT64.decode(reader)
                        else -> reader.readUnknownField(tag)
                    }
                }
                return OtaUploadFwInfo(
                        package_size_mb = packageSizeMb,
                        unknownFields = unknownFields
                )
            }

            // No field is marked redacted, so redaction keeps the value and only drops
            // unknownFields.
            override fun redact(value: OtaUploadFwInfo): OtaUploadFwInfo = value.copy(
                    unknownFields = ByteString.EMPTY
            )
        }

        private const val serialVersionUID: Long = 0L
    }
}
