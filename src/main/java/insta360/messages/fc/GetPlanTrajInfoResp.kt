/*
 * Carries a proto3 response pairing an INT32 index with a DOUBLE start_time, and serializes it
 * through the companion ADAPTER that the Message constructor receives. Both encode directions skip
 * a field whose value equals its default, and encodedSize applies the same tests so that the size
 * matches the bytes written. Decoding reads tags into locals, lets the last occurrence of each tag
 * win, and keeps unrecognised tags as unknownFields, which are written back after the known
 * fields.
 */
package insta360.messages.fc

import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.WireField
import com.squareup.wire.FieldEncoding
import com.squareup.wire.ProtoReader
import com.squareup.wire.Syntax
import okio.ByteString

/**
 * index and start_time default to 0 and 0.0, which are the values left off the wire.
 */
class GetPlanTrajInfoResp(
    @field:WireField(
        tag = 1,
        adapter = "com.squareup.wire.ProtoAdapter#INT32",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 0
    )
    @JvmField
    val index: Int = 0,
    @field:WireField(
        tag = 2,
        adapter = "com.squareup.wire.ProtoAdapter#DOUBLE",
        label = WireField.Label.OMIT_IDENTITY,
        jsonName = "startTime",
        schemaIndex = 1
    )
    @JvmField
    val start_time: Double = 0.0,
    unknownFields: ByteString = ByteString.EMPTY
) : Message<GetPlanTrajInfoResp, GetPlanTrajInfoResp.Builder>(ADAPTER, unknownFields) {
    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.index = index
        builder.start_time = start_time
        builder.addUnknownFields(unknownFields)
        return builder
    }
    /**
     * start_time is compared with !=, so the comparison follows floating-point rules rather than
     * Double.equals.
     */
    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is GetPlanTrajInfoResp) return false
        if (unknownFields != other.unknownFields) return false
        if (index != other.index) return false
        if (start_time != other.start_time) return false
        return true
    }
    /**
     * The result is cached in super.hashCode, with 0 taken to mean "not computed". Unknown bytes,
     * index and start_time are folded in with a multiplier of 37.
     */
    override fun hashCode(): Int {
        var result = super.hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + index.hashCode()
            result = result * 37 + start_time.hashCode()
            super.hashCode = result
        }
        return result
    }
    /**
     * Both fields are always printed, e.g. "GetPlanTrajInfoResp{index=0, start_time=0.0}".
     */
    override fun toString(): String {
        val result = ArrayList<String>()
        result += ("index=$index")
        result += ("start_time=$start_time")
        return result.joinToString(
            prefix = "GetPlanTrajInfoResp{",
            separator = ", ",
            postfix = "}"
        )
    }

    fun copy(
        index: Int = this.index,
        start_time: Double = this.start_time,
        unknownFields: ByteString = this.unknownFields
    ): GetPlanTrajInfoResp = GetPlanTrajInfoResp(
        index = index,
        start_time = start_time,
        unknownFields = unknownFields
    )
    /**
     * build carries over any unknown fields that were added through addUnknownFields.
     */
    class Builder : Message.Builder<GetPlanTrajInfoResp, Builder>() {
        @JvmField
        var index: Int = 0
        @JvmField
        var start_time: Double = 0.0
        override fun build(): GetPlanTrajInfoResp = GetPlanTrajInfoResp(
            index = index,
            start_time = start_time,
            unknownFields = buildUnknownFields()
        )
    }
    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<GetPlanTrajInfoResp> = object :
            ProtoAdapter<GetPlanTrajInfoResp>(
            FieldEncoding.LENGTH_DELIMITED, 
            GetPlanTrajInfoResp::class, 
            "type.googleapis.com/insta360.messages.fc.GetPlanTrajInfoResp", 
            Syntax.PROTO_3, 
            null, 
            "commands/flight_manager.proto"
        ) {
            // INT32 sign-extends negative values, so index = -1 costs 11 bytes (one key byte plus
            // a ten-byte varint), while index = 3 costs 2. A nonzero start_time always costs 9
            // bytes: one key byte plus a fixed 8-byte double.
            override fun encodedSize(value: GetPlanTrajInfoResp): Int {
                var size = value.unknownFields.size
                if (value.index != 0) size += ProtoAdapter.INT32.encodedSizeWithTag(1, value.index)
                // The explicit equals call treats -0.0 as different from 0.0, so a negative zero
                // is still written and its sign survives a round trip.
                if (!value.start_time.equals(0.0)) size += ProtoAdapter.DOUBLE.encodedSizeWithTag(2, value.start_time)
                return size
            }
            override fun encode(writer: ProtoWriter, value: GetPlanTrajInfoResp) {
                if (value.index != 0) ProtoAdapter.INT32.encodeWithTag(writer, 1, value.index)
                if (!value.start_time.equals(0.0)) ProtoAdapter.DOUBLE.encodeWithTag(writer, 2, value.start_time)
                writer.writeBytes(value.unknownFields)
            }
            // The calls run in reverse tag order because ReverseProtoWriter builds the output
            // backwards, which yields the same bytes as the forward encode.
            override fun encode(writer: ReverseProtoWriter, value: GetPlanTrajInfoResp) {
                writer.writeBytes(value.unknownFields)
                if (!value.start_time.equals(0.0)) ProtoAdapter.DOUBLE.encodeWithTag(writer, 2, value.start_time)
                if (value.index != 0) ProtoAdapter.INT32.encodeWithTag(writer, 1, value.index)
            }
            // If tag 1 arrives twice, for example with 2 and then 7, the result holds 7. Any other
            // tag is kept as unknown data.
            override fun decode(reader: ProtoReader): GetPlanTrajInfoResp {
                var index: Int = 0
                var start_time: Double = 0.0
                val unknownFields = reader.forEachTag { tag ->
                    when (tag) {
                        1 -> index = ProtoAdapter.INT32.decode(reader)
                        2 -> start_time = ProtoAdapter.DOUBLE.decode(reader)
                        else -> reader.readUnknownField(tag)
                    }
                }
                return GetPlanTrajInfoResp(
                    index = index,
                    start_time = start_time,
                    unknownFields = unknownFields
                )
            }
            // Neither field is marked for redaction, so only the unknown bytes are cleared.
            override fun redact(value: GetPlanTrajInfoResp): GetPlanTrajInfoResp = value.copy(
                unknownFields = ByteString.EMPTY
            )
        }
        private const val serialVersionUID: Long = 0L
    }
}
