/*
 * Wraps one optional Bluetooth peripheral message under tag 1 as a proto3 Wire message, with an
 * ADAPTER that encodes, sizes, decodes and redacts it. On decode, fields outside tag 1 are kept as
 * unknown bytes, and both encoders write them back out. Equality and hashing include those bytes.
 * newBuilder, copy and redact all rebuild instances from the peripheral plus the unknown bytes.
 */
package insta360.messages

import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.WireField
import kotlin.jvm.internal.Reflection
import com.squareup.wire.FieldEncoding
import com.squareup.wire.ProtoReader
import com.squareup.wire.Syntax
import okio.ByteString

/**
 * The OMIT_IDENTITY label means a null peripheral is left out of the encoding entirely, so an
 * instance without one encodes to just its unknown bytes.
 */
class ConnectToBTPeripheral(
        @WireField(adapter = "insta360.messages.BTPeripheral#ADAPTER", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 0, tag = 1)
    @JvmField val peripheral: BTPeripheral? = null,
    unknownFields: ByteString = ByteString.EMPTY
) : Message<ConnectToBTPeripheral, ConnectToBTPeripheral.ConnectToBTPeripheralBuilder>(ADAPTER, unknownFields) {
    override fun newBuilder(): ConnectToBTPeripheralBuilder {
        val builder = ConnectToBTPeripheralBuilder()
        builder.peripheral = peripheral
        builder.addUnknownFields(unknownFields)
        return builder
    }

    override fun equals(other: Any?): Boolean {
        if (other === this) {
            return true
        }
        if (other !is ConnectToBTPeripheral) {
            return false
        }
        val ownUnknownFields = unknownFields
        val peripheral1 = other
        // Differing unknown bytes alone are enough to make two instances unequal.
        if (ownUnknownFields != peripheral1.unknownFields) {
            return false
        }
        if (this.peripheral != peripheral1.peripheral) {
            return false
        }
        return true
    }

    override fun hashCode(): Int {
        var hashCode = this.hashCode
        // 0 doubles as the not-cached marker, so a computed hash of 0 is recomputed on each call.
        // For example, an unknown-bytes hash of 3 and a peripheral hash of 5 give 3*37+5 = 116.
        if (hashCode == 0) {
            hashCode = unknownFields.hashCode() * 37 + (peripheral?.hashCode() ?: 0)
            this.hashCode = hashCode
        }
        return hashCode
    }

    override fun toString(): String {
        val collection: MutableCollection<String> = ArrayList()
        if (peripheral != null) {
            collection.add("peripheral=$peripheral")
        }
        return collection.joinToString(", ", prefix = "ConnectToBTPeripheral{", postfix = "}")
    }

    class ConnectToBTPeripheralBuilder : Message.Builder<ConnectToBTPeripheral, ConnectToBTPeripheralBuilder>() {
        @JvmField
        var peripheral: BTPeripheral? = null
        override fun build(): ConnectToBTPeripheral {
            return ConnectToBTPeripheral(peripheral, buildUnknownFields())
        }
    }

    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<ConnectToBTPeripheral> = object : ProtoAdapter<ConnectToBTPeripheral>(
                FieldEncoding.LENGTH_DELIMITED,
                Reflection.getOrCreateKotlinClass(ConnectToBTPeripheral::class.java),
                "type.googleapis.com/insta360.messages.ConnectToBTPeripheral",
                Syntax.PROTO_3,
                null,
                "commands/bt_central.proto"
        ) {
            // Unknown bytes are written first because the reverse writer prepends. They therefore
            // end up after tag 1 in the output, the same order the forward encoder produces.
            override fun encode(writer: ReverseProtoWriter, value: ConnectToBTPeripheral) {
                writer.writeBytes(value.unknownFields)
                if (value.peripheral != null) {
                    BTPeripheral.ADAPTER.encodeWithTag(writer, 1, value.peripheral)
                }
            }

            // Counts the same bytes the encoders write: the unknown bytes plus, when set, the
            // peripheral with its tag and length prefix.
            override fun encodedSize(value: ConnectToBTPeripheral): Int {
                var i = value.unknownFields.size
                if (value.peripheral != null) {
                    i += BTPeripheral.ADAPTER.encodedSizeWithTag(1, value.peripheral)
                }
                return i
            }

            // Redacts the nested peripheral through its own adapter and discards the unknown
            // bytes.
            override fun redact(value: ConnectToBTPeripheral): ConnectToBTPeripheral {
                return value.copy(
                        peripheral = value.peripheral?.let {
                            BTPeripheral.ADAPTER.redact(it)
                        },
                        unknownFields = ByteString.EMPTY
                )
            }

            override fun decode(reader: ProtoReader): ConnectToBTPeripheral {
                val token = reader.beginMessage()
                var peripheral: BTPeripheral? = null
                while (true) {
                    val nextTag = reader.nextTag()
                    if (nextTag == -1) {
                        break
                    }
                    // Any tag other than 1 is kept as unknown bytes. A repeated tag 1 replaces the
                    // earlier peripheral rather than merging with it.
                    if (nextTag != 1) {
                        reader.readUnknownField(nextTag)
                    } else {
                        peripheral = BTPeripheral.ADAPTER.decode(reader)
                    }
                }
                // The token returned by beginMessage must be passed back here to close the message
                // and collect the unknown bytes.
                return ConnectToBTPeripheral(peripheral, reader.endMessageAndGetUnknownFields(token))
            }

            // Forward order: the peripheral under tag 1 first, then the retained unknown bytes.
            override fun encode(writer: ProtoWriter, value: ConnectToBTPeripheral) {
                if (value.peripheral != null) {
                    BTPeripheral.ADAPTER.encodeWithTag(writer, 1, value.peripheral)
                }
                writer.writeBytes(value.unknownFields)
            }
        }
    }
    /**
     * Defaults keep the current values, so redact supplies only the fields it changes.
     */
    fun copy(peripheral : BTPeripheral? = this.peripheral, unknownFields: ByteString = this.unknownFields): ConnectToBTPeripheral {
        return ConnectToBTPeripheral(peripheral,unknownFields)
    }
}
