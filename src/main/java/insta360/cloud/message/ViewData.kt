/*
 * Holds six numbers as an immutable proto3 message and turns them into and out of protobuf bytes
 * through ADAPTER: five are floats and one, srcTime, is a double. A field equal to zero is never
 * written, and a field missing on decode reads as zero, so zero and absent look the same after a
 * round trip. Tags the adapter does not know are kept as raw bytes in unknownFields. Those bytes
 * travel through newBuilder, copy, equals and hashCode, and are written back after the known
 * fields. newBuilder and Builder.build give a mutable path from one immutable instance to another.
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

@OptIn(markerClass = arrayOf(ExperimentalStdlibApi::class))
class ViewData(
  @field:WireField(
    tag = 1,
    adapter = "com.squareup.wire.ProtoAdapter#FLOAT",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 0,
  )
  @JvmField
  val yaw: Float = 0.0f,
  @field:WireField(
    tag = 2,
    adapter = "com.squareup.wire.ProtoAdapter#FLOAT",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 1,
  )
  @JvmField
  val pitch: Float = 0.0f,
  @field:WireField(
    tag = 3,
    adapter = "com.squareup.wire.ProtoAdapter#FLOAT",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 2,
  )
  @JvmField
  val roll: Float = 0.0f,
  @field:WireField(
    tag = 4,
    adapter = "com.squareup.wire.ProtoAdapter#FLOAT",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 3,
  )
  @JvmField
  val fov: Float = 0.0f,
  @field:WireField(
    tag = 5,
    adapter = "com.squareup.wire.ProtoAdapter#FLOAT",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 4,
  )
  @JvmField
  val distance: Float = 0.0f,
  @field:WireField(
    tag = 6,
    adapter = "com.squareup.wire.ProtoAdapter#DOUBLE",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 5,
  )
  @JvmField
  val srcTime: Double = 0.0,
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<ViewData, ViewData.Builder>(ADAPTER, unknownFields) {
  /**
   * Copies every field plus the unknown bytes, so calling build() on a builder that was not
   * changed yields a message equal to this one.
   */
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.yaw = yaw
    builder.pitch = pitch
    builder.roll = roll
    builder.fov = fov
    builder.distance = distance
    builder.srcTime = srcTime
    builder.addUnknownFields(unknownFields)
    return builder
  }

  /**
   * Two messages are equal only when all six fields and the raw unknown bytes match; the bytes are
   * compared first.
   */
  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is ViewData) return false
    if (unknownFields != other.unknownFields) return false
    if (yaw != other.yaw) return false
    if (pitch != other.pitch) return false
    if (roll != other.roll) return false
    if (fov != other.fov) return false
    if (distance != other.distance) return false
    if (srcTime != other.srcTime) return false
    return true
  }

  /**
   * The result is cached in the inherited hashCode field, with 0 meaning not yet computed. A
   * message whose hash really is 0 is recomputed on every call, which still returns the same
   * value.
   */
  override fun hashCode(): Int {
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + yaw.hashCode()
      result = result * 37 + pitch.hashCode()
      result = result * 37 + roll.hashCode()
      result = result * 37 + fov.hashCode()
      result = result * 37 + distance.hashCode()
      result = result * 37 + srcTime.hashCode()
      hashCode = result
    }
    return result
  }

  /**
   * Prints all six fields, zeros included, and leaves out unknownFields.
   */
  override fun toString(): String {
    val result = mutableListOf<String>()
    result += """yaw=$yaw"""
    result += """pitch=$pitch"""
    result += """roll=$roll"""
    result += """fov=$fov"""
    result += """distance=$distance"""
    result += """srcTime=$srcTime"""
    return result.joinToString(prefix = "ViewData{", separator = ", ", postfix = "}")
  }

  /**
   * Any argument left out keeps this message's value. For example, copy(fov = 90f) changes only
   * fov and keeps the unknown bytes.
   */
  fun copy(
    yaw: Float = this.yaw,
    pitch: Float = this.pitch,
    roll: Float = this.roll,
    fov: Float = this.fov,
    distance: Float = this.distance,
    srcTime: Double = this.srcTime,
    unknownFields: ByteString = this.unknownFields,
  ): ViewData = ViewData(yaw, pitch, roll, fov, distance, srcTime, unknownFields)

  /**
   * Mutable holder whose fields start at the same zeros as the message defaults, so an empty
   * builder builds a default message.
   */
  class Builder : Message.Builder<ViewData, Builder>() {
    @JvmField
    var yaw: Float = 0.0f

    @JvmField
    var pitch: Float = 0.0f

    @JvmField
    var roll: Float = 0.0f

    @JvmField
    var fov: Float = 0.0f

    @JvmField
    var distance: Float = 0.0f

    @JvmField
    var srcTime: Double = 0.0

    // buildUnknownFields returns whatever was added through addUnknownFields, such as the bytes
    // that newBuilder copied.
    override fun build(): ViewData = ViewData(
      yaw = yaw,
      pitch = pitch,
      roll = roll,
      fov = fov,
      distance = distance,
      srcTime = srcTime,
      unknownFields = buildUnknownFields()
    )
  }

  /**
   * ADAPTER is passed to the Message constructor above, so every instance encodes and decodes
   * through this object.
   */
  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<ViewData> = object : ProtoAdapter<ViewData>(
      FieldEncoding.LENGTH_DELIMITED,
      ViewData::class,
      "type.googleapis.com/insta360.cloud.message.ViewData",
      Syntax.PROTO_3,
      null,
      "ins_player_edit_data.proto"
    ) {
      // Must match what encode writes, since it sets the length prefix when this message is
      // nested. Each non-zero float costs a one-byte key plus four fixed bytes, and a non-zero
      // double costs a key plus eight. So yaw = 90f and srcTime = 2.0 with no unknown bytes give 5
      // + 9 = 14.
      override fun encodedSize(`value`: ViewData): Int {
        var size = value.unknownFields.size
        // Kotlin compares Float values here by IEEE rules, so -0.0f counts as zero and is also
        // left out.
        if (value.yaw != 0.0f) size += ProtoAdapter.FLOAT.encodedSizeWithTag(1, value.yaw)
        if (value.pitch != 0.0f) size += ProtoAdapter.FLOAT.encodedSizeWithTag(2, value.pitch)
        if (value.roll != 0.0f) size += ProtoAdapter.FLOAT.encodedSizeWithTag(3, value.roll)
        if (value.fov != 0.0f) size += ProtoAdapter.FLOAT.encodedSizeWithTag(4, value.fov)
        if (value.distance != 0.0f) size += ProtoAdapter.FLOAT.encodedSizeWithTag(5, value.distance)
        if (value.srcTime != 0.0) size += ProtoAdapter.DOUBLE.encodedSizeWithTag(6, value.srcTime)
        return size
      }

      // Writes the known tags in ascending order, then appends the unknown bytes unchanged.
      override fun encode(writer: ProtoWriter, `value`: ViewData) {
        if (value.yaw != 0.0f) ProtoAdapter.FLOAT.encodeWithTag(writer, 1, value.yaw)
        if (value.pitch != 0.0f) ProtoAdapter.FLOAT.encodeWithTag(writer, 2, value.pitch)
        if (value.roll != 0.0f) ProtoAdapter.FLOAT.encodeWithTag(writer, 3, value.roll)
        if (value.fov != 0.0f) ProtoAdapter.FLOAT.encodeWithTag(writer, 4, value.fov)
        if (value.distance != 0.0f) ProtoAdapter.FLOAT.encodeWithTag(writer, 5, value.distance)
        if (value.srcTime != 0.0) ProtoAdapter.DOUBLE.encodeWithTag(writer, 6, value.srcTime)
        writer.writeBytes(value.unknownFields)
      }

      // ReverseProtoWriter builds its output from the end backwards, so the steps run in the
      // opposite order. The finished bytes match the forward encode, with tag 1 first and the
      // unknown bytes last.
      override fun encode(writer: ReverseProtoWriter, `value`: ViewData) {
        writer.writeBytes(value.unknownFields)
        if (value.srcTime != 0.0) ProtoAdapter.DOUBLE.encodeWithTag(writer, 6, value.srcTime)
        if (value.distance != 0.0f) ProtoAdapter.FLOAT.encodeWithTag(writer, 5, value.distance)
        if (value.fov != 0.0f) ProtoAdapter.FLOAT.encodeWithTag(writer, 4, value.fov)
        if (value.roll != 0.0f) ProtoAdapter.FLOAT.encodeWithTag(writer, 3, value.roll)
        if (value.pitch != 0.0f) ProtoAdapter.FLOAT.encodeWithTag(writer, 2, value.pitch)
        if (value.yaw != 0.0f) ProtoAdapter.FLOAT.encodeWithTag(writer, 1, value.yaw)
      }

      // Every field starts at its zero default and keeps it unless its tag appears in the input.
      @OptIn(ExperimentalStdlibApi::class)
      override fun decode(reader: ProtoReader): ViewData {
        var yaw: Float = 0.0f
        var pitch: Float = 0.0f
        var roll: Float = 0.0f
        var fov: Float = 0.0f
        var distance: Float = 0.0f
        var srcTime: Double = 0.0
        // forEachTag runs the block once per field read and returns the bytes gathered by
        // readUnknownField. If a tag appears twice, the later value overwrites the earlier one.
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> yaw = ProtoAdapter.FLOAT.decode(reader)
            2 -> pitch = ProtoAdapter.FLOAT.decode(reader)
            3 -> roll = ProtoAdapter.FLOAT.decode(reader)
            4 -> fov = ProtoAdapter.FLOAT.decode(reader)
            5 -> distance = ProtoAdapter.FLOAT.decode(reader)
            6 -> srcTime = ProtoAdapter.DOUBLE.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return ViewData(
          yaw = yaw,
          pitch = pitch,
          roll = roll,
          fov = fov,
          distance = distance,
          srcTime = srcTime,
          unknownFields = unknownFields
        )
      }

      // No field here is marked for redaction, so only the unknown bytes are dropped and all six
      // numbers stay.
      override fun redact(`value`: ViewData): ViewData = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
