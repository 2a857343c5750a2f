/*
 * Models a reply that lists encryption schemes as a repeated EncryptScheme field with tag 1, plus
 * any field bytes it does not recognise. The constructor stores the list through immutableCopyOf,
 * and Builder and newBuilder carry it under the name supportedSchemes. The companion ADAPTER
 * writes one tag-1 entry per scheme followed by unknownFields. On decode it collects schemes into
 * a list and sends other tags and unrecognised scheme numbers into unknownFields. equals and
 * hashCode use both the list and the unknown bytes.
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
import com.squareup.wire.internal.immutableCopyOf
import okio.ByteString

class EncryptCapabilityResp(
    supported_schemes: List<EncryptScheme> = emptyList(),
    unknownFields: ByteString = ByteString.EMPTY
) : Message<EncryptCapabilityResp, EncryptCapabilityResp.Builder>(ADAPTER, unknownFields) {
    @field:WireField(
        tag = 1,
        adapter = "insta360.messages.EncryptScheme#ADAPTER",
        jsonName = "supportedSchemes",
        label = WireField.Label.REPEATED,
        schemaIndex = 0
    )
    @JvmField
    val supported_schemes: List<EncryptScheme> = immutableCopyOf("supported_schemes", supported_schemes)

    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.supportedSchemes = supported_schemes
        builder.addUnknownFields(unknownFields)
        return builder
    }

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is EncryptCapabilityResp) return false
        if (unknownFields != other.unknownFields) return false
        if (supported_schemes != other.supported_schemes) return false
        return true
    }

    override fun hashCode(): Int {
        // hashCode is a cache held by the Message base class in which 0 means not yet computed, so
        // a result that happens to be 0 is recomputed on every call.
        var result = hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            // List hashing and equality follow element order, so the same schemes in a different
            // order give a different hash and compare unequal.
            result = result * 37 + supported_schemes.hashCode()
            hashCode = result
        }
        return result
    }

    override fun toString(): String {
        val fields = mutableListOf<String>()
        // An empty list is left out, so a default response prints as EncryptCapabilityResp{}.
        if (supported_schemes.isNotEmpty()) fields += "supported_schemes=$supported_schemes"
        return fields.joinToString(prefix = "EncryptCapabilityResp{", separator = ", ", postfix = "}")
    }

    fun copy(
        supported_schemes: List<EncryptScheme> = this.supported_schemes,
        unknownFields: ByteString = this.unknownFields
    ): EncryptCapabilityResp = EncryptCapabilityResp(supported_schemes, unknownFields)

    class Builder : Message.Builder<EncryptCapabilityResp, Builder>() {
        @JvmField
        var supportedSchemes: List<EncryptScheme> = emptyList()

        override fun build() = EncryptCapabilityResp(supportedSchemes, buildUnknownFields())
    }

    companion object Companion {
        private const val serialVersionUID: Long = 0L

        @JvmField
        val ADAPTER: ProtoAdapter<EncryptCapabilityResp> = object : ProtoAdapter<EncryptCapabilityResp>(
            FieldEncoding.LENGTH_DELIMITED,
            EncryptCapabilityResp::class,
            "type.googleapis.com/insta360.messages.EncryptCapabilityResp",
            Syntax.PROTO_3,
            null,
            "encryption.proto"
        ) {
            override fun redact(resp: EncryptCapabilityResp): EncryptCapabilityResp {
                // The scheme list is kept as it is, and only the unknown bytes are dropped.
                return resp.copy(supported_schemes = resp.supported_schemes, unknownFields = ByteString.EMPTY)
            }

            override fun encodedSize(resp: EncryptCapabilityResp): Int {
                // asRepeated gives each element its own tag, so each scheme adds one key byte plus
                // its varint. A scheme numbered from 0 to 127 adds 2 bytes, and an empty list adds
                // 0.
                return resp.unknownFields.size + EncryptScheme.ADAPTER.asRepeated().encodedSizeWithTag(
                    1,
                    resp.supported_schemes
                )
            }

            override fun encode(writer: ProtoWriter, resp: EncryptCapabilityResp) {
                EncryptScheme.ADAPTER.asRepeated().encodeWithTag(writer, 1, resp.supported_schemes)
                writer.writeBytes(resp.unknownFields)
            }

            // The reverse writer takes fields in reverse order, unknown fields first.
            override fun encode(writer: ReverseProtoWriter, resp: EncryptCapabilityResp) {
                writer.writeBytes(resp.unknownFields)
                EncryptScheme.ADAPTER.asRepeated().encodeWithTag(writer, 1, resp.supported_schemes)
            }

            override fun decode(reader: ProtoReader): EncryptCapabilityResp {
                // Schemes are appended in wire order, so several tag-1 entries add to the list
                // rather than replacing one another.
                val supported_schemes = mutableListOf<EncryptScheme>()
                val token = reader.beginMessage()
                while (true) {
                    val tag = reader.nextTag()
                    if (tag == -1) break
                    when (tag) {
                        1 -> try {
                            // A number with no matching EncryptScheme constant throws here and is
                            // diverted below, so the list holds only known schemes.
                            EncryptScheme.ADAPTER.tryDecode(reader, supported_schemes)
                        } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
                            // Unrecognised enum values are kept as unknown fields.
                            reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
                        }
                        else -> reader.readUnknownField(tag)
                    }
                }
                val unknownFields = reader.endMessageAndGetUnknownFields(token)
                // Unrecognised scheme numbers are written back from unknownFields after all the
                // known schemes, so the original order of tag-1 entries is not kept.
                return EncryptCapabilityResp(supported_schemes, unknownFields)
            }
        }
    }
}
