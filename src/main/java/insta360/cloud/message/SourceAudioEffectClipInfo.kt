/*
 * Holds one string and eight double values as a mutable proto3 message, and converts it to and
 * from protobuf bytes through the Wire library. The companion ADAPTER does all of the byte work:
 * encodedSize and both encode methods write only fields that differ from their defaults, and
 * decode rebuilds an instance from tags 1 to 9. Tags that decode does not recognise are kept as
 * unknownFields. They are carried through newBuilder, copy and build, and are written back on
 * encode, so a round trip through this class does not lose them. The constructor, Builder and
 * decode all start each field at "" or 0.0.
 */
package insta360.cloud.message

import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.WireField
import com.squareup.wire.internal.sanitize
import com.squareup.wire.FieldEncoding
import com.squareup.wire.ProtoReader
import com.squareup.wire.Syntax
import okio.ByteString

/**
 * Each field is a public mutable property with a proto3 default. Defaults are never written, so
 * after a round trip a field set to its default looks the same as a missing field. The tag in each
 * annotation must match the numbers that ADAPTER uses below.
 */
class SourceAudioEffectClipInfo(
    @WireField(adapter = "com.squareup.wire.ProtoAdapter#STRING", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 0, tag = 1)
    @JvmField
    var resouceid: String = "",
    @WireField(adapter = "com.squareup.wire.ProtoAdapter#DOUBLE", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 1, tag = 2)
    @JvmField
    var positionInMediaTimeMs: Double = 0.0,
    @WireField(adapter = "com.squareup.wire.ProtoAdapter#DOUBLE", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 2, tag = 3)
    @JvmField
    var startSrcTimeMs: Double = 0.0,
    @WireField(adapter = "com.squareup.wire.ProtoAdapter#DOUBLE", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 3, tag = 4)
    @JvmField
    var endSrcTimeMs: Double = 0.0,
    @WireField(adapter = "com.squareup.wire.ProtoAdapter#DOUBLE", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 4, tag = 5)
    @JvmField
    var totalSrcDurationMs: Double = 0.0,
    @WireField(adapter = "com.squareup.wire.ProtoAdapter#DOUBLE", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 5, tag = 6)
    @JvmField
    var volume: Double = 0.0,
    @WireField(adapter = "com.squareup.wire.ProtoAdapter#DOUBLE", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 6, tag = 7)
    @JvmField
    var afadeInDurationMs: Double = 0.0,
    @WireField(adapter = "com.squareup.wire.ProtoAdapter#DOUBLE", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 7, tag = 8)
    @JvmField
    var afadeOutDurationMs: Double = 0.0,
    @WireField(adapter = "com.squareup.wire.ProtoAdapter#DOUBLE", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 8, tag = 9)
    @JvmField
    var weight: Double = 0.0,
    unknownFields: ByteString = ByteString.EMPTY
) : Message<SourceAudioEffectClipInfo, SourceAudioEffectClipInfo.Builder>(
    ADAPTER, unknownFields
) {
    // Copies every field and the unknown bytes into a fresh Builder, so editing the builder never
    // changes this instance.
    override fun newBuilder() = Builder().also {
        it.resouceid = resouceid
        it.positionInMediaTimeMs = positionInMediaTimeMs
        it.startSrcTimeMs = startSrcTimeMs
        it.endSrcTimeMs = endSrcTimeMs
        it.totalSrcDurationMs = totalSrcDurationMs
        it.volume = volume
        it.afadeInDurationMs = afadeInDurationMs
        it.afadeOutDurationMs = afadeOutDurationMs
        it.weight = weight
        it.addUnknownFields(unknownFields)
    }

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is SourceAudioEffectClipInfo) return false
        // Unknown bytes count toward equality, so two messages with the same nine values but
        // different unparsed extra bytes are unequal.
        if (unknownFields != other.unknownFields) return false
        // The doubles are compared with ==, which follows IEEE rules for statically typed Double.
        // So 0.0 equals -0.0, and a NaN field makes this message unequal to any other instance,
        // even one decoded from the same bytes.
        return resouceid == other.resouceid
                && positionInMediaTimeMs == other.positionInMediaTimeMs
                && startSrcTimeMs == other.startSrcTimeMs
                && endSrcTimeMs == other.endSrcTimeMs
                && totalSrcDurationMs == other.totalSrcDurationMs
                && volume == other.volume
                && afadeInDurationMs == other.afadeInDurationMs
                && afadeOutDurationMs == other.afadeOutDurationMs
                && weight == other.weight
    }

    override fun hashCode(): Int {
        // The fields are mutable, so the hash is computed from the current values on every call
        // and the inherited cache is never read.
        var result = 0
        if (result == 0) {
            // Starts from the unknown bytes, then folds in each field with multiplier 37, in
            // constructor order.
            result = unknownFields.hashCode()
            result = result * 37 + resouceid.hashCode()
            result = result * 37 + positionInMediaTimeMs.hashCode()
            result = result * 37 + startSrcTimeMs.hashCode()
            result = result * 37 + endSrcTimeMs.hashCode()
            result = result * 37 + totalSrcDurationMs.hashCode()
            result = result * 37 + volume.hashCode()
            result = result * 37 + afadeInDurationMs.hashCode()
            result = result * 37 + afadeOutDurationMs.hashCode()
            result = result * 37 + weight.hashCode()
            hashCode = result
        }
        return result
    }

    override fun toString(): String {
        val result = mutableListOf<String>()
        // Every field is listed even when it holds its default, so the output always has nine
        // entries. Only the string field passes through sanitize.
        result += """resouceid=${sanitize(resouceid)}"""
        result += """positionInMediaTimeMs=$positionInMediaTimeMs"""
        result += """startSrcTimeMs=$startSrcTimeMs"""
        result += """endSrcTimeMs=$endSrcTimeMs"""
        result += """totalSrcDurationMs=$totalSrcDurationMs"""
        result += """volume=$volume"""
        result += """afadeInDurationMs=$afadeInDurationMs"""
        result += """afadeOutDurationMs=$afadeOutDurationMs"""
        result += """weight=$weight"""
        // For example, with resouceid = "a", volume = 1.0 and all else default, this gives
        // SourceAudioEffectClipInfo{resouceid=a, positionInMediaTimeMs=0.0, startSrcTimeMs=0.0,
        // endSrcTimeMs=0.0, totalSrcDurationMs=0.0, volume=1.0, afadeInDurationMs=0.0,
        // afadeOutDurationMs=0.0, weight=0.0}.
        return result.joinToString(prefix = "SourceAudioEffectClipInfo{", separator = ", ", postfix = "}")
    }

    // Returns a new instance. Any argument left out takes this instance's current value, and
    // unknownFields is kept unless it is replaced, which is how redact drops it.
    fun copy(
        resouceid: String = this.resouceid,
        positionInMediaTimeMs: Double = this.positionInMediaTimeMs,
        startSrcTimeMs: Double = this.startSrcTimeMs,
        endSrcTimeMs: Double = this.endSrcTimeMs,
        totalSrcDurationMs: Double = this.totalSrcDurationMs,
        volume: Double = this.volume,
        afadeInDurationMs: Double = this.afadeInDurationMs,
        afadeOutDurationMs: Double = this.afadeOutDurationMs,
        weight: Double = this.weight,
        unknownFields: ByteString = this.unknownFields
    ): SourceAudioEffectClipInfo = SourceAudioEffectClipInfo(
        resouceid,
        positionInMediaTimeMs,
        startSrcTimeMs,
        endSrcTimeMs,
        totalSrcDurationMs,
        volume,
        afadeInDurationMs,
        afadeOutDurationMs,
        weight,
        unknownFields
    )

    // A mutable staging object whose fields start at the message defaults, so a fresh Builder
    // builds the same field values that decoding an empty byte array gives.
    class Builder : Message.Builder<SourceAudioEffectClipInfo, Builder>() {
        @JvmField
        var resouceid: String = ""
        @JvmField
        var positionInMediaTimeMs: Double = 0.0
        @JvmField
        var startSrcTimeMs: Double = 0.0
        @JvmField
        var endSrcTimeMs: Double = 0.0
        @JvmField
        var totalSrcDurationMs: Double = 0.0
        @JvmField
        var volume: Double = 0.0
        @JvmField
        var afadeInDurationMs: Double = 0.0
        @JvmField
        var afadeOutDurationMs: Double = 0.0
        @JvmField
        var weight: Double = 0.0

        // Unknown bytes added through addUnknownFields, as newBuilder does, are gathered by
        // buildUnknownFields and handed to the new instance.
        override fun build() = SourceAudioEffectClipInfo(
            resouceid, 
            positionInMediaTimeMs, 
            startSrcTimeMs, 
            endSrcTimeMs, 
            totalSrcDurationMs, 
            volume, 
            afadeInDurationMs, 
            afadeOutDurationMs, 
            weight, 
            buildUnknownFields()
        )
    }

    companion object {
        private const val serialVersionUID: Long = 0L

        /**
         * The one adapter passed to the Message base constructor, so encoding and decoding any
         * instance goes through it. LENGTH_DELIMITED means that, when nested in another message,
         * this message is written as a length-prefixed block of bytes.
         */
        @JvmField
        var ADAPTER: ProtoAdapter<SourceAudioEffectClipInfo> = object : ProtoAdapter<SourceAudioEffectClipInfo>(
            FieldEncoding.LENGTH_DELIMITED,
            SourceAudioEffectClipInfo::class,
            "type.googleapis.com/insta360.cloud.message.SourceAudioEffectClipInfo",
            Syntax.PROTO_3,
            null,
            "ins_cloud_export_data.proto"
        ) {
            // Must count exactly the bytes that encode writes, because that count becomes the
            // length prefix when the message is nested. For example, with only resouceid = "abc"
            // and volume = 1.0 set and no unknown bytes: the string costs 1 key byte + 1 length
            // byte + 3 = 5, and the double costs 1 key byte + 8 = 9, for 14 in all.
            override fun encodedSize(value: SourceAudioEffectClipInfo): Int {
                var size = value.unknownFields.size
                if (value.resouceid != "") size += STRING.encodedSizeWithTag(1, value.resouceid)
                // The explicit equals call uses boxed Double equality, so -0.0 counts as
                // non-default and is written, while 0.0 is skipped. The same tests appear in both
                // encode methods.
                if (!value.positionInMediaTimeMs.equals(0.0)) size += DOUBLE.encodedSizeWithTag(2, value.positionInMediaTimeMs)
                if (!value.startSrcTimeMs.equals(0.0)) size += DOUBLE.encodedSizeWithTag(3, value.startSrcTimeMs)
                if (!value.endSrcTimeMs.equals(0.0)) size += DOUBLE.encodedSizeWithTag(4, value.endSrcTimeMs)
                if (!value.totalSrcDurationMs.equals(0.0)) size += DOUBLE.encodedSizeWithTag(5, value.totalSrcDurationMs)
                if (!value.volume.equals(0.0)) size += DOUBLE.encodedSizeWithTag(6, value.volume)
                if (!value.afadeInDurationMs.equals(0.0)) size += DOUBLE.encodedSizeWithTag(7, value.afadeInDurationMs)
                if (!value.afadeOutDurationMs.equals(0.0)) size += DOUBLE.encodedSizeWithTag(8, value.afadeOutDurationMs)
                if (!value.weight.equals(0.0)) size += DOUBLE.encodedSizeWithTag(9, value.weight)
                return size
            }

            // Writes the set fields in ascending tag order under the same tests as encodedSize,
            // then appends the preserved unknown bytes unchanged.
            override fun encode(writer: ProtoWriter, value: SourceAudioEffectClipInfo) {
                if (value.resouceid != "") STRING.encodeWithTag(writer, 1, value.resouceid)
                if (!value.positionInMediaTimeMs.equals(0.0)) DOUBLE.encodeWithTag(writer, 2, value.positionInMediaTimeMs)
                if (!value.startSrcTimeMs.equals(0.0)) DOUBLE.encodeWithTag(writer, 3, value.startSrcTimeMs)
                if (!value.endSrcTimeMs.equals(0.0)) DOUBLE.encodeWithTag(writer, 4, value.endSrcTimeMs)
                if (!value.totalSrcDurationMs.equals(0.0)) DOUBLE.encodeWithTag(writer, 5, value.totalSrcDurationMs)
                if (!value.volume.equals(0.0)) DOUBLE.encodeWithTag(writer, 6, value.volume)
                if (!value.afadeInDurationMs.equals(0.0)) DOUBLE.encodeWithTag(writer, 7, value.afadeInDurationMs)
                if (!value.afadeOutDurationMs.equals(0.0)) DOUBLE.encodeWithTag(writer, 8, value.afadeOutDurationMs)
                if (!value.weight.equals(0.0)) DOUBLE.encodeWithTag(writer, 9, value.weight)
                writer.writeBytes(value.unknownFields)
            }

            // The reverse writer needs the fields in descending tag order.
            override fun encode(writer: ReverseProtoWriter, value: SourceAudioEffectClipInfo) {
                // Bytes written first here end up last in the output, so this writer produces the
                // same layout as the forward encode: fields, then unknown bytes.
                writer.writeBytes(value.unknownFields)
                if (!value.weight.equals(0.0)) DOUBLE.encodeWithTag(writer, 9, value.weight)
                if (!value.afadeOutDurationMs.equals(0.0)) DOUBLE.encodeWithTag(writer, 8, value.afadeOutDurationMs)
                if (!value.afadeInDurationMs.equals(0.0)) DOUBLE.encodeWithTag(writer, 7, value.afadeInDurationMs)
                if (!value.volume.equals(0.0)) DOUBLE.encodeWithTag(writer, 6, value.volume)
                if (!value.totalSrcDurationMs.equals(0.0)) DOUBLE.encodeWithTag(writer, 5, value.totalSrcDurationMs)
                if (!value.endSrcTimeMs.equals(0.0)) DOUBLE.encodeWithTag(writer, 4, value.endSrcTimeMs)
                if (!value.startSrcTimeMs.equals(0.0)) DOUBLE.encodeWithTag(writer, 3, value.startSrcTimeMs)
                if (!value.positionInMediaTimeMs.equals(0.0)) DOUBLE.encodeWithTag(writer, 2, value.positionInMediaTimeMs)
                if (value.resouceid != "") STRING.encodeWithTag(writer, 1, value.resouceid)
            }

            override fun decode(reader: ProtoReader): SourceAudioEffectClipInfo {
                // Each local starts at its default, so any tag missing from the input leaves the
                // decoded field at "" or 0.0.
                var resouceid = ""
                var positionInMediaTimeMs = 0.0
                var startSrcTimeMs = 0.0
                var endSrcTimeMs = 0.0
                var totalSrcDurationMs = 0.0
                var volume = 0.0
                var afadeInDurationMs = 0.0
                var afadeOutDurationMs = 0.0
                var weight = 0.0
                // The token must be passed to endMessageAndGetUnknownFields at the end, which
                // closes this message's scope and returns the bytes of the skipped tags.
                val token = reader.beginMessage()
                while (true) {
                    // nextTag returns -1 when this message's bytes run out. If a tag repeats, the
                    // later value overwrites the earlier one, so the last occurrence wins. Any
                    // other tag, such as 10, goes to readUnknownField and ends up in the result's
                    // unknownFields.
                    when (val tag = reader.nextTag()) {
                        -1 -> break
                        1 -> resouceid = STRING.decode(reader)
                        2 -> positionInMediaTimeMs = DOUBLE.decode(reader)
                        3 -> startSrcTimeMs = DOUBLE.decode(reader)
                        4 -> endSrcTimeMs = DOUBLE.decode(reader)
                        5 -> totalSrcDurationMs = DOUBLE.decode(reader)
                        6 -> volume = DOUBLE.decode(reader)
                        7 -> afadeInDurationMs = DOUBLE.decode(reader)
                        8 -> afadeOutDurationMs = DOUBLE.decode(reader)
                        9 -> weight = DOUBLE.decode(reader)
                        else -> reader.readUnknownField(tag)
                    }
                }
                return SourceAudioEffectClipInfo(
                    resouceid, 
                    positionInMediaTimeMs, 
                    startSrcTimeMs, 
                    endSrcTimeMs, 
                    totalSrcDurationMs, 
                    volume, 
                    afadeInDurationMs, 
                    afadeOutDurationMs, 
                    weight, 
                    reader.endMessageAndGetUnknownFields(token)
                )
            }

            // No field is marked as redacted, so redaction keeps all nine values and only drops
            // the unknown bytes, which may hold fields this class cannot inspect.
            override fun redact(value: SourceAudioEffectClipInfo) = value.copy(
                unknownFields = ByteString.EMPTY
            )
        }
    }
}
