/*
 * Carries a Bluetooth operation request as a proto3 message: a uint32 session id plus three enum
 * choices for the operation, the Bluetooth type and the open type. The companion ADAPTER sizes,
 * encodes, decodes and redacts it through the Wire runtime. Its fields are vars, so a holder can
 * change them in place. The Builder uses camelCase names, which newBuilder and build translate to
 * and from the snake_case fields. Zero and each enum's UNKNOWN constant are the defaults and are
 * never written, while unrecognised tags and enum numbers with no matching constant are kept as
 * raw unknown bytes so they survive a round trip.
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
 * Defaults match the values the encoders skip, so an absent field decodes to what the constructor
 * would give; session_id holds a uint32 in an Int, so values above 2^31-1 appear negative.
 */
class BluetoothOperate(
        @field:WireField(
                tag = 1,
                adapter = "com.squareup.wire.ProtoAdapter#UINT32",
                schemaIndex = 0,
                label = WireField.Label.OMIT_IDENTITY,
                jsonName = "sessionId"
        )
        @JvmField
        var session_id: Int = 0,
        @field:WireField(
                tag = 2,
                adapter = "insta360.messages.BluetoothOperateType#ADAPTER",
                schemaIndex = 1,
                label = WireField.Label.OMIT_IDENTITY,
                jsonName = "opId"
        )
        @JvmField
        var op_id: BluetoothOperateType = BluetoothOperateType.Operate_TYPE_UNKNOWN,
        @field:WireField(
                tag = 3,
                adapter = "insta360.messages.BluetoothType#ADAPTER",
                schemaIndex = 2,
                label = WireField.Label.OMIT_IDENTITY,
                jsonName = "bluetoothType"
        )
        @JvmField
        var bluetooth_type: BluetoothType = BluetoothType.BLUETOOTHTYPE_UNKNOWN,
        @field:WireField(
                tag = 4,
                adapter = "insta360.messages.BluetoothOpenType#ADAPTER",
                schemaIndex = 3,
                label = WireField.Label.OMIT_IDENTITY,
                jsonName = "openType"
        )
        @JvmField
        var open_type: BluetoothOpenType = BluetoothOpenType.OPEN_TYPE_UNKNOWN,
        unknownFieldBytes: ByteString = ByteString.EMPTY
) : Message<BluetoothOperate, BluetoothOperate.Builder>(ADAPTER, unknownFieldBytes) {

    // Maps each snake_case field to the Builder's camelCase counterpart; a new field has to be
    // added here, in the Builder, in build() and in decode.
    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.sessionId = session_id
        builder.opId = op_id
        builder.bluetoothType = bluetooth_type
        builder.openType = open_type
        builder.addUnknownFields(unknownFields)
        return builder
    }

    // Compares the field values as they are at call time, plus the unknown bytes, so a message
    // that kept an unrecognised enum number differs from one that did not.
    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is BluetoothOperate) return false
        if (unknownFields != other.unknownFields) return false
        if (session_id != other.session_id) return false
        if (op_id != other.op_id) return false
        if (bluetooth_type != other.bluetooth_type) return false
        if (open_type != other.open_type) return false
        return true
    }

    override fun hashCode(): Int {
        // The fields are mutable, so the hash is computed again on every call.
        var result: Int
        result = unknownFields.hashCode()
        result = result * 37 + session_id.hashCode()
        result = result * 37 + op_id.hashCode()
        result = result * 37 + bluetooth_type.hashCode()
        result = result * 37 + open_type.hashCode()
        // The value is still stored in the base class's hashCode field, but this method never
        // reads it back.
        hashCode = result
        return result
    }

    // Enum fields appear as their own toString output; unknown field bytes are left out.
    override fun toString(): String {
        val result: MutableList<String> = ArrayList()
        result += """session_id=$session_id"""
        result += """op_id=$op_id"""
        result += """bluetooth_type=$bluetooth_type"""
        result += """open_type=$open_type"""
        return result.joinToString(prefix = "BluetoothOperate{", separator = ", ", postfix = "}")
    }

    // Returns a new message rather than changing this one; each argument defaults to the current
    // value, unknown bytes included.
    fun copy(
            session_id: Int = this.session_id,
            op_id: BluetoothOperateType = this.op_id,
            bluetooth_type: BluetoothType = this.bluetooth_type,
            open_type: BluetoothOpenType = this.open_type,
            unknownFieldBytes: ByteString = this.unknownFields
    ): BluetoothOperate = BluetoothOperate(session_id, op_id, bluetooth_type, open_type, unknownFieldBytes)

    // Field names differ from the message's, so Java callers set sessionId here but read
    // session_id on the built message.
    class Builder : Message.Builder<BluetoothOperate, Builder>() {
        @JvmField
        var sessionId: Int = 0

        @JvmField
        var opId: BluetoothOperateType = BluetoothOperateType.Operate_TYPE_UNKNOWN

        @JvmField
        var bluetoothType: BluetoothType = BluetoothType.BLUETOOTHTYPE_UNKNOWN

        @JvmField
        var openType: BluetoothOpenType = BluetoothOpenType.OPEN_TYPE_UNKNOWN

        // Unknown bytes gathered through addUnknownFields are attached to the new message.
        override fun build(): BluetoothOperate = BluetoothOperate(
                session_id = sessionId,
                op_id = opId,
                bluetooth_type = bluetoothType,
                open_type = openType,
                buildUnknownFields()
        )
    }

    companion object {
        /**
         * Shared codec handed to the Message base, registered under the type URL, with the .proto
         * source path recorded.
         */
        @JvmField
        val ADAPTER: ProtoAdapter<BluetoothOperate> = object : ProtoAdapter<BluetoothOperate>(
                FieldEncoding.LENGTH_DELIMITED,
                BluetoothOperate::class,
                "type.googleapis.com/insta360.messages.BluetoothOperate",
                Syntax.PROTO_3,
                null,
                "bluetooth_operate.proto"
        ) {
            // Counts each field only when it differs from its default, mirroring both encoders:
            // session_id = 300 adds one tag byte and a two-byte varint, and session_id = -1 (a
            // uint32 of 4294967295) adds one tag byte and a five-byte varint.
            override fun encodedSize(value: BluetoothOperate): Int {
                var size = value.unknownFields.size
                if (value.session_id != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(1, value.session_id)
                if (value.op_id != BluetoothOperateType.Operate_TYPE_UNKNOWN) size += BluetoothOperateType.ADAPTER.encodedSizeWithTag(2, value.op_id)
                if (value.bluetooth_type != BluetoothType.BLUETOOTHTYPE_UNKNOWN) size += BluetoothType.ADAPTER.encodedSizeWithTag(3, value.bluetooth_type)
                if (value.open_type != BluetoothOpenType.OPEN_TYPE_UNKNOWN) size += BluetoothOpenType.ADAPTER.encodedSizeWithTag(4, value.open_type)
                return size
            }

            // Writes fields in ascending tag order and appends the unknown bytes last, so values
            // kept from decoding go back out unchanged.
            override fun encode(writer: ProtoWriter, value: BluetoothOperate) {
                if (value.session_id != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 1, value.session_id)
                if (value.op_id != BluetoothOperateType.Operate_TYPE_UNKNOWN) BluetoothOperateType.ADAPTER.encodeWithTag(writer, 2, value.op_id)
                if (value.bluetooth_type != BluetoothType.BLUETOOTHTYPE_UNKNOWN) BluetoothType.ADAPTER.encodeWithTag(writer, 3, value.bluetooth_type)
                if (value.open_type != BluetoothOpenType.OPEN_TYPE_UNKNOWN) BluetoothOpenType.ADAPTER.encodeWithTag(writer, 4, value.open_type)
                writer.writeBytes(value.unknownFields)
            }

            // The reverse writer takes the fields in descending tag order.
            override fun encode(writer: ReverseProtoWriter, value: BluetoothOperate) {
                // Writing the unknown bytes first places them at the end of the reverse-built
                // output, matching the forward encoder.
                writer.writeBytes(value.unknownFields)
                if (value.open_type != BluetoothOpenType.OPEN_TYPE_UNKNOWN) BluetoothOpenType.ADAPTER.encodeWithTag(writer, 4, value.open_type)
                if (value.bluetooth_type != BluetoothType.BLUETOOTHTYPE_UNKNOWN) BluetoothType.ADAPTER.encodeWithTag(writer, 3, value.bluetooth_type)
                if (value.op_id != BluetoothOperateType.Operate_TYPE_UNKNOWN) BluetoothOperateType.ADAPTER.encodeWithTag(writer, 2, value.op_id)
                if (value.session_id != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 1, value.session_id)
            }

            // Starts every field at its default and overwrites it on each matching tag, so absent
            // fields keep the default and the last repeated value wins.
            override fun decode(reader: ProtoReader): BluetoothOperate {
                var sessionId: Int = 0
                var opId: BluetoothOperateType = BluetoothOperateType.Operate_TYPE_UNKNOWN
                var bluetoothType: BluetoothType = BluetoothType.BLUETOOTHTYPE_UNKNOWN
                var openType: BluetoothOpenType = BluetoothOpenType.OPEN_TYPE_UNKNOWN
                // The token from beginMessage must reach endMessageAndGetUnknownFields after the
                // loop, or the captured unknown bytes are not returned.
                val unknownFields = reader.beginMessage()
                while (true) {
                    val tag = reader.nextTag()
                    when (tag) {
                        -1 -> break
                        1 -> sessionId = ProtoAdapter.UINT32.decode(reader)
                        // An enum number with no matching constant throws
                        // EnumConstantNotFoundException; the catch stores the raw number as a
                        // varint unknown field under the same tag, so opId keeps its prior value
                        // and the number is written back on re-encode.
                        2 -> try {
                            opId = BluetoothOperateType.ADAPTER.decode(reader)
                        } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
                            reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
                        }
                        // Same fallback as tag 2, for the Bluetooth type.
                        3 -> try {
                            bluetoothType = BluetoothType.ADAPTER.decode(reader)
                        } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
                            reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
                        }
                        // Same fallback again, for the open type.
                        4 -> try {
                            openType = BluetoothOpenType.ADAPTER.decode(reader)
                        } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
                            reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
                        }
                        else -> reader.readUnknownField(tag)
                    }
                }
                // Unknown bytes from the loop, including enum numbers caught above, are attached
                // to the decoded message.
                return BluetoothOperate(
                        session_id = sessionId,
                        op_id = opId,
                        bluetooth_type = bluetoothType,
                        open_type = openType,
                        reader.endMessageAndGetUnknownFields(unknownFields)
                )
            }

            // No field is marked as redacted, so only the unknown bytes are dropped and the
            // session id and enum choices stay visible.
            override fun redact(value: BluetoothOperate): BluetoothOperate = value.copy(
                    unknownFieldBytes = ByteString.EMPTY
            )
        }

        /**
         * Fixed version id for Java serialization of the message.
         */
        private const val serialVersionUID: Long = 0L
    }
}
