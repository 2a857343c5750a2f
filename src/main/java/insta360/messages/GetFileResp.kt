/*
 * Holds a two-field proto3 message, a string uri at tag 1 and an int32 version at tag 2, and
 * converts it to and from protobuf bytes through the companion ADAPTER, which the Message base
 * class receives. Instances are immutable, so changes go through copy or through newBuilder, whose
 * mutable Builder builds a fresh instance. Decoding keeps any tag it does not recognize as raw
 * unknownFields bytes, and both encoders write those bytes back out, so they survive a decode and
 * re-encode. An empty uri and a zero version are the defaults and are not written to the wire.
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
import com.squareup.wire.internal.sanitize
import okio.ByteString

/**
 * message GetFileResp
 * command file get file response
 */
class GetFileResp(
    @field:WireField(adapter = "com.squareup.wire.ProtoAdapter#STRING", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 0, tag = 1)
    @JvmField
    val uri: String = "",
    @field:WireField(adapter = "com.squareup.wire.ProtoAdapter#INT32", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 1, tag = 2)
    @JvmField
    val version: Int = 0,
    unknownFields: ByteString = ByteString.EMPTY
) : Message<GetFileResp, GetFileResp.Builder>(ADAPTER, unknownFields) {

    /**
     * Copies both fields and the unknown bytes into a fresh Builder, so calling build() on an
     * unchanged builder yields an instance equal to this one.
     */
    override fun newBuilder(): Builder = Builder().also { builder ->
        builder.uri = uri
        builder.version = version
        builder.addUnknownFields(unknownFields)
    }

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is GetFileResp) return false
        // Unknown bytes count toward equality: two messages with the same uri and version but
        // different unrecognized tags are not equal.
        if (unknownFields != other.unknownFields) return false
        if (uri != other.uri) return false
        return version == other.version
    }

    override fun hashCode(): Int {
        // The hash is cached in the base-class field, with 0 meaning not yet computed. A hash that
        // really computes to 0 is recalculated on each call and gives the same result each time.
        var result = super.hashCode
        if (result == 0) {
            result = (unknownFields.hashCode() * 37 + uri.hashCode()) * 37 + version.hashCode()
            super.hashCode = result
        }
        return result
    }

    override fun toString(): String = mutableListOf<String>().apply {
        add("uri=${sanitize(uri)}")
        add("version=$version")
    }.joinToString(prefix = "GetFileResp{", postfix = "}")

    fun copy(
        uri: String = this.uri,
        version: Int = this.version,
        unknownFields: ByteString = this.unknownFields
    ): GetFileResp = GetFileResp(uri, version, unknownFields)

    class Builder internal constructor() : Message.Builder<GetFileResp, Builder>() {
        @JvmField
        var uri: String = ""

        @JvmField
        var version: Int = 0

        override fun build(): GetFileResp = GetFileResp(uri, version, buildUnknownFields())
    }

    companion object {
        private const val serialVersionUID: Long = 0L

        /**
         * This shared codec is handed to the Message constructor. LENGTH_DELIMITED is how the
         * whole message is framed when it is nested inside another message, and the type URL and
         * proto file path identify the type to Wire.
         */
        @JvmField
        val ADAPTER: ProtoAdapter<GetFileResp> = object : ProtoAdapter<GetFileResp>(
            FieldEncoding.LENGTH_DELIMITED, GetFileResp::class, "type.googleapis.com/insta360.messages.GetFileResp", Syntax.PROTO_3, null, "commands/get_file.proto"
        ) {
            // The reverse writer fills its buffer back to front, so fields are written in reverse tag order.
            override fun encode(writer: ReverseProtoWriter, value: GetFileResp) {
                // Unknown bytes are written first so that, once the buffer is filled back to
                // front, they end up after the known fields, which matches the forward encoder's
                // layout.
                writer.writeBytes(value.unknownFields)
                if (value.version != 0) ProtoAdapter.INT32.encodeWithTag(writer, 2, value.version)
                if (value.uri != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.uri)
            }

            override fun decode(reader: ProtoReader): GetFileResp {
                val token = reader.beginMessage()
                var uri = ""
                var version = 0
                while (true) {
                    when (val tag = reader.nextTag()) {
                        -1 -> break
                        // If tag 1 or tag 2 appears more than once, the later value overwrites the
                        // earlier one. A missing tag leaves the proto3 default set above.
                        1 -> uri = ProtoAdapter.STRING.decode(reader)
                        2 -> version = ProtoAdapter.INT32.decode(reader)
                        else -> reader.readUnknownField(tag)
                    }
                }
                // The token from beginMessage must be passed back here: it closes the
                // length-limited read and returns the bytes gathered by readUnknownField.
                return GetFileResp(uri, version, reader.endMessageAndGetUnknownFields(token))
            }

            override fun encode(writer: ProtoWriter, value: GetFileResp) {
                if (value.uri != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.uri)
                if (value.version != 0) ProtoAdapter.INT32.encodeWithTag(writer, 2, value.version)
                writer.writeBytes(value.unknownFields)
            }

            // This must match what the encoders write, because Wire uses it to size length
            // prefixes. For example, uri "a" and version 5 take 3 bytes for tag 1 (key 0x0A,
            // length 1, one character) plus 2 bytes for tag 2 (key 0x10, value 5), so 5 bytes with
            // no unknown fields. A negative version costs a 10-byte varint under the protobuf
            // int32 rule.
            override fun encodedSize(value: GetFileResp): Int {
                var size = value.unknownFields.size
                if (value.uri != "") size += ProtoAdapter.STRING.encodedSizeWithTag(1, value.uri)
                if (value.version != 0) size += ProtoAdapter.INT32.encodedSizeWithTag(2, value.version)
                return size
            }

            // Only the unknown bytes are dropped. Uri and version carry over unchanged because
            // neither field is marked redacted.
            override fun redact(value: GetFileResp): GetFileResp = value.copy(unknownFields = ByteString.EMPTY)
        }
    }
}
