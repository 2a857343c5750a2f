/*
 * Holds one set of camera image settings as a proto3 message of 26 scalar fields, and converts it
 * to and from the protobuf wire format through the companion ADAPTER. A value comes from the
 * constructor, from copy, or from a Builder filled field by field and closed with build, while
 * newBuilder turns a message back into a Builder. On encode, every field still at its zero or
 * false default is left out, so encodedSize and both encode methods must apply the same checks.
 * Decode restores defaults for absent tags and keeps tags it does not recognise as unknownFields
 * bytes, which equals, hashCode, copy and newBuilder all carry along.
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
 * Each property pairs a wire tag with an adapter, and the adapter fixes the byte form: INT32
 * writes a negative value as a 10-byte varint, UINT32 treats the Int's bits as unsigned (5 bytes
 * when negative), and SINT32 zigzag-encodes so small negatives stay short. Tags run 1 to 25, then
 * jump to 127. The parameter order here is relied on by the positional constructor call in decode,
 * so reordering or inserting parameters must be matched there.
 */
class ExtraRecipe(
  @WireField(
    tag = 1, adapter = "com.squareup.wire.ProtoAdapter#BOOL",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "beautyAutoEnable",
    schemaIndex = 0)
  @JvmField
  var beauty_auto_enable: Boolean = false,
  @WireField(
    tag = 2, adapter = "com.squareup.wire.ProtoAdapter#INT32",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "beautySkinLevel",
    schemaIndex = 1)
  @JvmField
  var beauty_skin_level: Int = 0,
  @WireField(
    tag = 3, adapter = "com.squareup.wire.ProtoAdapter#UINT32",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "beautyRetouchLevel",
    schemaIndex = 2)
  @JvmField
  var beauty_retouch_level: Int = 0,
  @WireField(
    tag = 4, adapter = "com.squareup.wire.ProtoAdapter#SINT32",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "evBiasX10",
    schemaIndex = 3)
  @JvmField
  var ev_bias_x10: Int = 0,
  @WireField(
    tag = 5, adapter = "com.squareup.wire.ProtoAdapter#UINT32",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "isoMode",
    schemaIndex = 4)
  @JvmField
  var iso_mode: Int = 0,
  @WireField(
    tag = 6, adapter = "com.squareup.wire.ProtoAdapter#UINT32",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "isoValue",
    schemaIndex = 5)
  @JvmField
  var iso_value: Int = 0,
  @WireField(
    tag = 7, adapter = "com.squareup.wire.ProtoAdapter#UINT32",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "shutterMode",
    schemaIndex = 6)
  @JvmField
  var shutter_mode: Int = 0,
  @WireField(
    tag = 8, adapter = "com.squareup.wire.ProtoAdapter#SINT32",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "shutterValue",
    schemaIndex = 7)
  @JvmField
  var shutter_value: Int = 0,
  @WireField(
    tag = 9, adapter = "com.squareup.wire.ProtoAdapter#UINT32",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "awbMode",
    schemaIndex = 8)
  @JvmField
  var awb_mode: Int = 0,
  @WireField(
    tag = 10, adapter = "com.squareup.wire.ProtoAdapter#UINT32",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "wbTemp",
    schemaIndex = 9)
  @JvmField
  var wb_temp: Int = 0,
  @WireField(
    tag = 11, adapter = "com.squareup.wire.ProtoAdapter#UINT32",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "wbBias",
    schemaIndex = 10)
  @JvmField
  var wb_bias: Int = 0,
  @WireField(
    tag = 12, adapter = "com.squareup.wire.ProtoAdapter#UINT32",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 11)
  @JvmField
  var contrast: Int = 0,
  @WireField(
    tag = 13, adapter = "com.squareup.wire.ProtoAdapter#UINT32",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 12)
  @JvmField
  var saturation: Int = 0,
  @WireField(
    tag = 14, adapter = "com.squareup.wire.ProtoAdapter#UINT32",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 13)
  @JvmField
  var noise: Int = 0,
  @WireField(
    tag = 15, adapter = "com.squareup.wire.ProtoAdapter#UINT32",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 14)
  @JvmField
  var blue: Int = 0,
  @WireField(
    tag = 16, adapter = "com.squareup.wire.ProtoAdapter#UINT32",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 15)
  @JvmField
  var sharpness: Int = 0,
  @WireField(
    tag = 17, adapter = "com.squareup.wire.ProtoAdapter#UINT32",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "afMode",
    schemaIndex = 16)
  @JvmField
  var af_mode: Int = 0,
  @WireField(
    tag = 18, adapter = "com.squareup.wire.ProtoAdapter#UINT32",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "afSpeed",
    schemaIndex = 17)
  @JvmField
  var af_speed: Int = 0,
  @WireField(
    tag = 19, adapter = "com.squareup.wire.ProtoAdapter#UINT32",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "afSensitivity",
    schemaIndex = 18)
  @JvmField
  var af_sensitivity: Int = 0,
  @WireField(
    tag = 20, adapter = "com.squareup.wire.ProtoAdapter#UINT32",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "lutType",
    schemaIndex = 19)
  @JvmField
  var lut_type: Int = 0,
  @WireField(
    tag = 21, adapter = "com.squareup.wire.ProtoAdapter#UINT32",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "lutLevel",
    schemaIndex = 20)
  @JvmField
  var lut_level: Int = 0,
  @WireField(
    tag = 22, adapter = "com.squareup.wire.ProtoAdapter#UINT32",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "meterMode",
    schemaIndex = 21)
  @JvmField
  var meter_mode: Int = 0,
  @WireField(
    tag = 23, adapter = "com.squareup.wire.ProtoAdapter#UINT32",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "fovcFlag",
    schemaIndex = 22)
  @JvmField
  var fovc_flag: Int = 0,
  @WireField(
    tag = 24, adapter = "com.squareup.wire.ProtoAdapter#UINT32",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "colorMode",
    schemaIndex = 23)
  @JvmField
  var color_mode: Int = 0,
  @WireField(
    tag = 25, adapter = "com.squareup.wire.ProtoAdapter#UINT32",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "autoSwitch3a",
    schemaIndex = 24)
  @JvmField
  var auto_switch_3a: Int = 0,
  @WireField(
    tag = 127, adapter = "com.squareup.wire.ProtoAdapter#UINT32",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "recipeSchemaVersion",
    schemaIndex = 25)
  @JvmField
  var recipe_schema_version: Int = 0,
  unknownFields: ByteString = ByteString.EMPTY
) : Message<ExtraRecipe, ExtraRecipe.Builder>(ADAPTER, unknownFields) {

  // Copies the current value of every known field, plus the retained unknown bytes, into a fresh
  // Builder. All fields are Int or Boolean, so the builder gets independent values, and later
  // edits to the builder leave this message unchanged.
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.beauty_auto_enable = beauty_auto_enable
    builder.beauty_skin_level = beauty_skin_level
    builder.beauty_retouch_level = beauty_retouch_level
    builder.ev_bias_x10 = ev_bias_x10
    builder.iso_mode = iso_mode
    builder.iso_value = iso_value
    builder.shutter_mode = shutter_mode
    builder.shutter_value = shutter_value
    builder.awb_mode = awb_mode
    builder.wb_temp = wb_temp
    builder.wb_bias = wb_bias
    builder.contrast = contrast
    builder.saturation = saturation
    builder.noise = noise
    builder.blue = blue
    builder.sharpness = sharpness
    builder.af_mode = af_mode
    builder.af_speed = af_speed
    builder.af_sensitivity = af_sensitivity
    builder.lut_type = lut_type
    builder.lut_level = lut_level
    builder.meter_mode = meter_mode
    builder.fovc_flag = fovc_flag
    builder.color_mode = color_mode
    builder.auto_switch_3a = auto_switch_3a
    builder.recipe_schema_version = recipe_schema_version
    builder.addUnknownFields(unknownFields)
    return builder
  }

  // Equality needs the same unknown bytes as well as the same 26 field values. Two messages that
  // match in every known field but differ only in unknownFields compare unequal, which includes a
  // message and its redacted copy when unknown bytes were present.
  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is ExtraRecipe) return false
    return unknownFields == other.unknownFields &&
      beauty_auto_enable == other.beauty_auto_enable &&
      beauty_skin_level == other.beauty_skin_level &&
      beauty_retouch_level == other.beauty_retouch_level &&
      ev_bias_x10 == other.ev_bias_x10 &&
      iso_mode == other.iso_mode &&
      iso_value == other.iso_value &&
      shutter_mode == other.shutter_mode &&
      shutter_value == other.shutter_value &&
      awb_mode == other.awb_mode &&
      wb_temp == other.wb_temp &&
      wb_bias == other.wb_bias &&
      contrast == other.contrast &&
      saturation == other.saturation &&
      noise == other.noise &&
      blue == other.blue &&
      sharpness == other.sharpness &&
      af_mode == other.af_mode &&
      af_speed == other.af_speed &&
      af_sensitivity == other.af_sensitivity &&
      lut_type == other.lut_type &&
      lut_level == other.lut_level &&
      meter_mode == other.meter_mode &&
      fovc_flag == other.fovc_flag &&
      color_mode == other.color_mode &&
      auto_switch_3a == other.auto_switch_3a &&
      recipe_schema_version == other.recipe_schema_version
  }

  // Starts from the unknownFields hash and folds in each field in declaration order as result * 37
  // + field hash. An Int hashes to its own value, while a Boolean hashes to 1231 for true and 1237
  // for false. For example, a running value of 2 followed by beauty_auto_enable = false gives 2 *
  // 37 + 1237 = 1311. Overflow wraps silently. Because the same fields are used as in equals,
  // equal messages get equal hashes.
  override fun hashCode(): Int {
    // The fields can be reassigned, so the hash is recomputed on each call from the current
    // values rather than read back from super.hashCode.
    var result = 0
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + beauty_auto_enable.hashCode()
      result = result * 37 + beauty_skin_level.hashCode()
      result = result * 37 + beauty_retouch_level.hashCode()
      result = result * 37 + ev_bias_x10.hashCode()
      result = result * 37 + iso_mode.hashCode()
      result = result * 37 + iso_value.hashCode()
      result = result * 37 + shutter_mode.hashCode()
      result = result * 37 + shutter_value.hashCode()
      result = result * 37 + awb_mode.hashCode()
      result = result * 37 + wb_temp.hashCode()
      result = result * 37 + wb_bias.hashCode()
      result = result * 37 + contrast.hashCode()
      result = result * 37 + saturation.hashCode()
      result = result * 37 + noise.hashCode()
      result = result * 37 + blue.hashCode()
      result = result * 37 + sharpness.hashCode()
      result = result * 37 + af_mode.hashCode()
      result = result * 37 + af_speed.hashCode()
      result = result * 37 + af_sensitivity.hashCode()
      result = result * 37 + lut_type.hashCode()
      result = result * 37 + lut_level.hashCode()
      result = result * 37 + meter_mode.hashCode()
      result = result * 37 + fovc_flag.hashCode()
      result = result * 37 + color_mode.hashCode()
      result = result * 37 + auto_switch_3a.hashCode()
      result = result * 37 + recipe_schema_version.hashCode()
      // Stores the result in the base class's cached hash field. This method never reads that
      // field back.
      super.hashCode = result
    }
    return result
  }

  // Lists all 26 fields in declaration order, including those at default values that encode would
  // omit, and leaves out unknownFields. The result looks like
  // "ExtraRecipe{beauty_auto_enable=false, beauty_skin_level=0, ...}".
  override fun toString(): String {
    val fields = mutableListOf<String>()
    fields += "beauty_auto_enable=$beauty_auto_enable"
    fields += "beauty_skin_level=$beauty_skin_level"
    fields += "beauty_retouch_level=$beauty_retouch_level"
    fields += "ev_bias_x10=$ev_bias_x10"
    fields += "iso_mode=$iso_mode"
    fields += "iso_value=$iso_value"
    fields += "shutter_mode=$shutter_mode"
    fields += "shutter_value=$shutter_value"
    fields += "awb_mode=$awb_mode"
    fields += "wb_temp=$wb_temp"
    fields += "wb_bias=$wb_bias"
    fields += "contrast=$contrast"
    fields += "saturation=$saturation"
    fields += "noise=$noise"
    fields += "blue=$blue"
    fields += "sharpness=$sharpness"
    fields += "af_mode=$af_mode"
    fields += "af_speed=$af_speed"
    fields += "af_sensitivity=$af_sensitivity"
    fields += "lut_type=$lut_type"
    fields += "lut_level=$lut_level"
    fields += "meter_mode=$meter_mode"
    fields += "fovc_flag=$fovc_flag"
    fields += "color_mode=$color_mode"
    fields += "auto_switch_3a=$auto_switch_3a"
    fields += "recipe_schema_version=$recipe_schema_version"
    return fields.joinToString(", ", "ExtraRecipe{", "}")
  }

  // Every parameter defaults to this message's current value, so a call such as copy(iso_value =
  // 400) changes one field and keeps all others, including the unknown bytes. It always returns a
  // new instance and leaves this one unmodified. redact relies on it to clear only unknownFields.
  fun copy(
    beauty_auto_enable: Boolean = this.beauty_auto_enable,
    beauty_skin_level: Int = this.beauty_skin_level,
    beauty_retouch_level: Int = this.beauty_retouch_level,
    ev_bias_x10: Int = this.ev_bias_x10,
    iso_mode: Int = this.iso_mode,
    iso_value: Int = this.iso_value,
    shutter_mode: Int = this.shutter_mode,
    shutter_value: Int = this.shutter_value,
    awb_mode: Int = this.awb_mode,
    wb_temp: Int = this.wb_temp,
    wb_bias: Int = this.wb_bias,
    contrast: Int = this.contrast,
    saturation: Int = this.saturation,
    noise: Int = this.noise,
    blue: Int = this.blue,
    sharpness: Int = this.sharpness,
    af_mode: Int = this.af_mode,
    af_speed: Int = this.af_speed,
    af_sensitivity: Int = this.af_sensitivity,
    lut_type: Int = this.lut_type,
    lut_level: Int = this.lut_level,
    meter_mode: Int = this.meter_mode,
    fovc_flag: Int = this.fovc_flag,
    color_mode: Int = this.color_mode,
    auto_switch_3a: Int = this.auto_switch_3a,
    recipe_schema_version: Int = this.recipe_schema_version,
    unknownFields: ByteString = this.unknownFields
  ): ExtraRecipe = ExtraRecipe(
    beauty_auto_enable = beauty_auto_enable,
    beauty_skin_level = beauty_skin_level,
    beauty_retouch_level = beauty_retouch_level,
    ev_bias_x10 = ev_bias_x10,
    iso_mode = iso_mode,
    iso_value = iso_value,
    shutter_mode = shutter_mode,
    shutter_value = shutter_value,
    awb_mode = awb_mode,
    wb_temp = wb_temp,
    wb_bias = wb_bias,
    contrast = contrast,
    saturation = saturation,
    noise = noise,
    blue = blue,
    sharpness = sharpness,
    af_mode = af_mode,
    af_speed = af_speed,
    af_sensitivity = af_sensitivity,
    lut_type = lut_type,
    lut_level = lut_level,
    meter_mode = meter_mode,
    fovc_flag = fovc_flag,
    color_mode = color_mode,
    auto_switch_3a = auto_switch_3a,
    recipe_schema_version = recipe_schema_version,
    unknownFields = unknownFields
  )

  // A mutable staging object whose fields start at the proto3 defaults, so any field never
  // assigned is skipped when the built message is encoded. Unknown bytes reach it only through
  // addUnknownFields, as newBuilder does.
  class Builder : Message.Builder<ExtraRecipe, Builder>() {
    @JvmField
    var beauty_auto_enable: Boolean = false
    @JvmField
    var beauty_skin_level: Int = 0
    @JvmField
    var beauty_retouch_level: Int = 0
    @JvmField
    var ev_bias_x10: Int = 0
    @JvmField
    var iso_mode: Int = 0
    @JvmField
    var iso_value: Int = 0
    @JvmField
    var shutter_mode: Int = 0
    @JvmField
    var shutter_value: Int = 0
    @JvmField
    var awb_mode: Int = 0
    @JvmField
    var wb_temp: Int = 0
    @JvmField
    var wb_bias: Int = 0
    @JvmField
    var contrast: Int = 0
    @JvmField
    var saturation: Int = 0
    @JvmField
    var noise: Int = 0
    @JvmField
    var blue: Int = 0
    @JvmField
    var sharpness: Int = 0
    @JvmField
    var af_mode: Int = 0
    @JvmField
    var af_speed: Int = 0
    @JvmField
    var af_sensitivity: Int = 0
    @JvmField
    var lut_type: Int = 0
    @JvmField
    var lut_level: Int = 0
    @JvmField
    var meter_mode: Int = 0
    @JvmField
    var fovc_flag: Int = 0
    @JvmField
    var color_mode: Int = 0
    @JvmField
    var auto_switch_3a: Int = 0
    @JvmField
    var recipe_schema_version: Int = 0

    // Builds a new message from whatever the builder holds at the moment of the call, with
    // buildUnknownFields supplying the gathered unknown bytes. The builder stays usable
    // afterwards, and two builds with no change in between yield distinct but equal messages.
    override fun build(): ExtraRecipe = ExtraRecipe(
      beauty_auto_enable = beauty_auto_enable,
      beauty_skin_level = beauty_skin_level,
      beauty_retouch_level = beauty_retouch_level,
      ev_bias_x10 = ev_bias_x10,
      iso_mode = iso_mode,
      iso_value = iso_value,
      shutter_mode = shutter_mode,
      shutter_value = shutter_value,
      awb_mode = awb_mode,
      wb_temp = wb_temp,
      wb_bias = wb_bias,
      contrast = contrast,
      saturation = saturation,
      noise = noise,
      blue = blue,
      sharpness = sharpness,
      af_mode = af_mode,
      af_speed = af_speed,
      af_sensitivity = af_sensitivity,
      lut_type = lut_type,
      lut_level = lut_level,
      meter_mode = meter_mode,
      fovc_flag = fovc_flag,
      color_mode = color_mode,
      auto_switch_3a = auto_switch_3a,
      recipe_schema_version = recipe_schema_version,
      unknownFields = buildUnknownFields()
    )
  }

  companion object {
    /**
     * LENGTH_DELIMITED means that, when nested inside another message, the encoding is preceded by
     * its byte length. The type URL is the name used when the message is packed into
     * google.protobuf.Any. PROTO_3 syntax is what allows default values to be dropped from the
     * output. No identity value is given, and extra_recipe.proto is recorded as the source file.
     */
    @JvmField
    val ADAPTER: ProtoAdapter<ExtraRecipe> = object : ProtoAdapter<ExtraRecipe>(
      FieldEncoding.LENGTH_DELIMITED, ExtraRecipe::class,
      "type.googleapis.com/insta360.messages.ExtraRecipe",
      Syntax.PROTO_3, null, "extra_recipe.proto"
    ) {
      // Must equal exactly the number of bytes encode writes, because the length prefix of an
      // enclosing message is taken from it. Worked case with no unknown bytes: ev_bias_x10 = -5
      // zigzags to 9, giving key byte 32 (tag 4 shifted by 3) plus one value byte, so 2 bytes.
      // Adding recipe_schema_version = 1 adds a 2-byte key and one value byte, for a total of 5.
      override fun encodedSize(value: ExtraRecipe): Int {
        var size = value.unknownFields.size
        if (value.beauty_auto_enable != false) size += ProtoAdapter.BOOL.encodedSizeWithTag(1, value.beauty_auto_enable)
        // INT32 sign-extends negatives, so beauty_skin_level = -1 costs 1 key byte plus 10 value
        // bytes, 11 in all.
        if (value.beauty_skin_level != 0) size += ProtoAdapter.INT32.encodedSizeWithTag(2, value.beauty_skin_level)
        if (value.beauty_retouch_level != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(3, value.beauty_retouch_level)
        if (value.ev_bias_x10 != 0) size += ProtoAdapter.SINT32.encodedSizeWithTag(4, value.ev_bias_x10)
        if (value.iso_mode != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(5, value.iso_mode)
        if (value.iso_value != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(6, value.iso_value)
        if (value.shutter_mode != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(7, value.shutter_mode)
        if (value.shutter_value != 0) size += ProtoAdapter.SINT32.encodedSizeWithTag(8, value.shutter_value)
        if (value.awb_mode != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(9, value.awb_mode)
        if (value.wb_temp != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(10, value.wb_temp)
        if (value.wb_bias != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(11, value.wb_bias)
        if (value.contrast != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(12, value.contrast)
        if (value.saturation != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(13, value.saturation)
        if (value.noise != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(14, value.noise)
        if (value.blue != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(15, value.blue)
        // From tag 16 upwards the key (tag * 8) reaches 128 and needs two varint bytes. So
        // sharpness = 3 costs 3 bytes, where contrast = 3 at tag 12 costs 2.
        if (value.sharpness != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(16, value.sharpness)
        if (value.af_mode != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(17, value.af_mode)
        if (value.af_speed != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(18, value.af_speed)
        if (value.af_sensitivity != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(19, value.af_sensitivity)
        if (value.lut_type != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(20, value.lut_type)
        if (value.lut_level != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(21, value.lut_level)
        if (value.meter_mode != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(22, value.meter_mode)
        if (value.fovc_flag != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(23, value.fovc_flag)
        if (value.color_mode != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(24, value.color_mode)
        if (value.auto_switch_3a != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(25, value.auto_switch_3a)
        // Tag 127 gives key 1016, which is a two-byte varint. A value of 1 therefore costs 3
        // bytes.
        if (value.recipe_schema_version != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(127, value.recipe_schema_version)
        return size
      }

      // Writes known fields in ascending tag order, each under the same nonzero check as
      // encodedSize, then appends the unknown bytes. Any field added to the message needs a
      // matching line here, in encodedSize, in the reverse encode and in decode.
      override fun encode(writer: ProtoWriter, value: ExtraRecipe) {
        if (value.beauty_auto_enable != false) ProtoAdapter.BOOL.encodeWithTag(writer, 1, value.beauty_auto_enable)
        if (value.beauty_skin_level != 0) ProtoAdapter.INT32.encodeWithTag(writer, 2, value.beauty_skin_level)
        if (value.beauty_retouch_level != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 3, value.beauty_retouch_level)
        if (value.ev_bias_x10 != 0) ProtoAdapter.SINT32.encodeWithTag(writer, 4, value.ev_bias_x10)
        if (value.iso_mode != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 5, value.iso_mode)
        if (value.iso_value != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 6, value.iso_value)
        if (value.shutter_mode != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 7, value.shutter_mode)
        if (value.shutter_value != 0) ProtoAdapter.SINT32.encodeWithTag(writer, 8, value.shutter_value)
        if (value.awb_mode != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 9, value.awb_mode)
        if (value.wb_temp != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 10, value.wb_temp)
        if (value.wb_bias != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 11, value.wb_bias)
        if (value.contrast != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 12, value.contrast)
        if (value.saturation != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 13, value.saturation)
        if (value.noise != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 14, value.noise)
        if (value.blue != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 15, value.blue)
        if (value.sharpness != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 16, value.sharpness)
        if (value.af_mode != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 17, value.af_mode)
        if (value.af_speed != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 18, value.af_speed)
        if (value.af_sensitivity != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 19, value.af_sensitivity)
        if (value.lut_type != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 20, value.lut_type)
        if (value.lut_level != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 21, value.lut_level)
        if (value.meter_mode != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 22, value.meter_mode)
        if (value.fovc_flag != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 23, value.fovc_flag)
        if (value.color_mode != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 24, value.color_mode)
        if (value.auto_switch_3a != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 25, value.auto_switch_3a)
        if (value.recipe_schema_version != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 127, value.recipe_schema_version)
        // The unknown bytes are already in wire form and are copied out unchanged. A reader that
        // also lacks those tags keeps them as unknown again, so they survive a decode-encode round
        // trip.
        writer.writeBytes(value.unknownFields)
      }

      // The reverse writer fills back to front, so unknown fields come first and tags run downwards.
      override fun encode(writer: ReverseProtoWriter, value: ExtraRecipe) {
        writer.writeBytes(value.unknownFields)
        // The checks are the same as in the forward encode but listed in mirrored order. The
        // finished buffer therefore matches the forward writer's bytes, with tags ascending and
        // unknown bytes last.
        if (value.recipe_schema_version != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 127, value.recipe_schema_version)
        if (value.auto_switch_3a != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 25, value.auto_switch_3a)
        if (value.color_mode != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 24, value.color_mode)
        if (value.fovc_flag != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 23, value.fovc_flag)
        if (value.meter_mode != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 22, value.meter_mode)
        if (value.lut_level != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 21, value.lut_level)
        if (value.lut_type != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 20, value.lut_type)
        if (value.af_sensitivity != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 19, value.af_sensitivity)
        if (value.af_speed != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 18, value.af_speed)
        if (value.af_mode != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 17, value.af_mode)
        if (value.sharpness != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 16, value.sharpness)
        if (value.blue != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 15, value.blue)
        if (value.noise != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 14, value.noise)
        if (value.saturation != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 13, value.saturation)
        if (value.contrast != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 12, value.contrast)
        if (value.wb_bias != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 11, value.wb_bias)
        if (value.wb_temp != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 10, value.wb_temp)
        if (value.awb_mode != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 9, value.awb_mode)
        if (value.shutter_value != 0) ProtoAdapter.SINT32.encodeWithTag(writer, 8, value.shutter_value)
        if (value.shutter_mode != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 7, value.shutter_mode)
        if (value.iso_value != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 6, value.iso_value)
        if (value.iso_mode != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 5, value.iso_mode)
        if (value.ev_bias_x10 != 0) ProtoAdapter.SINT32.encodeWithTag(writer, 4, value.ev_bias_x10)
        if (value.beauty_retouch_level != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 3, value.beauty_retouch_level)
        if (value.beauty_skin_level != 0) ProtoAdapter.INT32.encodeWithTag(writer, 2, value.beauty_skin_level)
        if (value.beauty_auto_enable != false) ProtoAdapter.BOOL.encodeWithTag(writer, 1, value.beauty_auto_enable)
      }

      // Every local starts at the proto3 default, so an absent tag and a tag sent with value zero
      // decode to the same message. If a tag appears more than once, each later value overwrites
      // the earlier one, so the last occurrence wins.
      override fun decode(reader: ProtoReader): ExtraRecipe {
        var beauty_auto_enable = false
        var beauty_skin_level = 0
        var beauty_retouch_level = 0
        var ev_bias_x10 = 0
        var iso_mode = 0
        var iso_value = 0
        var shutter_mode = 0
        var shutter_value = 0
        var awb_mode = 0
        var wb_temp = 0
        var wb_bias = 0
        var contrast = 0
        var saturation = 0
        var noise = 0
        var blue = 0
        var sharpness = 0
        var af_mode = 0
        var af_speed = 0
        var af_sensitivity = 0
        var lut_type = 0
        var lut_level = 0
        var meter_mode = 0
        var fovc_flag = 0
        var color_mode = 0
        var auto_switch_3a = 0
        var recipe_schema_version = 0
        // The token marks where this message's bytes begin. It must be handed to
        // endMessageAndGetUnknownFields after the loop to close the message and collect its
        // unknown bytes.
        val token = reader.beginMessage()
        var tag: Int
        // nextTag returns -1 once this message's bytes are used up; also stores each tag for the
        // when dispatch below.
        while (reader.nextTag().also { tag = it } != -1) {
          // Any tag not listed, such as 26 or 100, falls to readUnknownField, which keeps its
          // bytes for endMessageAndGetUnknownFields instead of failing.
          when (tag) {
            1 -> beauty_auto_enable = ProtoAdapter.BOOL.decode(reader)
            2 -> beauty_skin_level = ProtoAdapter.INT32.decode(reader)
            // UINT32 values above Int.MAX_VALUE come back as negative Ints; for example 4294967295
            // decodes to -1.
            3 -> beauty_retouch_level = ProtoAdapter.UINT32.decode(reader)
            // Zigzag decoding maps 9 back to -5 and 10 to 5.
            4 -> ev_bias_x10 = ProtoAdapter.SINT32.decode(reader)
            5 -> iso_mode = ProtoAdapter.UINT32.decode(reader)
            6 -> iso_value = ProtoAdapter.UINT32.decode(reader)
            7 -> shutter_mode = ProtoAdapter.UINT32.decode(reader)
            8 -> shutter_value = ProtoAdapter.SINT32.decode(reader)
            9 -> awb_mode = ProtoAdapter.UINT32.decode(reader)
            10 -> wb_temp = ProtoAdapter.UINT32.decode(reader)
            11 -> wb_bias = ProtoAdapter.UINT32.decode(reader)
            12 -> contrast = ProtoAdapter.UINT32.decode(reader)
            13 -> saturation = ProtoAdapter.UINT32.decode(reader)
            14 -> noise = ProtoAdapter.UINT32.decode(reader)
            15 -> blue = ProtoAdapter.UINT32.decode(reader)
            16 -> sharpness = ProtoAdapter.UINT32.decode(reader)
            17 -> af_mode = ProtoAdapter.UINT32.decode(reader)
            18 -> af_speed = ProtoAdapter.UINT32.decode(reader)
            19 -> af_sensitivity = ProtoAdapter.UINT32.decode(reader)
            20 -> lut_type = ProtoAdapter.UINT32.decode(reader)
            21 -> lut_level = ProtoAdapter.UINT32.decode(reader)
            22 -> meter_mode = ProtoAdapter.UINT32.decode(reader)
            23 -> fovc_flag = ProtoAdapter.UINT32.decode(reader)
            24 -> color_mode = ProtoAdapter.UINT32.decode(reader)
            25 -> auto_switch_3a = ProtoAdapter.UINT32.decode(reader)
            127 -> recipe_schema_version = ProtoAdapter.UINT32.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        // Arguments are positional and must follow the constructor's parameter order exactly.
        // Swapping two Int arguments would still compile but would put values in the wrong fields.
        val built = ExtraRecipe(
          beauty_auto_enable, beauty_skin_level, beauty_retouch_level, ev_bias_x10,
          iso_mode, iso_value, shutter_mode, shutter_value, awb_mode, wb_temp, wb_bias,
          contrast, saturation, noise, blue, sharpness, af_mode, af_speed, af_sensitivity,
          lut_type, lut_level, meter_mode, fovc_flag, color_mode, auto_switch_3a,
          recipe_schema_version, reader.endMessageAndGetUnknownFields(token)
        )
        return built
      }

      // No field here is marked for redaction, so all 26 values are kept and only the unknown
      // bytes are cleared.
      override fun redact(value: ExtraRecipe): ExtraRecipe = value.copy(unknownFields = ByteString.EMPTY)
    }

    /**
     * Fixes the Java serialization identifier, since Message implements java.io.Serializable.
     */
    private const val serialVersionUID = 0L
  }
}
