/*
 * Carries an optional BTPeripheral as field 1 of a proto3 Wire message, along with unrecognized
 * bytes kept for re-encoding. A message can come from the constructor, from Builder.build or from
 * ADAPTER.decode. The adapter writes the peripheral only when it is non-null, and decode leaves it
 * null when tag 1 never appears. Redaction reaches into the nested BTPeripheral through that
 * type's own adapter.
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

class DisconnectBTPeripheral(
    @field:WireField(
        adapter = "insta360.messages.BTPeripheral#ADAPTER",
        tag = 1,
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 0,
    ) @JvmField public val peripheral: BTPeripheral? = null,
    unknownFields: ByteString = ByteString.EMPTY,
) : Message<DisconnectBTPeripheral, DisconnectBTPeripheral.Builder>(ADAPTER, unknownFields) {
    public override fun newBuilder(): Builder {
        val builder = Builder()
        builder.peripheral = peripheral
        builder.addUnknownFields(unknownFields)
        return builder
    }

    public override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is DisconnectBTPeripheral) return false
        if (unknownFields != other.unknownFields) return false
        if (peripheral != other.peripheral) return false
        return true
    }

    public override fun hashCode(): Int {
        var result = hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            // A null peripheral adds 0. For example, an unknownFields hash of 3 with no peripheral
            // gives 3*37 = 111, which is cached like any other result.
            result = result * 37 + (peripheral?.hashCode() ?: 0)
            hashCode = result
        }
        return result
    }

    public override fun toString(): String {
        val result = mutableListOf<String>()
        // A null peripheral is left out entirely, so a message without one prints as
        // DisconnectBTPeripheral{}.
        if (peripheral != null) result += """peripheral=$peripheral"""
        return result.joinToString(prefix = "DisconnectBTPeripheral{", separator = ", ", postfix = "}")
    }

    public fun copy(peripheral: BTPeripheral? = this.peripheral, unknownFields: ByteString = this.unknownFields):
            DisconnectBTPeripheral = DisconnectBTPeripheral(peripheral, unknownFields)

    public class Builder : Message.Builder<DisconnectBTPeripheral, Builder>() {
        @JvmField
        public var peripheral: BTPeripheral? = null

        // buildUnknownFields supplies the bytes added through addUnknownFields, for example those
        // copied by newBuilder.
        public override fun build(): DisconnectBTPeripheral = DisconnectBTPeripheral(peripheral, buildUnknownFields())
    }

    public companion object {
        private const val serialVersionUID: Long = 0L

        @JvmField
        public val ADAPTER: ProtoAdapter<DisconnectBTPeripheral> = object : ProtoAdapter<DisconnectBTPeripheral>(
            FieldEncoding.LENGTH_DELIMITED, DisconnectBTPeripheral::class,
            "type.googleapis.com/insta360.messages.DisconnectBTPeripheral", Syntax.PROTO_3, null,
            "commands/bt_central.proto") {
            public override fun encodedSize(value: DisconnectBTPeripheral): Int {
                var size = value.unknownFields.size
                // encodedSizeWithTag counts the tag and length prefix together with the nested
                // message's bytes. When the peripheral is null, the size is just the length of the
                // unknown bytes.
                if (value.peripheral != null) size += BTPeripheral.ADAPTER.encodedSizeWithTag(1, value.peripheral)
                return size
            }

            public override fun encode(writer: ReverseProtoWriter, value: DisconnectBTPeripheral) {
                // Because the reverse writer works from the end of its buffer, the unknown bytes
                // end up after field 1, matching the forward encode.
                writer.writeBytes(value.unknownFields)
                if (value.peripheral != null) BTPeripheral.ADAPTER.encodeWithTag(writer, 1, value.peripheral)
            }

            public override fun encode(writer: ProtoWriter, value: DisconnectBTPeripheral) {
                if (value.peripheral != null) BTPeripheral.ADAPTER.encodeWithTag(writer, 1, value.peripheral)
                writer.writeBytes(value.unknownFields)
            }

            public override fun decode(reader: ProtoReader): DisconnectBTPeripheral {
                var peripheral: BTPeripheral? = null
                val unknownFields = reader.beginMessage()
                while (true) {
                    val tag = reader.nextTag()
                    if (tag == -1) break
                    when (tag) {
                        // A second tag 1 replaces the first decoded peripheral as a whole instead
                        // of merging their fields.
                        1 -> peripheral = BTPeripheral.ADAPTER.decode(reader)
                        else -> reader.readUnknownField(tag)
                    }
                }
                return DisconnectBTPeripheral(
                    peripheral = peripheral,
                    unknownFields = reader.endMessageAndGetUnknownFields(unknownFields)
                )
            }

            // A null peripheral stays null through ?.let, a non-null one is redacted by
            // BTPeripheral.ADAPTER, and all unknown bytes are discarded.
            public override fun redact(value: DisconnectBTPeripheral): DisconnectBTPeripheral =
                value.copy(peripheral = value.peripheral?.let(BTPeripheral.ADAPTER::redact),
                unknownFields = ByteString.EMPTY)
        }
    }
}
