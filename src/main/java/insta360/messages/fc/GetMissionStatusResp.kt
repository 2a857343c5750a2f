/*
 * Models a mission status reply that carries timestamp_us, an integer status, and mission type and
 * state enums, bound to protobuf tags 1 to 4 by the WireField annotations. The companion ADAPTER
 * sizes, writes and reads the message, and in proto3 style it skips any field still at its
 * default. Decode must therefore start from the same defaults the constructor and Builder use.
 * Builder, copy and newBuilder carry all four values plus the unknown bytes between instances, and
 * equals and hashCode cover the same set.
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
 * Immutable, and every field defaults to its proto3 zero value, so a freshly constructed instance
 * encodes to only its unknown bytes.
 */
class GetMissionStatusResp(
    @field:WireField(
        tag = 1,
        adapter = "com.squareup.wire.ProtoAdapter#UINT64",
        schemaIndex = 0,
        label = WireField.Label.OMIT_IDENTITY,
        jsonName = "timestampUs"
    )
    @JvmField
    val timestamp_us: Long = 0L,
    @field:WireField(
        tag = 2,
        adapter = "com.squareup.wire.ProtoAdapter#INT32",
        schemaIndex = 1,
        label = WireField.Label.OMIT_IDENTITY
    )
    @JvmField
    val status: Int = 0L.toInt(),
    @field:WireField(
        tag = 3,
        adapter = "insta360.messages.fc.MissionType#ADAPTER",
        schemaIndex = 2,
        label = WireField.Label.OMIT_IDENTITY,
        jsonName = "missionType"
    )
    @JvmField
    val mission_type: MissionType = MissionType.NONE,
    @field:WireField(
        tag = 4,
        adapter = "insta360.messages.fc.MissionState#ADAPTER",
        schemaIndex = 3,
        label = WireField.Label.OMIT_IDENTITY,
        jsonName = "missionState"
    )
    @JvmField
    val mission_state: MissionState = MissionState.DEACTIVATE,
    unknownFields: ByteString = ByteString.EMPTY
) : Message<GetMissionStatusResp, GetMissionStatusResp.Builder>(ADAPTER, unknownFields) {
    /**
     * Copies all four values and the unknown bytes, so build() on an unmodified builder yields an
     * instance equal to this one.
     */
    override fun newBuilder(): Builder = Builder().apply {
        timestamp_us = this@GetMissionStatusResp.timestamp_us
        status = this@GetMissionStatusResp.status
        mission_type = this@GetMissionStatusResp.mission_type
        mission_state = this@GetMissionStatusResp.mission_state
        addUnknownFields(unknownFields)
    }

    fun copy(
        timestamp_us: Long = this.timestamp_us,
        status: Int = this.status,
        mission_type: MissionType = this.mission_type,
        mission_state: MissionState = this.mission_state,
        unknown_fields: ByteString = unknownFields
    ): GetMissionStatusResp = GetMissionStatusResp(timestamp_us, status, mission_type, mission_state,
        unknown_fields)

    /**
     * Unknown bytes take part, so two replies with identical fields but different retained extras
     * are not equal.
     */
    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is GetMissionStatusResp) return false
        if (unknownFields != other.unknownFields) return false
        if (timestamp_us != other.timestamp_us) return false
        if (status != other.status) return false
        if (mission_type != other.mission_type) return false
        if (mission_state != other.mission_state) return false
        return true
    }

    override fun hashCode(): Int {
        // super.hashCode caches the result, with 0 meaning not yet computed; a hash that works out
        // to exactly 0 is recomputed on every call, which gives the same value each time.
        var result = super.hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            // Each step multiplies the running value by 37 and adds the next field's hash, so
            // field order matters: a running value of 2 and a field hash of 5 give 2*37 + 5 = 79.
            result = result * 37 + timestamp_us.hashCode()
            result = result * 37 + status.hashCode()
            result = result * 37 + mission_type.hashCode()
            result = result * 37 + mission_state.hashCode()
            super.hashCode = result
        }
        return result
    }

    /**
     * Lists all four fields but never the unknown bytes.
     */
    override fun toString(): String {
        val result = mutableListOf<String>()
        result += """timestamp_us=$timestamp_us"""
        result += """status=$status"""
        result += """mission_type=$mission_type"""
        result += """mission_state=$mission_state"""
        return result.joinToString(prefix = "GetMissionStatusResp{", separator = ", ", postfix = "}")
    }

    /**
     * Mutable staging area whose fields start at the same defaults as the constructor, so fields
     * left unset stay omitted on the wire.
     */
    class Builder : Message.Builder<GetMissionStatusResp, Builder>() {
        @JvmField
        var timestamp_us: Long = 0L

        @JvmField
        var status: Int = 0L.toInt()

        @JvmField
        var mission_type: MissionType = MissionType.NONE

        @JvmField
        var mission_state: MissionState = MissionState.DEACTIVATE

        override fun build(): GetMissionStatusResp = GetMissionStatusResp(
            timestamp_us = timestamp_us,
            status = status,
            mission_type = mission_type,
            mission_state = mission_state,
            unknownFields = buildUnknownFields()
        )
    }

    companion object {
        private const val serialVersionUID: Long = 0L

        /**
         * The type URL identifies this message when packed in google.protobuf.Any, and the last
         * argument names the .proto file it belongs to.
         */
        @JvmField
        val ADAPTER: ProtoAdapter<GetMissionStatusResp> = object : ProtoAdapter<GetMissionStatusResp>(
            FieldEncoding.LENGTH_DELIMITED, 
            GetMissionStatusResp::class, 
            "type.googleapis.com/insta360.messages.fc.GetMissionStatusResp", 
            Syntax.PROTO_3, 
            null, 
            "commands/flight_manager.proto"
        ) {
            override fun encodedSize(value: GetMissionStatusResp): Int {
                var size = value.unknownFields.size
                // A field at its default adds nothing. For example, timestamp_us = 1000 adds 3
                // bytes (one key byte and two varint bytes) and status = 5 adds 2, giving 5 bytes
                // plus the unknown bytes.
                if (value.timestamp_us != 0L) size += ProtoAdapter.UINT64.encodedSizeWithTag(1, value.timestamp_us)
                if (value.status != 0L.toInt()) size += ProtoAdapter.INT32.encodedSizeWithTag(2, value.status)
                if (value.mission_type != MissionType.NONE) size +=
                        MissionType.ADAPTER.encodedSizeWithTag(3, value.mission_type)
                if (value.mission_state != MissionState.DEACTIVATE) size +=
                        MissionState.ADAPTER.encodedSizeWithTag(4, value.mission_state)
                return size
            }

            // Writes tags in ascending order, then the unknown bytes; each default check here must
            // match encodedSize, because a length prefix for this message is taken from that size.
            override fun encode(writer: ProtoWriter, value: GetMissionStatusResp) {
                if (value.timestamp_us != 0L) ProtoAdapter.UINT64.encodeWithTag(writer, 1, value.timestamp_us)
                if (value.status != 0L.toInt()) ProtoAdapter.INT32.encodeWithTag(writer, 2, value.status)
                if (value.mission_type != MissionType.NONE)
                        MissionType.ADAPTER.encodeWithTag(writer, 3, value.mission_type)
                if (value.mission_state != MissionState.DEACTIVATE)
                        MissionState.ADAPTER.encodeWithTag(writer, 4, value.mission_state)
                writer.writeBytes(value.unknownFields)
            }

            // ReverseProtoWriter builds its output from the end backwards, so the unknown bytes go
            // first and the fields follow in descending tag order, and the finished bytes match
            // the forward encoder's order.
            override fun encode(writer: ReverseProtoWriter, value: GetMissionStatusResp) {
                writer.writeBytes(value.unknownFields)
                if (value.mission_state != MissionState.DEACTIVATE)
                        MissionState.ADAPTER.encodeWithTag(writer, 4, value.mission_state)
                if (value.mission_type != MissionType.NONE)
                        MissionType.ADAPTER.encodeWithTag(writer, 3, value.mission_type)
                if (value.status != 0L.toInt()) ProtoAdapter.INT32.encodeWithTag(writer, 2, value.status)
                if (value.timestamp_us != 0L) ProtoAdapter.UINT64.encodeWithTag(writer, 1, value.timestamp_us)
            }

            override fun decode(reader: ProtoReader): GetMissionStatusResp {
                // Locals start at the defaults because omitted fields never appear on the wire; if
                // a tag repeats in the input, the later value overwrites the earlier one.
                var timestamp_us: Long = 0L
                var status: Int = 0L.toInt()
                var mission_type: MissionType = MissionType.NONE
                var mission_state: MissionState = MissionState.DEACTIVATE
                val unknownFields = reader.forEachTag { tag ->
                    when (tag) {
                    1 -> timestamp_us = ProtoAdapter.UINT64.decode(reader)
                    2 -> status = ProtoAdapter.INT32.decode(reader)
                    // A number the MissionType adapter doesn't recognise leaves mission_type at
                    // its default and keeps the raw number as an unknown varint under tag 3, so
                    // re-encoding still emits it.
                    3 -> try {
                    mission_type = MissionType.ADAPTER.decode(reader)
                    } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
                    reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
                    }

                    // Same fallback for mission_state, kept under tag 4.
                    4 -> try {
                    mission_state = MissionState.ADAPTER.decode(reader)
                    } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
                    reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
                    }

                    else -> reader.readUnknownField(tag)
                    }
                }
                return GetMissionStatusResp(
                    timestamp_us = timestamp_us,
                    status = status,
                    mission_type = mission_type,
                    mission_state = mission_state,
                    unknownFields = unknownFields
                )
            }

            // Clears only the unknown bytes; all four declared fields are kept because none of
            // their annotations marks them redacted.
            override fun redact(value: GetMissionStatusResp): GetMissionStatusResp {
                return value.copy(
                    unknown_fields = ByteString.EMPTY
                )
            }
        }
    }
}
