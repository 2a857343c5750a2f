/*
 * Holds one proto3 enum field, the detachable screen connection state under tag 1, as an immutable
 * Wire message that also keeps any unrecognized bytes in unknownFields. Changes go through
 * newBuilder or copy, and Builder.build turns a builder back into a message. The companion ADAPTER
 * does all wire work. Its size and encode methods skip the field when it equals RS_STATE_INIT, and
 * decode falls back to RS_STATE_INIT when tag 1 is absent, so an omitted field and the default
 * value both read back as the same object.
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
 * The constructor default RS_STATE_INIT is the same value the adapter omits on write and assumes
 * on read, so an empty payload decodes to a message equal to DetachableScreenConnectedStatus().
 */
class DetachableScreenConnectedStatus(
    @field:WireField(
        adapter = "insta360.messages.DetachableScreenConnectionType#ADAPTER",
        tag = 1,
        jsonName = "detachableScreenConnectionState",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 0,
    ) @JvmField public val detachable_screen_connection_state: DetachableScreenConnectionType =
        DetachableScreenConnectionType.RS_STATE_INIT,
    unknownFields: ByteString = ByteString.EMPTY,
) : Message<DetachableScreenConnectedStatus, DetachableScreenConnectedStatus.Builder>(ADAPTER, unknownFields) {
    public override fun newBuilder(): Builder {
        val builder = Builder()
        builder.detachableScreenConnectionState = detachable_screen_connection_state
        // Carrying the unknown bytes over means a message rebuilt from this builder still
        // re-encodes fields this schema does not recognize.
        builder.addUnknownFields(unknownFields)
        return builder
    }

    public override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is DetachableScreenConnectedStatus) return false
        // Unknown bytes take part in equality, so two messages with the same state but different
        // unrecognized fields are not equal.
        if (unknownFields != other.unknownFields) return false
        if (detachable_screen_connection_state != other.detachable_screen_connection_state) return false
        return true
    }

    public override fun hashCode(): Int {
        // The cached hashCode from the Message base uses 0 to mean not yet computed, so a hash
        // that really is 0 is recomputed on every call. For example, an unknownFields hash of 2
        // and a state hash of 5 give 2*37+5 = 79, which is then stored.
        var result = hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + detachable_screen_connection_state.hashCode()
            hashCode = result
        }
        return result
    }

    public override fun toString(): String {
        val result = mutableListOf<String>()
        // The enum field is non-null, so it is always printed; unknownFields are never shown.
        result += """detachable_screen_connection_state=$detachable_screen_connection_state"""
        return result.joinToString(prefix = "DetachableScreenConnectedStatus{", separator = ", ", postfix = "}")
    }

    public fun copy(detachable_screen_connection_state: DetachableScreenConnectionType =
        this.detachable_screen_connection_state, unknownFields: ByteString = this.unknownFields):
            DetachableScreenConnectedStatus = DetachableScreenConnectedStatus(detachable_screen_connection_state,
            unknownFields)

    public class Builder : Message.Builder<DetachableScreenConnectedStatus, Builder>() {
        @JvmField
        public var detachableScreenConnectionState: DetachableScreenConnectionType =
            DetachableScreenConnectionType.RS_STATE_INIT

        // buildUnknownFields returns the bytes gathered through addUnknownFields, as in
        // newBuilder.
        public override fun build(): DetachableScreenConnectedStatus = DetachableScreenConnectedStatus(detachableScreenConnectionState,
            buildUnknownFields())
    }

    public companion object {
        private const val serialVersionUID: Long = 0L

        @JvmField
        public val ADAPTER: ProtoAdapter<DetachableScreenConnectedStatus> = object : ProtoAdapter<DetachableScreenConnectedStatus>(
            FieldEncoding.LENGTH_DELIMITED, DetachableScreenConnectedStatus::class,
            "type.googleapis.com/insta360.messages.DetachableScreenConnectedStatus", Syntax.PROTO_3, null,
            "detachable_screen_status.proto") {
            public override fun encodedSize(value: DetachableScreenConnectedStatus): Int {
                var size = value.unknownFields.size
                // The identity value costs zero bytes. This check must match both encode methods,
                // or the computed size would disagree with the bytes actually written.
                if (value.detachable_screen_connection_state != DetachableScreenConnectionType.RS_STATE_INIT)
                    size += DetachableScreenConnectionType.ADAPTER.encodedSizeWithTag(1, value.detachable_screen_connection_state)
                return size
            }

            public override fun encode(writer: ReverseProtoWriter, value: DetachableScreenConnectedStatus) {
                // ReverseProtoWriter fills its buffer from the end, so writing the unknown bytes
                // first places them after field 1 in the output, the same order the forward encode
                // below produces.
                writer.writeBytes(value.unknownFields)
                if (value.detachable_screen_connection_state != DetachableScreenConnectionType.RS_STATE_INIT)
                    DetachableScreenConnectionType.ADAPTER.encodeWithTag(writer, 1, value.detachable_screen_connection_state)
            }

            public override fun encode(writer: ProtoWriter, value: DetachableScreenConnectedStatus) {
                if (value.detachable_screen_connection_state != DetachableScreenConnectionType.RS_STATE_INIT)
                    DetachableScreenConnectionType.ADAPTER.encodeWithTag(writer, 1, value.detachable_screen_connection_state)
                writer.writeBytes(value.unknownFields)
            }

            public override fun decode(reader: ProtoReader): DetachableScreenConnectedStatus {
                var detachableScreenConnectionState: DetachableScreenConnectionType =
                    DetachableScreenConnectionType.RS_STATE_INIT
                val unknownFields = reader.beginMessage()
                while (true) {
                    // A value of -1 marks the end of this message. If tag 1 appears more than
                    // once, the later value overwrites the earlier one.
                    val tag = reader.nextTag()
                    if (tag == -1) break
                    when (tag) {
                        1 -> try {
                            detachableScreenConnectionState = DetachableScreenConnectionType.ADAPTER.decode(reader)
                        } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
                            reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
                        }
                        else -> reader.readUnknownField(tag)
                    }
                }
                return DetachableScreenConnectedStatus(
                    detachable_screen_connection_state = detachableScreenConnectionState,
                    unknownFields = reader.endMessageAndGetUnknownFields(unknownFields)
                )
            }

            // Only the unknown bytes are dropped; the enum state is kept as it is.
            public override fun redact(value: DetachableScreenConnectedStatus): DetachableScreenConnectedStatus =
                value.copy(unknownFields = ByteString.EMPTY)
        }
    }
}
