/*
 * Wraps a repeated PTZFactoryType list under tag 1, plus unknown fields, in an immutable Wire
 * message whose ADAPTER sizes, encodes, decodes and redacts it. newBuilder, Builder and copy move
 * the list and the unknown bytes between the message and a mutable builder. The list encoding, and
 * how it handles enum numbers it does not recognize, match tag 1 of SetPtzOptions, so both
 * messages read and write the list the same way.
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

public class SetPtzOptionsResp(
  option_types: List<PTZFactoryType> = emptyList(),
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<SetPtzOptionsResp, SetPtzOptionsResp.Builder>(ADAPTER, unknownFields) {
  /**
   * REPEATED label: each element is written as its own tag-1 entry, and decoding appends entries
   * in the order they arrive.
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
    // The unknown bytes go along, so a rebuilt message re-encodes them unchanged.
    builder.addUnknownFields(unknownFields)
  }

  public override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is SetPtzOptionsResp) return false
    // Unknown bytes count toward equality as well as the list.
    if (unknownFields != other.unknownFields) return false
    if (option_types != other.option_types) return false
    return true
  }

  public override fun hashCode(): Int {
    // The hash is cached in the Message base and computed only while the cache holds 0, folding
    // unknown fields and then the list with factor 37.
    var result = super.hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + option_types.hashCode()
      super.hashCode = result
    }
    return result
  }

  public override fun toString(): String {
    val result = mutableListOf<String>()
    // An empty list is omitted, giving SetPtzOptionsResp{}.
    if (option_types.isNotEmpty()) result += """option_types=$option_types"""
    return result.joinToString(prefix = "SetPtzOptionsResp{", separator = ", ", postfix = "}")
  }

  public fun copy(optionTypes: List<PTZFactoryType> = this.option_types, unknownFields: ByteString =
      this.unknownFields): SetPtzOptionsResp = SetPtzOptionsResp(optionTypes, unknownFields)

  public class Builder : Message.Builder<SetPtzOptionsResp, Builder>() {
    @JvmField
    public var optionTypes: List<PTZFactoryType> = emptyList()

    public override fun build(): SetPtzOptionsResp = SetPtzOptionsResp(
      option_types = optionTypes,
      unknownFields = buildUnknownFields()
    )
  }

  public companion object {
    private const val serialVersionUID: Long = 0L

    @JvmField
    public val ADAPTER: ProtoAdapter<SetPtzOptionsResp> = object : ProtoAdapter<SetPtzOptionsResp>(
      FieldEncoding.LENGTH_DELIMITED,
      SetPtzOptionsResp::class,
      "type.googleapis.com/insta360.messages.SetPtzOptionsResp",
      Syntax.PROTO_3,
      null,
      "ptz.proto"
    ) {
      public override fun encodedSize(value: SetPtzOptionsResp): Int {
        // Example: three enum values, each below 128, add 3 × (1 tag byte + 1 varint byte) = 6
        // bytes; an empty list adds 0. This must agree with both encode overloads.
        val size = value.unknownFields.size +
            PTZFactoryType.ADAPTER.asRepeated().encodedSizeWithTag(1, value.option_types)
        return size
      }

      public override fun encode(writer: ProtoWriter, value: SetPtzOptionsResp): Unit {
        PTZFactoryType.ADAPTER.asRepeated().encodeWithTag(writer, 1, value.option_types)
        writer.writeBytes(value.unknownFields)
      }

      public override fun encode(writer: ReverseProtoWriter, value: SetPtzOptionsResp): Unit {
        // The reverse writer fills from the end, so writing unknown fields first here still places
        // them after tag 1 in the output.
        writer.writeBytes(value.unknownFields)
        PTZFactoryType.ADAPTER.asRepeated().encodeWithTag(writer, 1, value.option_types)
      }

      public override fun decode(reader: ProtoReader): SetPtzOptionsResp {
        val optionTypes = mutableListOf<PTZFactoryType>()
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            // Known numbers are appended to the list. An unknown number throws
            // EnumConstantNotFoundException and is saved as a tag-1 varint unknown field. On
            // re-encoding it is written after all known values, so its position among them is not
            // kept.
            1 -> try { 
              PTZFactoryType.ADAPTER.tryDecode(reader, optionTypes) 
            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong()) }

            else -> reader.readUnknownField(tag)
          }
        }
        return SetPtzOptionsResp(
          option_types = optionTypes,
          unknownFields = unknownFields
        )
      }

      // The list is kept unchanged; only the unknown fields are cleared.
      public override fun redact(value: SetPtzOptionsResp): SetPtzOptionsResp = value.copy(
        unknownFields = ByteString.EMPTY)
    }
  }
}
