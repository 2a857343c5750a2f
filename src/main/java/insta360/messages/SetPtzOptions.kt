/*
 * Holds a list of PTZFactoryType enum values under tag 1 and an optional PtzCtrlInfo message under
 * tag 2, plus unknown fields, as an immutable Wire message. Callers create or change it through
 * Builder or copy. ADAPTER turns it into protobuf bytes and back. encodedSize, both encode
 * overloads and decode must agree on the tags and on skipping a null value_. Enum numbers this
 * side does not know are kept as unknown varint fields rather than dropped, so re-encoding writes
 * them back.
 */
package insta360.messages

import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.WireField
import com.squareup.wire.internal.immutableCopyOf
import com.squareup.wire.FieldEncoding
import com.squareup.wire.ProtoReader
import com.squareup.wire.Syntax
import okio.ByteString

public class SetPtzOptions(
  option_types: List<PTZFactoryType> = emptyList(),
  @field:WireField(
    tag = 2,
    adapter = "insta360.messages.PtzCtrlInfo#ADAPTER",
    label = WireField.Label.OMIT_IDENTITY,
    declaredName = "value",
    schemaIndex = 1,
  )
  @JvmField
  val value_: PtzCtrlInfo? = null,
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<SetPtzOptions, SetPtzOptions.Builder>(ADAPTER, unknownFields) {
  /**
   * REPEATED label: the adapter writes one tag-1 entry per element and decode appends every entry
   * it meets, so element order is kept.
   */
  @field:WireField(
    tag = 1,
    adapter = "insta360.messages.PTZFactoryType#ADAPTER",
    label = WireField.Label.REPEATED,
    jsonName = "optionTypes",
    schemaIndex = 0,
  )
  @JvmField
  val option_types: List<PTZFactoryType> = immutableCopyOf("option_types", option_types)

  public override fun newBuilder(): Builder = Builder().also { builder ->
    builder.optionTypes = option_types
    // Builder names drop the underscore and use camel case; build() maps them back onto
    // option_types and value_.
    builder.value = value_
    builder.addUnknownFields(unknownFields)
  }

  public override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is SetPtzOptions) return false
    // Unknown fields take part in equality, so a decoded message with an extra tag differs from
    // one built with the same list and value alone.
    if (unknownFields != other.unknownFields) return false
    if (option_types != other.option_types) return false
    if (value_ != other.value_) return false
    return true
  }

  public override fun hashCode(): Int {
    // super.hashCode is a cache in the Message base where 0 means not yet computed, so a hash that
    // works out to 0 is recomputed on each call. Fields are folded in with factor 37 in the order
    // unknown fields, option_types, value_.
    var result = super.hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + option_types.hashCode()
      result = result * 37 + (value_?.hashCode() ?: 0)
      super.hashCode = result
    }
    return result
  }

  public override fun toString(): String {
    val result = mutableListOf<String>()
    // An empty list and a null value are left out, so a default instance prints as
    // SetPtzOptions{}.
    if (option_types.isNotEmpty()) result += """option_types=$option_types"""
    if (value_ != null) result += """value_=$value_"""
    return result.joinToString(prefix = "SetPtzOptions{", separator = ", ", postfix = "}")
  }

  public fun copy(
    optionTypes: List<PTZFactoryType> = this.option_types,
    value_: PtzCtrlInfo? = this.value_,
    unknownFields: ByteString = this.unknownFields,
  ): SetPtzOptions = SetPtzOptions(optionTypes, value_, unknownFields)

  public class Builder : Message.Builder<SetPtzOptions, Builder>() {
    @JvmField
    public var optionTypes: List<PTZFactoryType> = emptyList()

    @JvmField
    public var value: PtzCtrlInfo? = null

    public override fun build(): SetPtzOptions = SetPtzOptions(
      option_types = optionTypes,
      value_ = value,
      unknownFields = buildUnknownFields()
    )
  }

  public companion object {
    private const val serialVersionUID: Long = 0L

    @JvmField
    public val ADAPTER: ProtoAdapter<SetPtzOptions> = object : ProtoAdapter<SetPtzOptions>(
      FieldEncoding.LENGTH_DELIMITED,
      SetPtzOptions::class,
      "type.googleapis.com/insta360.messages.SetPtzOptions",
      Syntax.PROTO_3,
      null,
      "ptz.proto"
    ) {
      public override fun encodedSize(value: SetPtzOptions): Int {
        // Repeated enums are sized per element, each with its own tag. For example, two values
        // below 128 cost 1 tag byte plus 1 varint byte each, 4 bytes in all. value_ adds its tag,
        // length prefix and body only when it is non-null.
        val size = value.unknownFields.size +
            PTZFactoryType.ADAPTER.asRepeated().encodedSizeWithTag(1, value.option_types) + 
            (if (value.value_ != null) PtzCtrlInfo.ADAPTER.encodedSizeWithTag(2, value.value_) else
        0)
        return size
      }

      public override fun encode(writer: ProtoWriter, value: SetPtzOptions): Unit {
        // Fields are written in tag order, with unknown fields last.
        PTZFactoryType.ADAPTER.asRepeated().encodeWithTag(writer, 1, value.option_types)
        if (value.value_ != null) PtzCtrlInfo.ADAPTER.encodeWithTag(writer, 2, value.value_)
        writer.writeBytes(value.unknownFields)
      }

      public override fun encode(writer: ReverseProtoWriter, value: SetPtzOptions): Unit {
        // ReverseProtoWriter fills its buffer from the end, so the steps run opposite to the
        // forward encoder and produce the same byte sequence.
        writer.writeBytes(value.unknownFields)
        if (value.value_ != null) PtzCtrlInfo.ADAPTER.encodeWithTag(writer, 2, value.value_)
        PTZFactoryType.ADAPTER.asRepeated().encodeWithTag(writer, 1, value.option_types)
      }

      public override fun decode(reader: ProtoReader): SetPtzOptions {
        val optionTypes = mutableListOf<PTZFactoryType>()
        var value_: PtzCtrlInfo? = null
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            // tryDecode appends a known constant to optionTypes. An unknown number throws, and the
            // catch stores it as a tag-1 varint unknown field. For example, a number added in a
            // newer enum lands in unknownFields, not in the list.
            1 -> try { 
              PTZFactoryType.ADAPTER.tryDecode(reader, optionTypes) 
            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong()) }

            // If tag 2 appears more than once, the last occurrence replaces earlier ones.
            2 -> value_ = PtzCtrlInfo.ADAPTER.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return SetPtzOptions(
          option_types = optionTypes,
          value_ = value_,
          unknownFields = unknownFields
        )
      }

      // Redaction recurses into value_ through PtzCtrlInfo's own redact and clears unknown fields;
      // option_types is kept as it is.
      public override fun redact(value: SetPtzOptions): SetPtzOptions = value.copy(
        value_ = value.value_?.let(PtzCtrlInfo.ADAPTER::redact),
        unknownFields = ByteString.EMPTY
      )
    }
  }
}
