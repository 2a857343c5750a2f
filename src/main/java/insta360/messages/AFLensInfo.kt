/*
 * Holds a proto3 message with two int32 ranges, near and far, plus the bytes of any fields with
 * other tags, and the Wire adapter that sizes, encodes, decodes and redacts it. Values are set
 * through the constructor, copy or the nested Builder and do not change afterwards. A range of 0
 * is never written, so after decoding, an absent field and an explicit 0 look the same.
 * Unknown-field bytes pass through decode, newBuilder, copy and encode, so they survive a round
 * trip.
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

class AFLensInfo(
        @field:WireField(
                jsonName = "rangeNear",
                tag = 1,
                adapter = "com.squareup.wire.ProtoAdapter#INT32",
                label = WireField.Label.OMIT_IDENTITY,
                schemaIndex = 0
        )
        @JvmField
        val range_near: Int = 0,

        @field:WireField(
                jsonName = "rangeFar",
                tag = 2,
                adapter = "com.squareup.wire.ProtoAdapter#INT32",
                label = WireField.Label.OMIT_IDENTITY,
                schemaIndex = 1
        )
        @JvmField
        val range_far: Int = 0,

        unknownFields: ByteString = ByteString.EMPTY
) : Message<AFLensInfo, AFLensInfo.Builder>(ADAPTER, unknownFields) {

    /**
     * Copies both ranges and the unknown bytes into a fresh Builder, so calling build() on it
     * yields an equal message.
     */
    override fun newBuilder(): Builder = Builder().also {
        it.rangeNear = range_near
        it.rangeFar = range_far
        it.addUnknownFields(unknownFields)
    }

    fun copy(
            rangeNear: Int = this.range_near,
            rangeFar: Int = this.range_far,
            unknownFields: ByteString = this.unknownFields
    ): AFLensInfo = AFLensInfo(
        rangeNear,
        rangeFar,
        unknownFields
    )

    /**
     * Unknown bytes count, so two messages with the same ranges but different unrecognised fields
     * are unequal.
     */
    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is AFLensInfo) return false
        if (unknownFields != other.unknownFields) return false
        if (range_near != other.range_near) return false
        if (range_far != other.range_far) return false
        return true
    }

    /**
     * The hash is cached in the base class field, with 0 meaning not yet computed, so a hash that
     * itself works out to 0 is recomputed on each call. It mixes the same three parts that equals
     * compares, using multiplier 37.
     */
    override fun hashCode(): Int {
        var result = super.hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + range_near.hashCode()
            result = result * 37 + range_far.hashCode()
            super.hashCode = result
        }
        return result
    }

    override fun toString(): String {
        val result = mutableListOf<String>()
        result += """range_near=$range_near"""
        result += """range_far=$range_far"""
        return result.joinToString(prefix = "AFLensInfo{", separator = ", ", postfix = "}")
    }

    class Builder : Message.Builder<AFLensInfo, Builder>() {
        @JvmField
        var rangeNear: Int = 0

        @JvmField
        var rangeFar: Int = 0

        public override fun build(): AFLensInfo = AFLensInfo(
                rangeNear,
                rangeFar,
                buildUnknownFields()
        )
    }

    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<AFLensInfo> = object : ProtoAdapter<AFLensInfo>(
                FieldEncoding.LENGTH_DELIMITED,
                AFLensInfo::class,
                "type.googleapis.com/insta360.messages.AFLensInfo",
                Syntax.PROTO_3,
                null,
                "af_lens_info.proto"
        ) {
            // Must match encode byte for byte. For example, range_near = 5 and range_far = 300
            // give 2 bytes for tag 1 (key plus a one-byte varint) and 3 bytes for tag 2 (key plus
            // a two-byte varint), 5 in all. A negative value such as -1 needs a 10-byte varint
            // plus its key.
            override fun encodedSize(value: AFLensInfo): Int {
                var size = value.unknownFields.size
                if (value.range_near != 0) size += ProtoAdapter.INT32.encodedSizeWithTag(1,
                        value.range_near)
                if (value.range_far != 0) size += ProtoAdapter.INT32.encodedSizeWithTag(2,
                        value.range_far)
                return size
            }

            override fun encode(writer: ProtoWriter, value: AFLensInfo) {
                if (value.range_near != 0) ProtoAdapter.INT32.encodeWithTag(writer, 1,
                        value.range_near)
                if (value.range_far != 0) ProtoAdapter.INT32.encodeWithTag(writer, 2, value.range_far)
                writer.writeBytes(value.unknownFields)
            }

            // The reverse writer fills its buffer from the end, so writing unknown bytes, then tag
            // 2, then tag 1 produces the same byte order as the forward encode.
            override fun encode(writer: ReverseProtoWriter, value: AFLensInfo) {
                writer.writeBytes(value.unknownFields)
                if (value.range_far != 0) ProtoAdapter.INT32.encodeWithTag(writer, 2,
                        value.range_far)
                if (value.range_near != 0) ProtoAdapter.INT32.encodeWithTag(writer, 1,
                        value.range_near)
            }

            override fun decode(reader: ProtoReader): AFLensInfo {
                var rangeNear: Int = 0
                var rangeFar: Int = 0
                // Tags other than 1 and 2 are kept by readUnknownField and returned by forEachTag.
                // A missing tag leaves its range at 0, and a repeated tag keeps the last value
                // read.
                val unknownFields = reader.forEachTag { tag ->
                    when (tag) {
                        1 -> rangeNear = ProtoAdapter.INT32.decode(reader)
                        2 -> rangeFar = ProtoAdapter.INT32.decode(reader)
                        else -> reader.readUnknownField(tag)
                    }
                }
                return AFLensInfo(
                        range_near = rangeNear,
                        range_far = rangeFar,
                        unknownFields = unknownFields
                )
            }

            // Both ranges are kept as they are; only the unknown bytes are dropped.
            override fun redact(value: AFLensInfo): AFLensInfo = value.copy(
                    unknownFields = ByteString.EMPTY
            )
        }

        private const val serialVersionUID: Long = 0L
    }
}
