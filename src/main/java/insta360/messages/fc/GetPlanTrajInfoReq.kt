/*
 * Defines a proto3 request message with no declared fields, so its only content is whatever
 * unknownFields bytes it carries. The companion ADAPTER writes those bytes out verbatim in both
 * writer directions, and decoding treats every incoming tag as unknown. Because of this, a default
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
 * 获取飞行规划轨迹信息
 */
class GetPlanTrajInfoReq(
    unknownFields: ByteString = ByteString.EMPTY
) : Message<GetPlanTrajInfoReq, GetPlanTrajInfoReq.Builder>(ADAPTER, unknownFields) {
    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.addUnknownFields(unknownFields)
        return builder
    }
    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is GetPlanTrajInfoReq) return false
        if (unknownFields != other.unknownFields) return false
        return true
    }
    /**
     * Unlike messages that have fields, the hash is recomputed from the unknown bytes on every
     * call rather than cached.
     */
    override fun hashCode(): Int {
        return unknownFields.hashCode()
    }
    /**
     * With nothing to list, the result is always "GetPlanTrajInfoReq{}", even when unknown bytes
     * are present.
     */
    override fun toString(): String {
        val result = ArrayList<String>()
        return result.joinToString(
            prefix = "GetPlanTrajInfoReq{",
            separator = ", ",
            postfix = "}"
        )
    }

    fun copy(unknownFields: ByteString = this.unknownFields): GetPlanTrajInfoReq = GetPlanTrajInfoReq(
        unknownFields = unknownFields
    )
    class Builder : Message.Builder<GetPlanTrajInfoReq, Builder>() {
        override fun build(): GetPlanTrajInfoReq = GetPlanTrajInfoReq(
            unknownFields = buildUnknownFields()
        )
    }
    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<GetPlanTrajInfoReq> = object :
            ProtoAdapter<GetPlanTrajInfoReq>(
            FieldEncoding.LENGTH_DELIMITED, 
            GetPlanTrajInfoReq::class, 
            "type.googleapis.com/insta360.messages.fc.GetPlanTrajInfoReq", 
            Syntax.PROTO_3, 
            null, 
            "commands/flight_manager.proto"
        ) {
            // The encoded size is exactly the length of the unknown bytes, which is 0 for an
            // instance built with defaults.
            override fun encodedSize(value: GetPlanTrajInfoReq): Int {
                var size = value.unknownFields.size
                return size
            }
            override fun encode(writer: ProtoWriter, value: GetPlanTrajInfoReq) {
                writer.writeBytes(value.unknownFields)
            }
            override fun encode(writer: ReverseProtoWriter, value: GetPlanTrajInfoReq) {
                writer.writeBytes(value.unknownFields)
            }
            // Every tag that is read is kept as unknown data, so a payload sent by a newer schema
            // with extra fields survives a decode and re-encode unchanged.
            override fun decode(reader: ProtoReader): GetPlanTrajInfoReq {
                val unknownFields = reader.forEachTag(reader::readUnknownField)
                return GetPlanTrajInfoReq(
                    unknownFields = unknownFields
                )
            }
            // Redaction removes the only content the message can hold, which leaves an empty
            // request.
            override fun redact(value: GetPlanTrajInfoReq): GetPlanTrajInfoReq = value.copy(
                unknownFields = ByteString.EMPTY
            )
        }
        private const val serialVersionUID: Long = 0L
    }
}
