/*
 * Defines a proto3 message with one enum field, status, in Wire's generated pattern: an immutable
 * message, a mutable Builder and a companion ADAPTER that sizes, encodes, decodes and redacts it.
 * Decoding fills a local status and collects unrecognized tags into unknownFields, and the
 * constructor then freezes both into the message. Encoding writes status only when it differs from
 * IDLE, then appends the kept unknown bytes. Both newBuilder and copy carry unknownFields across,
 * so bytes this code cannot interpret survive a decode, change and encode round trip.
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

class NotificationP2pTransStatus(
    @field:WireField(
        adapter = "insta360.messages.NotificationP2pTransStatus\$P2p_Trans_Status#ADAPTER",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 0,
        tag = 1,
    )
    @JvmField
    val status: NotificationP2pTransStatus.P2p_Trans_Status =
        NotificationP2pTransStatus.P2p_Trans_Status.P2P_TRANS_STATUS_IDLE,
    unknownFields: ByteString = ByteString.EMPTY,
) : Message<NotificationP2pTransStatus, NotificationP2pTransStatus.Builder>(ADAPTER, unknownFields) {
    /**
     * Copying the unknown bytes as well as status lets build() on this Builder reproduce a message
     * equal to this one.
     */
    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.status = status
        builder.addUnknownFields(unknownFields)
        return builder
    }

    /**
     * Two messages with the same status but different retained unknown tags compare unequal,
     * because unknownFields is checked first.
     */
    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is NotificationP2pTransStatus) return false
        if (unknownFields != other.unknownFields) return false
        return status == other.status
    }

    override fun hashCode(): Int {
        // The inherited cache field uses 0 to mean not yet computed, so a hash that happens to
        // come out as 0 is recomputed on every call.
        var result = hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + status.hashCode()
            hashCode = result
        }
        return result
    }

    override fun toString(): String {
        val result = mutableListOf<String>()
        result += """status=$status"""
        return result.joinToString(prefix = "NotificationP2pTransStatus{", separator = ", ", postfix = "}")
    }

    fun copy(
        status: NotificationP2pTransStatus.P2p_Trans_Status = this.status,
        unknownFields: ByteString = this.unknownFields,
    ): NotificationP2pTransStatus = NotificationP2pTransStatus(status, unknownFields)

    enum class P2p_Trans_Status(
        override val value: Int,
    ) : WireEnum {
        P2P_TRANS_STATUS_IDLE(0),
        P2P_TRANS_STATUS_TRANSMITING(1),
        ;

        companion object {
            @JvmField
            val ADAPTER: ProtoAdapter<P2p_Trans_Status> = object : EnumAdapter<P2p_Trans_Status>(
                P2p_Trans_Status::class,
                Syntax.PROTO_3,
                P2P_TRANS_STATUS_IDLE
            ) {
                override fun fromValue(value: Int): P2p_Trans_Status? = P2p_Trans_Status.fromValue(value)
            }

            @JvmStatic
            fun fromValue(value: Int): P2p_Trans_Status? = when (value) {
                0 -> P2P_TRANS_STATUS_IDLE
                1 -> P2P_TRANS_STATUS_TRANSMITING
                else -> null
            }
        }
    }

    /**
     * The Builder defaults status to IDLE, the same default as the constructor, so an untouched
     * Builder builds a message that encodes to its unknown bytes alone.
     */
    class Builder : Message.Builder<NotificationP2pTransStatus, Builder>() {
        @JvmField
        var status: P2p_Trans_Status = P2p_Trans_Status.P2P_TRANS_STATUS_IDLE

        fun status(status: P2p_Trans_Status): Builder {
            this.status = status
            return this
        }

        override fun build(): NotificationP2pTransStatus = NotificationP2pTransStatus(
            status = status,
            unknownFields = buildUnknownFields()
        )
    }

    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<NotificationP2pTransStatus> = object :
            ProtoAdapter<NotificationP2pTransStatus>(
                FieldEncoding.LENGTH_DELIMITED,
                NotificationP2pTransStatus::class,
                "type.googleapis.com/insta360.messages.NotificationP2pTransStatus",
                Syntax.PROTO_3,
                null,
                "options.proto"
            ) {
            override fun encodedSize(`value`: NotificationP2pTransStatus): Int {
                var size = value.unknownFields.size
                // Example: TRANSMITING adds a key byte for tag 1 as a varint (value 8) and one
                // value byte, so size is unknownFields.size + 2; IDLE adds nothing because proto3
                // omits the default.
                if (value.status != NotificationP2pTransStatus.P2p_Trans_Status.P2P_TRANS_STATUS_IDLE)
                    size += NotificationP2pTransStatus.P2p_Trans_Status.ADAPTER.encodedSizeWithTag(1,
                            value.status)
                return size
            }

            override fun encode(writer: ProtoWriter, `value`: NotificationP2pTransStatus) {
                // This check must match encodedSize, since an enclosing message writes a length
                // prefix from that size before these bytes.
                if (value.status != NotificationP2pTransStatus.P2p_Trans_Status.P2P_TRANS_STATUS_IDLE)
                    NotificationP2pTransStatus.P2p_Trans_Status.ADAPTER.encodeWithTag(writer, 1,
                            value.status)
                writer.writeBytes(value.unknownFields)
            }

            override fun encode(writer: ReverseProtoWriter, `value`: NotificationP2pTransStatus) {
                // ReverseProtoWriter fills from the end, so writing unknownFields first places
                // them after the status field, giving the same byte order as the forward encode.
                writer.writeBytes(value.unknownFields)
                if (value.status != NotificationP2pTransStatus.P2p_Trans_Status.P2P_TRANS_STATUS_IDLE)
                    NotificationP2pTransStatus.P2p_Trans_Status.ADAPTER.encodeWithTag(writer, 1,
                            value.status)
            }

            override fun decode(reader: ProtoReader): NotificationP2pTransStatus {
                var status:
                        NotificationP2pTransStatus.P2p_Trans_Status =
                    NotificationP2pTransStatus.P2p_Trans_Status.P2P_TRANS_STATUS_IDLE
                // If tag 1 appears more than once, the last decoded value wins because status is
                // simply reassigned.
                val unknownFields = reader.forEachTag { tag ->
                    when (tag) {
                        1 -> try {
                            status =
                                    NotificationP2pTransStatus.P2p_Trans_Status.ADAPTER.decode(reader)
                        } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
                            // A number fromValue does not know, such as 5, leaves status at IDLE
                            // and is kept as an unknown varint on tag 1, so re-encoding writes the
                            // 5 back out.
                            reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
                        }
                        else -> reader.readUnknownField(tag)
                    }
                }
                return NotificationP2pTransStatus(
                    status = status,
                    unknownFields = unknownFields
                )
            }

            // Redaction drops only the unknown bytes; status carries no redaction marker and is
            // kept as is.
            override fun redact(`value`: NotificationP2pTransStatus): NotificationP2pTransStatus =
                value.copy(
                    unknownFields = ByteString.EMPTY
                )
        }

        /**
         * Runs block against a fresh Builder and builds the result, so callers can set fields in a
         * lambda instead of chaining setters.
         */
        inline fun build(crossinline block: Builder.() -> Unit): NotificationP2pTransStatus =
            Builder().apply(block).build()
    }
}
