/*
 * Holds a single float distance as an immutable proto3 message and converts it to and from the
 * protobuf wire format through the companion ADAPTER. Decoding builds a new instance from a
 * ProtoReader and keeps any unrecognised tags in unknownFields. Encoding writes distance only when
 * it is not 0f and then replays those unknown bytes, so unknown data survives a decode and
 * re-encode round trip. Builder and newBuilder give a mutable path that copies both the field and
 * the unknown bytes.
 */
package insta360.messages.fc

import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.WireField
import com.squareup.wire.FieldEncoding
import com.squareup.wire.ProtoReader
import com.squareup.wire.Syntax
import okio.ByteString

class PresetCommetParam(
    @WireField(
        tag = 1,
        adapter = "com.squareup.wire.ProtoAdapter#FLOAT",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 0,
    )
    @JvmField
    val distance: Float = 0f,
    unknownFields: ByteString = ByteString.EMPTY,
) : Message<PresetCommetParam, PresetCommetParam.Builder>(ADAPTER, unknownFields) {

    fun copy(
        distance: Float = this.distance,
        unknownFields: ByteString = this.unknownFields,
    ): PresetCommetParam = PresetCommetParam(distance, unknownFields)

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is PresetCommetParam) return false
        if (unknownFields != other.unknownFields) return false
        return distance == other.distance
    }

    /**
     * Caches the hash in the base Message field, where 0 means not computed yet, so a hash that
     * works out to exactly 0 is recomputed on every call.
     */
    override fun hashCode(): Int {
        var result = super.hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + distance.hashCode()
            super.hashCode = result
        }
        return result
    }

    override fun toString(): String = mutableListOf<String>().apply { add("distance=$distance") }
        .joinToString(", ", "PresetCommetParam{", "}")

    override fun newBuilder(): Builder = Builder().also { builder ->
        builder.distance = this.distance
        builder.addUnknownFields(unknownFields)
    }

    class Builder : Message.Builder<PresetCommetParam, Builder>() {
        @JvmField
        var distance: Float = 0f

        override fun build(): PresetCommetParam = PresetCommetParam(distance, buildUnknownFields())

    }

    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<PresetCommetParam> = object : ProtoAdapter<PresetCommetParam>(
            FieldEncoding.LENGTH_DELIMITED,
            PresetCommetParam::class,
            "type.googleapis.com/insta360.messages.fc.PresetCommetParam",
            Syntax.PROTO_3,
            null,
            "commands/flight_manager.proto"
        ) {
            // Must count exactly the bytes that encode writes: for distance 2.5f that is the
            // unknown bytes plus 5 (one tag byte and four fixed32 bytes), and for 0f it is only
            // the unknown bytes.
            override fun encodedSize(value: PresetCommetParam): Int {
                var size = value.unknownFields.size
                if (!value.distance.equals(0f)) size += ProtoAdapter.FLOAT.encodedSizeWithTag(1, value.distance)
                return size
            }

            override fun encode(writer: ProtoWriter, value: PresetCommetParam) {
                // Float.equals compares bit patterns, so -0f counts as different from 0f and is
                // written, while 0f, the proto3 default, is left off the wire.
                if (!value.distance.equals(0f)) ProtoAdapter.FLOAT.encodeWithTag(writer, 1, value.distance)
                writer.writeBytes(value.unknownFields)
            }

            // The reverse writer fills its buffer from the end, so the unknown bytes go in first
            // here and land after distance in the output, which matches the forward encode.
            override fun encode(writer: ReverseProtoWriter, value: PresetCommetParam) {
                writer.writeBytes(value.unknownFields)
                if (!value.distance.equals(0f)) ProtoAdapter.FLOAT.encodeWithTag(writer, 1, value.distance)
            }

            // A repeated tag 1 overwrites distance, so the last value read wins, and a stream with
            // no tags yields distance 0f.
            override fun decode(reader: ProtoReader): PresetCommetParam {
                var distance = 0f
                val token = reader.beginMessage()
                while (true) {
                    when (val tag = reader.nextTag()) {
                        -1 -> break
                        1 -> distance = ProtoAdapter.FLOAT.decode(reader)
                        else -> reader.readUnknownField(tag)
                    }
                }
                return PresetCommetParam(distance, reader.endMessageAndGetUnknownFields(token))
            }

            // Only the unknown bytes are dropped; no field is marked for redaction, so distance is
            // kept.
            override fun redact(value: PresetCommetParam): PresetCommetParam = value.copy(
                unknownFields = ByteString.EMPTY,
            )
        }

        private const val serialVersionUID: Long = 0L
    }
}
