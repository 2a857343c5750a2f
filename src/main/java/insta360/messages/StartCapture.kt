/*
 * Defines a proto3 message with two enum fields, a capture mode under tag 1 and a trigger source
 * under tag 2, along with a companion adapter that converts it to and from protobuf bytes.
 * Instances are immutable. Changes go through copy() or through newBuilder() followed by
 * Builder.build(), and both routes carry the preserved unknown-field bytes along. The adapter
 * leaves out either field while it holds its UNKNOWN constant, and decode starts from those same
 * constants, so on the wire a default value and a missing field look identical.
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
 * OMIT_IDENTITY on both fields means a value equal to its UNKNOWN constant is never written.
 * unknownFields holds the bytes of tags this class does not model.
 */
class StartCapture(
    @field:WireField(
      adapter = "insta360.messages.CaptureMode#ADAPTER",
      label = WireField.Label.OMIT_IDENTITY,
      schemaIndex = 0,
      tag = 1
    )
    @JvmField
    val mode: CaptureMode = CaptureMode.Capture_MODE_UNKNOWN,
    @field:WireField(
      adapter = "insta360.messages.TriggerSource#ADAPTER",
      jsonName = "triggerSource",
      label = WireField.Label.OMIT_IDENTITY,
      schemaIndex = 1,
      tag = 2
    )
    @JvmField
    val trigger_source: TriggerSource = TriggerSource.TRIGGER_SOURCE_UNKNOWN,
    unknownFields: ByteString = ByteString.EMPTY
) : Message<StartCapture, StartCapture.Builder>(ADAPTER, unknownFields) {
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.mode = mode
    builder.triggerSource = trigger_source
    builder.addUnknownFields(unknownFields)
    return builder
  }

  /**
   * Preserved unknown bytes count toward equality, so two messages with the same mode and source
   * but different extra bytes compare unequal.
   */
  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is StartCapture) return false
    if (unknownFields != other.unknownFields) return false
    if (mode != other.mode) return false
    if (trigger_source != other.trigger_source) return false
    return true
  }

  /**
   * The result is cached in the base class's hashCode field, where 0 means not yet computed, so a
   * combined hash that happens to be 0 is recomputed on every call. Each field is folded in with
   * multiplier 37. For example, hashes 5, 2 and 3 give (5*37+2)*37+3 = 6922.
   */
  override fun hashCode(): Int {
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + mode.hashCode()
      result = result * 37 + trigger_source.hashCode()
      hashCode = result
    }
    return result
  }

  /**
   * Preserved unknown bytes are left out of the text.
   */
  override fun toString(): String {
    val result = mutableListOf<String>()
    result += """mode=$mode"""
    result += """trigger_source=$trigger_source"""
    return result.joinToString(prefix = "StartCapture{", separator = ", ", postfix = "}")
  }

  fun copy(
    mode: CaptureMode = this.mode,
    trigger_source: TriggerSource = this.trigger_source,
    unknownFields: ByteString = this.unknownFields
  ): StartCapture = StartCapture(mode, trigger_source, unknownFields)

  class Builder : Message.Builder<StartCapture, Builder>() {
    @JvmField
    var mode: CaptureMode = CaptureMode.Capture_MODE_UNKNOWN

    @JvmField
    var triggerSource: TriggerSource = TriggerSource.TRIGGER_SOURCE_UNKNOWN

    // buildUnknownFields() turns whatever was passed to addUnknownFields into the new message's
    // unknownFields.
    override fun build(): StartCapture = StartCapture(
        mode = mode,
        trigger_source = triggerSource,
        unknownFields = buildUnknownFields()
    )
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<StartCapture> = object : ProtoAdapter<StartCapture>(
      FieldEncoding.LENGTH_DELIMITED, 
      StartCapture::class, 
      "type.googleapis.com/insta360.messages.StartCapture", 
      Syntax.PROTO_3, 
      null, 
      "commands/start_capture.proto"
    ) {
      // This must match both encode methods byte for byte, so it skips the same default values. An
      // enum number below 128 costs two bytes, one key byte and one varint byte.
      override fun encodedSize(value: StartCapture): Int {
        var size = value.unknownFields.size
        if (value.mode != CaptureMode.Capture_MODE_UNKNOWN) size += CaptureMode.ADAPTER.encodedSizeWithTag(1, value.mode)
        if (value.trigger_source != TriggerSource.TRIGGER_SOURCE_UNKNOWN) size += TriggerSource.ADAPTER.encodedSizeWithTag(2, value.trigger_source)
        return size
      }

      // ReverseProtoWriter fills its buffer from the end. Writing the unknown bytes first, then
      // tag 2, then tag 1 therefore yields the same tag 1, tag 2, unknown order as the forward
      // encode.
      override fun encode(writer: ReverseProtoWriter, value: StartCapture) {
        writer.writeBytes(value.unknownFields)
        if (value.trigger_source != TriggerSource.TRIGGER_SOURCE_UNKNOWN) TriggerSource.ADAPTER.encodeWithTag(writer, 2, value.trigger_source)
        if (value.mode != CaptureMode.Capture_MODE_UNKNOWN) CaptureMode.ADAPTER.encodeWithTag(writer, 1, value.mode)
      }

      override fun encode(writer: ProtoWriter, value: StartCapture) {
        if (value.mode != CaptureMode.Capture_MODE_UNKNOWN) CaptureMode.ADAPTER.encodeWithTag(writer, 1, value.mode)
        if (value.trigger_source != TriggerSource.TRIGGER_SOURCE_UNKNOWN) TriggerSource.ADAPTER.encodeWithTag(writer, 2, value.trigger_source)
        writer.writeBytes(value.unknownFields)
      }

      // Starting from the UNKNOWN constants means any absent tag decodes as its default. nextTag()
      // returns -1 once this message's bytes are used up.
      override fun decode(reader: ProtoReader): StartCapture {
        var mode: CaptureMode = CaptureMode.Capture_MODE_UNKNOWN
        var triggerSource: TriggerSource = TriggerSource.TRIGGER_SOURCE_UNKNOWN
        val unknownFields = reader.beginMessage()
        while (true) {
          val tag = reader.nextTag()
          if (tag == -1) break
          // Any tag other than 1 or 2 is read and kept as an unknown field.
          when (tag) {
            // An enum number with no matching constant does not fail the decode. It is kept as a
            // varint unknown field under its own tag, so re-encoding passes it through unchanged,
            // while the field itself stays at its default.
            1 -> try {
              mode = CaptureMode.ADAPTER.decode(reader)
            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            2 -> try {
              triggerSource = TriggerSource.ADAPTER.decode(reader)
            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            else -> reader.readUnknownField(tag)
          }
        }
        return StartCapture(
          mode = mode,
          trigger_source = triggerSource,
          unknownFields = reader.endMessageAndGetUnknownFields(unknownFields)
        )
      }

      // Only the preserved unknown bytes are dropped. Mode and trigger source are kept as they
      // are.
      override fun redact(value: StartCapture): StartCapture = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    /**
     * Fixes the Java serialization version id so the serialized form stays compatible across
     * builds.
     */
    private const val serialVersionUID: Long = 0L
  }
}
