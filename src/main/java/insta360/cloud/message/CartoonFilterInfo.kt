/*
 * Defines an immutable proto3 message holding a width and a height, each an unsigned 32-bit value,
 * with a Wire adapter that converts it to and from bytes. Zero is treated as the unset value: the
 * adapter leaves zero fields out of the encoding, and decoding gives 0 for any field that is
 * missing. Unrecognized tags are kept as unknown-field bytes and written back on encode. The
 * builder, copy and newBuilder pass the same two values and the unknown fields between instances.
 */
package insta360.cloud.message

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
 * OMIT_IDENTITY means a value of 0 is not serialized; UINT32 values are held in a signed Int, so
 * values above Int.MAX_VALUE appear here as negative numbers.
 */
class CartoonFilterInfo(@field:WireField(
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 0,
        tag = 1,
        adapter = "com.squareup.wire.ProtoAdapter#UINT32")
 @JvmField
 val width: Int = 0, @field:WireField(
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 1,
        tag = 2,
        adapter = "com.squareup.wire.ProtoAdapter#UINT32")
 @JvmField
 val height: Int = 0, unknownFields: ByteString = ByteString.EMPTY) : Message<CartoonFilterInfo, CartoonFilterInfo.Builder>(ADAPTER, unknownFields) {
    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<CartoonFilterInfo> = object : ProtoAdapter<CartoonFilterInfo>(FieldEncoding.LENGTH_DELIMITED, CartoonFilterInfo::class, "type.googleapis.com/insta360.cloud.message.CartoonFilterInfo", Syntax.PROTO_3, null, "ins_cloud_export_filter.proto"){
            override fun encodedSize(value: CartoonFilterInfo): Int {
                // For width = 0 and height = 5, only height counts: 1 key byte plus 1 varint byte,
                // adding 2 to the unknown-field size.
                var size = value.unknownFields.size
                var i = value.width
                if (i != 0) {
                    size += ProtoAdapter.UINT32.encodedSizeWithTag(1, i)
                }
                i = value.height
                if (i != 0) {
                    size += ProtoAdapter.UINT32.encodedSizeWithTag(2, i)
                }
                return size
            }

            override fun encode(writer: ProtoWriter, value: CartoonFilterInfo) {
                var i = value.width
                if (i != 0) {
                    ProtoAdapter.UINT32.encodeWithTag(writer, 1, i)
                }
                i = value.height
                if (i != 0) {
                    ProtoAdapter.UINT32.encodeWithTag(writer, 2, i)
                }
                writer.writeBytes(value.unknownFields)
            }

            // The reverse writer takes unknown fields first, then the fields in descending tag order.
            override fun encode(writer: ReverseProtoWriter, value: CartoonFilterInfo) {
                // Writing unknown fields first makes them come last once the reverse writer's
                // output is read forward, matching the forward encode.
                writer.writeBytes(value.unknownFields)
                val i = value.height
                if (i != 0) {
                    ProtoAdapter.UINT32.encodeWithTag(writer, 2, i)
                }
                val i2 = value.width
                if (i2 != 0) {
                    ProtoAdapter.UINT32.encodeWithTag(writer, 1, i2)
                }
            }

            override fun decode(reader: ProtoReader): CartoonFilterInfo {
                // Starting at 0 means a missing field and an explicit 0 decode the same way, which
                // matches how encode omits zeros.
                var height = 0
                var width = 0
                val token = reader.beginMessage()
                while (true) {
                    val tag = reader.nextTag()
                    if (tag == -1) {
                        break
                    }
                    when (tag) {
                        1 -> width = ProtoAdapter.UINT32.decode(reader)
                        2 -> height = ProtoAdapter.UINT32.decode(reader)
                        else -> reader.readUnknownField(tag)
                    }
                }
                return CartoonFilterInfo(
                        width = width,
                        height = height,
                        unknownFields = reader.endMessageAndGetUnknownFields(token)
                )
            }

            // Only unknown fields are cleared; width and height are kept as they are.
            override fun redact(value: CartoonFilterInfo): CartoonFilterInfo = value.copy(unknownFields = ByteString.EMPTY)
        }

        private const val serialVersionUID: Long = 0L
    }

    fun copy(width: Int = this.width, height: Int = this.height, unknownFields: ByteString = this.unknownFields): CartoonFilterInfo {
        return CartoonFilterInfo(width, height, unknownFields)
    }

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is CartoonFilterInfo) return false
        val info = other
        if (unknownFields != info.unknownFields) {
            return false
        }
        if (width != info.width) {
            return false
        }
        if (height != info.height) {
            return false
        }
        return true
    }

    override fun hashCode(): Int {
        // The hash is cached in the inherited field and recomputed whenever the stored value is 0.
        var result = hashCode
        if (result == 0) {
            result = unknownFields.hashCode() * 37
            result = (result + width.hashCode()) * 37
            result += height.hashCode()
            hashCode = result
        }
        return result
    }

    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.width = width
        builder.height = height
        builder.addUnknownFields(unknownFields)
        return builder
    }

    /**
     * Unlike the optional-field messages, both values are always printed, even when they are 0.
     */
    override fun toString(): String {
        val arrayList = ArrayList<String>()
        arrayList.add("width=$width")
        arrayList.add("height=$height")
        return arrayList.joinToString(", ", "CartoonFilterInfo{", "}")
    }

    class Builder : Message.Builder<CartoonFilterInfo, Builder>() {
        @JvmField
        var width: Int = 0

        @JvmField
        var height: Int = 0

        /**
         * Unset builder fields give 0, which encode then omits.
         */
        override fun build(): CartoonFilterInfo {
            return CartoonFilterInfo(width, height, buildUnknownFields())
        }
    }

}
