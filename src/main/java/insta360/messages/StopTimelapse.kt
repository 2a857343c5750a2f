/*
 * Defines an immutable protobuf message with three fields: a TimelapseMode under tag 1, an
 * optional ExtraMetadata under tag 2 and a TriggerSource under tag 3, plus retained unknown bytes.
 * The two enum fields default to TIMELAPSE_MIXED and TRIGGER_SOURCE_UNKNOWN. Every ADAPTER path
 * treats those defaults as "not set": encodedSize and both encode overloads skip them, and decode
 * starts from them, so an omitted field reads back as its default. Enum numbers that decode cannot
 * map are stored as unknown fields instead of failing the whole message.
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

public class StopTimelapse(
  @field:WireField(
    tag = 1,
    adapter = "insta360.messages.TimelapseMode#ADAPTER",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 0,
  )
  @JvmField
  public val mode: TimelapseMode = TimelapseMode.TIMELAPSE_MIXED,
  @field:WireField(
    tag = 2,
    adapter = "insta360.messages.ExtraMetadata#ADAPTER",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "extraMetadata",
    schemaIndex = 1,
  )
  @JvmField
  public val extra_metadata: ExtraMetadata? = null,
  @field:WireField(
    tag = 3,
    adapter = "insta360.messages.TriggerSource#ADAPTER",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "triggerSource",
    schemaIndex = 2,
  )
  @JvmField
  public val trigger_source: TriggerSource = TriggerSource.TRIGGER_SOURCE_UNKNOWN,
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<StopTimelapse, StopTimelapse.Builder>(ADAPTER, unknownFields) {
  /**
   * Copies all three fields and the unknown fields into the builder, so build() on it without
   * changes gives an equal message.
   */
  public override fun newBuilder(): Builder {
    val builder = Builder()
    builder.mode = mode
    builder.extra_metadata = extra_metadata
    builder.trigger_source = trigger_source
    builder.addUnknownFields(unknownFields)
    return builder
  }

  public override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is StopTimelapse) return false
    // Unknown fields take part in equality, so messages that differ only in unrecognised bytes are
    // not equal.
    if (unknownFields != other.unknownFields) return false
    if (mode != other.mode) return false
    if (extra_metadata != other.extra_metadata) return false
    if (trigger_source != other.trigger_source) return false
    return true
  }

  /**
   * The hash is cached in the base class with 0 meaning not computed, so a hash of exactly 0 is
   * recomputed each time.
   */
  public override fun hashCode(): Int {
    var result = super.hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      // The fields are folded in declaration order, each step multiplying by 37, so changing the
      // field order changes the hash.
      result = result * 37 + mode.hashCode()
      result = result * 37 + (extra_metadata?.hashCode() ?: 0)
      result = result * 37 + trigger_source.hashCode()
      super.hashCode = result
    }
    return result
  }

  public override fun toString(): String {
    val result = mutableListOf<String>()
    // Both enum fields are always printed, even at their defaults, while extra_metadata is printed
    // only when non-null; a default message prints mode=TIMELAPSE_MIXED and
    // trigger_source=TRIGGER_SOURCE_UNKNOWN.
    result += """mode=$mode"""
    if (extra_metadata != null) result += """extra_metadata=$extra_metadata"""
    result += """trigger_source=$trigger_source"""
    return result.joinToString(prefix = "StopTimelapse{", separator = ", ", postfix = "}")
  }

  /**
   * Each parameter defaults to the current value, so copy(mode = x) changes only the mode and
   * keeps the other fields and the unknown fields.
   */
  public fun copy(
    mode: TimelapseMode = this.mode,
    extra_metadata: ExtraMetadata? = this.extra_metadata,
    trigger_source: TriggerSource = this.trigger_source,
    unknownFields: ByteString = this.unknownFields,
  ): StopTimelapse = StopTimelapse(mode, extra_metadata, trigger_source, unknownFields)

  /**
   * The builder's defaults are the same as the constructor's, so build() on a fresh builder equals
   * a message built with no arguments.
   */
  public class Builder : Message.Builder<StopTimelapse, Builder>() {
    @JvmField
    public var mode: TimelapseMode = TimelapseMode.TIMELAPSE_MIXED

    @JvmField
    public var extra_metadata: ExtraMetadata? = null

    @JvmField
    public var trigger_source: TriggerSource = TriggerSource.TRIGGER_SOURCE_UNKNOWN

    public override fun build(): StopTimelapse = StopTimelapse(
      mode = mode,
      extra_metadata = extra_metadata,
      trigger_source = trigger_source,
      unknownFields = buildUnknownFields()
    )
  }

  public companion object {
    @JvmField
    public val ADAPTER: ProtoAdapter<StopTimelapse> = object : ProtoAdapter<StopTimelapse>(
      FieldEncoding.LENGTH_DELIMITED, 
      StopTimelapse::class, 
      "type.googleapis.com/insta360.messages.StopTimelapse", 
      Syntax.PROTO_3, 
      null, 
      "commands/stop_timelapse.proto"
    ) {
      public override fun encodedSize(`value`: StopTimelapse): Int {
        var size = value.unknownFields.size
        // A field equal to its default contributes no bytes; for example, a message with every
        // field at its default and no unknown fields sizes to 0.
        if (value.mode != TimelapseMode.TIMELAPSE_MIXED) size += TimelapseMode.ADAPTER.encodedSizeWithTag(1, value.mode)
        if (value.extra_metadata != null) size += ExtraMetadata.ADAPTER.encodedSizeWithTag(2, value.extra_metadata)
        if (value.trigger_source != TriggerSource.TRIGGER_SOURCE_UNKNOWN) size +=
            TriggerSource.ADAPTER.encodedSizeWithTag(3, value.trigger_source)
        return size
      }

      public override fun encode(writer: ProtoWriter, `value`: StopTimelapse) {
        // Skipping TIMELAPSE_MIXED here must match the check in encodedSize, or the size reported
        // would differ from the bytes written.
        if (value.mode != TimelapseMode.TIMELAPSE_MIXED) TimelapseMode.ADAPTER.encodeWithTag(writer, 1,
            value.mode)
        if (value.extra_metadata != null) ExtraMetadata.ADAPTER.encodeWithTag(writer, 2, value.extra_metadata)
        if (value.trigger_source != TriggerSource.TRIGGER_SOURCE_UNKNOWN)
            TriggerSource.ADAPTER.encodeWithTag(writer, 3, value.trigger_source)
        writer.writeBytes(value.unknownFields)
      }

      public override fun encode(writer: ReverseProtoWriter, `value`: StopTimelapse) {
        // The reverse writer fills its buffer from the end, so the fields go in tag order 3, 2, 1
        // after the unknown bytes, which gives the same byte layout as the forward encode.
        writer.writeBytes(value.unknownFields)
        if (value.trigger_source != TriggerSource.TRIGGER_SOURCE_UNKNOWN)
            TriggerSource.ADAPTER.encodeWithTag(writer, 3, value.trigger_source)
        if (value.extra_metadata != null) ExtraMetadata.ADAPTER.encodeWithTag(writer, 2, value.extra_metadata)
        if (value.mode != TimelapseMode.TIMELAPSE_MIXED) TimelapseMode.ADAPTER.encodeWithTag(writer, 1,
            value.mode)
      }

      public override fun decode(reader: ProtoReader): StopTimelapse {
        // Locals start at the defaults, so a field missing from the input, because the sender
        // omitted its default, comes back as that default.
        var mode: TimelapseMode = TimelapseMode.TIMELAPSE_MIXED
        var extra_metadata: ExtraMetadata? = null
        var trigger_source: TriggerSource = TriggerSource.TRIGGER_SOURCE_UNKNOWN
        val token = reader.beginMessage()
        while (true) {
          val tag = reader.nextTag()
          // nextTag returns -1 at the end of this message's bytes; if a tag repeats, the later
          // value overwrites the earlier one.
          if (tag == -1) break
          when (tag) {
            1 -> try {
              mode = TimelapseMode.ADAPTER.decode(reader)
            } catch (e: EnumConstantNotFoundException) {
              // An unmapped enum number leaves mode unchanged and is kept as a varint unknown
              // field under tag 1, so encoding this message again still carries that number.
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            // Tag 2 is a nested message, so there is no enum check here and its adapter reads it
            // directly.
            2 -> extra_metadata = ExtraMetadata.ADAPTER.decode(reader)
            3 -> try {
              trigger_source = TriggerSource.ADAPTER.decode(reader)
            } catch (e: EnumConstantNotFoundException) {
              // The same fallback applies to trigger_source: the field keeps its default or
              // earlier value, and the raw number is kept under tag 3 in the unknown fields.
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            else -> reader.readUnknownField(tag)
          }
        }
        // Ending the message returns everything added through readUnknownField or addUnknownField,
        // including unmapped enum numbers.
        val unknownFields = reader.endMessageAndGetUnknownFields(token)
        return StopTimelapse(
          mode = mode,
          extra_metadata = extra_metadata,
          trigger_source = trigger_source,
          unknownFields = unknownFields
        )
      }

      // Redaction keeps both enum values as they are, redacts a present extra_metadata through its
      // own adapter and drops all unknown fields, including any unmapped enum numbers.
      public override fun redact(`value`: StopTimelapse): StopTimelapse = value.copy(
        extra_metadata = value.extra_metadata?.let(ExtraMetadata.ADAPTER::redact),
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
