/*
 * Wraps one enum setting, the audio stream switch, as an immutable proto3 Wire message whose
 * companion ADAPTER does all encoding and decoding. AUDIOSTREAMCTRL_UNKOWN is the identity value:
 * it is the default, it is never written, and decode yields it when tag 1 is absent. Unrecognised
 * tags, and enum numbers that AudioStreamCtrlType does not list, are kept in unknownFields. They
 * therefore survive a decode-encode round trip.
 */
package insta360.messages

import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoAdapter.EnumConstantNotFoundException
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.WireField
import com.squareup.wire.FieldEncoding
import com.squareup.wire.ProtoReader
import com.squareup.wire.Syntax
import okio.ByteString

/**
 * 开启停止音频传输
 */
class AudioStreamCtrl(
  /**
   * 音频流开关控制类型
   */
  @field:WireField(
    tag = 1,
    adapter = "insta360.messages.AudioStreamCtrlType#ADAPTER",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 0,
  )
  @JvmField
  val enable: AudioStreamCtrlType = AudioStreamCtrlType.AUDIOSTREAMCTRL_UNKOWN,
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<AudioStreamCtrl, AudioStreamCtrl.Builder>(ADAPTER, unknownFields) {
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.enable = enable
    builder.addUnknownFields(unknownFields)
    return builder
  }

  /**
   * Equality also compares unknownFields, so a message carrying an unrecognised enum number
   * differs from a plain default one.
   */
  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is AudioStreamCtrl) return false
    if (unknownFields != other.unknownFields) return false
    if (enable != other.enable) return false
    return true
  }

  /**
   * The hash is cached in the inherited field, where 0 is read as not yet computed. The cached
   * value is then reused until the instance is discarded.
   */
  override fun hashCode(): Int {
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + enable.hashCode()
      hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    result += """enable=$enable"""
    return result.joinToString(prefix = "AudioStreamCtrl{", separator = ", ", postfix = "}")
  }

  fun copy(
    enable: AudioStreamCtrlType = this.enable,
    unknownFields: ByteString = this.unknownFields,
  ): AudioStreamCtrl = AudioStreamCtrl(enable, unknownFields)

  class Builder : Message.Builder<AudioStreamCtrl, Builder>() {
    @JvmField
    var enable: AudioStreamCtrlType = AudioStreamCtrlType.AUDIOSTREAMCTRL_UNKOWN

    override fun build(): AudioStreamCtrl {
      return AudioStreamCtrl(
        enable,
        buildUnknownFields()
      )
    }
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<AudioStreamCtrl> = object : ProtoAdapter<AudioStreamCtrl>(
      FieldEncoding.LENGTH_DELIMITED,
      AudioStreamCtrl::class,
      "type.googleapis.com/insta360.messages.AudioStreamCtrl",
      Syntax.PROTO_3,
      null,
      "ai_feature.proto"
    ) {
      // An enum field costs one tag byte plus the varint of its number, so a value numbered below
      // 128 adds 2. The default value adds 0 because it is omitted.
      override fun encodedSize(value: AudioStreamCtrl): Int {
        var size = value.unknownFields.size
        if (value.enable != AudioStreamCtrlType.AUDIOSTREAMCTRL_UNKOWN) size += AudioStreamCtrlType.ADAPTER.encodedSizeWithTag(1, value.enable)
        return size
      }

      override fun encode(writer: ProtoWriter, value: AudioStreamCtrl) {
        if (value.enable != AudioStreamCtrlType.AUDIOSTREAMCTRL_UNKOWN) AudioStreamCtrlType.ADAPTER.encodeWithTag(writer, 1, value.enable)
        writer.writeBytes(value.unknownFields)
      }

      // The reverse writer prepends, so unknown bytes go in first and the enum ends up ahead of
      // them, matching the forward encode's layout.
      override fun encode(writer: ReverseProtoWriter, value: AudioStreamCtrl) {
        writer.writeBytes(value.unknownFields)
        if (value.enable != AudioStreamCtrlType.AUDIOSTREAMCTRL_UNKOWN) AudioStreamCtrlType.ADAPTER.encodeWithTag(writer, 1, value.enable)
      }

      override fun decode(reader: ProtoReader): AudioStreamCtrl {
        var enable: AudioStreamCtrlType = AudioStreamCtrlType.AUDIOSTREAMCTRL_UNKOWN
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            // A number missing from AudioStreamCtrlType throws EnumConstantNotFoundException.
            // Rather than fail, the code stores the raw number back as a varint unknown field on
            // tag 1. enable then keeps its default or earlier value.
            1 -> try {
              enable = AudioStreamCtrlType.ADAPTER.decode(reader)
            } catch (e: EnumConstantNotFoundException) {
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            else -> reader.readUnknownField(tag)
          }
        }
        return AudioStreamCtrl(
          enable = enable,
          unknownFields = unknownFields
        )
      }

      // Only unknown fields are dropped, and enable is kept.
      override fun redact(value: AudioStreamCtrl): AudioStreamCtrl = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
