/*
 * Holds a longitude, latitude and altitude as three proto3 double fields, tags 1 to 3, and
 * converts them to and from protobuf bytes through the companion ADAPTER. Decoding starts from
 * zero defaults and overwrites them tag by tag. It then builds an immutable GPS that also carries
 * any unrecognised bytes. Both encode paths write the same fields in mirrored order and skip
 * zeros. Builder and copy are two ways to derive a changed instance, while equals, hashCode and
 * toString cover every field plus the unknown bytes.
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

class GPS(
  @WireField(
      adapter = "com.squareup.wire.ProtoAdapter#DOUBLE",
      label = WireField.Label.OMIT_IDENTITY,
      schemaIndex = 0,
      tag = 1
  )
  @JvmField
  public val longitude: Double = 0.0,
  @WireField(
      adapter = "com.squareup.wire.ProtoAdapter#DOUBLE",
      label = WireField.Label.OMIT_IDENTITY,
      schemaIndex = 1,
      tag = 2
  )
  @JvmField
  public val latitude: Double = 0.0,
  @WireField(
      adapter = "com.squareup.wire.ProtoAdapter#DOUBLE",
      label = WireField.Label.OMIT_IDENTITY,
      schemaIndex = 2,
      tag = 3
  )
  @JvmField
  public val altitude: Double = 0.0,
  unknownFields: ByteString = ByteString.EMPTY
) : Message<GPS, GPS.Builder>(ADAPTER, unknownFields) {
  /**
   * Copies each field and the preserved unknown bytes into a fresh Builder, so calling build() on
   * an untouched builder yields an instance equal to this one.
   */
  public override fun newBuilder(): Builder {
    val builder = Builder()
    builder.longitude = longitude
    builder.latitude = latitude
    builder.altitude = altitude
    builder.addUnknownFields(unknownFields)
    return builder
  }

  public override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is GPS) return false
    // Unknown bytes take part in equality, so two positions with the same coordinates but
    // different unrecognised fields are not equal.
    if (unknownFields != other.unknownFields) return false
    if (longitude != other.longitude) return false
    if (latitude != other.latitude) return false
    if (altitude != other.altitude) return false
    return true
  }

  public override fun hashCode(): Int {
    // The result is cached in the inherited hashCode field, with 0 meaning not yet computed; a
    // hash that happens to come out as 0 is simply recomputed on each call.
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      // Folds each field in with a multiplier of 37 in declaration order, so swapping latitude and
      // longitude changes the hash.
      result = result * 37 + longitude.hashCode()
      result = result * 37 + latitude.hashCode()
      result = result * 37 + altitude.hashCode()
      hashCode = result
    }
    return result
  }

  public override fun toString(): String {
    val result = mutableListOf<String>()
    result += """longitude=$longitude"""
    result += """latitude=$latitude"""
    result += """altitude=$altitude"""
    return result.joinToString(prefix = "GPS{", separator = ", ", postfix = "}")
  }

  public fun copy(
    longitude: Double = this.longitude,
    latitude: Double = this.latitude,
    altitude: Double = this.altitude,
    unknownFields: ByteString = this.unknownFields
  ): GPS = GPS(longitude, latitude, altitude, unknownFields)

  /**
   * Mutable counterpart for assembling a GPS field by field; any field left unset stays 0.0 and is
   * then omitted when encoded.
   */
  public class Builder : Message.Builder<GPS, Builder>() {
    @JvmField
    public var longitude: Double = 0.0

    @JvmField
    public var latitude: Double = 0.0

    @JvmField
    public var altitude: Double = 0.0

    public override fun build(): GPS = GPS(
      longitude,
      latitude,
      altitude,
      buildUnknownFields()
    )
  }

  public companion object {
    @JvmField
    public val ADAPTER: ProtoAdapter<GPS> = object : ProtoAdapter<GPS>(
      FieldEncoding.LENGTH_DELIMITED, 
      GPS::class, 
      "type.googleapis.com/insta360.messages.GPS", 
      Syntax.PROTO_3, 
      null, 
      "media.proto"
    ) {
      // Must agree with encode byte for byte: each non-zero double costs one tag byte plus eight
      // fixed bytes, so longitude 1.5 with the other two at 0.0 and no unknown fields gives 9.
      public override fun encodedSize(value: GPS): Int {
        var size = value.unknownFields.size
        // equals is used rather than ==, so negative zero does not count as the default and is
        // still written.
        if (!value.longitude.equals(0.0)) size += ProtoAdapter.DOUBLE.encodedSizeWithTag(1, value.longitude)
        if (!value.latitude.equals(0.0)) size += ProtoAdapter.DOUBLE.encodedSizeWithTag(2, value.latitude)
        if (!value.altitude.equals(0.0)) size += ProtoAdapter.DOUBLE.encodedSizeWithTag(3, value.altitude)
        return size
      }

      public override fun encode(writer: ProtoWriter, value: GPS) {
        if (!value.longitude.equals(0.0)) ProtoAdapter.DOUBLE.encodeWithTag(writer, 1, value.longitude)
        if (!value.latitude.equals(0.0)) ProtoAdapter.DOUBLE.encodeWithTag(writer, 2, value.latitude)
        if (!value.altitude.equals(0.0)) ProtoAdapter.DOUBLE.encodeWithTag(writer, 3, value.altitude)
        // Unknown bytes go after the known fields, so what decode preserved is written back out.
        writer.writeBytes(value.unknownFields)
      }

      // The reverse writer fills its buffer from the end, so the steps run in the opposite order,
      // unknown bytes first, to give the same final byte layout as the forward encode.
      public override fun encode(writer: ReverseProtoWriter, value: GPS) {
        writer.writeBytes(value.unknownFields)
        if (!value.altitude.equals(0.0)) ProtoAdapter.DOUBLE.encodeWithTag(writer, 3, value.altitude)
        if (!value.latitude.equals(0.0)) ProtoAdapter.DOUBLE.encodeWithTag(writer, 2, value.latitude)
        if (!value.longitude.equals(0.0)) ProtoAdapter.DOUBLE.encodeWithTag(writer, 1, value.longitude)
      }

      public override fun decode(reader: ProtoReader): GPS {
        var longitude = 0.0
        var latitude = 0.0
        var altitude = 0.0
        // The token from beginMessage must be handed back to endMessageAndGetUnknownFields, so the
        // reader closes this message and returns the bytes gathered under it.
        val token = reader.beginMessage()
        while (true) {
          // nextTag returns -1 at the end of this message. If a tag repeats, the last value wins,
          // a missing tag leaves 0.0, and any other tag is kept by readUnknownField.
          when (val tag = reader.nextTag()) {
            -1 -> break
            1 -> longitude = ProtoAdapter.DOUBLE.decode(reader)
            2 -> latitude = ProtoAdapter.DOUBLE.decode(reader)
            3 -> altitude = ProtoAdapter.DOUBLE.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return GPS(
          longitude = longitude,
          latitude = latitude,
          altitude = altitude,
          unknownFields = reader.endMessageAndGetUnknownFields(token)
        )
      }

      // No field here carries a redaction mark, so only the unknown bytes are dropped and the
      // coordinates are kept.
      public override fun redact(value: GPS): GPS = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
