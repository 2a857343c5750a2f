/*
 * Defines a proto3 request message with no declared fields, together with its Wire ProtoAdapter.
 * Its only content is whatever unknown fields were read or added. So any instance decoded from an
 * empty body, or built without unknown fields, equals any other such instance.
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

class GetAgnssPackageReq(
    unknownFields: ByteString = ByteString.EMPTY,
) : Message<GetAgnssPackageReq, GetAgnssPackageReq.Builder>(ADAPTER, unknownFields) {
    override fun newBuilder(): Builder = Builder().also { builder ->
        builder.addUnknownFields(unknownFields)
    }

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is GetAgnssPackageReq) return false
        if (unknownFields != other.unknownFields) return false
        return true
    }

    /**
     * Unlike the messages with fields, this hash is not cached in super.hashCode and is recomputed
     * from the unknown bytes on each call.
     */
    override fun hashCode(): Int = unknownFields.hashCode()

    override fun toString(): String {
        // parts stays empty, so the result is always "GetAgnssPackageReq{}" whatever unknown bytes
        // are held.
        val parts: MutableList<String> = mutableListOf<String>()
        return parts.joinToString(prefix = "GetAgnssPackageReq{", separator = ", ", postfix = "}")
    }

    fun copy(unknownFields: ByteString = this.unknownFields): GetAgnssPackageReq = GetAgnssPackageReq(unknownFields)

    class Builder : Message.Builder<GetAgnssPackageReq, Builder>() {
        override fun build(): GetAgnssPackageReq = GetAgnssPackageReq(unknownFields = buildUnknownFields())
    }

    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<GetAgnssPackageReq> = object : ProtoAdapter<GetAgnssPackageReq>(
            FieldEncoding.LENGTH_DELIMITED, 
            GetAgnssPackageReq::class, 
            "type.googleapis.com/insta360.messages.fc.GetAgnssPackageReq", 
            Syntax.PROTO_3, 
            null, 
            "commands/flight_manager.proto"
        ) {
            override fun encodedSize(value: GetAgnssPackageReq): Int {
                // The size is exactly the count of preserved unknown bytes, so a default instance
                // encodes to an empty body.
                var size = value.unknownFields.size
                return size
            }

            override fun encode(writer: ProtoWriter, value: GetAgnssPackageReq) {
                writer.writeBytes(value.unknownFields)
            }

            override fun encode(writer: ReverseProtoWriter, value: GetAgnssPackageReq) {
                writer.writeBytes(value.unknownFields)
            }

            override fun decode(reader: ProtoReader): GetAgnssPackageReq {
                // Every tag is unrecognised here, so each one is copied into unknownFields rather
                // than dropped.
                val unknownFields = reader.forEachTag { tag ->
                reader.readUnknownField(tag)
            }
                return GetAgnssPackageReq(unknownFields = unknownFields)
            }

            // Redacting removes all content, so the result equals a default instance.
            override fun redact(value: GetAgnssPackageReq): GetAgnssPackageReq = value.copy(unknownFields = ByteString.EMPTY)
        }

        private const val serialVersionUID: Long = 0L
    }
}
