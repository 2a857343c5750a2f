/*
 * Defines a protobuf (proto3) message carrying a projection type, a flag for custom parameters,
 * and start and end field-of-view and distance values, together with its Wire binary codec.
 * Instances are immutable. Changes are made through newBuilder and Builder.build, or through copy.
 * Both paths carry unknownFields along, so bytes this schema does not recognise survive a decode
 * and re-encode. ADAPTER is the single codec, and it is shared by the Message base class. It omits
 * every field that still holds its default (OMNI, false, 0f) on the wire, and decode restores
 * those same defaults when a tag is absent.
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
import okio.ByteString

/**
 * Every field is labelled OMIT_IDENTITY, so a field left at its default is never written. An
 * encoded message therefore cannot tell "explicitly set to default" apart from "never set".
 */
class ProjectiveReqParam(
  @field:WireField(
      tag = 1,
      adapter = "insta360.cloud.message.ProjectionType#ADAPTER",
      label = WireField.Label.OMIT_IDENTITY,
      schemaIndex = 0
  )
  @JvmField
  val type: ProjectionType = ProjectionType.OMNI,
  @field:WireField(
      tag = 2,
      adapter = "com.squareup.wire.ProtoAdapter#BOOL",
      label = WireField.Label.OMIT_IDENTITY,
      schemaIndex = 1
  )
  @JvmField
  val useCustomParam: Boolean = false,
  @field:WireField(
      tag = 3,
      adapter = "com.squareup.wire.ProtoAdapter#FLOAT",
      label = WireField.Label.OMIT_IDENTITY,
      schemaIndex = 2
  )
  @JvmField
  val startXFovDeg: Float = 0f,
  @field:WireField(
      tag = 4,
      adapter = "com.squareup.wire.ProtoAdapter#FLOAT",
      label = WireField.Label.OMIT_IDENTITY,
      schemaIndex = 3
  )
  @JvmField
  val startDistance: Float = 0f,
  @field:WireField(
      tag = 5,
      adapter = "com.squareup.wire.ProtoAdapter#FLOAT",
      label = WireField.Label.OMIT_IDENTITY,
      schemaIndex = 4
  )
  @JvmField
  val endXFovDeg: Float = 0f,
  @field:WireField(
      tag = 6,
      adapter = "com.squareup.wire.ProtoAdapter#FLOAT",
      label = WireField.Label.OMIT_IDENTITY,
      schemaIndex = 5
  )
  @JvmField
  val endDistance: Float = 0f,
  unknownFields: ByteString = ByteString.EMPTY
) : Message<ProjectiveReqParam, ProjectiveReqParam.Builder>(ADAPTER, unknownFields) {
  /**
   * Copies all six values plus the unknown-field bytes into a fresh Builder. Calling build on that
   * Builder without changes yields a message equal to this one.
   */
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.type = type
    builder.use_custom_param = useCustomParam
    builder.start_x_fov_deg = startXFovDeg
    builder.start_distance = startDistance
    builder.end_x_fov_deg = endXFovDeg
    builder.end_distance = endDistance
    builder.addUnknownFields(unknownFields)
    return builder
  }

  /**
   * unknownFields take part in equality. Two messages with identical typed values but different
   * preserved unknown bytes compare unequal.
   */
  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is ProjectiveReqParam) return false
    if (unknownFields != other.unknownFields) return false
    if (type != other.type) return false
    if (useCustomParam != other.useCustomParam) return false
    if (startXFovDeg != other.startXFovDeg) return false
    if (startDistance != other.startDistance) return false
    if (endXFovDeg != other.endXFovDeg) return false
    if (endDistance != other.endDistance) return false
    return true
  }

  /**
   * The result is cached in the inherited hashCode field, and 0 means "not yet computed". Each
   * step multiplies by 37 before adding the next field's hash, so field order affects the value. A
   * result that happens to be 0 is recomputed on every call.
   */
  override fun hashCode(): Int {
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + type.hashCode()
      result = result * 37 + useCustomParam.hashCode()
      result = result * 37 + startXFovDeg.hashCode()
      result = result * 37 + startDistance.hashCode()
      result = result * 37 + endXFovDeg.hashCode()
      result = result * 37 + endDistance.hashCode()
      hashCode = result
    }
    return result
  }

  /**
   * The unknownFields bytes are deliberately left out of the text. Output looks like
   * ProjectiveReqParam{type=OMNI, useCustomParam=false, ...}.
   */
  override fun toString(): String {
    val result = mutableListOf<String>()
    result += """type=$type"""
    result += """useCustomParam=$useCustomParam"""
    result += """startXFovDeg=$startXFovDeg"""
    result += """startDistance=$startDistance"""
    result += """endXFovDeg=$endXFovDeg"""
    result += """endDistance=$endDistance"""
    return result.joinToString(prefix = "ProjectiveReqParam{", separator = ", ", postfix = "}")
  }

  /**
   * Any argument not passed keeps this instance's value. That includes unknownFields, which redact
   * relies on by passing only that one.
   */
  fun copy(
    type: ProjectionType = this.type,
    useCustomParam: Boolean = this.useCustomParam,
    startXFovDeg: Float = this.startXFovDeg,
    startDistance: Float = this.startDistance,
    endXFovDeg: Float = this.endXFovDeg,
    endDistance: Float = this.endDistance,
    unknownFields: ByteString = this.unknownFields
  ): ProjectiveReqParam = ProjectiveReqParam(type, useCustomParam, startXFovDeg, startDistance,
      endXFovDeg, endDistance, unknownFields)

  /**
   * Holds mutable snake_case counterparts of the message's camelCase properties. They start at the
   * same defaults as the constructor, so an untouched Builder builds a default message.
   */
  class Builder : Message.Builder<ProjectiveReqParam, Builder>() {
    @JvmField
    var type: ProjectionType = ProjectionType.OMNI

    @JvmField
    var use_custom_param: Boolean = false

    @JvmField
    var start_x_fov_deg: Float = 0f

    @JvmField
    var start_distance: Float = 0f

    @JvmField
    var end_x_fov_deg: Float = 0f

    @JvmField
    var end_distance: Float = 0f

    // buildUnknownFields gathers whatever bytes were added through addUnknownFields, for example
    // by newBuilder.
    override fun build(): ProjectiveReqParam = ProjectiveReqParam(type, use_custom_param,
        start_x_fov_deg, start_distance, end_x_fov_deg, end_distance, buildUnknownFields())
  }

  companion object {
    private const val serialVersionUID: Long = 0L

    /**
     * The type URL and Syntax.PROTO_3 identify this codec. FieldEncoding.LENGTH_DELIMITED
     * describes how the whole message is framed when it is nested inside another message.
     */
    @JvmField
    val ADAPTER: ProtoAdapter<ProjectiveReqParam> = object : ProtoAdapter<ProjectiveReqParam>(
        FieldEncoding.LENGTH_DELIMITED, 
        ProjectiveReqParam::class, 
        "type.googleapis.com/insta360.cloud.message.ProjectiveReqParam", 
        Syntax.PROTO_3, 
        null,
        "ins_cloud_export_data.proto"
      ) {
      // Must count exactly the bytes encode writes, so its skip conditions mirror encode's. For
      // example, with useCustomParam=true and startXFovDeg=90f and everything else default, the
      // size is 2 (tag 2 plus one bool byte) plus 5 (tag 3 plus four float bytes), giving 7, plus
      // the unknown-byte length.
      override fun encodedSize(value: ProjectiveReqParam): Int {
        var size = value.unknownFields.size
        if (value.type != ProjectionType.OMNI) size += ProjectionType.ADAPTER.encodedSizeWithTag(1, value.type)
        if (value.useCustomParam != false) size += ProtoAdapter.BOOL.encodedSizeWithTag(2, value.useCustomParam)
        // Float.equals is used here rather than ==, so -0f counts as non-default and is written,
        // while plain 0f is skipped.
        if (!value.startXFovDeg.equals(0f)) size += ProtoAdapter.FLOAT.encodedSizeWithTag(3, value.startXFovDeg)
        if (!value.startDistance.equals(0f)) size += ProtoAdapter.FLOAT.encodedSizeWithTag(4, value.startDistance)
        if (!value.endXFovDeg.equals(0f)) size += ProtoAdapter.FLOAT.encodedSizeWithTag(5, value.endXFovDeg)
        if (!value.endDistance.equals(0f)) size += ProtoAdapter.FLOAT.encodedSizeWithTag(6, value.endDistance)
        return size
      }

      // Writes known fields in ascending tag order, then appends the preserved unknown bytes
      // unchanged.
      override fun encode(writer: ProtoWriter, value: ProjectiveReqParam) {
        if (value.type != ProjectionType.OMNI) ProjectionType.ADAPTER.encodeWithTag(writer, 1, value.type)
        if (value.useCustomParam != false) ProtoAdapter.BOOL.encodeWithTag(writer, 2, value.useCustomParam)
        if (!value.startXFovDeg.equals(0f)) ProtoAdapter.FLOAT.encodeWithTag(writer, 3, value.startXFovDeg)
        if (!value.startDistance.equals(0f)) ProtoAdapter.FLOAT.encodeWithTag(writer, 4, value.startDistance)
        if (!value.endXFovDeg.equals(0f)) ProtoAdapter.FLOAT.encodeWithTag(writer, 5, value.endXFovDeg)
        if (!value.endDistance.equals(0f)) ProtoAdapter.FLOAT.encodeWithTag(writer, 6, value.endDistance)
        writer.writeBytes(value.unknownFields)
      }

      // ReverseProtoWriter builds its output from the back, so fields are emitted in the opposite
      // order, starting with the unknown bytes. The resulting bytes then match the forward encode.
      override fun encode(writer: ReverseProtoWriter, value: ProjectiveReqParam) {
        writer.writeBytes(value.unknownFields)
        if (!value.endDistance.equals(0f)) ProtoAdapter.FLOAT.encodeWithTag(writer, 6, value.endDistance)
        if (!value.endXFovDeg.equals(0f)) ProtoAdapter.FLOAT.encodeWithTag(writer, 5, value.endXFovDeg)
        if (!value.startDistance.equals(0f)) ProtoAdapter.FLOAT.encodeWithTag(writer, 4, value.startDistance)
        if (!value.startXFovDeg.equals(0f)) ProtoAdapter.FLOAT.encodeWithTag(writer, 3, value.startXFovDeg)
        if (value.useCustomParam != false) ProtoAdapter.BOOL.encodeWithTag(writer, 2, value.useCustomParam)
        if (value.type != ProjectionType.OMNI) ProjectionType.ADAPTER.encodeWithTag(writer, 1, value.type)
      }

      // Locals start at the defaults that encode omits, so any tag absent from the input leaves
      // its field at that default. If a tag appears more than once, the last value read wins.
      // Unrecognised tags are collected into the returned unknownFields.
      override fun decode(reader: ProtoReader): ProjectiveReqParam {
        var type: ProjectionType = ProjectionType.OMNI
        var use_custom_param: Boolean = false
        var start_x_fov_deg: Float = 0f
        var start_distance: Float = 0f
        var end_x_fov_deg: Float = 0f
        var end_distance: Float = 0f
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            // An enum number with no ProjectionType constant does not fail decoding. Its raw value
            // is kept as a varint unknown field, and type stays OMNI, so re-encoding still carries
            // the original number.
            1 -> try {
              type = ProjectionType.ADAPTER.decode(reader)
            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            2 -> use_custom_param = ProtoAdapter.BOOL.decode(reader)
            3 -> start_x_fov_deg = ProtoAdapter.FLOAT.decode(reader)
            4 -> start_distance = ProtoAdapter.FLOAT.decode(reader)
            5 -> end_x_fov_deg = ProtoAdapter.FLOAT.decode(reader)
            6 -> end_distance = ProtoAdapter.FLOAT.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return ProjectiveReqParam(
          type = type,
          useCustomParam = use_custom_param,
          startXFovDeg = start_x_fov_deg,
          startDistance = start_distance,
          endXFovDeg = end_x_fov_deg,
          endDistance = end_distance,
          unknownFields = unknownFields
        )
      }

      // No field here is marked redacted, so only the unknown bytes are cleared and every typed
      // value is kept.
      override fun redact(value: ProjectiveReqParam): ProjectiveReqParam = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }
  }
}
