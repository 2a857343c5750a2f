/*
 * Defines the proto3 message that asks to stop a capture, together with its Wire builder and
 * adapter. It holds optional extra metadata, a capture mode and a trigger source. The constructor,
 * newBuilder, copy and Builder.build all pass the same three fields plus the unknown bytes, so a
 * message turned into a builder and back is equal to the original. The adapter skips any field at
 * its default (null metadata or either UNKNOWN enum constant) when sizing and writing. Decoding
 * starts from those same defaults, so an omitted field reads back as its default. Enum numbers
 * with no local constant are kept as unknown fields.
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
 * The tags 1 to 3 declared here must match the numbers used in the adapter's encode and decode
 * branches below.
 */
public class StopCapture(
  @field:WireField(
    tag = 1,
    adapter = "insta360.messages.ExtraMetadata#ADAPTER",
    jsonName = "extraMetadata",
    schemaIndex = 0,
    label = WireField.Label.OMIT_IDENTITY
  )
  public val extra_metadata: ExtraMetadata? = null,
  @field:WireField(
    tag = 2,
    adapter = "insta360.messages.CaptureMode#ADAPTER",
    schemaIndex = 1,
    label = WireField.Label.OMIT_IDENTITY
  )
  public val mode: CaptureMode = CaptureMode.Capture_MODE_UNKNOWN,
  @field:WireField(
    tag = 3,
    adapter = "insta360.messages.TriggerSource#ADAPTER",
    jsonName = "triggerSource",
    schemaIndex = 2,
    label = WireField.Label.OMIT_IDENTITY
  )
  public val trigger_source: TriggerSource = TriggerSource.TRIGGER_SOURCE_UNKNOWN,
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<StopCapture, StopCapture.Builder>(ADAPTER, unknownFields) {
  public override fun newBuilder(): Builder {
    val builder = Builder()
    builder.extra_metadata = extra_metadata
    builder.mode = mode
    builder.trigger_source = trigger_source
    builder.addUnknownFields(unknownFields)
    return builder
  }

  public override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is StopCapture) return false
    if (unknownFields != other.unknownFields) return false
    if (extra_metadata != other.extra_metadata) return false
    if (mode != other.mode) return false
    if (trigger_source != other.trigger_source) return false
    return true
  }

  /**
   * The hash is cached in the base class field, where 0 means not yet computed, so a message whose
   * hash really is 0 is recomputed on every call. With no metadata, the unknown-bytes hash is
   * multiplied by 37 and 0 is added; then each enum hash is mixed in the same way.
   */
  public override fun hashCode(): Int {
    var result = super.hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + (extra_metadata?.hashCode() ?: 0)
      result = result * 37 + mode.hashCode()
      result = result * 37 + trigger_source.hashCode()
      super.hashCode = result
    }
    return result
  }

  /**
   * Null metadata is left out, but both enums are always printed, even at their UNKNOWN default.
   */
  public override fun toString(): String {
    val result = mutableListOf<String>()
    if (extra_metadata != null) result += """extra_metadata=$extra_metadata"""
    result += """mode=$mode"""
    result += """trigger_source=$trigger_source"""
    return result.joinToString(prefix = "StopCapture{", separator = ", ", postfix = "}")
  }

  public fun copy(
    extra_metadata: ExtraMetadata? = this.extra_metadata,
    mode: CaptureMode = this.mode,
    trigger_source: TriggerSource = this.trigger_source,
    unknownFields: ByteString = this.unknownFields,
  ): StopCapture = StopCapture(extra_metadata, mode, trigger_source, unknownFields)

  public class Builder : Message.Builder<StopCapture, Builder>() {
    @JvmField
    public var extra_metadata: ExtraMetadata? = null

    @JvmField
    public var mode: CaptureMode = CaptureMode.Capture_MODE_UNKNOWN

    @JvmField
    public var trigger_source: TriggerSource = TriggerSource.TRIGGER_SOURCE_UNKNOWN

    public override fun build(): StopCapture = StopCapture(
      extra_metadata = extra_metadata,
      mode = mode,
      trigger_source = trigger_source,
      unknownFields = buildUnknownFields()
    )
  }

  public companion object {
    @JvmField
    public val ADAPTER: ProtoAdapter<StopCapture> = object : ProtoAdapter<StopCapture>(
      FieldEncoding.LENGTH_DELIMITED, 
      StopCapture::class, 
      "type.googleapis.com/insta360.messages.StopCapture", 
      Syntax.PROTO_3, 
      null, 
      "commands/stop_capture.proto"
    ) {
      // This must agree byte for byte with encode, because the writer uses this size as the length
      // prefix when the message is nested inside another.
      public override fun encodedSize(`value`: StopCapture): Int {
        var size = value.unknownFields.size
        // Fields holding their proto3 default value are not written.
        if (value.extra_metadata != null) size += ExtraMetadata.ADAPTER.encodedSizeWithTag(1,
            value.extra_metadata)
        if (value.mode != CaptureMode.Capture_MODE_UNKNOWN) size +=
            CaptureMode.ADAPTER.encodedSizeWithTag(2, value.mode)
        if (value.trigger_source != TriggerSource.TRIGGER_SOURCE_UNKNOWN) size +=
            TriggerSource.ADAPTER.encodedSizeWithTag(3, value.trigger_source)
        return size
      }

      public override fun encode(writer: ProtoWriter, `value`: StopCapture) {
        if (value.extra_metadata != null) ExtraMetadata.ADAPTER.encodeWithTag(writer, 1,
            value.extra_metadata)
        if (value.mode != CaptureMode.Capture_MODE_UNKNOWN) CaptureMode.ADAPTER.encodeWithTag(writer,
            2, value.mode)
        if (value.trigger_source != TriggerSource.TRIGGER_SOURCE_UNKNOWN)
            TriggerSource.ADAPTER.encodeWithTag(writer, 3, value.trigger_source)
        writer.writeBytes(value.unknownFields)
      }

      public override fun encode(writer: ReverseProtoWriter, `value`: StopCapture) {
        // The reverse writer fills its buffer from the end, so fields go in the opposite order to
        // the forward encode: unknown bytes first and tag 1 last. The final byte order is the same
        // in both overloads.
        writer.writeBytes(value.unknownFields)
        if (value.trigger_source != TriggerSource.TRIGGER_SOURCE_UNKNOWN)
            TriggerSource.ADAPTER.encodeWithTag(writer, 3, value.trigger_source)
        if (value.mode != CaptureMode.Capture_MODE_UNKNOWN) CaptureMode.ADAPTER.encodeWithTag(writer,
            2, value.mode)
        if (value.extra_metadata != null) ExtraMetadata.ADAPTER.encodeWithTag(writer, 1,
            value.extra_metadata)
      }

      // The locals start at the proto3 defaults, so absent fields match what encode skips. If a
      // tag repeats, the later value replaces the earlier one.
      public override fun decode(reader: ProtoReader): StopCapture {
        var extra_metadata: ExtraMetadata? = null
        var mode: CaptureMode = CaptureMode.Capture_MODE_UNKNOWN
        var trigger_source: TriggerSource = TriggerSource.TRIGGER_SOURCE_UNKNOWN
        val unknownFields = reader.beginMessage()
        while (true) {
          val tag = reader.nextTag()
          when (tag) {
            -1 -> break
            1 -> extra_metadata = ExtraMetadata.ADAPTER.decode(reader)
            // A number with no matching CaptureMode constant leaves mode at its default and is
            // stored as a varint unknown field, so re-encoding still emits it. For example, tag 2
            // carrying an unlisted number decodes with mode UNKNOWN, and that number is written
            // back after the known fields.
            2 -> try {
              mode = CaptureMode.ADAPTER.decode(reader)
            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              reader.addUnknownField(tag, FieldEncoding.VARINT,
                  e.value.toLong())
            }
            // Unmatched trigger-source numbers are handled the same way as for mode: the default
            // is kept and the raw number is preserved.
            3 -> try {
              trigger_source = TriggerSource.ADAPTER.decode(reader)
            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              reader.addUnknownField(tag, FieldEncoding.VARINT,
                  e.value.toLong())
            }
            else -> reader.readUnknownField(tag)
          }
        }
        return StopCapture(
          extra_metadata = extra_metadata,
          mode = mode,
          trigger_source = trigger_source,
          unknownFields = reader.endMessageAndGetUnknownFields(unknownFields)
        )
      }

      // The metadata is redacted by its own adapter rather than dropped. Both enums are kept as
      // they are, and the unknown bytes are cleared.
      public override fun redact(`value`: StopCapture): StopCapture = value.copy(
        extra_metadata = value.extra_metadata?.let(ExtraMetadata.ADAPTER::redact),
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
