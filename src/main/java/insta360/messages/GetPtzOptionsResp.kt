/*
 * Defines a proto3 response that pairs a repeated PTZFactoryType list under tag 1 with an optional
 * PtzCtrlInfo message under tag 2, plus the bytes of fields the schema does not know. Messages are
 * immutable, so changes go through newBuilder, copy or Builder, each of which makes a new
 * instance. The companion ADAPTER sizes, writes and reads both tags, and also redacts the nested
 * PtzCtrlInfo.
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
import com.squareup.wire.internal.immutableCopyOf
import okio.ByteString

class GetPtzOptionsResp(
  option_types: List<PTZFactoryType> = emptyList(),
  @WireField(
    tag = 2,
    adapter = "insta360.messages.PtzCtrlInfo#ADAPTER",
    declaredName = "value",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 1
  )
  @JvmField
  val value_: PtzCtrlInfo? = null,
  unknownFields: ByteString = ByteString.EMPTY
) : Message<GetPtzOptionsResp, GetPtzOptionsResp.Builder>(ADAPTER, unknownFields) {
  @WireField(
    tag = 1,
    adapter = "insta360.messages.PTZFactoryType#ADAPTER",
    label = WireField.Label.REPEATED,
    jsonName = "optionTypes",
    schemaIndex = 0
  )
  @JvmField
  val option_types: List<PTZFactoryType> = immutableCopyOf("option_types", option_types)

  public override fun newBuilder(): Builder {
    val builder = Builder()
    // The builder fields are named differently from the message properties: optionTypes carries
    // option_types and value carries value_. Renaming either side must keep this mapping, and the
    // matching one in build(), in step.
    builder.optionTypes = option_types
    builder.value = value_
    builder.addUnknownFields(unknownFields)
    return builder
  }

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is GetPtzOptionsResp) return false
    if (unknownFields != other.unknownFields) return false
    if (option_types != other.option_types) return false
    if (value_ != other.value_) return false
    return true
  }

  override fun hashCode(): Int {
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + option_types.hashCode()
      // Each field folds in as result * 37 + fieldHash, starting from the unknown fields. For
      // example, hashes 1 and 2 with an absent value_ give (1*37+2)*37+0 = 1443.
      result = result * 37 + (value_?.hashCode() ?: 0)
      hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    if (option_types.isNotEmpty()) result += """option_types=$option_types"""
    if (value_ != null) result += """value_=$value_"""
    return result.joinToString(prefix = "GetPtzOptionsResp{", separator = ", ", postfix = "}")
  }

  public fun copy(
    option_types: List<PTZFactoryType> = this.option_types,
    value_: PtzCtrlInfo? = this.value_,
    unknownFields: ByteString = this.unknownFields
  ): GetPtzOptionsResp = GetPtzOptionsResp(option_types, value_, unknownFields)

  public class Builder : Message.Builder<GetPtzOptionsResp, Builder>() {
    @JvmField
    public var optionTypes: List<PTZFactoryType> = emptyList()

    @JvmField
    public var value: PtzCtrlInfo? = null

    public override fun build(): GetPtzOptionsResp = GetPtzOptionsResp(
      option_types = optionTypes,
      value_ = value,
      unknownFields = buildUnknownFields()
    )
  }

  public companion object {
    @JvmField
    public val ADAPTER: ProtoAdapter<GetPtzOptionsResp> = object : ProtoAdapter<GetPtzOptionsResp>(
      FieldEncoding.LENGTH_DELIMITED, 
      GetPtzOptionsResp::class, 
      "type.googleapis.com/insta360.messages.GetPtzOptionsResp", 
      Syntax.PROTO_3, 
      null, 
      "ptz.proto"
    ) {
      public override fun encodedSize(value: GetPtzOptionsResp): Int {
        var size = value.unknownFields.size
        size += PTZFactoryType.ADAPTER.asRepeated().encodedSizeWithTag(1, value.option_types)
        // The list costs a tag and a varint per element. The message costs a tag, a length prefix
        // and its body, but only when present. Both encode methods must write exactly these bytes.
        if (value.value_ != null) size += PtzCtrlInfo.ADAPTER.encodedSizeWithTag(2, value.value_)
        return size
      }

      public override fun encode(writer: ProtoWriter, value: GetPtzOptionsResp): Unit {
        writer.writeBytes(value.unknownFields)
        if (value.value_ != null) PtzCtrlInfo.ADAPTER.encodeWithTag(writer, 2, value.value_)
        PTZFactoryType.ADAPTER.asRepeated().encodeWithTag(writer, 1, value.option_types)
      }

      public override fun encode(writer: ReverseProtoWriter, value: GetPtzOptionsResp): Unit {
        // The calls run in reverse of the forward encode because this writer fills from the end.
        // Both methods therefore produce unknown fields first, then tag 2, then tag 1.
        PTZFactoryType.ADAPTER.asRepeated().encodeWithTag(writer, 1, value.option_types)
        if (value.value_ != null) PtzCtrlInfo.ADAPTER.encodeWithTag(writer, 2, value.value_)
        writer.writeBytes(value.unknownFields)
      }

      public override fun decode(reader: ProtoReader): GetPtzOptionsResp {
        val option_types = mutableListOf<PTZFactoryType>()
        var value_: PtzCtrlInfo? = null
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> try {
              // Known constants are appended to option_types. A number with no matching
              // PTZFactoryType goes to the unknown fields instead, so it still appears in the
              // re-encoded bytes but not in the list.
              PTZFactoryType.ADAPTER.tryDecode(reader, option_types)
            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              // Unrecognized enum values are kept as unknown varint fields.
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            // A repeated tag 2 replaces the earlier PtzCtrlInfo rather than merging with it.
            2 -> value_ = PtzCtrlInfo.ADAPTER.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return GetPtzOptionsResp(
          option_types = option_types,
          value_ = value_,
          unknownFields = unknownFields
        )
      }

      // The nested PtzCtrlInfo is redacted through its own adapter, option_types is kept, and the
      // unknown fields are dropped.
      public override fun redact(value: GetPtzOptionsResp): GetPtzOptionsResp = value.copy(
        value_ = value.value_?.let(PtzCtrlInfo.ADAPTER::redact),
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
