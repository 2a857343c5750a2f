/*
 * Defines a proto3 message with an optional TimelapseOptions submessage at tag 1 and a
 * TimelapseMode at tag 2, plus the Wire ProtoAdapter that encodes, decodes, sizes and redacts it.
 * Instances are immutable: changes go through copy() or through newBuilder(), whose Builder holds
 * mutable fields until build() creates a new message. Decoding fills the two known fields and
 * keeps every other tag in unknownFields, so those bytes are written back out on encode.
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
 * Both fields use OMIT_IDENTITY, so a value equal to its default (null options, TIMELAPSE_MIXED
 * mode) is not serialized, and a receiver cannot tell an unset mode from one set to
 * TIMELAPSE_MIXED.
 */
public class SetTimelapseOptions(
  @field:WireField(
    tag = 1,
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "timelapseOptions",
    schemaIndex = 0,
    adapter = "insta360.messages.TimelapseOptions#ADAPTER"
  )
  public val timelapse_options: TimelapseOptions? = null,
  @field:WireField(
    tag = 2,
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 1,
    adapter = "insta360.messages.TimelapseMode#ADAPTER"
  )
  public val mode: TimelapseMode = TimelapseMode.TIMELAPSE_MIXED,
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<SetTimelapseOptions, SetTimelapseOptions.Builder>(ADAPTER, unknownFields) {
  /**
   * Copies both fields and the retained unknown bytes, so calling build() with no changes yields a
   * message equal to this one.
   */
  public override fun newBuilder(): Builder {
    val builder = Builder()
    builder.timelapseOptions = timelapse_options
    builder.mode = mode
    builder.addUnknownFields(unknownFields)
    return builder
  }

  public override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is SetTimelapseOptions) return false
    if (unknownFields != other.unknownFields) return false
    if (timelapse_options != other.timelapse_options) return false
    if (mode != other.mode) return false
    return true
  }

  public override fun hashCode(): Int {
    // The result is cached in the inherited hashCode field, with 0 meaning not yet computed; a
    // formula result of 0 is recomputed on each call. The hash is (u * 37 + t) * 37 + m, where u,
    // t and m are the hashes of unknownFields, timelapse_options (0 when null) and mode.
    var hashCode = this.hashCode
    if (hashCode == 0) {
      val i = unknownFields.hashCode() * 37
      hashCode = (i + (timelapse_options?.hashCode() ?: 0)) * 37 + mode.hashCode()
      this.hashCode = hashCode
    }
    return hashCode
  }

  public override fun toString(): String {
    val collection: MutableCollection<String> = ArrayList()
    if (timelapse_options != null) collection.add("timelapse_options=$timelapse_options")
    collection.add("mode=$mode")
    return collection.joinToString(", ", "SetTimelapseOptions{", "}")
  }

  public fun copy(
    timelapse_options: TimelapseOptions? = this.timelapse_options,
    mode: TimelapseMode = this.mode,
    unknownFields: ByteString = this.unknownFields,
  ): SetTimelapseOptions = SetTimelapseOptions(timelapse_options, mode, unknownFields)

  public class Builder : Message.Builder<SetTimelapseOptions, Builder>() {
    public var timelapseOptions: TimelapseOptions? = null

    public var mode: TimelapseMode = TimelapseMode.TIMELAPSE_MIXED

    public override fun build(): SetTimelapseOptions = SetTimelapseOptions(
      timelapse_options = timelapseOptions,
      mode = mode,
      unknownFields = buildUnknownFields(),
    )

  }

  public companion object {
    @JvmField
    public val ADAPTER: ProtoAdapter<SetTimelapseOptions> = object :
        ProtoAdapter<SetTimelapseOptions>(
      FieldEncoding.LENGTH_DELIMITED, 
      SetTimelapseOptions::class, 
      "type.googleapis.com/insta360.messages.SetTimelapseOptions", 
      Syntax.PROTO_3, 
      null,
      "commands/set_timelapse_options.proto"
    ) {
      // ReverseProtoWriter fills its buffer from the end backwards, so writing unknown bytes, then
      // tag 2, then tag 1 produces the same byte order as the forward encoder.
      public override fun encode(writer: ReverseProtoWriter, `value`: SetTimelapseOptions) {
        writer.writeBytes(value.unknownFields)
        if (value.mode != TimelapseMode.TIMELAPSE_MIXED) TimelapseMode.ADAPTER.encodeWithTag(writer,
            2, value.mode)
        if (value.timelapse_options != null) TimelapseOptions.ADAPTER.encodeWithTag(writer, 1,
            value.timelapse_options)
      }

      public override fun decode(reader: ProtoReader): SetTimelapseOptions {
        // The token from beginMessage must be passed to endMessageAndGetUnknownFields, which
        // closes this message and returns what readUnknownField stored; nextTag gives -1 once the
        // body is used up.
        val token = reader.beginMessage()
        var timelapseOptions: TimelapseOptions? = null
        var mode: TimelapseMode = TimelapseMode.TIMELAPSE_MIXED
        while (true) {
          val tag = reader.nextTag()
          if (tag == -1) break
          when (tag) {
            1 -> timelapseOptions = TimelapseOptions.ADAPTER.decode(reader)
            // An unrecognized mode number leaves mode at TIMELAPSE_MIXED, but the raw number
            // survives among the unknown fields and is sent again on re-encode.
            2 -> try {
              mode = TimelapseMode.ADAPTER.decode(reader)
            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              // Keep an unrecognized enum value as an unknown varint field.
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            else -> reader.readUnknownField(tag)
          }
        }
        return SetTimelapseOptions(
          timelapse_options = timelapseOptions,
          mode = mode,
          unknownFields = reader.endMessageAndGetUnknownFields(token)
        )
      }

      public override fun encode(writer: ProtoWriter, `value`: SetTimelapseOptions) {
        if (value.timelapse_options != null) TimelapseOptions.ADAPTER.encodeWithTag(writer, 1,
            value.timelapse_options)
        if (value.mode != TimelapseMode.TIMELAPSE_MIXED) TimelapseMode.ADAPTER.encodeWithTag(writer,
            2, value.mode)
        writer.writeBytes(value.unknownFields)
      }

      // Must match the bytes the encoders write: a null options field or default mode adds
      // nothing, so a message with only defaults and no unknown fields has size 0.
      public override fun encodedSize(`value`: SetTimelapseOptions): Int {
        var size = value.unknownFields.size
        if (value.timelapse_options != null) size +=
            TimelapseOptions.ADAPTER.encodedSizeWithTag(1, value.timelapse_options)
        if (value.mode != TimelapseMode.TIMELAPSE_MIXED) size +=
            TimelapseMode.ADAPTER.encodedSizeWithTag(2, value.mode)
        return size
      }

      // Redaction recurses into the options submessage, keeps mode unchanged and drops all unknown
      // fields.
      public override fun redact(`value`: SetTimelapseOptions): SetTimelapseOptions =
          value.copy(
        timelapse_options = value.timelapse_options?.let(TimelapseOptions.ADAPTER::redact),
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
