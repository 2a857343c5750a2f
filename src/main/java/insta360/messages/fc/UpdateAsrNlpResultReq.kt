/*
 * Defines an immutable proto3 message holding five enum fields, an optional nested IntentSlots
 * message and a string, plus a mutable Builder and a ProtoAdapter that turns it into wire bytes
 * and back. Instances come from the constructor, from copy, or from Builder.build(), and
 * newBuilder feeds every value, unknown bytes included, back into a Builder. On output, ADAPTER
 * skips every field still at its default and appends the preserved unknown bytes. On input, it
 * accepts tags in any order and keeps unrecognized tags and unrecognized enum numbers as unknown
 * fields, so they survive a decode and re-encode. hashCode is computed once and cached in the
 * inherited hashCode field.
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
import com.squareup.wire.internal.sanitize
import okio.ByteString

/**
 * Every constructor default is the proto3 default that encoding omits, so a message built with no
 * arguments has an encodedSize of 0 and encodes to an empty byte string.
 */
class UpdateAsrNlpResultReq(
    main_intent_id: MainIntent = MainIntent.MAIN_INTENT_UNKNOWN,
    position_intent_id: PositionIntent = PositionIntent.POSITION_INTENT_UNKNOWN,
    distance_intent_id: DistanceIntent = DistanceIntent.DISTANCE_INTENT_UNKNOWN,
    height_intent_id: HeightIntent = HeightIntent.HEIGHT_INTENT_UNKNOWN,
    rotation_intent_id: RotationIntent = RotationIntent.ROTATION_INTENT_UNKNOWN,
    slots: IntentSlots? = null,
    asr_result: String = "",
    unknownFields: ByteString = ByteString.EMPTY
) : Message<UpdateAsrNlpResultReq, UpdateAsrNlpResultReq.Builder>(ADAPTER, unknownFields) {
    /**
     * OMIT_IDENTITY means tag 1 is written only when the value differs from MAIN_INTENT_UNKNOWN,
     * and jsonName supplies the camel-case key used for JSON.
     */
    @WireField(
        tag = 1,
        adapter = "insta360.messages.fc.MainIntent#ADAPTER",
        label = WireField.Label.OMIT_IDENTITY,
        jsonName = "mainIntentId",
        schemaIndex = 0
    )
    @JvmField
    val main_intent_id: MainIntent =
        main_intent_id

    @WireField(
        tag = 2,
        adapter = "insta360.messages.fc.PositionIntent#ADAPTER",
        label = WireField.Label.OMIT_IDENTITY,
        jsonName = "positionIntentId",
        schemaIndex = 1
    )
    @JvmField
    val position_intent_id: PositionIntent =
        position_intent_id

    @WireField(
        tag = 3,
        adapter = "insta360.messages.fc.DistanceIntent#ADAPTER",
        label = WireField.Label.OMIT_IDENTITY,
        jsonName = "distanceIntentId",
        schemaIndex = 2
    )
    @JvmField
    val distance_intent_id: DistanceIntent =
        distance_intent_id

    @WireField(
        tag = 4,
        adapter = "insta360.messages.fc.HeightIntent#ADAPTER",
        label = WireField.Label.OMIT_IDENTITY,
        jsonName = "heightIntentId",
        schemaIndex = 3
    )
    @JvmField
    val height_intent_id: HeightIntent =
        height_intent_id

    @WireField(
        tag = 5,
        adapter = "insta360.messages.fc.RotationIntent#ADAPTER",
        label = WireField.Label.OMIT_IDENTITY,
        jsonName = "rotationIntentId",
        schemaIndex = 4
    )
    @JvmField
    val rotation_intent_id: RotationIntent =
        rotation_intent_id

    /**
     * Unlike the other fields, absence here is represented by null rather than a default constant,
     * and only a non-null value is encoded.
     */
    @WireField(
        tag = 6,
        adapter = "insta360.messages.fc.IntentSlots#ADAPTER",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 5
    )
    @JvmField
    val slots: IntentSlots? =
        slots

    /**
     * An empty string is this field's default and is never written to the wire.
     */
    @WireField(
        tag = 7,
        adapter = "com.squareup.wire.ProtoAdapter#STRING",
        label = WireField.Label.OMIT_IDENTITY,
        jsonName = "asrResult",
        schemaIndex = 6
    )
    @JvmField
    val asr_result: String =
        asr_result

    /**
     * Each property is copied into the Builder, so calling build() on an untouched result yields a
     * message equal to this one.
     */
    override fun newBuilder(): Builder =
        Builder().also {
            it.mainIntentId = main_intent_id
            it.positionIntentId = position_intent_id
            it.distanceIntentId = distance_intent_id
            it.heightIntentId = height_intent_id
            it.rotationIntentId = rotation_intent_id
            it.slots = slots
            it.asrResult = asr_result
            // The preserved unknown bytes travel with the Builder and come back out of
            // buildUnknownFields(), so they are not lost in a newBuilder/build round trip.
            it.addUnknownFields(unknownFields)
        }

    /**
     * unknownFields take part in equality, so two messages with the same known fields but
     * different preserved bytes compare unequal.
     */
    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is UpdateAsrNlpResultReq) return false
        return unknownFields == other.unknownFields
            && main_intent_id == other.main_intent_id && position_intent_id == other.position_intent_id && distance_intent_id == other.distance_intent_id && height_intent_id == other.height_intent_id
            && rotation_intent_id == other.rotation_intent_id && slots == other.slots && asr_result == other.asr_result
    }

    // A cached value of 0 means the hash has not been computed yet.
    override fun hashCode(): Int =
        hashCode.takeIf { it != 0 } ?: unknownFields.hashCode().let {
            // The fold starts from the unknownFields hash, and each step multiplies the running
            // value by 37 before adding the next field's hash in tag order, with Int overflow
            // simply wrapping.
            it * 37 + main_intent_id.hashCode()
        }.let {
            it * 37 + position_intent_id.hashCode()
        }.let {
            it * 37 + distance_intent_id.hashCode()
        }.let {
            it * 37 + height_intent_id.hashCode()
        }.let {
            it * 37 + rotation_intent_id.hashCode()
        }.let {
            // A null slots contributes 0 at this step.
            it * 37 + (slots?.hashCode() ?: 0)
        }.let {
            // The result is cached in the inherited field, but a result that is exactly 0 looks
            // the same as "not computed" and is recalculated on every call.
            it * 37 + asr_result.hashCode()
        }.also { hashCode = it }

    /**
     * Known fields are listed in tag order and unknownFields are never printed.
     */
    override fun toString(): String =
        mutableListOf<String>().apply {
            add("main_intent_id=$main_intent_id")
            add("position_intent_id=$position_intent_id")
            add("distance_intent_id=$distance_intent_id")
            add("height_intent_id=$height_intent_id")
            add("rotation_intent_id=$rotation_intent_id")
            // slots is left out entirely when null instead of being printed as null.
            if (slots != null) add("slots=$slots")
            // asr_result passes through Wire's sanitize helper rather than being interpolated raw.
            add("asr_result=${sanitize(asr_result)}")
        }.joinToString(
            separator = ", ",
            prefix = "UpdateAsrNlpResultReq{",
            postfix = "}"
        )

    /**
     * Each argument defaults to the current value, so copy(asr_result = "x") changes only that
     * field and keeps the unknown bytes; redact relies on this to replace just two values.
     */
    fun copy(
        main_intent_id: MainIntent = this.main_intent_id,
        position_intent_id: PositionIntent = this.position_intent_id,
        distance_intent_id: DistanceIntent = this.distance_intent_id,
        height_intent_id: HeightIntent = this.height_intent_id,
        rotation_intent_id: RotationIntent = this.rotation_intent_id,
        slots: IntentSlots? = this.slots,
        asr_result: String = this.asr_result,
        unknownFields: ByteString = this.unknownFields
    ): UpdateAsrNlpResultReq = UpdateAsrNlpResultReq(
        main_intent_id,
        position_intent_id,
        distance_intent_id,
        height_intent_id,
        rotation_intent_id,
        slots,
        asr_result,
        unknownFields
    )

    /**
     * Mutable counterpart of the message, using camel-case property names. Each property starts at
     * the same default the constructor uses.
     */
    class Builder : Message.Builder<UpdateAsrNlpResultReq, Builder>() {
        @JvmField
        var mainIntentId: MainIntent = MainIntent.MAIN_INTENT_UNKNOWN

        @JvmField
        var positionIntentId: PositionIntent = PositionIntent.POSITION_INTENT_UNKNOWN

        @JvmField
        var distanceIntentId: DistanceIntent = DistanceIntent.DISTANCE_INTENT_UNKNOWN

        @JvmField
        var heightIntentId: HeightIntent = HeightIntent.HEIGHT_INTENT_UNKNOWN

        @JvmField
        var rotationIntentId: RotationIntent = RotationIntent.ROTATION_INTENT_UNKNOWN

        // Left null, it produces a message whose slots field is omitted on encode.
        @JvmField
        var slots: IntentSlots? = null

        @JvmField
        var asrResult: String = ""

        // buildUnknownFields() returns whatever bytes were added to this Builder, for example by
        // newBuilder, so they reach the built message.
        override fun build(): UpdateAsrNlpResultReq =
            UpdateAsrNlpResultReq(

                main_intent_id = mainIntentId,
                position_intent_id = positionIntentId,
                distance_intent_id = distanceIntentId,
                height_intent_id = heightIntentId,
                rotation_intent_id = rotationIntentId,
                slots = slots,
                asr_result = asrResult,

                unknownFields = buildUnknownFields()
            )
    }

    /**
     * ADAPTER is passed to the Message superclass by the class header and is the object other
     * adapters reach through the "#ADAPTER" strings in WireField annotations.
     */
    companion object {
        /**
         * LENGTH_DELIMITED is how this message is framed when embedded in another one. The type
         * URL identifies it when packed into an Any, and the last argument names the source schema
         * file.
         */
        @JvmField
        val ADAPTER: ProtoAdapter<UpdateAsrNlpResultReq> = object : ProtoAdapter<UpdateAsrNlpResultReq>(
            FieldEncoding.LENGTH_DELIMITED,
            UpdateAsrNlpResultReq::class,
            "type.googleapis.com/insta360.messages.fc.UpdateAsrNlpResultReq",
            Syntax.PROTO_3,
            null,
            "commands/fc_asr.proto"
        ) {
            // The sum must match exactly what encode writes, because writers use it to size length
            // prefixes. It adds the raw unknown byte count to the tagged size of each non-default
            // field.
            override fun encodedSize(value: UpdateAsrNlpResultReq): Int =
                0 +
                value.unknownFields.size +
                value.main_intent_id.let {
                    if (it != MainIntent.MAIN_INTENT_UNKNOWN)
                        MainIntent.ADAPTER.encodedSizeWithTag(1, it)
                    else 0
                } +
                value.position_intent_id.let {
                    if (it != PositionIntent.POSITION_INTENT_UNKNOWN)
                        PositionIntent.ADAPTER.encodedSizeWithTag(2, it)
                    else 0
                } +
                value.distance_intent_id.let {
                    if (it != DistanceIntent.DISTANCE_INTENT_UNKNOWN)
                        DistanceIntent.ADAPTER.encodedSizeWithTag(3, it)
                    else 0
                } +
                value.height_intent_id.let {
                    if (it != HeightIntent.HEIGHT_INTENT_UNKNOWN)
                        HeightIntent.ADAPTER.encodedSizeWithTag(4, it)
                    else 0
                } +
                value.rotation_intent_id.let {
                    if (it != RotationIntent.ROTATION_INTENT_UNKNOWN)
                        RotationIntent.ADAPTER.encodedSizeWithTag(5, it)
                    else 0
                } +
                value.slots.let { value.slots != null }.let {
                    if (it)
                        IntentSlots.ADAPTER.encodedSizeWithTag(6, value.slots)
                    else 0
                } +
                value.asr_result.let {
                    if (it != "")
                        ProtoAdapter.STRING.encodedSizeWithTag(7, it)
                    else 0
                }

            // The forward writer emits fields in ascending tag order, skipping defaults, and then
            // appends unknown fields. This means re-encoded unknown fields land after all known
            // fields regardless of where they appeared in the input.
            override fun encode(writer: ProtoWriter, value: UpdateAsrNlpResultReq) {
                value.main_intent_id.let {
                    if (it != MainIntent.MAIN_INTENT_UNKNOWN)
                        MainIntent.ADAPTER.encodeWithTag(writer, 1, it)
                }
                value.position_intent_id.let {
                    if (it != PositionIntent.POSITION_INTENT_UNKNOWN)
                        PositionIntent.ADAPTER.encodeWithTag(writer, 2, it)
                }
                value.distance_intent_id.let {
                    if (it != DistanceIntent.DISTANCE_INTENT_UNKNOWN)
                        DistanceIntent.ADAPTER.encodeWithTag(writer, 3, it)
                }
                value.height_intent_id.let {
                    if (it != HeightIntent.HEIGHT_INTENT_UNKNOWN)
                        HeightIntent.ADAPTER.encodeWithTag(writer, 4, it)
                }
                value.rotation_intent_id.let {
                    if (it != RotationIntent.ROTATION_INTENT_UNKNOWN)
                        RotationIntent.ADAPTER.encodeWithTag(writer, 5, it)
                }
                value.slots.let { value.slots != null }.let {
                    if (it)
                        IntentSlots.ADAPTER.encodeWithTag(writer, 6, value.slots)
                }
                value.asr_result.let {
                    if (it != "")
                        ProtoAdapter.STRING.encodeWithTag(writer, 7, it)
                }
                // Unknown bytes already contain their own tags and lengths, so they are copied
                // without any further framing.
                writer.writeBytes(value.unknownFields)
            }

            // The reverse writer takes unknown fields first and the fields in descending tag order.
            override fun encode(writer: ReverseProtoWriter, value: UpdateAsrNlpResultReq) {
                // The reverse writer prepends each write, so unknown bytes written first end up
                // last. The output therefore has the same byte order as the forward encoder.
                writer.writeBytes(value.unknownFields)
                value.asr_result.let {
                    if (it != "")
                        ProtoAdapter.STRING.encodeWithTag(writer, 7, it)
                }
                value.slots.let { value.slots != null }.let {
                    if (it)
                        IntentSlots.ADAPTER.encodeWithTag(writer, 6, value.slots)
                }
                value.rotation_intent_id.let {
                    if (it != RotationIntent.ROTATION_INTENT_UNKNOWN)
                        RotationIntent.ADAPTER.encodeWithTag(writer, 5, it)
                }
                value.height_intent_id.let {
                    if (it != HeightIntent.HEIGHT_INTENT_UNKNOWN)
                        HeightIntent.ADAPTER.encodeWithTag(writer, 4, it)
                }
                value.distance_intent_id.let {
                    if (it != DistanceIntent.DISTANCE_INTENT_UNKNOWN)
                        DistanceIntent.ADAPTER.encodeWithTag(writer, 3, it)
                }
                value.position_intent_id.let {
                    if (it != PositionIntent.POSITION_INTENT_UNKNOWN)
                        PositionIntent.ADAPTER.encodeWithTag(writer, 2, it)
                }
                value.main_intent_id.let {
                    if (it != MainIntent.MAIN_INTENT_UNKNOWN)
                        MainIntent.ADAPTER.encodeWithTag(writer, 1, it)
                }
            }

            // Locals start at the proto3 defaults so absent tags leave defaults in place. If a tag
            // appears more than once, the later value overwrites the earlier one.
            override fun decode(reader: ProtoReader): UpdateAsrNlpResultReq {
                var main_intent_id: MainIntent = MainIntent.MAIN_INTENT_UNKNOWN
                var position_intent_id: PositionIntent = PositionIntent.POSITION_INTENT_UNKNOWN
                var distance_intent_id: DistanceIntent = DistanceIntent.DISTANCE_INTENT_UNKNOWN
                var height_intent_id: HeightIntent = HeightIntent.HEIGHT_INTENT_UNKNOWN
                var rotation_intent_id: RotationIntent = RotationIntent.ROTATION_INTENT_UNKNOWN
                var slots: IntentSlots? = null
                var asr_result: String = ""
                // The token from beginMessage must be handed to endMessageAndGetUnknownFields once
                // the loop ends, so that the message boundary and the collected unknown fields
                // match.
                val token = reader.beginMessage()
                while (true) {
                    // nextTag returns -1 at the end of this message. Any tag not listed below is
                    // read by readUnknownField, which keeps its bytes for the unknown-field
                    // collection.
                    val tag = reader.nextTag()
                    when (tag) {
                        -1 -> break
                        // If the number is not a MainIntent constant, decode throws, the field
                        // keeps its prior value, and the raw number is stored as a varint unknown
                        // field under tag 1, so encoding writes it back unchanged. The same
                        // pattern covers tags 2 to 5.
                        1 -> try {
                            main_intent_id = MainIntent.ADAPTER.decode(reader)
                        } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
                            reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
                        }
                        2 -> try {
                            position_intent_id = PositionIntent.ADAPTER.decode(reader)
                        } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
                            reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
                        }
                        3 -> try {
                            distance_intent_id = DistanceIntent.ADAPTER.decode(reader)
                        } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
                            reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
                        }
                        4 -> try {
                            height_intent_id = HeightIntent.ADAPTER.decode(reader)
                        } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
                            reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
                        }
                        5 -> try {
                            rotation_intent_id = RotationIntent.ADAPTER.decode(reader)
                        } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
                            reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
                        }
                        // The nested message is decoded in full by IntentSlots.ADAPTER, which
                        // reads only its own length-delimited span.
                        6 -> slots = IntentSlots.ADAPTER.decode(reader)
                        7 -> asr_result = ProtoAdapter.STRING.decode(reader)
                        else -> reader.readUnknownField(tag)
                    }
                }
                // Unknown fields collected during the loop become this message's unknownFields.
                return UpdateAsrNlpResultReq(
                    main_intent_id = main_intent_id,
                    position_intent_id = position_intent_id,
                    distance_intent_id = distance_intent_id,
                    height_intent_id = height_intent_id,
                    rotation_intent_id = rotation_intent_id,
                    slots = slots,
                    asr_result = asr_result,
                    unknownFields = reader.endMessageAndGetUnknownFields(token)
                )
            }

            // The output has no unknown bytes and passes slots through IntentSlots redaction,
            // while the enums and asr_result are copied unchanged. A null slots stays null.
            override fun redact(value: UpdateAsrNlpResultReq): UpdateAsrNlpResultReq =
                value.copy(
                    slots = value.slots?.let(IntentSlots.ADAPTER::redact),
                    unknownFields = ByteString.EMPTY
                )
        }

        /**
         * Fixed version number for Java serialization of the message.
         */
        private const val serialVersionUID: Long = 0L
    }
}
