/*
 * Holds a snapshot of a Bluetooth link state, a socket link state and two unsigned counters as a
 * proto3 message that the Wire runtime serializes. The companion ADAPTER does all encoding and
 * decoding. The message class, its Builder and copy only hold and move the four values plus any
 * unknown field bytes. A field still at its default (the UNKNOWN enum constant or 0) is never
 * written, and an absent field decodes to that default, so a default value and a missing field
 * look the same on the wire. Unknown tags and unrecognized enum numbers met by decode are kept in
 * unknownFields and written back by encode, so they survive a round trip.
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
 * Instances are immutable. To change a value, use copy or newBuilder; both carry unknownFields
 * over, so re-encoding keeps those bytes.
 */
class ConnectionStatus(
    @field:WireField(
        tag = 1,
        adapter = "insta360.messages.BluetoothConnectStatus#ADAPTER",
        label = WireField.Label.OMIT_IDENTITY,
        jsonName = "bluetoothStatus",
        schemaIndex = 0,
    )
    public val bluetooth_status: BluetoothConnectStatus = BluetoothConnectStatus.BLUETOOTH_CONNECT_STATUS_UNKNOWN,
    @field:WireField(
        tag = 2,
        adapter = "insta360.messages.SocketConnectStatus#ADAPTER",
        label = WireField.Label.OMIT_IDENTITY,
        jsonName = "socketStatus",
        schemaIndex = 1,
    )
    public val socket_status: SocketConnectStatus = SocketConnectStatus.SOCKET_CONNECT_STATUS_UNKNOWN,
    @field:WireField(
        tag = 3,
        adapter = "com.squareup.wire.ProtoAdapter#UINT32",
        label = WireField.Label.OMIT_IDENTITY,
        jsonName = "classicBtCount",
        schemaIndex = 2,
    )
    public val classic_bt_count: Int = 0,
    @field:WireField(
        tag = 4,
        adapter = "com.squareup.wire.ProtoAdapter#UINT32",
        label = WireField.Label.OMIT_IDENTITY,
        jsonName = "bleCount",
        schemaIndex = 3,
    )
    public val ble_count: Int = 0,
    unknownFields: ByteString = ByteString.EMPTY,
) : Message<ConnectionStatus, ConnectionStatus.Builder>(ADAPTER, unknownFields) {
    /**
     * Copies every declared value and the unknown field bytes into a fresh Builder, so calling
     * build() on the unchanged builder yields an instance equal to this one.
     */
    public override fun newBuilder(): Builder {
        val builder = Builder()
        builder.bluetoothStatus = bluetooth_status
        builder.socketStatus = socket_status
        builder.classicBtCount = classic_bt_count
        builder.bleCount = ble_count
        builder.addUnknownFields(unknownFields)
        return builder
    }

    public fun copy(
        bluetooth_status: BluetoothConnectStatus = this.bluetooth_status,
        socket_status: SocketConnectStatus = this.socket_status,
        classic_bt_count: Int = this.classic_bt_count,
        ble_count: Int = this.ble_count,
        unknownFields: ByteString = this.unknownFields,
    ): ConnectionStatus = ConnectionStatus(bluetooth_status, socket_status, classic_bt_count,
            ble_count, unknownFields)

    /**
     * Unknown field bytes take part in equality, so two messages with identical declared values
     * but different preserved extra bytes are not equal.
     */
    public override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is ConnectionStatus) return false
        if (unknownFields != other.unknownFields) return false
        if (bluetooth_status != other.bluetooth_status) return false
        if (socket_status != other.socket_status) return false
        if (classic_bt_count != other.classic_bt_count) return false
        if (ble_count != other.ble_count) return false
        return true
    }

    public override fun hashCode(): Int {
        // The hash is cached in the base message once computed.
        var result = super.hashCode
        // A computed hash of 0 cannot be told apart from "not yet computed", so such a message
        // recomputes its hash on every call; the value returned is still the same each time.
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + bluetooth_status.hashCode()
            result = result * 37 + socket_status.hashCode()
            result = result * 37 + classic_bt_count.hashCode()
            result = result * 37 + ble_count.hashCode()
            super.hashCode = result
        }
        return result
    }

    /**
     * Unknown fields are left out of the text, so two unequal messages can print identically.
     */
    public override fun toString(): String {
        val result = mutableListOf<String>()
        result += """bluetooth_status=$bluetooth_status"""
        result += """socket_status=$socket_status"""
        result += """classic_bt_count=$classic_bt_count"""
        result += """ble_count=$ble_count"""
        return result.joinToString(prefix = "ConnectionStatus{", separator = ", ", postfix = "}")
    }

    /**
     * Mutable counterpart used by newBuilder; its fields start at the same defaults as the
     * constructor, and build() attaches whatever unknown fields were added.
     */
    public class Builder : Message.Builder<ConnectionStatus, Builder>() {
        @JvmField
        public var bluetoothStatus: BluetoothConnectStatus = BluetoothConnectStatus.BLUETOOTH_CONNECT_STATUS_UNKNOWN

        @JvmField
        public var socketStatus: SocketConnectStatus = SocketConnectStatus.SOCKET_CONNECT_STATUS_UNKNOWN

        @JvmField
        public var classicBtCount: Int = 0

        @JvmField
        public var bleCount: Int = 0

        public override fun build(): ConnectionStatus = ConnectionStatus(bluetoothStatus,
                socketStatus, classicBtCount, bleCount, buildUnknownFields())
    }

    public companion object {
        @JvmField
        public val ADAPTER: ProtoAdapter<ConnectionStatus> = object : ProtoAdapter<ConnectionStatus>(
            FieldEncoding.LENGTH_DELIMITED, 
            ConnectionStatus::class, 
            "type.googleapis.com/insta360.messages.ConnectionStatus", 
            Syntax.PROTO_3, 
            null, 
            "connection_status.proto"
        ) {
            // Must agree byte for byte with what encode writes, because callers size buffers and
            // length prefixes from it. Example: classic_bt_count = 5 costs one key byte for tag 3
            // plus one varint byte, 2 bytes in all; ble_count = 300 needs a two-byte varint, so 3
            // bytes.
            public override fun encodedSize(`value`: ConnectionStatus): Int {
                var size = value.unknownFields.size
                if (value.bluetooth_status != BluetoothConnectStatus.BLUETOOTH_CONNECT_STATUS_UNKNOWN) size += BluetoothConnectStatus.ADAPTER.encodedSizeWithTag(1, value.bluetooth_status)
                if (value.socket_status != SocketConnectStatus.SOCKET_CONNECT_STATUS_UNKNOWN) size += SocketConnectStatus.ADAPTER.encodedSizeWithTag(2, value.socket_status)
                if (value.classic_bt_count != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(3, value.classic_bt_count)
                if (value.ble_count != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(4, value.ble_count)
                return size
            }

            // Forward writer: fields go out in ascending tag order, each skipped while it holds
            // its default, followed by the preserved unknown bytes.
            public override fun encode(writer: ProtoWriter, `value`: ConnectionStatus) {
                if (value.bluetooth_status != BluetoothConnectStatus.BLUETOOTH_CONNECT_STATUS_UNKNOWN) BluetoothConnectStatus.ADAPTER.encodeWithTag(writer, 1, value.bluetooth_status)
                if (value.socket_status != SocketConnectStatus.SOCKET_CONNECT_STATUS_UNKNOWN) SocketConnectStatus.ADAPTER.encodeWithTag(writer, 2, value.socket_status)
                if (value.classic_bt_count != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 3, value.classic_bt_count)
                if (value.ble_count != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 4, value.ble_count)
                writer.writeBytes(value.unknownFields)
            }

            // The reverse writer prepends, so these steps run in the opposite order to the forward
            // encode and produce the same byte sequence; unknown bytes written first here end up
            // last in the output.
            public override fun encode(writer: ReverseProtoWriter, `value`: ConnectionStatus) {
                writer.writeBytes(value.unknownFields)
                if (value.ble_count != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 4, value.ble_count)
                if (value.classic_bt_count != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 3, value.classic_bt_count)
                if (value.socket_status != SocketConnectStatus.SOCKET_CONNECT_STATUS_UNKNOWN) SocketConnectStatus.ADAPTER.encodeWithTag(writer, 2, value.socket_status)
                if (value.bluetooth_status != BluetoothConnectStatus.BLUETOOTH_CONNECT_STATUS_UNKNOWN) BluetoothConnectStatus.ADAPTER.encodeWithTag(writer, 1, value.bluetooth_status)
            }

            public override fun decode(reader: ProtoReader): ConnectionStatus {
                var bluetoothStatus: BluetoothConnectStatus = BluetoothConnectStatus.BLUETOOTH_CONNECT_STATUS_UNKNOWN
                var socketStatus: SocketConnectStatus = SocketConnectStatus.SOCKET_CONNECT_STATUS_UNKNOWN
                var classicBtCount: Int = 0
                var bleCount: Int = 0
                // forEachTag reads until the message ends and returns the bytes captured by
                // readUnknownField and addUnknownField as the unknown field set. A repeated tag
                // overwrites the earlier value, so the last occurrence wins.
                val unknownFields = reader.forEachTag { tag ->
                    when (tag) {
                        1 -> try {
                            bluetoothStatus = BluetoothConnectStatus.ADAPTER.decode(reader)
                        } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
                            // An enum number with no matching constant leaves the field at its
                            // default and records the raw number under the same tag as a varint,
                            // so encode writes it back unchanged.
                            reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
                        }
                        2 -> try {
                            socketStatus = SocketConnectStatus.ADAPTER.decode(reader)
                        } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
                            reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
                        }
                        // UINT32 values are held in a Kotlin Int, so numbers of 2^31 and above
                        // appear negative.
                        3 -> classicBtCount = ProtoAdapter.UINT32.decode(reader)
                        4 -> bleCount = ProtoAdapter.UINT32.decode(reader)
                        else -> reader.readUnknownField(tag)
                    }
                }
                return ConnectionStatus(
                    bluetooth_status = bluetoothStatus,
                    socket_status = socketStatus,
                    classic_bt_count = classicBtCount,
                    ble_count = bleCount,
                    unknownFields = unknownFields
                )
            }

            // No declared field is marked redacted, so only the unknown field bytes are cleared.
            public override fun redact(`value`: ConnectionStatus): ConnectionStatus = value.copy(
                unknownFields = ByteString.EMPTY
            )
        }

        private const val serialVersionUID: Long = 0L
    }
}
