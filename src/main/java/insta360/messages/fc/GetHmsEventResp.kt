/*
 * Holds the response to an event query as an immutable proto3 message with two unsigned 64-bit
 * values, timestamp_us and hms_event_version, a repeated list of HmsEventItem entries and a
 * HmsFlightStatus that defaults to GROUND. Callers build it with the constructor, copy or Builder,
 * and the companion ADAPTER sizes, encodes, decodes and redacts it. The scalars and the enum are
 * written only when they differ from their defaults, while the list writes one tag-3 record per
 * item, so an empty list adds no bytes. On decode, unrecognised tags and unrecognised flight
 * status numbers are kept in unknownFields rather than lost.
 */
package insta360.messages.fc

import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.WireField
import com.squareup.wire.internal.immutableCopyOf
import com.squareup.wire.internal.redactElements
import com.squareup.wire.FieldEncoding
import com.squareup.wire.ProtoReader
import com.squareup.wire.Syntax
import okio.ByteString

class GetHmsEventResp(
    @field:WireField(
        adapter = "com.squareup.wire.ProtoAdapter#UINT64",
        tag = 1,
        label = WireField.Label.OMIT_IDENTITY,
        jsonName = "timestampUs",
        schemaIndex = 0
    )
    @JvmField
    val timestamp_us: Long = 0L,

    @field:WireField(
        adapter = "com.squareup.wire.ProtoAdapter#UINT64",
        tag = 2,
        label = WireField.Label.OMIT_IDENTITY,
        jsonName = "hmsEventVersion",
        schemaIndex = 1
    )
    @JvmField
    val hms_event_version: Long = 0L,

    event: List<HmsEventItem> = emptyList(),

    @field:WireField(
        adapter = "insta360.messages.fc.HmsFlightStatus#ADAPTER",
        tag = 4,
        label = WireField.Label.OMIT_IDENTITY,
        jsonName = "flightStatus",
        schemaIndex = 3
    )
    @JvmField
    val flight_status: HmsFlightStatus = HmsFlightStatus.GROUND,

    unknownFields: ByteString = ByteString.EMPTY
) : Message<GetHmsEventResp, GetHmsEventResp.Builder>(ADAPTER, unknownFields) {

    /**
     * The list is declared in the body rather than the constructor so that the constructor
     * argument can pass through immutableCopyOf before it is stored.
     */
    @field:WireField(
        adapter = "insta360.messages.fc.HmsEventItem#ADAPTER",
        tag = 3,
        label = WireField.Label.REPEATED,
        schemaIndex = 2
    )
    /**
     * immutableCopyOf stores a read-only copy, so later changes to the caller's list, such as the
     * decoder's mutable list, do not reach the message.
     */
    @JvmField
    val event: List<HmsEventItem> = immutableCopyOf("event", event)

    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.timestampUs = timestamp_us
        builder.hmsEventVersion = hms_event_version
        builder.event = event
        builder.flightStatus = flight_status
        builder.addUnknownFields(unknownFields)
        return builder
    }

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is GetHmsEventResp) return false
        // List equality compares items in order, so the same events in a different order make two
        // responses unequal.
        return unknownFields == other.unknownFields
            && timestamp_us == other.timestamp_us
            && hms_event_version == other.hms_event_version
            && event == other.event
            && flight_status == other.flight_status
    }

    override fun hashCode(): Int {
        // Cached in the inherited hashCode field, as in the other messages; the list's hash also
        // depends on item order.
        var result = hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + timestamp_us.hashCode()
            result = result * 37 + hms_event_version.hashCode()
            result = result * 37 + event.hashCode()
            result = result * 37 + flight_status.hashCode()
            hashCode = result
        }
        return result
    }

    override fun toString(): String {
        val result = mutableListOf<String>()
        result += "timestamp_us=$timestamp_us"
        result += "hms_event_version=$hms_event_version"
        // An empty event list is left out of the text, while both numbers and the flight status
        // always appear.
        if (event.isNotEmpty()) result += "event=$event"
        result += "flight_status=$flight_status"
        return result.joinToString(prefix = "GetHmsEventResp{", separator = ", ", postfix = "}")
    }

    fun copy(
        timestamp_us: Long = this.timestamp_us,
        hms_event_version: Long = this.hms_event_version,
        event: List<HmsEventItem> = this.event,
        flight_status: HmsFlightStatus = this.flight_status,
        unknownFields: ByteString = this.unknownFields
    ): GetHmsEventResp = GetHmsEventResp(timestamp_us, hms_event_version, event, flight_status, unknownFields)

    class Builder : Message.Builder<GetHmsEventResp, Builder>() {
        @JvmField
        var timestampUs: Long = 0L
        @JvmField
        var hmsEventVersion: Long = 0L
        @JvmField
        var event: List<HmsEventItem> = emptyList()
        @JvmField
        var flightStatus: HmsFlightStatus = HmsFlightStatus.GROUND

        override fun build(): GetHmsEventResp = GetHmsEventResp(
            timestamp_us = timestampUs,
            hms_event_version = hmsEventVersion,
            event = event,
            flight_status = flightStatus,
            unknownFields = buildUnknownFields()
        )
    }

    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<GetHmsEventResp> = object : ProtoAdapter<GetHmsEventResp>(
            FieldEncoding.LENGTH_DELIMITED,
            GetHmsEventResp::class,
            "type.googleapis.com/insta360.messages.fc.GetHmsEventResp",
            Syntax.PROTO_3,
            null,
            "commands/hms.proto"
        ) {
            override fun encodedSize(value: GetHmsEventResp): Int {
                var size = 0
                size += value.unknownFields.size
                if (value.timestamp_us != 0L) size += ProtoAdapter.UINT64.encodedSizeWithTag(1, value.timestamp_us)
                if (value.hms_event_version != 0L) size += ProtoAdapter.UINT64.encodedSizeWithTag(2, value.hms_event_version)
                // asRepeated sizes each item as its own length-prefixed tag-3 record, so an empty
                // list adds 0 bytes and needs no guard.
                size += HmsEventItem.ADAPTER.asRepeated().encodedSizeWithTag(3, value.event)
                // The enum is compared with GROUND, its default, rather than with zero; a GROUND
                // status is never written and decodes back as GROUND.
                if (value.flight_status != HmsFlightStatus.GROUND) size += HmsFlightStatus.ADAPTER.encodedSizeWithTag(4, value.flight_status)
                return size
            }

            override fun encode(writer: ProtoWriter, value: GetHmsEventResp) {
                if (value.timestamp_us != 0L) ProtoAdapter.UINT64.encodeWithTag(writer, 1, value.timestamp_us)
                if (value.hms_event_version != 0L) ProtoAdapter.UINT64.encodeWithTag(writer, 2, value.hms_event_version)
                HmsEventItem.ADAPTER.asRepeated().encodeWithTag(writer, 3, value.event)
                if (value.flight_status != HmsFlightStatus.GROUND) HmsFlightStatus.ADAPTER.encodeWithTag(writer, 4, value.flight_status)
                writer.writeBytes(value.unknownFields)
            }

            // The reverse writer takes the fields from last to first.
            override fun encode(writer: ReverseProtoWriter, value: GetHmsEventResp) {
                // Unknown bytes go first and the timestamp last so that the reverse writer
                // produces the same byte order as the forward encode.
                writer.writeBytes(value.unknownFields)
                if (value.flight_status != HmsFlightStatus.GROUND) HmsFlightStatus.ADAPTER.encodeWithTag(writer, 4, value.flight_status)
                HmsEventItem.ADAPTER.asRepeated().encodeWithTag(writer, 3, value.event)
                if (value.hms_event_version != 0L) ProtoAdapter.UINT64.encodeWithTag(writer, 2, value.hms_event_version)
                if (value.timestamp_us != 0L) ProtoAdapter.UINT64.encodeWithTag(writer, 1, value.timestamp_us)
            }

            override fun decode(reader: ProtoReader): GetHmsEventResp {
                var timestampUs = 0L
                var hmsEventVersion = 0L
                // Each tag-3 record appends one item, so the items keep their order on the wire,
                // and the list is copied into the message when it is built.
                val event = mutableListOf<HmsEventItem>()
                var flightStatus = HmsFlightStatus.GROUND
                val token = reader.beginMessage()
                while (true) {
                    val tag = reader.nextTag()
                    if (tag == -1) break
                    when (tag) {
                        1 -> timestampUs = ProtoAdapter.UINT64.decode(reader)
                        2 -> hmsEventVersion = ProtoAdapter.UINT64.decode(reader)
                        3 -> event.add(HmsEventItem.ADAPTER.decode(reader))
                        // A number with no HmsFlightStatus constant throws
                        // EnumConstantNotFoundException; the raw number is then kept as a varint
                        // unknown field under tag 4, and flightStatus keeps its earlier value,
                        // GROUND if none came before.
                        4 -> try {
                            flightStatus = HmsFlightStatus.ADAPTER.decode(reader)
                        } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
                            reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
                        }
                        else -> reader.readUnknownField(tag)
                    }
                }
                return GetHmsEventResp(
                    timestamp_us = timestampUs,
                    hms_event_version = hmsEventVersion,
                    event = event,
                    flight_status = flightStatus,
                    unknownFields = reader.endMessageAndGetUnknownFields(token)
                )
            }

            // Each event item goes through HmsEventItem's redact, the scalars and flight status
            // stay, and unknown bytes, including any kept flight status numbers, are dropped.
            override fun redact(value: GetHmsEventResp): GetHmsEventResp = value.copy(
                event = value.event.redactElements(HmsEventItem.ADAPTER),
                unknownFields = ByteString.EMPTY
            )
        }

        private const val serialVersionUID: Long = 0L
    }
}
