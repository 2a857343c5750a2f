/*
 * Defines a proto3 request message that declares no fields, so its entire content is whatever
 * unknownFields bytes it carries. The companion ADAPTER copies those bytes out unchanged in both
 * writer directions and, on decode, keeps every tag it reads as unknown. A default instance
 * therefore encodes to zero bytes.
 */
package insta360.messages.fc

import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.FieldEncoding
import com.squareup.wire.ProtoReader
import com.squareup.wire.Syntax
import okio.ByteString

/**
 * 获取 UOM 文件列表
 */
class GetUOMFileListReq(
    unknownFields: ByteString = ByteString.EMPTY
) : Message<GetUOMFileListReq, GetUOMFileListReq.Builder>(ADAPTER, unknownFields) {
    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.addUnknownFields(unknownFields)
        return builder
    }
    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is GetUOMFileListReq) return false
        if (unknownFields != other.unknownFields) return false
        return true
    }
    /**
     * With no fields to combine, the hash comes only from the unknown bytes and is not cached.
     */
    override fun hashCode(): Int {
        return unknownFields.hashCode()
    }
    /**
     * Prints "GetUOMFileListReq{}" whether or not unknown bytes are present.
     */
    override fun toString(): String {
        val result = ArrayList<String>()
        return result.joinToString(
            prefix = "GetUOMFileListReq{",
            separator = ", ",
            postfix = "}"
        )
    }

    fun copy(unknownFields: ByteString = this.unknownFields): GetUOMFileListReq = GetUOMFileListReq(
        unknownFields = unknownFields
    )
    class Builder : Message.Builder<GetUOMFileListReq, Builder>() {
        override fun build(): GetUOMFileListReq = GetUOMFileListReq(
            unknownFields = buildUnknownFields()
        )
    }
    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<GetUOMFileListReq> = object :
            ProtoAdapter<GetUOMFileListReq>(
            FieldEncoding.LENGTH_DELIMITED, 
            GetUOMFileListReq::class, 
            "type.googleapis.com/insta360.messages.fc.GetUOMFileListReq", 
            Syntax.PROTO_3, 
            null, 
            "commands/flight_manager.proto"
        ) {
            // Matches encode, which writes only the unknown bytes, so the size is their length.
            override fun encodedSize(value: GetUOMFileListReq): Int {
                var size = value.unknownFields.size
                return size
            }
            override fun encode(writer: ProtoWriter, value: GetUOMFileListReq) {
                writer.writeBytes(value.unknownFields)
            }
            override fun encode(writer: ReverseProtoWriter, value: GetUOMFileListReq) {
                writer.writeBytes(value.unknownFields)
            }
            // Every field is passed to readUnknownField, so data carrying tags from a newer schema
            // is kept for re-encoding instead of being discarded.
            override fun decode(reader: ProtoReader): GetUOMFileListReq {
                val unknownFields = reader.forEachTag(reader::readUnknownField)
                return GetUOMFileListReq(
                    unknownFields = unknownFields
                )
            }
            // After redaction the message holds nothing, and it encodes to zero bytes.
            override fun redact(value: GetUOMFileListReq): GetUOMFileListReq = value.copy(
                unknownFields = ByteString.EMPTY
            )
        }
        private const val serialVersionUID: Long = 0L
    }
}
