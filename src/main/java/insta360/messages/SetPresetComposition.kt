/*
 * Holds a proto3 command made of a timestamp, an x and y pair and a rectangle's width and height
 * percentages, and turns it to and from protobuf bytes with the Wire library. The message, its
 * Builder and the companion ADAPTER share these five values under tags 1 to 5. newBuilder and
 * build copy the values between the message and the Builder, and copy makes a changed instance.
 * Encoding leaves out any field equal to its zero default and appends the unknown-field bytes at
 * the end. Decoding starts from those defaults and overwrites whatever tags it finds, so a zero
 * value and a missing field read back the same.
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
 * Each constructor parameter maps to one wire tag. The timestamp travels as an unsigned 64-bit
 * varint held in a signed Long, so a wire value above Long.MAX_VALUE shows up here as a negative
 * number. The four floats each travel as 4 fixed bytes.
 */
class SetPresetComposition(
    @field:WireField(adapter = "com.squareup.wire.ProtoAdapter#UINT64",
            label = WireField.Label.OMIT_IDENTITY,
            schemaIndex = 0,
            tag = 1)
    @JvmField
    var timestamp: Long = 0,
    @field:WireField(adapter = "com.squareup.wire.ProtoAdapter#FLOAT",
            label = WireField.Label.OMIT_IDENTITY,
            schemaIndex = 1,
            tag = 2)
    @JvmField
    var x: Float = 0f,
    @field:WireField(adapter = "com.squareup.wire.ProtoAdapter#FLOAT",
            label = WireField.Label.OMIT_IDENTITY,
            schemaIndex = 2,
            tag = 3)
    @JvmField
    var y: Float = 0f,
    @field:WireField(adapter = "com.squareup.wire.ProtoAdapter#FLOAT",
            jsonName = "rectWidthPercent",
            label = WireField.Label.OMIT_IDENTITY,
            schemaIndex = 3,
            tag = 4)
    @JvmField
    var rect_width_percent: Float = 0f,
    @field:WireField(adapter = "com.squareup.wire.ProtoAdapter#FLOAT",
            jsonName = "rectHeightPercent",
            label = WireField.Label.OMIT_IDENTITY,
            schemaIndex = 4,
            tag = 5)
    @JvmField
    var rect_height_percent: Float = 0f,
    unknownFields: ByteString = ByteString.EMPTY
) : Message<SetPresetComposition, SetPresetComposition.Builder>(ADAPTER, unknownFields) {
  /**
   * Copies every field into a fresh Builder under its camelCase name and carries the unknown bytes
   * along, so calling build() on an untouched builder gives an equal message.
   */
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.timestamp = timestamp
    builder.x = x
    builder.y = y
    builder.rectWidthPercent = rect_width_percent
    builder.rectHeightPercent = rect_height_percent
    builder.addUnknownFields(unknownFields)
    return builder
  }

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is SetPresetComposition) return false
    // Unknown bytes take part in the comparison, so two messages with the same five values but
    // different unread tags are not equal. On non-null floats, == is the IEEE comparison, so 0f
    // and -0f count as equal here.
    return unknownFields == other.unknownFields
        && timestamp == other.timestamp
        && x == other.x
        && y == other.y
        && rect_width_percent == other.rect_width_percent
        && rect_height_percent == other.rect_height_percent
  }

  override fun hashCode(): Int {
    // The fields are mutable, so the hash is recomputed on every call.
    var result = 0
    if (result == 0) {
      result = unknownFields.hashCode()
      // The hash starts from the unknown bytes' hash, then each field multiplies the running value
      // by 37 and adds its own hash, so the order of the fields changes the result.
      result = result * 37 + timestamp.hashCode()
      result = result * 37 + x.hashCode()
      result = result * 37 + y.hashCode()
      result = result * 37 + rect_width_percent.hashCode()
      result = result * 37 + rect_height_percent.hashCode()
      hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    result += "timestamp=$timestamp"
    result += "x=$x"
    result += "y=$y"
    result += "rect_width_percent=$rect_width_percent"
    result += "rect_height_percent=$rect_height_percent"
    // Unknown bytes are left out of the text. An all-default message prints
    // SetPresetComposition{timestamp=0, x=0.0, y=0.0, rect_width_percent=0.0,
    // rect_height_percent=0.0}.
    return result.joinToString(", ", prefix = "SetPresetComposition{", postfix = "}")
  }

  /**
   * Any argument left out keeps the current value, and that includes the unknown bytes. redact
   * relies on this by replacing only the unknown bytes.
   */
  fun copy(
    timestamp: Long = this.timestamp,
    x: Float = this.x,
    y: Float = this.y,
    rect_width_percent: Float = this.rect_width_percent,
    rect_height_percent: Float = this.rect_height_percent,
    unknownFields: ByteString = this.unknownFields
  ): SetPresetComposition = SetPresetComposition(timestamp, x, y, rect_width_percent, rect_height_percent, unknownFields)

  /**
   * Starts from the same zero defaults as the message. Each build() call makes a new instance from
   * the current values, so one builder can produce several messages.
   */
  class Builder : Message.Builder<SetPresetComposition, Builder>() {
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

    override fun build(): SetPresetComposition {
      return SetPresetComposition(
          timestamp,
          x,
          y,
          rectWidthPercent,
          rectHeightPercent,
          buildUnknownFields()
      )
    }
  }

  companion object {
    private const val serialVersionUID: Long = 0L

    /**
     * The single codec for this type, registered under its type URL and its source proto path.
     * Every instance receives it through the Message base constructor.
     */
    @JvmField
    var ADAPTER: ProtoAdapter<SetPresetComposition> = object :
        ProtoAdapter<SetPresetComposition>(
            FieldEncoding.LENGTH_DELIMITED, 
            SetPresetComposition::class, 
            "type.googleapis.com/insta360.messages.SetPresetComposition",
            Syntax.PROTO_3, 
            null, 
            "commands/set_preset_composition.proto"
        ) {
      // Example: with timestamp 1, x 0.5 and the rest zero, tag 1 costs 2 bytes (a 1-byte key plus
      // a 1-byte varint) and tag 2 costs 5 bytes (a key plus 4 fixed bytes). That gives 7, plus
      // the length of the unknown bytes.
      override fun encodedSize(value: SetPresetComposition): Int {
        var size = value.unknownFields.size
        if (value.timestamp != 0L) size += ProtoAdapter.UINT64.encodedSizeWithTag(1, value.timestamp)
        // equals() rather than != so that -0.0 is still written
        if (!value.x.equals(0f)) size += ProtoAdapter.FLOAT.encodedSizeWithTag(2, value.x)
        if (!value.y.equals(0f)) size += ProtoAdapter.FLOAT.encodedSizeWithTag(3, value.y)
        if (!value.rect_width_percent.equals(0f)) size += ProtoAdapter.FLOAT.encodedSizeWithTag(4, value.rect_width_percent)
        if (!value.rect_height_percent.equals(0f)) size += ProtoAdapter.FLOAT.encodedSizeWithTag(5, value.rect_height_percent)
        return size
      }

      override fun encode(writer: ProtoWriter, value: SetPresetComposition) {
        // Must skip exactly the fields that encodedSize skips, or a length prefix written for an
        // enclosing message would not match the bytes. Fields go out in tag order, with the
        // unknown bytes last.
        if (value.timestamp != 0L) ProtoAdapter.UINT64.encodeWithTag(writer, 1, value.timestamp)
        if (!value.x.equals(0f)) ProtoAdapter.FLOAT.encodeWithTag(writer, 2, value.x)
        if (!value.y.equals(0f)) ProtoAdapter.FLOAT.encodeWithTag(writer, 3, value.y)
        if (!value.rect_width_percent.equals(0f)) ProtoAdapter.FLOAT.encodeWithTag(writer, 4, value.rect_width_percent)
        if (!value.rect_height_percent.equals(0f)) ProtoAdapter.FLOAT.encodeWithTag(writer, 5, value.rect_height_percent)
        writer.writeBytes(value.unknownFields)
      }

      // The reverse writer takes the fields back to front.
      override fun encode(writer: ReverseProtoWriter, value: SetPresetComposition) {
        // Unknown bytes are written first here so that they end up last, which gives the same
        // layout as the forward encode.
        writer.writeBytes(value.unknownFields)
        if (!value.rect_height_percent.equals(0f)) ProtoAdapter.FLOAT.encodeWithTag(writer, 5, value.rect_height_percent)
        if (!value.rect_width_percent.equals(0f)) ProtoAdapter.FLOAT.encodeWithTag(writer, 4, value.rect_width_percent)
        if (!value.y.equals(0f)) ProtoAdapter.FLOAT.encodeWithTag(writer, 3, value.y)
        if (!value.x.equals(0f)) ProtoAdapter.FLOAT.encodeWithTag(writer, 2, value.x)
        if (value.timestamp != 0L) ProtoAdapter.UINT64.encodeWithTag(writer, 1, value.timestamp)
      }

      override fun decode(reader: ProtoReader): SetPresetComposition {
        // The token from beginMessage must be passed to endMessageAndGetUnknownFields after the
        // loop. The locals start at the proto3 defaults, so any tag that never appears stays zero.
        val unknownFields = reader.beginMessage()
        var timestamp: Long = 0
        var x: Float = 0f
        var y: Float = 0f
        var rectWidthPercent: Float = 0f
        var rectHeightPercent: Float = 0f
        while (true) {
          val tag = reader.nextTag()
          // nextTag returns -1 once this message's bytes are used up.
          if (tag == -1) break
          when (tag) {
            // A tag that appears twice is simply overwritten, so the last value on the wire wins.
            // Tags outside 1 to 5 are stored by readUnknownField and come back in the message's
            // unknown bytes.
            1 -> timestamp = ProtoAdapter.UINT64.decode(reader)
            2 -> x = ProtoAdapter.FLOAT.decode(reader)
            3 -> y = ProtoAdapter.FLOAT.decode(reader)
            4 -> rectWidthPercent = ProtoAdapter.FLOAT.decode(reader)
            5 -> rectHeightPercent = ProtoAdapter.FLOAT.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return SetPresetComposition(
            timestamp = timestamp,
            x = x,
            y = y,
            rect_width_percent = rectWidthPercent,
            rect_height_percent = rectHeightPercent,
            unknownFields = reader.endMessageAndGetUnknownFields(unknownFields)
        )
      }

      // Only the unknown bytes are dropped. All five known values survive, since none of them is
      // marked for redaction.
      override fun redact(value: SetPresetComposition): SetPresetComposition = value.copy(unknownFields = ByteString.EMPTY)
    }
  }
}
