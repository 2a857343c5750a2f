/*
 * Holds six double readings (ax, ay, az, gx, gy, gz) as an immutable proto3 message and converts
 * it to and from the protobuf wire format. Values enter through the constructor, copy or a
 * Builder, and ADAPTER measures, writes and reads them. ADAPTER leaves out any field that is
 * exactly 0.0. Unrecognized tags are carried along in unknownFields, so they survive a decode and
 * re-encode. newBuilder and build pass both the six values and the unknown bytes across, so the
 * two forms convert without loss.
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
 * Each field's WireField tag must match the number hard-coded for it in encodedSize, both encode
 * methods and decode. Changing one without the others breaks the wire format. OMIT_IDENTITY marks
 * 0.0 as the proto3 default that is not written.
 */
class Gyro(
  @field:WireField(
    tag = 1,
    adapter = "com.squareup.wire.ProtoAdapter#DOUBLE",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 0
  )
  @JvmField
  val ax: Double = 0.0,
  @field:WireField(
    tag = 2,
    adapter = "com.squareup.wire.ProtoAdapter#DOUBLE",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 1
  )
  @JvmField
  val ay: Double = 0.0,
  @field:WireField(
    tag = 3,
    adapter = "com.squareup.wire.ProtoAdapter#DOUBLE",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 2
  )
  @JvmField
  val az: Double = 0.0,
  @field:WireField(
    tag = 4,
    adapter = "com.squareup.wire.ProtoAdapter#DOUBLE",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 3
  )
  @JvmField
  val gx: Double = 0.0,
  @field:WireField(
    tag = 5,
    adapter = "com.squareup.wire.ProtoAdapter#DOUBLE",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 4
  )
  @JvmField
  val gy: Double = 0.0,
  @field:WireField(
    tag = 6,
    adapter = "com.squareup.wire.ProtoAdapter#DOUBLE",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 5
  )
  @JvmField
  val gz: Double = 0.0,
  unknownFields: ByteString = ByteString.EMPTY
) : Message<Gyro, Gyro.Builder>(ADAPTER, unknownFields) {
  /**
   * Copies all six values and the unknown bytes into a fresh Builder, so building it right away
   * yields a message equal to this one.
   */
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.ax = ax
    builder.ay = ay
    builder.az = az
    builder.gx = gx
    builder.gy = gy
    builder.gz = gz
    builder.addUnknownFields(unknownFields)
    return builder
  }

  /**
   * Unknown bytes count toward equality, so two messages with identical readings but different
   * unrecognized fields are not equal.
   */
  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is Gyro) return false
    if (unknownFields != other.unknownFields) return false
    return ax == other.ax
        && ay == other.ay
        && az == other.az
        && gx == other.gx
        && gy == other.gy
        && gz == other.gz
  }

  override fun hashCode(): Int {
    var result = hashCode
    // The hash is cached in the inherited hashCode field, with 0 meaning not yet computed. A
    // message whose hash actually works out to 0 is recomputed on every call.
    if (result == 0) {
      result = unknownFields.hashCode()
      // Each step multiplies the running result by 37 before adding the next field's hash, so
      // swapping two values normally changes the result.
      result = result * 37 + ax.hashCode()
      result = result * 37 + ay.hashCode()
      result = result * 37 + az.hashCode()
      result = result * 37 + gx.hashCode()
      result = result * 37 + gy.hashCode()
      result = result * 37 + gz.hashCode()
      hashCode = result
    }
    return result
  }

  /**
   * Unknown bytes are left out of the text, so two unequal messages can print the same string.
   */
  override fun toString(): String {
    val result = mutableListOf<String>()
    result += "ax=${ax}"
    result += "ay=${ay}"
    result += "az=${az}"
    result += "gx=${gx}"
    result += "gy=${gy}"
    result += "gz=${gz}"
    return result.joinToString(prefix = "Gyro{", separator = ", ", postfix = "}")
  }

  /**
   * Builds the new message directly rather than through Builder. Any argument left out keeps this
   * message's value, including its unknown bytes.
   */
  fun copy(
    ax: Double = this.ax,
    ay: Double = this.ay,
    az: Double = this.az,
    gx: Double = this.gx,
    gy: Double = this.gy,
    gz: Double = this.gz,
    unknownFields: ByteString = this.unknownFields
  ): Gyro = Gyro(ax, ay, az, gx, gy, gz, unknownFields)

  /**
   * Mutable counterpart used by newBuilder. Its defaults match the constructor's, so an untouched
   * Builder builds the all-zero message.
   */
  class Builder : Message.Builder<Gyro, Builder>() {
    @JvmField
    var ax: Double = 0.0

    @JvmField
    var ay: Double = 0.0

    @JvmField
    var az: Double = 0.0

    @JvmField
    var gx: Double = 0.0

    @JvmField
    var gy: Double = 0.0

    @JvmField
    var gz: Double = 0.0

    // buildUnknownFields collects whatever was passed to addUnknownFields, such as the bytes
    // copied in by newBuilder.
    override fun build(): Gyro = Gyro(
      ax = ax,
      ay = ay,
      az = az,
      gx = gx,
      gy = gy,
      gz = gz,
      unknownFields = buildUnknownFields()
    )
  }

  public companion object {
    private const val serialVersionUID: Long = 0L

    /**
     * LENGTH_DELIMITED is how a Gyro is framed when nested inside another message. The type URL
     * and proto3 syntax identify the type to Wire.
     */
    @JvmField
    public val ADAPTER: ProtoAdapter<Gyro> = object : ProtoAdapter<Gyro>(
      FieldEncoding.LENGTH_DELIMITED,
      Gyro::class,
      "type.googleapis.com/insta360.messages.Gyro",
      Syntax.PROTO_3,
      null,
      "media.proto"
    ) {
      // Boxed equals: only an exact 0.0 is treated as the default and skipped.
      override fun encodedSize(value: Gyro): Int {
        // Starts from the unknown bytes because both encode methods write them back out. Each
        // non-zero double costs one key byte plus eight fixed bytes, so a message with only ax =
        // 1.5 and no unknown bytes measures 9.
        var size = value.unknownFields.size
        // Because the check uses boxed equals, -0.0 is not skipped: it is counted and written like
        // any other value.
        if (!value.ax.equals(0.0)) size += ProtoAdapter.DOUBLE.encodedSizeWithTag(1, value.ax)
        if (!value.ay.equals(0.0)) size += ProtoAdapter.DOUBLE.encodedSizeWithTag(2, value.ay)
        if (!value.az.equals(0.0)) size += ProtoAdapter.DOUBLE.encodedSizeWithTag(3, value.az)
        if (!value.gx.equals(0.0)) size += ProtoAdapter.DOUBLE.encodedSizeWithTag(4, value.gx)
        if (!value.gy.equals(0.0)) size += ProtoAdapter.DOUBLE.encodedSizeWithTag(5, value.gy)
        if (!value.gz.equals(0.0)) size += ProtoAdapter.DOUBLE.encodedSizeWithTag(6, value.gz)
        return size
      }

      // The reverse writer takes fields last to first.
      override fun encode(writer: ReverseProtoWriter, value: Gyro) {
        // Writing the unknown bytes first places them after field 1 in the finished output, the
        // same byte order the forward encode produces.
        writer.writeBytes(value.unknownFields)
        if (!value.gz.equals(0.0)) ProtoAdapter.DOUBLE.encodeWithTag(writer, 6, value.gz)
        if (!value.gy.equals(0.0)) ProtoAdapter.DOUBLE.encodeWithTag(writer, 5, value.gy)
        if (!value.gx.equals(0.0)) ProtoAdapter.DOUBLE.encodeWithTag(writer, 4, value.gx)
        if (!value.az.equals(0.0)) ProtoAdapter.DOUBLE.encodeWithTag(writer, 3, value.az)
        if (!value.ay.equals(0.0)) ProtoAdapter.DOUBLE.encodeWithTag(writer, 2, value.ay)
        if (!value.ax.equals(0.0)) ProtoAdapter.DOUBLE.encodeWithTag(writer, 1, value.ax)
      }

      // Fields go out in ascending tag order with zeros skipped, and the unknown bytes are
      // appended last. This matches what encodedSize counts and what the reverse encode produces.
      override fun encode(writer: ProtoWriter, value: Gyro) {
        if (!value.ax.equals(0.0)) ProtoAdapter.DOUBLE.encodeWithTag(writer, 1, value.ax)
        if (!value.ay.equals(0.0)) ProtoAdapter.DOUBLE.encodeWithTag(writer, 2, value.ay)
        if (!value.az.equals(0.0)) ProtoAdapter.DOUBLE.encodeWithTag(writer, 3, value.az)
        if (!value.gx.equals(0.0)) ProtoAdapter.DOUBLE.encodeWithTag(writer, 4, value.gx)
        if (!value.gy.equals(0.0)) ProtoAdapter.DOUBLE.encodeWithTag(writer, 5, value.gy)
        if (!value.gz.equals(0.0)) ProtoAdapter.DOUBLE.encodeWithTag(writer, 6, value.gz)
        writer.writeBytes(value.unknownFields)
      }

      // Every field starts at 0.0, so a field absent from the input, which is how a zero value is
      // written, decodes back to 0.0. If a tag repeats, the later value overwrites the earlier
      // one.
      override fun decode(reader: ProtoReader): Gyro {
        var ax: Double = 0.0
        var ay: Double = 0.0
        var az: Double = 0.0
        var gx: Double = 0.0
        var gy: Double = 0.0
        var gz: Double = 0.0
        // The token from beginMessage must be handed to endMessageAndGetUnknownFields. That call
        // returns the bytes of every tag routed to readUnknownField.
        val token = reader.beginMessage()
        while (true) {
          when (val tag = reader.nextTag()) {
            -1 -> break
            1 -> ax = ProtoAdapter.DOUBLE.decode(reader)
            2 -> ay = ProtoAdapter.DOUBLE.decode(reader)
            3 -> az = ProtoAdapter.DOUBLE.decode(reader)
            4 -> gx = ProtoAdapter.DOUBLE.decode(reader)
            5 -> gy = ProtoAdapter.DOUBLE.decode(reader)
            6 -> gz = ProtoAdapter.DOUBLE.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return Gyro(
          ax = ax,
          ay = ay,
          az = az,
          gx = gx,
          gy = gy,
          gz = gz,
          unknownFields = reader.endMessageAndGetUnknownFields(token)
        )
      }

      // Redaction drops only the unknown bytes; all six readings stay unchanged.
      override fun redact(value: Gyro): Gyro = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }
  }
}
