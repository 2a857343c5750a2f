/*
 * Carries a list of peripherals as an immutable protobuf message, with a Wire adapter that
 * measures, encodes, decodes and redacts it. The constructor stores an immutable copy of whatever
 * list it is given, so later changes to a decoder's or builder's list leave the message
 * unaffected. Each element goes on the wire as its own tag-1 record through BTPeripheral.ADAPTER.
 * Other tags are kept as raw unknown bytes, written back on encode and included in equality and
 * the cached hash.
 */
package insta360.messages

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

class NotificatoinDiscoverBTPeripheral(
    peripherals: List<BTPeripheral> = emptyList(),
    unknownFields: ByteString = ByteString.EMPTY
) : Message<NotificatoinDiscoverBTPeripheral, NotificatoinDiscoverBTPeripheral.Builder>(
    ADAPTER,
    unknownFields
) {
    /**
     * An empty list is the default and adds no bytes to the encoding, so an empty list and an
     * absent field cannot be told apart after a round trip.
     */
    @field:WireField(
        tag = 1,
        adapter = "insta360.messages.BTPeripheral#ADAPTER",
        label = WireField.Label.REPEATED,
        schemaIndex = 0
    )
    @JvmField
    val peripherals: List<BTPeripheral> = immutableCopyOf("peripherals", peripherals)

    override fun newBuilder(): Builder {
        val builder = Builder()
        // The builder starts from the message's own list; build copies it again, so replacing
        // builder.peripherals never affects this message.
        builder.peripherals = peripherals
        builder.addUnknownFields(unknownFields)
        return builder
    }

    override fun equals(other: Any?): Boolean {
        if (other === this) {
            return true
        }

        if (other !is NotificatoinDiscoverBTPeripheral) {
            return false
        }

        return unknownFields == other.unknownFields && peripherals == other.peripherals
    }

    override fun hashCode(): Int {
        // The computed hash is cached; 0 means not yet computed.
        var result = super.hashCode
        if (result == 0) {
            // The list is never null, so its hash is added directly to the unknown-field hash
            // times 37; a total of 0 is not cached and is redone on each call.
            result = (unknownFields.hashCode() * 37) + peripherals.hashCode()
            super.hashCode = result
        }
        return result
    }

    override fun toString(): String {

        val repr = mutableListOf<String>().apply {
            // An empty list is omitted from the text, giving NotificatoinDiscoverBTPeripheral{}.
            if (peripherals.isNotEmpty()) {
                add("peripherals=$peripherals")
            }
        }.joinToString(", ", "NotificatoinDiscoverBTPeripheral{", "}")

        return repr
    }

    fun copy(
        peripherals: List<BTPeripheral> = this.peripherals,
        unknownFields: ByteString = this.unknownFields
    ): NotificatoinDiscoverBTPeripheral = NotificatoinDiscoverBTPeripheral(peripherals, unknownFields)

    class Builder : Message.Builder<NotificatoinDiscoverBTPeripheral, Builder>() {
        @JvmField
        var peripherals = listOf<BTPeripheral>()

        override fun build(): NotificatoinDiscoverBTPeripheral {
            return NotificatoinDiscoverBTPeripheral(peripherals, buildUnknownFields())
        }
    }

    companion object {
        private const val serialVersionUID: Long = 0L

        @JvmField
        val ADAPTER: ProtoAdapter<NotificatoinDiscoverBTPeripheral> =
            object : ProtoAdapter<NotificatoinDiscoverBTPeripheral>(
                FieldEncoding.LENGTH_DELIMITED,
                NotificatoinDiscoverBTPeripheral::class,
                "type.googleapis.com/insta360.messages.NotificatoinDiscoverBTPeripheral",
                Syntax.PROTO_3,
                null,
                "notifications/bt_central_notification.proto"
            ) {
                override fun encodedSize(value: NotificatoinDiscoverBTPeripheral): Int {
                    var size = value.unknownFields.size
                    // The repeated adapter sizes each element separately with its own key and
                    // length; e.g. two peripherals of 3 and 5 body bytes add (1+1+3) + (1+1+5) =
                    // 12 bytes, and an empty list adds 0.
                    size += BTPeripheral.ADAPTER.asRepeated().encodedSizeWithTag(
                        1,
                        value.peripherals
                    )
                    return size
                }

                override fun encode(
                    writer: ProtoWriter,
                    value: NotificatoinDiscoverBTPeripheral
                ) {
                    BTPeripheral.ADAPTER.asRepeated().encodeWithTag(writer, 1, value.peripherals)
                    writer.writeBytes(value.unknownFields)
                }

                override fun encode(
                    writer: ReverseProtoWriter,
                    value: NotificatoinDiscoverBTPeripheral
                ) {
                    writer.writeBytes(value.unknownFields)
                    // The reverse writer prepends, so unknown bytes written first end up after the
                    // peripheral records, as in the forward encoder.
                    BTPeripheral.ADAPTER.asRepeated().encodeWithTag(writer, 1, value.peripherals)
                }

                override fun decode(reader: ProtoReader): NotificatoinDiscoverBTPeripheral {
                    val peripherals = mutableListOf<BTPeripheral>()
                    val unknownFields = reader.forEachTag { tag ->
                        when (tag) {
                            // Every tag-1 record appends one element in the order read, so records
                            // interleaved with other tags still form a single list.
                            1 -> peripherals.add(BTPeripheral.ADAPTER.decode(reader))
                            else -> reader.readUnknownField(tag)
                        }
                    }
                    return NotificatoinDiscoverBTPeripheral(
                        peripherals = peripherals,
                        unknownFields = unknownFields
                    )
                }

                // Redaction redacts each element with BTPeripheral.ADAPTER and drops all unknown
                // bytes; an empty list stays empty.
                override fun redact(
                    value: NotificatoinDiscoverBTPeripheral
                ): NotificatoinDiscoverBTPeripheral = value.copy(
                    peripherals = value.peripherals.redactElements(BTPeripheral.ADAPTER),
                    unknownFields = ByteString.EMPTY
                )
            }
    }
}
