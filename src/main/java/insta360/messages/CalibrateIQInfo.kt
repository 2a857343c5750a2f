/*
 * Defines an immutable proto3 message with three scalar fields plus any unrecognised bytes,
 * together with the adapter that sizes, writes and reads it. Instances come from the constructor,
 * from copy, or from the mutable Builder, whose build() passes its fields and gathered unknown
 * bytes to the constructor. The companion ADAPTER omits each field that holds its default when
 * writing, and restores that default when the field is absent on read, so a default value and a
 * missing field look the same. The nested CaliMode enum maps wire integers to constants for field
 * 2.
 */
package insta360.messages

import com.squareup.wire.EnumAdapter
import com.squareup.wire.FieldEncoding
import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum
import com.squareup.wire.WireField
import okio.ByteString
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

/**
 * Unknown bytes from decoding are kept in unknownFields and written back out. equals and hashCode
 * include them, so two messages with the same three fields but different unrecognised bytes are
 * not equal.
 */
class CalibrateIQInfo(
  @field:WireField(
    tag = 1,
    adapter = "com.squareup.wire.ProtoAdapter#UINT32",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "sensorCh",
    schemaIndex = 0
  )
  @JvmField
  val sensor_ch: Int = 0,
  @field:WireField(
    tag = 2,
    adapter = "insta360.messages.CalibrateIQInfo${'$'}CaliMode#ADAPTER",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 1
  )
  @JvmField
  val CALIMODE: CaliMode = CaliMode.CALIB_UNKNOWN,
  @field:WireField(
    tag = 3,
    adapter = "com.squareup.wire.ProtoAdapter#BOOL",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "vigGoldenEnable",
    schemaIndex = 2
  )
  @JvmField
  val vig_golden_enable: Boolean = false,
  unknownFields: ByteString = ByteString.EMPTY
) : Message<CalibrateIQInfo, CalibrateIQInfo.Builder>(ADAPTER, unknownFields) {
  /**
   * The unknown fields are copied too, so newBuilder().build() gives back an equal message.
   */
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.sensor_ch = sensor_ch
    builder.CALIMODE = CALIMODE
    builder.vig_golden_enable = vig_golden_enable
    builder.addUnknownFields(unknownFields)
    return builder
  }

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is CalibrateIQInfo) return false
    if (unknownFields != other.unknownFields) return false
    if (sensor_ch != other.sensor_ch) return false
    if (CALIMODE != other.CALIMODE) return false
    if (vig_golden_enable != other.vig_golden_enable) return false
    return true
  }

  override fun hashCode(): Int {
    // The hashCode property inherited from Message caches the result, with 0 meaning "not computed
    // yet". A message whose hash works out to exactly 0 is therefore recomputed on every call.
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + sensor_ch.hashCode()
      result = result * 37 + CALIMODE.hashCode()
      result = result * 37 + vig_golden_enable.hashCode()
      hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    result += "sensor_ch=$sensor_ch"
    result += "CALIMODE=$CALIMODE"
    result += "vig_golden_enable=$vig_golden_enable"
    return result.joinToString(prefix = "CalibrateIQInfo{", separator = ", ", postfix = "}")
  }

  /**
   * Only the arguments that are passed change. unknownFields is carried over unless it is
   * replaced, which is how redact clears it.
   */
  fun copy(
    sensor_ch: Int = this.sensor_ch,
    CALIMODE: CaliMode = this.CALIMODE,
    vig_golden_enable: Boolean = this.vig_golden_enable,
    unknownFields: ByteString = this.unknownFields
  ): CalibrateIQInfo = CalibrateIQInfo(sensor_ch, CALIMODE, vig_golden_enable, unknownFields)

  class Builder : Message.Builder<CalibrateIQInfo, Builder>() {
    @JvmField
    var sensor_ch: Int = 0

    @JvmField
    var CALIMODE: CaliMode = CaliMode.CALIB_UNKNOWN

    @JvmField
    var vig_golden_enable: Boolean = false

    fun sensor_ch(sensor_ch: Int) = apply { this.sensor_ch = sensor_ch }

    fun CALIMODE(CALIMODE: CaliMode) = apply { this.CALIMODE = CALIMODE }

    fun vig_golden_enable(vig_golden_enable: Boolean) = apply { this.vig_golden_enable =
        vig_golden_enable }

    override fun build(): CalibrateIQInfo = CalibrateIQInfo(sensor_ch, CALIMODE, vig_golden_enable,
        buildUnknownFields())
  }

  /**
   * Constants 0..6 follow the proto3 rule that the zero value is the default. CALIB_UNKNOWN is
   * also the value a decoded message keeps when field 2 is absent or unrecognised.
   */
  enum class CaliMode(
    override val value: Int
  ) : WireEnum {
    CALIB_UNKNOWN(0),

    CALIB_QSC_LRC(1),

    CALIB_QSC_LRC_CHECK(2),

    CALIB_BLC(3),

    CALIB_BLC_CHECK(4),

    CALIB_WB(5),

    CALIB_WB_CHECK(6);

    companion object {
      @JvmField
      val ADAPTER: ProtoAdapter<CaliMode> = object : EnumAdapter<CaliMode>(
        CaliMode::class, 
        Syntax.PROTO_3, 
        CALIB_UNKNOWN
      ) {
        override fun fromValue(value: Int): CaliMode? = CaliMode.fromValue(value)
      }

      @JvmStatic
      fun fromValue(value: Int): CaliMode? = when (value) {
        0 -> CALIB_UNKNOWN
        1 -> CALIB_QSC_LRC
        2 -> CALIB_QSC_LRC_CHECK
        3 -> CALIB_BLC
        4 -> CALIB_BLC_CHECK
        5 -> CALIB_WB
        6 -> CALIB_WB_CHECK
        else -> null
      }
    }
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<CalibrateIQInfo> = object : ProtoAdapter<CalibrateIQInfo>(
      FieldEncoding.LENGTH_DELIMITED, 
      CalibrateIQInfo::class, 
      "type.googleapis.com/insta360.messages.CalibrateIQInfo", 
      Syntax.PROTO_3, 
      null, 
      "commands/calibrate_iq.proto"
    ) {
      // This must match exactly what encode writes. Example: sensor_ch=1, CALIMODE=CALIB_WB (5),
      // vig_golden_enable=true gives three one-byte tags and three one-byte varints, so 6 bytes
      // plus unknownFields.size. An all-default message sizes to unknownFields.size alone.
      override fun encodedSize(value: CalibrateIQInfo): Int {
        var size = value.unknownFields.size
        if (value.sensor_ch != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(1, value.sensor_ch)
        if (value.CALIMODE != CaliMode.CALIB_UNKNOWN) size += CaliMode.ADAPTER.encodedSizeWithTag(2,
            value.CALIMODE)
        if (value.vig_golden_enable != false) size += ProtoAdapter.BOOL.encodedSizeWithTag(3,
            value.vig_golden_enable)
        return size
      }

      override fun encode(writer: ProtoWriter, value: CalibrateIQInfo) {
        // UINT32 treats the Int as unsigned, so a negative sensor_ch is written as a large
        // unsigned varint of up to five bytes.
        if (value.sensor_ch != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 1, value.sensor_ch)
        if (value.CALIMODE != CaliMode.CALIB_UNKNOWN) CaliMode.ADAPTER.encodeWithTag(writer, 2,
            value.CALIMODE)
        if (value.vig_golden_enable != false) ProtoAdapter.BOOL.encodeWithTag(writer, 3,
            value.vig_golden_enable)
        writer.writeBytes(value.unknownFields)
      }

      // ReverseProtoWriter fills its buffer from the end backwards. Writing unknown bytes first
      // and tag 1 last produces the same byte order as the forward encode above.
      override fun encode(writer: ReverseProtoWriter, value: CalibrateIQInfo) {
        writer.writeBytes(value.unknownFields)
        if (value.vig_golden_enable != false) ProtoAdapter.BOOL.encodeWithTag(writer, 3,
            value.vig_golden_enable)
        if (value.CALIMODE != CaliMode.CALIB_UNKNOWN) CaliMode.ADAPTER.encodeWithTag(writer, 2,
            value.CALIMODE)
        if (value.sensor_ch != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 1, value.sensor_ch)
      }

      override fun decode(reader: ProtoReader): CalibrateIQInfo {
        var sensor_ch: Int = 0
        var CALIMODE: CaliMode = CaliMode.CALIB_UNKNOWN
        var vig_golden_enable: Boolean = false
        // Fields are applied in the order they appear on the wire. If a tag repeats, the last
        // occurrence wins. Any tag other than 1–3 is kept as unknown bytes.
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> sensor_ch = ProtoAdapter.UINT32.decode(reader)
            2 -> try {
              CALIMODE = CaliMode.ADAPTER.decode(reader)
            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              // An out-of-range mode number is stored as an unknown varint field under tag 2
              // rather than failing the decode. CALIMODE keeps its previous value, and the number
              // survives re-encoding.
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            3 -> vig_golden_enable = ProtoAdapter.BOOL.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return CalibrateIQInfo(
          sensor_ch = sensor_ch,
          CALIMODE = CALIMODE,
          vig_golden_enable = vig_golden_enable,
          unknownFields = unknownFields
        )
      }

      // None of the three fields is marked for redaction, so only the unknown bytes are dropped.
      override fun redact(value: CalibrateIQInfo): CalibrateIQInfo = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L

    /**
     * Lets a caller set Builder fields in a lambda, for example build { sensor_ch = 2 }, and
     * returns the built message.
     */
    fun build(body: Builder.() -> Unit): CalibrateIQInfo = Builder().apply(body).build()
  }
}
