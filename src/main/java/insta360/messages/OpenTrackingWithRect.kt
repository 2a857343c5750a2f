/*
 * Defines a proto3 message that carries a timestamp, an x/y point and a rectangle width and height
 * given as percents, together with its Wire adapter. Instances are built directly or through
 * Builder. ADAPTER's encode methods turn them into bytes, and decode reads them back. Tags the
 * class does not know are kept in unknownFields and written out again, so a round trip leaves them
 * intact. Any field equal to zero is left out of the encoding and comes back as zero, because
 * proto3 cannot tell an absent field from a zero one.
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

class OpenTrackingWithRect(
  @field:WireField(
    tag = 1,
    schemaIndex = 0,
    adapter = "com.squareup.wire.ProtoAdapter#UINT64",
    label = WireField.Label.OMIT_IDENTITY
  )
  @JvmField
  var timestamp: Long = 0,
  @field:WireField(
    tag = 2,
    schemaIndex = 1,
    adapter = "com.squareup.wire.ProtoAdapter#FLOAT",
    label = WireField.Label.OMIT_IDENTITY
  )
  @JvmField
  var x: Float = 0f,
  @field:WireField(
    tag = 3,
    schemaIndex = 2,
    adapter = "com.squareup.wire.ProtoAdapter#FLOAT",
    label = WireField.Label.OMIT_IDENTITY
  )
  @JvmField
  var y: Float = 0f,
  @field:WireField(
    tag = 4,
    schemaIndex = 3,
    adapter = "com.squareup.wire.ProtoAdapter#FLOAT",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "rectWidthPercent"
  )
  @JvmField
  var rect_width_percent: Float = 0f,
  @field:WireField(
    tag = 5,
    schemaIndex = 4,
    adapter = "com.squareup.wire.ProtoAdapter#FLOAT",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "rectHeightPercent"
  )
  @JvmField
  var rect_height_percent: Float = 0f,
  unknownFields: ByteString = ByteString.EMPTY
) : Message<OpenTrackingWithRect, OpenTrackingWithRect.Builder>(ADAPTER, unknownFields) {
  /**
   * Compares the unknown-field bytes and then every field; the float fields use ==, which treats
   * -0f and 0f as equal.
   */
  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is OpenTrackingWithRect) return false
    if (unknownFields != other.unknownFields) return false
    if (timestamp != other.timestamp) return false
    if (x != other.x) return false
    if (y != other.y) return false
    if (rect_width_percent != other.rect_width_percent) return false
    if (rect_height_percent != other.rect_height_percent) return false
    return true
  }

  /**
   * Folds in the hash of unknownFields and then each field's hash in declaration order,
   * multiplying by 37 before each step. If unknownFields hashes to h and timestamp is 2, the
   * second step gives h * 37 + 2, because a small Long hashes to itself.
   */
  override fun hashCode(): Int {
    // The fields are mutable, so the hash is recomputed on every call.
    var result = 0
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + timestamp.hashCode()
      result = result * 37 + x.hashCode()
      result = result * 37 + y.hashCode()
      result = result * 37 + rect_width_percent.hashCode()
      result = result * 37 + rect_height_percent.hashCode()
      hashCode = result
    }
    return result
  }

  /**
   * Copies each field into a fresh Builder under its camelCase name and carries over the unknown
   * fields, so build() on the untouched builder gives an equal message.
   */
  override fun newBuilder() = Builder().also {
    it.timestamp = timestamp
    it.x = x
    it.y = y
    it.rectWidthPercent = rect_width_percent
    it.rectHeightPercent = rect_height_percent
    it.addUnknownFields(unknownFields)
  }

  /**
   * Lists every field, zeros included, for example OpenTrackingWithRect{timestamp=0, x=0.5, y=0.5,
   * rect_width_percent=0.2, rect_height_percent=0.1}; unknown fields are not shown.
   */
  override fun toString(): String {
    val result = mutableListOf<String>()
    result.add("timestamp=$timestamp")
    result.add("x=$x")
    result.add("y=$y")
    result.add("rect_width_percent=$rect_width_percent")
    result.add("rect_height_percent=$rect_height_percent")
    return result.joinToString(prefix = "OpenTrackingWithRect{", separator = ", ", postfix = "}")
  }

  fun copy(
    timestamp: Long = this.timestamp,
    x: Float = this.x,
    y: Float = this.y,
    rect_width_percent: Float = this.rect_width_percent,
    rect_height_percent: Float = this.rect_height_percent,
    unknownFields: ByteString = this.unknownFields
  ): OpenTrackingWithRect = OpenTrackingWithRect(timestamp, x, y, rect_width_percent, rect_height_percent,
      unknownFields)

  /**
   * Mutable holder whose fields start at the same zero defaults as the message; build() gathers
   * any unknown fields added through addUnknownFields.
   */
  class Builder : Message.Builder<OpenTrackingWithRect, Builder>() {
    @JvmField
    var timestamp: Long = 0

    @JvmField
    var x: Float = 0f

    @JvmField
    var y: Float = 0f

    @JvmField
    var rectWidthPercent: Float = 0f

    @JvmField
    var rectHeightPercent: Float = 0f

    override fun build() = OpenTrackingWithRect(
      timestamp = timestamp,
      x = x,
      y = y,
      rect_width_percent = rectWidthPercent,
      rect_height_percent = rectHeightPercent,
      unknownFields = buildUnknownFields()
    )
  }

  companion object {
    /**
     * Shared adapter that every instance hands to Message. It is length-delimited when nested,
     * marked proto3, has no identity value and names commands/open_tracking.proto as its source.
     */
    @JvmField
    val ADAPTER: ProtoAdapter<OpenTrackingWithRect> = object : ProtoAdapter<OpenTrackingWithRect>(
      FieldEncoding.LENGTH_DELIMITED, 
      OpenTrackingWithRect::class, 
      "type.googleapis.com/insta360.messages.OpenTrackingWithRect",
      Syntax.PROTO_3,
      null,
      "commands/open_tracking.proto"
    ) {
      // Must match what encode writes byte for byte. For example, timestamp 1 costs 2 bytes (one
      // key byte and one varint byte), and each nonzero float costs 5 bytes (one key byte and four
      // fixed bytes).
      override fun encodedSize(value: OpenTrackingWithRect): Int {
        var size = value.unknownFields.size
        // The timestamp goes out as an unsigned 64-bit varint, so a negative Long takes the full
        // 10 varint bytes.
        if (value.timestamp != 0.toLong()) size += ProtoAdapter.UINT64.encodedSizeWithTag(1, value.timestamp)
        // Float.equals tells -0f apart from 0f, so -0f is still written and keeps its sign, while
        // +0f is skipped.
        if (!value.x.equals(0f)) size += ProtoAdapter.FLOAT.encodedSizeWithTag(2, value.x)
        if (!value.y.equals(0f)) size += ProtoAdapter.FLOAT.encodedSizeWithTag(3, value.y)
        if (!value.rect_width_percent.equals(0f)) size += ProtoAdapter.FLOAT.encodedSizeWithTag(4, value.rect_width_percent)
        if (!value.rect_height_percent.equals(0f)) size += ProtoAdapter.FLOAT.encodedSizeWithTag(5, value.rect_height_percent)
        return size
      }

      override fun encode(writer: ProtoWriter, value: OpenTrackingWithRect) {
        if (value.timestamp != 0.toLong()) ProtoAdapter.UINT64.encodeWithTag(writer, 1, value.timestamp)
        if (!value.x.equals(0f)) ProtoAdapter.FLOAT.encodeWithTag(writer, 2, value.x)
        if (!value.y.equals(0f)) ProtoAdapter.FLOAT.encodeWithTag(writer, 3, value.y)
        if (!value.rect_width_percent.equals(0f)) ProtoAdapter.FLOAT.encodeWithTag(writer, 4, value.rect_width_percent)
        if (!value.rect_height_percent.equals(0f)) ProtoAdapter.FLOAT.encodeWithTag(writer, 5, value.rect_height_percent)
        writer.writeBytes(value.unknownFields)
      }

      // The reverse writer is filled back to front: unknown fields first, then tags in descending order.
      override fun encode(writer: ReverseProtoWriter, value: OpenTrackingWithRect) {
        writer.writeBytes(value.unknownFields)
        if (!value.rect_height_percent.equals(0f)) ProtoAdapter.FLOAT.encodeWithTag(writer, 5, value.rect_height_percent)
        if (!value.rect_width_percent.equals(0f)) ProtoAdapter.FLOAT.encodeWithTag(writer, 4, value.rect_width_percent)
        if (!value.y.equals(0f)) ProtoAdapter.FLOAT.encodeWithTag(writer, 3, value.y)
        if (!value.x.equals(0f)) ProtoAdapter.FLOAT.encodeWithTag(writer, 2, value.x)
        if (value.timestamp != 0.toLong()) ProtoAdapter.UINT64.encodeWithTag(writer, 1, value.timestamp)
      }

      // Each field starts at its zero default, so absent tags decode as zero; if a tag appears
      // more than once, the last value read wins.
      override fun decode(reader: ProtoReader): OpenTrackingWithRect {
        var timestamp = 0.toLong()
        var x = 0f
        var y = 0f
        var rect_width_percent = 0f
        var rect_height_percent = 0f
        // The token from beginMessage must be passed back to endMessageAndGetUnknownFields, which
        // closes this message and collects what readUnknownField kept.
        val token = reader.beginMessage()
        while (true) {
          val tag = reader.nextTag()
          if (tag == -1) break
          when (tag) {
            1 -> timestamp = ProtoAdapter.UINT64.decode(reader)
            2 -> x = ProtoAdapter.FLOAT.decode(reader)
            3 -> y = ProtoAdapter.FLOAT.decode(reader)
            4 -> rect_width_percent = ProtoAdapter.FLOAT.decode(reader)
            5 -> rect_height_percent = ProtoAdapter.FLOAT.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        val unknownFields = reader.endMessageAndGetUnknownFields(token)
        return OpenTrackingWithRect(
          timestamp = timestamp, 
          x = x, 
          y = y, 
          rect_width_percent = rect_width_percent, 
          rect_height_percent = rect_height_percent, 
          unknownFields = unknownFields
        )
      }

      // Drops only the unknown fields; every known field is kept as it is.
      override fun redact(value: OpenTrackingWithRect) = value.copy(unknownFields = ByteString.EMPTY)
    }

    private const val serialVersionUID: Long = 0L
  }
}
