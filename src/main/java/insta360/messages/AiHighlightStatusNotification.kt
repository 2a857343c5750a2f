/*
 * Proto3 message with one boolean flag, idle_analyze_switch_on, plus a Wire adapter that sizes,
 * writes and reads it. The flag is written only when true, so a false notification with no unknown
 * fields encodes to zero bytes and decodes back to false. newBuilder, copy and Builder.build move
 * the flag and the unknown-field bytes between the immutable message and its mutable builder.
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
 * unknownFields keeps any tag other than 1 met during decode, so it is written back unchanged on
 * encode.
 */
public class AiHighlightStatusNotification(
  @field:WireField(
    tag = 1,
    adapter = "com.squareup.wire.ProtoAdapter#BOOL",
    schemaIndex = 0,
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "idleAnalyzeSwitchOn",
  )
  public val idle_analyze_switch_on: Boolean = false,
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<AiHighlightStatusNotification, AiHighlightStatusNotification.Builder>(ADAPTER,
    unknownFields) {
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.idleAnalyzeSwitchOn = idle_analyze_switch_on
    builder.addUnknownFields(unknownFields)
    return builder
  }

  /**
   * Unknown-field bytes count toward equality, so two messages with the same flag but different
   * retained extra tags are not equal.
   */
  override fun equals(other: Any?): Boolean {
    if (other === this) {
      return true
    }
    if (other !is AiHighlightStatusNotification) {
      return false
    }
    if (unknownFields != other.unknownFields) {
      return false
    }
    if (idle_analyze_switch_on != other.idle_analyze_switch_on) {
      return false
    }
    return true
  }

  /**
   * Cached in the superclass field, where 0 means not yet computed, so a result of 0 is recomputed
   * on each call.
   */
  override fun hashCode(): Int {
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + idle_analyze_switch_on.hashCode()
      hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    result += """idle_analyze_switch_on=$idle_analyze_switch_on"""
    return result.joinToString(prefix = "AiHighlightStatusNotification{", separator = ", ", postfix
        = "}")
  }

  public fun copy(idle_analyze_switch_on: Boolean = this.idle_analyze_switch_on, unknownFields:
      ByteString = this.unknownFields): AiHighlightStatusNotification =
      AiHighlightStatusNotification(idle_analyze_switch_on, unknownFields)

  public class Builder : Message.Builder<AiHighlightStatusNotification, Builder>() {
    @JvmField
    public var idleAnalyzeSwitchOn: Boolean = false

    override fun build(): AiHighlightStatusNotification = AiHighlightStatusNotification(
      idle_analyze_switch_on = idleAnalyzeSwitchOn,
      unknownFields = buildUnknownFields()
    )
  }

  public companion object {
    @JvmField
    public val ADAPTER: ProtoAdapter<AiHighlightStatusNotification> = object :
        ProtoAdapter<AiHighlightStatusNotification>(
      FieldEncoding.LENGTH_DELIMITED, 
      AiHighlightStatusNotification::class, 
      "type.googleapis.com/insta360.messages.AiHighlightStatusNotification", 
      Syntax.PROTO_3, 
      null, 
      "notifications/ai_highlight_status.proto"
    ) {
      // A true flag costs 2 bytes, one for the tag (field 1, varint) and one for the value. A
      // false flag adds nothing beyond the unknown bytes.
      override fun encodedSize(`value`: AiHighlightStatusNotification): Int {
        var size = value.unknownFields.size
        if (value.idle_analyze_switch_on != false) size +=
            ProtoAdapter.BOOL.encodedSizeWithTag(1, value.idle_analyze_switch_on)
        return size
      }

      override fun encode(writer: ProtoWriter, `value`: AiHighlightStatusNotification) {
        if (value.idle_analyze_switch_on != false) ProtoAdapter.BOOL.encodeWithTag(writer, 1,
            value.idle_analyze_switch_on)
        writer.writeBytes(value.unknownFields)
      }

      // The reverse writer builds from the end, so the unknown bytes go in first and land after
      // field 1 in the output, as the forward encode writes them.
      override fun encode(writer: ReverseProtoWriter, `value`: AiHighlightStatusNotification) {
        writer.writeBytes(value.unknownFields)
        if (value.idle_analyze_switch_on != false) ProtoAdapter.BOOL.encodeWithTag(writer, 1,
            value.idle_analyze_switch_on)
      }

      // A missing tag 1 leaves the flag false; if tag 1 repeats, the last value wins.
      override fun decode(reader: ProtoReader): AiHighlightStatusNotification {
        var idleAnalyzeSwitchOn: Boolean = false
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> idleAnalyzeSwitchOn = ProtoAdapter.BOOL.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return AiHighlightStatusNotification(
          idle_analyze_switch_on = idleAnalyzeSwitchOn,
          unknownFields = unknownFields
        )
      }

      // Only the unknown fields are dropped; the flag is kept.
      override fun redact(`value`: AiHighlightStatusNotification): AiHighlightStatusNotification =
          value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
