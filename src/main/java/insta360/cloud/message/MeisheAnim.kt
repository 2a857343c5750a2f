/*
 * Holds a two-field protobuf message, a uuid string and a duration_ms double, and converts it to
 * and from the wire format through the Wire library. The companion ADAPTER does all sizing,
 * encoding, decoding and redaction, and the Message base class calls into it. newBuilder and
 * Builder.build carry the same two values, plus any unknown fields, between the immutable message
 * and its mutable builder. Fields at their proto3 default (empty string, 0.0) are left out of the
 * encoded bytes. Unrecognised tags read during decoding are kept and written back out unchanged.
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

class MeisheAnim(

    @field:WireField(tag = 1, adapter = "com.squareup.wire.ProtoAdapter#STRING", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 0)
    @JvmField
    val uuid: String = "",

    @field:WireField(tag = 2, adapter = "com.squareup.wire.ProtoAdapter#DOUBLE", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 1)
    @JvmField
    val durationMs: Double = 0.0,

    unknownFields: ByteString = ByteString.EMPTY
) : Message<MeisheAnim, MeisheAnim.Builder>(ADAPTER, unknownFields) {

    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.uuid = uuid
        builder.duration_ms = durationMs
        builder.addUnknownFields(unknownFields)
        return builder
    }

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is MeisheAnim) return false
        if (unknownFields != other.unknownFields) return false
        if (uuid != other.uuid) return false
        if (durationMs != other.durationMs) return false
        return true
    }

    override fun hashCode(): Int {
        // The cached value lives in the base class, and zero means not yet computed, so a hash
        // that happens to come out as zero is recomputed on every call.
        var result = hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + uuid.hashCode()
            result = result * 37 + durationMs.hashCode()
            hashCode = result
        }
        return result
    }

    override fun toString(): String {
        val result = mutableListOf<String>()
        result += "uuid=${sanitize(uuid)}"
        result += "durationMs=$durationMs"
        return result.joinToString(prefix = "MeisheAnim{", separator = ", ", postfix = "}")
    }

    fun copy(
        uuid: String = this.uuid,
        durationMs: Double = this.durationMs,
        unknownFields: ByteString = this.unknownFields
    ): MeisheAnim = MeisheAnim(uuid, durationMs, unknownFields)

    class Builder : Message.Builder<MeisheAnim, Builder>() {
        @JvmField
        var uuid: String = ""

        @JvmField
        var duration_ms: Double = 0.0

        override fun build(): MeisheAnim {
            return MeisheAnim(
                uuid,
                duration_ms,
                buildUnknownFields()
            )
        }
    }

    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<MeisheAnim> = object : ProtoAdapter<MeisheAnim>(
            FieldEncoding.LENGTH_DELIMITED,
            MeisheAnim::class,
            "type.googleapis.com/insta360.cloud.message.MeisheAnim",
            Syntax.PROTO_3,
            null,
            "ins_cloud_special_effect.proto"
        ) {
            // This must agree byte for byte with encode. A uuid of "abc" costs 1 tag byte + 1
            // length byte + 3 = 5, and any non-zero durationMs costs 1 + 8 = 9, giving 14 plus the
            // unknown bytes.
            override fun encodedSize(value: MeisheAnim): Int {
                var size = value.unknownFields.size
                size += if (value.uuid != "") ProtoAdapter.STRING.encodedSizeWithTag(1, value.uuid) else 0
                // Double.equals treats -0.0 as different from 0.0, so -0.0 is still counted and
                // written while 0.0 is skipped.
                size += if (!value.durationMs.equals(0.0)) ProtoAdapter.DOUBLE.encodedSizeWithTag(2, value.durationMs) else 0
                return size
            }

            override fun encode(writer: ProtoWriter, value: MeisheAnim) {
                if (value.uuid != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.uuid)
                if (!value.durationMs.equals(0.0)) ProtoAdapter.DOUBLE.encodeWithTag(writer, 2, value.durationMs)
                writer.writeBytes(value.unknownFields)
            }

            // The reverse writer fills its buffer from the end, so fields go in last-to-first
            // here. The resulting bytes match the forward encode: tag 1, tag 2, then unknown
            // fields.
            override fun encode(writer: ReverseProtoWriter, value: MeisheAnim) {
                writer.writeBytes(value.unknownFields)
                if (!value.durationMs.equals(0.0)) ProtoAdapter.DOUBLE.encodeWithTag(writer, 2, value.durationMs)
                if (value.uuid != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.uuid)
            }

            override fun decode(reader: ProtoReader): MeisheAnim {
                var uuid = ""
                var duration_ms = 0.0
                // A tag absent from the input keeps its default. If a tag repeats, the later value
                // wins because each read overwrites the earlier one. Any other tag is gathered
                // into the returned unknownFields.
                val unknownFields = reader.forEachTag { tag ->
                    when (tag) {
                        1 -> uuid = ProtoAdapter.STRING.decode(reader)
                        2 -> duration_ms = ProtoAdapter.DOUBLE.decode(reader)
                        else -> reader.readUnknownField(tag)
                    }
                }
                return MeisheAnim(
                    uuid,
                    duration_ms,
                    unknownFields
                )
            }

            // Only unknown fields are dropped; uuid and durationMs carry over, since neither is
            // marked as redacted.
            override fun redact(value: MeisheAnim): MeisheAnim {
                return value.copy(
                    unknownFields = ByteString.EMPTY
                )
            }
        }

        private const val serialVersionUID: Long = 0L
    }
}
