/*
 * Models a request with no declared fields and converts it to and from protobuf bytes through the
 * companion ADAPTER. Decode reads every tag as unknown and keeps it in unknownFields. Encoding,
 * sizing, equality and hashing all rest on those bytes only, so two instances are equal exactly
 * when their unknown bytes match.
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
 * 一键起飞退出，无参数
 */
class CancelTakeOffReq(
    unknownFields: ByteString = ByteString.EMPTY,
) : Message<CancelTakeOffReq, CancelTakeOffReq.Builder>(ADAPTER, unknownFields) {
    /**
     * Only the unknown bytes transfer to the builder, since it declares no fields.
     */
    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.addUnknownFields(unknownFields)
        return builder
    }

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is CancelTakeOffReq) return false
        if (unknownFields != other.unknownFields) return false
        return true
    }

    /**
     * Recomputed on each call from the unknown bytes, matching equals, which compares only those
     * bytes.
     */
    override fun hashCode(): Int = unknownFields.hashCode()

    /**
     * No fields are added to the list, so the text is always CancelTakeOffReq{}, whatever unknown
     * bytes are held.
     */
    override fun toString(): String {
        val result = mutableListOf<String>()
        return result.joinToString(prefix = "CancelTakeOffReq{", separator = ", ", postfix = "}")
    }

    fun copy(unknownFields: ByteString = this.unknownFields): CancelTakeOffReq = CancelTakeOffReq(unknownFields)

    class Builder : Message.Builder<CancelTakeOffReq, Builder>() {
        override fun build(): CancelTakeOffReq {
            return CancelTakeOffReq(
                super.buildUnknownFields()
            )
        }
    }

    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<CancelTakeOffReq> = object : ProtoAdapter<CancelTakeOffReq>(
            FieldEncoding.LENGTH_DELIMITED,
            CancelTakeOffReq::class,
            "type.googleapis.com/insta360.messages.fc.CancelTakeOffReq",
            Syntax.PROTO_3,
            null,
            "commands/flight_manager.proto"
        ) {
            // Equals the length of the unknown bytes. An instance with none has size 0 and writes
            // nothing.
            override fun encodedSize(value: CancelTakeOffReq): Int {
                var size = value.unknownFields.size
                return size
            }

            override fun encode(writer: ProtoWriter, value: CancelTakeOffReq) {
                writer.writeBytes(value.unknownFields)
            }

            // Because there is only one write, the order concerns of the reverse writer do not
            // arise, and both encoders give the same bytes.
            override fun encode(writer: ReverseProtoWriter, value: CancelTakeOffReq) {
                writer.writeBytes(value.unknownFields)
            }

            // Every tag goes to the else branch and is stored, so a sender's extra fields are
            // written back out unchanged on re-encode.
            override fun decode(reader: ProtoReader): CancelTakeOffReq {
                val unknownFields = reader.forEachTag { tag ->
                    when (tag) {
                        else -> reader.readUnknownField(tag)
                    }
                }
                return CancelTakeOffReq(
                    unknownFields = unknownFields
                )
            }

            // Returns an instance stripped of unknown bytes, which equals CancelTakeOffReq().
            override fun redact(value: CancelTakeOffReq): CancelTakeOffReq = value.copy(
                unknownFields = ByteString.EMPTY
            )
        }

        private const val serialVersionUID: Long = 0L
    }
}
