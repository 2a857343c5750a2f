/*
 * Models a proto3 notification holding one enum, state, that marks the start or end of a posture
 * rebuild, built on Wire's generated message, Builder and companion ADAPTER. The adapter decodes
 * bytes into a local state plus unrecognized tags, and the constructor stores both in an immutable
 * message. On the way out, state is written only when it is not STATE_UNKNOWN, and the kept
 * unknown bytes follow it. Because newBuilder and copy pass unknownFields along, fields this code
 * does not model are not lost when a message is rebuilt and sent again.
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

class NotificationPostureRebuildState(
    @field:WireField(
        adapter = "insta360.messages.NotificationPostureRebuildState\$State#ADAPTER",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 0,
        tag = 1,
    )
    @JvmField
    val state: NotificationPostureRebuildState.State =
        NotificationPostureRebuildState.State.STATE_UNKNOWN,
    unknownFields: ByteString = ByteString.EMPTY,
) : Message<NotificationPostureRebuildState, NotificationPostureRebuildState.Builder>(ADAPTER, unknownFields) {
    /**
     * The Builder receives both the state and the raw unknown bytes, so building it again yields
     * an equal message.
     */
    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.state = state
        builder.addUnknownFields(unknownFields)
        return builder
    }

    /**
     * Unknown bytes take part in equality, so messages with the same state decoded from different
     * inputs can differ.
     */
    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is NotificationPostureRebuildState) return false
        if (unknownFields != other.unknownFields) return false
        return state == other.state
    }

    override fun hashCode(): Int {
        // A cached value of 0 means the hash has not been computed, so a true hash of 0 is
        // recalculated each time.
        var result = hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + state.hashCode()
            hashCode = result
        }
        return result
    }

    override fun toString(): String {
        val result = mutableListOf<String>()
        result += """state=$state"""
        return result.joinToString(prefix = "NotificationPostureRebuildState{", separator = ", ",
                postfix = "}")
    }

    fun copy(
        state: NotificationPostureRebuildState.State = this.state,
        unknownFields: ByteString = this.unknownFields,
    ): NotificationPostureRebuildState = NotificationPostureRebuildState(state, unknownFields)

    enum class State(
        override val value: Int,
    ) : WireEnum {
        STATE_UNKNOWN(0),
        REBUILD_START(1),
        REBUILD_END(2),
        ;

        companion object {
            @JvmField
            val ADAPTER: ProtoAdapter<State> = object : EnumAdapter<State>(
                State::class,
                Syntax.PROTO_3,
                STATE_UNKNOWN
            ) {
                override fun fromValue(value: Int): State? = State.fromValue(value)
            }

            @JvmStatic
            fun fromValue(value: Int): State? = when (value) {
                0 -> STATE_UNKNOWN
                1 -> REBUILD_START
                2 -> REBUILD_END
                else -> null
            }
        }
    }

    /**
     * state starts as STATE_UNKNOWN, matching the constructor default, so building without setting
     * it gives a message whose state field is omitted on the wire.
     */
    class Builder : Message.Builder<NotificationPostureRebuildState, Builder>() {
        @JvmField
        var state: State = State.STATE_UNKNOWN

        fun state(state: State): Builder {
            this.state = state
            return this
        }

        override fun build(): NotificationPostureRebuildState = NotificationPostureRebuildState(
            state = state,
            unknownFields = buildUnknownFields()
        )
    }

    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<NotificationPostureRebuildState> = object :
            ProtoAdapter<NotificationPostureRebuildState>(
                FieldEncoding.LENGTH_DELIMITED,
                NotificationPostureRebuildState::class,
                "type.googleapis.com/insta360.messages.NotificationPostureRebuildState",
                Syntax.PROTO_3,
                null,
                "notifications/posture_rebuild_state.proto"
            ) {
            override fun encodedSize(`value`: NotificationPostureRebuildState): Int {
                var size = value.unknownFields.size
                // Example: REBUILD_END adds one key byte for tag 1 (value 8) and one varint byte
                // for 2, so size is unknownFields.size + 2; STATE_UNKNOWN adds nothing as the
                // proto3 default.
                if (value.state != NotificationPostureRebuildState.State.STATE_UNKNOWN)
                    size += NotificationPostureRebuildState.State.ADAPTER.encodedSizeWithTag(1,
                            value.state)
                return size
            }

            override fun encode(writer: ProtoWriter, `value`: NotificationPostureRebuildState) {
                // Uses the same condition as encodedSize so the written length matches the length
                // an enclosing message declared.
                if (value.state != NotificationPostureRebuildState.State.STATE_UNKNOWN)
                    NotificationPostureRebuildState.State.ADAPTER.encodeWithTag(writer, 1,
                            value.state)
                writer.writeBytes(value.unknownFields)
            }

            override fun encode(writer: ReverseProtoWriter,
                    `value`: NotificationPostureRebuildState) {
                // Written first because ReverseProtoWriter builds from the back, which leaves the
                // unknown bytes after the state field, the same order as the forward encode.
                writer.writeBytes(value.unknownFields)
                if (value.state != NotificationPostureRebuildState.State.STATE_UNKNOWN)
                    NotificationPostureRebuildState.State.ADAPTER.encodeWithTag(writer, 1,
                            value.state)
            }

            override fun decode(reader: ProtoReader): NotificationPostureRebuildState {
                var state: NotificationPostureRebuildState.State =
                    NotificationPostureRebuildState.State.STATE_UNKNOWN
                // A repeated tag 1 overwrites state, so the final occurrence in the input is the
                // one kept.
                val unknownFields = reader.forEachTag { tag ->
                    when (tag) {
                        1 -> try {
                            state = NotificationPostureRebuildState.State.ADAPTER.decode(reader)
                        } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
                            // An unmodelled number such as 7 leaves state at STATE_UNKNOWN and is
                            // retained as an unknown varint under tag 1, so it is written back
                            // unchanged on re-encode.
                            reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
                        }
                        else -> reader.readUnknownField(tag)
                    }
                }
                return NotificationPostureRebuildState(
                    state = state,
                    unknownFields = unknownFields
                )
            }

            // Only unknownFields are cleared; state has no redaction marker and passes through.
            override fun redact(`value`: NotificationPostureRebuildState):
                    NotificationPostureRebuildState = value.copy(
                    unknownFields = ByteString.EMPTY
                    )
        }

        /**
         * Applies block to a new Builder and returns the built message.
         */
        inline fun build(crossinline block: Builder.() -> Unit): NotificationPostureRebuildState =
            Builder().apply(block).build()
    }
}
