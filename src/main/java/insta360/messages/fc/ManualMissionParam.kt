/*
 * Defines a proto3 message holding one enum field, sub_mode, together with the Wire adapter that
 * sizes, encodes, decodes and redacts it. MANUAL_NONE is the identity value: it is never written
 * to the wire, and a missing tag decodes back to it. Tags the decoder does not recognize, and enum
 * numbers that ManualSubMode does not know, are kept in unknownFields. Because the encoders write
 * unknownFields back out, those values survive a decode followed by an encode.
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
import okio.ByteString

class ManualMissionParam(
  @field:WireField(
    tag = 1,
    adapter = "insta360.messages.fc.ManualSubMode#ADAPTER",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "subMode",
    schemaIndex = 0,
  )
  val sub_mode: ManualSubMode = ManualSubMode.MANUAL_NONE,
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<ManualMissionParam, ManualMissionParam.Builder>(ADAPTER, unknownFields) {
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.sub_mode = sub_mode
    builder.addUnknownFields(unknownFields)
    return builder
  }

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is ManualMissionParam) return false
    if (unknownFields != other.unknownFields) return false
    if (sub_mode != other.sub_mode) return false
    return true
  }

  override fun hashCode(): Int {
    // The hash is cached in super.hashCode, and 0 means it has not been computed yet. An instance
    // whose real hash is 0 is therefore recomputed on every call.
    var result = super.hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + sub_mode.hashCode()
      super.hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    // sub_mode is printed even when it holds the default, so an empty message prints as
    // "ManualMissionParam{sub_mode=MANUAL_NONE}".
    result += """sub_mode=$sub_mode"""
    return result.joinToString(prefix = "ManualMissionParam{", separator = ", ", postfix = "}")
  }

  fun copy(sub_mode: ManualSubMode = this.sub_mode, unknownFields: ByteString = this.unknownFields):
      ManualMissionParam = ManualMissionParam(sub_mode, unknownFields)

  class Builder : Message.Builder<ManualMissionParam, Builder>() {
    @JvmField
    var sub_mode: ManualSubMode = ManualSubMode.MANUAL_NONE

    override fun build(): ManualMissionParam = ManualMissionParam(sub_mode, buildUnknownFields())
  }

  companion object {
    private const val serialVersionUID: Long = 0L

    @JvmField
    val ADAPTER: ProtoAdapter<ManualMissionParam> = object :
        ProtoAdapter<ManualMissionParam>(
      FieldEncoding.LENGTH_DELIMITED, 
      ManualMissionParam::class, 
      "type.googleapis.com/insta360.messages.fc.ManualMissionParam", 
      Syntax.PROTO_3, 
      null, 
      "commands/flight_manager.proto"
    ) {
      override fun encodedSize(value: ManualMissionParam): Int {
        var size = value.unknownFields.size
        // This must skip the default under the same test that encode uses, or the size reported
        // would not match the bytes written.
        if (value.sub_mode != ManualSubMode.MANUAL_NONE) size += ManualSubMode.ADAPTER.encodedSizeWithTag(1, value.sub_mode)
        return size
      }

      override fun encode(writer: ProtoWriter, value: ManualMissionParam) {
        if (value.sub_mode != ManualSubMode.MANUAL_NONE) ManualSubMode.ADAPTER.encodeWithTag(writer, 1, value.sub_mode)
        writer.writeBytes(value.unknownFields)
      }

      override fun encode(writer: ReverseProtoWriter, value: ManualMissionParam) {
        // ReverseProtoWriter builds its output from the end backwards. Writing unknownFields first
        // puts them after sub_mode, which gives the same byte order as the forward encoder.
        writer.writeBytes(value.unknownFields)
        if (value.sub_mode != ManualSubMode.MANUAL_NONE) ManualSubMode.ADAPTER.encodeWithTag(writer, 1, value.sub_mode)
      }

      override fun decode(reader: ProtoReader): ManualMissionParam {
        var sub_mode: ManualSubMode = ManualSubMode.MANUAL_NONE
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            // An enum number missing from ManualSubMode throws an exception, and its raw number is
            // stored as an unknown varint field instead. sub_mode then keeps its previous value,
            // which is MANUAL_NONE unless an earlier tag 1 set it. When tag 1 appears more than
            // once, the last valid occurrence wins.
            1 -> try { sub_mode = ManualSubMode.ADAPTER.decode(reader) } catch (e: ProtoAdapter.EnumConstantNotFoundException) { reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong()) }
            else -> reader.readUnknownField(tag)
          }
        }
        return ManualMissionParam(
          sub_mode = sub_mode,
          unknownFields = unknownFields
        )
      }

      // Redaction clears only the unknown fields, so sub_mode passes through unchanged.
      override fun redact(value: ManualMissionParam): ManualMissionParam = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }
  }
}
