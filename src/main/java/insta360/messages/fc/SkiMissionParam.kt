/*
 * Carries three mission settings, two floats and a HeightMode enum, and serialises them as
 * protobuf through the companion ADAPTER. A message is built directly, through copy, or through
 * Builder.build, and decode reads the same three tags back. Each field left at its default (0.0f
 * or HEIGHT_NONE) is omitted when writing and restored when reading. Enum numbers this code does
 * not know are kept as unknown bytes rather than lost.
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

class SkiMissionParam(
  @field:WireField(
    tag = 1,
    adapter = "com.squareup.wire.ProtoAdapter#FLOAT",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 0
  )
  @JvmField
  val angle: Float = 0.0f,
  @field:WireField(
    tag = 2,
    adapter = "com.squareup.wire.ProtoAdapter#FLOAT",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 1
  )
  @JvmField
  val distance: Float = 0.0f,
  @field:WireField(
    tag = 3,
    adapter = "insta360.messages.fc.HeightMode#ADAPTER",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "heightMode",
    schemaIndex = 2
  )
  @JvmField
  val height_mode: HeightMode = HeightMode.HEIGHT_NONE,
  unknownFields: ByteString = ByteString.EMPTY
) : Message<SkiMissionParam, SkiMissionParam.Builder>(ADAPTER, unknownFields) {
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.angle = angle
    builder.distance = distance
    builder.heightMode = height_mode
    builder.addUnknownFields(unknownFields)
    return builder
  }

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is SkiMissionParam) return false
    if (unknownFields != other.unknownFields) return false
    if (angle != other.angle) return false
    if (distance != other.distance) return false
    if (height_mode != other.height_mode) return false
    return true
  }

  override fun hashCode(): Int {
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + angle.hashCode()
      result = result * 37 + distance.hashCode()
      result = result * 37 + height_mode.hashCode()
      hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    result += "angle=$angle"
    result += "distance=$distance"
    result += "height_mode=$height_mode"
    return result.joinToString(prefix = "SkiMissionParam{", separator = ", ", postfix = "}")
  }

  fun copy(
    angle: Float = this.angle,
    distance: Float = this.distance,
    height_mode: HeightMode = this.height_mode,
    unknownFields: ByteString = this.unknownFields
  ): SkiMissionParam = SkiMissionParam(angle, distance, height_mode, unknownFields)

  /**
   * Mutable staging object whose defaults mirror the constructor's, so build() on a fresh Builder
   * gives a message that encodes to zero bytes.
   */
  class Builder : Message.Builder<SkiMissionParam, Builder>() {
    @JvmField
    var angle: Float = 0.0f

    @JvmField
    var distance: Float = 0.0f

    @JvmField
    var heightMode: HeightMode = HeightMode.HEIGHT_NONE

    override fun build(): SkiMissionParam = SkiMissionParam(
        angle = angle,
        distance = distance,
        height_mode = heightMode,
        unknownFields = buildUnknownFields()
    )
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<SkiMissionParam> = object : ProtoAdapter<SkiMissionParam>(
      FieldEncoding.LENGTH_DELIMITED,
      SkiMissionParam::class,
      "type.googleapis.com/insta360.messages.fc.SkiMissionParam",
      Syntax.PROTO_3,
      null,
      "commands/flight_manager.proto"
    ) {
      override fun encodedSize(value: SkiMissionParam): Int {
        var size = value.unknownFields.size
        // Float.equals tells -0.0f apart from 0.0f, so a negative zero is still written. A set
        // float costs 1 tag byte plus 4 fixed bytes, 5 in all.
        if (!value.angle.equals(0.0f)) size += ProtoAdapter.FLOAT.encodedSizeWithTag(1, value.angle)
        if (!value.distance.equals(0.0f)) size += ProtoAdapter.FLOAT.encodedSizeWithTag(2,
            value.distance)
        // The enum is written as its varint number. HEIGHT_NONE is treated as the identity value
        // and skipped.
        if (value.height_mode != HeightMode.HEIGHT_NONE) size +=
            HeightMode.ADAPTER.encodedSizeWithTag(3, value.height_mode)
        return size
      }

      // Writes back to front, so the unknown bytes come out last and tag 1 first, giving the same
      // byte order as the forward encode.
      override fun encode(writer: ReverseProtoWriter, value: SkiMissionParam) {
        writer.writeBytes(value.unknownFields)
        if (value.height_mode != HeightMode.HEIGHT_NONE) HeightMode.ADAPTER.encodeWithTag(writer, 3,
            value.height_mode)
        if (!value.distance.equals(0.0f)) ProtoAdapter.FLOAT.encodeWithTag(writer, 2, value.distance)
        if (!value.angle.equals(0.0f)) ProtoAdapter.FLOAT.encodeWithTag(writer, 1, value.angle)
      }

      override fun encode(writer: ProtoWriter, value: SkiMissionParam) {
        if (!value.angle.equals(0.0f)) ProtoAdapter.FLOAT.encodeWithTag(writer, 1, value.angle)
        if (!value.distance.equals(0.0f)) ProtoAdapter.FLOAT.encodeWithTag(writer, 2, value.distance)
        if (value.height_mode != HeightMode.HEIGHT_NONE) HeightMode.ADAPTER.encodeWithTag(writer, 3,
            value.height_mode)
        writer.writeBytes(value.unknownFields)
      }

      override fun decode(reader: ProtoReader): SkiMissionParam {
        var angle: Float = 0.0f
        var distance: Float = 0.0f
        // These defaults match the omissions in encode, so an empty input decodes to angle 0.0f,
        // distance 0.0f and HEIGHT_NONE.
        var heightMode: HeightMode = HeightMode.HEIGHT_NONE
        val token = reader.beginMessage()
        while (true) {
          val tag = reader.nextTag()
          when (tag) {
            -1 -> break
            1 -> angle = ProtoAdapter.FLOAT.decode(reader)
            2 -> distance = ProtoAdapter.FLOAT.decode(reader)
            // If the number has no HeightMode constant, heightMode keeps its prior value. The raw
            // number goes into unknownFields as a varint under tag 3, so re-encoding sends it
            // again.
            3 -> try {
              heightMode = HeightMode.ADAPTER.decode(reader)
            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              // An unrecognised enum value is kept as an unknown field.
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            else -> reader.readUnknownField(tag)
          }
        }
        // endMessageAndGetUnknownFields closes the token from beginMessage and returns every
        // skipped or unrecognised field collected in between.
        return SkiMissionParam(
            angle = angle,
            distance = distance,
            height_mode = heightMode,
            unknownFields = reader.endMessageAndGetUnknownFields(token)
        )
      }

      // Only the unknown bytes are cleared; angle, distance and height_mode pass through
      // unchanged.
      override fun redact(value: SkiMissionParam): SkiMissionParam = value.copy(
          unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
