/*
 * Holds one proto3 movement status made of an angle type enum, a boolean flag and an unsigned time
 * value, and converts it to and from protobuf bytes through the companion ADAPTER. encodedSize,
 * both encode methods and decode follow one rule: a field at its default is not written, and a
 * missing field decodes to its default. Bytes the decoder does not recognise, including unknown
 * numbers for the angle enum, are kept in unknownFields. They are written back after the known
 * fields on re-encoding.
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
 * movement_time holds a uint32 in a signed Int, so a value above Int.MAX_VALUE appears negative
 * here.
 */
class Ptz_Movement_Status(
    @WireField(
        tag = 1,
        adapter = "insta360.messages.Render_Angle_Fixed_Type#ADAPTER",
        label = WireField.Label.OMIT_IDENTITY,
        jsonName = "angleFixedType",
        schemaIndex = 0
    )
    @JvmField
    val angle_fixed_type: Render_Angle_Fixed_Type = Render_Angle_Fixed_Type.UNKNOWN_360,
    @WireField(
        tag = 2,
        adapter = "com.squareup.wire.ProtoAdapter#BOOL",
        label = WireField.Label.OMIT_IDENTITY,
        jsonName = "movementStatus",
        schemaIndex = 1
    )
    @JvmField
    val movement_status: Boolean = false,
    @WireField(
        tag = 3,
        adapter = "com.squareup.wire.ProtoAdapter#UINT32",
        label = WireField.Label.OMIT_IDENTITY,
        jsonName = "movementTime",
        schemaIndex = 2
    )
    @JvmField
    val movement_time: Int = 0,
    unknownFields: ByteString = ByteString.EMPTY
) : Message<Ptz_Movement_Status, Ptz_Movement_Status.Builder>(ADAPTER, unknownFields) {
    /**
     * Copies the three fields and unknownFields into a Builder, so calling build without changes
     * yields an equal message.
     */
    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.angleFixedType = angle_fixed_type
        builder.movementStatus = movement_status
        builder.movementTime = movement_time
        builder.addUnknownFields(unknownFields)
        return builder
    }

    /**
     * unknownFields take part in equality, so a message decoded from bytes with extra tags differs
     * from one built with only the same three fields.
     */
    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is Ptz_Movement_Status) return false
        if (unknownFields != other.unknownFields) return false
        if (angle_fixed_type != other.angle_fixed_type) return false
        if (movement_status != other.movement_status) return false
        if (movement_time != other.movement_time) return false
        return true
    }

    /**
     * The hash is cached in the inherited hashCode field, where 0 means not yet computed. The
     * fields are folded in a fixed order with a multiplier of 37.
     */
    override fun hashCode(): Int {
        var result = hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + angle_fixed_type.hashCode()
            result = result * 37 + movement_status.hashCode()
            result = result * 37 + movement_time
            hashCode = result
        }
        return result
    }

    override fun toString(): String {
        val result = mutableListOf<String>()
        result += """angle_fixed_type=$angle_fixed_type"""
        result += """movement_status=$movement_status"""
        result += """movement_time=$movement_time"""
        return result.joinToString(
            prefix = "Ptz_Movement_Status{",
            separator = ", ",
            postfix = "}"
        )
    }

    /**
     * Any argument left out keeps the current value; redact uses this to drop only unknownFields.
     */
    fun copy(
        angle_fixed_type: Render_Angle_Fixed_Type = this.angle_fixed_type,
        movement_status: Boolean = this.movement_status,
        movement_time: Int = this.movement_time,
        unknownFields: ByteString = this.unknownFields
    ): Ptz_Movement_Status = Ptz_Movement_Status(angle_fixed_type, movement_status, movement_time, unknownFields)

    /**
     * Starts from the same defaults as the constructor, so calling build on an untouched Builder
     * gives the default message.
     */
    class Builder : Message.Builder<Ptz_Movement_Status, Builder>() {
        @JvmField
        var angleFixedType: Render_Angle_Fixed_Type = Render_Angle_Fixed_Type.UNKNOWN_360

        @JvmField
        var movementStatus: Boolean = false

        @JvmField
        var movementTime: Int = 0

        override fun build(): Ptz_Movement_Status {
            return Ptz_Movement_Status(angleFixedType, movementStatus, movementTime, buildUnknownFields())
        }
    }

    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<Ptz_Movement_Status> = object :
            ProtoAdapter<Ptz_Movement_Status>(
                FieldEncoding.LENGTH_DELIMITED,
                Ptz_Movement_Status::class,
                "type.googleapis.com/insta360.messages.Ptz_Movement_Status",
                Syntax.PROTO_3,
                null,
                "virtual_ptz.proto"
            ) {
            // For example, movement_status = true and movement_time = 300 with no unknown bytes
            // give 5. Tag 2 takes two bytes: the key plus the boolean. Tag 3 takes three: the key
            // plus a two-byte varint, since 300 is above 127. A false flag adds nothing because
            // false is the default.
            override fun encodedSize(value: Ptz_Movement_Status): Int {
                var size = value.unknownFields.size
                if (value.angle_fixed_type != Render_Angle_Fixed_Type.UNKNOWN_360) size += Render_Angle_Fixed_Type.ADAPTER.encodedSizeWithTag(
                    1,
                    value.angle_fixed_type
                )
                if (value.movement_status) size += ProtoAdapter.BOOL.encodedSizeWithTag(
                    2,
                    value.movement_status
                )
                if (value.movement_time != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(
                    3,
                    value.movement_time
                )
                return size
            }

            // The reverse writer fills the buffer from the end, so fields go in descending tag order.
            override fun encode(writer: ReverseProtoWriter, value: Ptz_Movement_Status) {
                // Written first because the reverse writer builds output from the end, which
                // leaves the unknown bytes after the known fields.
                writer.writeBytes(value.unknownFields)
                if (value.movement_time != 0) ProtoAdapter.UINT32.encodeWithTag(
                    writer,
                    3,
                    value.movement_time
                )
                if (value.movement_status) ProtoAdapter.BOOL.encodeWithTag(
                    writer,
                    2,
                    value.movement_status
                )
                if (value.angle_fixed_type != Render_Angle_Fixed_Type.UNKNOWN_360) Render_Angle_Fixed_Type.ADAPTER.encodeWithTag(
                    writer,
                    1,
                    value.angle_fixed_type
                )
            }

            override fun encode(writer: ProtoWriter, value: Ptz_Movement_Status) {
                if (value.angle_fixed_type != Render_Angle_Fixed_Type.UNKNOWN_360) Render_Angle_Fixed_Type.ADAPTER.encodeWithTag(
                    writer,
                    1,
                    value.angle_fixed_type
                )
                if (value.movement_status) ProtoAdapter.BOOL.encodeWithTag(
                    writer,
                    2,
                    value.movement_status
                )
                if (value.movement_time != 0) ProtoAdapter.UINT32.encodeWithTag(
                    writer,
                    3,
                    value.movement_time
                )
                // Unknown bytes go last, matching where the reverse encode places them.
                writer.writeBytes(value.unknownFields)
            }

            // Each local starts at its default, so a tag absent from the input leaves the default
            // in place. A repeated tag keeps its last value.
            override fun decode(reader: ProtoReader): Ptz_Movement_Status {
                var angleFixedType: Render_Angle_Fixed_Type = Render_Angle_Fixed_Type.UNKNOWN_360
                var movementStatus = false
                var movementTime = 0
                val token = reader.beginMessage()
                while (true) {
                    when (val tag = reader.nextTag()) {
                        -1 -> break
                        1 -> try {
                            angleFixedType = Render_Angle_Fixed_Type.ADAPTER.decode(reader)
                        } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
                            // An angle number with no matching constant leaves the field at
                            // UNKNOWN_360. The number is stored as a varint under tag 1 in
                            // unknownFields, so it is not lost on re-encoding.
                            reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
                        }

                        2 -> movementStatus = ProtoAdapter.BOOL.decode(reader)
                        3 -> movementTime = ProtoAdapter.UINT32.decode(reader)
                        else -> reader.readUnknownField(tag)
                    }
                }
                return Ptz_Movement_Status(
                    angleFixedType,
                    movementStatus,
                    movementTime,
                    reader.endMessageAndGetUnknownFields(token)
                )
            }

            // Keeps all three known fields and clears only unknownFields.
            override fun redact(value: Ptz_Movement_Status): Ptz_Movement_Status =
                value.copy(unknownFields = ByteString.EMPTY)
        }

        private const val serialVersionUID: Long = 0L
    }
}
