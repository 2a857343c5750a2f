/*
 * Defines an immutable protobuf message that holds one optional ExtraMetadata under tag 1. It also
 * keeps any bytes it did not recognise on the wire, so re-encoding reproduces them. Instances come
 * from the constructor, the Builder, copy or ADAPTER.decode, and ADAPTER also sizes and writes
 * them. encodedSize, both encode overloads and decode must agree on tag 1, and they write the
 * field only when it is non-null.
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

/** StopTimeShift 请求。 */
public class StopTimeShift(
  @field:WireField(
    tag = 1,
    adapter = "insta360.messages.ExtraMetadata#ADAPTER",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "extraMetadata",
    schemaIndex = 0,
  )
  @JvmField
  public val extra_metadata: ExtraMetadata? = null,
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<StopTimeShift, StopTimeShift.Builder>(ADAPTER, unknownFields) {
  /**
   * Seeds the builder with both the field and the unknown fields, so calling build() on an
   * unchanged builder gives an equal message.
   */
  public override fun newBuilder(): Builder {
    val builder = Builder()
    builder.extra_metadata = extra_metadata
    builder.addUnknownFields(unknownFields)
    return builder
  }

  public override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is StopTimeShift) return false
    // Unknown fields count toward equality, so two messages with the same extra_metadata but
    // different unrecognised bytes are not equal.
    if (unknownFields != other.unknownFields) return false
    if (extra_metadata != other.extra_metadata) return false
    return true
  }

  public override fun hashCode(): Int {
    // The hash is cached in the base class, and 0 there means not yet computed, so a hash that
    // really comes out as 0 is recomputed on every call.
    var result = super.hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + (extra_metadata?.hashCode() ?: 0)
      super.hashCode = result
    }
    return result
  }

  public override fun toString(): String {
    val result = mutableListOf<String>()
    // A null field is left out, so a message with nothing set prints as StopTimeShift{}.
    if (extra_metadata != null) result += """extra_metadata=$extra_metadata"""
    return result.joinToString(prefix = "StopTimeShift{", separator = ", ", postfix = "}")
  }

  public fun copy(
    extra_metadata: ExtraMetadata? = this.extra_metadata,
    unknownFields: ByteString = this.unknownFields,
  ): StopTimeShift = StopTimeShift(extra_metadata, unknownFields)

  public class Builder : Message.Builder<StopTimeShift, Builder>() {
    @JvmField
    public var extra_metadata: ExtraMetadata? = null

    public override fun build(): StopTimeShift = StopTimeShift(
      extra_metadata = extra_metadata,
      unknownFields = buildUnknownFields()
    )
  }

  public companion object {
    @JvmField
    public val ADAPTER: ProtoAdapter<StopTimeShift> = object : ProtoAdapter<StopTimeShift>(
      FieldEncoding.LENGTH_DELIMITED, 
      StopTimeShift::class, 
      "type.googleapis.com/insta360.messages.StopTimeShift", 
      Syntax.PROTO_3, 
      null, 
      "commands/stop_timeshift.proto"
    ) {
      public override fun encodedSize(`value`: StopTimeShift): Int {
        var size = value.unknownFields.size
        // A null field adds no bytes, which matches encode writing nothing for it; with no field
        // and no unknown fields the size is 0.
        if (value.extra_metadata != null) size += ExtraMetadata.ADAPTER.encodedSizeWithTag(1, value.extra_metadata)
        return size
      }

      public override fun encode(writer: ProtoWriter, `value`: StopTimeShift) {
        if (value.extra_metadata != null) ExtraMetadata.ADAPTER.encodeWithTag(writer, 1, value.extra_metadata)
        writer.writeBytes(value.unknownFields)
      }

      public override fun encode(writer: ReverseProtoWriter, `value`: StopTimeShift) {
        writer.writeBytes(value.unknownFields)
        // ReverseProtoWriter fills its buffer from the end backwards, so writing the unknown
        // fields first and the field second gives the same byte order as the forward encode.
        if (value.extra_metadata != null) ExtraMetadata.ADAPTER.encodeWithTag(writer, 1, value.extra_metadata)
      }

      public override fun decode(reader: ProtoReader): StopTimeShift {
        var extra_metadata: ExtraMetadata? = null
        val token = reader.beginMessage()
        while (true) {
          val tag = reader.nextTag()
          // nextTag returns -1 once this message's bytes are used up; if tag 1 appears more than
          // once, the last decoded value replaces the earlier ones.
          if (tag == -1) break
          when (tag) {
            1 -> extra_metadata = ExtraMetadata.ADAPTER.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        val unknownFields = reader.endMessageAndGetUnknownFields(token)
        return StopTimeShift(
          extra_metadata = extra_metadata,
          unknownFields = unknownFields
        )
      }

      // Redaction drops every unknown field and redacts the nested metadata through its own
      // adapter; a null field stays null.
      public override fun redact(`value`: StopTimeShift): StopTimeShift = value.copy(
        extra_metadata = value.extra_metadata?.let(ExtraMetadata.ADAPTER::redact),
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
