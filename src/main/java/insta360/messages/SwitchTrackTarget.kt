/*
 * Defines a proto3 message that carries a timestamp, an x, y pair, and a width and height given as
 * percentages under tags 1 to 5, along with its Wire adapter. The ADAPTER does all of the byte
 * work. Decode collects the fields into locals and builds one immutable instance at the end. Both
 * encode paths and encodedSize skip each field that is still at its zero default. Builder,
 * newBuilder and copy move all five values plus any unrecognised bytes between instances. equals
 * and hashCode also include those bytes, so two messages with the same fields but different
 * unknown data are not equal.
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

class SwitchTrackTarget(
  @field:WireField(
    tag = 1,
    adapter = "com.squareup.wire.ProtoAdapter#UINT64",
    schemaIndex = 0,
    label = WireField.Label.OMIT_IDENTITY
  )
  @JvmField
  val timestamp: Long = 0L,
  @field:WireField(
    tag = 2,
    adapter = "com.squareup.wire.ProtoAdapter#FLOAT",
    schemaIndex = 1,
    label = WireField.Label.OMIT_IDENTITY
  )
  @JvmField
  val x: Float = 0.0f,
  @field:WireField(
    tag = 3,
    adapter = "com.squareup.wire.ProtoAdapter#FLOAT",
    schemaIndex = 2,
    label = WireField.Label.OMIT_IDENTITY
  )
  @JvmField
  val y: Float = 0.0f,
  @field:WireField(
    tag = 4,
    adapter = "com.squareup.wire.ProtoAdapter#FLOAT",
    schemaIndex = 3,
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "rectWidthPercent"
  )
  @JvmField
  val rect_width_percent: Float = 0.0f,
  @field:WireField(
    tag = 5,
    adapter = "com.squareup.wire.ProtoAdapter#FLOAT",
    schemaIndex = 4,
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "rectHeightPercent"
  )
  @JvmField
  val rect_height_percent: Float = 0.0f,
  unknownFields: ByteString = ByteString.EMPTY
) : Message<SwitchTrackTarget, SwitchTrackTarget.Builder>(ADAPTER, unknownFields) {
  /**
   * The builder uses camelCase names for the snake_case properties. Each property must be copied
   * here and copied back in build; otherwise newBuilder().build() silently resets it to zero.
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
    if (other !is SwitchTrackTarget) return false
    return unknownFields == other.unknownFields &&
        timestamp == other.timestamp &&
        x == other.x && y == other.y &&
        rect_width_percent == other.rect_width_percent &&
        rect_height_percent == other.rect_height_percent
  }

  override fun hashCode(): Int {
    // The cached hash starts from the unknown bytes and folds in each field with a multiplier of
    // 37, in a fixed order: timestamp, x, y, width, height. A zero in the cache slot means the
    // hash has not been computed yet.
    var result = super.hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + timestamp.hashCode()
      result = result * 37 + x.hashCode()
      result = result * 37 + y.hashCode()
      result = result * 37 + rect_width_percent.hashCode()
      result = result * 37 + rect_height_percent.hashCode()
      super.hashCode = result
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
    return result.joinToString(prefix = "SwitchTrackTarget{", separator = ", ", postfix = "}")
  }

  fun copy(
    timestamp: Long = this.timestamp,
    x: Float = this.x,
    y: Float = this.y,
    rect_width_percent: Float = this.rect_width_percent,
    rect_height_percent: Float = this.rect_height_percent,
    unknownFields: ByteString = this.unknownFields
  ): SwitchTrackTarget = SwitchTrackTarget(timestamp, x, y, rect_width_percent, rect_height_percent, unknownFields)

  class Builder : Message.Builder<SwitchTrackTarget, Builder>() {
    @JvmField
    var timestamp: Long = 0L

    @JvmField
    var x: Float = 0.0f

    @JvmField
    var y: Float = 0.0f

    @JvmField
    var rectWidthPercent: Float = 0.0f

    @JvmField
    var rectHeightPercent: Float = 0.0f

    override fun build(): SwitchTrackTarget = SwitchTrackTarget(
      timestamp = timestamp,
      x = x,
      y = y,
      rect_width_percent = rectWidthPercent,
      rect_height_percent = rectHeightPercent,
      unknownFields = buildUnknownFields()
    )
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<SwitchTrackTarget> = object : ProtoAdapter<SwitchTrackTarget>(
      FieldEncoding.LENGTH_DELIMITED, 
      SwitchTrackTarget::class, 
      "type.googleapis.com/insta360.messages.SwitchTrackTarget", 
      Syntax.PROTO_3, 
      null, 
      "commands/switch_track_target.proto"
    ) {
      // Floats are compared with equals() so that -0.0f still counts as set
      override fun encodedSize(value: SwitchTrackTarget): Int {
        var size = value.unknownFields.size
        // The size is summed per present field. The timestamp is a varint after a one-byte tag,
        // and each float is a one-byte tag plus four fixed bytes. For timestamp = 1 and x = 0.5,
        // with the rest zero and no unknown bytes, that is 2 + 5 = 7 bytes. These conditions must
        // match both encode overrides, or a length prefix built from this size will disagree with
        // the bytes actually written.
        if (value.timestamp != 0L) {
          size += ProtoAdapter.UINT64.encodedSizeWithTag(1, value.timestamp)
        }
        if (!value.x.equals(0.0f)) {
          size += ProtoAdapter.FLOAT.encodedSizeWithTag(2, value.x)
        }
        if (!value.y.equals(0.0f)) {
          size += ProtoAdapter.FLOAT.encodedSizeWithTag(3, value.y)
        }
        if (!value.rect_width_percent.equals(0.0f)) {
          size += ProtoAdapter.FLOAT.encodedSizeWithTag(4, value.rect_width_percent)
        }
        if (!value.rect_height_percent.equals(0.0f)) {
          size += ProtoAdapter.FLOAT.encodedSizeWithTag(5, value.rect_height_percent)
        }
        return size
      }

      override fun encode(writer: ProtoWriter, value: SwitchTrackTarget) {
        // The forward writer emits fields in ascending tag order and appends the unknown bytes at
        // the end.
        if (value.timestamp != 0L) {
          ProtoAdapter.UINT64.encodeWithTag(writer, 1, value.timestamp)
        }
        if (!value.x.equals(0.0f)) {
          ProtoAdapter.FLOAT.encodeWithTag(writer, 2, value.x)
        }
        if (!value.y.equals(0.0f)) {
          ProtoAdapter.FLOAT.encodeWithTag(writer, 3, value.y)
        }
        if (!value.rect_width_percent.equals(0.0f)) {
          ProtoAdapter.FLOAT.encodeWithTag(writer, 4, value.rect_width_percent)
        }
        if (!value.rect_height_percent.equals(0.0f)) {
          ProtoAdapter.FLOAT.encodeWithTag(writer, 5, value.rect_height_percent)
        }
        writer.writeBytes(value.unknownFields)
      }

      // The reverse writer takes the fields last-to-first
      override fun encode(writer: ReverseProtoWriter, value: SwitchTrackTarget) {
        // Unknown bytes go in first so that they land after every field once the reversed output
        // is read forward.
        writer.writeBytes(value.unknownFields)
        if (!value.rect_height_percent.equals(0.0f)) {
          ProtoAdapter.FLOAT.encodeWithTag(writer, 5, value.rect_height_percent)
        }
        if (!value.rect_width_percent.equals(0.0f)) {
          ProtoAdapter.FLOAT.encodeWithTag(writer, 4, value.rect_width_percent)
        }
        if (!value.y.equals(0.0f)) {
          ProtoAdapter.FLOAT.encodeWithTag(writer, 3, value.y)
        }
        if (!value.x.equals(0.0f)) {
          ProtoAdapter.FLOAT.encodeWithTag(writer, 2, value.x)
        }
        if (value.timestamp != 0L) {
          ProtoAdapter.UINT64.encodeWithTag(writer, 1, value.timestamp)
        }
      }

      override fun decode(reader: ProtoReader): SwitchTrackTarget {
        var timestamp = 0L
        var x = 0.0f
        var y = 0.0f
        var rectWidthPercent = 0.0f
        var rectHeightPercent = 0.0f
        // The token from beginMessage must be passed to endMessageAndGetUnknownFields after the
        // loop, so that the reader closes this message and returns the bytes it set aside. A tag
        // that repeats keeps its last value, and tags outside 1 to 5 are stored as unknown bytes.
        val token = reader.beginMessage()
        while (true) {
          when (val tag = reader.nextTag()) {
            -1 -> break
            // The Long holds the raw 64 unsigned bits, so values above Long.MAX_VALUE appear
            // negative.
            1 -> timestamp = ProtoAdapter.UINT64.decode(reader)
            2 -> x = ProtoAdapter.FLOAT.decode(reader)
            3 -> y = ProtoAdapter.FLOAT.decode(reader)
            4 -> rectWidthPercent = ProtoAdapter.FLOAT.decode(reader)
            5 -> rectHeightPercent = ProtoAdapter.FLOAT.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return SwitchTrackTarget(
          timestamp = timestamp,
          x = x,
          y = y,
          rect_width_percent = rectWidthPercent,
          rect_height_percent = rectHeightPercent,
          unknownFields = reader.endMessageAndGetUnknownFields(token)
        )
      }

      // No field is marked as redacted, so all five values survive and only the unknown bytes are
      // cleared.
      override fun redact(value: SwitchTrackTarget): SwitchTrackTarget = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
