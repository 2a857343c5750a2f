/*
 * Wraps a single float distance under tag 1 in a proto3 message and moves it between object and
 * wire form through the companion ADAPTER. Changes go through copy() or newBuilder() followed by
 * build(), and both carry over the unknown fields read from the wire. Decoding keeps unrecognised
 * tags as raw bytes, which encoding writes back after the distance.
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

class PresetSpiralParam(
    @field:WireField(
        tag = 1,
        adapter = "com.squareup.wire.ProtoAdapter#FLOAT",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 0,
    )
    @JvmField
    val distance: Float = 0f,
    unknownFields: ByteString = ByteString.EMPTY,
) : Message<PresetSpiralParam, PresetSpiralParam.Builder>(ADAPTER, unknownFields) {
    /**
     * Passing the unknown fields on means an untouched builder builds a message equal to this one.
     */
    override fun newBuilder(): Builder = Builder().also {
        it.distance = distance
        it.addUnknownFields(unknownFields)
    }

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is PresetSpiralParam) return false
        if (unknownFields != other.unknownFields) return false
        return distance == other.distance
    }

    /**
     * The result is memoised in the hashCode field inherited from Message. A computed value of 0
     * cannot be told apart from "not yet computed", so it is simply calculated again.
     */
    override fun hashCode(): Int {
        var result = hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + distance.hashCode()
            hashCode = result
        }
        return result
    }

    override fun toString(): String {
        val result = mutableListOf<String>()
        result.add("distance=$distance")
        return result.joinToString(prefix = "PresetSpiralParam{", separator = ", ", postfix = "}")
    }

    fun copy(
        distance: Float = this.distance,
        unknownFields: ByteString = this.unknownFields,
    ): PresetSpiralParam = PresetSpiralParam(distance, unknownFields)

    class Builder : Message.Builder<PresetSpiralParam, Builder>() {
        @JvmField
        var distance: Float = 0f

        override fun build(): PresetSpiralParam = PresetSpiralParam(
            distance = distance,
            unknownFields = buildUnknownFields()
        )
    }

    companion object {
        private const val serialVersionUID: Long = 0L

        @JvmField
        val ADAPTER: ProtoAdapter<PresetSpiralParam> = object : ProtoAdapter<PresetSpiralParam>(
            FieldEncoding.LENGTH_DELIMITED,
            PresetSpiralParam::class,
            "type.googleapis.com/insta360.messages.fc.PresetSpiralParam",
            Syntax.PROTO_3,
            null,
            "commands/flight_manager.proto"
        ) {
            // A distance that is written costs 5 bytes: one key byte for tag 1 plus a fixed
            // four-byte float. So distance 2.0 with no unknown fields reports 5, and distance 0.0
            // reports 0. This total must equal what encode writes.
            override fun encodedSize(`value`: PresetSpiralParam): Int {
                var size = value.unknownFields.size
                // equals() compares bit patterns, so -0.0 is still written
                if (!value.distance.equals(0f)) size += ProtoAdapter.FLOAT.encodedSizeWithTag(1, value.distance)
                return size
            }

            override fun encode(writer: ProtoWriter, `value`: PresetSpiralParam) {
                if (!value.distance.equals(0f)) ProtoAdapter.FLOAT.encodeWithTag(writer, 1, value.distance)
                writer.writeBytes(value.unknownFields)
            }

            // The writer prepends, so the unknown fields are written first here. That leaves the
            // distance ahead of them in the final bytes, as in the forward encode.
            override fun encode(writer: ReverseProtoWriter, `value`: PresetSpiralParam) {
                writer.writeBytes(value.unknownFields)
                if (!value.distance.equals(0f)) ProtoAdapter.FLOAT.encodeWithTag(writer, 1, value.distance)
            }

            // A missing tag 1 leaves distance at 0f, the value that encode omits, so the default
            // makes the round trip as an absent field.
            override fun decode(reader: ProtoReader): PresetSpiralParam {
                var distance = 0f
                val unknownFields = reader.forEachTag { tag ->
                    when (tag) {
                        1 -> distance = ProtoAdapter.FLOAT.decode(reader)
                        else -> reader.readUnknownField(tag)
                    }
                }
                return PresetSpiralParam(
                    distance = distance,
                    unknownFields = unknownFields
                )
            }

            // Only the unknown fields are cleared; distance is kept as it is.
            override fun redact(`value`: PresetSpiralParam): PresetSpiralParam = value.copy(
                unknownFields = ByteString.EMPTY
            )
        }
    }
}
