/*
 * Describes one image clip as a proto3 message with five scalar fields under tags 1 to 5: an
 * index, a resource id string, a duration, an end cut duration and a frame count. The companion
 * ADAPTER handles the wire format. Every field is OMIT_IDENTITY, so encodedSize and both encode
 * methods skip a field holding 0, 0.0 or the empty string, and decode starts each local at that
 * same default. An absent field and a field written as zero therefore decode to the same message.
 * Builder and newBuilder carry the five values and the unknown bytes back and forth.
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
import com.squareup.wire.internal.sanitize
import okio.ByteString

class SourceImageClipsInfo(
    @WireField(
        adapter = "com.squareup.wire.ProtoAdapter#INT32",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 0,
        tag = 1
    )
    @JvmField
    val clipindex: Int = 0,
    @WireField(
        adapter = "com.squareup.wire.ProtoAdapter#STRING",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 1,
        tag = 2
    )
    @JvmField
    val resouceid: String = "",
    @WireField(
        adapter = "com.squareup.wire.ProtoAdapter#DOUBLE",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 2,
        tag = 3
    )
    @JvmField
    val durationMs: Double = 0.0,
    @WireField(
        adapter = "com.squareup.wire.ProtoAdapter#DOUBLE",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 3,
        tag = 4
    )
    @JvmField
    val endCutDurationMs: Double = 0.0,
    @WireField(
        adapter = "com.squareup.wire.ProtoAdapter#INT32",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 4,
        tag = 5
    )
    @JvmField
    val useFrameCount: Int = 0,
    unknownFields: ByteString = ByteString.EMPTY
) : Message<SourceImageClipsInfo, SourceImageClipsInfo.Builder>(ADAPTER, unknownFields) {
    /**
     * Carrying unknownFields into the builder lets build keep unrecognised bytes from a decoded
     * message.
     */
    override fun newBuilder(): Builder = Builder().also {
        it.clipindex = clipindex
        it.resouceid = resouceid
        it.durationMs = durationMs
        it.endCutDurationMs = endCutDurationMs
        it.useFrameCount = useFrameCount
        it.addUnknownFields(unknownFields)
    }

    /**
     * unknownFields are compared first, so messages that differ only in unrecognised bytes are
     * unequal.
     */
    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is SourceImageClipsInfo) return false
        if (unknownFields != other.unknownFields) return false
        if (clipindex != other.clipindex) return false
        if (resouceid != other.resouceid) return false
        if (durationMs != other.durationMs) return false
        if (endCutDurationMs != other.endCutDurationMs) return false
        if (useFrameCount != other.useFrameCount) return false
        return true
    }

    /**
     * The inherited hashCode field caches the result, with 0 meaning not computed yet, so a real
     * hash of 0 is recomputed on each call; each step multiplies by 37 and adds the next field.
     */
    override fun hashCode(): Int {
        var result = hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + clipindex.hashCode()
            result = result * 37 + resouceid.hashCode()
            result = result * 37 + durationMs.hashCode()
            result = result * 37 + endCutDurationMs.hashCode()
            result = result * 37 + useFrameCount.hashCode()
            hashCode = result
        }
        return result
    }

    /**
     * All five values are always printed, defaults included; resouceid passes through sanitize
     * first, and unknownFields are never printed.
     */
    override fun toString(): String {
        val result = mutableListOf<String>()
        result += """clipindex=$clipindex"""
        result += """resouceid=${sanitize(resouceid)}"""
        result += """durationMs=$durationMs"""
        result += """endCutDurationMs=$endCutDurationMs"""
        result += """useFrameCount=$useFrameCount"""
        return result.joinToString(prefix = "SourceImageClipsInfo{", separator = ", ", postfix = "}")
    }

    /**
     * Any argument left out keeps this message's value, unknownFields included, and the result is
     * a new instance.
     */
    fun copy(
        clipindex: Int = this.clipindex,
        resouceid: String = this.resouceid,
        durationMs: Double = this.durationMs,
        endCutDurationMs: Double = this.endCutDurationMs,
        useFrameCount: Int = this.useFrameCount,
        unknownFields: ByteString = this.unknownFields
    ): SourceImageClipsInfo =
        SourceImageClipsInfo(clipindex, resouceid, durationMs, endCutDurationMs, useFrameCount, unknownFields)

    /**
     * The defaults match the constructor's, so build on a fresh builder gives the same message as
     * SourceImageClipsInfo().
     */
    class Builder : Message.Builder<SourceImageClipsInfo, Builder>() {
        @JvmField
        var clipindex: Int = 0

        @JvmField
        var resouceid: String = ""

        @JvmField
        var durationMs: Double = 0.0

        @JvmField
        var endCutDurationMs: Double = 0.0

        @JvmField
        var useFrameCount: Int = 0

        override fun build(): SourceImageClipsInfo =
            SourceImageClipsInfo(clipindex = clipindex, resouceid = resouceid, durationMs = durationMs, endCutDurationMs = endCutDurationMs, useFrameCount = useFrameCount, unknownFields = buildUnknownFields())
    }

    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<SourceImageClipsInfo> = object :
            ProtoAdapter<SourceImageClipsInfo>(
                FieldEncoding.LENGTH_DELIMITED,
                SourceImageClipsInfo::class,
                "type.googleapis.com/insta360.cloud.message.SourceImageClipsInfo",
                Syntax.PROTO_3,
                null,
                "ins_cloud_export_data.proto"
            ) {
            // Doubles are compared with equals, so -0.0 still counts as set.
            override fun encodedSize(value: SourceImageClipsInfo): Int {
                // Each present field costs a one-byte key plus its value: clipindex 3 adds 2
                // bytes, durationMs 1500.0 adds 9 (key plus 8 fixed bytes), and clipindex -1 adds
                // 11, because a negative int32 is sign-extended to a 10-byte varint.
                var size = value.unknownFields.size
                if (value.clipindex != 0) size += INT32.encodedSizeWithTag(1, value.clipindex)
                // A string counts as key, length varint and its UTF-8 bytes.
                if (value.resouceid != "") size += STRING.encodedSizeWithTag(2, value.resouceid)
                if (!value.durationMs.equals(0.0)) size += DOUBLE.encodedSizeWithTag(3, value.durationMs)
                if (!value.endCutDurationMs.equals(0.0)) size +=
                    DOUBLE.encodedSizeWithTag(4, value.endCutDurationMs)
                if (value.useFrameCount != 0) size +=
                    INT32.encodedSizeWithTag(5, value.useFrameCount)
                return size
            }

            // Fields go out in tag order 1 to 5 with the same skip tests as encodedSize. A change
            // to one test must be made in encodedSize and in both encode methods, or the size will
            // not match the bytes written.
            override fun encode(writer: ProtoWriter, value: SourceImageClipsInfo) {
                if (value.clipindex != 0) INT32.encodeWithTag(writer, 1, value.clipindex)
                if (value.resouceid != "") STRING.encodeWithTag(writer, 2, value.resouceid)
                if (!value.durationMs.equals(0.0)) DOUBLE.encodeWithTag(writer, 3, value.durationMs)
                if (!value.endCutDurationMs.equals(0.0)) DOUBLE.encodeWithTag(writer, 4,
                    value.endCutDurationMs)
                if (value.useFrameCount != 0) INT32.encodeWithTag(writer, 5, value.useFrameCount)
                writer.writeBytes(value.unknownFields)
            }

            // The reverse writer takes the fields from last to first.
            override fun encode(writer: ReverseProtoWriter, value: SourceImageClipsInfo) {
                // unknownFields are written first so they land after tags 1 to 5 in the final
                // bytes, as in the forward encode.
                writer.writeBytes(value.unknownFields)
                if (value.useFrameCount != 0) INT32.encodeWithTag(writer, 5, value.useFrameCount)
                if (!value.endCutDurationMs.equals(0.0)) DOUBLE.encodeWithTag(writer, 4,
                    value.endCutDurationMs)
                if (!value.durationMs.equals(0.0)) DOUBLE.encodeWithTag(writer, 3, value.durationMs)
                if (value.resouceid != "") STRING.encodeWithTag(writer, 2, value.resouceid)
                if (value.clipindex != 0) INT32.encodeWithTag(writer, 1, value.clipindex)
            }

            // Locals start at the proto3 defaults, so a field missing from the input stays 0, 0.0
            // or empty. If a tag appears twice, the later value replaces the earlier one. Unknown
            // tags are kept through readUnknownField and handed to the constructor at the end.
            override fun decode(reader: ProtoReader): SourceImageClipsInfo {
                var clipindex = 0
                var resouceid = ""
                var durationMs = 0.0
                var endCutDurationMs = 0.0
                var useFrameCount = 0
                val unknownFields = reader.beginMessage()
                while (true) {
                    when (val tag = reader.nextTag()) {
                        -1 -> break
                        1 -> clipindex = INT32.decode(reader)
                        2 -> resouceid = STRING.decode(reader)
                        3 -> durationMs = DOUBLE.decode(reader)
                        4 -> endCutDurationMs = DOUBLE.decode(reader)
                        5 -> useFrameCount = INT32.decode(reader)
                        else -> reader.readUnknownField(tag)
                    }
                }
                return SourceImageClipsInfo(clipindex, resouceid, durationMs, endCutDurationMs, useFrameCount, reader.endMessageAndGetUnknownFields(unknownFields))
            }

            // No field is marked for redaction, so all five values are kept and only unknownFields
            // are cleared.
            override fun redact(value: SourceImageClipsInfo): SourceImageClipsInfo = value.copy(
                unknownFields = ByteString.EMPTY)
        }

        private const val serialVersionUID: Long = 0L
    }
}
