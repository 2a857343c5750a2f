/*
 * Holds a list of TimeRecordResultInfo records as a proto3 message and turns it into protobuf
 * bytes and back through the companion ADAPTER. Decoding gathers every tag-1 record into the list
 * and keeps any other tag as raw unknown-field bytes. Encoding writes the list first and those
 * bytes after it, so unrecognised data survives a round trip. Builder, newBuilder and copy produce
 * new instances; a built message is not changed afterwards.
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
import com.squareup.wire.internal.immutableCopyOf
import com.squareup.wire.internal.redactElements
import okio.ByteString

class NotifiTimeRecordResultInfo(
  info: List<TimeRecordResultInfo> = emptyList(),
  unknownFields: ByteString = ByteString.EMPTY
) : Message<NotifiTimeRecordResultInfo, NotifiTimeRecordResultInfo.Builder>(ADAPTER, unknownFields) {
  @field:WireField(
    tag = 1,
    adapter = "insta360.messages.TimeRecordResultInfo#ADAPTER",
    label = WireField.Label.REPEATED,
    schemaIndex = 0
  )
  @JvmField
  val info: List<TimeRecordResultInfo> = immutableCopyOf("info", info)

  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.info = info
    builder.addUnknownFields(unknownFields)
    return builder
  }

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is NotifiTimeRecordResultInfo) return false
    if (unknownFields != other.unknownFields) return false
    if (info != other.info) return false
    return true
  }

  override fun hashCode(): Int {
    // hashCode is a cache field from Message in which 0 means not yet computed, so a hash that
    // really comes out as 0 is simply recomputed on each call.
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + info.hashCode()
      hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    // An empty list is left out, so a message without records prints as
    // NotifiTimeRecordResultInfo{}.
    if (info.isNotEmpty()) result += """info=$info"""
    return result.joinToString(prefix = "NotifiTimeRecordResultInfo{", separator = ", ", postfix =
        "}")
  }

  fun copy(info: List<TimeRecordResultInfo> = this.info, unknownFields: ByteString =
      this.unknownFields): NotifiTimeRecordResultInfo = NotifiTimeRecordResultInfo(info,
      unknownFields)

  class Builder : Message.Builder<NotifiTimeRecordResultInfo, Builder>() {
    @JvmField
    var info: List<TimeRecordResultInfo> = emptyList()

    override fun build(): NotifiTimeRecordResultInfo = NotifiTimeRecordResultInfo(
      info = info,
      unknownFields = buildUnknownFields()
    )
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<NotifiTimeRecordResultInfo> = object :
        ProtoAdapter<NotifiTimeRecordResultInfo>(
      FieldEncoding.LENGTH_DELIMITED, 
      NotifiTimeRecordResultInfo::class, 
      "type.googleapis.com/insta360.messages.NotifiTimeRecordResultInfo", 
      Syntax.PROTO_3, 
      null, 
      "notifications/timeRecord_result.proto"
    ) {
      override fun encodedSize(value: NotifiTimeRecordResultInfo): Int {
        var size = value.unknownFields.size
        // Each record costs a key byte (field 1, length-delimited), a length varint and its body:
        // two records of 5 bytes add 2 × (1 + 1 + 5) = 14 bytes. This must match what encode
        // writes.
        size += TimeRecordResultInfo.ADAPTER.asRepeated().encodedSizeWithTag(1, value.info)
        return size
      }

      override fun encode(writer: ProtoWriter, value: NotifiTimeRecordResultInfo) {
        TimeRecordResultInfo.ADAPTER.asRepeated().encodeWithTag(writer, 1, value.info)
        writer.writeBytes(value.unknownFields)
      }

      // The reverse writer fills its buffer from the end, so unknown fields are written first here
      // in order to land after the list, giving the same bytes as the forward encode.
      override fun encode(writer: ReverseProtoWriter, value: NotifiTimeRecordResultInfo) {
        writer.writeBytes(value.unknownFields)
        TimeRecordResultInfo.ADAPTER.asRepeated().encodeWithTag(writer, 1, value.info)
      }

      override fun decode(reader: ProtoReader): NotifiTimeRecordResultInfo {
        val info = mutableListOf<TimeRecordResultInfo>()
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            // Every tag-1 occurrence appends one record, so records keep their wire order.
            1 -> info.add(TimeRecordResultInfo.ADAPTER.decode(reader))
            else -> reader.readUnknownField(tag)
          }
        }
        return NotifiTimeRecordResultInfo(info = info, unknownFields = unknownFields)
      }

      // Redaction runs inside each record, and unknown fields are dropped because they carry no
      // schema to redact by.
      override fun redact(value: NotifiTimeRecordResultInfo): NotifiTimeRecordResultInfo = value.copy(
        info = value.info.redactElements(TimeRecordResultInfo.ADAPTER),
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
