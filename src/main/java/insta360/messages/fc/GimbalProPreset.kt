/*
 * Defines an immutable proto3 message that pairs a preset name with five optional nested gimbal
 * configuration messages, and keeps any unrecognized wire bytes in unknownFields. Instances come
 * from the constructor, from copy, or from Builder, whose build() snapshots its fields; newBuilder
 * goes the other way. The companion ADAPTER does all the wire work. Its sizing and encoding skip
 * an empty name and any null sub-message, decode rebuilds an instance tag by tag through each
 * nested type's own ADAPTER, and redact recurses into those adapters and drops the unknown bytes.
 */
package insta360.messages.fc

import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.WireField
import com.squareup.wire.internal.sanitize
import com.squareup.wire.FieldEncoding
import com.squareup.wire.ProtoReader
import com.squareup.wire.Syntax
import okio.ByteString

/**
 * Each constructor property maps to one proto field through its WireField tag. Under
 * OMIT_IDENTITY, a default value (an empty name or a null sub-message) counts as absent and is
 * never written. Nested configs are nullable, so "not set" stays distinct from a sub-message whose
 * fields are all defaults.
 */
class GimbalProPreset(
  @field:WireField(
    tag = 1,
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 0,
  )
  @JvmField
  val name: String = "",
  @field:WireField(
    tag = 2,
    adapter = "insta360.messages.fc.GimbalSpeedCurveConfig#ADAPTER",
    jsonName = "speedCurve",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 1,
  )
  @JvmField
  val speed_curve: GimbalSpeedCurveConfig? = null,
  @field:WireField(
    tag = 3,
    adapter = "insta360.messages.fc.GimbalFlightSpeedCoupling#ADAPTER",
    jsonName = "flightSpeedCoupling",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 2,
  )
  @JvmField
  val flight_speed_coupling: GimbalFlightSpeedCoupling? = null,
  @field:WireField(
    tag = 4,
    adapter = "insta360.messages.fc.GimbalFlightModeCoupling#ADAPTER",
    jsonName = "flightModeCoupling",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 3,
  )
  @JvmField
  val flight_mode_coupling: GimbalFlightModeCoupling? = null,
  @field:WireField(
    tag = 5,
    adapter = "insta360.messages.fc.GimbalSoftStopConfig#ADAPTER",
    jsonName = "softStop",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 4,
  )
  @JvmField
  val soft_stop: GimbalSoftStopConfig? = null,
  @field:WireField(
    tag = 6,
    adapter = "insta360.messages.fc.GimbalLimitBufferConfig#ADAPTER",
    jsonName = "limitBuffer",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 5,
  )
  @JvmField
  val limit_buffer: GimbalLimitBufferConfig? = null,
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<GimbalProPreset, GimbalProPreset.Builder>(ADAPTER, unknownFields) {
  // Copies every field and the unknown bytes into a fresh Builder, so calling build() on an
  // unchanged builder gives an instance equal to this one.
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.name = name
    builder.speed_curve = speed_curve
    builder.flight_speed_coupling = flight_speed_coupling
    builder.flight_mode_coupling = flight_mode_coupling
    builder.soft_stop = soft_stop
    builder.limit_buffer = limit_buffer
    builder.addUnknownFields(unknownFields)
    return builder
  }

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is GimbalProPreset) return false
    // Unknown bytes count toward equality, so two presets with the same known fields but different
    // unrecognized wire data are not equal.
    if (unknownFields != other.unknownFields) return false
    if (name != other.name) return false
    if (speed_curve != other.speed_curve) return false
    if (flight_speed_coupling != other.flight_speed_coupling) return false
    if (flight_mode_coupling != other.flight_mode_coupling) return false
    if (soft_stop != other.soft_stop) return false
    if (limit_buffer != other.limit_buffer) return false
    return true
  }

  override fun hashCode(): Int {
    // hashCode is the cache field inherited from Message, and 0 means not yet computed, so a
    // message whose real hash comes out as 0 is recomputed on every call.
    var result = hashCode
    if (result != 0) return result
    result = unknownFields.hashCode()
    // Folds in each field in tag order with a multiplier of 37, and a null sub-message contributes
    // 0.
    result = result * 37 + name.hashCode()
    result = result * 37 + (speed_curve?.hashCode() ?: 0)
    result = result * 37 + (flight_speed_coupling?.hashCode() ?: 0)
    result = result * 37 + (flight_mode_coupling?.hashCode() ?: 0)
    result = result * 37 + (soft_stop?.hashCode() ?: 0)
    result = result * 37 + (limit_buffer?.hashCode() ?: 0)
    hashCode = result
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    // The name is always listed, even when it is empty, and is passed through sanitize. Nested
    // configs appear only when they are set.
    result += """name=${sanitize(name)}"""
    if (speed_curve != null) result += """speed_curve=$speed_curve"""
    if (flight_speed_coupling != null) result += """flight_speed_coupling=$flight_speed_coupling"""
    if (flight_mode_coupling != null) result += """flight_mode_coupling=$flight_mode_coupling"""
    if (soft_stop != null) result += """soft_stop=$soft_stop"""
    if (limit_buffer != null) result += """limit_buffer=$limit_buffer"""
    return result.joinToString(prefix = "GimbalProPreset{", separator = ", ", postfix = "}")
  }

  // Any argument left out keeps its current value, including unknownFields, so copy(name = "x")
  // changes only the name.
  fun copy(
    name: String = this.name,
    speed_curve: GimbalSpeedCurveConfig? = this.speed_curve,
    flight_speed_coupling: GimbalFlightSpeedCoupling? = this.flight_speed_coupling,
    flight_mode_coupling: GimbalFlightModeCoupling? = this.flight_mode_coupling,
    soft_stop: GimbalSoftStopConfig? = this.soft_stop,
    limit_buffer: GimbalLimitBufferConfig? = this.limit_buffer,
    unknownFields: ByteString = this.unknownFields,
  ): GimbalProPreset = GimbalProPreset(name, speed_curve, flight_speed_coupling, flight_mode_coupling, soft_stop, limit_buffer,
      unknownFields)

  // Mutable counterpart with the same defaults as the constructor. Unknown bytes gathered through
  // addUnknownFields are attached when build() runs.
  class Builder : Message.Builder<GimbalProPreset, Builder>() {
    @JvmField
    var name: String = ""

    @JvmField
    var speed_curve: GimbalSpeedCurveConfig? = null

    @JvmField
    var flight_speed_coupling: GimbalFlightSpeedCoupling? = null

    @JvmField
    var flight_mode_coupling: GimbalFlightModeCoupling? = null

    @JvmField
    var soft_stop: GimbalSoftStopConfig? = null

    @JvmField
    var limit_buffer: GimbalLimitBufferConfig? = null

    override fun build(): GimbalProPreset = GimbalProPreset(
      name = name,
      speed_curve = speed_curve,
      flight_speed_coupling = flight_speed_coupling,
      flight_mode_coupling = flight_mode_coupling,
      soft_stop = soft_stop,
      limit_buffer = limit_buffer,
      unknownFields = buildUnknownFields()
    )
  }

  companion object {
    /**
     * The single adapter handed to the Message superclass, used for sizing, both encode paths,
     * decode and redaction.
     */
    @JvmField
    val ADAPTER: ProtoAdapter<GimbalProPreset> = object : ProtoAdapter<GimbalProPreset>(
      FieldEncoding.LENGTH_DELIMITED, 
      GimbalProPreset::class, 
      "type.googleapis.com/insta360.messages.fc.GimbalProPreset",
      Syntax.PROTO_3, 
      null, 
      "commands/gimbal_pitch_config.proto"
    ) {
      // Must skip exactly the fields that the encode methods skip, or the computed size will not
      // match the bytes written. Example: name "pan" with everything else null and no unknown
      // bytes gives 1 key byte + 1 length byte + 3 data bytes = 5.
      override fun encodedSize(value: GimbalProPreset): Int {
        var size = value.unknownFields.size
        if (value.name != "") size += ProtoAdapter.STRING.encodedSizeWithTag(1, value.name)
        if (value.speed_curve != null) size +=
            GimbalSpeedCurveConfig.ADAPTER.encodedSizeWithTag(2, value.speed_curve)
        if (value.flight_speed_coupling != null) size +=
            GimbalFlightSpeedCoupling.ADAPTER.encodedSizeWithTag(3, value.flight_speed_coupling)
        if (value.flight_mode_coupling != null) size +=
            GimbalFlightModeCoupling.ADAPTER.encodedSizeWithTag(4, value.flight_mode_coupling)
        if (value.soft_stop != null) size +=
            GimbalSoftStopConfig.ADAPTER.encodedSizeWithTag(5, value.soft_stop)
        if (value.limit_buffer != null) size +=
            GimbalLimitBufferConfig.ADAPTER.encodedSizeWithTag(6, value.limit_buffer)
        return size
      }

      // The forward writer emits fields in ascending tag order and then copies the unknown bytes
      // verbatim at the end.
      override fun encode(writer: ProtoWriter, value: GimbalProPreset) {
        if (value.name != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.name)
        if (value.speed_curve != null) GimbalSpeedCurveConfig.ADAPTER.encodeWithTag(writer, 2,
            value.speed_curve)
        if (value.flight_speed_coupling != null) GimbalFlightSpeedCoupling.ADAPTER.encodeWithTag(writer, 3,
            value.flight_speed_coupling)
        if (value.flight_mode_coupling != null) GimbalFlightModeCoupling.ADAPTER.encodeWithTag(writer, 4,
            value.flight_mode_coupling)
        if (value.soft_stop != null) GimbalSoftStopConfig.ADAPTER.encodeWithTag(writer, 5,
            value.soft_stop)
        if (value.limit_buffer != null) GimbalLimitBufferConfig.ADAPTER.encodeWithTag(writer, 6,
            value.limit_buffer)
        writer.writeBytes(value.unknownFields)
      }

      // The reverse writer fills its buffer from the end, so the calls run backwards, with unknown
      // bytes first and tag 1 last. This leaves the finished output in the same order as the
      // forward path.
      override fun encode(writer: ReverseProtoWriter, value: GimbalProPreset) {
        writer.writeBytes(value.unknownFields)
        if (value.limit_buffer != null) GimbalLimitBufferConfig.ADAPTER.encodeWithTag(writer, 6,
            value.limit_buffer)
        if (value.soft_stop != null) GimbalSoftStopConfig.ADAPTER.encodeWithTag(writer, 5,
            value.soft_stop)
        if (value.flight_mode_coupling != null) GimbalFlightModeCoupling.ADAPTER.encodeWithTag(writer, 4,
            value.flight_mode_coupling)
        if (value.flight_speed_coupling != null) GimbalFlightSpeedCoupling.ADAPTER.encodeWithTag(writer, 3,
            value.flight_speed_coupling)
        if (value.speed_curve != null) GimbalSpeedCurveConfig.ADAPTER.encodeWithTag(writer, 2,
            value.speed_curve)
        if (value.name != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.name)
      }

      override fun decode(reader: ProtoReader): GimbalProPreset {
        // Locals start at the proto3 defaults, so a field missing from the input decodes as an
        // empty name or a null sub-message, and empty input gives an all-default preset.
        var name: String = ""
        var speed_curve: GimbalSpeedCurveConfig? = null
        var flight_speed_coupling: GimbalFlightSpeedCoupling? = null
        var flight_mode_coupling: GimbalFlightModeCoupling? = null
        var soft_stop: GimbalSoftStopConfig? = null
        var limit_buffer: GimbalLimitBufferConfig? = null
        // forEachTag visits every field and returns the bytes that readUnknownField kept for tags
        // outside 1 to 6. If a tag repeats, the later value replaces the earlier one, because each
        // branch is a plain assignment.
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> name = ProtoAdapter.STRING.decode(reader)
            2 -> speed_curve = GimbalSpeedCurveConfig.ADAPTER.decode(reader)
            3 -> flight_speed_coupling = GimbalFlightSpeedCoupling.ADAPTER.decode(reader)
            4 -> flight_mode_coupling = GimbalFlightModeCoupling.ADAPTER.decode(reader)
            5 -> soft_stop = GimbalSoftStopConfig.ADAPTER.decode(reader)
            6 -> limit_buffer = GimbalLimitBufferConfig.ADAPTER.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return GimbalProPreset(
          name = name,
          speed_curve = speed_curve,
          flight_speed_coupling = flight_speed_coupling,
          flight_mode_coupling = flight_mode_coupling,
          soft_stop = soft_stop,
          limit_buffer = limit_buffer,
          unknownFields = unknownFields
        )
      }

      // Redacts each non-null nested config through its own adapter and discards the unknown
      // bytes. The name is copied unchanged because its field is not marked for redaction.
      override fun redact(value: GimbalProPreset): GimbalProPreset = value.copy(
        speed_curve = value.speed_curve?.let(GimbalSpeedCurveConfig.ADAPTER::redact),
        flight_speed_coupling = value.flight_speed_coupling?.let(GimbalFlightSpeedCoupling.ADAPTER::redact),
        flight_mode_coupling = value.flight_mode_coupling?.let(GimbalFlightModeCoupling.ADAPTER::redact),
        soft_stop = value.soft_stop?.let(GimbalSoftStopConfig.ADAPTER::redact),
        limit_buffer = value.limit_buffer?.let(GimbalLimitBufferConfig.ADAPTER::redact),
        unknownFields = ByteString.EMPTY
      )
    }

    /**
     * Fixed version id for Java serialization of this class.
     */
    private const val serialVersionUID: Long = 0L
  }
}
