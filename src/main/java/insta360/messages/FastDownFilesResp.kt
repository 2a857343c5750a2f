/*
 * Defines the proto3 reply that lists, under repeated tag 1, the URIs reported as failed, together
 * with its Wire adapter and Builder. The Kotlin property is fail_uri, its JSON name is failUri,
 * and the Builder field is failUri. newBuilder and build translate between these names. Unknown
 * tags read by decode are stored in unknownFields, and both encoders append them after tag 1.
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

class FastDownFilesResp(
    fail_uri: kotlin.collections.List<String> = emptyList(),
    unknownFields: ByteString = ByteString.EMPTY,
) : Message<FastDownFilesResp, FastDownFilesResp.Builder>(ADAPTER, unknownFields) {
    /**
     * JSON uses failUri, while the property keeps the proto name fail_uri.
     */
    @WireField(
        adapter = "com.squareup.wire.ProtoAdapter#STRING",
        jsonName = "failUri",
        label = WireField.Label.REPEATED,
        schemaIndex = 0,
        tag = 1
    )
    @JvmField
    val fail_uri: kotlin.collections.List<String> = immutableCopyOf("fail_uri", fail_uri)

    /**
     * Copies fail_uri into the differently named Builder field failUri, then carries over the
     * unknown bytes so that build can reproduce them.
     */
    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.failUri = fail_uri
        builder.addUnknownFields(unknownFields)
        return builder
    }

    /**
     * Unknown fields take part in equality, so two replies with the same failed URIs but different
     * unknown bytes are not equal.
     */
    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is FastDownFilesResp) return false
        if (unknownFields != other.unknownFields) return false
        if (fail_uri != other.fail_uri) return false
        return true
    }

    /**
     * The hash mixes unknownFields and the list with multiplier 37 and is stored for reuse unless
     * it comes out as 0.
     */
    override fun hashCode(): Int {
        var result = hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + fail_uri.hashCode()
            hashCode = result
        }
        return result
    }

    override fun toString(): String {
        val result = mutableListOf<String>()
        if (fail_uri.isNotEmpty()) result += """fail_uri=${sanitize(fail_uri)}"""
        return result.joinToString(prefix = "FastDownFilesResp{", separator = ", ", postfix = "}")
    }

    fun copy(
        fail_uri: kotlin.collections.List<String> = this.fail_uri,
        unknownFields: ByteString = this.unknownFields,
    ): FastDownFilesResp = FastDownFilesResp(fail_uri, unknownFields)

    companion object {
        private const val serialVersionUID: Long = 0L

        @JvmField
        val ADAPTER: ProtoAdapter<FastDownFilesResp> = object : ProtoAdapter<FastDownFilesResp>(
            FieldEncoding.LENGTH_DELIMITED, 
            FastDownFilesResp::class, 
            "type.googleapis.com/insta360.messages.FastDownFilesResp",
            Syntax.PROTO_3, 
            null, 
            "commands/fast_download_ctrl.proto"
        ) {
            // Three failed URIs of 10 bytes each cost 3 × (1 key + 1 length + 10) = 36 bytes, plus
            // the unknown field bytes.
            override fun encodedSize(`value`: FastDownFilesResp): Int {
                var size = `value`.unknownFields.size
                size += STRING.asRepeated().encodedSizeWithTag(1, `value`.fail_uri)
                return size
            }

            // The writer runs backwards, so the unknown bytes are written first to come out last,
            // after the tag-1 records.
            override fun encode(writer: ReverseProtoWriter, `value`: FastDownFilesResp) {
                writer.writeBytes(`value`.unknownFields)
                STRING.asRepeated().encodeWithTag(writer, 1, `value`.fail_uri)
            }

            override fun encode(writer: ProtoWriter, `value`: FastDownFilesResp) {
                STRING.asRepeated().encodeWithTag(writer, 1, `value`.fail_uri)
                writer.writeBytes(`value`.unknownFields)
            }

            // The list stays null until the first tag-1 record arrives, and each further record
            // appends to it in arrival order.
            override fun decode(reader: ProtoReader): FastDownFilesResp {
                var fail_uri: MutableList<String>? = null
                val token = reader.beginMessage()
                while (true) {
                    val tag = reader.nextTag()
                    if (tag == -1) break
                    when (tag) {
                        1 -> {
                            if (fail_uri == null) {
                                fail_uri = mutableListOf()
                            }
                            fail_uri.add(STRING.decode(reader))
                        }
                        else -> reader.readUnknownField(tag)
                    }
                }
                // A reply with no tag-1 record decodes to an empty list, not null.
                return FastDownFilesResp(
                    fail_uri = fail_uri?.toList() ?: emptyList(),
                    unknownFields = reader.endMessageAndGetUnknownFields(token)
                )
            }

            // Redaction strips only unknownFields, and fail_uri remains intact.
            override fun redact(`value`: FastDownFilesResp): FastDownFilesResp = `value`.copy(
                unknownFields = ByteString.EMPTY
            )
        }
    }

    /**
     * Java and Kotlin callers set failUri here, and build pairs it with any unknown fields added
     * so far.
     */
    class Builder : Message.Builder<FastDownFilesResp, Builder>() {
        @JvmField
        var failUri: kotlin.collections.List<String> = emptyList()

        override fun build(): FastDownFilesResp = FastDownFilesResp(failUri, buildUnknownFields())
    }
}
