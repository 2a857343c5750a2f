/*
 * Defines an immutable proto3 message holding a string uri, an unsigned 32-bit extra_type and a
 * byte payload, plus the Wire adapter that turns it into protobuf bytes and back. Values come from
 * the constructor, from Builder.build or from ADAPTER.decode. newBuilder and copy carry every
 * field, unknown bytes included, into a new value. ADAPTER leaves out any field still at its
 * default, and decode keeps unrecognized tags as unknownFields so that re-encoding writes them
 * again.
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
 * extra_type holds a protobuf uint32 in a signed Int, so wire values of 2^31 and above appear here
 * as negative numbers. The payload is named data in the schema and in Builder but data_ on this
 * class.
 */
class SetFileExtra(
    @field:WireField(adapter = "com.squareup.wire.ProtoAdapter#STRING", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 0, tag = 1)
    @JvmField
    val uri: String = "",
    @field:WireField(adapter = "com.squareup.wire.ProtoAdapter#UINT32", jsonName = "extraType", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 1, tag = 2)
    @JvmField
    val extra_type: Int = 0,
    @field:WireField(adapter = "com.squareup.wire.ProtoAdapter#BYTES", declaredName = "data", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 2, tag = 3)
    @JvmField
    val data_: ByteString = ByteString.EMPTY,
    unknownFields: ByteString = ByteString.EMPTY
) : Message<SetFileExtra, SetFileExtra.Builder>(ADAPTER, unknownFields) {
    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.uri = uri
        builder.extra_type = extra_type
        builder.data = data_
        builder.addUnknownFields(unknownFields)
        return builder
    }

    /**
     * unknownFields are compared as well, so two values with equal uri, extra_type and data_ still
     * differ if one was decoded with extra tags.
     */
    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is SetFileExtra) return false
        if (unknownFields != other.unknownFields) return false
        if (uri != other.uri) return false
        if (extra_type != other.extra_type) return false
        if (data_ != other.data_) return false
        return true
    }

    /**
     * The result is cached in Message's hashCode field, where 0 means not yet computed. A hash
     * that comes out as exactly 0 is therefore recomputed on every call. Fields are mixed in
     * declaration order with multiplier 37.
     */
    override fun hashCode(): Int {
        var result = super.hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + uri.hashCode()
            result = result * 37 + extra_type.hashCode()
            result = result * 37 + data_.hashCode()
            super.hashCode = result
        }
        return result
    }

    /**
     * uri passes through Wire's sanitize so that special characters are escaped. unknownFields are
     * never printed.
     */
    override fun toString() = buildList {
        add("uri=${sanitize(this@SetFileExtra.uri)}")
        add("extra_type=${this@SetFileExtra.extra_type}")
        add("data_=${this@SetFileExtra.data_}")
    }.joinToString(", ", "SetFileExtra{", "}")

    fun copy(
        uri: String = this.uri,
        extra_type: Int = this.extra_type,
        data_: ByteString = this.data_,
        unknownFields: ByteString = this.unknownFields
    ) = SetFileExtra(uri, extra_type, data_, unknownFields)

    class Builder() : Message.Builder<SetFileExtra, Builder>() {
        @JvmField
        var uri: String = ""

        @JvmField
        var extra_type: Int = 0

        @JvmField
        var data: ByteString = ByteString.EMPTY

        // The Builder starts from the same defaults as the constructor, so building a fresh
        // Builder gives a value equal to SetFileExtra().
        override fun build() = SetFileExtra(this.uri, this.extra_type, this.data, this.buildUnknownFields())
    }

    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<SetFileExtra> = object : ProtoAdapter<SetFileExtra>(
            FieldEncoding.LENGTH_DELIMITED,
            SetFileExtra::class,
            "type.googleapis.com/insta360.messages.SetFileExtra",
            Syntax.PROTO_3,
            null,
            "commands/set_file_extra.proto"
        ) {
            // This must count exactly the bytes that encode writes. Example: uri "a" with
            // extra_type 5 takes 3 bytes for field 1 (tag, length, one character) and 2 bytes for
            // field 2 (tag, one-byte varint), 5 in total. An all-default value with no unknown
            // fields takes 0 bytes.
            override fun encodedSize(value: SetFileExtra): Int {
                var size = value.unknownFields.size
                if (value.uri != "") size += ProtoAdapter.STRING.encodedSizeWithTag(1, value.uri)
                if (value.extra_type != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(2, value.extra_type)
                if (value.data_ != ByteString.EMPTY) size += ProtoAdapter.BYTES.encodedSizeWithTag(3, value.data_)
                return size
            }

            override fun encode(writer: ProtoWriter, value: SetFileExtra) {
                if (value.uri != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.uri)
                if (value.extra_type != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 2, value.extra_type)
                if (value.data_ != ByteString.EMPTY) ProtoAdapter.BYTES.encodeWithTag(writer, 3, value.data_)
                // Unknown fields are written after the known ones, so they reappear exactly as
                // they were read.
                writer.writeBytes(value.unknownFields)
            }

            // The reverse writer fills from the end, so everything is written in reverse order.
            override fun encode(writer: ReverseProtoWriter, value: SetFileExtra) {
                writer.writeBytes(value.unknownFields)
                if (value.data_ != ByteString.EMPTY) ProtoAdapter.BYTES.encodeWithTag(writer, 3, value.data_)
                if (value.extra_type != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 2, value.extra_type)
                if (value.uri != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.uri)
            }

            // Each field starts at its default, so any tag absent from the input keeps that
            // default. If a tag repeats, the later value overwrites the earlier one.
            override fun decode(reader: ProtoReader): SetFileExtra {
                var uri = ""
                var extra_type = 0
                var data: ByteString = ByteString.EMPTY
                val token = reader.beginMessage()
                while (true) {
                    // nextTag returns -1 at the end of this message. readUnknownField buffers
                    // unrecognized tags, and those buffered tags are collected through the token
                    // from beginMessage.
                    when (val tag = reader.nextTag()) {
                        -1 -> break
                        1 -> uri = ProtoAdapter.STRING.decode(reader)
                        2 -> extra_type = ProtoAdapter.UINT32.decode(reader)
                        3 -> data = ProtoAdapter.BYTES.decode(reader)
                        else -> reader.readUnknownField(tag)
                    }
                }
                return SetFileExtra(uri, extra_type, data, reader.endMessageAndGetUnknownFields(token))
            }

            // No field is marked as redacted, so redaction keeps uri, extra_type and data_ and
            // drops only the unknown bytes.
            override fun redact(value: SetFileExtra) = value.copy(unknownFields = ByteString.EMPTY)
        }

        private const val serialVersionUID: Long = 0L
    }
}
