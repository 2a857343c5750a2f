/*
 * Holds a response with an integer return code and an integer bitmap, and converts it to and from
 * protobuf wire bytes through the companion ADAPTER. The constructor, copy and Builder.build all
 * lead to the same immutable instance, and newBuilder turns an instance back into an editable
 * Builder. Encoding writes unknown fields and only those fields that are not 0. Decoding reads
 * tags 1 and 2 into locals before constructing, so the size, forward, reverse and decode paths
 * must stay in agreement on tags and defaults.
 */
package insta360.messages.fc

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
 * A ret_code or bitmap of 0 is omitted from the output, so a receiver sees the default 0 whether
 * the sender set 0 or left the field unset.
 */
class BeaconDataTransferRsp(
    @WireField(
        tag = 1,
        adapter = "com.squareup.wire.ProtoAdapter#INT32",
        label = WireField.Label.OMIT_IDENTITY,
        jsonName = "retCode",
        schemaIndex = 0,
    )
    @JvmField
    val ret_code: kotlin.Int = 0,
    @WireField(
        tag = 2,
        adapter = "com.squareup.wire.ProtoAdapter#INT32",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 1,
    )
    @JvmField
    val bitmap: kotlin.Int = 0,
    unknownFields: ByteString = ByteString.EMPTY,
) : com.squareup.wire.Message<BeaconDataTransferRsp, BeaconDataTransferRsp.Builder>(ADAPTER, unknownFields) {
    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.retCode = ret_code
        builder.bitmap = bitmap
        builder.addUnknownFields(unknownFields)
        return builder
    }

    /**
     * Unknown fields are compared before either int, so two responses with equal ret_code and
     * bitmap differ if only one of them was decoded with extra tags.
     */
    override fun equals(other: Any?): kotlin.Boolean {
        if (other === this) return true
        if (other !is BeaconDataTransferRsp) return false
        if (unknownFields != other.unknownFields) return false
        if (ret_code != other.ret_code) return false
        if (bitmap != other.bitmap) return false
        return true
    }

    /**
     * Combines unknown fields, ret_code and bitmap with multiplier 37 and stores the result in the
     * base class field, which uses 0 as its not-yet-computed marker.
     */
    override fun hashCode(): kotlin.Int {
        var result = super.hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + ret_code.hashCode()
            result = result * 37 + bitmap.hashCode()
            super.hashCode = result
        }
        return result
    }

    override fun toString(): String =
        buildList {
            add("ret_code=$ret_code")
            add("bitmap=$bitmap")
        }.joinToString(prefix = "BeaconDataTransferRsp{", separator = ", ", postfix = "}")

    fun copy(
        ret_code: kotlin.Int = this.ret_code,
        bitmap: kotlin.Int = this.bitmap,
        unknownFields: ByteString = this.unknownFields,
    ): BeaconDataTransferRsp = BeaconDataTransferRsp(ret_code, bitmap, unknownFields)

    public class Builder : com.squareup.wire.Message.Builder<BeaconDataTransferRsp, Builder>() {
        public var retCode: kotlin.Int = 0

        public var bitmap: kotlin.Int = 0

        override fun build(): BeaconDataTransferRsp =
            BeaconDataTransferRsp(
                ret_code = retCode,
                bitmap = bitmap,
                unknownFields = buildUnknownFields(),
            )
    }

    public companion object {
        private const val serialVersionUID = 0L

        @JvmField
        public val ADAPTER: com.squareup.wire.ProtoAdapter<BeaconDataTransferRsp> =
            object : com.squareup.wire.ProtoAdapter<BeaconDataTransferRsp>(
                FieldEncoding.LENGTH_DELIMITED,
                Reflection.getOrCreateKotlinClass(BeaconDataTransferRsp::class.java),
                "type.googleapis.com/insta360.messages.fc.BeaconDataTransferRsp",
                Syntax.PROTO_3,
                null,
                "ota.proto"
            ) {
                // Must agree with encode. For example, ret_code 0 and bitmap 7 add only tag 2,
                // which is one key byte plus one varint byte, for 2 bytes. A negative bitmap is
                // sign-extended into a 10-byte varint, giving 11 bytes with the key.
                override fun encodedSize(`value`: BeaconDataTransferRsp): kotlin.Int {
                    var size = value.unknownFields.size
                    if (value.ret_code != 0) size += ProtoAdapter.INT32.encodedSizeWithTag(1, value.ret_code)
                    if (value.bitmap != 0) size += ProtoAdapter.INT32.encodedSizeWithTag(2, value.bitmap)
                    return size
                }

                override fun encode(writer: ProtoWriter, `value`: BeaconDataTransferRsp) {
                    if (value.ret_code != 0) ProtoAdapter.INT32.encodeWithTag(writer, 1, value.ret_code)
                    if (value.bitmap != 0) ProtoAdapter.INT32.encodeWithTag(writer, 2, value.bitmap)
                    writer.writeBytes(value.unknownFields)
                }

                // Fields are written in descending tag order after the unknown bytes because this
                // writer builds output from the end backwards.
                override fun encode(writer: ReverseProtoWriter, `value`: BeaconDataTransferRsp) {
                    writer.writeBytes(value.unknownFields)
                    if (value.bitmap != 0) ProtoAdapter.INT32.encodeWithTag(writer, 2, value.bitmap)
                    if (value.ret_code != 0) ProtoAdapter.INT32.encodeWithTag(writer, 1, value.ret_code)
                }

                override fun decode(reader: ProtoReader): BeaconDataTransferRsp {
                    var retCode: kotlin.Int = 0
                    var bitmap: kotlin.Int = 0
                    // forEachTag runs the lambda once per field read and returns the bytes of
                    // every unhandled tag. A duplicate tag 1 or 2 keeps its last value.
                    val unknownFields = reader.forEachTag { tag ->
                        when (tag) {
                            1 -> retCode = ProtoAdapter.INT32.decode(reader)
                            2 -> bitmap = ProtoAdapter.INT32.decode(reader)
                            else -> reader.readUnknownField(tag)
                        }
                    }
                    return BeaconDataTransferRsp(
                        ret_code = retCode,
                        bitmap = bitmap,
                        unknownFields = unknownFields,
                    )
                }

                // Redaction only clears the unknown fields, since neither ret_code nor bitmap is
                // marked redacted.
                override fun redact(`value`: BeaconDataTransferRsp): BeaconDataTransferRsp = value.copy(
                    unknownFields = okio.ByteString.EMPTY
                )
            }
    }
}
