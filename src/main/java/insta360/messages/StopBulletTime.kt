/*
 * Defines a protobuf message whose only declared field is an optional nested ExtraMetadata at tag
 * 1; bytes for any other tag are kept as unknown fields. The companion ADAPTER does all the wire
 * work. Decoding reads tags until the reader reports the end, keeps tag 1 and buffers the rest.
 * The two encoders and encodedSize must agree on which fields they write. The builder, newBuilder
 * and copy carry both the field and the unknown bytes, so a decoded message re-encodes without
 * losing tags it does not know.
 */
package insta360.messages

import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.WireField
import com.squareup.wire.FieldEncoding
import com.squareup.wire.ProtoReader
import com.squareup.wire.Syntax
import okio.ByteString

/**
 * Immutable value. A null extra_metadata means the field was absent, and under OMIT_IDENTITY a
 * null field is not written at all.
 */
class StopBulletTime(

    @field:WireField(adapter = "insta360.messages.ExtraMetadata#ADAPTER", jsonName = "extraMetadata", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 0, tag = 1)
    @JvmField
    val extra_metadata: ExtraMetadata? = null,
    unknown: ByteString = ByteString.EMPTY
) : com.squareup.wire.Message<StopBulletTime, StopBulletTime.Builder>(ADAPTER, unknown) {

    /**
     * Passes on both the field and the unknown bytes, so build() on the result gives a message
     * equal to this one.
     */
    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.extraMetadata = extra_metadata
        builder.addUnknownFields(unknownFields)
        return builder
    }

    fun copy(extra_metadata: ExtraMetadata? = this.extra_metadata, unknown: ByteString = this.unknownFields): StopBulletTime {
        return StopBulletTime(extra_metadata, unknown)
    }

    /**
     * Unknown bytes take part in equality, so two messages with the same metadata but different
     * unknown tags are not equal.
     */
    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        return other is StopBulletTime &&
                unknownFields == other.unknownFields &&
                extra_metadata == other.extra_metadata
    }

    /**
     * Caches the result in the inherited hashCode field, where zero means not yet computed; a hash
     * that really is zero is worked out again on every call. Example: an unknown-field hash of 1
     * and a metadata hash of 2 give 1 * 37 + 2 = 39.
     */
    override fun hashCode(): Int {
        var result = hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + (extra_metadata?.hashCode() ?: 0)
            hashCode = result
        }
        return result
    }

    override fun toString(): String {
        val collection = ArrayList<String>()
        if (extra_metadata != null) collection += "extra_metadata=$extra_metadata"
        return collection.joinToString(separator = ", ", prefix = "StopBulletTime{", postfix = "}")
    }

    class Builder : com.squareup.wire.Message.Builder<StopBulletTime, Builder>() {
        @JvmField
        var extraMetadata: ExtraMetadata? = null

        override fun build(): StopBulletTime {
            return StopBulletTime(extraMetadata, buildUnknownFields())
        }
    }

    companion object {
        @JvmField
        var ADAPTER: ProtoAdapter<StopBulletTime> = object : ProtoAdapter<StopBulletTime>(
            FieldEncoding.LENGTH_DELIMITED,
            StopBulletTime::class,
            "type.googleapis.com/insta360.messages.StopBulletTime",
            Syntax.PROTO_3,
            null,
            "commands/stop_bullettime.proto"
        ) {
            // ReverseProtoWriter fills its buffer from the end backward, so the unknown bytes are
            // written first and end up after tag 1, the same order the forward encoder produces.
            override fun encode(writer: ReverseProtoWriter, value: StopBulletTime) {
                writer.writeBytes(value.unknownFields)
                if (value.extra_metadata != null) ExtraMetadata.ADAPTER.encodeWithTag(writer, 1, value.extra_metadata)
            }

            override fun encode(writer: ProtoWriter, value: StopBulletTime) {
                if (value.extra_metadata != null) ExtraMetadata.ADAPTER.encodeWithTag(writer, 1, value.extra_metadata)
                writer.writeBytes(value.unknownFields)
            }

            // Has to match the byte count either encoder emits. A null field adds nothing.
            override fun encodedSize(value: StopBulletTime): Int {
                val size = value.unknownFields.size
                return if (value.extra_metadata != null) size + ExtraMetadata.ADAPTER.encodedSizeWithTag(1, value.extra_metadata) else size
            }

            // Drops the unknown bytes, whose content cannot be inspected, and redacts the nested
            // metadata through its own adapter.
            override fun redact(value: StopBulletTime): StopBulletTime {
                return value.copy(
                    extra_metadata = value.extra_metadata?.let { ExtraMetadata.ADAPTER.redact(it) },
                    unknown = ByteString.EMPTY
                )
            }

            override fun decode(reader: ProtoReader): StopBulletTime {
                var extra_metadata: ExtraMetadata? = null
                val token = reader.beginMessage()
                while (true) {
                    val tag = reader.nextTag()
                    // nextTag returns -1 once this message's bytes are used up.
                    if (tag == -1) {
                        break
                    }
                    when (tag) {
                        1 -> extra_metadata = ExtraMetadata.ADAPTER.decode(reader)

                        else -> reader.readUnknownField(tag)
                    }
                }
                // The token from beginMessage must come back here. It closes the nested read and
                // returns every field that went through readUnknownField.
                return StopBulletTime(
                    extra_metadata,
                    reader.endMessageAndGetUnknownFields(token)
                )
            }
        }

        /**
         * Wire messages are Java-serializable, and this fixes the class's serial version.
         */
        private const val serialVersionUID: Long = 0
    }
}
