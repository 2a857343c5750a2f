/*
 * Holds one proto3 int32 setting, detectGapFrames, as an immutable Wire message, and the companion
 * ADAPTER turns it into protobuf bytes and back. A value can be made through the constructor,
 * through copy, or through Builder, whose build call collects any unknown fields it was given;
 * newBuilder goes the other way. The adapter writes field 1 only when it is non-zero, so a default
 * instance encodes to nothing but its unknown fields, and decode gives 0 back when the tag is
 * absent. Unknown fields met while decoding are kept and written again on encode, and redact
 * removes them.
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

class NumberPlateFilterInfo (
    @WireField(
        adapter = "com.squareup.wire.ProtoAdapter#INT32",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 0,
        tag = 1
    )
    @JvmField
    val detectGapFrames: Int = 0,
    unknownFields: ByteString = ByteString.EMPTY
) : Message<NumberPlateFilterInfo, NumberPlateFilterInfo.Builder>(ADAPTER, unknownFields) {
    /**
     * Both the value and the kept unknown field bytes are carried over, so build on an untouched
     * builder gives a message equal to this one.
     */
    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.detectGapFrames = detectGapFrames
        builder.addUnknownFields(unknownFields)
        return builder
    }

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is NumberPlateFilterInfo) return false
        // Unknown fields count toward equality, so two messages with the same detectGapFrames but
        // different unread bytes are not equal.
        return unknownFields == other.unknownFields
                && detectGapFrames == other.detectGapFrames
    }

    override fun hashCode(): Int {
        // The hash is cached in the base class field, and 0 means not yet computed, so a message
        // whose hash really is 0 is worked out again on every call, with the same result.
        var result = super.hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + detectGapFrames.hashCode()
            super.hashCode = result
        }
        return result
    }

    override fun toString(): String {
        val result = mutableListOf<String>()
        // detectGapFrames is printed even when it is 0, and unknown fields are never printed.
        result += """detectGapFrames=$detectGapFrames"""
        return result.joinToString(prefix = "NumberPlateFilterInfo{", separator = ", ", postfix = "}")
    }

    fun copy(
        detectGapFrames: Int = this.detectGapFrames,
        unknownFields: ByteString = this.unknownFields
    ): NumberPlateFilterInfo = NumberPlateFilterInfo(detectGapFrames, unknownFields)

    class Builder : Message.Builder<NumberPlateFilterInfo, Builder>() {
        @JvmField
        var detectGapFrames: Int = 0

        override fun build(): NumberPlateFilterInfo = NumberPlateFilterInfo(
            detectGapFrames = detectGapFrames,
            unknownFields = buildUnknownFields()
        )
    }

    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<NumberPlateFilterInfo> = object : ProtoAdapter<NumberPlateFilterInfo>(
            FieldEncoding.LENGTH_DELIMITED,
            NumberPlateFilterInfo::class,
            "type.googleapis.com/insta360.cloud.message.NumberPlateFilterInfo",
            Syntax.PROTO_3,
            null,
            "ins_cloud_export_filter.proto"
        ) {
            override fun encode(writer: ProtoWriter, value: NumberPlateFilterInfo) {
                // A zero value is skipped because proto3 decoding yields 0 for a missing field
                // anyway; for example, 5 is written as two bytes, the tag byte 0x08 for field 1 as
                // a varint and then 0x05.
                if (value.detectGapFrames != 0) ProtoAdapter.INT32.encodeWithTag(writer, 1, value.detectGapFrames)
                writer.writeBytes(value.unknownFields)
            }

            // The reverse writer takes the unknown fields first and the fields from last to first.
            override fun encode(writer: ReverseProtoWriter, value: NumberPlateFilterInfo) {
                writer.writeBytes(value.unknownFields)
                if (value.detectGapFrames != 0) ProtoAdapter.INT32.encodeWithTag(writer, 1, value.detectGapFrames)
            }

            override fun encodedSize(value: NumberPlateFilterInfo): Int {
                var size = value.unknownFields.size
                // This must agree byte for byte with both encode methods, since a length prefix
                // for this message is taken from it; value 5 adds 2 bytes and value 0 adds none.
                if (value.detectGapFrames != 0) size += ProtoAdapter.INT32.encodedSizeWithTag(1, value.detectGapFrames)
                return size
            }

            override fun decode(reader: ProtoReader): NumberPlateFilterInfo {
                // Starting at the proto3 default lets an absent tag decode as 0, and if tag 1
                // appears more than once the last value wins.
                var detectGapFrames: Int = 0
                val token = reader.beginMessage()
                while (true) {
                    val fieldNumber = reader.nextTag()
                    if (fieldNumber == -1) break
                    // Any other tag is read into the reader's unknown-field buffer rather than
                    // thrown away, so it can be written again later.
                    when (fieldNumber) {
                        1 -> detectGapFrames = ProtoAdapter.INT32.decode(reader)
                        else -> reader.readUnknownField(fieldNumber)
                    }
                }
                // The token from beginMessage has to be passed back here to close this message's
                // read and get the collected unknown fields.
                val unknownFields = reader.endMessageAndGetUnknownFields(token)
                return NumberPlateFilterInfo(
                    detectGapFrames = detectGapFrames,
                    unknownFields = unknownFields
                )
            }

            // detectGapFrames is kept as it is; only the unknown field bytes are cleared.
            override fun redact(value: NumberPlateFilterInfo): NumberPlateFilterInfo = value.copy(
                unknownFields = ByteString.EMPTY
            )
        }

        private const val serialVersionUID: Long = 0L
    }
}
