/*
 * Holds four proto3 FLOAT fields, r, g, b and a, under tags 1 to 4, plus any unrecognized bytes as
 * unknownFields, and writes each float only when its bits differ from 0.0f. Instances are
 * immutable. newBuilder() moves the values into a Builder whose fields are named red, green, blue
 * and alpha, and build() turns them back into an instance. ADAPTER's two encoders write the same
 * fields in opposite orders, while decode keeps unknown tags so they are written out again.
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
 * Because 0.0f is left off the wire, a decoded field reads 0.0f both when it was sent as zero and
 * when it was not sent at all.
 */
class ExportInfoClearColor(
  @field:WireField(
    adapter = "com.squareup.wire.ProtoAdapter#FLOAT",
    label = WireField.Label.OMIT_IDENTITY,
    tag = 1,
    schemaIndex = 0
  )
  @JvmField
  val r: Float = 0.0f,
  @field:WireField(
    adapter = "com.squareup.wire.ProtoAdapter#FLOAT",
    label = WireField.Label.OMIT_IDENTITY,
    tag = 2,
    schemaIndex = 1
  )
  @JvmField
  val g: Float = 0.0f,
  @field:WireField(
    adapter = "com.squareup.wire.ProtoAdapter#FLOAT",
    label = WireField.Label.OMIT_IDENTITY,
    tag = 3,
    schemaIndex = 2
  )
  @JvmField
  val b: Float = 0.0f,
  @field:WireField(
    adapter = "com.squareup.wire.ProtoAdapter#FLOAT",
    label = WireField.Label.OMIT_IDENTITY,
    tag = 4,
    schemaIndex = 3
  )
  @JvmField
  val a: Float = 0.0f,
  unknownFields: ByteString = ByteString.EMPTY
) : Message<ExportInfoClearColor, ExportInfoClearColor.Builder>(ADAPTER, unknownFields) {
  /**
   * The constructor's names map onto the builder's longer ones: r into red, g into green, b into
   * blue and a into alpha.
   */
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.red = r
    builder.green = g
    builder.blue = b
    builder.alpha = a
    builder.addUnknownFields(unknownFields)
    return builder
  }

  /**
   * unknownFields must match as well as the four floats.
   */
  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is ExportInfoClearColor) return false
    if (unknownFields != other.unknownFields) return false
    if (r != other.r) return false
    if (g != other.g) return false
    if (b != other.b) return false
    if (a != other.a) return false
    return true
  }

  /**
   * Cached in the inherited hashCode field, where 0 means not yet computed. Float.hashCode() works
   * from the float's bits, so 1.0f adds 1065353216 in the result * 37 + next step.
   */
  override fun hashCode(): Int {
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + r.hashCode()
      result = result * 37 + g.hashCode()
      result = result * 37 + b.hashCode()
      result = result * 37 + a.hashCode()
      hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    result += "r=${r}"
    result += "g=${g}"
    result += "b=${b}"
    result += "a=${a}"
    return result.joinToString(prefix = "ExportInfoClearColor{", separator = ", ", postfix = "}")
  }

  /**
   * Omitted arguments keep this message's values, unknownFields included.
   */
  fun copy(
    r: Float = this.r,
    g: Float = this.g,
    b: Float = this.b,
    a: Float = this.a,
    unknownFields: ByteString = this.unknownFields
  ): ExportInfoClearColor = ExportInfoClearColor(r, g, b, a, unknownFields)

  class Builder : Message.Builder<ExportInfoClearColor, Builder>() {
    @JvmField
    var red: Float = 0.0f

    @JvmField
    var green: Float = 0.0f

    @JvmField
    var blue: Float = 0.0f

    @JvmField
    var alpha: Float = 0.0f

    // The builder's 0.0f defaults match the constructor's, so any field left unset comes out as
    // 0.0f.
    override fun build(): ExportInfoClearColor = ExportInfoClearColor(
      red,
      green,
      blue,
      alpha,
      buildUnknownFields()
    )
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<ExportInfoClearColor> = object : ProtoAdapter<ExportInfoClearColor>(
      FieldEncoding.LENGTH_DELIMITED, 
      ExportInfoClearColor::class, 
      "type.googleapis.com/insta360.cloud.message.ExportInfoClearColor", 
      Syntax.PROTO_3, 
      null, "ins_export_information.proto"
    ) {
      // equals() compares bit patterns, so -0.0f still counts as a value to write.
      override fun encodedSize(value: ExportInfoClearColor): Int {
        // Each float that is written costs 5 bytes, a 1-byte key for tags 1 to 4 plus a fixed
        // 4-byte value. So r = 1.0f with the other fields at 0.0f gives 5 bytes plus the unknown
        // bytes.
        var size = value.unknownFields.size
        if (!value.r.equals(0.0f)) size += ProtoAdapter.FLOAT.encodedSizeWithTag(1, value.r)
        if (!value.g.equals(0.0f)) size += ProtoAdapter.FLOAT.encodedSizeWithTag(2, value.g)
        if (!value.b.equals(0.0f)) size += ProtoAdapter.FLOAT.encodedSizeWithTag(3, value.b)
        if (!value.a.equals(0.0f)) size += ProtoAdapter.FLOAT.encodedSizeWithTag(4, value.a)
        return size
      }

      // The reverse writer takes the unknown fields first and the known fields in descending tag order.
      override fun encode(writer: ReverseProtoWriter, value: ExportInfoClearColor) {
        writer.writeBytes(value.unknownFields)
        if (!value.a.equals(0.0f)) ProtoAdapter.FLOAT.encodeWithTag(writer, 4, value.a)
        if (!value.b.equals(0.0f)) ProtoAdapter.FLOAT.encodeWithTag(writer, 3, value.b)
        if (!value.g.equals(0.0f)) ProtoAdapter.FLOAT.encodeWithTag(writer, 2, value.g)
        if (!value.r.equals(0.0f)) ProtoAdapter.FLOAT.encodeWithTag(writer, 1, value.r)
      }

      // Writes tags in ascending order and appends unknownFields last, and must skip the same zero
      // values that encodedSize() leaves out.
      override fun encode(writer: ProtoWriter, value: ExportInfoClearColor) {
        if (!value.r.equals(0.0f)) ProtoAdapter.FLOAT.encodeWithTag(writer, 1, value.r)
        if (!value.g.equals(0.0f)) ProtoAdapter.FLOAT.encodeWithTag(writer, 2, value.g)
        if (!value.b.equals(0.0f)) ProtoAdapter.FLOAT.encodeWithTag(writer, 3, value.b)
        if (!value.a.equals(0.0f)) ProtoAdapter.FLOAT.encodeWithTag(writer, 4, value.a)
        writer.writeBytes(value.unknownFields)
      }

      // Each tag read overwrites its local, so a repeated tag keeps its last value, and tags other
      // than 1 to 4 are kept by readUnknownField().
      override fun decode(reader: ProtoReader): ExportInfoClearColor {
        var red: Float = 0.0f
        var green: Float = 0.0f
        var blue: Float = 0.0f
        var alpha: Float = 0.0f
        val token = reader.beginMessage()
        while (true) {
          val tag = reader.nextTag()
          // -1 marks the end of the message opened by beginMessage().
          if (tag == -1) break
          when (tag) {
            1 -> red = ProtoAdapter.FLOAT.decode(reader)
            2 -> green = ProtoAdapter.FLOAT.decode(reader)
            3 -> blue = ProtoAdapter.FLOAT.decode(reader)
            4 -> alpha = ProtoAdapter.FLOAT.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        // The locals map back onto r, g, b and a. endMessageAndGetUnknownFields() needs the token
        // from beginMessage() and returns the kept unknown bytes.
        return ExportInfoClearColor(
          r = red,
          g = green,
          b = blue,
          a = alpha,
          unknownFields = reader.endMessageAndGetUnknownFields(token)
        )
      }

      // Clears only unknownFields and keeps the four floats unchanged.
      override fun redact(value: ExportInfoClearColor): ExportInfoClearColor = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
