/*
 * Defines a proto3 message that carries two floats, angle (tag 1) and distance (tag 3), plus a
 * HeightMode enum at tag 6, with a Wire ProtoAdapter to size, write, read and redact it. The tags
 * are not consecutive, so the decode branches and both encode orders must keep 1, 3 and 6 as
 * declared in the WireField annotations. A field equal to its default (0.0f or HEIGHT_NONE) is
 * left out of the bytes, and decode restores that default when the tag is absent. Enum numbers
 * that HeightMode.ADAPTER cannot map are kept as unknown fields instead of failing the decode.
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

class FollowMissionParam(
    @field:WireField(
        tag = 1,
        adapter = "com.squareup.wire.ProtoAdapter#FLOAT",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 0,
    )
    @JvmField
    val angle: Float = 0.0f,
    @field:WireField(
        tag = 3,
        adapter = "com.squareup.wire.ProtoAdapter#FLOAT",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 1,
    )
    @JvmField
    val distance: Float = 0.0f,
    @field:WireField(
        tag = 6,
        adapter = "insta360.messages.fc.HeightMode#ADAPTER",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 2,
        jsonName = "heightMode",
    )
    @JvmField
    val height_mode: HeightMode = HeightMode.HEIGHT_NONE,
    unknownFields: ByteString = ByteString.EMPTY,
) : Message<FollowMissionParam, FollowMissionParam.Builder>(ADAPTER, unknownFields) {
    override fun newBuilder(): Builder = Builder().also { builder ->
        builder.angle = this.angle
        builder.distance = this.distance
        builder.height_mode = this.height_mode
        builder.addUnknownFields(unknownFields)
    }

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is FollowMissionParam) return false
        // Unknown bytes are compared before the three declared fields, so messages differing only
        // in preserved unrecognised data are unequal.
        if (unknownFields != other.unknownFields) return false
        if (angle != other.angle) return false
        if (distance != other.distance) return false
        return height_mode == other.height_mode
    }

    override fun hashCode(): Int {
        // The hash is cached in super.hashCode after the first call. A stored 0 is treated as "not
        // computed".
        var result = super.hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + angle.hashCode()
            result = result * 37 + distance.hashCode()
            result = result * 37 + height_mode.hashCode()
            super.hashCode = result
        }
        return result
    }

    override fun toString(): String {
        val result = mutableListOf<String>()
        result.add("angle=" + angle)
        result.add("distance=" + distance)
        // All three fields are listed even at their defaults, for example "angle=0.0,
        // distance=0.0". Unknown fields are omitted.
        result.add("height_mode=" + height_mode)
        return result.joinToString(prefix = "FollowMissionParam{", separator = ", ", postfix = "}")
    }

    fun copy(
        angle: Float = this.angle,
        distance: Float = this.distance,
        height_mode: HeightMode = this.height_mode,
        unknownFields: ByteString = this.unknownFields,
    ): FollowMissionParam = FollowMissionParam(angle, distance, height_mode, unknownFields)

    class Builder : Message.Builder<FollowMissionParam, Builder>() {
        @JvmField
        var angle: Float = 0.0f

        @JvmField
        var distance: Float = 0.0f

        @JvmField
        var height_mode: HeightMode = HeightMode.HEIGHT_NONE

        // Builder fields never set keep their defaults, so build() on a fresh Builder gives the
        // same values as an empty decode.
        override fun build(): FollowMissionParam = FollowMissionParam(
            angle = angle,
            distance = distance,
            height_mode = height_mode,
            unknownFields = buildUnknownFields()
        )
    }

    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<FollowMissionParam> = object : ProtoAdapter<FollowMissionParam>(
            FieldEncoding.LENGTH_DELIMITED, 
            FollowMissionParam::class, 
            "type.googleapis.com/insta360.messages.fc.FollowMissionParam", 
            Syntax.PROTO_3, 
            null, 
            "commands/flight_manager.proto"
        ) {
            override fun encodedSize(value: FollowMissionParam): Int {
                var size = value.unknownFields.size
                // Float.equals compares like Java's Float.equals, so 0.0f is skipped but -0.0f is
                // still written. Each float present costs 1 tag byte plus 4 fixed bytes, so angle
                // = 1.5f and distance = 2.0f add 10 bytes.
                val f1 = 0.0f
                if (!value.angle.equals(f1)) {
                    size += ProtoAdapter.FLOAT.encodedSizeWithTag(1, value.angle)
                }
                if (!value.distance.equals(f1)) {
                    size += ProtoAdapter.FLOAT.encodedSizeWithTag(3, value.distance)
                }
                // The enum is a varint at tag 6, and its length is sized by HeightMode.ADAPTER
                // from the constant's number.
                if (value.height_mode != HeightMode.HEIGHT_NONE) {
                    size += HeightMode.ADAPTER.encodedSizeWithTag(6, value.height_mode)
                }
                return size
            }

            override fun encode(writer: ReverseProtoWriter, value: FollowMissionParam) {
                // The fields are written in reverse tag order (6, 3, 1) after the unknown bytes,
                // so the finished output reads 1, 3, 6 and then the unknown bytes, the same as the
                // forward encoder.
                writer.writeBytes(value.unknownFields)
                val f1 = 0.0f
                if (value.height_mode != HeightMode.HEIGHT_NONE) {
                    HeightMode.ADAPTER.encodeWithTag(writer, 6, value.height_mode)
                }
                if (!value.distance.equals(f1)) {
                    ProtoAdapter.FLOAT.encodeWithTag(writer, 3, value.distance)
                }
                if (!value.angle.equals(f1)) {
                    ProtoAdapter.FLOAT.encodeWithTag(writer, 1, value.angle)
                }
            }

            override fun encode(writer: ProtoWriter, value: FollowMissionParam) {
                // The skip conditions must match those in encodedSize. Otherwise the length prefix
                // computed for an enclosing message would disagree with the bytes actually
                // written.
                val f2 = 0.0f
                if (!value.angle.equals(f2)) {
                    ProtoAdapter.FLOAT.encodeWithTag(writer, 1, value.angle)
                }
                if (!value.distance.equals(f2)) {
                    ProtoAdapter.FLOAT.encodeWithTag(writer, 3, value.distance)
                }
                if (value.height_mode != HeightMode.HEIGHT_NONE) {
                    HeightMode.ADAPTER.encodeWithTag(writer, 6, value.height_mode)
                }
                writer.writeBytes(value.unknownFields)
            }

            override fun decode(reader: ProtoReader): FollowMissionParam {
                var angle = 0.0f
                var distance = 0.0f
                var height_mode = HeightMode.HEIGHT_NONE
                // forEachTag loops over every tag up to the end of the message and returns the
                // collected unknown bytes. A repeated tag overwrites the earlier value.
                val unknownFields = reader.forEachTag { tag ->
                    when (tag) {
                        1 -> angle = ProtoAdapter.FLOAT.decode(reader)
                        3 -> distance = ProtoAdapter.FLOAT.decode(reader)
                        // An enum number with no HeightMode constant is stored in unknownFields as
                        // a VARINT, and height_mode keeps its previous value (HEIGHT_NONE if tag 6
                        // had not appeared). Re-encoding therefore still carries the number.
                        6 -> try {
                            height_mode = HeightMode.ADAPTER.decode(reader)
                        } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
                            reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
                        }
                        else -> reader.readUnknownField(tag)
                    }
                }
                return FollowMissionParam(
                    angle = angle,
                    distance = distance,
                    height_mode = height_mode,
                    unknownFields = unknownFields
                )
            }

            // Dropping unknownFields also discards any unmapped enum numbers saved during decode.
            // angle, distance and height_mode are kept.
            override fun redact(value: FollowMissionParam): FollowMissionParam = value.copy(unknownFields = ByteString.EMPTY)
        }

        private const val serialVersionUID: Long = 0L
    }
}
