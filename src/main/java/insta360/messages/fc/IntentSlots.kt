/*
 * Holds five integer slots of an intent as an immutable proto3 message and turns it into protobuf
 * bytes and back through the Wire library. ADAPTER does all sizing, encoding and decoding. The
 * Builder and copy are two ways to derive a changed instance, and both carry unknown fields along,
 * so bytes from tags this class does not know survive a decode and re-encode. A field is left out
 * of the bytes when it is zero, so a zero value and an absent field read back the same.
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

/** Distance, height and target slots of an intent. */
class IntentSlots(
    @field:WireField(tag = 1, adapter = "com.squareup.wire.ProtoAdapter#INT32", label = WireField.Label.OMIT_IDENTITY, jsonName = "distanceMeter", schemaIndex = 0)
    @JvmField
    val distance_meter: Int = 0,

    @field:WireField(tag = 2, adapter = "com.squareup.wire.ProtoAdapter#INT32", label = WireField.Label.OMIT_IDENTITY, jsonName = "distanceInch", schemaIndex = 1)
    @JvmField
    val distance_inch: Int = 0,

    @field:WireField(tag = 3, adapter = "com.squareup.wire.ProtoAdapter#INT32", label = WireField.Label.OMIT_IDENTITY, jsonName = "heightMeter", schemaIndex = 2)
    @JvmField
    val height_meter: Int = 0,

    @field:WireField(tag = 4, adapter = "com.squareup.wire.ProtoAdapter#INT32", label = WireField.Label.OMIT_IDENTITY, jsonName = "heightInch", schemaIndex = 3)
    @JvmField
    val height_inch: Int = 0,

    @field:WireField(tag = 5, adapter = "com.squareup.wire.ProtoAdapter#INT32", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 4)
    @JvmField
    val target: Int = 0,

    unknownFields: ByteString = ByteString.EMPTY
) : Message<IntentSlots, IntentSlots.Builder>(ADAPTER, unknownFields) {

    /**
     * Starts a Builder with every field and the unknown-field bytes of this instance, so build()
     * on an unchanged builder gives an equal message.
     */
    override fun newBuilder(): Builder = Builder().also {
        it.distance_meter = distance_meter
        it.distance_inch = distance_inch
        it.height_meter = height_meter
        it.height_inch = height_inch
        it.target = target
        it.addUnknownFields(unknownFields)
    }

    /**
     * Returns a new instance with any named fields replaced; unnamed ones, including
     * unknownFields, keep this instance's values.
     */
    fun copy(
        distance_meter: Int = this.distance_meter,
        distance_inch: Int = this.distance_inch,
        height_meter: Int = this.height_meter,
        height_inch: Int = this.height_inch,
        target: Int = this.target,
        unknownFields: ByteString = this.unknownFields
    ): IntentSlots = IntentSlots(distance_meter, distance_inch, height_meter, height_inch, target, unknownFields)

    /**
     * Unknown-field bytes count toward equality, so two instances with the same five slots differ
     * if one was decoded with extra tags.
     */
    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is IntentSlots) return false
        return unknownFields == other.unknownFields &&
            distance_meter == other.distance_meter &&
            distance_inch == other.distance_inch &&
            height_meter == other.height_meter &&
            height_inch == other.height_inch &&
            target == other.target
    }

    /**
     * Caches the result in the inherited hashCode field, where 0 means not yet computed; a hash
     * that works out to exactly 0 is simply recomputed on each call. Multiplying by 37 wraps on
     * Int overflow, which only changes the hash value.
     */
    override fun hashCode(): Int {
        var result = hashCode
        if (result != 0) return result
        result = unknownFields.hashCode()
        result = result * 37 + distance_meter
        result = result * 37 + distance_inch
        result = result * 37 + height_meter
        result = result * 37 + height_inch
        result = result * 37 + target
        hashCode = result
        return result
    }

    /**
     * Lists every slot, zeros included, and leaves out unknown fields.
     */
    override fun toString(): String = buildString {
        val pairs = mutableListOf<String>()
        pairs += "distance_meter=$distance_meter"
        pairs += "distance_inch=$distance_inch"
        pairs += "height_meter=$height_meter"
        pairs += "height_inch=$height_inch"
        pairs += "target=$target"
        append("IntentSlots{")
        append(pairs.joinToString(", "))
        append('}')
    }

    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<IntentSlots> = object : ProtoAdapter<IntentSlots>(
            FieldEncoding.LENGTH_DELIMITED,
            IntentSlots::class,
            "type.googleapis.com/insta360.messages.fc.IntentSlots",
            Syntax.PROTO_3,
            null,
            "commands/fc_asr.proto"
        ) {
            // Must agree byte for byte with both encode methods, so it skips zero fields under the
            // same tests. For example, distance_meter = 5 adds 2 (one tag byte, one varint byte),
            // while a negative INT32 is sign-extended to a 10-byte varint and adds 11.
            override fun encodedSize(value: IntentSlots): Int {
                var size = value.unknownFields.size
                if (value.distance_meter != 0) size += ProtoAdapter.INT32.encodedSizeWithTag(1, value.distance_meter)
                if (value.distance_inch != 0) size += ProtoAdapter.INT32.encodedSizeWithTag(2, value.distance_inch)
                if (value.height_meter != 0) size += ProtoAdapter.INT32.encodedSizeWithTag(3, value.height_meter)
                if (value.height_inch != 0) size += ProtoAdapter.INT32.encodedSizeWithTag(4, value.height_inch)
                if (value.target != 0) size += ProtoAdapter.INT32.encodedSizeWithTag(5, value.target)
                return size
            }

            // The reverse writer fills its buffer from the end, so unknown fields go in first and
            // tags run from 5 down to 1. The finished bytes then match the forward encode below:
            // tags 1 to 5, then unknown fields.
            override fun encode(writer: ReverseProtoWriter, value: IntentSlots) {
                writer.writeBytes(value.unknownFields)
                if (value.target != 0) ProtoAdapter.INT32.encodeWithTag(writer, 5, value.target)
                if (value.height_inch != 0) ProtoAdapter.INT32.encodeWithTag(writer, 4, value.height_inch)
                if (value.height_meter != 0) ProtoAdapter.INT32.encodeWithTag(writer, 3, value.height_meter)
                if (value.distance_inch != 0) ProtoAdapter.INT32.encodeWithTag(writer, 2, value.distance_inch)
                if (value.distance_meter != 0) ProtoAdapter.INT32.encodeWithTag(writer, 1, value.distance_meter)
            }

            override fun encode(writer: ProtoWriter, value: IntentSlots) {
                if (value.distance_meter != 0) ProtoAdapter.INT32.encodeWithTag(writer, 1, value.distance_meter)
                if (value.distance_inch != 0) ProtoAdapter.INT32.encodeWithTag(writer, 2, value.distance_inch)
                if (value.height_meter != 0) ProtoAdapter.INT32.encodeWithTag(writer, 3, value.height_meter)
                if (value.height_inch != 0) ProtoAdapter.INT32.encodeWithTag(writer, 4, value.height_inch)
                if (value.target != 0) ProtoAdapter.INT32.encodeWithTag(writer, 5, value.target)
                writer.writeBytes(value.unknownFields)
            }

            // Reads tag by tag until nextTag() returns -1 at the end of the message. A tag seen
            // twice keeps its last value, and any tag other than 1 to 5 is kept as unknown fields,
            // collected through the token from beginMessage().
            override fun decode(reader: ProtoReader): IntentSlots {
                var distance_meter = 0
                var distance_inch = 0
                var height_meter = 0
                var height_inch = 0
                var target = 0
                val token = reader.beginMessage()
                while (true) {
                    when (val tag = reader.nextTag()) {
                        -1 -> break
                        1 -> distance_meter = ProtoAdapter.INT32.decode(reader)
                        2 -> distance_inch = ProtoAdapter.INT32.decode(reader)
                        3 -> height_meter = ProtoAdapter.INT32.decode(reader)
                        4 -> height_inch = ProtoAdapter.INT32.decode(reader)
                        5 -> target = ProtoAdapter.INT32.decode(reader)
                        else -> reader.readUnknownField(tag)
                    }
                }
                return IntentSlots(
                    distance_meter = distance_meter,
                    distance_inch = distance_inch,
                    height_meter = height_meter,
                    height_inch = height_inch,
                    target = target,
                    unknownFields = reader.endMessageAndGetUnknownFields(token)
                )
            }

            // Drops only the unknown fields; all five slots are kept since none is marked
            // redacted.
            override fun redact(value: IntentSlots): IntentSlots = value.copy(unknownFields = ByteString.EMPTY)
        }
    }

    /**
     * Mutable fields start at 0, the same defaults the constructor and decode use; build() copies
     * them along with any unknown fields added through the base builder.
     */
    class Builder : Message.Builder<IntentSlots, Builder>() {
        @JvmField
        var distance_meter: Int = 0

        @JvmField
        var distance_inch: Int = 0

        @JvmField
        var height_meter: Int = 0

        @JvmField
        var height_inch: Int = 0

        @JvmField
        var target: Int = 0

        override fun build(): IntentSlots = IntentSlots(
            distance_meter = distance_meter,
            distance_inch = distance_inch,
            height_meter = height_meter,
            height_inch = height_inch,
            target = target,
            unknownFields = buildUnknownFields()
        )
    }
}
