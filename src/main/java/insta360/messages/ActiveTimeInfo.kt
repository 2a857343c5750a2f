/*
 * Wraps a single unsigned 64-bit time value, tag 1, as an immutable proto3 message whose companion
 * ADAPTER sizes, encodes, decodes and redacts it. The field omits its identity value, so 0 is
 * never written and a missing tag decodes as 0; the two cases cannot be told apart. Changes go
 * through copy, or through newBuilder and Builder.build. Unrecognized tags are kept in
 * unknownFields across a decode and a re-encode.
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
 * 活动时间
 */
class ActiveTimeInfo(
    @WireField(
        tag = 1,
        adapter = "com.squareup.wire.ProtoAdapter#UINT64",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 0,
    )
    @JvmField
    val uActiveTimeTime: Long = 0L,
    unknownFields: ByteString = ByteString.EMPTY,
) : Message<ActiveTimeInfo, ActiveTimeInfo.Builder>(ADAPTER, unknownFields) {
    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.uActiveTimeTime = uActiveTimeTime
        builder.addUnknownFields(unknownFields)
        return builder
    }

    /**
     * Unknown bytes are compared first, so equal times with different unrecognized tags are still
     * unequal.
     */
    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is ActiveTimeInfo) return false
        if (unknownFields != other.unknownFields) return false
        return uActiveTimeTime == other.uActiveTimeTime
    }

    override fun hashCode(): Int {
        // Cached in super.hashCode unless the computed value is 0. Long.hashCode folds the upper
        // and lower 32 bits together, so times that differ only in their high bits still hash
        // differently.
        var result = super.hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + uActiveTimeTime.hashCode()
            super.hashCode = result
        }
        return result
    }

    override fun toString(): String {
        val result = mutableListOf<String>()
        // Printed even when it is 0, unlike the null-skipping message fields elsewhere.
        result += """uActiveTimeTime=${uActiveTimeTime}"""
        return result.joinToString(prefix = "ActiveTimeInfo{", separator = ", ", postfix = "}")
    }

    fun copy(
        uActiveTimeTime: Long = this.uActiveTimeTime,
        unknownFields: ByteString = this.unknownFields,
    ): ActiveTimeInfo = ActiveTimeInfo(uActiveTimeTime, unknownFields)

    class Builder : Message.Builder<ActiveTimeInfo, Builder>() {
        @JvmField
        var uActiveTimeTime: Long = 0L

        override fun build(): ActiveTimeInfo =
            ActiveTimeInfo(uActiveTimeTime, buildUnknownFields())
    }

    companion object {
        private const val serialVersionUID: Long = 0L

        @JvmField
        val ADAPTER: ProtoAdapter<ActiveTimeInfo> = object : ProtoAdapter<ActiveTimeInfo>(
            FieldEncoding.LENGTH_DELIMITED,
            ActiveTimeInfo::class,
            "type.googleapis.com/insta360.messages.ActiveTimeInfo",
            Syntax.PROTO_3,
            null,
            "notifications/storageActiveTimeInfo.proto"
        ) {
            override fun encodedSize(value: ActiveTimeInfo): Int {
                var size = value.unknownFields.size
                // UINT64 writes the Long as an unsigned varint. For example, 300 costs 1 key byte
                // plus 2 value bytes, 3 in total. A negative Long, read as a value at or above
                // 2^63, costs 10 value bytes.
                if (value.uActiveTimeTime != 0L) size += ProtoAdapter.UINT64.encodedSizeWithTag(1, value.uActiveTimeTime)
                return size
            }

            override fun encode(writer: ReverseProtoWriter, value: ActiveTimeInfo) {
                writer.writeBytes(value.unknownFields)
                // With the reverse writer, unknown bytes go in first so that they end up after tag
                // 1 in the final output.
                if (value.uActiveTimeTime != 0L) ProtoAdapter.UINT64.encodeWithTag(writer, 1, value.uActiveTimeTime)
            }

            override fun decode(reader: ProtoReader): ActiveTimeInfo {
                val unknownFields = reader.beginMessage()
                var uActiveTimeTime = 0L
                while (true) {
                    when (val tag = reader.nextTag()) {
                        -1 -> break
                        // If tag 1 appears more than once, the last value read is kept.
                        1 -> uActiveTimeTime = ProtoAdapter.UINT64.decode(reader)
                        else -> reader.readUnknownField(tag)
                    }
                }
                return ActiveTimeInfo(uActiveTimeTime, reader.endMessageAndGetUnknownFields(unknownFields))
            }

            // Only unknown bytes are dropped; the time value is kept unchanged.
            override fun redact(value: ActiveTimeInfo): ActiveTimeInfo = value.copy(
                unknownFields = ByteString.EMPTY,
            )

            override fun encode(writer: ProtoWriter, value: ActiveTimeInfo) {
                // Skipping 0 here and in encodedSize keeps the two in agreement.
                if (value.uActiveTimeTime != 0L) ProtoAdapter.UINT64.encodeWithTag(writer, 1, value.uActiveTimeTime)
                writer.writeBytes(value.unknownFields)
            }
        }
    }
}
