/*
 * Defines a proto3 message that carries a repeated list of URI strings under tag 1, plus a Wire
 * adapter that sizes, writes, reads and redacts it. A message comes from the constructor or from
 * Builder.build. newBuilder moves the list and any unknown fields back into a Builder so that an
 * edited copy can be made. Records with tags other than 1 are kept as unknownFields on decode and
 * are written back out on encode, so they survive a round trip.
 */
package insta360.messages

import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.WireField
import com.squareup.wire.internal.immutableCopyOf
import com.squareup.wire.internal.sanitize
import com.squareup.wire.FieldEncoding
import com.squareup.wire.ProtoReader
import com.squareup.wire.Syntax
import okio.ByteString

class FastDownFiles(
    uri: kotlin.collections.List<String> = emptyList(),
    unknownFields: ByteString = ByteString.EMPTY,
) : Message<FastDownFiles, FastDownFiles.Builder>(ADAPTER, unknownFields) {
    /**
     * Each list entry goes on the wire as its own tag-1 record, and an empty list writes nothing.
     */
    @WireField(
        adapter = "com.squareup.wire.ProtoAdapter#STRING",
        label = WireField.Label.REPEATED,
        schemaIndex = 0,
        tag = 1
    )
    @JvmField
    val uri: kotlin.collections.List<String> = immutableCopyOf("uri", uri)

    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.uri = uri
        builder.addUnknownFields(unknownFields)
        return builder
    }

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is FastDownFiles) return false
        if (unknownFields != other.unknownFields) return false
        if (uri != other.uri) return false
        return true
    }

    /**
     * The result is cached in the inherited hashCode field, where 0 means not yet computed, so a
     * hash that works out to 0 is computed again on every call.
     */
    override fun hashCode(): Int {
        var result = hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + uri.hashCode()
            hashCode = result
        }
        return result
    }

    /**
     * An empty list adds no entry, so an empty message prints as FastDownFiles{}.
     */
    override fun toString(): String {
        val result = mutableListOf<String>()
        if (uri.isNotEmpty()) result += """uri=${sanitize(uri)}"""
        return result.joinToString(prefix = "FastDownFiles{", separator = ", ", postfix = "}")
    }

    fun copy(
        uri: kotlin.collections.List<String> = this.uri,
        unknownFields: ByteString = this.unknownFields,
    ): FastDownFiles = FastDownFiles(uri, unknownFields)

    companion object {
        private const val serialVersionUID: Long = 0L

        @JvmField
        val ADAPTER: ProtoAdapter<FastDownFiles> = object : ProtoAdapter<FastDownFiles>(
            FieldEncoding.LENGTH_DELIMITED, 
            FastDownFiles::class, 
            "type.googleapis.com/insta360.messages.FastDownFiles",
            Syntax.PROTO_3, 
            null, 
            "commands/fast_download_ctrl.proto"
        ) {
            // This must equal what both encode methods write. For uri ["a","bc"], each entry costs
            // one key byte, one length byte and its own bytes, so the total is 3 + 4 = 7, plus the
            // unknown field bytes.
            override fun encodedSize(`value`: FastDownFiles): Int {
                var size = `value`.unknownFields.size
                size += STRING.asRepeated().encodedSizeWithTag(1, `value`.uri)
                return size
            }

            // ReverseProtoWriter fills from the end, so unknown fields go in first and land after
            // tag 1. This gives the same bytes as the forward encode.
            override fun encode(writer: ReverseProtoWriter, `value`: FastDownFiles) {
                writer.writeBytes(`value`.unknownFields)
                STRING.asRepeated().encodeWithTag(writer, 1, `value`.uri)
            }

            override fun encode(writer: ProtoWriter, `value`: FastDownFiles) {
                STRING.asRepeated().encodeWithTag(writer, 1, `value`.uri)
                writer.writeBytes(`value`.unknownFields)
            }

            // Each tag-1 record appends one string, so order and duplicates are kept, and no
            // record at all yields an empty list.
            override fun decode(reader: ProtoReader): FastDownFiles {
                var uri: MutableList<String>? = null
                val token = reader.beginMessage()
                while (true) {
                    val tag = reader.nextTag()
                    if (tag == -1) break
                    when (tag) {
                        1 -> {
                            if (uri == null) {
                                uri = mutableListOf()
                            }
                            uri.add(STRING.decode(reader))
                        }
                        else -> reader.readUnknownField(tag)
                    }
                }
                return FastDownFiles(
                    uri = uri?.toList() ?: emptyList(),
                    unknownFields = reader.endMessageAndGetUnknownFields(token)
                )
            }

            // Only unknown fields are dropped, and uri is kept unchanged.
            override fun redact(`value`: FastDownFiles): FastDownFiles = `value`.copy(
                unknownFields = ByteString.EMPTY
            )
        }
    }

    class Builder : Message.Builder<FastDownFiles, Builder>() {
        @JvmField
        var uri: kotlin.collections.List<String> = emptyList()

        override fun build(): FastDownFiles = FastDownFiles(uri, buildUnknownFields())
    }
}
