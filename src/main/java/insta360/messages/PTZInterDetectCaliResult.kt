/*
 * Carries five unsigned 32-bit integer fields as a proto3 message on the Wire runtime, with a
 * mutable Builder and one shared ADAPTER in the companion that reads and writes the wire form.
 * encodedSize and both encode methods in the adapter skip zero fields in the same way, and decode
 * loops over tags to rebuild an immutable instance. Tags the adapter does not recognise are kept
 * as raw unknownFields, which decode, newBuilder, copy, equals and hashCode all carry along.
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
 * Every field uses OMIT_IDENTITY, so a value of 0 is never written and a missing tag decodes as 0;
 * a reader cannot tell an explicit 0 from an absent field.
 */
class PTZInterDetectCaliResult(
    @field:WireField(
        tag = 1,
        adapter = "com.squareup.wire.ProtoAdapter#UINT32",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 0
    )
    @JvmField
    val POS: Int = 0,
    @field:WireField(
        tag = 2,
        adapter = "com.squareup.wire.ProtoAdapter#UINT32",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 1
    )
    @JvmField
    val INF: Int = 0,
    @field:WireField(
        tag = 3,
        adapter = "com.squareup.wire.ProtoAdapter#UINT32",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 2
    )
    @JvmField
    val NEAR: Int = 0,
    @field:WireField(
        tag = 4,
        adapter = "com.squareup.wire.ProtoAdapter#UINT32",
        jsonName = "INFDEFAULT",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 3
    )
    @JvmField
    val INF_DEFAULT: Int = 0,
    @field:WireField(
        tag = 5,
        adapter = "com.squareup.wire.ProtoAdapter#UINT32",
        jsonName = "NEARDEFAULT",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 4
    )
    @JvmField
    val NEAR_DEFAULT: Int = 0,
    unknownFields: ByteString = ByteString.EMPTY
) : Message<PTZInterDetectCaliResult, PTZInterDetectCaliResult.Builder>(ADAPTER, unknownFields) {
    /**
     * Starts a Builder preloaded with every field and the retained unknownFields, so build() on an
     * unchanged builder yields an instance equal to this one.
     */
    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.POS = POS
        builder.INF = INF
        builder.NEAR = NEAR
        builder.INF_DEFAULT = INF_DEFAULT
        builder.NEAR_DEFAULT = NEAR_DEFAULT
        builder.addUnknownFields(unknownFields)
        return builder
    }

    /**
     * Compares unknownFields before the five integers, so two messages with identical known values
     * but different retained unknown bytes are not equal.
     */
    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is PTZInterDetectCaliResult) return false
        if (unknownFields != other.unknownFields) return false
        if (POS != other.POS) return false
        if (INF != other.INF) return false
        if (NEAR != other.NEAR) return false
        if (INF_DEFAULT != other.INF_DEFAULT) return false
        if (NEAR_DEFAULT != other.NEAR_DEFAULT) return false
        return true
    }

    override fun hashCode(): Int {
        // Cached in the inherited field; 0 means not computed yet.
        var result = hashCode
        // A hash that really works out to 0 looks the same as the not-yet-computed marker, so it
        // is recomputed on every call rather than cached.
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + POS.hashCode()
            result = result * 37 + INF.hashCode()
            result = result * 37 + NEAR.hashCode()
            result = result * 37 + INF_DEFAULT.hashCode()
            result = result * 37 + NEAR_DEFAULT.hashCode()
            hashCode = result
        }
        return result
    }

    /**
     * Lists all five fields even when they are 0, unlike the encoder, e.g.
     * PTZInterDetectCaliResult{POS=0, INF=3, NEAR=0, INF_DEFAULT=0, NEAR_DEFAULT=0}; unknownFields
     * are not shown.
     */
    override fun toString(): String {
        val result = mutableListOf<String>()
        result += """POS=$POS"""
        result += """INF=$INF"""
        result += """NEAR=$NEAR"""
        result += """INF_DEFAULT=$INF_DEFAULT"""
        result += """NEAR_DEFAULT=$NEAR_DEFAULT"""
        return result.joinToString(prefix = "PTZInterDetectCaliResult{", separator = ", ", postfix = "}")
    }

    fun copy(
        POS: Int = this.POS,
        INF: Int = this.INF,
        NEAR: Int = this.NEAR,
        INF_DEFAULT: Int = this.INF_DEFAULT,
        NEAR_DEFAULT: Int = this.NEAR_DEFAULT,
        unknownFields: ByteString = this.unknownFields
    ): PTZInterDetectCaliResult = PTZInterDetectCaliResult(POS, INF, NEAR, INF_DEFAULT, NEAR_DEFAULT,
            unknownFields)

    class Builder : Message.Builder<PTZInterDetectCaliResult, PTZInterDetectCaliResult.Builder>() {
        @JvmField
        var POS: Int = 0

        @JvmField
        var INF: Int = 0

        @JvmField
        var NEAR: Int = 0

        @JvmField
        var INF_DEFAULT: Int = 0

        @JvmField
        var NEAR_DEFAULT: Int = 0

        override fun build(): PTZInterDetectCaliResult = PTZInterDetectCaliResult(POS, INF, NEAR,
                INF_DEFAULT, NEAR_DEFAULT, buildUnknownFields())
    }

    companion object {
        private const val serialVersionUID: Long = 0L

        /**
         * Shared, stateless codec used by the Message base class; it registers the proto3 type URL
         * and the source ptz.proto, and LENGTH_DELIMITED means the message is length-prefixed when
         * nested in another message.
         */
        @JvmField
        val ADAPTER: ProtoAdapter<PTZInterDetectCaliResult> =
                object : ProtoAdapter<PTZInterDetectCaliResult>(
            FieldEncoding.LENGTH_DELIMITED, 
            PTZInterDetectCaliResult::class, 
            "type.googleapis.com/insta360.messages.PTZInterDetectCaliResult", 
            Syntax.PROTO_3, 
            null, 
            "ptz.proto"
        ) {
            // Must apply the same != 0 checks as both encode methods, or a length prefix computed
            // from it would not match the bytes written; e.g. only POS = 5 gives 1 tag byte + 1
            // varint byte = 2, and POS = 300 gives 1 + 2 = 3.
            override fun encodedSize(value: PTZInterDetectCaliResult): Int {
                var size = value.unknownFields.size
                if (value.POS != 0) size += UINT32.encodedSizeWithTag(1, value.POS)
                if (value.INF != 0) size += UINT32.encodedSizeWithTag(2, value.INF)
                if (value.NEAR != 0) size += UINT32.encodedSizeWithTag(3, value.NEAR)
                if (value.INF_DEFAULT != 0) size += UINT32.encodedSizeWithTag(4,
                        value.INF_DEFAULT)
                if (value.NEAR_DEFAULT != 0) size += UINT32.encodedSizeWithTag(5,
                        value.NEAR_DEFAULT)
                return size
            }

            // Writes known fields in ascending tag order, then appends the unknown bytes verbatim,
            // so unrecognised data is echoed after the known fields.
            override fun encode(writer: ProtoWriter, value: PTZInterDetectCaliResult) {
                if (value.POS != 0) UINT32.encodeWithTag(writer, 1, value.POS)
                if (value.INF != 0) UINT32.encodeWithTag(writer, 2, value.INF)
                if (value.NEAR != 0) UINT32.encodeWithTag(writer, 3, value.NEAR)
                if (value.INF_DEFAULT != 0) UINT32.encodeWithTag(writer, 4, value.INF_DEFAULT)
                if (value.NEAR_DEFAULT != 0) UINT32.encodeWithTag(writer, 5, value.NEAR_DEFAULT)
                writer.writeBytes(value.unknownFields)
            }

            // The reverse writer fills its buffer back to front, so fields go in last to first.
            override fun encode(writer: ReverseProtoWriter, value: PTZInterDetectCaliResult) {
                writer.writeBytes(value.unknownFields)
                if (value.NEAR_DEFAULT != 0) UINT32.encodeWithTag(writer, 5, value.NEAR_DEFAULT)
                if (value.INF_DEFAULT != 0) UINT32.encodeWithTag(writer, 4, value.INF_DEFAULT)
                if (value.NEAR != 0) UINT32.encodeWithTag(writer, 3, value.NEAR)
                if (value.INF != 0) UINT32.encodeWithTag(writer, 2, value.INF)
                if (value.POS != 0) UINT32.encodeWithTag(writer, 1, value.POS)
            }

            override fun decode(reader: ProtoReader): PTZInterDetectCaliResult {
                // Locals start at the proto3 default 0, so any field missing from the input stays
                // 0 in the result.
                var POS: Int = 0
                var INF: Int = 0
                var NEAR: Int = 0
                var INF_DEFAULT: Int = 0
                var NEAR_DEFAULT: Int = 0
                // The token pairs this beginMessage with the endMessageAndGetUnknownFields call
                // below, which also hands back every byte skipped by readUnknownField.
                val token = reader.beginMessage()
                while (true) {
                    // nextTag returns -1 once the message's bytes are used up, which ends the
                    // loop; a tag seen twice simply overwrites the earlier value, so the last
                    // occurrence wins.
                    val tmpTag = reader.nextTag()
                    when (tmpTag) {
                        -1 -> break
                        1 -> POS = UINT32.decode(reader)
                        2 -> INF = UINT32.decode(reader)
                        3 -> NEAR = UINT32.decode(reader)
                        4 -> INF_DEFAULT = UINT32.decode(reader)
                        5 -> NEAR_DEFAULT = UINT32.decode(reader)
                        else -> reader.readUnknownField(tmpTag)
                    }
                }
                return PTZInterDetectCaliResult(
                    POS = POS,
                    INF = INF,
                    NEAR = NEAR,
                    INF_DEFAULT = INF_DEFAULT,
                    NEAR_DEFAULT = NEAR_DEFAULT,
                    unknownFields = reader.endMessageAndGetUnknownFields(token)
                )
            }

            // No field is marked redacted, so redaction only drops the unknown bytes and keeps all
            // five integers.
            override fun redact(value: PTZInterDetectCaliResult): PTZInterDetectCaliResult =
                    value.copy(unknownFields = ByteString.EMPTY)
        }
    }
}
