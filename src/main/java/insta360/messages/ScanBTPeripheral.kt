/*
 * Holds the proto3 message ScanBTPeripheral, which has one BTPeripheralType enum, peripheral_type,
 * at tag 1, and keeps unknown fields as raw bytes. The default is BTPeripheralType.ALL, and
 * ADAPTER skips the field whenever it equals ALL. So a message set to ALL with no unknown fields
 * encodes to zero bytes, and any empty payload decodes as ALL. Decoded enum numbers with no
 * BTPeripheralType constant are not lost but kept among the unknown fields. Builder and newBuilder
 * copy the value between the immutable message and a mutable form.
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

class ScanBTPeripheral(
    @field:WireField(
        tag = 1,
        adapter = "insta360.messages.BTPeripheralType#ADAPTER",
        label = WireField.Label.OMIT_IDENTITY,
        jsonName = "peripheralType",
        schemaIndex = 0
    )
    @JvmField
    val peripheral_type: BTPeripheralType = BTPeripheralType.ALL,
    unknownFields: ByteString = ByteString.EMPTY
) : Message<ScanBTPeripheral, ScanBTPeripheral.Builder>(ADAPTER, unknownFields) {

    /**
     * The parameter is named type rather than peripheral_type, so callers using named arguments
     * must write copy(type = ...).
     */
    fun copy(
        type: BTPeripheralType = this.peripheral_type,
        unknownFields: ByteString = this.unknownFields
    ): ScanBTPeripheral = ScanBTPeripheral(type, unknownFields)

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is ScanBTPeripheral) return false
        if (unknownFields != other.unknownFields) return false
        if (peripheral_type != other.peripheral_type) return false
        return true
    }

    /**
     * The hash is computed once and stored in super.hashCode, where 0 counts as not yet computed.
     */
    override fun hashCode(): Int {
        var result = super.hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + peripheral_type.hashCode()
            super.hashCode = result
        }
        return result
    }

    override fun toString(): String {
        val result = mutableListOf<String>()
        result += """peripheral_type=$peripheral_type"""
        return result.joinToString(prefix = "ScanBTPeripheral{", separator = ", ", postfix = "}")
    }

    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.peripheral_type = peripheral_type
        builder.addUnknownFields(unknownFields)
        return builder
    }

    class Builder : Message.Builder<ScanBTPeripheral, Builder>() {
        @JvmField
        var peripheral_type: BTPeripheralType = BTPeripheralType.ALL

        override fun build(): ScanBTPeripheral = ScanBTPeripheral(
            peripheral_type = peripheral_type,
            unknownFields = buildUnknownFields()
        )
    }

    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<ScanBTPeripheral> = object : ProtoAdapter<ScanBTPeripheral>(
            FieldEncoding.LENGTH_DELIMITED, 
            ScanBTPeripheral::class, 
            "type.googleapis.com/insta360.messages.ScanBTPeripheral", 
            Syntax.PROTO_3, 
            null, 
            "commands/bt_central.proto"
        ) {
            override fun encodedSize(value: ScanBTPeripheral): Int {
                var size = value.unknownFields.size
                // The byte count depends on the enum's number in BTPeripheralType, which the enum
                // adapter works out; ALL adds nothing.
                if (value.peripheral_type != BTPeripheralType.ALL) size += BTPeripheralType.ADAPTER.encodedSizeWithTag(1, value.peripheral_type)
                return size
            }

            override fun encode(writer: ProtoWriter, value: ScanBTPeripheral) {
                writer.writeBytes(value.unknownFields)
                if (value.peripheral_type != BTPeripheralType.ALL) BTPeripheralType.ADAPTER.encodeWithTag(writer, 1, value.peripheral_type)
            }

            override fun encode(writer: ReverseProtoWriter, value: ScanBTPeripheral) {
                // The reverse writer prepends, so writing the field before the unknown bytes
                // matches the forward encode's output order.
                if (value.peripheral_type != BTPeripheralType.ALL) BTPeripheralType.ADAPTER.encodeWithTag(writer, 1, value.peripheral_type)
                writer.writeBytes(value.unknownFields)
            }

            override fun decode(reader: ProtoReader): ScanBTPeripheral {
                var peripheral_type: BTPeripheralType = BTPeripheralType.ALL
                val unknownFields = reader.forEachTag { tag ->
                    when (tag) {
                        // An unrecognized enum number is stored as an unknown varint under tag 1,
                        // and peripheral_type keeps its earlier value, which is ALL if none came
                        // before. Re-encoding then writes that number back from the unknown bytes.
                        1 -> try { peripheral_type = BTPeripheralType.ADAPTER.decode(reader) } catch (e: ProtoAdapter.EnumConstantNotFoundException) { reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong()) }
                        else -> reader.readUnknownField(tag)
                    }
                }
                return ScanBTPeripheral(peripheral_type = peripheral_type, unknownFields = unknownFields)
            }

            // Redaction keeps peripheral_type and drops only the unknown fields.
            override fun redact(value: ScanBTPeripheral): ScanBTPeripheral = value.copy(unknownFields = ByteString.EMPTY)
        }
        private const val serialVersionUID: Long = 0L
    }
}
