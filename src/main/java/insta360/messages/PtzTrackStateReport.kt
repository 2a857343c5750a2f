/*
 * Holds one proto3 report made of a tracking state, an end reason and two unsigned counters, and
 * converts it to and from protobuf bytes through the companion ADAPTER. decode builds an instance
 * from a ProtoReader, and either encode method writes it back out. encodedSize must agree byte for
 * byte with both encode paths. A field equal to its default is never written, so after decoding,
 * an absent field and one sent at its default look the same. Bytes under unknown tags, and enum
 * numbers with no matching constant, are carried in unknownFields so that a decode-then-encode
 * round trip keeps them.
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
import okio.ByteString

/**
 * Immutable message. The two Int fields hold uint32 values in a signed Kotlin Int, so a value
 * above Int.MAX_VALUE shows up here as negative.
 */
class PtzTrackStateReport(
    @WireField(
        tag = 1,
        adapter = "insta360.messages.PtzTrackState#ADAPTER",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 0
    )
    @JvmField
    val state: PtzTrackState = PtzTrackState.TRACK_UNKNOWN,
    @WireField(
        tag = 2,
        adapter = "insta360.messages.TrackEndReason#ADAPTER",
        label = WireField.Label.OMIT_IDENTITY,
        jsonName = "endReason",
        schemaIndex = 1
    )
    @JvmField
    val end_reason: TrackEndReason = TrackEndReason.END_REASON_UNKNOWN,
    @WireField(
        tag = 3,
        adapter = "com.squareup.wire.ProtoAdapter#UINT32",
        label = WireField.Label.OMIT_IDENTITY,
        jsonName = "detectCountdownSeconds",
        schemaIndex = 2
    )
    @JvmField
    val detect_countdown_seconds: Int = 0,
    @WireField(
        tag = 4,
        adapter = "com.squareup.wire.ProtoAdapter#UINT32",
        label = WireField.Label.OMIT_IDENTITY,
        jsonName = "detectCount",
        schemaIndex = 3
    )
    @JvmField
    val detect_count: Int = 0,
    unknownFields: ByteString = ByteString.EMPTY
) : Message<PtzTrackStateReport, PtzTrackStateReport.Builder>(ADAPTER, unknownFields) {
    /**
     * Copies all four fields and unknownFields into a fresh Builder, so building it unchanged
     * gives an equal instance. The Builder uses camelCase names where the message uses snake_case.
     */
    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.state = state
        builder.endReason = end_reason
        builder.detectCountdownSeconds = detect_countdown_seconds
        builder.detectCount = detect_count
        builder.addUnknownFields(unknownFields)
        return builder
    }

    /**
     * Unknown bytes are compared as well, so two reports with the same four fields but different
     * unknownFields are not equal.
     */
    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is PtzTrackStateReport) return false
        if (unknownFields != other.unknownFields) return false
        if (state != other.state) return false
        if (end_reason != other.end_reason) return false
        if (detect_countdown_seconds != other.detect_countdown_seconds) return false
        if (detect_count != other.detect_count) return false
        return true
    }

    /**
     * The hash is cached in the inherited hashCode field, where 0 means not yet computed. A result
     * that happens to be 0 is therefore recomputed on every call. Each field is folded in with a
     * multiplier of 37, so field order affects the value.
     */
    override fun hashCode(): Int {
        var result = hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + state.hashCode()
            result = result * 37 + end_reason.hashCode()
            result = result * 37 + detect_countdown_seconds
            result = result * 37 + detect_count
            hashCode = result
        }
        return result
    }

    /**
     * Only the four known fields are printed; unknownFields are left out.
     */
    override fun toString(): String {
        val result = mutableListOf<String>()
        result += """state=$state"""
        result += """end_reason=$end_reason"""
        result += """detect_countdown_seconds=$detect_countdown_seconds"""
        result += """detect_count=$detect_count"""
        return result.joinToString(
            prefix = "PtzTrackStateReport{",
            separator = ", ",
            postfix = "}"
        )
    }

    /**
     * Any argument left out keeps this instance's value, which is how redact clears only
     * unknownFields.
     */
    fun copy(
        state: PtzTrackState = this.state,
        end_reason: TrackEndReason = this.end_reason,
        detect_countdown_seconds: Int = this.detect_countdown_seconds,
        detect_count: Int = this.detect_count,
        unknownFields: ByteString = this.unknownFields
    ): PtzTrackStateReport =
        PtzTrackStateReport(state, end_reason, detect_countdown_seconds, detect_count, unknownFields)

    /**
     * Starts from the same defaults as the constructor, so any field never set keeps its default
     * when build runs.
     */
    class Builder : Message.Builder<PtzTrackStateReport, Builder>() {
        @JvmField
        var state: PtzTrackState = PtzTrackState.TRACK_UNKNOWN

        @JvmField
        var endReason: TrackEndReason = TrackEndReason.END_REASON_UNKNOWN

        @JvmField
        var detectCountdownSeconds: Int = 0

        @JvmField
        var detectCount: Int = 0

        // Bytes added through addUnknownFields, such as those copied in by newBuilder, become the
        // new message's unknownFields.
        override fun build(): PtzTrackStateReport {
            return PtzTrackStateReport(state, endReason, detectCountdownSeconds, detectCount, buildUnknownFields())
        }
    }

    companion object {
        /**
         * Shared codec for this type, created with proto3 syntax and a type URL. The constructor's
         * WireField annotations point at it and at the enum adapters used for each field.
         */
        @JvmField
        val ADAPTER: ProtoAdapter<PtzTrackStateReport> = object : ProtoAdapter<PtzTrackStateReport>(
            FieldEncoding.LENGTH_DELIMITED,
            PtzTrackStateReport::class,
            "type.googleapis.com/insta360.messages.PtzTrackStateReport",
            Syntax.PROTO_3,
            null,
            "notifications/ptz_track_state.proto"
        ) {
            // Adds the tagged size of each non-default field to the raw unknown bytes, skipping
            // exactly the fields both encode methods skip. For example, with only detect_count = 5
            // set and no unknown bytes, the result is 2: one byte for the key of tag 4 and one for
            // the varint 5.
            override fun encodedSize(value: PtzTrackStateReport): Int {
                var size = value.unknownFields.size
                if (value.state != PtzTrackState.TRACK_UNKNOWN) size += PtzTrackState.ADAPTER.encodedSizeWithTag(
                    1,
                    value.state
                )
                if (value.end_reason != TrackEndReason.END_REASON_UNKNOWN) size += TrackEndReason.ADAPTER.encodedSizeWithTag(
                    2,
                    value.end_reason
                )
                if (value.detect_countdown_seconds != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(
                    3,
                    value.detect_countdown_seconds
                )
                if (value.detect_count != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(
                    4,
                    value.detect_count
                )
                return size
            }

            // The reverse writer fills the buffer from the end, so fields go in descending tag order.
            override fun encode(writer: ReverseProtoWriter, value: PtzTrackStateReport) {
                // The reverse writer fills its buffer from the end, so writing the unknown bytes
                // first places them after all known fields, the same layout the forward encode
                // produces.
                writer.writeBytes(value.unknownFields)
                if (value.detect_count != 0) ProtoAdapter.UINT32.encodeWithTag(
                    writer,
                    4,
                    value.detect_count
                )
                if (value.detect_countdown_seconds != 0) ProtoAdapter.UINT32.encodeWithTag(
                    writer,
                    3,
                    value.detect_countdown_seconds
                )
                if (value.end_reason != TrackEndReason.END_REASON_UNKNOWN) TrackEndReason.ADAPTER.encodeWithTag(
                    writer,
                    2,
                    value.end_reason
                )
                if (value.state != PtzTrackState.TRACK_UNKNOWN) PtzTrackState.ADAPTER.encodeWithTag(
                    writer,
                    1,
                    value.state
                )
            }

            override fun encode(writer: ProtoWriter, value: PtzTrackStateReport) {
                if (value.state != PtzTrackState.TRACK_UNKNOWN) PtzTrackState.ADAPTER.encodeWithTag(
                    writer,
                    1,
                    value.state
                )
                if (value.end_reason != TrackEndReason.END_REASON_UNKNOWN) TrackEndReason.ADAPTER.encodeWithTag(
                    writer,
                    2,
                    value.end_reason
                )
                if (value.detect_countdown_seconds != 0) ProtoAdapter.UINT32.encodeWithTag(
                    writer,
                    3,
                    value.detect_countdown_seconds
                )
                if (value.detect_count != 0) ProtoAdapter.UINT32.encodeWithTag(
                    writer,
                    4,
                    value.detect_count
                )
                // Appended after tags 1 to 4, matching where the reverse encode places them.
                writer.writeBytes(value.unknownFields)
            }

            // Each local starts at its default, so a field missing from the input keeps its
            // default. If a tag appears more than once, the last value read wins.
            override fun decode(reader: ProtoReader): PtzTrackStateReport {
                var state: PtzTrackState = PtzTrackState.TRACK_UNKNOWN
                var endReason: TrackEndReason = TrackEndReason.END_REASON_UNKNOWN
                var detectCountdownSeconds = 0
                var detectCount = 0
                val token = reader.beginMessage()
                while (true) {
                    // A nextTag result of -1 marks the end of this message's bytes.
                    when (val tag = reader.nextTag()) {
                        -1 -> break
                        1 -> try {
                            state = PtzTrackState.ADAPTER.decode(reader)
                        } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
                            // An enum number with no matching constant leaves state at its
                            // default. The number is kept as a varint under tag 1 in
                            // unknownFields, so re-encoding writes it back.
                            reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
                        }

                        2 -> try {
                            endReason = TrackEndReason.ADAPTER.decode(reader)
                        } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
                            reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
                        }

                        3 -> detectCountdownSeconds = ProtoAdapter.UINT32.decode(reader)
                        4 -> detectCount = ProtoAdapter.UINT32.decode(reader)
                        else -> reader.readUnknownField(tag)
                    }
                }
                return PtzTrackStateReport(
                    state,
                    endReason,
                    detectCountdownSeconds,
                    detectCount,
                    reader.endMessageAndGetUnknownFields(token)
                )
            }

            // Only unknownFields are dropped; the four known fields are kept unchanged.
            override fun redact(value: PtzTrackStateReport): PtzTrackStateReport =
                value.copy(unknownFields = ByteString.EMPTY)
        }

        private const val serialVersionUID: Long = 0L
    }
}
