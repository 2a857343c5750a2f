/*
 * Models a proto3 message with two unsigned 64-bit fields, time_accurate_s and time_accurate_ms,
 * and converts it to and from protobuf bytes with the Wire library. The values live in the
 * immutable class, and newBuilder, Builder.build and copy move them between instances. The
 * companion ADAPTER encodes tags 1 and 2 as varints, leaves out any field equal to zero and
 * carries unrecognised fields through unknownFields, so they survive a decode followed by a
 * re-encode.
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
 * The two fields are stored separately; nothing here combines them or limits time_accurate_ms to
 * any range.
 */
class TimeAccurate_Info(
  @field:WireField(
    adapter = "com.squareup.wire.ProtoAdapter#UINT64",
    jsonName = "timeAccurateS",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 0,
    tag = 1
  )
  @JvmField
  val time_accurate_s: Long = 0L,
  @field:WireField(
    adapter = "com.squareup.wire.ProtoAdapter#UINT64",
    jsonName = "timeAccurateMs",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 1,
    tag = 2
  )
  @JvmField
  val time_accurate_ms: Long = 0L,
  unknownFields: ByteString = ByteString.EMPTY
) : Message<TimeAccurate_Info, TimeAccurate_Info.Builder>(ADAPTER, unknownFields) {
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.timeAccurateS = time_accurate_s
    builder.timeAccurateMs = time_accurate_ms
    // Carrying the unknown bytes into the builder lets a round trip through newBuilder and build
    // keep them.
    builder.addUnknownFields(unknownFields)
    return builder
  }

  fun copy(
    time_accurate_s: Long = this.time_accurate_s,
    time_accurate_ms: Long = this.time_accurate_ms,
    unknownFields: ByteString = this.unknownFields
  ): TimeAccurate_Info = TimeAccurate_Info(time_accurate_s, time_accurate_ms, unknownFields)

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is TimeAccurate_Info) return false
    // Unknown bytes count toward equality, so messages with matching times but different extra
    // fields differ.
    if (unknownFields != other.unknownFields) return false
    if (time_accurate_s != other.time_accurate_s) return false
    if (time_accurate_ms != other.time_accurate_ms) return false
    return true
  }

  override fun hashCode(): Int {
    var result = hashCode
    // The result is cached in the inherited hashCode field. A computed hash of exactly 0 is
    // recomputed on each call, because 0 also means "not cached".
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + time_accurate_s.hashCode()
      result = result * 37 + time_accurate_ms.hashCode()
      hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    // Both fields are always printed, zero included, e.g. TimeAccurate_Info{time_accurate_s=0,
    // time_accurate_ms=0}.
    result += """time_accurate_s=$time_accurate_s"""
    result += """time_accurate_ms=$time_accurate_ms"""
    return result.joinToString(prefix = "TimeAccurate_Info{", separator = ", ", postfix = "}")
  }

  class Builder : Message.Builder<TimeAccurate_Info, Builder>() {
    @JvmField
    var timeAccurateS: Long = 0L

    @JvmField
    var timeAccurateMs: Long = 0L

    override fun build(): TimeAccurate_Info = TimeAccurate_Info(
      time_accurate_s = timeAccurateS,
      time_accurate_ms = timeAccurateMs,
      unknownFields = buildUnknownFields()
    )
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<TimeAccurate_Info> = object : ProtoAdapter<TimeAccurate_Info>(
      FieldEncoding.LENGTH_DELIMITED, 
      TimeAccurate_Info::class, 
      "type.googleapis.com/insta360.messages.TimeAccurate_Info", 
      Syntax.PROTO_3, 
      null, 
      "commands/synctime_accurate.proto"
    ) {
      override fun encodedSize(value: TimeAccurate_Info): Int {
        var size = value.unknownFields.size
        // For time_accurate_ms = 300, one tag byte plus a two-byte varint gives 3 bytes; a zero
        // field adds nothing, matching the skip in both encode methods.
        if (value.time_accurate_s != 0L) size += ProtoAdapter.UINT64.encodedSizeWithTag(1,
            value.time_accurate_s)
        if (value.time_accurate_ms != 0L) size += ProtoAdapter.UINT64.encodedSizeWithTag(2,
            value.time_accurate_ms)
        return size
      }

      // The reverse writer fills from the end, so unknown fields come first and tag 2 precedes tag
      // 1 to end up in ascending order.
      override fun encode(writer: ReverseProtoWriter, value: TimeAccurate_Info) {
        writer.writeBytes(value.unknownFields)
        if (value.time_accurate_ms != 0L) ProtoAdapter.UINT64.encodeWithTag(writer, 2,
            value.time_accurate_ms)
        if (value.time_accurate_s != 0L) ProtoAdapter.UINT64.encodeWithTag(writer, 1,
            value.time_accurate_s)
      }

      override fun encode(writer: ProtoWriter, value: TimeAccurate_Info) {
        if (value.time_accurate_s != 0L) ProtoAdapter.UINT64.encodeWithTag(writer, 1,
            value.time_accurate_s)
        if (value.time_accurate_ms != 0L) ProtoAdapter.UINT64.encodeWithTag(writer, 2,
            value.time_accurate_ms)
        // The forward writer places unknown fields after the known tags, the same layout as the
        // reverse path.
        writer.writeBytes(value.unknownFields)
      }

      override fun decode(reader: ProtoReader): TimeAccurate_Info {
        var timeAccurateS: Long = 0L
        var timeAccurateMs: Long = 0L
        // A repeated tag overwrites the earlier value, and any other tag is kept in the returned
        // unknown bytes.
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> timeAccurateS = ProtoAdapter.UINT64.decode(reader)
            2 -> timeAccurateMs = ProtoAdapter.UINT64.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return TimeAccurate_Info(
          time_accurate_s = timeAccurateS,
          time_accurate_ms = timeAccurateMs,
          unknownFields = unknownFields
        )
      }

      // Redaction drops only the unknown fields; both time values are copied unchanged.
      override fun redact(value: TimeAccurate_Info): TimeAccurate_Info = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
