/*
 * Carries a single AudioActivityState, vad_state, as a proto3 message and moves it to and from
 * protobuf bytes through the companion ADAPTER. The field is OMIT_IDENTITY: AUDIOACTIVITY_UNKOWN
 * is the default, it is never written, and decode falls back to it when tag 1 is absent. Enum
 * numbers that AudioActivityState does not list are kept as unknown fields, so re-encoding
 * reproduces them. Builder, newBuilder and copy call the value state, while the message property
 * and its JSON name are vad_state and vadState.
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

class NotificationAudioActivityStatus(
  @field:WireField(
    tag = 1,
    adapter = "insta360.messages.AudioActivityState#ADAPTER",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "vadState",
    schemaIndex = 0
  )
  @JvmField
  val vad_state: AudioActivityState = AudioActivityState.AUDIOACTIVITY_UNKOWN,
  unknownFields: ByteString = ByteString.EMPTY
) : Message<NotificationAudioActivityStatus, NotificationAudioActivityStatus.Builder>(ADAPTER, unknownFields) {
  override fun newBuilder(): Builder {
    val builder = Builder()
    // The builder property is named state. It takes vad_state here so that build() restores the
    // same value.
    builder.state = vad_state
    builder.addUnknownFields(unknownFields)
    return builder
  }

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is NotificationAudioActivityStatus) return false
    if (unknownFields != other.unknownFields) return false
    // Unknown fields take part in equality, so two messages with the same vad_state differ if only
    // one of them carried unrecognised tags.
    if (vad_state != other.vad_state) return false
    return true
  }

  override fun hashCode(): Int {
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + vad_state.hashCode()
      hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    // Printed even at the default, unlike fields that are skipped on the wire.
    result += """vad_state=$vad_state"""
    return result.joinToString(prefix = "NotificationAudioActivityStatus{", separator = ", ",
        postfix = "}")
  }

  /**
   * The parameter is named state, so a named-argument call has to read copy(state = ...).
   */
  fun copy(state: AudioActivityState = vad_state, unknownFields: ByteString = this.unknownFields):
      NotificationAudioActivityStatus = NotificationAudioActivityStatus(state,
      unknownFields)

  class Builder : Message.Builder<NotificationAudioActivityStatus, Builder>() {
    @JvmField
    var state: AudioActivityState = AudioActivityState.AUDIOACTIVITY_UNKOWN

    override fun build(): NotificationAudioActivityStatus = NotificationAudioActivityStatus(
      vad_state = state,
      unknownFields = buildUnknownFields()
    )
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<NotificationAudioActivityStatus> = object :
        ProtoAdapter<NotificationAudioActivityStatus>(
      FieldEncoding.LENGTH_DELIMITED, 
      NotificationAudioActivityStatus::class, 
      "type.googleapis.com/insta360.messages.NotificationAudioActivityStatus", 
      Syntax.PROTO_3, 
      null, 
      "ai_feature.proto"
    ) {
      override fun encodedSize(value: NotificationAudioActivityStatus): Int {
        var size = value.unknownFields.size
        // The default costs no bytes. Any other value costs one key byte (field 1, varint) plus
        // the varint of its number, so a value numbered 2 adds 2 bytes.
        if (value.vad_state != AudioActivityState.AUDIOACTIVITY_UNKOWN) size +=
            AudioActivityState.ADAPTER.encodedSizeWithTag(1, value.vad_state)
        return size
      }

      override fun encode(writer: ProtoWriter, value: NotificationAudioActivityStatus) {
        if (value.vad_state != AudioActivityState.AUDIOACTIVITY_UNKOWN)
            AudioActivityState.ADAPTER.encodeWithTag(writer, 1, value.vad_state)
        writer.writeBytes(value.unknownFields)
      }

      override fun encode(writer: ReverseProtoWriter, value: NotificationAudioActivityStatus) {
        // The reverse writer builds output back to front, so unknown fields go first here and end
        // up after field 1, as in the forward encode.
        writer.writeBytes(value.unknownFields)
        if (value.vad_state != AudioActivityState.AUDIOACTIVITY_UNKOWN)
            AudioActivityState.ADAPTER.encodeWithTag(writer, 1, value.vad_state)
      }

      override fun decode(reader: ProtoReader): NotificationAudioActivityStatus {
        var vad_state: AudioActivityState = AudioActivityState.AUDIOACTIVITY_UNKOWN
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            // A number missing from AudioActivityState, say 99, throws
            // EnumConstantNotFoundException. vad_state then stays AUDIOACTIVITY_UNKOWN and 99 is
            // saved as a tag-1 varint unknown field, so a later encode writes it back unchanged.
            1 -> try {
              vad_state = AudioActivityState.ADAPTER.decode(reader)
            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            else -> reader.readUnknownField(tag)
          }
        }
        return NotificationAudioActivityStatus(vad_state = vad_state, unknownFields = unknownFields)
      }

      // Only unknown fields are cleared; vad_state is kept as it is.
      override fun redact(value: NotificationAudioActivityStatus): NotificationAudioActivityStatus = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
