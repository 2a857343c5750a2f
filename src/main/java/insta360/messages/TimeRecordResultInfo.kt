/*
 * Holds a proto3 message with three unsigned 32-bit fields, mode, timeStamp and resultCode, and
 * reads and writes it as protobuf bytes through the Wire library. The companion ADAPTER sizes,
 * encodes and decodes instances. On output it skips any field equal to 0, and it keeps bytes under
 * unrecognized tags in unknownFields. Builder, newBuilder and copy each derive a changed instance
 * from an immutable one.
 */
package insta360.messages

import com.squareup.wire.Message
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.WireField
import com.squareup.wire.FieldEncoding
import com.squareup.wire.ProtoReader
import com.squareup.wire.Syntax
import okio.ByteString

/**
 * Tags 1 to 3 follow the property order. Under OMIT_IDENTITY a 0 is never written, so a decoded 0
 * cannot be told apart from a field that was missing.
 */
class TimeRecordResultInfo(
    @WireField(
        tag = 1,
        adapter = "com.squareup.wire.ProtoAdapter#UINT32",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 0
    )
    @JvmField
    val mode: Int = 0,
    @WireField(
        tag = 2,
        adapter = "com.squareup.wire.ProtoAdapter#UINT32",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 1
    )
    @JvmField
    val timeStamp: Int = 0,
    @WireField(
        tag = 3,
        adapter = "com.squareup.wire.ProtoAdapter#UINT32",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 2
    )
    @JvmField
    val resultCode: Int = 0,
    unknownFields: ByteString = ByteString.EMPTY
) : Message<TimeRecordResultInfo, TimeRecordResultInfo.Builder>(ADAPTER, unknownFields) {
    /**
     * Carries the unknown bytes into the Builder as well, so a round trip through build() keeps
     * them.
     */
    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.mode = mode
        builder.timeStamp = timeStamp
        builder.resultCode = resultCode
        builder.addUnknownFields(unknownFields)
        return builder
    }

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is TimeRecordResultInfo) return false
        // Unknown bytes are compared first, and any difference there makes the instances unequal
        // even if mode, timeStamp and resultCode match.
        if (unknownFields != other.unknownFields) return false
        if (mode != other.mode) return false
        if (timeStamp != other.timeStamp) return false
        if (resultCode != other.resultCode) return false
        return true
    }

    override fun hashCode(): Int {
        // Reads the cached value inherited from Message; 0 means not yet computed. Otherwise the
        // hash folds unknown bytes and the three fields with a factor of 37.
        var result = hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + mode.hashCode()
            result = result * 37 + timeStamp.hashCode()
            result = result * 37 + resultCode.hashCode()
            hashCode = result
        }
        return result
    }

    override fun toString(): String {
        // Shows the three known fields, zeros included, but not the unknown bytes.
        val result = mutableListOf<String>()
        result += "mode=$mode"
        result += "timeStamp=$timeStamp"
        result += "resultCode=$resultCode"
        return result.joinToString(prefix = "TimeRecordResultInfo{", separator = ", ", postfix = "}")
    }

    /**
     * Arguments left out keep the current value. For example, copy(resultCode = 0) yields an
     * instance whose resultCode is omitted when encoded.
     */
    fun copy(
        mode: Int = this.mode,
        timeStamp: Int = this.timeStamp,
        resultCode: Int = this.resultCode,
        unknownFields: ByteString = this.unknownFields
    ): TimeRecordResultInfo = TimeRecordResultInfo(mode, timeStamp, resultCode, unknownFields)

    class Builder : Message.Builder<TimeRecordResultInfo, Builder>() {
        @JvmField
        var mode: Int = 0

        @JvmField
        var timeStamp: Int = 0

        @JvmField
        var resultCode: Int = 0

        override fun build(): TimeRecordResultInfo = TimeRecordResultInfo(mode, timeStamp, resultCode,
                buildUnknownFields())
    }

    companion object {
        @JvmField
        val ADAPTER: com.squareup.wire.ProtoAdapter<TimeRecordResultInfo> =
                object : com.squareup.wire.ProtoAdapter<TimeRecordResultInfo>(
            FieldEncoding.LENGTH_DELIMITED, 
            TimeRecordResultInfo::class, 
            "type.googleapis.com/insta360.messages.TimeRecordResultInfo", 
            Syntax.PROTO_3, 
            null, 
            "notifications/timeRecord_result.proto"
        ) {
            override fun encodedSize(value: TimeRecordResultInfo): Int {
                // Mirrors encode. With mode = 2 and the other fields 0, only tag 1 counts, giving
                // the unknown size plus 2 bytes. A timeStamp of 1,000,000,000 needs a five-byte
                // varint, so that field costs 6 bytes.
                var size = value.unknownFields.size
                if (value.mode != 0) size += UINT32.encodedSizeWithTag(1, value.mode)
                if (value.timeStamp != 0) size += UINT32.encodedSizeWithTag(2, value.timeStamp)
                if (value.resultCode != 0) size += UINT32.encodedSizeWithTag(3, value.resultCode)
                return size
            }

            override fun encode(writer: ProtoWriter, value: TimeRecordResultInfo) {
                // Writes in ascending tag order and appends the unknown bytes last, which matches
                // the total from encodedSize.
                if (value.mode != 0) UINT32.encodeWithTag(writer, 1, value.mode)
                if (value.timeStamp != 0) UINT32.encodeWithTag(writer, 2, value.timeStamp)
                if (value.resultCode != 0) UINT32.encodeWithTag(writer, 3, value.resultCode)
                writer.writeBytes(value.unknownFields)
            }

            // The reverse writer emits from the end, so unknown fields come first and tags run backwards.
            override fun encode(writer: ReverseProtoWriter, value: TimeRecordResultInfo) {
                writer.writeBytes(value.unknownFields)
                if (value.resultCode != 0) UINT32.encodeWithTag(writer, 3, value.resultCode)
                if (value.timeStamp != 0) UINT32.encodeWithTag(writer, 2, value.timeStamp)
                if (value.mode != 0) UINT32.encodeWithTag(writer, 1, value.mode)
            }

            override fun decode(reader: ProtoReader): TimeRecordResultInfo {
                // Zero defaults here mean an empty input decodes to an instance with all three
                // fields at 0.
                var mode = 0
                var timeStamp = 0
                var resultCode = 0
                // The token from beginMessage must be handed to endMessageAndGetUnknownFields
                // after the loop, or unknown fields read in between are not returned.
                val unknownFields = reader.beginMessage()
                while (true) {
                    // -1 marks the end of this message. A repeated tag overwrites the earlier
                    // value, and an unrecognized tag is kept as an unknown field.
                    when (val tag = reader.nextTag()) {
                        -1 -> break
                        1 -> mode = UINT32.decode(reader)
                        2 -> timeStamp = UINT32.decode(reader)
                        3 -> resultCode = UINT32.decode(reader)
                        else -> reader.readUnknownField(tag)
                    }
                }
                return TimeRecordResultInfo(
                    mode,
                    timeStamp,
                    resultCode,
                    reader.endMessageAndGetUnknownFields(unknownFields)
                )
            }

            // All three known values are kept because none is marked for redaction; only
            // unknownFields is emptied.
            override fun redact(value: TimeRecordResultInfo): TimeRecordResultInfo = value.copy(
                unknownFields = ByteString.EMPTY
            )
        }
        /**
         * Fixed serial version for Java serialization of this message.
         */
        private const val serialVersionUID: Long = 0L
    }
}
