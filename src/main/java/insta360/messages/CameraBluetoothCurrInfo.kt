/*
 * Holds a proto3 message of five scalar fields (a uint32 session_id, three enums and a byte
 * string) and turns it into wire bytes and back through the Wire library's ADAPTER. Callers make
 * instances with the constructor, copy or the nested builder, and newBuilder and build move values
 * and unknown fields between the immutable message and the mutable builder. A field at its default
 * (zero, the enum's UNKNOWN constant or an empty byte string) is skipped on encoding and restored
 * on decoding, so a default field and an absent one look the same. Unrecognised tags and enum
 * numbers are kept as unknown fields and written back out.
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
 * The WireField annotation on each field records its adapter, tag and JSON name for the library,
 * and OMIT_IDENTITY marks that the default value is not written. unknownFields carries the bytes
 * of fields this schema does not define.
 */
class CameraBluetoothCurrInfo(
    @field:WireField(
            adapter = "com.squareup.wire.ProtoAdapter#UINT32",
            jsonName = "sessionId",
            schemaIndex = 0,
            tag = 1,
            label = WireField.Label.OMIT_IDENTITY
    )
    @JvmField
    val session_id: Int = 0,
    @field:WireField(
            adapter = "insta360.messages.BluetoothType#ADAPTER",
            jsonName = "bluetoothType",
            schemaIndex = 1,
            tag = 2,
            label = WireField.Label.OMIT_IDENTITY
    )
    @JvmField
    val bluetooth_type: BluetoothType = BluetoothType.BLUETOOTHTYPE_UNKNOWN,
    @field:WireField(
            adapter = "insta360.messages.BluetoothOpenType#ADAPTER",
            jsonName = "openType",
            schemaIndex = 2,
            tag = 3,
            label = WireField.Label.OMIT_IDENTITY
    )
    @JvmField
    val open_type: BluetoothOpenType = BluetoothOpenType.OPEN_TYPE_UNKNOWN,
    @field:WireField(
            adapter = "com.squareup.wire.ProtoAdapter#BYTES",
            jsonName = "macAddr",
            schemaIndex = 3,
            tag = 4,
            label = WireField.Label.OMIT_IDENTITY
    )
    @JvmField
    val mac_addr: ByteString = ByteString.EMPTY,
    @field:WireField(
            adapter = "insta360.messages.BluetoothOperateResult#ADAPTER",
            jsonName = "btOperateResult",
            schemaIndex = 4,
            tag = 5,
            label = WireField.Label.OMIT_IDENTITY
    )
    @JvmField
    val bt_operate_result: BluetoothOperateResult =
        BluetoothOperateResult.OPERATERESULT_UNKNOWN,
    unknownFields: ByteString = ByteString.EMPTY
) : Message<CameraBluetoothCurrInfo,
        CameraBluetoothCurrInfo.CameraBluetoothCurrInfoBuilder>(ADAPTER, unknownFields) {
    // Copies every field and the unknown fields into a new builder, so edits to the builder leave
    // this message as it is.
    override fun newBuilder(): CameraBluetoothCurrInfoBuilder {
        val builder = CameraBluetoothCurrInfoBuilder()
        builder.sessionId = session_id
        builder.bluetoothType = bluetooth_type
        builder.openType = open_type
        builder.macAddr = mac_addr
        builder.btOperateResult = bt_operate_result
        builder.addUnknownFields(unknownFields)
        return builder
    }

    // Unknown fields count toward equality, so two messages that differ only in an unrecognised
    // field are not equal.
    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is CameraBluetoothCurrInfo) return false
        if (unknownFields != other.unknownFields) return false
        if (session_id != other.session_id) return false
        if (bluetooth_type != other.bluetooth_type) return false
        if (open_type != other.open_type) return false
        if (mac_addr != other.mac_addr) return false
        if (bt_operate_result != other.bt_operate_result) return false
        return true
    }

    // Caches the result in the inherited hashCode field and treats 0 as not yet computed, so a
    // message whose hash really is 0 is recomputed on each call with the same answer. Each step
    // multiplies by 37 and adds the next field's hash, with Int overflow wrapping, starting from
    // the unknown fields.
    override fun hashCode(): Int {
        var result = hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + session_id.hashCode()
            result = result * 37 + bluetooth_type.hashCode()
            result = result * 37 + open_type.hashCode()
            result = result * 37 + mac_addr.hashCode()
            result = result * 37 + bt_operate_result.hashCode()
            hashCode = result
        }
        return result
    }

    // Every field is printed, defaults included, while the unknown fields are left out of the
    // text.
    override fun toString(): String {
        val result = mutableListOf<String>()
        result += """session_id=$session_id"""
        result += """bluetooth_type=$bluetooth_type"""
        result += """open_type=$open_type"""
        result += """mac_addr=$mac_addr"""
        result += """bt_operate_result=$bt_operate_result"""
        return result.joinToString(
                prefix = "CameraBluetoothCurrInfo{",
                separator = ", ",
                postfix = "}"
        )
    }

    // Unknown fields are kept unless passed explicitly, which is how redact drops them while
    // keeping the declared fields.
    fun copy(
        session_id: Int = this.session_id,
        bluetooth_type: BluetoothType = this.bluetooth_type,
        open_type: BluetoothOpenType = this.open_type,
        mac_addr: ByteString = this.mac_addr,
        bt_operate_result: BluetoothOperateResult = this.bt_operate_result,
        unknownFields: ByteString = this.unknownFields
    ): CameraBluetoothCurrInfo = CameraBluetoothCurrInfo(session_id, bluetooth_type, open_type,
            mac_addr, bt_operate_result, unknownFields)

    // Its fields start at the same defaults as the constructor's parameters.
    class CameraBluetoothCurrInfoBuilder :
        Message.Builder<CameraBluetoothCurrInfo, CameraBluetoothCurrInfoBuilder>() {
        @JvmField
        var sessionId: Int = 0
        @JvmField
        var bluetoothType: BluetoothType = BluetoothType.BLUETOOTHTYPE_UNKNOWN
        @JvmField
        var openType: BluetoothOpenType = BluetoothOpenType.OPEN_TYPE_UNKNOWN
        @JvmField
        var macAddr: ByteString = ByteString.EMPTY
        @JvmField
        var btOperateResult: BluetoothOperateResult =
            BluetoothOperateResult.OPERATERESULT_UNKNOWN

        // buildUnknownFields returns what addUnknownFields collected, so unrecognised data
        // survives a trip through newBuilder and build.
        override fun build(): CameraBluetoothCurrInfo = CameraBluetoothCurrInfo(sessionId,
                bluetoothType, openType, macAddr, btOperateResult, buildUnknownFields())
    }

    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<CameraBluetoothCurrInfo> = object :
            ProtoAdapter<CameraBluetoothCurrInfo>(
                FieldEncoding.LENGTH_DELIMITED, 
                CameraBluetoothCurrInfo::class, 
                "type.googleapis.com/insta360.messages.CameraBluetoothCurrInfo", 
                Syntax.PROTO_3, 
                null, 
                "bluetooth_operate.proto"
            ) {
            // Must match the byte count the encode methods write, because the forward ProtoWriter
            // path relies on it for the length prefix when this message is nested. Each condition
            // mirrors a skip condition in encode. Example: session_id = 300 alone costs 1 tag byte
            // plus 2 varint bytes, giving 3 plus the size of the unknown fields.
            override fun encodedSize(value: CameraBluetoothCurrInfo): Int {
                var size = value.unknownFields.size
                if (value.session_id != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(
                        1, value.session_id)
                // An enum is counted only when it differs from its UNKNOWN constant, the value
                // decode starts from.
                if (value.bluetooth_type != BluetoothType.BLUETOOTHTYPE_UNKNOWN)
                    size += BluetoothType.ADAPTER.encodedSizeWithTag(2, value.bluetooth_type)
                if (value.open_type != BluetoothOpenType.OPEN_TYPE_UNKNOWN)
                    size += BluetoothOpenType.ADAPTER.encodedSizeWithTag(3, value.open_type)
                if (value.mac_addr != ByteString.EMPTY)
                    size += ProtoAdapter.BYTES.encodedSizeWithTag(4, value.mac_addr)
                if (value.bt_operate_result != BluetoothOperateResult.OPERATERESULT_UNKNOWN)
                    size += BluetoothOperateResult.ADAPTER.encodedSizeWithTag(5,
                            value.bt_operate_result)
                return size
            }

            // The reverse writer takes the unknown fields first and the fields from last to first.
            override fun encode(writer: ReverseProtoWriter, value: CameraBluetoothCurrInfo) {
                // Written first into the reverse buffer, the unknown fields end up after all known
                // fields in the output, in the same place the forward encode puts them.
                writer.writeBytes(value.unknownFields)
                if (value.bt_operate_result != BluetoothOperateResult.OPERATERESULT_UNKNOWN) {
                    BluetoothOperateResult.ADAPTER.encodeWithTag(writer, 5,
                            value.bt_operate_result)
                }
                if (value.mac_addr != ByteString.EMPTY) {
                    ProtoAdapter.BYTES.encodeWithTag(writer, 4, value.mac_addr)
                }
                if (value.open_type != BluetoothOpenType.OPEN_TYPE_UNKNOWN) {
                    BluetoothOpenType.ADAPTER.encodeWithTag(writer, 3, value.open_type)
                }
                if (value.bluetooth_type != BluetoothType.BLUETOOTHTYPE_UNKNOWN) {
                    BluetoothType.ADAPTER.encodeWithTag(writer, 2, value.bluetooth_type)
                }
                // session_id, tag 1, goes in last here so it comes first in the finished bytes.
                if (value.session_id != 0) {
                    ProtoAdapter.UINT32.encodeWithTag(writer, 1, value.session_id)
                }
            }

            // Writes fields in ascending tag order, skipping the same defaults as encodedSize,
            // then appends the unknown fields.
            override fun encode(writer: ProtoWriter, value: CameraBluetoothCurrInfo) {
                if (value.session_id != 0) {
                    ProtoAdapter.UINT32.encodeWithTag(writer, 1, value.session_id)
                }
                if (value.bluetooth_type != BluetoothType.BLUETOOTHTYPE_UNKNOWN) {
                    BluetoothType.ADAPTER.encodeWithTag(writer, 2, value.bluetooth_type)
                }
                if (value.open_type != BluetoothOpenType.OPEN_TYPE_UNKNOWN) {
                    BluetoothOpenType.ADAPTER.encodeWithTag(writer, 3, value.open_type)
                }
                // An empty mac_addr is not written, and decode gives ByteString.EMPTY back for it
                // either way.
                if (value.mac_addr != ByteString.EMPTY) {
                    ProtoAdapter.BYTES.encodeWithTag(writer, 4, value.mac_addr)
                }
                if (value.bt_operate_result != BluetoothOperateResult.OPERATERESULT_UNKNOWN) {
                    BluetoothOperateResult.ADAPTER.encodeWithTag(writer, 5,
                            value.bt_operate_result)
                }
                writer.writeBytes(value.unknownFields)
            }

            // Every local starts at its field's default, so a field missing from the input keeps
            // that default, and a repeated tag overwrites the earlier value.
            override fun decode(reader: ProtoReader): CameraBluetoothCurrInfo {
                var sessionId = 0
                var bluetoothType: BluetoothType = BluetoothType.BLUETOOTHTYPE_UNKNOWN
                var openType: BluetoothOpenType = BluetoothOpenType.OPEN_TYPE_UNKNOWN
                var macAddr: ByteString = ByteString.EMPTY
                var btOperateResult: BluetoothOperateResult =
                    BluetoothOperateResult.OPERATERESULT_UNKNOWN
                // The token from beginMessage must be handed to endMessageAndGetUnknownFields,
                // which returns the bytes gathered by readUnknownField and addUnknownField for
                // this message.
                val token = reader.beginMessage()
                while (true) {
                    // nextTag returns -1 once this message's bytes are used up, which ends the
                    // loop.
                    val tag = reader.nextTag()
                    when (tag) {
                        -1 -> break
                        // UINT32 is held in an Int, so values above 2147483647 come back as
                        // negative numbers with the same bits, and encode writes those bits back.
                        1 -> sessionId = ProtoAdapter.UINT32.decode(reader)
                        2 -> try {
                            // An enum number with no matching constant throws; the catch stores
                            // the raw number as a varint unknown field under tag 2, so re-encoding
                            // keeps it while bluetoothType keeps its earlier value.
                            bluetoothType= BluetoothType.ADAPTER.decode(reader)
                        } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
                            reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
                        }
                        3 -> try {
                            openType = BluetoothOpenType.ADAPTER.decode(reader)
                        } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
                            reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
                        }
                        // Any other unlisted tag is read and kept as an unknown field by
                        // readUnknownField.
                        4 -> macAddr = ProtoAdapter.BYTES.decode(reader)
                        5 -> try {
                            btOperateResult =
                                    BluetoothOperateResult.ADAPTER.decode(reader)
                        } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
                            reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
                        }
                        else -> reader.readUnknownField(tag)
                    }
                }
                return CameraBluetoothCurrInfo(sessionId, bluetoothType, openType, macAddr,
                        btOperateResult, reader.endMessageAndGetUnknownFields(token))
            }

            // No field is marked for redaction, so only the unknown fields are removed and all
            // five values stay.
            override fun redact(value: CameraBluetoothCurrInfo): CameraBluetoothCurrInfo =
                value.copy(unknownFields = ByteString.EMPTY)
        }

        private const val serialVersionUID: Long = 0L
    }
}
