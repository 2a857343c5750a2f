/*
 * Holds a proto3 message with four optional fields, a capture mode enum, an optional nested
 * ExtraMetadata, an unsigned self-timer count and a trigger source enum, plus any unknown bytes
 * kept from decoding. Instances are immutable, so changes go through copy() or through
 * newBuilder() and then build(). The companion ADAPTER does all the wire work. encodedSize and
 * both encode overloads must use the same skip-on-default checks, or the computed size will not
 * match the bytes written. equals, hashCode and toString cover the same four fields, and redact
 * relies on the nested message's own redaction.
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
 * Each constructor default equals the value the adapter leaves out on the wire, so
 * StartTimelapse() encodes to zero bytes.
 */
class StartTimelapse(
  mode: TimelapseMode = TimelapseMode.TIMELAPSE_MIXED,
  extra_metadata: ExtraMetadata? = null,
  selfTimer: Int = 0,
  trigger_source: TriggerSource = TriggerSource.TRIGGER_SOURCE_UNKNOWN,
  unknownFields: ByteString = ByteString.EMPTY
) : Message<StartTimelapse, StartTimelapse.StartTimelapseBuilder>(ADAPTER, unknownFields) {
  /**
   * With OMIT_IDENTITY the field is not written when it equals its default. Tag 1 is the field
   * number on the wire, and schemaIndex is its position in declaration order.
   */
  @WireField(
    adapter = "insta360.messages.TimelapseMode#ADAPTER",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 0,
    tag = 1
  )
  @JvmField
  val mode: TimelapseMode = mode

  @WireField(
    adapter = "insta360.messages.ExtraMetadata#ADAPTER",
    jsonName = "extraMetadata",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 1,
    tag = 2
  )
  @JvmField
  val extra_metadata: ExtraMetadata? = extra_metadata

  /**
   * UINT32 writes the Int as an unsigned varint under tag 3. For example, selfTimer = 3 takes one
   * key byte (3 shl 3 or wire type 0, which is 24) and one value byte, 2 bytes in all.
   */
  @WireField(
    adapter = "com.squareup.wire.ProtoAdapter#UINT32",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 2,
    tag = 3
  )
  @JvmField
  val selfTimer: Int = selfTimer

  @WireField(
    adapter = "insta360.messages.TriggerSource#ADAPTER",
    jsonName = "triggerSource",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 3,
    tag = 4
  )
  @JvmField
  val trigger_source: TriggerSource = trigger_source

  /**
   * Copies every field and the unknown bytes, so calling build() on the untouched builder gives an
   * instance equal to this one.
   */
  override fun newBuilder(): StartTimelapseBuilder {
    val builder = StartTimelapseBuilder()
    builder.mode = mode
    builder.extra_metadata = extra_metadata
    builder.selfTimer = selfTimer
    builder.trigger_source = trigger_source
    builder.addUnknownFields(unknownFields)
    return builder
  }

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is StartTimelapse) return false
    // Unknown bytes count toward equality, so two messages with the same four fields but different
    // unrecognised data are not equal.
    if (unknownFields != other.unknownFields) return false
    return mode == other.mode
        && extra_metadata == other.extra_metadata
        && selfTimer == other.selfTimer
        && trigger_source == other.trigger_source
  }

  override fun hashCode(): Int {
    // hashCode is the cache field inherited from Message, where 0 means not yet computed. A result
    // that happens to be 0 is therefore recomputed on every call.
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + mode.hashCode()
      result = result * 37 + (extra_metadata?.hashCode() ?: 0)
      result = result * 37 + selfTimer.hashCode()
      result = result * 37 + trigger_source.hashCode()
      hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    result += """mode=$mode"""
    // Only extra_metadata is left out when absent. The other three always print, even at their
    // defaults, and unknown bytes are never shown.
    if (extra_metadata != null) result += """extra_metadata=$extra_metadata"""
    result += """selfTimer=$selfTimer"""
    result += """trigger_source=$trigger_source"""
    return result.joinToString(", ", prefix = "StartTimelapse{", postfix = "}")
  }

  /**
   * Any argument left out keeps this instance's value, and that includes unknownFields.
   */
  fun copy(
    mode: TimelapseMode = this.mode,
    extra_metadata: ExtraMetadata? = this.extra_metadata,
    selfTimer: Int = this.selfTimer,
    trigger_source: TriggerSource = this.trigger_source,
    unknownFields: ByteString = this.unknownFields
  ): StartTimelapse = StartTimelapse(mode, extra_metadata, selfTimer, trigger_source, unknownFields)

  /**
   * The builder's defaults match the constructor's defaults. build() passes the fields by position
   * in constructor order, which differs from the order they are declared here.
   */
  class StartTimelapseBuilder : Message.Builder<StartTimelapse, StartTimelapseBuilder>() {
    @JvmField
    var extra_metadata: ExtraMetadata? = null

    @JvmField
    var selfTimer: Int = 0

    @JvmField
    var mode: TimelapseMode = TimelapseMode.TIMELAPSE_MIXED

    @JvmField
    var trigger_source: TriggerSource = TriggerSource.TRIGGER_SOURCE_UNKNOWN

    override fun build(): StartTimelapse = StartTimelapse(
      mode,
      extra_metadata,
      selfTimer,
      trigger_source,
      buildUnknownFields()
    )
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<StartTimelapse> = object : ProtoAdapter<StartTimelapse>(
      FieldEncoding.LENGTH_DELIMITED,
      StartTimelapse::class,
      "type.googleapis.com/insta360.messages.StartTimelapse",
      Syntax.PROTO_3,
      null,
      "commands/start_timelapse.proto"
    ) {
      // The total is the unknown bytes plus each non-default field with its tag. For example, with
      // only selfTimer = 3 set and no unknown bytes, the result is 2.
      override fun encodedSize(`value`: StartTimelapse): Int {
        var size = value.unknownFields.size
        if (value.mode != TimelapseMode.TIMELAPSE_MIXED)
          size += TimelapseMode.ADAPTER.encodedSizeWithTag(1, value.mode)
        if (value.extra_metadata != null)
          size += ExtraMetadata.ADAPTER.encodedSizeWithTag(2, value.extra_metadata)
        if (value.selfTimer != 0)
          size += ProtoAdapter.UINT32.encodedSizeWithTag(3, value.selfTimer)
        if (value.trigger_source != TriggerSource.TRIGGER_SOURCE_UNKNOWN)
          size += TriggerSource.ADAPTER.encodedSizeWithTag(4, value.trigger_source)
        return size
      }

      // The reverse writer fills the buffer from the end, so fields are written last-to-first.
      override fun encode(writer: ReverseProtoWriter, `value`: StartTimelapse) {
        writer.writeBytes(value.unknownFields)
        if (value.trigger_source != TriggerSource.TRIGGER_SOURCE_UNKNOWN)
          TriggerSource.ADAPTER.encodeWithTag(writer, 4, value.trigger_source)
        if (value.selfTimer != 0)
          ProtoAdapter.UINT32.encodeWithTag(writer, 3, value.selfTimer)
        if (value.extra_metadata != null)
          ExtraMetadata.ADAPTER.encodeWithTag(writer, 2, value.extra_metadata)
        if (value.mode != TimelapseMode.TIMELAPSE_MIXED)
          TimelapseMode.ADAPTER.encodeWithTag(writer, 1, value.mode)
      }

      // Writes tags 1 to 4 in ascending order, then appends the preserved unknown bytes unchanged.
      override fun encode(writer: ProtoWriter, `value`: StartTimelapse) {
        if (value.mode != TimelapseMode.TIMELAPSE_MIXED)
          TimelapseMode.ADAPTER.encodeWithTag(writer, 1, value.mode)
        if (value.extra_metadata != null)
          ExtraMetadata.ADAPTER.encodeWithTag(writer, 2, value.extra_metadata)
        if (value.selfTimer != 0)
          ProtoAdapter.UINT32.encodeWithTag(writer, 3, value.selfTimer)
        if (value.trigger_source != TriggerSource.TRIGGER_SOURCE_UNKNOWN)
          TriggerSource.ADAPTER.encodeWithTag(writer, 4, value.trigger_source)
        writer.writeBytes(value.unknownFields)
      }

      override fun decode(reader: ProtoReader): StartTimelapse {
        // The locals start at the defaults, so any field absent from the input keeps its default
        // value.
        var mode: TimelapseMode = TimelapseMode.TIMELAPSE_MIXED
        var extra_metadata: ExtraMetadata? = null
        var selfTimer: Int = 0
        var trigger_source: TriggerSource = TriggerSource.TRIGGER_SOURCE_UNKNOWN
        val token = reader.beginMessage()
        while (true) {
          val tag = reader.nextTag()
          if (tag == -1) break
          // Tags other than 1 to 4 go to the else branch, which stores them so they are written
          // back out on encode.
          when (tag) {
            // An unrecognised TimelapseMode number throws here. The catch passes the tag, VARINT
            // and the raw number to reader.addUnknownField instead of failing, and mode keeps TIMELAPSE_MIXED.
            1 -> try {
              mode = TimelapseMode.ADAPTER.decode(reader)
            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            // A repeated tag 2 replaces the earlier nested message instead of merging with it. Tag
            // 3 likewise keeps the last value read.
            2 -> extra_metadata = ExtraMetadata.ADAPTER.decode(reader)
            3 -> selfTimer = ProtoAdapter.UINT32.decode(reader)
            4 -> try {
              trigger_source = TriggerSource.ADAPTER.decode(reader)
            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            else -> reader.readUnknownField(tag)
          }
        }
        // endMessageAndGetUnknownFields closes the token opened by beginMessage. It returns
        // everything routed to the unknown-field buffer, including enum numbers caught above.
        return StartTimelapse(
          mode = mode,
          extra_metadata = extra_metadata,
          selfTimer = selfTimer,
          trigger_source = trigger_source,
          unknownFields = reader.endMessageAndGetUnknownFields(token)
        )
      }

      // Keeps mode, selfTimer and trigger_source as they are, runs the nested message through its
      // adapter's redact, and drops all unknown bytes.
      override fun redact(`value`: StartTimelapse): StartTimelapse = value.copy(
        extra_metadata = value.extra_metadata?.let(ExtraMetadata.ADAPTER::redact),
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
