/*
 * Carries a single focus state as a proto3 message and converts it to and from the protobuf wire
 * format through the ADAPTER in the companion object. FOCUS_STATE_UNKNOWN is the default and is
 * never written, so a message holding it with no unknown fields encodes to zero bytes, and
 * encodedSize uses the same test so its length agrees with encode. Decoding keeps unrecognised
 * tags and undefined focus numbers as unknown fields, which the encoders write back out. The
 * message itself is immutable, so changed instances come from copy or the Builder.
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

class NotificationFocusState(
    @field:WireField(
        adapter = "insta360.messages.FocusState#ADAPTER",
        jsonName = "focusState",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 0,
        tag = 1
    )
    @JvmField
    val focus_state: FocusState = FocusState.FOCUS_STATE_UNKNOWN,
    unknownFields: ByteString = ByteString.EMPTY
) : Message<NotificationFocusState, NotificationFocusState.Builder>(ADAPTER, unknownFields) {

    companion object {
        @JvmField val ADAPTER: ProtoAdapter<NotificationFocusState> =
            object : ProtoAdapter<NotificationFocusState>(
                FieldEncoding.LENGTH_DELIMITED,
                NotificationFocusState::class,
                "type.googleapis.com/insta360.messages.NotificationFocusState",
                Syntax.PROTO_3,
                null, "notifications/focus_state.proto"
            ) {
                override fun encodedSize(value: NotificationFocusState): Int {
                    var size = value.unknownFields.size
                    if (value.focus_state != FocusState.FOCUS_STATE_UNKNOWN)
                        size += FocusState.ADAPTER.encodedSizeWithTag(1, value.focus_state)
                    return size
                }

                // Unknown fields are written before the focus state, the reverse of the forward
                // encode, so both writers produce the same byte order.
                override fun encode(writer: ReverseProtoWriter, value: NotificationFocusState) {
                    writer.writeBytes(value.unknownFields)
                    if (value.focus_state != FocusState.FOCUS_STATE_UNKNOWN)
                        FocusState.ADAPTER.encodeWithTag(writer, 1, value.focus_state)
                }

                override fun encode(writer: ProtoWriter, value: NotificationFocusState) {
                    if (value.focus_state != FocusState.FOCUS_STATE_UNKNOWN)
                        FocusState.ADAPTER.encodeWithTag(writer, 1, value.focus_state)
                    writer.writeBytes(value.unknownFields)
                }

                override fun decode(reader: ProtoReader): NotificationFocusState {
                    // Starting at the default means an input with no tag 1 decodes to
                    // FOCUS_STATE_UNKNOWN; if tag 1 appears more than once, the last value is
                    // kept.
                    var focus_state = FocusState.FOCUS_STATE_UNKNOWN
                    val token = reader.beginMessage()
                    while (true) {
                        val tag = reader.nextTag()
                        if (tag == -1) break
                        when (tag) {
                            // A focus number that FocusState does not define is stored as an
                            // unknown varint under tag 1 rather than failing, so it survives a
                            // decode followed by a re-encode.
                            1 -> try { focus_state = FocusState.ADAPTER.decode(reader) } catch (e: ProtoAdapter.EnumConstantNotFoundException) { reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong()) }
                            else -> reader.readUnknownField(tag)
                        }
                    }
                    val unknownFields = reader.endMessageAndGetUnknownFields(token)
                    return NotificationFocusState(focus_state, unknownFields)
                }

                // Only the unknown fields are dropped, because the focus state has no nested
                // message to redact.
                override fun redact(value: NotificationFocusState): NotificationFocusState = value.copy(
                    unknownFields = ByteString.EMPTY
                )
            }
        private const val serialVersionUID: Long = 0L
    }

    fun copy(
        focus_state: FocusState = this.focus_state,
        unknownFields: ByteString = this.unknownFields
    ): NotificationFocusState = NotificationFocusState(focus_state, unknownFields)

    override fun newBuilder() = Builder().also {
        it.focus_state = focus_state
        it.addUnknownFields(unknownFields)
    }

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is NotificationFocusState) return false
        // Unknown bytes count toward equality just as the focus state does.
        return unknownFields == other.unknownFields &&
            focus_state == other.focus_state
    }

    override fun hashCode(): Int {
        // Uses the base Message's cached hashCode, where 0 means not yet computed; the value is
        // unknownFields.hashCode() * 37 + focus_state.hashCode().
        var result = hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + focus_state.hashCode()
            hashCode = result
        }
        return result
    }

    override fun toString() = buildString {
        append("NotificationFocusState{")
        append("focus_state=$focus_state")
        append("}")
    }

    class Builder : Message.Builder<NotificationFocusState, Builder>() {
        @JvmField
        var focus_state: FocusState = FocusState.FOCUS_STATE_UNKNOWN

        /**
         * The builder starts from FOCUS_STATE_UNKNOWN, so building without setting focus_state
         * gives a message that encodes nothing but its unknown fields.
         */
        override fun build() = NotificationFocusState(focus_state, buildUnknownFields())
    }
}
