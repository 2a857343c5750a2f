/*
 * Holds five float settings (whiten, smooth, face, eye and nose) as a proto3 message and moves
 * them to and from protobuf bytes with the Wire library. The companion ADAPTER handles size,
 * encoding in both writer directions, decoding and redaction, while the Message base class uses it
 * for serialization. newBuilder and Builder.build copy the five values and the unknown fields
 * between the immutable message and its mutable builder. A value of exactly 0.0F is treated as
 * absent and not written, so decoding returns 0.0F for it. Tags other than 1 to 5 are kept as raw
 * unknown bytes.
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

class MeisheBeautyFilterInfo(

    @field:WireField(tag = 1, adapter = "com.squareup.wire.ProtoAdapter#FLOAT", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 0)
    @JvmField
    val whiten: Float = 0.0F,

    @field:WireField(tag = 2, adapter = "com.squareup.wire.ProtoAdapter#FLOAT", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 1)
    @JvmField
    val smooth: Float = 0.0F,

    @field:WireField(tag = 3, adapter = "com.squareup.wire.ProtoAdapter#FLOAT", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 2)
    @JvmField
    val face: Float = 0.0F,

    @field:WireField(tag = 4, adapter = "com.squareup.wire.ProtoAdapter#FLOAT", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 3)
    @JvmField
    val eye: Float = 0.0F,

    @field:WireField(tag = 5, adapter = "com.squareup.wire.ProtoAdapter#FLOAT", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 4)
    @JvmField
    val nose: Float = 0.0F,

    unknownFields: ByteString = ByteString.EMPTY
) : Message<MeisheBeautyFilterInfo, MeisheBeautyFilterInfo.Builder>(ADAPTER, unknownFields) {

    /**
     * This gives a mutable copy, so editing the builder does not change this message, and build()
     * makes a new instance that keeps the same unknown fields.
     */
    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.whiten = whiten
        builder.smooth = smooth
        builder.face = face
        builder.eye = eye
        builder.nose = nose
        builder.addUnknownFields(unknownFields)
        return builder
    }

    /**
     * Unknown fields count toward equality, so two messages with the same five floats but
     * different extra bytes are not equal.
     */
    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is MeisheBeautyFilterInfo) return false
        if (unknownFields != other.unknownFields) return false
        if (whiten != other.whiten) return false
        if (smooth != other.smooth) return false
        if (face != other.face) return false
        if (eye != other.eye) return false
        if (nose != other.nose) return false
        return true
    }

    /**
     * Each field is mixed into the running value with factor 37 in declaration order, and the
     * result is cached in the base class's hashCode field. A result of zero is not cached and gets
     * recomputed on the next call.
     */
    override fun hashCode(): Int {
        var result = hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + whiten.hashCode()
            result = result * 37 + smooth.hashCode()
            result = result * 37 + face.hashCode()
            result = result * 37 + eye.hashCode()
            result = result * 37 + nose.hashCode()
            hashCode = result
        }
        return result
    }

    /**
     * Unknown fields are left out, so two unequal messages can print the same text.
     */
    override fun toString(): String {
        val result = mutableListOf<String>()
        result += "whiten=$whiten"
        result += "smooth=$smooth"
        result += "face=$face"
        result += "eye=$eye"
        result += "nose=$nose"
        return result.joinToString(prefix = "MeisheBeautyFilterInfo{", separator = ", ", postfix = "}")
    }

    fun copy(
        whiten: Float = this.whiten,
        smooth: Float = this.smooth,
        face: Float = this.face,
        eye: Float = this.eye,
        nose: Float = this.nose,
        unknownFields: ByteString = this.unknownFields
    ): MeisheBeautyFilterInfo = MeisheBeautyFilterInfo(whiten, smooth, face, eye, nose, unknownFields)

    /**
     * Every field starts at 0.0F, so a field that is never set is built as its default and is not
     * encoded.
     */
    class Builder : Message.Builder<MeisheBeautyFilterInfo, Builder>() {
        @JvmField
        var whiten: Float = 0.0F

        @JvmField
        var smooth: Float = 0.0F

        @JvmField
        var face: Float = 0.0F

        @JvmField
        var eye: Float = 0.0F

        @JvmField
        var nose: Float = 0.0F

        // buildUnknownFields returns whatever unknown bytes were added, such as those copied in by
        // newBuilder.
        override fun build(): MeisheBeautyFilterInfo {
            return MeisheBeautyFilterInfo(
                whiten,
                smooth,
                face,
                eye,
                nose,
                buildUnknownFields()
            )
        }
    }

    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<MeisheBeautyFilterInfo> = object : ProtoAdapter<MeisheBeautyFilterInfo>(
            FieldEncoding.LENGTH_DELIMITED,
            MeisheBeautyFilterInfo::class,
            "type.googleapis.com/insta360.cloud.message.MeisheBeautyFilterInfo",
            Syntax.PROTO_3,
            null,
            "ins_cloud_export_filter.proto"
        ) {
            // Each float that is present costs 1 tag byte + 4 bytes. With smooth at 0.0F and the
            // other four non-zero, the result is 4 × 5 = 20 plus the unknown bytes. This must stay
            // in step with both encode methods.
            override fun encodedSize(value: MeisheBeautyFilterInfo): Int {
                var size = value.unknownFields.size
                // Float.equals separates -0.0F from 0.0F, so -0.0F is counted and written while
                // 0.0F is skipped.
                size += if (!value.whiten.equals(0.0F)) ProtoAdapter.FLOAT.encodedSizeWithTag(1, value.whiten) else 0
                size += if (!value.smooth.equals(0.0F)) ProtoAdapter.FLOAT.encodedSizeWithTag(2, value.smooth) else 0
                size += if (!value.face.equals(0.0F)) ProtoAdapter.FLOAT.encodedSizeWithTag(3, value.face) else 0
                size += if (!value.eye.equals(0.0F)) ProtoAdapter.FLOAT.encodedSizeWithTag(4, value.eye) else 0
                size += if (!value.nose.equals(0.0F)) ProtoAdapter.FLOAT.encodedSizeWithTag(5, value.nose) else 0
                return size
            }

            // Tags are written in ascending order from 1 to 5, followed by any unknown bytes
            // unchanged.
            override fun encode(writer: ProtoWriter, value: MeisheBeautyFilterInfo) {
                if (!value.whiten.equals(0.0F)) ProtoAdapter.FLOAT.encodeWithTag(writer, 1, value.whiten)
                if (!value.smooth.equals(0.0F)) ProtoAdapter.FLOAT.encodeWithTag(writer, 2, value.smooth)
                if (!value.face.equals(0.0F)) ProtoAdapter.FLOAT.encodeWithTag(writer, 3, value.face)
                if (!value.eye.equals(0.0F)) ProtoAdapter.FLOAT.encodeWithTag(writer, 4, value.eye)
                if (!value.nose.equals(0.0F)) ProtoAdapter.FLOAT.encodeWithTag(writer, 5, value.nose)
                writer.writeBytes(value.unknownFields)
            }

            // The reverse writer prepends, so writing the unknown bytes first and then tags 5 down
            // to 1 yields the same byte order as the forward encode.
            override fun encode(writer: ReverseProtoWriter, value: MeisheBeautyFilterInfo) {
                writer.writeBytes(value.unknownFields)
                if (!value.nose.equals(0.0F)) ProtoAdapter.FLOAT.encodeWithTag(writer, 5, value.nose)
                if (!value.eye.equals(0.0F)) ProtoAdapter.FLOAT.encodeWithTag(writer, 4, value.eye)
                if (!value.face.equals(0.0F)) ProtoAdapter.FLOAT.encodeWithTag(writer, 3, value.face)
                if (!value.smooth.equals(0.0F)) ProtoAdapter.FLOAT.encodeWithTag(writer, 2, value.smooth)
                if (!value.whiten.equals(0.0F)) ProtoAdapter.FLOAT.encodeWithTag(writer, 1, value.whiten)
            }

            override fun decode(reader: ProtoReader): MeisheBeautyFilterInfo {
                var whiten = 0.0F
                var smooth = 0.0F
                var face = 0.0F
                var eye = 0.0F
                var nose = 0.0F
                // forEachTag loops until the message ends and returns the skipped unknown fields
                // as bytes. A repeated tag is overwritten by its later value, and a missing one
                // keeps 0.0F.
                val unknownFields = reader.forEachTag { tag ->
                    when (tag) {
                        1 -> whiten = ProtoAdapter.FLOAT.decode(reader)
                        2 -> smooth = ProtoAdapter.FLOAT.decode(reader)
                        3 -> face = ProtoAdapter.FLOAT.decode(reader)
                        4 -> eye = ProtoAdapter.FLOAT.decode(reader)
                        5 -> nose = ProtoAdapter.FLOAT.decode(reader)
                        else -> reader.readUnknownField(tag)
                    }
                }
                return MeisheBeautyFilterInfo(
                    whiten,
                    smooth,
                    face,
                    eye,
                    nose,
                    unknownFields
                )
            }

            // Only unknown fields are cleared; the five floats pass through unchanged.
            override fun redact(value: MeisheBeautyFilterInfo): MeisheBeautyFilterInfo {
                return value.copy(
                    unknownFields = ByteString.EMPTY
                )
            }
        }

        /**
         * This is a fixed serialization id for Java serialization of the message.
         */
        private const val serialVersionUID: Long = 0L
    }
}
