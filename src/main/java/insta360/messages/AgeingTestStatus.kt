/*
 * Holds one enum field, state, as an immutable proto3 Wire message, together with any bytes the
 * decoder did not recognise. The companion ADAPTER does the wire work: decode fills a local state
 * and collects unknown fields, and encode writes tag 1 only when state differs from
 * AGEINGTEST_DEFAULT. encodedSize follows the same rule. Builder and copy make new instances, and
 * newBuilder carries unknown fields across so that re-encoding keeps them.
 */
package insta360.messages

import com.squareup.wire.EnumAdapter
import com.squareup.wire.FieldEncoding
import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum
import com.squareup.wire.WireField
import okio.ByteString
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

/**
 * OMIT_IDENTITY means AGEINGTEST_DEFAULT is never written, and a missing tag reads back as that
 * value.
 */
class AgeingTestStatus(
    @field:WireField(
        tag = 1,
        adapter = "insta360.messages.AgeingTestStatus\$AgeingTestState#ADAPTER",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 0
    )
    @JvmField
    val state: AgeingTestState = AgeingTestState.AGEINGTEST_DEFAULT,
    unknownFields: ByteString = ByteString.EMPTY
) : Message<AgeingTestStatus, AgeingTestStatus.Builder>(ADAPTER, unknownFields) {

    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.state = state
        builder.addUnknownFields(unknownFields)
        return builder
    }

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is AgeingTestStatus) return false
        // Unknown fields count toward equality, so two messages with the same state but different
        // unrecognised bytes are not equal.
        if (unknownFields != other.unknownFields) return false
        return (state == other.state)
    }

    override fun hashCode(): Int {
        // The hash is cached in the Message's hashCode field, with zero meaning not yet computed.
        // A result that is truly zero is recomputed on every call but is still correct.
        var result = hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + state.hashCode()
            hashCode = result
        }
        return result
    }

    override fun toString(): String {
        val components = mutableListOf<String>()
        components.add("state=$state")
        return components.joinToString(prefix = "AgeingTestStatus{", separator = ", ", postfix = "}")
    }

    fun copy(
        state: AgeingTestState = this.state,
        unknownFields: ByteString = this.unknownFields
    ): AgeingTestStatus = AgeingTestStatus(state, unknownFields)

    /**
     * AGEINGTEST_DEFAULT (0) is the proto3 identity value and is left off the wire.
     */
    enum class AgeingTestState(
        override val value: Int
    ) : WireEnum {
        AGEINGTEST_DEFAULT(0),
        AGEINGTEST_PASSED(1),
        AGEINGTEST_FAILED_NOTFINISH(2),
        AGEINGTEST_FAILED_KEY(3),
        AGEINGTEST_FAILED_TOOHOT(4),
        AGEINGTEST_FAILED_LOW_POWER(5),
        AGEINGTEST_FAILED_MUXERSTREAM(6),
        AGEINGTEST_FAILED_STORAGEIO(7),
        AGEINGTEST_FAILED_LOOPENCERR(8),
        AGEINGTEST_FAILED_SWITCHAPP(9),
        AGEINGTEST_FAILED_DEVLINKERR(10);

        companion object {
            @JvmField
            val ADAPTER: ProtoAdapter<AgeingTestState> = object : EnumAdapter<AgeingTestState>(
                AgeingTestState::class, 
                Syntax.PROTO_3, 
                AGEINGTEST_DEFAULT
            ) {
                override fun fromValue(value: Int) = AgeingTestState.fromValue(value)
            }

            @JvmStatic
            fun fromValue(value: Int): AgeingTestState? = when(value) {
                0 -> AGEINGTEST_DEFAULT
                1 -> AGEINGTEST_PASSED
                2 -> AGEINGTEST_FAILED_NOTFINISH
                3 -> AGEINGTEST_FAILED_KEY
                4 -> AGEINGTEST_FAILED_TOOHOT
                5 -> AGEINGTEST_FAILED_LOW_POWER
                6 -> AGEINGTEST_FAILED_MUXERSTREAM
                7 -> AGEINGTEST_FAILED_STORAGEIO
                8 -> AGEINGTEST_FAILED_LOOPENCERR
                9 -> AGEINGTEST_FAILED_SWITCHAPP
                10 -> AGEINGTEST_FAILED_DEVLINKERR
                else -> null
            }
        }
    }

    class Builder : Message.Builder<AgeingTestStatus, Builder>() {
        @JvmField
        var state: AgeingTestState = AgeingTestState.AGEINGTEST_DEFAULT

        fun state(state: AgeingTestState) = apply { this.state = state }

        /**
         * buildUnknownFields gathers the bytes added through addUnknownFields, such as those
         * newBuilder copies over.
         */
        override fun build() = AgeingTestStatus(state = state, unknownFields = buildUnknownFields())
    }

    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<AgeingTestStatus> = object : ProtoAdapter<AgeingTestStatus>(
            FieldEncoding.LENGTH_DELIMITED, 
            AgeingTestStatus::class,
            "type.googleapis.com/insta360.messages.AgeingTestStatus",
            Syntax.PROTO_3,
            null,
            "commands/get_ageing_test_status.proto"
        ) {
            // Must match what encode writes. For example, AGEINGTEST_FAILED_KEY (3) adds one tag
            // byte and one varint byte, which is 2 bytes on top of the unknown fields. The default
            // state adds nothing.
            override fun encodedSize(value: AgeingTestStatus) = value.run {
                var size = value.unknownFields.size
                if (state != AgeingTestState.AGEINGTEST_DEFAULT) size += AgeingTestState.ADAPTER.encodedSizeWithTag(1, state)
                size
            }

            override fun encode(writer: ProtoWriter, value: AgeingTestStatus) {
                value.run {
                    if (state != AgeingTestState.AGEINGTEST_DEFAULT) AgeingTestState.ADAPTER.encodeWithTag(writer, 1, state)
                    writer.writeBytes(value.unknownFields)
                }
            }

            // ReverseProtoWriter fills from the end, so writing unknown fields first places them
            // after tag 1 in the output, matching the forward encode.
            override fun encode(writer: ReverseProtoWriter, value: AgeingTestStatus) {
                value.run {
                    writer.writeBytes(value.unknownFields)
                    if (state != AgeingTestState.AGEINGTEST_DEFAULT) AgeingTestState.ADAPTER.encodeWithTag(writer, 1, state)
                }
            }

            override fun decode(reader: ProtoReader): AgeingTestStatus {
                var state: AgeingTestState = AgeingTestState.AGEINGTEST_DEFAULT
                // forEachTag reads until the message ends and returns the bytes of every tag
                // passed to readUnknownField or addUnknownField.
                val unknownFields = reader.forEachTag { tag ->
                    when(tag) {
                        // If tag 1 appears more than once, each read overwrites state, so the last
                        // value wins.
                        1 -> try {
                            state = AgeingTestState.ADAPTER.decode(reader)
                        } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
                            // Keep unrecognised enum values as unknown fields
                            reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
                        }
                        else -> reader.readUnknownField(tag)
                    }
                }
                return AgeingTestStatus(
                    state = state,
                    unknownFields = unknownFields
                )
            }

            // Redaction drops only the unknown fields; state is kept because its field is not
            // marked redacted.
            override fun redact(value: AgeingTestStatus) = value.copy(
                unknownFields = ByteString.EMPTY
            )
        }

        /**
         * Example: build { state = AgeingTestState.AGEINGTEST_PASSED } gives a message with that
         * state and no unknown fields.
         */
        fun build(body: Builder.() -> Unit): AgeingTestStatus = Builder().apply(body).build()
    }
}
