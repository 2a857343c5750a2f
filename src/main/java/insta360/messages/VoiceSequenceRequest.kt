/*
 * Models a proto3 message with a sequence number, a list of filenames and a cancel flag, plus its
 * builder and the Wire adapter that converts it to and from bytes. Instances come from the
 * constructor, from copy, or from newBuilder followed by Builder.build, and each of these ends in
 * the primary constructor. The adapter's encodedSize, both encode overloads and decode must agree
 * that a sequence_id of 0, empty filenames and an is_cancel of false are not written. Unrecognised
 * tags are kept in unknownFields and written back out, so they survive a decode-then-encode round
 * trip.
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
import com.squareup.wire.internal.sanitize
import okio.ByteString

class VoiceSequenceRequest(
  @field:WireField(adapter="com.squareup.wire.ProtoAdapter#UINT32", label=WireField.Label.OMIT_IDENTITY, tag=1, jsonName="sequenceId", schemaIndex=0)
  @JvmField
  var sequence_id: Int = 0,
  @field:WireField(adapter="com.squareup.wire.ProtoAdapter#STRING", label=WireField.Label.REPEATED, tag=2, schemaIndex=1)
  @JvmField
  var filenames: List<String> = emptyList(),
  @field:WireField(adapter="com.squareup.wire.ProtoAdapter#BOOL", label=WireField.Label.OMIT_IDENTITY, tag=3, jsonName="isCancel", schemaIndex=2)
  @JvmField
  var is_cancel: Boolean = false,
  unknownFields: ByteString = ByteString.EMPTY
) : Message<VoiceSequenceRequest, VoiceSequenceRequest.Builder>(ADAPTER, unknownFields) {
  init {
    // Runs after the constructor stores its arguments, so filenames ends up as whatever
    // immutableCopyOf returns for the supplied list, including the mutable list that decode
    // builds.
    this.filenames = immutableCopyOf("filenames", this.filenames)
  }

  /**
   * Any argument left out keeps this instance's value, so copy(is_cancel = true) changes only the
   * flag and carries unknownFields along; redact relies on this by overriding just unknownFields.
   */
  fun copy(
    sequence_id: Int = this.sequence_id,
    filenames: List<String> = this.filenames,
    is_cancel: Boolean = this.is_cancel,
    unknownFields: ByteString = this.unknownFields
  ): VoiceSequenceRequest = VoiceSequenceRequest(sequence_id, filenames, is_cancel,
      unknownFields)

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is VoiceSequenceRequest) return false
    // Unknown fields take part in equality, so two messages with identical known fields but
    // different unrecognised bytes are not equal.
    if (unknownFields != other.unknownFields) return false
    if (sequence_id != other.sequence_id) return false
    if (filenames != other.filenames) return false
    if (is_cancel != other.is_cancel) return false
    return true
  }

  override fun hashCode(): Int {
    // The fields are mutable, so the hash is recomputed on every call.
    var result = 0
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + sequence_id.hashCode()
      result = result * 37 + filenames.hashCode()
      result = result * 37 + is_cancel.hashCode()
      hashCode = result
    }
    return result
  }

  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.sequenceId = sequence_id
    builder.filenames = filenames
    builder.isCancel = is_cancel
    builder.addUnknownFields(unknownFields)
    return builder
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    result += """sequence_id=$sequence_id"""
    // Empty filenames are left out of the text, while sequence_id and is_cancel are always
    // printed, even at 0 or false.
    if (filenames.isNotEmpty()) result += """filenames=${sanitize(filenames)}"""
    result += """is_cancel=$is_cancel"""
    return result.joinToString(prefix = "VoiceSequenceRequest{", separator = ", ", postfix = "}")
  }

  class Builder : Message.Builder<VoiceSequenceRequest, Builder>() {
    @JvmField
    var sequenceId: Int = 0

    @JvmField
    var filenames: List<String> = emptyList()

    @JvmField
    var isCancel: Boolean = false

    /**
     * Build the [VoiceSequenceRequest].
     */
    override fun build(): VoiceSequenceRequest = VoiceSequenceRequest(sequenceId, filenames, isCancel, buildUnknownFields())
  }

  companion object {
    @JvmField
    var ADAPTER: ProtoAdapter<VoiceSequenceRequest> = object : ProtoAdapter<VoiceSequenceRequest>(
      FieldEncoding.LENGTH_DELIMITED,
      VoiceSequenceRequest::class,
      "type.googleapis.com/insta360.messages.VoiceSequenceRequest",
      Syntax.PROTO_3,
      null,
      "voice_sequence.proto"
    ) {
      override fun encodedSize(`value`: VoiceSequenceRequest): Int {
        var size = value.unknownFields.size
        // Size must mirror encode exactly: a sequence_id of 5 with no filenames and is_cancel
        // false costs one key byte plus one varint byte, so 2 bytes plus any unknown bytes.
        if (value.sequence_id != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(1, value.sequence_id)
        // Each filename becomes its own tag-2 field, and an empty list adds nothing.
        size += ProtoAdapter.STRING.asRepeated().encodedSizeWithTag(2, value.filenames)
        if (value.is_cancel) size += ProtoAdapter.BOOL.encodedSizeWithTag(3, value.is_cancel)
        return size
      }

      override fun encode(writer: ProtoWriter, `value`: VoiceSequenceRequest) {
        if (value.sequence_id != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 1, value.sequence_id)
        ProtoAdapter.STRING.asRepeated().encodeWithTag(writer, 2, value.filenames)
        if (value.is_cancel) ProtoAdapter.BOOL.encodeWithTag(writer, 3, value.is_cancel)
        writer.writeBytes(value.unknownFields)
      }

      // A reverse writer prepends, so fields go from last to first and unknownFields goes first,
      // which leaves the bytes in the same order that the forward encode produces.
      override fun encode(writer: ReverseProtoWriter, `value`: VoiceSequenceRequest) {
        writer.writeBytes(value.unknownFields)
        if (value.is_cancel) ProtoAdapter.BOOL.encodeWithTag(writer, 3, value.is_cancel)
        ProtoAdapter.STRING.asRepeated().encodeWithTag(writer, 2, value.filenames)
        if (value.sequence_id != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 1, value.sequence_id)
      }

      override fun decode(reader: ProtoReader): VoiceSequenceRequest {
        var sequence_id: Int = 0
        val filenames = mutableListOf<String>()
        var is_cancel: Boolean = false
        val unknownFields = reader.beginMessage()
        // nextTag returns -1 at the end of this message; a repeated tag 1 or 3 overwrites the
        // earlier value, while each tag 2 appends, which keeps the filename order.
        while (true) {
          when (val tag = reader.nextTag()) {
            -1 -> break
            1 -> sequence_id = ProtoAdapter.UINT32.decode(reader)
            2 -> filenames.add(ProtoAdapter.STRING.decode(reader))
            3 -> is_cancel = ProtoAdapter.BOOL.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return VoiceSequenceRequest(
          sequence_id = sequence_id,
          filenames = filenames,
          is_cancel = is_cancel,
          unknownFields = reader.endMessageAndGetUnknownFields(unknownFields)
        )
      }

      // Only unknownFields are dropped; sequence_id, filenames and is_cancel are kept unchanged.
      override fun redact(`value`: VoiceSequenceRequest): VoiceSequenceRequest = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
