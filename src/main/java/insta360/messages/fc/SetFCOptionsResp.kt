/*
 * Holds a protobuf message with a list of option types and an unsigned 64-bit options version, and
 * the Wire adapter that turns it into bytes and back. Instances are immutable. Both copy and
 * newBuilder followed by build end in the constructor. The companion ADAPTER does all wire work.
 * Its encode, encodedSize and decode must agree on tags 1 and 2. Bytes under any other tag survive
 * a decode and re-encode as unknown fields.
 */
package insta360.messages.fc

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

/**
 * options_version is unsigned on the wire but held in a signed Long, so a version of 2^64 - 1
 * reads back as -1L.
 */
class SetFCOptionsResp(
  option_types: List<FCOptionType> = emptyList(),
  @field:WireField(adapter = "com.squareup.wire.ProtoAdapter#UINT64", jsonName = "optionsVersion",
      label = WireField.Label.OMIT_IDENTITY, schemaIndex = 1, tag = 2)
  @JvmField
  val options_version: Long = 0L,
  unknown: ByteString = ByteString.EMPTY
) : Message<SetFCOptionsResp, SetFCOptionsResp.Builder>(ADAPTER, unknown) {
  /**
   * The constructor argument is copied into an immutable list, so a caller or builder that later
   * changes its own list does not change this message.
   */
  @field:WireField(adapter = "insta360.messages.fc.FCOptionType#ADAPTER",
      jsonName = "optionTypes", label = WireField.Label.REPEATED, schemaIndex = 0, tag = 1)
  @JvmField
  val option_types: List<FCOptionType> = immutableCopyOf("option_types", option_types)

  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.optionTypes = option_types
    builder.optionsVersion = options_version
    builder.addUnknownFields(unknownFields)
    return builder
  }

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is SetFCOptionsResp) return false
    if (unknownFields != other.unknownFields) return false
    if (option_types != other.option_types) return false
    if (options_version != other.options_version) return false
    return true
  }


  /**
   * The hash is cached in the base-class field, and 0 means "not yet computed". A message whose
   * real hash is 0 is therefore recomputed on every call.
   */
  override fun hashCode(): Int {
    var result = super.hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + option_types.hashCode()
      result = result * 37 + options_version.hashCode()
      super.hashCode = result
    }
    return result
  }

  /**
   * An empty option list is left out of the text, while options_version is always shown, even when
   * it is 0.
   */
  override fun toString(): String {
    val array = ArrayList<String>()
    if (option_types.isNotEmpty()) array.add("option_types=$option_types")
    array.add("options_version=$options_version")
    return array.joinToString(", ", prefix = "SetFCOptionsResp{", postfix = "}")
  }

  fun copy(
    option_types: List<FCOptionType> = this.option_types,
    options_version: Long = this.options_version,
    unknown: ByteString = this.unknownFields
  ): SetFCOptionsResp = SetFCOptionsResp(option_types, options_version, unknown)

  
  class Builder : Message.Builder<SetFCOptionsResp, Builder>() {
    @JvmField var optionsVersion: Long = 0L

    @JvmField var optionTypes: List<FCOptionType> = emptyList()

    override fun build(): SetFCOptionsResp {
      return SetFCOptionsResp(optionTypes, optionsVersion, buildUnknownFields())
    }
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<SetFCOptionsResp> = object : ProtoAdapter<SetFCOptionsResp>(
      FieldEncoding.LENGTH_DELIMITED,
      SetFCOptionsResp::class,
      "type.googleapis.com/insta360.messages.fc.SetFCOptionsResp",
      Syntax.PROTO_3,
      null,
      "commands/flight_manager.proto"
    ) {
      // The reverse writer fills its buffer from the end, so fields are written backwards: unknown
      // bytes, then tag 2, then tag 1. This gives the same byte order as the forward encode below.
      override fun encode(writer: ReverseProtoWriter, value: SetFCOptionsResp) {
        writer.writeBytes(value.unknownFields)
        if (value.options_version != 0L) ProtoAdapter.UINT64.encodeWithTag(writer, 2,
            value.options_version)
        // Each list element gets its own tag-1 key, so two constants whose values are below 128
        // cost 4 bytes.
        FCOptionType.ADAPTER.asRepeated().encodeWithTag(writer, 1, value.option_types)
      }

      override fun encode(writer: ProtoWriter, value: SetFCOptionsResp) {
        FCOptionType.ADAPTER.asRepeated().encodeWithTag(writer, 1, value.option_types)
        if (value.options_version != 0L) ProtoAdapter.UINT64.encodeWithTag(writer, 2,
            value.options_version)
        writer.writeBytes(value.unknownFields)
      }

      // Must count exactly the bytes encode writes. Example: version 300 adds key byte 0x10 plus
      // the two-byte varint AC 02, so 3 bytes, and an empty list adds nothing.
      override fun encodedSize(value: SetFCOptionsResp): Int {
        var size = value.unknownFields.size
        size += FCOptionType.ADAPTER.asRepeated().encodedSizeWithTag(1, value.option_types)
        if (value.options_version != 0L) size += ProtoAdapter.UINT64.encodedSizeWithTag(2,
            value.options_version)
        return size
      }

      // Only the unknown fields are dropped; option types and version stay as they are.
      override fun redact(value: SetFCOptionsResp): SetFCOptionsResp = value.copy(
        unknown = ByteString.EMPTY
      )

      // Reads tags until nextTag returns -1 at the end of the message. Each tag-1 entry appends to
      // the list, and a repeated tag 2 overwrites, so the last version wins.
      override fun decode(reader: ProtoReader): SetFCOptionsResp {
        val optionTypes = mutableListOf<FCOptionType>()
        var optionsVersion: Long = 0L
        val token = reader.beginMessage()
        OUTER@ while (true) {
          val tag = reader.nextTag()
          when (tag) {
            -1 -> break@OUTER
            1 -> try {
              FCOptionType.ADAPTER.tryDecode(reader, optionTypes)
            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              // Unrecognized enum values are kept as unknown fields.
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            2 -> optionsVersion = ProtoAdapter.UINT64.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        val unknownFields = reader.endMessageAndGetUnknownFields(token)
        return SetFCOptionsResp(optionTypes, optionsVersion, unknownFields)
      }
    }

    private const val serialVersionUID: Long = 0L
  }
}
