/*
 * Defines an immutable protobuf message holding a list of RcDeviceInfo entries under field tag 1,
 * together with its Wire builder and adapter. ADAPTER.decode collects every tag-1 record into the
 * list and keeps any other tag as raw unknown-field bytes. Both encoders write those bytes back
 * next to the list, so fields this type doesn't know survive a decode and re-encode. newBuilder
 * and Builder.build carry the list and the unknown fields between the immutable message and a
 * mutable builder.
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
import com.squareup.wire.internal.redactElements
import okio.ByteString

class RcConnResult(
  dev_list: List<RcDeviceInfo> = emptyList(),
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<RcConnResult, RcConnResult.Builder>(ADAPTER, unknownFields) {
  @field:WireField(
    tag = 1,
    adapter = "insta360.messages.RcDeviceInfo#ADAPTER",
    label = WireField.Label.REPEATED,
    jsonName = "devList",
    schemaIndex = 0,
  )
  @JvmField
  val dev_list: List<RcDeviceInfo> = immutableCopyOf("dev_list", dev_list)

  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.devList = dev_list
    builder.addUnknownFields(unknownFields)
    return builder
  }

  fun copy(dev_list: List<RcDeviceInfo> = this.dev_list, unknownFields: ByteString =
      this.unknownFields): RcConnResult = RcConnResult(dev_list, unknownFields)

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is RcConnResult) return false
    // Unknown fields take part in equality, so two messages with the same devices but different
    // unparsed bytes are not equal.
    if (unknownFields != other.unknownFields) return false
    if (dev_list != other.dev_list) return false
    return true
  }

  override fun hashCode(): Int {
    var result = super.hashCode
    // The hash is cached in the base-class field, with 0 meaning not yet computed, so a message
    // whose hash really is 0 recomputes it on each call.
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + dev_list.hashCode()
      super.hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    // With an empty list nothing is added, giving just "RcConnResult{}".
    if (dev_list.isNotEmpty()) result += """dev_list=$dev_list"""
    return result.joinToString(prefix = "RcConnResult{", separator = ", ", postfix = "}")
  }

  class Builder : Message.Builder<RcConnResult, Builder>() {
    @JvmField
    var devList: List<RcDeviceInfo> = emptyList()

    override fun build(): RcConnResult = RcConnResult(
      dev_list = devList,
      unknownFields = buildUnknownFields()
    )
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<RcConnResult> = object : ProtoAdapter<RcConnResult>(
      FieldEncoding.LENGTH_DELIMITED, 
      RcConnResult::class, 
      "type.googleapis.com/insta360.messages.RcConnResult", 
      Syntax.PROTO_3, 
      null, 
      "tc_single_info.proto"
    ) {
      override fun encodedSize(value: RcConnResult): Int {
        var size = value.unknownFields.size
        size += RcDeviceInfo.ADAPTER.asRepeated().encodedSizeWithTag(1, value.dev_list)
        return size
      }

      override fun encode(writer: ProtoWriter, value: RcConnResult) {
        writer.writeBytes(value.unknownFields)
        RcDeviceInfo.ADAPTER.asRepeated().encodeWithTag(writer, 1, value.dev_list)
      }

      // ReverseProtoWriter fills its buffer from the end, so the list is written before the
      // unknown fields to give the same byte order as the forward encoder.
      override fun encode(writer: ReverseProtoWriter, value: RcConnResult) {
        RcDeviceInfo.ADAPTER.asRepeated().encodeWithTag(writer, 1, value.dev_list)
        writer.writeBytes(value.unknownFields)
      }

      override fun decode(reader: ProtoReader): RcConnResult {
        var dev_list = mutableListOf<RcDeviceInfo>()
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            // Each tag-1 record decodes one element and appends it, so entries keep their wire
            // order; input with no tag 1 yields an empty list.
            1 -> dev_list.add(RcDeviceInfo.ADAPTER.decode(reader))
            else -> reader.readUnknownField(tag)
          }
        }
        return RcConnResult(
          dev_list = dev_list,
          unknownFields = unknownFields
        )
      }

      // Redaction drops all unknown fields and passes each device entry through its own adapter's
      // redact.
      override fun redact(`value`: RcConnResult): RcConnResult = value.copy(
        dev_list = value.dev_list.redactElements(RcDeviceInfo.ADAPTER),
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
