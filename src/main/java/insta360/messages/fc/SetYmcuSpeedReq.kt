/*
 * Carries a mode number and three rate values for roll, pitch and yaw as a proto3 message, with
 * conversion to and from protobuf bytes. Values are immutable and built through the constructor,
 * copy or the Builder, and the companion ADAPTER does the wire work for the base Message class.
 * Each field is written only when it differs from its default, mode as an unsigned varint and the
 * three floats as 4-byte fixed values, so decoding a missing field yields 0 or 0.0f. Unknown
 * fields from the wire are kept and written back after the known ones.
 */
package insta360.messages.fc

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
 * Mode is an unsigned 32-bit field held in a signed Int: values above Int.MAX_VALUE read as
 * negative, so -1 here stands for 4294967295 on the wire and takes a 5-byte varint.
 */
public class SetYmcuSpeedReq(
  @field:WireField(
    tag = 1,
    adapter = "com.squareup.wire.ProtoAdapter#UINT32",
    label = WireField.Label.OMIT_IDENTITY,
  )
  @kotlin.jvm.JvmField
  public val mode: Int = 0,
  @field:WireField(
    tag = 2,
    adapter = "com.squareup.wire.ProtoAdapter#FLOAT",
    label = WireField.Label.OMIT_IDENTITY,
  )
  @kotlin.jvm.JvmField
  public val roll: Float = 0.0f,
  @field:WireField(
    tag = 3,
    adapter = "com.squareup.wire.ProtoAdapter#FLOAT",
    label = WireField.Label.OMIT_IDENTITY,
  )
  @kotlin.jvm.JvmField
  public val pitch: Float = 0.0f,
  @field:WireField(
    tag = 4,
    adapter = "com.squareup.wire.ProtoAdapter#FLOAT",
    label = WireField.Label.OMIT_IDENTITY,
  )
  @kotlin.jvm.JvmField
  public val yaw: Float = 0.0f,
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<SetYmcuSpeedReq, SetYmcuSpeedReq.Builder>(ADAPTER, unknownFields) {
  /**
   * Hidden from Kotlin, where copy serves instead; Java callers get a Builder carrying all four
   * fields and the unknown fields.
   */
  @Deprecated(
    message = "Shouldn't be used in Kotlin",
    level = DeprecationLevel.HIDDEN,
  )
  public override fun newBuilder(): Builder {
    val builder = Builder()
    builder.mode = mode
    builder.roll = roll
    builder.pitch = pitch
    builder.yaw = yaw
    builder.addUnknownFields(unknownFields)
    return builder
  }

  public override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is SetYmcuSpeedReq) return false
    if (unknownFields != other.unknownFields) return false
    if (mode != other.mode) return false
    if (roll != other.roll) return false
    if (pitch != other.pitch) return false
    if (yaw != other.yaw) return false
    return true
  }

  /**
   * Computed once and cached in the base class, with 0 meaning not yet computed; a Float hash
   * comes from its bit pattern, and each field is folded in with a multiplier of 37 in declaration
   * order.
   */
  public override fun hashCode(): Int {
    var result = super.hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + mode.hashCode()
      result = result * 37 + roll.hashCode()
      result = result * 37 + pitch.hashCode()
      result = result * 37 + yaw.hashCode()
      super.hashCode = result
    }
    return result
  }

  public override fun toString(): String {
    val result = mutableListOf<String>()
    result += """mode=$mode"""
    result += """roll=$roll"""
    result += """pitch=$pitch"""
    result += """yaw=$yaw"""
    return result.joinToString(prefix = "SetYmcuSpeedReq{", separator = ", ", postfix = "}")
  }

  public fun copy(
    mode: Int = this.mode,
    roll: Float = this.roll,
    pitch: Float = this.pitch,
    yaw: Float = this.yaw,
    unknownFields: ByteString = this.unknownFields,
  ): SetYmcuSpeedReq = SetYmcuSpeedReq(mode, roll, pitch, yaw, unknownFields)

  public class Builder : Message.Builder<SetYmcuSpeedReq, Builder>() {
    @JvmField
    public var mode: Int = 0

    public fun mode(mode: Int): Builder {
      this.mode = mode
      return this
    }

    @JvmField
    public var roll: Float = 0.0f

    public fun roll(roll: Float): Builder {
      this.roll = roll
      return this
    }

    @JvmField
    public var pitch: Float = 0.0f

    public fun pitch(pitch: Float): Builder {
      this.pitch = pitch
      return this
    }

    @JvmField
    public var yaw: Float = 0.0f

    public fun yaw(yaw: Float): Builder {
      this.yaw = yaw
      return this
    }

    public override fun build(): SetYmcuSpeedReq = SetYmcuSpeedReq(
      mode = mode,
      roll = roll,
      pitch = pitch,
      yaw = yaw,
      unknownFields = buildUnknownFields()
    )
  }

  /**
   * The adapter records commands/flight_manager.proto as the schema source of this message and a
   * type URL under which it can be packed into an Any.
   */
  public companion object {
    @JvmField
    public val ADAPTER: ProtoAdapter<SetYmcuSpeedReq> = object : ProtoAdapter<SetYmcuSpeedReq>(
      FieldEncoding.LENGTH_DELIMITED, 
      SetYmcuSpeedReq::class, 
      "type.googleapis.com/insta360.messages.fc.SetYmcuSpeedReq", 
      PROTO_3, 
      null, 
      "commands/flight_manager.proto"
    ) {
      // The floats are tested with equals, which compares bit patterns, so -0.0f does not count as
      // the default and is sized and written. For example, mode 2, roll 1.5f, pitch 0.0f and yaw
      // -0.0f give 2 bytes for mode, 5 each for roll and yaw and none for pitch, 12 in all; this
      // total must match what both encoders write.
      public override fun encodedSize(`value`: SetYmcuSpeedReq): Int {
        var size = value.unknownFields.size
        if (value.mode != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(1, value.mode)
        if (!value.roll.equals(0.0f)) size += ProtoAdapter.FLOAT.encodedSizeWithTag(2, value.roll)
        if (!value.pitch.equals(0.0f)) size += ProtoAdapter.FLOAT.encodedSizeWithTag(3, value.pitch)
        if (!value.yaw.equals(0.0f)) size += ProtoAdapter.FLOAT.encodedSizeWithTag(4, value.yaw)
        return size
      }

      // Known fields are written in ascending tag order, then the unknown fields, so a decode and
      // re-encode keeps unknown data at the end.
      public override fun encode(writer: ProtoWriter, `value`: SetYmcuSpeedReq) {
        if (value.mode != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 1, value.mode)
        if (!value.roll.equals(0.0f)) ProtoAdapter.FLOAT.encodeWithTag(writer, 2, value.roll)
        if (!value.pitch.equals(0.0f)) ProtoAdapter.FLOAT.encodeWithTag(writer, 3, value.pitch)
        if (!value.yaw.equals(0.0f)) ProtoAdapter.FLOAT.encodeWithTag(writer, 4, value.yaw)
        writer.writeBytes(value.unknownFields)
      }

      // ReverseProtoWriter builds its output from the end, so the steps run in the opposite order,
      // unknown fields then tags 4 down to 1, to give the same byte layout as the forward encoder.
      public override fun encode(writer: ReverseProtoWriter, `value`: SetYmcuSpeedReq) {
        writer.writeBytes(value.unknownFields)
        if (!value.yaw.equals(0.0f)) ProtoAdapter.FLOAT.encodeWithTag(writer, 4, value.yaw)
        if (!value.pitch.equals(0.0f)) ProtoAdapter.FLOAT.encodeWithTag(writer, 3, value.pitch)
        if (!value.roll.equals(0.0f)) ProtoAdapter.FLOAT.encodeWithTag(writer, 2, value.roll)
        if (value.mode != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 1, value.mode)
      }

      // Each recognised tag overwrites its local, so a tag sent twice keeps its last value; other
      // tags are saved in the unknown-field bytes returned by forEachTag, and absent fields keep
      // the defaults set here.
      public override fun decode(reader: ProtoReader): SetYmcuSpeedReq {
        var mode: Int = 0
        var roll: Float = 0.0f
        var pitch: Float = 0.0f
        var yaw: Float = 0.0f
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> mode = ProtoAdapter.UINT32.decode(reader)
            2 -> roll = ProtoAdapter.FLOAT.decode(reader)
            3 -> pitch = ProtoAdapter.FLOAT.decode(reader)
            4 -> yaw = ProtoAdapter.FLOAT.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return SetYmcuSpeedReq(
          mode = mode,
          roll = roll,
          pitch = pitch,
          yaw = yaw,
          unknownFields = unknownFields
        )
      }

      // Strips only the unknown fields; mode and the three rates are kept.
      public override fun redact(`value`: SetYmcuSpeedReq): SetYmcuSpeedReq =
          value.copy(unknownFields = ByteString.EMPTY)
    }

    private const val serialVersionUID: Long = 0L
  }
}
