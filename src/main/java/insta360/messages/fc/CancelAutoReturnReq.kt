/*
 * Defines a Wire protobuf request message with no fields of its own. Its only state is
 * unknownFields, the raw bytes of any tags it receives. The adapter therefore treats every
 * incoming tag as unknown and writes those bytes back out unchanged, while a freshly built
 * instance encodes to zero bytes.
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
 * 取消自动返航 请求体。
 */
class CancelAutoReturnReq(
    unknownFields: ByteString = ByteString.EMPTY
) : Message<CancelAutoReturnReq, CancelAutoReturnReq.Builder>(ADAPTER, unknownFields) {
    /**
     * The only thing that can differ between instances is unknownFields, so copy takes just that.
     */
    fun copy(unknownFields: ByteString = this.unknownFields): CancelAutoReturnReq = CancelAutoReturnReq(unknownFields)

    /**
     * Two instances are equal exactly when their unrecognised bytes match.
     */
    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is CancelAutoReturnReq) return false
        if (unknownFields != other.unknownFields) return false
        return true
    }

    /**
     * Unlike messages with declared fields, this hash is computed on every call rather than
     * cached.
     */
    override fun hashCode(): Int = unknownFields.hashCode()

    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.addUnknownFields(unknownFields)
        return builder
    }

    /**
     * Unknown bytes are never shown, so every instance prints the same text.
     */
    override fun toString(): String = "CancelAutoReturnReq{}"

    class Builder : Message.Builder<CancelAutoReturnReq, Builder>() {
        override fun build(): CancelAutoReturnReq = CancelAutoReturnReq(buildUnknownFields())
    }

    companion object {
        private const val serialVersionUID: Long = 0L

        @JvmField val ADAPTER: ProtoAdapter<CancelAutoReturnReq> = object : ProtoAdapter<CancelAutoReturnReq>(
            FieldEncoding.LENGTH_DELIMITED, CancelAutoReturnReq::class,
            "type.googleapis.com/insta360.messages.fc.CancelAutoReturnReq",
            Syntax.PROTO_3, null, "commands/flight_manager.proto"
        ) {
            // The size is just the unknown bytes, which is zero for an empty request.
            override fun encodedSize(value: CancelAutoReturnReq): Int = value.unknownFields.size

            override fun encode(writer: ProtoWriter, value: CancelAutoReturnReq) { writer.writeBytes(value.unknownFields) }

            override fun encode(writer: ReverseProtoWriter, value: CancelAutoReturnReq) { writer.writeBytes(value.unknownFields) }

            // Every tag is read into the unknown set, because this message declares none.
            override fun decode(reader: ProtoReader): CancelAutoReturnReq {
                val token = reader.beginMessage()
                while (true) {
                    val tag = reader.nextTag()
                    if (tag == -1) break
                    reader.readUnknownField(tag)
                }
                return CancelAutoReturnReq(reader.endMessageAndGetUnknownFields(token))
            }

            // Redacting removes all of the message's state and gives an empty request.
            override fun redact(value: CancelAutoReturnReq): CancelAutoReturnReq = value.copy(unknownFields = ByteString.EMPTY)
        }
    }
}
