/*
 * Defines a proto3 request that carries a list of PTZFactoryType enum values under repeated tag 1,
 * plus the bytes of unrecognized fields. The list can only be replaced by building a new message
 * through newBuilder, copy or Builder. The companion ADAPTER writes each element as its own tagged
 * varint and keeps enum numbers it cannot map rather than dropping them.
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

class GetPtzOptions(
  option_types: List<PTZFactoryType> = emptyList(),
  unknownFields: ByteString = ByteString.EMPTY
) : Message<GetPtzOptions, GetPtzOptions.Builder>(ADAPTER, unknownFields) {
  /**
   * The list is stored through immutableCopyOf, which also takes the field name for its error
   * messages. The stored list cannot be modified through this message.
   */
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
    // The builder shares this same list, so a changed list has to be assigned to
    // builder.option_types.
    builder.option_types = option_types
    builder.addUnknownFields(unknownFields)
    return builder
  }

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is GetPtzOptions) return false
    if (unknownFields != other.unknownFields) return false
    if (option_types != other.option_types) return false
    return true
  }

  override fun hashCode(): Int {
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      // Lists hash by both content and order, so reordered option types give a different hash.
      // This matches equals, where list order also matters.
      result = result * 37 + option_types.hashCode()
      hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    // An empty list is left out, which gives GetPtzOptions{}. Unknown fields are never printed.
    if (option_types.isNotEmpty()) result += """option_types=$option_types"""
    return result.joinToString(prefix = "GetPtzOptions{", separator = ", ", postfix = "}")
  }

  public fun copy(option_types: List<PTZFactoryType> = this.option_types, unknownFields: ByteString
      = this.unknownFields): GetPtzOptions = GetPtzOptions(option_types, unknownFields)

  public class Builder : Message.Builder<GetPtzOptions, Builder>() {
    @JvmField
    public var option_types: List<PTZFactoryType> = listOf()

    public override fun build(): GetPtzOptions = GetPtzOptions(
      option_types = option_types,
      unknownFields = buildUnknownFields()
    )
  }

  public companion object {
    @JvmField
    public val ADAPTER: ProtoAdapter<GetPtzOptions> = object : ProtoAdapter<GetPtzOptions>(
      FieldEncoding.LENGTH_DELIMITED, 
      GetPtzOptions::class, 
      "type.googleapis.com/insta360.messages.GetPtzOptions", 
      Syntax.PROTO_3, 
      null, 
      "ptz.proto"
    ) {
      public override fun encodedSize(value: GetPtzOptions): Int {
        var size = value.unknownFields.size
        // asRepeated writes one tag per element instead of a packed block, so each element adds
        // its tag plus its varint. An empty list adds 0.
        size += PTZFactoryType.ADAPTER.asRepeated().encodedSizeWithTag(1, value.option_types)
        return size
      }

      public override fun encode(writer: ProtoWriter, value: GetPtzOptions): Unit {
        writer.writeBytes(value.unknownFields)
        PTZFactoryType.ADAPTER.asRepeated().encodeWithTag(writer, 1, value.option_types)
      }

      public override fun encode(writer: ReverseProtoWriter, value: GetPtzOptions): Unit {
        PTZFactoryType.ADAPTER.asRepeated().encodeWithTag(writer, 1, value.option_types)
        writer.writeBytes(value.unknownFields)
      }

      public override fun decode(reader: ProtoReader): GetPtzOptions {
        val option_types = mutableListOf<PTZFactoryType>()
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> try {
              // tryDecode appends the decoded constant to option_types and throws for a number
              // with no matching constant. That number then goes back out through the unknown
              // fields on re-encoding instead of appearing in the list.
              PTZFactoryType.ADAPTER.tryDecode(reader, option_types)
            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              // Unrecognized enum values are kept as unknown varint fields.
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            else -> reader.readUnknownField(tag)
          }
        }
        return GetPtzOptions(
          option_types = option_types,
          unknownFields = unknownFields
        )
      }

      // Enum values hold nothing to redact, so only the unknown fields are cleared and
      // option_types is kept unchanged.
      public override fun redact(value: GetPtzOptions): GetPtzOptions = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
