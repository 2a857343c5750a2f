/*
 * Holds a width and height pair as a proto3 message and converts it to and from the protobuf wire
 * format through the ADAPTER in its companion. Encoding skips any field equal to zero, so a zero
 * width or height is written as absent and decodes back to zero. Fields with tags other than 1 and
 * 2 are kept as unknown-field bytes and are emitted again when the message is encoded. Both
 * newBuilder and copy carry those bytes into new instances, while redact clears them.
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

class AspectRatio(
    @WireField(tag = 1, adapter = "com.squareup.wire.ProtoAdapter#INT32", schemaIndex = 0, label = WireField.Label.OMIT_IDENTITY)
    @JvmField
    var width: Int = 0,
    @WireField(tag = 2, adapter = "com.squareup.wire.ProtoAdapter#INT32", schemaIndex = 1, label = WireField.Label.OMIT_IDENTITY)
    @JvmField
    var height: Int = 0,
    unknownFields: ByteString = ByteString.EMPTY,
) : Message<AspectRatio, AspectRatio.Builder>(ADAPTER, unknownFields) {

    /**
     * Copies the unknown-field bytes too, so a message rebuilt from this builder encodes with the
     * same extra fields as the original.
     */
    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.width = width
        builder.height = height
        builder.addUnknownFields(unknownFields)
        return builder
    }

    override fun equals(other: Any?): Boolean {
        if (other === this) {
            return true
        }
        if (other !is AspectRatio) {
            return false
        }
        // Unknown-field bytes are part of equality, so two ratios with equal width and height but
        // different extra fields are not equal.
        if (unknownFields != other.unknownFields) {
            return false
        }
        if (!(width == other.width)) {
            return false
        }
        if (!(height == other.height)) {
            return false
        }

        return true
    }

    override fun hashCode(): Int {
        // The hash is recomputed on every call, so changing width or height afterwards is
        // reflected in the result.
        var result = 0
        if (result == 0) {
            result = unknownFields.hashCode()

            result = result * 37 + width.hashCode()

            result = result * 37 + height.hashCode()

            // Stores the result in the hashCode property inherited from Message, as well as
            // returning it.
            hashCode = result
        }

        return result
    }

    override fun toString(): String {
        val result = mutableListOf<String>()
        result += """width=$width"""
        result += """height=$height"""
        // For width 16 and height 9 this returns AspectRatio{width=16, height=9}.
        return result.joinToString(separator = ", ", prefix = "AspectRatio{", postfix = "}")
    }

    fun copy(
        width: Int = this.width,
        height: Int = this.height,
        unknownFields: ByteString = this.unknownFields,
    ): AspectRatio = AspectRatio(width, height, unknownFields)


    @Suppress("DEPRECATION")
    class Builder : Message.Builder<AspectRatio, Builder>() {
        @JvmField
        var width: Int = 0

        @JvmField
        var height: Int = 0

        // Fields never set stay at zero, and buildUnknownFields supplies any extra bytes added,
        // for example by newBuilder.
        override fun build() = AspectRatio(
            width = width,
            height = height,
            unknownFields = buildUnknownFields()
        )
    }


    companion object {
        private const val serialVersionUID: Long = 0L

        @JvmField
        val ADAPTER: ProtoAdapter<AspectRatio> = object :
            ProtoAdapter<AspectRatio>(
                FieldEncoding.LENGTH_DELIMITED,
                AspectRatio::class,
                "type.googleapis.com/insta360.cloud.message.AspectRatio",
                Syntax.PROTO_3,
                null,
                "ins_player_edit_data.proto"
            ) {
            // Must agree with encode, counting the unknown bytes plus each nonzero field with its
            // tag; for width 16 and height 0 only tag 1 counts, one tag byte and one varint byte,
            // adding 2.
            override fun encodedSize(value: AspectRatio): Int {
                var size = value.unknownFields.size
                if (value.width != 0) size += ProtoAdapter.INT32.encodedSizeWithTag(1,
                    value.width)
                if (value.height != 0) size += ProtoAdapter.INT32.encodedSizeWithTag(2,
                    value.height)
                return size
            }

            override fun encode(writer: ProtoWriter, value: AspectRatio) {
                if (value.width != 0) ProtoAdapter.INT32.encodeWithTag(writer, 1, value.width)
                if (value.height != 0) ProtoAdapter.INT32.encodeWithTag(writer, 2, value.height)
                writer.writeBytes(value.unknownFields)
            }

            // The reverse writer needs the fields in reverse order.
            override fun encode(writer: ReverseProtoWriter, value: AspectRatio) {
                writer.writeBytes(value.unknownFields)
                if (value.height != 0) ProtoAdapter.INT32.encodeWithTag(writer, 2, value.height)
                if (value.width != 0) ProtoAdapter.INT32.encodeWithTag(writer, 1, value.width)
            }

            override fun decode(reader: ProtoReader): AspectRatio {
                var width: Int = 0
                var height: Int = 0
                // The token from beginMessage is passed to endMessageAndGetUnknownFields below,
                // which returns the unknown fields gathered by readUnknownField in between.
                val unknownFields = reader.beginMessage()
                while (true) {
                    when (val tag = reader.nextTag()) {
                        -1 -> break
                        // A repeated tag overwrites the earlier value, so the last occurrence
                        // wins.
                        1 -> width = ProtoAdapter.INT32.decode(reader)
                        2 -> height = ProtoAdapter.INT32.decode(reader)
                        else -> reader.readUnknownField(tag)
                    }
                }
                return AspectRatio(
                    width = width,
                    height = height,
                    unknownFields = reader.endMessageAndGetUnknownFields(unknownFields)
                )
            }

            // Width and height are kept as they are, and only the unknown-field bytes are dropped.
            override fun redact(value: AspectRatio): AspectRatio = value.copy(
                unknownFields = ByteString.EMPTY
            )
        }
    }
}
