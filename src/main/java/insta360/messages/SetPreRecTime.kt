/*
 * Defines an immutable proto3 message holding one uint32 value, pre_rec_time, in field 1, plus any
 * unrecognised bytes. Because the field is marked OMIT_IDENTITY, 0 is never written: an encoded
 * default message contains only the retained unknown bytes, and a missing field decodes back to 0.
 * New values are made through Builder.build or copy, both of which call the primary constructor.
 * The companion ADAPTER sizes, writes and reads the field.
 */
package insta360.messages

import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.WireField
import com.squareup.wire.FieldEncoding
import com.squareup.wire.ProtoReader
import com.squareup.wire.Syntax
import okio.ByteString

class SetPreRecTime(
  @field:WireField(
      adapter = "com.squareup.wire.ProtoAdapter#UINT32",
      jsonName = "preRecTime",
      label = WireField.Label.OMIT_IDENTITY,
      schemaIndex = 0,
      tag = 1
  )
  @JvmField
  val pre_rec_time: Int = 0,
  unknownFields: ByteString = ByteString.EMPTY
) :
    com.squareup.wire.Message<SetPreRecTime, SetPreRecTime.Builder>(ADAPTER, unknownFields) {
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.pre_rec_time = pre_rec_time
    builder.addUnknownFields(unknownFields)
    return builder
  }

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is SetPreRecTime) return false
    if (unknownFields != other.unknownFields) return false
    if (pre_rec_time != other.pre_rec_time) return false
    return true
  }

  override fun hashCode(): Int {
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
          // The hash is computed lazily and cached. If the result is 0, it is recomputed on every
          // call.
          result = result * 37 + pre_rec_time.hashCode()
      hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    // Unlike a repeated field, this field is always printed, even at its default:
    // "SetPreRecTime{pre_rec_time=0}".
    result += """pre_rec_time=$pre_rec_time"""
    return result.joinToString(prefix = "SetPreRecTime{", separator = ", ", postfix = "}")
  }

  fun copy(
    pre_rec_time: Int = this.pre_rec_time,
    unknownFields: ByteString = this.unknownFields
  ): SetPreRecTime = SetPreRecTime(pre_rec_time, unknownFields)

  class Builder : com.squareup.wire.Message.Builder<SetPreRecTime, Builder>() {
    @JvmField
    var pre_rec_time: Int = 0

    override fun build(): SetPreRecTime = SetPreRecTime(
        pre_rec_time = pre_rec_time,
        unknownFields = buildUnknownFields()
    )

  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<SetPreRecTime> = object : ProtoAdapter<SetPreRecTime>(
        FieldEncoding.LENGTH_DELIMITED,
        SetPreRecTime::class,
        "type.googleapis.com/insta360.messages.SetPreRecTime",
        Syntax.PROTO_3,
        null,
        "commands/start_pre_rec.proto"
    ) {
      override fun encodedSize(value: SetPreRecTime): Int {
        var size = value.unknownFields.size
        // A value of 0 adds nothing to the size. A value of 30 adds 2 bytes: one for the tag
        // (field 1, varint) and one for the varint itself, because 30 is below 128.
        if (value.pre_rec_time != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(1, value.pre_rec_time)
        return size
      }

      override fun encode(writer: ProtoWriter, value: SetPreRecTime) {
        if (value.pre_rec_time != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 1, value.pre_rec_time)
        writer.writeBytes(value.unknownFields)
      }

      override fun encode(writer: ReverseProtoWriter, value: SetPreRecTime) {
        writer.writeBytes(value.unknownFields)
        // The field goes into the reverse writer after the unknown bytes, so it ends up before
        // them in the output, matching the forward encoder.
        if (value.pre_rec_time != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 1, value.pre_rec_time)
      }

      override fun decode(reader: ProtoReader): SetPreRecTime {
        // The value starts at the proto3 default, so input without tag 1 yields 0.
        var pre_rec_time = 0
        val unknownFields = reader.beginMessage()
        while (true) {
          when (val tag = reader.nextTag()) {
            -1 -> break
            // If tag 1 appears more than once, each read overwrites the last, so the final
            // occurrence wins.
            1 -> pre_rec_time = ProtoAdapter.UINT32.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return SetPreRecTime(
            pre_rec_time = pre_rec_time,
            unknownFields = reader.endMessageAndGetUnknownFields(unknownFields)
        )
      }

      // redact keeps pre_rec_time and clears only the retained unknown bytes.
      override fun redact(value: SetPreRecTime): SetPreRecTime = value.copy(
          unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
