/*
 * Holds one BGM clip's settings as an immutable proto3 message: a resource id, seven timing,
 * volume and fade values stored as doubles, and a loop flag. It converts that message to and from
 * the protobuf wire format through the Wire library. Instances come from the constructor, copy,
 * Builder.build or ADAPTER.decode, and newBuilder turns an instance back into an editable Builder.
 * ADAPTER is the codec: its two encoders and encodedSize must skip exactly the same default
 * values, and decode restores skipped fields to those defaults. Unknown fields read from the wire
 * are carried through every path and written back after the known fields, so extra data survives a
 * decode and re-encode.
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

/**
 * 素材的 BGM 片段信息
 */
class SourceBGMClipsInfo(
    @field:WireField(tag = 1, adapter = "com.squareup.wire.ProtoAdapter#STRING", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 0)
    @JvmField val resouceid : String = "",
    @field:WireField(tag = 2, adapter = "com.squareup.wire.ProtoAdapter#DOUBLE", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 1)
    @JvmField val positionInMediaTimeMs : Double = 0.0,
    @field:WireField(tag = 3, adapter = "com.squareup.wire.ProtoAdapter#DOUBLE", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 2)
    @JvmField val startSrcTimeMs : Double = 0.0,
    @field:WireField(tag = 4, adapter = "com.squareup.wire.ProtoAdapter#DOUBLE", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 3)
    @JvmField val endSrcTimeMs : Double = 0.0,
    @field:WireField(tag = 5, adapter = "com.squareup.wire.ProtoAdapter#DOUBLE", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 4)
    @JvmField val totalSrcDurationMs : Double = 0.0,
    @field:WireField(tag = 6, adapter = "com.squareup.wire.ProtoAdapter#DOUBLE", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 5)
    @JvmField val volume : Double = 0.0,
    @field:WireField(tag = 7, adapter = "com.squareup.wire.ProtoAdapter#DOUBLE", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 6)
    @JvmField val afadeInDurationMs : Double = 0.0,
    @field:WireField(tag = 8, adapter = "com.squareup.wire.ProtoAdapter#DOUBLE", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 7)
    @JvmField val afadeOutDurationMs : Double = 0.0,
    @field:WireField(tag = 9, adapter = "com.squareup.wire.ProtoAdapter#BOOL", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 8)
    @JvmField val loop : Boolean = false,
    unknownFields: ByteString = ByteString.EMPTY
) : Message<SourceBGMClipsInfo, SourceBGMClipsInfo.Builder>(ADAPTER, unknownFields) {

    // Copies all nine fields and the unknown bytes into a fresh Builder, so calling build() on it
    // unchanged yields an instance equal to this one.
    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.resouceid = resouceid
        builder.positionInMediaTimeMs = positionInMediaTimeMs
        builder.startSrcTimeMs = startSrcTimeMs
        builder.endSrcTimeMs = endSrcTimeMs
        builder.totalSrcDurationMs = totalSrcDurationMs
        builder.volume = volume
        builder.afadeInDurationMs = afadeInDurationMs
        builder.afadeOutDurationMs = afadeOutDurationMs
        builder.loop = loop
        builder.addUnknownFields(unknownFields)
        return builder
    }


    // Equality is field by field over all nine fields plus the unknown bytes; the identity test
    // first is only a shortcut.
    override fun equals(other: Any?) : Boolean {
        if (other === this) return true
        if (other !is SourceBGMClipsInfo) return false
        // Unknown fields count toward equality, so two messages with identical known fields but
        // different extra bytes from the wire are not equal.
        if (unknownFields != other.unknownFields) return false
        if (resouceid != other.resouceid) return false
        if (positionInMediaTimeMs != other.positionInMediaTimeMs) return false
        if (startSrcTimeMs != other.startSrcTimeMs) return false
        if (endSrcTimeMs != other.endSrcTimeMs) return false
        if (totalSrcDurationMs != other.totalSrcDurationMs) return false
        if (volume != other.volume) return false
        if (afadeInDurationMs != other.afadeInDurationMs) return false
        if (afadeOutDurationMs != other.afadeOutDurationMs) return false
        if (loop != other.loop) return false

        return true
    }

    // The hash is cached in the inherited hashCode field, where 0 means not yet computed, so a
    // hash that really comes out as 0 is recomputed on each call. Each step multiplies by 37 and
    // adds the next field's hash, and Int overflow simply wraps.
    override fun hashCode(): Int {
        var result = hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + resouceid.hashCode()
            result = result * 37 + positionInMediaTimeMs.hashCode()
            result = result * 37 + startSrcTimeMs.hashCode()
            result = result * 37 + endSrcTimeMs.hashCode()
            result = result * 37 + totalSrcDurationMs.hashCode()
            result = result * 37 + volume.hashCode()
            result = result * 37 + afadeInDurationMs.hashCode()
            result = result * 37 + afadeOutDurationMs.hashCode()
            result = result * 37 + loop.hashCode()
            hashCode = result
        }
        return result
    }

    // Prints every field, defaults included, as name=value pieces joined with ", " inside
    // SourceBGMClipsInfo{...}. For example, volume 0.5 and loop false appear as "volume=0.5" and
    // "loop=false".
    override fun toString(): String {
        val result = mutableListOf<String>()
        result += StringBuilder().apply{
            append("resouceid=")
            // The string goes through sanitize before printing, while the doubles and the boolean
            // are appended as they are.
            append(sanitize(resouceid))
        }.toString()
        result += StringBuilder().apply {
            append("positionInMediaTimeMs=")
            append(positionInMediaTimeMs)
        }.toString()
        result += StringBuilder().apply{
            append("startSrcTimeMs=")
            append(startSrcTimeMs)
        }.toString()
        result += StringBuilder().apply{
            append("endSrcTimeMs=")
            append(endSrcTimeMs)
        }.toString()
        result += StringBuilder().apply{
            append("totalSrcDurationMs=")
            append(totalSrcDurationMs)
        }.toString()
        result += StringBuilder().apply{
            append("volume=")
            append(volume)
        }.toString()
        result += StringBuilder().apply{
            append("afadeInDurationMs=")
            append(afadeInDurationMs)
        }.toString()
        result += StringBuilder().apply{
            append("afadeOutDurationMs=")
            append(afadeOutDurationMs)
        }.toString()
        result += StringBuilder().apply{
            append("loop=")
            append(loop)
        }.toString()
        return result.joinToString(
            prefix = "SourceBGMClipsInfo{", separator = ", ", postfix = "}"
        )
    }

    // Each parameter defaults to this instance's value, so callers name only what changes. The
    // unknown bytes are kept unless overridden, and redact relies on that to clear only them.
    fun copy(
        resouceid: String = this.resouceid,
        positionInMediaTimeMs: Double = this.positionInMediaTimeMs,
        startSrcTimeMs: Double = this.startSrcTimeMs,
        endSrcTimeMs: Double = this.endSrcTimeMs,
        totalSrcDurationMs: Double = this.totalSrcDurationMs,
        volume: Double = this.volume,
        afadeInDurationMs: Double = this.afadeInDurationMs,
        afadeOutDurationMs: Double = this.afadeOutDurationMs,
        loop: Boolean = this.loop,
        unknownFields: ByteString = this.unknownFields
    ): SourceBGMClipsInfo = SourceBGMClipsInfo(
        resouceid,
        positionInMediaTimeMs,
        startSrcTimeMs,
        endSrcTimeMs,
        totalSrcDurationMs,
        volume,
        afadeInDurationMs,
        afadeOutDurationMs,
        loop,
        unknownFields
    )

    // A mutable counterpart to the message. Its public fields start at the constructor's defaults,
    // so an untouched Builder builds the default message.
    class Builder : Message.Builder<SourceBGMClipsInfo, Builder>() {
        @JvmField var resouceid:String = ""
        @JvmField var positionInMediaTimeMs:Double = 0.0
        @JvmField var startSrcTimeMs:Double = 0.0
        @JvmField var endSrcTimeMs:Double = 0.0
        @JvmField var totalSrcDurationMs:Double = 0.0
        @JvmField var volume:Double = 0.0
        @JvmField var afadeInDurationMs:Double = 0.0
        @JvmField var afadeOutDurationMs:Double = 0.0
        @JvmField var loop:Boolean = false

        // Creates a new immutable instance from the current field values. buildUnknownFields()
        // supplies whatever was added through addUnknownFields, such as the bytes newBuilder
        // copied in.
        override fun build(): SourceBGMClipsInfo {
            return SourceBGMClipsInfo(
                resouceid,
                positionInMediaTimeMs,
                startSrcTimeMs,
                endSrcTimeMs,
                totalSrcDurationMs,
                volume,
                afadeInDurationMs,
                afadeOutDurationMs,
                loop,
                buildUnknownFields())

        }
    }


    companion object {
        /**
         * The superclass constructor receives this adapter. LENGTH_DELIMITED is used because,
         * inside another message, this one is written as a length-prefixed block. The type URL,
         * PROTO_3 syntax and source file name describe the schema, and no identity value is given.
         */
        @JvmField val ADAPTER : ProtoAdapter<SourceBGMClipsInfo> = object : ProtoAdapter<SourceBGMClipsInfo> (
            FieldEncoding.LENGTH_DELIMITED,
            SourceBGMClipsInfo::class,
            "type.googleapis.com/insta360.cloud.message.SourceBGMClipsInfo",
            Syntax.PROTO_3,
            null,
            "ins_cloud_export_data.proto"
        ) {
            // Writes the fields in ascending tag order. A field is written only when it differs
            // from its proto3 default, so a default instance with no unknown bytes produces zero
            // bytes.
            override fun encode(writer: ProtoWriter, value: SourceBGMClipsInfo) {
                // An empty string is omitted, and decode turns the missing tag back into the same
                // default.
                if (value.resouceid != "") {
                    STRING.encodeWithTag(writer, 1, value.resouceid)
                }
                // The explicit equals compares doubles the way Java's Double.equals does, so -0.0
                // counts as different from 0.0 and is written while +0.0 is omitted. A value such
                // as 1500.0 costs one tag byte plus eight bytes.
                if (!value.positionInMediaTimeMs.equals(0.0)) {
                    DOUBLE.encodeWithTag(writer, 2, value.positionInMediaTimeMs)
                }
                if (!value.startSrcTimeMs.equals(0.0)) {
                    DOUBLE.encodeWithTag(writer, 3, value.startSrcTimeMs)
                }
                if (!value.endSrcTimeMs.equals(0.0)) {
                    DOUBLE.encodeWithTag(writer, 4, value.endSrcTimeMs)
                }
                if (!value.totalSrcDurationMs.equals(0.0)) {
                    DOUBLE.encodeWithTag(writer, 5, value.totalSrcDurationMs)
                }
                if (!value.volume.equals(0.0)) {
                    DOUBLE.encodeWithTag(writer, 6, value.volume)
                }
                if (!value.afadeInDurationMs.equals(0.0)) {
                    DOUBLE.encodeWithTag(writer, 7, value.afadeInDurationMs)
                }
                if (!value.afadeOutDurationMs.equals(0.0)) {
                    DOUBLE.encodeWithTag(writer, 8, value.afadeOutDurationMs)
                }
                // Only true is written, as one tag byte plus one value byte, because false is the
                // default.
                if(value.loop) {
                    BOOL.encodeWithTag(writer, 9, value.loop)
                }
                // Unknown bytes are appended verbatim after the known fields.
                writer.writeBytes(value.unknownFields)
            }

            // The reverse writer takes the fields from last to first
            override fun encode(writer: ReverseProtoWriter, value: SourceBGMClipsInfo) {
                // The reverse writer builds its output from the end backwards. Writing the unknown
                // bytes first here therefore places them last, which matches the forward encoder.
                writer.writeBytes(value.unknownFields)
                if(value.loop) {
                    BOOL.encodeWithTag(writer, 9, value.loop)
                }
                if (!value.afadeOutDurationMs.equals(0.0)) {
                    DOUBLE.encodeWithTag(writer, 8, value.afadeOutDurationMs)
                }
                if (!value.afadeInDurationMs.equals(0.0)) {
                    DOUBLE.encodeWithTag(writer, 7, value.afadeInDurationMs)
                }
                if (!value.volume.equals(0.0)) {
                    DOUBLE.encodeWithTag(writer, 6, value.volume)
                }
                if (!value.totalSrcDurationMs.equals(0.0)) {
                    DOUBLE.encodeWithTag(writer, 5, value.totalSrcDurationMs)
                }
                if (!value.endSrcTimeMs.equals(0.0)) {
                    DOUBLE.encodeWithTag(writer, 4, value.endSrcTimeMs)
                }
                if (!value.startSrcTimeMs.equals(0.0)) {
                    DOUBLE.encodeWithTag(writer, 3, value.startSrcTimeMs)
                }
                if (!value.positionInMediaTimeMs.equals(0.0)) {
                    DOUBLE.encodeWithTag(writer, 2, value.positionInMediaTimeMs)
                }
                // The id is written last so that it lands first in the output, and it is skipped
                // under the same empty-string condition as in the forward encoder.
                if (value.resouceid != "") {
                    STRING.encodeWithTag(writer, 1, value.resouceid)
                }
            }

            // Must use the same skip conditions as both encoders, because this size becomes the
            // length prefix when the message is nested. If the size disagreed with the bytes
            // actually written, readers would misparse them. For example, volume 1.0 plus loop
            // true gives 9 + 2 = 11.
            override fun encodedSize(value: SourceBGMClipsInfo): Int {
                // The unknown bytes are counted as-is, since they are written unchanged.
                var size = value.unknownFields.size
                if (value.resouceid != "") {
                    size += STRING.encodedSizeWithTag(1, value.resouceid)
                }
                if (!value.positionInMediaTimeMs.equals(0.0)) {
                    size += DOUBLE.encodedSizeWithTag(2, value.positionInMediaTimeMs)
                }
                if (!value.startSrcTimeMs.equals(0.0)) {
                    size += DOUBLE.encodedSizeWithTag(3, value.startSrcTimeMs)
                }
                if (!value.endSrcTimeMs.equals(0.0)) {
                    size += DOUBLE.encodedSizeWithTag(4, value.endSrcTimeMs)
                }
                if (!value.totalSrcDurationMs.equals(0.0)) {
                    size += DOUBLE.encodedSizeWithTag(5, value.totalSrcDurationMs)
                }
                if (!value.volume.equals(0.0)) {
                    size += DOUBLE.encodedSizeWithTag(6, value.volume)
                }
                if (!value.afadeInDurationMs.equals(0.0)) {
                    size += DOUBLE.encodedSizeWithTag(7, value.afadeInDurationMs)
                }
                if (!value.afadeOutDurationMs.equals(0.0)) {
                    size += DOUBLE.encodedSizeWithTag(8, value.afadeOutDurationMs)
                }
                if(value.loop) {
                    size += BOOL.encodedSizeWithTag(9, value.loop)
                }
                return size
            }

            // Starts every field at its default and overwrites each one as its tag arrives, so
            // missing fields decode to exactly the values the encoders skip.
            override fun decode(reader: ProtoReader): SourceBGMClipsInfo {
                // The token has to be passed back to endMessageAndGetUnknownFields to close this
                // nested message correctly.
                val token = reader.beginMessage()
                var resouceid: String = ""
                var positionInMediaTimeMs: Double = 0.0
                var startSrcTimeMs: Double = 0.0
                var endSrcTimeMs: Double = 0.0
                var totalSrcDurationMs: Double = 0.0
                var volume: Double = 0.0
                var afadeInDurationMs: Double = 0.0
                var afadeOutDurationMs: Double = 0.0
                var loop: Boolean = false

                while (true) {
                    // A tag of -1 marks the end of this message's bytes.
                    val tag = reader.nextTag()
                    if (tag == -1) {
                        break
                    }
                    // If a tag appears more than once, the later value overwrites the earlier one.
                    // Any tag outside 1–9 is kept by readUnknownField instead of being dropped.
                    when (tag) {
                        1 -> resouceid = STRING.decode(reader)
                        2 -> positionInMediaTimeMs = DOUBLE.decode(reader)
                        3 -> startSrcTimeMs = DOUBLE.decode(reader)
                        4 -> endSrcTimeMs = DOUBLE.decode(reader)
                        5 -> totalSrcDurationMs = DOUBLE.decode(reader)
                        6 -> volume = DOUBLE.decode(reader)
                        7 -> afadeInDurationMs = DOUBLE.decode(reader)
                        8 -> afadeOutDurationMs = DOUBLE.decode(reader)
                        9 -> loop = BOOL.decode(reader)
                        else -> reader.readUnknownField(tag)
                    }
                }
                // Returns the unknown fields collected during the loop, which are then stored on
                // the new instance.
                val unknownFields = reader.endMessageAndGetUnknownFields(token)

                return SourceBGMClipsInfo(
                    resouceid,
                    positionInMediaTimeMs,
                    startSrcTimeMs,
                    endSrcTimeMs,
                    totalSrcDurationMs,
                    volume,
                    afadeInDurationMs,
                    afadeOutDurationMs,
                    loop,
                    unknownFields
                )
            }

            // Keeps all nine field values unchanged and only empties the unknown bytes, since none
            // of the fields is marked for redaction.
            override fun redact(value: SourceBGMClipsInfo): SourceBGMClipsInfo {
                return value.copy(
                    unknownFields = ByteString.EMPTY
                )
            }
        }

        /**
         * Fixes the Java serialization version number for this message type.
         */
        private const val serialVersionUID: Long = 0L
    }
}
