/*
 * Defines a proto3 message with one unsigned 32-bit field, the self timer under tag 1, together
 * with the Wire adapter that converts it to and from bytes. The companion ADAPTER does all of the
 * byte work. Decode reads tags into a local variable and then builds an immutable instance. Encode
 * and encodedSize leave the field out when it is zero, so a default message serialises to just its
 * unknown bytes. Builder, newBuilder and copy carry both the timer and any unrecognised bytes, and
 * equals and hashCode compare both.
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

class SubmodeOptions(
  @field:WireField(
    tag = 1,
    adapter = "com.squareup.wire.ProtoAdapter#UINT32",
    schemaIndex = 0,
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "selfTimer"
  )
  @JvmField
  val self_timer: Int = 0,
  unknownFields: ByteString = ByteString.EMPTY
) : Message<SubmodeOptions, SubmodeOptions.Builder>(ADAPTER, unknownFields) {
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.selfTimer = self_timer
    builder.addUnknownFields(unknownFields)
    return builder
  }

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is SubmodeOptions) return false
    return unknownFields == other.unknownFields && self_timer == other.self_timer
  }

  override fun hashCode(): Int {
    // The hash is cached in the base-class slot, and 0 there means it has not been computed yet. A
    // message whose hash really works out to 0 is therefore recomputed on every call.
    var result = super.hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + self_timer.hashCode()
      super.hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    result += "self_timer=$self_timer"
    return result.joinToString(prefix = "SubmodeOptions{", separator = ", ", postfix = "}")
  }

  fun copy(self_timer: Int = this.self_timer, unknownFields: ByteString = this.unknownFields): SubmodeOptions =
    SubmodeOptions(self_timer, unknownFields)

  class Builder : Message.Builder<SubmodeOptions, Builder>() {
    @JvmField
    var selfTimer: Int = 0

    override fun build(): SubmodeOptions = SubmodeOptions(
      self_timer = selfTimer,
      unknownFields = buildUnknownFields()
    )
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<SubmodeOptions> = object : ProtoAdapter<SubmodeOptions>(
      FieldEncoding.LENGTH_DELIMITED, 
      SubmodeOptions::class, 
      "type.googleapis.com/insta360.messages.SubmodeOptions", 
      Syntax.PROTO_3, 
      null, 
      "submode_options.proto"
    ) {
      override fun encodedSize(value: SubmodeOptions): Int {
        var size = value.unknownFields.size
        // Under the proto3 identity rule, a zero timer is never written. For self_timer = 5 the
        // field costs one tag byte plus one varint byte, which is 2 bytes. For 300 the varint
        // needs two bytes, which gives 3.
        if (value.self_timer != 0) {
          size += ProtoAdapter.UINT32.encodedSizeWithTag(1, value.self_timer)
        }
        return size
      }

      override fun encode(writer: ProtoWriter, value: SubmodeOptions) {
        if (value.self_timer != 0) {
          ProtoAdapter.UINT32.encodeWithTag(writer, 1, value.self_timer)
        }
        writer.writeBytes(value.unknownFields)
      }

      override fun encode(writer: ReverseProtoWriter, value: SubmodeOptions) {
        // Unknown bytes are handed over first because the reverse writer places them last in the
        // output, which matches the forward encode.
        writer.writeBytes(value.unknownFields)
        if (value.self_timer != 0) {
          ProtoAdapter.UINT32.encodeWithTag(writer, 1, value.self_timer)
        }
      }

      override fun decode(reader: ProtoReader): SubmodeOptions {
        var selfTimer = 0
        val token = reader.beginMessage()
        while (true) {
          when (val tag = reader.nextTag()) {
            -1 -> break
            // If tag 1 appears more than once, the last value wins. The Int holds the raw 32 bits,
            // so values above Int.MAX_VALUE appear negative. Any other tag is kept as raw bytes so
            // that re-encoding does not lose it.
            1 -> selfTimer = ProtoAdapter.UINT32.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return SubmodeOptions(
          self_timer = selfTimer,
          unknownFields = reader.endMessageAndGetUnknownFields(token)
        )
      }

      // No field is marked as redacted, so redaction keeps the timer and drops only the unknown
      // bytes.
      override fun redact(options: SubmodeOptions): SubmodeOptions = 
        options.copy(
          unknownFields = ByteString.EMPTY
        )
    }

    private const val serialVersionUID: Long = 0L
  }
}
