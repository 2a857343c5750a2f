/*
 * Defines an immutable Wire message for proto3 that carries one float in field 1 plus any
 * unrecognised fields from the bytes it was decoded from. ADAPTER in the companion does the
 * conversion to and from the wire format. Builder and copy each produce a new instance and keep
 * the unknown bytes unless told otherwise. equals, hashCode and the encoders all include those
 * bytes, while toString prints only the float.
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

class ImageToneFilterInfo(
    @field:WireField(tag = 1, adapter = "com.squareup.wire.ProtoAdapter#FLOAT", label = WireField.Label.OMIT_IDENTITY, declaredName = "value", schemaIndex = 0)
    @JvmField
    val value_: Float = 0f,
    unknownFields: ByteString = ByteString.EMPTY
) : Message<ImageToneFilterInfo, ImageToneFilterInfo.Builder>(ADAPTER, unknownFields) {

    /**
     * Copying the unknown bytes into the builder keeps them through a newBuilder and build cycle.
     */
    override fun newBuilder(): Builder = Builder().also {
        it.value_ = value_
        it.addUnknownFields(unknownFields)
    }

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is ImageToneFilterInfo) return false
        if (unknownFields != other.unknownFields) return false
        // This is reached only after the unknown-field bytes are found equal.
        return value_ == other.value_
    }

    override fun hashCode(): Int {
        // Cached in the field inherited from Message; 0 means not computed yet.
        var result = this.hashCode
        if (result == 0) {
            result = unknownFields.hashCode() * 37 + value_.hashCode()
            this.hashCode = result
        }
        return result
    }

    /**
     * Leaving out an argument keeps the current value, so copy() with no arguments gives an equal
     * message.
     */
    fun copy(value_: Float = this.value_, unknownFields: ByteString = this.unknownFields): ImageToneFilterInfo =
        ImageToneFilterInfo(value_, unknownFields)

    class Builder : Message.Builder<ImageToneFilterInfo, Builder>() {
        @JvmField
        var value_: Float = 0f

        override fun build(): ImageToneFilterInfo = ImageToneFilterInfo(value_ = value_, unknownFields = buildUnknownFields())
    }

    override fun toString(): String {
        val result = ArrayList<String>()
        result += "value_=$value_"
        return result.joinToString(separator = ", ", prefix = "ImageToneFilterInfo{", postfix = "}")
    }

    companion object {
        private const val serialVersionUID: Long = 0L

        @JvmField
        val ADAPTER: ProtoAdapter<ImageToneFilterInfo> = object : ProtoAdapter<ImageToneFilterInfo>(
            FieldEncoding.LENGTH_DELIMITED,
            ImageToneFilterInfo::class,
            "type.googleapis.com/insta360.cloud.message.ImageToneFilterInfo",
            Syntax.PROTO_3,
            null,
            "ins_cloud_export_filter.proto"
        ) {
            override fun encodedSize(value: ImageToneFilterInfo): Int {
                var size = value.unknownFields.size
                // Skipping 0f matches the OMIT_IDENTITY label, since decode starts from 0f when
                // field 1 is absent. For a value such as 2f, the size grows by 5: one tag byte and
                // four fixed bytes.
                if (!value.value_.equals(0f)) size += ProtoAdapter.FLOAT.encodedSizeWithTag(1, value.value_)
                return size
            }

            override fun encode(writer: ProtoWriter, value: ImageToneFilterInfo) {
                // The known field is written before the unknown bytes, so unrecognised fields are
                // kept on re-encode.
                if (!value.value_.equals(0f)) ProtoAdapter.FLOAT.encodeWithTag(writer, 1, value.value_)
                writer.writeBytes(value.unknownFields)
            }

            override fun encode(writer: ReverseProtoWriter, value: ImageToneFilterInfo) {
                // ReverseProtoWriter builds its output from the end backwards. The unknown bytes
                // are written first so that in the finished output they sit after field 1.
                writer.writeBytes(value.unknownFields)
                if (!value.value_.equals(0f)) ProtoAdapter.FLOAT.encodeWithTag(writer, 1, value.value_)
            }

            override fun decode(reader: ProtoReader): ImageToneFilterInfo {
                // The token marks this message's bounds, and it must be passed back to
                // endMessageAndGetUnknownFields once reading is done.
                val token = reader.beginMessage()
                var value_ = 0f
                while (true) {
                    // Each field is read in turn until nextTag returns -1 at the end of the
                    // message. Only tag 1 is decoded, and a later tag 1 replaces an earlier one.
                    when (val tag = reader.nextTag()) {
                        -1 -> break
                        1 -> value_ = ProtoAdapter.FLOAT.decode(reader)
                        else -> reader.readUnknownField(tag)
                    }
                }
                // Every tag skipped through readUnknownField is returned here as bytes and stored
                // on the new message. If field 1 was never seen, value_ stays 0f.
                return ImageToneFilterInfo(value_ = value_, unknownFields = reader.endMessageAndGetUnknownFields(token))
            }

            // Keeps the value and drops only the unknown fields.
            override fun redact(value: ImageToneFilterInfo): ImageToneFilterInfo = value.copy(unknownFields = ByteString.EMPTY)
        }
    }
}
