/*
 * Carries a key-exchange request made of a chosen EncryptScheme (tag 1) and a public key as raw
 * bytes (tag 2), along with any field bytes it does not recognise. The defaults,
 * ENCRYPT_SCHEME_UNKNOWN and an empty ByteString, mean the field is not set: the adapter skips
 * them when sizing and writing, and decoding restores them when their tags are absent. Builder
 * mirrors the two fields under camel-case names, newBuilder fills a Builder from an existing
 * message, and copy replaces chosen fields directly. encodedSize and both encode methods must test
 * the same conditions, or the computed size will not match the bytes written.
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

class EncryptKeyExchangeReq(
    @field:WireField(
        tag = 1,
        adapter = "insta360.messages.EncryptScheme#ADAPTER",
        jsonName = "selectedScheme",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 0
    )
    @JvmField
    val selected_scheme: EncryptScheme = EncryptScheme.ENCRYPT_SCHEME_UNKNOWN,
    @field:WireField(
        tag = 2,
        adapter = "com.squareup.wire.ProtoAdapter#BYTES",
        jsonName = "publicKey",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 1
    )
    @JvmField
    val public_key: ByteString = ByteString.EMPTY,
    unknownFields: ByteString = ByteString.EMPTY
) : Message<EncryptKeyExchangeReq, EncryptKeyExchangeReq.Builder>(ADAPTER, unknownFields) {
    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.selectedScheme = selected_scheme
        builder.publicKey = public_key
        builder.addUnknownFields(unknownFields)
        return builder
    }

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is EncryptKeyExchangeReq) return false
        if (unknownFields != other.unknownFields) return false
        if (selected_scheme != other.selected_scheme) return false
        // ByteString compares by content, so two requests whose keys hold the same bytes in
        // different buffers are equal.
        if (public_key != other.public_key) return false
        return true
    }

    override fun hashCode(): Int {
        var result = hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            // The hash is folded with factor 37 over the unknown bytes, the scheme and the key,
            // and it is cached in the base class unless the result is 0.
            result = result * 37 + selected_scheme.hashCode()
            result = result * 37 + public_key.hashCode()
            hashCode = result
        }
        return result
    }

    override fun toString(): String {
        val fields = mutableListOf<String>()
        // Both fields are printed even when they hold their defaults.
        fields += "selected_scheme=$selected_scheme"
        fields += "public_key=$public_key"
        return fields.joinToString(prefix = "EncryptKeyExchangeReq{", separator = ", ", postfix = "}")
    }

    fun copy(
        selected_scheme: EncryptScheme = this.selected_scheme,
        public_key: ByteString = this.public_key,
        unknownFields: ByteString = this.unknownFields
    ): EncryptKeyExchangeReq = EncryptKeyExchangeReq(selected_scheme, public_key, unknownFields)

    class Builder : Message.Builder<EncryptKeyExchangeReq, Builder>() {
        @JvmField
        var selectedScheme: EncryptScheme = EncryptScheme.ENCRYPT_SCHEME_UNKNOWN

        @JvmField
        var publicKey: ByteString = ByteString.EMPTY

        override fun build() = EncryptKeyExchangeReq(selectedScheme, publicKey, buildUnknownFields())
    }

    companion object Companion {
        private const val serialVersionUID: Long = 0L

        @JvmField
        val ADAPTER: ProtoAdapter<EncryptKeyExchangeReq> = object : ProtoAdapter<EncryptKeyExchangeReq>(
            FieldEncoding.LENGTH_DELIMITED,
            EncryptKeyExchangeReq::class,
            "type.googleapis.com/insta360.messages.EncryptKeyExchangeReq",
            Syntax.PROTO_3,
            null,
            "encryption.proto"
        ) {
            override fun redact(req: EncryptKeyExchangeReq): EncryptKeyExchangeReq {
                // Both fields pass through unchanged, so the public key stays in the redacted copy
                // and only the unknown bytes are removed.
                return req.copy(
                    selected_scheme = req.selected_scheme,
                    public_key = req.public_key,
                    unknownFields = ByteString.EMPTY
                )
            }

            // Fields holding their default value are not written.
            override fun encodedSize(req: EncryptKeyExchangeReq): Int {
                var result = req.unknownFields.size
                // A request with the default scheme and an empty key sizes to just its unknown
                // bytes, which is 0 for a default instance.
                if (req.selected_scheme != EncryptScheme.ENCRYPT_SCHEME_UNKNOWN) {
                    result += EncryptScheme.ADAPTER.encodedSizeWithTag(1, req.selected_scheme)
                }
                if (req.public_key != ByteString.EMPTY) {
                    // A 32-byte key adds 34 bytes: one key byte for tag 2 with length-delimited
                    // encoding, one length byte, then the 32 data bytes.
                    result += ProtoAdapter.BYTES.encodedSizeWithTag(2, req.public_key)
                }
                return result
            }

            override fun encode(writer: ProtoWriter, req: EncryptKeyExchangeReq) {
                if (req.selected_scheme != EncryptScheme.ENCRYPT_SCHEME_UNKNOWN) {
                    EncryptScheme.ADAPTER.encodeWithTag(writer, 1, req.selected_scheme)
                }
                // The check compares by content, so any zero-length key counts as absent and is
                // not written.
                if (req.public_key != ByteString.EMPTY) {
                    ProtoAdapter.BYTES.encodeWithTag(writer, 2, req.public_key)
                }
                writer.writeBytes(req.unknownFields)
            }

            // The reverse writer takes fields in reverse order, unknown fields first.
            override fun encode(writer: ReverseProtoWriter, req: EncryptKeyExchangeReq) {
                writer.writeBytes(req.unknownFields)
                if (req.public_key != ByteString.EMPTY) {
                    ProtoAdapter.BYTES.encodeWithTag(writer, 2, req.public_key)
                }
                if (req.selected_scheme != EncryptScheme.ENCRYPT_SCHEME_UNKNOWN) {
                    EncryptScheme.ADAPTER.encodeWithTag(writer, 1, req.selected_scheme)
                }
            }

            override fun decode(reader: ProtoReader): EncryptKeyExchangeReq {
                // The defaults are set before reading so that fields missing from the input come
                // back as the same values that encode leaves out.
                var selected_scheme = EncryptScheme.ENCRYPT_SCHEME_UNKNOWN
                var public_key = ByteString.EMPTY
                val token = reader.beginMessage()
                while (true) {
                    val tag = reader.nextTag()
                    if (tag == -1) break
                    when (tag) {
                        1 -> try {
                            // If tag 1 appears more than once, the last value read wins. An
                            // unrecognised number leaves selected_scheme at its earlier value and
                            // is kept only in unknownFields.
                            selected_scheme = EncryptScheme.ADAPTER.decode(reader)
                        } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
                            // Unrecognised enum values are kept as unknown fields.
                            reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
                        }
                        // As with tag 1, a later tag-2 entry replaces an earlier key.
                        2 -> public_key = ProtoAdapter.BYTES.decode(reader)
                        else -> reader.readUnknownField(tag)
                    }
                }
                val unknownFields = reader.endMessageAndGetUnknownFields(token)
                // The unknown bytes gathered since beginMessage go into the new request, and
                // encode writes them back after both fields.
                return EncryptKeyExchangeReq(selected_scheme, public_key, unknownFields)
            }
        }
    }
}
