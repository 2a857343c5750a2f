/*
 * Holds one optional peripheral value as an immutable protobuf message and supplies the Wire
 * adapter that sizes, writes, reads and redacts it. Values are built directly, via copy, or
 * through Builder, which newBuilder seeds with the current field and unknown bytes. The adapter
 * hands the nested value to BTPeripheral.ADAPTER under tag 1. It keeps every other tag as raw
 * unknown bytes, which are written back on re-encoding and take part in equality and the cached
 * hash.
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
 * A null peripheral is omitted from the encoding, and input without tag 1 decodes back to null.
 */
class NotificatoinConnectedToPeripheral(
    @field:WireField(
        tag = 1,
        adapter = "insta360.messages.BTPeripheral#ADAPTER",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 0
    )
    @JvmField
    val peripheral: BTPeripheral? = null,
    unknownFields: ByteString = ByteString.EMPTY
) : Message<NotificatoinConnectedToPeripheral, NotificatoinConnectedToPeripheral.Builder>(
    ADAPTER,
    unknownFields
) {
    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.peripheral = peripheral
        builder.addUnknownFields(unknownFields)
        return builder
    }

    override fun equals(other: Any?): Boolean {
        if (other === this) {
            return true
        }

        if (other !is NotificatoinConnectedToPeripheral) {
            return false
        }

        // Two messages with equal peripherals but different retained unknown bytes compare
        // unequal.
        return unknownFields == other.unknownFields && peripheral == other.peripheral
    }

    override fun hashCode(): Int {
        // The computed hash is cached; 0 means not yet computed.
        var result = super.hashCode
        if (result == 0) {
            // Unknown-field hash times 37 plus the peripheral's hash, with null counting as 0; a
            // result of exactly 0 cannot be told from the not-computed marker, so it is recomputed
            // on every call.
            result = (unknownFields.hashCode() * 37) + (peripheral?.hashCode() ?: 0)
            super.hashCode = result
        }
        return result
    }

    override fun toString(): String {

        // A null peripheral is left out, so an empty message prints as
        // NotificatoinConnectedToPeripheral{}.
        val repr = mutableListOf<String>().apply {
            if (peripheral != null) {
                add("peripheral=$peripheral")
            }
        }.joinToString(", ", "NotificatoinConnectedToPeripheral{", "}")

        return repr
    }

    fun copy(
        peripheral: BTPeripheral? = this.peripheral,
        unknownFields: ByteString = this.unknownFields
    ): NotificatoinConnectedToPeripheral = NotificatoinConnectedToPeripheral(peripheral, unknownFields)

    class Builder : Message.Builder<NotificatoinConnectedToPeripheral, Builder>() {
        /**
         * The peripheral object which just connected.
         */
        @JvmField
        var peripheral: BTPeripheral? = null

        override fun build(): NotificatoinConnectedToPeripheral {
            return NotificatoinConnectedToPeripheral(peripheral, buildUnknownFields())
        }
    }

    companion object {
        private const val serialVersionUID: Long = 0L

        @JvmField
        val ADAPTER: ProtoAdapter<NotificatoinConnectedToPeripheral> =
            object : ProtoAdapter<NotificatoinConnectedToPeripheral>(
                FieldEncoding.LENGTH_DELIMITED,
                NotificatoinConnectedToPeripheral::class,
                "type.googleapis.com/insta360.messages.NotificatoinConnectedToPeripheral",
                Syntax.PROTO_3,
                null,
                "notifications/bt_central_notification.proto"
            ) {
                // Example: a peripheral whose body encodes to 5 bytes adds a 1-byte key, a 1-byte
                // length and those 5 bytes, 7 in all, to the unknown-field size.
                override fun encodedSize(value: NotificatoinConnectedToPeripheral): Int {
                    var size = value.unknownFields.size
                    if (value.peripheral != null) size += BTPeripheral.ADAPTER.encodedSizeWithTag(
                        1,
                        value.peripheral
                    )
                    return size
                }

                override fun encode(
                    writer: ProtoWriter,
                    value: NotificatoinConnectedToPeripheral
                ) {
                    if (value.peripheral != null) BTPeripheral.ADAPTER.encodeWithTag(
                        writer,
                        1,
                        value.peripheral
                    )
                    writer.writeBytes(value.unknownFields)
                }

                override fun encode(
                    writer: ReverseProtoWriter,
                    value: NotificatoinConnectedToPeripheral
                ) {
                    // The reverse writer fills its buffer from the end, so writing unknown bytes
                    // first puts them last, giving the same byte order as the forward encoder.
                    writer.writeBytes(value.unknownFields)
                    if (value.peripheral != null) BTPeripheral.ADAPTER.encodeWithTag(
                        writer,
                        1,
                        value.peripheral
                    )
                }

                override fun decode(reader: ProtoReader): NotificatoinConnectedToPeripheral {
                    var peripheral: BTPeripheral? = null
                    // forEachTag visits each field and returns the bytes that readUnknownField
                    // collected for tags other than 1.
                    val unknownFields = reader.forEachTag { tag ->
                        when (tag) {
                            // A repeated tag 1 overwrites the earlier value, so the last
                            // occurrence wins.
                            1 -> peripheral = BTPeripheral.ADAPTER.decode(reader)
                            else -> reader.readUnknownField(tag)
                        }
                    }
                    return NotificatoinConnectedToPeripheral(
                        peripheral = peripheral,
                        unknownFields = unknownFields
                    )
                }

                // Redaction discards all unknown bytes and runs a present peripheral through its
                // own adapter's redact; null stays null.
                override fun redact(
                    value: NotificatoinConnectedToPeripheral
                ): NotificatoinConnectedToPeripheral = value.copy(
                    peripheral = value.peripheral?.let(BTPeripheral.ADAPTER::redact),
                    unknownFields = ByteString.EMPTY
                )
            }
    }
}
