/*
 * Defines an immutable proto3 message holding a 64-bit timestamp, a 32-bit validity word and ten
 * floating-point readings, together with the Wire adapter that serializes it. Instances come from
 * the constructor, from copy, or from the mutable Builder; newBuilder and Builder.build carry all
 * twelve values and any unknown fields both ways. The companion ADAPTER is handed to the Message
 * base class, so an instance's serialization goes through it. encodedSize, both encode overloads
 * and decode must agree on tag numbers and on which values are skipped, because each field is left
 * off the wire when it holds its zero default.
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

/**
 * Each constructor parameter maps to one protobuf tag from 1 to 12, and OMIT_IDENTITY means a zero
 * value is not written. unknownFields holds the raw bytes of tags this class does not know, so
 * decoding and then re-encoding keeps them.
 */
class BeaconGPSReportReq(

  @WireField(
    tag = 1,
    schemaIndex = 0,
    adapter = "com.squareup.wire.ProtoAdapter#UINT64",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "timeUsec"
  )
  @JvmField
  val time_usec: Long = 0L,

  @WireField(
    tag = 2,
    schemaIndex = 1,
    adapter = "com.squareup.wire.ProtoAdapter#UINT32",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "posValid"
  )
  @JvmField
  val pos_valid: Int = 0,

  @WireField(
    tag = 3,
    schemaIndex = 2,
    adapter = "com.squareup.wire.ProtoAdapter#DOUBLE",
    label = WireField.Label.OMIT_IDENTITY
  )
  @JvmField
  val lat: Double = 0.0,

  @WireField(
    tag = 4,
    schemaIndex = 3,
    adapter = "com.squareup.wire.ProtoAdapter#DOUBLE",
    label = WireField.Label.OMIT_IDENTITY
  )
  @JvmField
  val lon: Double = 0.0,

  @WireField(
    tag = 5,
    schemaIndex = 4,
    adapter = "com.squareup.wire.ProtoAdapter#DOUBLE",
    label = WireField.Label.OMIT_IDENTITY
  )
  @JvmField
  val alt: Double = 0.0,

  @WireField(
    tag = 6,
    schemaIndex = 5,
    adapter = "com.squareup.wire.ProtoAdapter#FLOAT",
    label = WireField.Label.OMIT_IDENTITY
  )
  @JvmField
  val eph: Float = 0.0f,

  @WireField(
    tag = 7,
    schemaIndex = 6,
    adapter = "com.squareup.wire.ProtoAdapter#FLOAT",
    label = WireField.Label.OMIT_IDENTITY
  )
  @JvmField
  val epv: Float = 0.0f,

  @WireField(
    tag = 8,
    schemaIndex = 7,
    adapter = "com.squareup.wire.ProtoAdapter#DOUBLE",
    label = WireField.Label.OMIT_IDENTITY
  )
  @JvmField
  val sacc: Double = 0.0,

  @WireField(
    tag = 9,
    schemaIndex = 8,
    adapter = "com.squareup.wire.ProtoAdapter#FLOAT",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "velN"
  )
  @JvmField
  val vel_n: Float = 0.0f,

  @WireField(
    tag = 10,
    schemaIndex = 9,
    adapter = "com.squareup.wire.ProtoAdapter#FLOAT",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "velE"
  )
  @JvmField
  val vel_e: Float = 0.0f,

  @WireField(
    tag = 11,
    schemaIndex = 10,
    adapter = "com.squareup.wire.ProtoAdapter#FLOAT",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "velD"
  )
  @JvmField
  val vel_d: Float = 0.0f,

  @WireField(
    tag = 12,
    schemaIndex = 11,
    adapter = "com.squareup.wire.ProtoAdapter#FLOAT",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "baroAltMeter"
  )
  @JvmField
  val baro_alt_meter: Float = 0.0f,

  unknownFields: ByteString = ByteString.EMPTY
) : Message<BeaconGPSReportReq, BeaconGPSReportReq.Builder>(ADAPTER, unknownFields) {

  // Copies every field into a fresh Builder and passes the unknown bytes through addUnknownFields,
  // so build() on an untouched builder gives a message equal to this one.
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.timeUsec = time_usec
    builder.posValid = pos_valid
    builder.lat = lat
    builder.lon = lon
    builder.alt = alt
    builder.eph = eph
    builder.epv = epv
    builder.sacc = sacc
    builder.velN = vel_n
    builder.velE = vel_e
    builder.velD = vel_d
    builder.baroAltMeter = baro_alt_meter
    builder.addUnknownFields(unknownFields)
    return builder
  }

  // Each parameter defaults to the current value. For example, copy(lat = 1.5) returns a new
  // instance in which only lat differs, with unknownFields kept.
  fun copy(
    time_usec: Long = this.time_usec,
    pos_valid: Int = this.pos_valid,
    lat: Double = this.lat,
    lon: Double = this.lon,
    alt: Double = this.alt,
    eph: Float = this.eph,
    epv: Float = this.epv,
    sacc: Double = this.sacc,
    vel_n: Float = this.vel_n,
    vel_e: Float = this.vel_e,
    vel_d: Float = this.vel_d,
    baro_alt_meter: Float = this.baro_alt_meter,
    unknownFields: ByteString = this.unknownFields
  ): BeaconGPSReportReq = BeaconGPSReportReq(
    time_usec,
    pos_valid,
    lat,
    lon,
    alt,
    eph,
    epv,
    sacc,
    vel_n,
    vel_e,
    vel_d,
    baro_alt_meter,
    unknownFields
  )

  // Unknown bytes are compared first, so two messages with equal fields but different unrecognized
  // tags are not equal. The Double and Float fields use Kotlin's primitive comparison, which
  // follows IEEE 754 rules.
  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is BeaconGPSReportReq) return false
    if (unknownFields != other.unknownFields) return false
    if (time_usec != other.time_usec) return false
    if (pos_valid != other.pos_valid) return false
    if (lat != other.lat) return false
    if (lon != other.lon) return false
    if (alt != other.alt) return false
    if (eph != other.eph) return false
    if (epv != other.epv) return false
    if (sacc != other.sacc) return false
    if (vel_n != other.vel_n) return false
    if (vel_e != other.vel_e) return false
    if (vel_d != other.vel_d) return false
    if (baro_alt_meter != other.baro_alt_meter) return false
    return true
  }

  // hashCode is a cache field from the Message base, where 0 means not yet computed. A message
  // whose hash really is 0 is therefore hashed again on each call. Int multiplication by 37 wraps
  // on overflow without error.
  override fun hashCode(): Int {
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + time_usec.hashCode()
      result = result * 37 + pos_valid.hashCode()
      result = result * 37 + lat.hashCode()
      result = result * 37 + lon.hashCode()
      result = result * 37 + alt.hashCode()
      result = result * 37 + eph.hashCode()
      result = result * 37 + epv.hashCode()
      result = result * 37 + sacc.hashCode()
      result = result * 37 + vel_n.hashCode()
      result = result * 37 + vel_e.hashCode()
      result = result * 37 + vel_d.hashCode()
      result = result * 37 + baro_alt_meter.hashCode()
      hashCode = result
    }
    return result
  }

  // Prints all twelve fields, zeros included, but never the unknown bytes. A default instance
  // prints as BeaconGPSReportReq{time_usec=0, pos_valid=0, lat=0.0, ...}.
  override fun toString(): String {
    val result = mutableListOf<String>()
    result += """time_usec=$time_usec"""
    result += """pos_valid=$pos_valid"""
    result += """lat=$lat"""
    result += """lon=$lon"""
    result += """alt=$alt"""
    result += """eph=$eph"""
    result += """epv=$epv"""
    result += """sacc=$sacc"""
    result += """vel_n=$vel_n"""
    result += """vel_e=$vel_e"""
    result += """vel_d=$vel_d"""
    result += """baro_alt_meter=$baro_alt_meter"""
    return result.joinToString(prefix = "BeaconGPSReportReq{", separator = ", ", postfix = "}")
  }

  // Mutable counterpart using camelCase names. Every field starts at the same zero default as the
  // message, so building a fresh Builder gives the default message.
  class Builder : Message.Builder<BeaconGPSReportReq, Builder>() {
    @JvmField
    var timeUsec: Long = 0L

    @JvmField
    var posValid: Int = 0

    @JvmField
    var lat: Double = 0.0

    @JvmField
    var lon: Double = 0.0

    @JvmField
    var alt: Double = 0.0

    @JvmField
    var eph: Float = 0.0f

    @JvmField
    var epv: Float = 0.0f

    @JvmField
    var sacc: Double = 0.0

    @JvmField
    var velN: Float = 0.0f

    @JvmField
    var velE: Float = 0.0f

    @JvmField
    var velD: Float = 0.0f

    @JvmField
    var baroAltMeter: Float = 0.0f

    /**
     * Arguments are positional and must follow the constructor's parameter order. Swapping two
     * Float arguments would still compile but would put values into the wrong fields.
     */
    override fun build(): BeaconGPSReportReq = BeaconGPSReportReq(
      timeUsec,
      posValid,
      lat,
      lon,
      alt,
      eph,
      epv,
      sacc,
      velN,
      velE,
      velD,
      baroAltMeter,
      buildUnknownFields()
    )
  }

  companion object {
    /**
     * Declared for Java serialization of the message class.
     */
    private const val serialVersionUID: Long = 0L

    /**
     * Uses length-delimited encoding and proto3 syntax. The type URL and source path identify the
     * schema this class was built from.
     */
    @JvmField
    val ADAPTER: ProtoAdapter<BeaconGPSReportReq> = object : ProtoAdapter<BeaconGPSReportReq>(
      FieldEncoding.LENGTH_DELIMITED,
      BeaconGPSReportReq::class,
      "type.googleapis.com/insta360.messages.fc.BeaconGPSReportReq",
      Syntax.PROTO_3,
      null,
      "commands/flight_manager.proto"
    ) {
      // Floating-point fields use boxed equals so that -0.0 is still written.
      override fun encodedSize(value: BeaconGPSReportReq): Int {
        // Starts from the stored unknown bytes and adds each non-default field with its key. For
        // example, with only time_usec = 1000 set, the result is 1 key byte plus 2 varint bytes,
        // which is 3. Each set double adds 9 bytes, and each set float adds 5.
        var size = value.unknownFields.size
        // UINT64 writes a varint, so a negative Long is treated as unsigned and takes 10 bytes.
        if (value.time_usec != 0L) size += ProtoAdapter.UINT64.encodedSizeWithTag(1, value.time_usec)
        // A negative Int under UINT32 is written as a 5-byte varint.
        if (value.pos_valid != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(2, value.pos_valid)
        // Boxed equals also returns false for NaN, so a NaN reading is written rather than
        // dropped.
        if (!value.lat.equals(0.0)) size += ProtoAdapter.DOUBLE.encodedSizeWithTag(3, value.lat)
        if (!value.lon.equals(0.0)) size += ProtoAdapter.DOUBLE.encodedSizeWithTag(4, value.lon)
        if (!value.alt.equals(0.0)) size += ProtoAdapter.DOUBLE.encodedSizeWithTag(5, value.alt)
        if (!value.eph.equals(0.0f)) size += ProtoAdapter.FLOAT.encodedSizeWithTag(6, value.eph)
        if (!value.epv.equals(0.0f)) size += ProtoAdapter.FLOAT.encodedSizeWithTag(7, value.epv)
        if (!value.sacc.equals(0.0)) size += ProtoAdapter.DOUBLE.encodedSizeWithTag(8, value.sacc)
        if (!value.vel_n.equals(0.0f)) size += ProtoAdapter.FLOAT.encodedSizeWithTag(9, value.vel_n)
        if (!value.vel_e.equals(0.0f)) size += ProtoAdapter.FLOAT.encodedSizeWithTag(10, value.vel_e)
        if (!value.vel_d.equals(0.0f)) size += ProtoAdapter.FLOAT.encodedSizeWithTag(11, value.vel_d)
        if (!value.baro_alt_meter.equals(0.0f)) size += ProtoAdapter.FLOAT.encodedSizeWithTag(12, value.baro_alt_meter)
        return size
      }

      // Must skip exactly the same values as encodedSize, or a length computed from it would not
      // match the bytes written. Unknown bytes go last, after the known fields in ascending tag
      // order.
      override fun encode(writer: ProtoWriter, value: BeaconGPSReportReq) {
        if (value.time_usec != 0L) ProtoAdapter.UINT64.encodeWithTag(writer, 1, value.time_usec)
        if (value.pos_valid != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 2, value.pos_valid)
        if (!value.lat.equals(0.0)) ProtoAdapter.DOUBLE.encodeWithTag(writer, 3, value.lat)
        if (!value.lon.equals(0.0)) ProtoAdapter.DOUBLE.encodeWithTag(writer, 4, value.lon)
        if (!value.alt.equals(0.0)) ProtoAdapter.DOUBLE.encodeWithTag(writer, 5, value.alt)
        if (!value.eph.equals(0.0f)) ProtoAdapter.FLOAT.encodeWithTag(writer, 6, value.eph)
        if (!value.epv.equals(0.0f)) ProtoAdapter.FLOAT.encodeWithTag(writer, 7, value.epv)
        if (!value.sacc.equals(0.0)) ProtoAdapter.DOUBLE.encodeWithTag(writer, 8, value.sacc)
        if (!value.vel_n.equals(0.0f)) ProtoAdapter.FLOAT.encodeWithTag(writer, 9, value.vel_n)
        if (!value.vel_e.equals(0.0f)) ProtoAdapter.FLOAT.encodeWithTag(writer, 10, value.vel_e)
        if (!value.vel_d.equals(0.0f)) ProtoAdapter.FLOAT.encodeWithTag(writer, 11, value.vel_d)
        if (!value.baro_alt_meter.equals(0.0f)) ProtoAdapter.FLOAT.encodeWithTag(writer, 12, value.baro_alt_meter)
        writer.writeBytes(value.unknownFields)
      }

      // The reverse writer fills the buffer from the end, so fields go in descending tag order.
      override fun encode(writer: ReverseProtoWriter, value: BeaconGPSReportReq) {
        // Written first here so that, once the buffer is filled backwards, they land after all
        // known fields, as in the forward encoder.
        writer.writeBytes(value.unknownFields)
        if (!value.baro_alt_meter.equals(0.0f)) ProtoAdapter.FLOAT.encodeWithTag(writer, 12, value.baro_alt_meter)
        if (!value.vel_d.equals(0.0f)) ProtoAdapter.FLOAT.encodeWithTag(writer, 11, value.vel_d)
        if (!value.vel_e.equals(0.0f)) ProtoAdapter.FLOAT.encodeWithTag(writer, 10, value.vel_e)
        if (!value.vel_n.equals(0.0f)) ProtoAdapter.FLOAT.encodeWithTag(writer, 9, value.vel_n)
        if (!value.sacc.equals(0.0)) ProtoAdapter.DOUBLE.encodeWithTag(writer, 8, value.sacc)
        if (!value.epv.equals(0.0f)) ProtoAdapter.FLOAT.encodeWithTag(writer, 7, value.epv)
        if (!value.eph.equals(0.0f)) ProtoAdapter.FLOAT.encodeWithTag(writer, 6, value.eph)
        if (!value.alt.equals(0.0)) ProtoAdapter.DOUBLE.encodeWithTag(writer, 5, value.alt)
        if (!value.lon.equals(0.0)) ProtoAdapter.DOUBLE.encodeWithTag(writer, 4, value.lon)
        if (!value.lat.equals(0.0)) ProtoAdapter.DOUBLE.encodeWithTag(writer, 3, value.lat)
        if (value.pos_valid != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 2, value.pos_valid)
        if (value.time_usec != 0L) ProtoAdapter.UINT64.encodeWithTag(writer, 1, value.time_usec)
      }

      // Each local starts at its zero default, so a tag that never appears leaves that field at
      // zero. If a tag appears twice, the later assignment overwrites the earlier one.
      override fun decode(reader: ProtoReader): BeaconGPSReportReq {
        var timeUsec = 0L
        var posValid = 0
        var lat = 0.0
        var lon = 0.0
        var alt = 0.0
        var eph = 0.0f
        var epv = 0.0f
        var sacc = 0.0
        var velN = 0.0f
        var velE = 0.0f
        var velD = 0.0f
        var baroAltMeter = 0.0f
        val unknownFields = reader.beginMessage().let { token ->
          while (true) {
            // nextTag returns -1 when the message ends. Any tag not matched below is read by
            // readUnknownField and kept instead of being thrown away.
            when (val tag = reader.nextTag()) {
              -1 -> break
              1 -> timeUsec = ProtoAdapter.UINT64.decode(reader)
              2 -> posValid = ProtoAdapter.UINT32.decode(reader)
              3 -> lat = ProtoAdapter.DOUBLE.decode(reader)
              4 -> lon = ProtoAdapter.DOUBLE.decode(reader)
              5 -> alt = ProtoAdapter.DOUBLE.decode(reader)
              6 -> eph = ProtoAdapter.FLOAT.decode(reader)
              7 -> epv = ProtoAdapter.FLOAT.decode(reader)
              8 -> sacc = ProtoAdapter.DOUBLE.decode(reader)
              9 -> velN = ProtoAdapter.FLOAT.decode(reader)
              10 -> velE = ProtoAdapter.FLOAT.decode(reader)
              11 -> velD = ProtoAdapter.FLOAT.decode(reader)
              12 -> baroAltMeter = ProtoAdapter.FLOAT.decode(reader)
              else -> reader.readUnknownField(tag)
            }
          }
          // Closes the message opened by beginMessage using the same token and returns the unknown
          // bytes gathered in the loop.
          reader.endMessageAndGetUnknownFields(token)
        }
        return BeaconGPSReportReq(
          timeUsec,
          posValid,
          lat,
          lon,
          alt,
          eph,
          epv,
          sacc,
          velN,
          velE,
          velD,
          baroAltMeter,
          unknownFields
        )
      }

      // No field is marked for redaction, so all twelve values are kept and only the unknown bytes
      // are cleared.
      override fun redact(value: BeaconGPSReportReq): BeaconGPSReportReq = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }
  }
}
