/*
 * Carries a point as two float coordinates, x in field 1 and y in field 2, and converts it to and
 * from proto3 bytes through the companion ADAPTER. A coordinate equal to 0f is left out when
 * writing and reads back as 0f when absent, so the size method, both encoders and the decoder must
 * apply the same test. Tags the decoder doesn't know are kept as raw bytes and written back after
 * the known fields. Instances are immutable, copy and newBuilder/build produce new ones, and
 * equals and hashCode cover both coordinates plus the unknown bytes.
 */
package insta360.message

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
 * OMIT_IDENTITY on both fields means a value of 0f is not written, matching the proto3 default for
 * a float.
 */
class FCHomePoint (
  @field:WireField(
    tag = 1,
    adapter = "com.squareup.wire.ProtoAdapter#FLOAT",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 0
  )
  @JvmField
  val x: Float = 0f,
  @field:WireField(
    tag = 2,
    adapter = "com.squareup.wire.ProtoAdapter#FLOAT",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 1
  )
  @JvmField
  val y: Float = 0f,
  unknownFields: ByteString = ByteString.EMPTY
) : Message<FCHomePoint, FCHomePoint.Builder>(ADAPTER, unknownFields) {
  companion object {
    private const val serialVersionUID: Long = 0L

    @JvmField
    val ADAPTER: ProtoAdapter<FCHomePoint> = object : ProtoAdapter<FCHomePoint>(
      FieldEncoding.LENGTH_DELIMITED, 
      FCHomePoint::class, 
      "type.googleapis.com/insta360.message.FCHomePoint", 
      Syntax.PROTO_3, 
      null,
      "camera_frame_metadata.proto"
    ) {
      // Each nonzero coordinate costs 5 bytes, one key byte plus a fixed 4-byte value. For
      // example, x = 0f and y = 1.5f gives 5 plus the unknown bytes, and both nonzero gives 10.
      override fun encodedSize(value: FCHomePoint): Int {
        var size = value.unknownFields.size
        // equals compares boxed floats, so -0f counts as different from 0f and is written, while
        // 0f itself is skipped.
        if (!value.x.equals(0f)) size += ProtoAdapter.FLOAT.encodedSizeWithTag(1, value.x)
        if (!value.y.equals(0f)) size += ProtoAdapter.FLOAT.encodedSizeWithTag(2, value.y)
        return size
      }

      override fun encode(writer: ReverseProtoWriter, value: FCHomePoint) {
        // The reverse writer takes unknown fields first, then fields from last to first.
        writer.writeBytes(value.unknownFields)
        // y goes in before x so that, read front to back, x comes first.
        if (!value.y.equals(0f)) ProtoAdapter.FLOAT.encodeWithTag(writer, 2, value.y)
        if (!value.x.equals(0f)) ProtoAdapter.FLOAT.encodeWithTag(writer, 1, value.x)
      }

      override fun encode(writer: ProtoWriter, value: FCHomePoint) {
        if (!value.x.equals(0f)) ProtoAdapter.FLOAT.encodeWithTag(writer, 1, value.x)
        if (!value.y.equals(0f)) ProtoAdapter.FLOAT.encodeWithTag(writer, 2, value.y)
        writer.writeBytes(value.unknownFields)
      }

      // Absent tags leave x and y at 0f, matching what the encoders omit, and if a tag appears
      // twice the later value wins.
      override fun decode(reader: ProtoReader): FCHomePoint {
        var x: Float = 0f
        var y: Float = 0f
        val unknownFields = reader.beginMessage()
        while (true) {
          val tag = reader.nextTag()
          when (tag) {
            -1 -> break
            1 -> x = ProtoAdapter.FLOAT.decode(reader)
            2 -> y = ProtoAdapter.FLOAT.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return FCHomePoint(
          x = x,
          y = y,
          unknownFields = reader.endMessageAndGetUnknownFields(unknownFields)
        )
      }

      // Coordinates are kept as they are, and only the unknown bytes are cleared.
      override fun redact(value: FCHomePoint): FCHomePoint = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }
  }

  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.x = x
    builder.y = y
    builder.addUnknownFields(unknownFields)
    return builder
  }

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is FCHomePoint) return false
    if (unknownFields != other.unknownFields) return false
    if (x != other.x) return false
    if (y != other.y) return false
    return true
  }

  /**
   * The hash mixes the unknown bytes, x and y with multiplier 37 and caches any nonzero result in
   * the inherited field.
   */
  override fun hashCode(): Int {
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + x.hashCode()
      result = result * 37 + y.hashCode()
      hashCode = result
    }
    return result
  }

  /**
   * Unlike the list messages, both coordinates are always printed, zeros included, as in
   * FCHomePoint{x=0.0, y=1.5}.
   */
  override fun toString(): String {
    val result = mutableListOf<String>()
    result += """x=$x"""
    result += """y=$y"""
    return result.joinToString(
      prefix = "FCHomePoint{",
      separator = ", ",
      postfix = "}"
    )
  }

  fun copy(
    x: Float = this.x,
    y: Float = this.y,
    unknownFields: ByteString = this.unknownFields
  ): FCHomePoint = FCHomePoint(x, y, unknownFields)

  /**
   * Builder coordinates start at 0f, so calling build with nothing set gives a point at 0f, 0f.
   */
  class Builder : Message.Builder<FCHomePoint, Builder>() {
    @JvmField
    var x: Float = 0f

    @JvmField
    var y: Float = 0f

    override fun build(): FCHomePoint = FCHomePoint(
      x = x,
      y = y,
      unknownFields = buildUnknownFields()
    )
  }
}
