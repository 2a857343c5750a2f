/*
 * Models a proto3 message with one enum field, status, at tag 1, and converts it to and from
 * protobuf bytes through the ADAPTER in its companion object. Decoding builds an instance from a
 * ProtoReader. Encoding writes it back through either a forward ProtoWriter or a
 * ReverseProtoWriter, and both skip status when it equals INTERVAL_REC_STATUS_NULL, so a default
 * message encodes to its unknown fields alone. Bytes the decoder does not recognise travel in
 * unknownFields, are written back out unchanged, and also take part in equals and hashCode.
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

class IntervalRecStatus(
  @field:WireField(
    adapter = "insta360.messages.IntervalRecStatusType#ADAPTER",
    schemaIndex = 0,
    tag = 1,
    label = WireField.Label.OMIT_IDENTITY
  )
  var status: IntervalRecStatusType = IntervalRecStatusType.INTERVAL_REC_STATUS_NULL,
  unknownFields: ByteString = ByteString.EMPTY
) : Message<IntervalRecStatus, IntervalRecStatus.Builder>(ADAPTER, unknownFields) {
  /**
   * Copies status and any retained unknown bytes into a fresh Builder, so calling build() on an
   * unchanged builder yields a message equal to this one.
   */
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.status = status
    builder.addUnknownFields(unknownFields)
    return builder
  }

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is IntervalRecStatus) return false
    // Unknown bytes count toward equality, so two messages with the same status but different
    // retained unknown fields are not equal.
    if (unknownFields != other.unknownFields) return false
    return status == other.status
  }

  override fun hashCode(): Int {
    // The fields are mutable, so the hash is recomputed on every call.
    var result = 0
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + status.hashCode()
      hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    // Only status is printed, and unknownFields never appear in the string, even when they are
    // non-empty.
    result += """status=$status"""
    return result.joinToString(prefix = "IntervalRecStatus{", separator = ", ", postfix = "}")
  }

  fun copy(status: IntervalRecStatusType = this.status, unknownFields: ByteString =
      this.unknownFields): IntervalRecStatus = IntervalRecStatus(status, unknownFields)

  class Builder : Message.Builder<IntervalRecStatus, Builder>() {
    @JvmField
    var status: IntervalRecStatusType = IntervalRecStatusType.INTERVAL_REC_STATUS_NULL
    // buildUnknownFields() hands over whatever unknown bytes were added to this builder, such as
    // those copied in by newBuilder.
    override fun build(): IntervalRecStatus = IntervalRecStatus(status, buildUnknownFields())
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<IntervalRecStatus> = object : ProtoAdapter<IntervalRecStatus>(
      FieldEncoding.LENGTH_DELIMITED, 
      IntervalRecStatus::class, 
      "type.googleapis.com/insta360.messages.IntervalRecStatus", 
      Syntax.PROTO_3, 
      null, 
      "interval_rec_info.proto"
    ) {
      override fun encodedSize(value: IntervalRecStatus): Int {
        var size = value.unknownFields.size
        // Tag 1 is counted only for a non-default status, which matches both encode methods; for a
        // default message the size is just the unknown-field byte count, for example 0 for an
        // empty one.
        if (value.status != IntervalRecStatusType.INTERVAL_REC_STATUS_NULL) size +=
            IntervalRecStatusType.ADAPTER.encodedSizeWithTag(1, value.status)
        return size
      }

      // The reverse writer takes unknown fields first, then the fields from last tag to first.
      override fun encode(writer: ReverseProtoWriter, value: IntervalRecStatus) {
        writer.writeBytes(value.unknownFields)
        if (value.status != IntervalRecStatusType.INTERVAL_REC_STATUS_NULL)
            IntervalRecStatusType.ADAPTER.encodeWithTag(writer, 1, value.status)
      }

      override fun encode(writer: ProtoWriter, value: IntervalRecStatus) {
        if (value.status != IntervalRecStatusType.INTERVAL_REC_STATUS_NULL)
            IntervalRecStatusType.ADAPTER.encodeWithTag(writer, 1, value.status)
        writer.writeBytes(value.unknownFields)
      }

      override fun decode(reader: ProtoReader): IntervalRecStatus {
        var status: IntervalRecStatusType = IntervalRecStatusType.INTERVAL_REC_STATUS_NULL
        val unknownFields = reader.beginMessage()
        while (true) {
          val tag = reader.nextTag()
          if (tag == -1) break
          when (tag) {
            1 -> try {
              status = IntervalRecStatusType.ADAPTER.decode(reader)
            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              // An enum number with no matching constant leaves status at its default and keeps
              // the raw value as a varint unknown field under tag 1; for example, 99 becomes
              // unknown bytes that the encoders later write back verbatim.
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            else -> reader.readUnknownField(tag)
          }
        }
        return IntervalRecStatus(
          status = status,
          unknownFields = reader.endMessageAndGetUnknownFields(unknownFields)
        )
      }

      // Keeps status and swaps only the unknown fields for ByteString.EMPTY.
      override fun redact(value: IntervalRecStatus): IntervalRecStatus = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
