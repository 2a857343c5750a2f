/*
 * Holds one preset as an immutable proto3 message of eighteen fields and converts it to and from
 * protobuf bytes with the Wire library. Values come in through the constructor, the Builder, copy
 * or ADAPTER.decode. They leave through ADAPTER's two encode methods, which skip any field equal
 * to its default, so defaults never reach the wire. Tags the decoder does not know, and enum
 * numbers outside PresetIconType or ButtonPressMode, are kept in unknownFields and written back on
 * encode, so they survive a round trip. Adding or changing a field means editing the constructor,
 * newBuilder, equals, hashCode, toString, copy, Builder, encodedSize, both encoders and decode
 * together.
 */
package insta360.messages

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
 * Each parameter's WireField gives its tag, adapter and schema index, and OMIT_IDENTITY marks a
 * field holding its default (0, "", false, PRESETICON_UNKNOW or DO_NOT_CHANGE) as absent on the
 * wire. UINT32 values live in a signed Int, so a wire value of 3000000000 decodes as -1294967296
 * and encodes back to the same bytes. unknownFields carries raw tagged bytes the decoder could not
 * map to a field.
 */
class PresetInfo(
  @field:WireField(
    tag = 1,
    adapter = "com.squareup.wire.ProtoAdapter#UINT32",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 0
  )
  @JvmField
  val index: Int = 0,
  @field:WireField(
    tag = 2,
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 1
  )
  @JvmField
  val name: String = "",
  @field:WireField(
    tag = 3,
    adapter = "insta360.messages.PresetIconType#ADAPTER",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 2
  )
  @JvmField
  val presetType: PresetIconType = PresetIconType.PRESETICON_UNKNOW,
  @field:WireField(
    tag = 4,
    adapter = "insta360.messages.ButtonPressMode#ADAPTER",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 3
  )
  @JvmField
  val camMode: ButtonPressMode = ButtonPressMode.DO_NOT_CHANGE,
  @field:WireField(
    tag = 5,
    adapter = "com.squareup.wire.ProtoAdapter#UINT32",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 4
  )
  @JvmField
  val resolution: Int = 0,
  @field:WireField(
    tag = 6,
    adapter = "com.squareup.wire.ProtoAdapter#UINT32",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 5
  )
  @JvmField
  val fpsORcountdown: Int = 0,
  @field:WireField(
    tag = 7,
    adapter = "com.squareup.wire.ProtoAdapter#UINT32",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 6
  )
  @JvmField
  val exposureMode: Int = 0,
  @field:WireField(
    tag = 8,
    adapter = "com.squareup.wire.ProtoAdapter#UINT32",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 7
  )
  @JvmField
  val shutterSpeed: Int = 0,
  @field:WireField(
    tag = 9,
    adapter = "com.squareup.wire.ProtoAdapter#UINT32",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 8
  )
  @JvmField
  val iso: Int = 0,
  @field:WireField(
    tag = 10,
    adapter = "com.squareup.wire.ProtoAdapter#UINT32",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 9
  )
  @JvmField
  val wbVal: Int = 0,
  @field:WireField(
    tag = 11,
    adapter = "com.squareup.wire.ProtoAdapter#UINT32",
    jsonName = "flowStateLevel",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 10
  )
  @JvmField
  val flow_state_level: Int = 0,
  @field:WireField(
    tag = 12,
    adapter = "com.squareup.wire.ProtoAdapter#UINT32",
    jsonName = "colorMode",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 11
  )
  @JvmField
  val color_mode: Int = 0,
  @field:WireField(
    tag = 13,
    adapter = "com.squareup.wire.ProtoAdapter#UINT32",
    jsonName = "evBias",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 12
  )
  @JvmField
  val ev_bias: Int = 0,
  @field:WireField(
    tag = 14,
    adapter = "com.squareup.wire.ProtoAdapter#BOOL",
    jsonName = "darkEisEnable",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 13
  )
  @JvmField
  val dark_eis_enable: Boolean = false,
  @field:WireField(
    tag = 15,
    adapter = "com.squareup.wire.ProtoAdapter#UINT32",
    jsonName = "recordDuration",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 14
  )
  @JvmField
  val record_duration: Int = 0,
  @field:WireField(
    tag = 16,
    adapter = "com.squareup.wire.ProtoAdapter#UINT32",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 15
  )
  @JvmField
  val sharpness: Int = 0,
  @field:WireField(
    tag = 17,
    adapter = "com.squareup.wire.ProtoAdapter#BOOL",
    jsonName = "flowstateHorizon",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 16
  )
  @JvmField
  val flowstate_horizon: Boolean = false,
  @field:WireField(
    tag = 18,
    adapter = "com.squareup.wire.ProtoAdapter#UINT32",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 17
  )
  @JvmField
  val fov: Int = 0,
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<PresetInfo, PresetInfo.Builder>(ADAPTER, unknownFields) {
  // Copies every field and the unknown bytes into a fresh Builder, so calling build() on it
  // without changes gives a message equal to this one. Changing the builder never changes this
  // immutable instance.
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.index = index
    builder.name = name
    builder.presetType = presetType
    builder.camMode = camMode
    builder.resolution = resolution
    builder.fpsORcountdown = fpsORcountdown
    builder.exposureMode = exposureMode
    builder.shutterSpeed = shutterSpeed
    builder.iso = iso
    builder.wbVal = wbVal
    builder.flow_state_level = flow_state_level
    builder.color_mode = color_mode
    builder.ev_bias = ev_bias
    builder.dark_eis_enable = dark_eis_enable
    builder.record_duration = record_duration
    builder.sharpness = sharpness
    builder.flowstate_horizon = flowstate_horizon
    builder.fov = fov
    builder.addUnknownFields(unknownFields)
    return builder
  }

  // Unknown bytes are compared first and count toward equality, so two messages with identical
  // known fields but different unrecognized data are not equal. The type check also returns false
  // for null.
  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is PresetInfo) return false
    return unknownFields == other.unknownFields
        && index == other.index
        && name == other.name
        && presetType == other.presetType
        && camMode == other.camMode
        && resolution == other.resolution
        && fpsORcountdown == other.fpsORcountdown
        && exposureMode == other.exposureMode
        && shutterSpeed == other.shutterSpeed
        && iso == other.iso
        && wbVal == other.wbVal
        && flow_state_level == other.flow_state_level
        && color_mode == other.color_mode
        && ev_bias == other.ev_bias
        && dark_eis_enable == other.dark_eis_enable
        && record_duration == other.record_duration
        && sharpness == other.sharpness
        && flowstate_horizon == other.flowstate_horizon
        && fov == other.fov
  }

  // The result is cached in the inherited hashCode field, where 0 means not yet computed. A
  // message whose hash really comes out as 0 is recomputed on every call, but the answer stays the
  // same. Each step multiplies by 37 and adds the next field's hash. Int overflow wraps silently,
  // which is fine because only consistency with equals matters: equal messages feed equal inputs
  // in the same order.
  override fun hashCode(): Int {
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + index.hashCode()
      result = result * 37 + name.hashCode()
      result = result * 37 + presetType.hashCode()
      result = result * 37 + camMode.hashCode()
      result = result * 37 + resolution.hashCode()
      result = result * 37 + fpsORcountdown.hashCode()
      result = result * 37 + exposureMode.hashCode()
      result = result * 37 + shutterSpeed.hashCode()
      result = result * 37 + iso.hashCode()
      result = result * 37 + wbVal.hashCode()
      result = result * 37 + flow_state_level.hashCode()
      result = result * 37 + color_mode.hashCode()
      result = result * 37 + ev_bias.hashCode()
      result = result * 37 + dark_eis_enable.hashCode()
      result = result * 37 + record_duration.hashCode()
      result = result * 37 + sharpness.hashCode()
      result = result * 37 + flowstate_horizon.hashCode()
      result = result * 37 + fov.hashCode()
      // This write is not synchronized, so two threads may both compute the hash. Both store the
      // same value, because every input is immutable.
      hashCode = result
    }
    return result
  }

  // Produces text such as PresetInfo{index=2, name=..., presetType=..., ...} listing every known
  // field, even ones at their default. unknownFields is not shown, so two strings can match while
  // equals returns false.
  override fun toString(): String {
    val result = mutableListOf<String>()
    result += """index=$index"""
    // Only name passes through Wire's sanitize, because it is the one free-text field. Characters
    // such as commas or braces in it could otherwise blur the comma-separated list.
    result += """name=${sanitize(name)}"""
    result += """presetType=$presetType"""
    result += """camMode=$camMode"""
    result += """resolution=$resolution"""
    result += """fpsORcountdown=$fpsORcountdown"""
    result += """exposureMode=$exposureMode"""
    result += """shutterSpeed=$shutterSpeed"""
    result += """iso=$iso"""
    result += """wbVal=$wbVal"""
    result += """flow_state_level=$flow_state_level"""
    result += """color_mode=$color_mode"""
    result += """ev_bias=$ev_bias"""
    result += """dark_eis_enable=$dark_eis_enable"""
    result += """record_duration=$record_duration"""
    result += """sharpness=$sharpness"""
    result += """flowstate_horizon=$flowstate_horizon"""
    result += """fov=$fov"""
    return result.joinToString(prefix = "PresetInfo{", separator = ", ", postfix = "}")
  }

  // Any argument left out keeps this message's value, unknownFields included. redact relies on
  // this to replace only the unknown bytes and keep every known field.
  fun copy(
    index: Int = this.index,
    name: String = this.name,
    presetType: PresetIconType = this.presetType,
    camMode: ButtonPressMode = this.camMode,
    resolution: Int = this.resolution,
    fpsORcountdown: Int = this.fpsORcountdown,
    exposureMode: Int = this.exposureMode,
    shutterSpeed: Int = this.shutterSpeed,
    iso: Int = this.iso,
    wbVal: Int = this.wbVal,
    flow_state_level: Int = this.flow_state_level,
    color_mode: Int = this.color_mode,
    ev_bias: Int = this.ev_bias,
    dark_eis_enable: Boolean = this.dark_eis_enable,
    record_duration: Int = this.record_duration,
    sharpness: Int = this.sharpness,
    flowstate_horizon: Boolean = this.flowstate_horizon,
    fov: Int = this.fov,
    unknownFields: ByteString = this.unknownFields,
  ): PresetInfo = PresetInfo(index, name, presetType, camMode, resolution, fpsORcountdown,
      exposureMode, shutterSpeed, iso, wbVal, flow_state_level, color_mode, ev_bias,
      dark_eis_enable, record_duration, sharpness, flowstate_horizon, fov, unknownFields)

  // A mutable mirror of the message with the same defaults, so an untouched Builder builds a
  // message that encodes to no known-field bytes. Unknown bytes added through the inherited
  // addUnknownFields are collected by buildUnknownFields in build.
  class Builder : Message.Builder<PresetInfo, Builder>() {
    @JvmField
    var index: Int = 0

    @JvmField
    var name: String = ""

    @JvmField
    var presetType: PresetIconType = PresetIconType.PRESETICON_UNKNOW

    @JvmField
    var camMode: ButtonPressMode = ButtonPressMode.DO_NOT_CHANGE

    @JvmField
    var resolution: Int = 0

    @JvmField
    var fpsORcountdown: Int = 0

    @JvmField
    var exposureMode: Int = 0

    @JvmField
    var shutterSpeed: Int = 0

    @JvmField
    var iso: Int = 0

    @JvmField
    var wbVal: Int = 0

    @JvmField
    var flow_state_level: Int = 0

    @JvmField
    var color_mode: Int = 0

    @JvmField
    var ev_bias: Int = 0

    @JvmField
    var dark_eis_enable: Boolean = false

    @JvmField
    var record_duration: Int = 0

    @JvmField
    var sharpness: Int = 0

    @JvmField
    var flowstate_horizon: Boolean = false

    @JvmField
    var fov: Int = 0

    // Each call reads the current field values into a new message. The builder can be changed and
    // built again without affecting messages already built.
    override fun build(): PresetInfo = PresetInfo(
      index = index,
      name = name,
      presetType = presetType,
      camMode = camMode,
      resolution = resolution,
      fpsORcountdown = fpsORcountdown,
      exposureMode = exposureMode,
      shutterSpeed = shutterSpeed,
      iso = iso,
      wbVal = wbVal,
      flow_state_level = flow_state_level,
      color_mode = color_mode,
      ev_bias = ev_bias,
      dark_eis_enable = dark_eis_enable,
      record_duration = record_duration,
      sharpness = sharpness,
      flowstate_horizon = flowstate_horizon,
      fov = fov,
      unknownFields = buildUnknownFields()
    )
  }

  companion object {
    /**
     * Messages are LENGTH_DELIMITED, so a parent message writes a length prefix before them. The
     * type URL identifies this message when packed into google.protobuf.Any, and PROTO_3 matches
     * the default-skipping rules used below.
     */
    @JvmField
    val ADAPTER: ProtoAdapter<PresetInfo> = object : ProtoAdapter<PresetInfo>(
      FieldEncoding.LENGTH_DELIMITED,
      PresetInfo::class,
      "type.googleapis.com/insta360.messages.PresetInfo",
      Syntax.PROTO_3,
      null,
      "preset_param.proto"
    ) {
      // Starts from the byte count of the unknown bytes and adds tag-plus-value size for each
      // non-default field, using the same conditions as encode. For example, index = 3 and name =
      // "ab" give 2 bytes for tag 1 (tag byte plus one-byte varint) and 4 bytes for tag 2 (tag,
      // length, two characters), 6 in total.
      override fun encodedSize(`value`: PresetInfo): Int {
        var size = value.unknownFields.size
        // Each condition here must match its twin in both encoders. A parent writer uses this size
        // as the length prefix, so any mismatch corrupts the surrounding bytes.
        if (value.index != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(1, value.index)
        if (value.name != "") size += ProtoAdapter.STRING.encodedSizeWithTag(2, value.name)
        if (value.presetType != PresetIconType.PRESETICON_UNKNOW) size +=
            PresetIconType.ADAPTER.encodedSizeWithTag(3, value.presetType)
        if (value.camMode != ButtonPressMode.DO_NOT_CHANGE) size +=
            ButtonPressMode.ADAPTER.encodedSizeWithTag(4, value.camMode)
        if (value.resolution != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(5,
            value.resolution)
        if (value.fpsORcountdown != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(6,
            value.fpsORcountdown)
        if (value.exposureMode != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(7,
            value.exposureMode)
        if (value.shutterSpeed != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(8,
            value.shutterSpeed)
        if (value.iso != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(9, value.iso)
        if (value.wbVal != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(10, value.wbVal)
        if (value.flow_state_level != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(11,
            value.flow_state_level)
        if (value.color_mode != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(12,
            value.color_mode)
        if (value.ev_bias != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(13, value.ev_bias)
        // Booleans are skipped when false, their proto3 default. Only true costs bytes: 2 bytes
        // for tag 14 or tag 17.
        if (value.dark_eis_enable != false) size += ProtoAdapter.BOOL.encodedSizeWithTag(14,
            value.dark_eis_enable)
        if (value.record_duration != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(15,
            value.record_duration)
        if (value.sharpness != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(16,
            value.sharpness)
        if (value.flowstate_horizon != false) size += ProtoAdapter.BOOL.encodedSizeWithTag(17,
            value.flowstate_horizon)
        if (value.fov != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(18, value.fov)
        return size
      }

      // The forward writer emits known fields in ascending tag order, then appends the unknown
      // bytes. Re-encoding a decoded message therefore moves all unrecognized data after the known
      // fields, wherever it sat in the input.
      override fun encode(writer: ProtoWriter, `value`: PresetInfo) {
        if (value.index != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 1, value.index)
        if (value.name != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.name)
        if (value.presetType != PresetIconType.PRESETICON_UNKNOW)
            PresetIconType.ADAPTER.encodeWithTag(writer, 3, value.presetType)
        if (value.camMode != ButtonPressMode.DO_NOT_CHANGE)
            ButtonPressMode.ADAPTER.encodeWithTag(writer, 4, value.camMode)
        if (value.resolution != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 5, value.resolution)
        if (value.fpsORcountdown != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 6,
            value.fpsORcountdown)
        if (value.exposureMode != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 7,
            value.exposureMode)
        if (value.shutterSpeed != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 8,
            value.shutterSpeed)
        if (value.iso != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 9, value.iso)
        if (value.wbVal != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 10, value.wbVal)
        if (value.flow_state_level != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 11,
            value.flow_state_level)
        if (value.color_mode != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 12, value.color_mode)
        if (value.ev_bias != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 13, value.ev_bias)
        if (value.dark_eis_enable != false) ProtoAdapter.BOOL.encodeWithTag(writer, 14,
            value.dark_eis_enable)
        if (value.record_duration != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 15,
            value.record_duration)
        if (value.sharpness != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 16, value.sharpness)
        if (value.flowstate_horizon != false) ProtoAdapter.BOOL.encodeWithTag(writer, 17,
            value.flowstate_horizon)
        if (value.fov != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 18, value.fov)
        // Writing unknown bytes back is what keeps fields from a newer schema, or rejected enum
        // numbers, from being lost when the message passes through this code.
        writer.writeBytes(value.unknownFields)
      }

      // ReverseProtoWriter builds output from the end toward the start, so every step here is in
      // the reverse order of the forward encoder. The unknown bytes go first and tag 18 comes
      // before tag 1. The finished bytes then match the forward layout: ascending known tags
      // followed by the unknown data.
      override fun encode(writer: ReverseProtoWriter, `value`: PresetInfo) {
        writer.writeBytes(value.unknownFields)
        if (value.fov != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 18, value.fov)
        if (value.flowstate_horizon != false) ProtoAdapter.BOOL.encodeWithTag(writer, 17,
            value.flowstate_horizon)
        if (value.sharpness != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 16, value.sharpness)
        if (value.record_duration != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 15,
            value.record_duration)
        if (value.dark_eis_enable != false) ProtoAdapter.BOOL.encodeWithTag(writer, 14,
            value.dark_eis_enable)
        if (value.ev_bias != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 13, value.ev_bias)
        if (value.color_mode != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 12, value.color_mode)
        if (value.flow_state_level != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 11,
            value.flow_state_level)
        if (value.wbVal != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 10, value.wbVal)
        if (value.iso != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 9, value.iso)
        if (value.shutterSpeed != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 8,
            value.shutterSpeed)
        if (value.exposureMode != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 7,
            value.exposureMode)
        if (value.fpsORcountdown != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 6,
            value.fpsORcountdown)
        if (value.resolution != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 5, value.resolution)
        if (value.camMode != ButtonPressMode.DO_NOT_CHANGE)
            ButtonPressMode.ADAPTER.encodeWithTag(writer, 4, value.camMode)
        if (value.presetType != PresetIconType.PRESETICON_UNKNOW)
            PresetIconType.ADAPTER.encodeWithTag(writer, 3, value.presetType)
        if (value.name != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.name)
        if (value.index != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 1, value.index)
      }

      // Every local starts at its field default, so a tag absent from the input leaves that
      // default in place. An empty input decodes to a message equal to PresetInfo(). A tag that
      // appears twice overwrites the earlier value: tag 1 read as 4 and then 7 gives index = 7.
      // Any tag outside 1 to 18 goes to readUnknownField, which records its raw bytes.
      override fun decode(reader: ProtoReader): PresetInfo {
        var index: Int = 0
        var name: String = ""
        var presetType: PresetIconType = PresetIconType.PRESETICON_UNKNOW
        var camMode: ButtonPressMode = ButtonPressMode.DO_NOT_CHANGE
        var resolution: Int = 0
        var fpsORcountdown: Int = 0
        var exposureMode: Int = 0
        var shutterSpeed: Int = 0
        var iso: Int = 0
        var wbVal: Int = 0
        var flow_state_level: Int = 0
        var color_mode: Int = 0
        var ev_bias: Int = 0
        var dark_eis_enable: Boolean = false
        var record_duration: Int = 0
        var sharpness: Int = 0
        var flowstate_horizon: Boolean = false
        var fov: Int = 0
        // forEachTag reads tags until the current message ends. It returns a ByteString of
        // everything passed to addUnknownField or readUnknownField during the loop, which becomes
        // the message's unknownFields.
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> index = ProtoAdapter.UINT32.decode(reader)
            2 -> name = ProtoAdapter.STRING.decode(reader)
            // A number with no PresetIconType constant throws EnumConstantNotFoundException
            // instead of producing a value. For example, 99 leaves presetType at PRESETICON_UNKNOW
            // and stores tag 3 with varint 99 among the unknown bytes. If presetType is later set
            // and the message is re-encoded, both tag-3 entries are written, and the unknown one
            // comes last.
            3 -> try {
              presetType = PresetIconType.ADAPTER.decode(reader)
            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            // Same handling as tag 3: a number that is not a ButtonPressMode constant leaves
            // camMode at DO_NOT_CHANGE and keeps the raw number under tag 4 in the unknown bytes.
            4 -> try {
              camMode = ButtonPressMode.ADAPTER.decode(reader)
            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            // UINT32 decode reads a varint into an Int without range checks, so numbers above
            // Int.MAX_VALUE show up here as negative values.
            5 -> resolution = ProtoAdapter.UINT32.decode(reader)
            6 -> fpsORcountdown = ProtoAdapter.UINT32.decode(reader)
            7 -> exposureMode = ProtoAdapter.UINT32.decode(reader)
            8 -> shutterSpeed = ProtoAdapter.UINT32.decode(reader)
            9 -> iso = ProtoAdapter.UINT32.decode(reader)
            10 -> wbVal = ProtoAdapter.UINT32.decode(reader)
            11 -> flow_state_level = ProtoAdapter.UINT32.decode(reader)
            12 -> color_mode = ProtoAdapter.UINT32.decode(reader)
            13 -> ev_bias = ProtoAdapter.UINT32.decode(reader)
            14 -> dark_eis_enable = ProtoAdapter.BOOL.decode(reader)
            15 -> record_duration = ProtoAdapter.UINT32.decode(reader)
            16 -> sharpness = ProtoAdapter.UINT32.decode(reader)
            17 -> flowstate_horizon = ProtoAdapter.BOOL.decode(reader)
            18 -> fov = ProtoAdapter.UINT32.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        // Assembles the message from the locals and the unknown bytes gathered by forEachTag, so a
        // decode followed by an encode keeps data this schema does not model.
        return PresetInfo(
          index = index,
          name = name,
          presetType = presetType,
          camMode = camMode,
          resolution = resolution,
          fpsORcountdown = fpsORcountdown,
          exposureMode = exposureMode,
          shutterSpeed = shutterSpeed,
          iso = iso,
          wbVal = wbVal,
          flow_state_level = flow_state_level,
          color_mode = color_mode,
          ev_bias = ev_bias,
          dark_eis_enable = dark_eis_enable,
          record_duration = record_duration,
          sharpness = sharpness,
          flowstate_horizon = flowstate_horizon,
          fov = fov,
          unknownFields = unknownFields
        )
      }

      // No field here is marked as redacted, so every known value, name included, stays visible.
      // Only the unrecognized bytes are cleared.
      override fun redact(`value`: PresetInfo): PresetInfo = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    /**
     * Fixes the serialization version id at 0 instead of letting the JVM derive one from the class
     * structure, so adding members does not change it.
     */
    private const val serialVersionUID: Long = 0L
  }
}
