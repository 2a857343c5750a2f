/*
 * Wraps one optional peripheral in an immutable protobuf message and provides the Wire adapter
 * used to measure, encode, decode and redact it. Builder collects a field value and unknown bytes
 * before build creates the message; newBuilder copies both back out of an existing one, and copy
 * does the same in one step. BTPeripheral.ADAPTER handles the nested value under tag 1. Every
 * other tag read is kept as raw bytes that re-encoding writes back and that equality and hashing
 * both cover.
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
 * With OMIT_IDENTITY a null peripheral produces no bytes at all, and bytes lacking tag 1 decode to
 * null.
 */
class NotificatoinDisconnectedPeripheral(
    @field:WireField(
        tag = 1,
        adapter = "insta360.messages.BTPeripheral#ADAPTER",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 0
    )
    @JvmField
    val peripheral: BTPeripheral? = null,
    unknownFields: ByteString = ByteString.EMPTY
) : Message<NotificatoinDisconnectedPeripheral, NotificatoinDisconnectedPeripheral.Builder>(
    ADAPTER,
    unknownFields
) {
    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.peripheral = peripheral
        // Carrying the unknown bytes into the builder lets build reproduce them, so a builder
        // round trip loses no unrecognised tags.
        builder.addUnknownFields(unknownFields)
        return builder
    }

    override fun equals(other: Any?): Boolean {
        if (other === this) {
            return true
        }

        if (other !is NotificatoinDisconnectedPeripheral) {
            return false
        }

        return unknownFields == other.unknownFields && peripheral == other.peripheral
    }

    override fun hashCode(): Int {
        // The computed hash is cached; 0 means not yet computed.
        var result = super.hashCode
        if (result == 0) {
            // Mixes the unknown-field hash, times 37, with the peripheral hash or 0 for null;
            // should the sum equal 0 it is never cached and is recomputed each time.
            result = (unknownFields.hashCode() * 37) + (peripheral?.hashCode() ?: 0)
            super.hashCode = result
        }
        return result
    }

    override fun toString(): String {

        val repr = mutableListOf<String>().apply {
            if (peripheral != null) {
                add("peripheral=$peripheral")
            }
        }.joinToString(", ", "NotificatoinDisconnectedPeripheral{", "}")

        return repr
    }

    fun copy(
        peripheral: BTPeripheral? = this.peripheral,
        unknownFields: ByteString = this.unknownFields
    ): NotificatoinDisconnectedPeripheral = NotificatoinDisconnectedPeripheral(peripheral, unknownFields)

    class Builder : Message.Builder<NotificatoinDisconnectedPeripheral, Builder>() {
        @JvmField
        var peripheral: BTPeripheral? = null

        override fun build(): NotificatoinDisconnectedPeripheral {
            return NotificatoinDisconnectedPeripheral(peripheral, buildUnknownFields())
        }
    }

    companion object {
        private const val serialVersionUID: Long = 0L

        @JvmField
        val ADAPTER: ProtoAdapter<NotificatoinDisconnectedPeripheral> =
            object : ProtoAdapter<NotificatoinDisconnectedPeripheral>(
                FieldEncoding.LENGTH_DELIMITED,
                NotificatoinDisconnectedPeripheral::class,
                "type.googleapis.com/insta360.messages.NotificatoinDisconnectedPeripheral",
                Syntax.PROTO_3,
                null,
                "notifications/bt_central_notification.proto"
            ) {
                override fun encodedSize(value: NotificatoinDisconnectedPeripheral): Int {
                    var size = value.unknownFields.size
                    // encodedSizeWithTag counts the key and length prefix as well as the body,
                    // e.g. 1 + 1 + 5 = 7 bytes for a peripheral with a 5-byte body.
                    if (value.peripheral != null) size += BTPeripheral.ADAPTER.encodedSizeWithTag(
                        1,
                        value.peripheral
                    )
                    return size
                }

                override fun encode(
                    writer: ProtoWriter,
                    value: NotificatoinDisconnectedPeripheral
                ) {
                    if (value.peripheral != null) BTPeripheral.ADAPTER.encodeWithTag(
                        writer,
                        1,
                        value.peripheral
                    )
                    // Unknown bytes follow the known field, so unrecognised tags survive a decode
                    // and re-encode though they may now come after tag 1.
                    writer.writeBytes(value.unknownFields)
                }

                override fun encode(
                    writer: ReverseProtoWriter,
                    value: NotificatoinDisconnectedPeripheral
                ) {
                    // Fields go to the reverse writer in the opposite order to the forward encoder
                    // because it prepends; both yield tag 1 followed by the unknown bytes.
                    writer.writeBytes(value.unknownFields)
                    if (value.peripheral != null) BTPeripheral.ADAPTER.encodeWithTag(
                        writer,
                        1,
                        value.peripheral
                    )
                }

                override fun decode(reader: ProtoReader): NotificatoinDisconnectedPeripheral {
                    var peripheral: BTPeripheral? = null
                    val unknownFields = reader.forEachTag { tag ->
                        when (tag) {
                            // Each tag 1 replaces whatever was decoded before it, so only the last
                            // one is kept.
                            1 -> peripheral = BTPeripheral.ADAPTER.decode(reader)
                            else -> reader.readUnknownField(tag)
                        }
                    }
                    return NotificatoinDisconnectedPeripheral(
                        peripheral = peripheral,
                        unknownFields = unknownFields
                    )
                }

                // Strips every unknown byte and redacts a present peripheral with its own adapter,
                // leaving null unchanged.
                override fun redact(
                    value: NotificatoinDisconnectedPeripheral
                ): NotificatoinDisconnectedPeripheral = value.copy(
                    peripheral = value.peripheral?.let(BTPeripheral.ADAPTER::redact),
                    unknownFields = ByteString.EMPTY
                )
            }
    }
}
