/*
 * Models a command that carries one enum field, the angle fixed type at tag 1, together with
 * unrecognised bytes, as a proto3 message. Conversion to and from bytes runs through the companion
 * ADAPTER, and newBuilder and Builder.build move values between the immutable message and a
 * mutable builder. Under proto3 rules UNKNOWN_360 is the field's default, so it is never written
 * and is what decode yields when the tag is absent.
 */
package insta360.messages

import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.WireField
import com.squareup.wire.FieldEncoding
import com.squareup.wire.ProtoReader
import com.squareup.wire.Syntax.PROTO_3
import okio.ByteString

/**
 * 取消画面角度锁死
 */
class CancelAngleFixed(
  @field:WireField(
    tag = 1,
    adapter = "insta360.messages.Render_Angle_Fixed_Type#ADAPTER",
    jsonName = "angleFixedType",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 0
  )
  val angle_fixed_type: Render_Angle_Fixed_Type = Render_Angle_Fixed_Type.UNKNOWN_360,
  unknownFields: ByteString = ByteString.EMPTY
) : Message<CancelAngleFixed, CancelAngleFixed.Builder>(ADAPTER, unknownFields) {
  /**
   * Carries the unknown bytes over, so a rebuilt message keeps them and stays equal to this one.
   */
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.angleFixedType = angle_fixed_type
    builder.addUnknownFields(unknownFields)
    return builder
  }

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is CancelAngleFixed) return false
    // Unknown bytes count toward equality just as the enum field does.
    if (unknownFields != other.unknownFields) return false
    if (angle_fixed_type != other.angle_fixed_type) return false
    return true
  }

  override fun hashCode(): Int {
    // Reuses the cached value from the Message base; a computed hash of 0 cannot be told apart
    // from not cached, so it is recomputed on each call.
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + angle_fixed_type.hashCode()
      hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    result += """angle_fixed_type=$angle_fixed_type"""
    return result.joinToString(prefix = "CancelAngleFixed{", separator = ", ", postfix = "}")
  }

  /**
   * Omitted arguments keep this instance's values, so copy() with no arguments gives an equal
   * message.
   */
  fun copy(angle_fixed_type: Render_Angle_Fixed_Type = this.angle_fixed_type, unknownFields: ByteString = this.unknownFields): CancelAngleFixed = CancelAngleFixed(angle_fixed_type, unknownFields)

  class Builder : Message.Builder<CancelAngleFixed, Builder>() {
    @JvmField
    var angleFixedType: Render_Angle_Fixed_Type = Render_Angle_Fixed_Type.UNKNOWN_360

    // Defaults match the constructor's, so an untouched Builder builds a message equal to
    // CancelAngleFixed().
    override fun build(): CancelAngleFixed = CancelAngleFixed(angleFixedType, buildUnknownFields())
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<CancelAngleFixed> = object : ProtoAdapter<CancelAngleFixed>(
      FieldEncoding.LENGTH_DELIMITED, 
      CancelAngleFixed::class, 
      "type.googleapis.com/insta360.messages.CancelAngleFixed", 
      PROTO_3, 
      null, 
      "commands/cancel_angle_fixed.proto"
    ) {
      override fun encodedSize(value: CancelAngleFixed): Int {
        var size = value.unknownFields.size
        // A value of UNKNOWN_360 adds no bytes, so a default message with no unknown fields has
        // size 0.
        if (value.angle_fixed_type != Render_Angle_Fixed_Type.UNKNOWN_360) size += Render_Angle_Fixed_Type.ADAPTER.encodedSizeWithTag(1, value.angle_fixed_type)
        return size
      }

      override fun encode(writer: ProtoWriter, value: CancelAngleFixed) {
        if (value.angle_fixed_type != Render_Angle_Fixed_Type.UNKNOWN_360) Render_Angle_Fixed_Type.ADAPTER.encodeWithTag(writer, 1, value.angle_fixed_type)
        writer.writeBytes(value.unknownFields)
      }

      override fun encode(writer: ReverseProtoWriter, value: CancelAngleFixed) {
        // Unknown bytes are written first here because the reverse writer prepends, which puts
        // them after field 1 in the output and matches the forward encode.
        writer.writeBytes(value.unknownFields)
        if (value.angle_fixed_type != Render_Angle_Fixed_Type.UNKNOWN_360) Render_Angle_Fixed_Type.ADAPTER.encodeWithTag(writer, 1, value.angle_fixed_type)
      }

      override fun decode(reader: ProtoReader): CancelAngleFixed {
        var angle_fixed_type: Render_Angle_Fixed_Type = Render_Angle_Fixed_Type.UNKNOWN_360
        // Collects every tag other than 1 as unknown bytes; if tag 1 repeats, the last value read
        // wins.
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> try {
              angle_fixed_type = Render_Angle_Fixed_Type.ADAPTER.decode(reader)
            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              // An unrecognised enum number is kept as a varint unknown field, and
              // angle_fixed_type keeps UNKNOWN_360 or its earlier value.
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            else -> reader.readUnknownField(tag)
          }
        }
        return CancelAngleFixed(
          angle_fixed_type = angle_fixed_type,
          unknownFields = unknownFields
        )
      }

      // Only the unknown bytes are removed; the enum value survives redaction.
      override fun redact(value: CancelAngleFixed): CancelAngleFixed = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
