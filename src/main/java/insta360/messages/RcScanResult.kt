/*
 * Defines an immutable protobuf message for a scan result, carrying a repeated RcDeviceInfo list
 * at tag 1, plus its builder and Wire adapter. The adapter reads the list from tag-1 records and
 * saves unrecognised tags as unknown-field bytes, which are written out again on encode. A builder
 * obtained from newBuilder starts with this message's list and unknown fields, and build() turns
 * it back into a new immutable message.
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

class RcScanResult(
  dev_list: List<RcDeviceInfo> = emptyList(),
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<RcScanResult, RcScanResult.Builder>(ADAPTER, unknownFields) {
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
      this.unknownFields): RcScanResult = RcScanResult(dev_list, unknownFields)

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is RcScanResult) return false
    if (unknownFields != other.unknownFields) return false
    if (dev_list != other.dev_list) return false
    return true
  }

  override fun hashCode(): Int {
    var result = super.hashCode
    // A result of 0 triggers computation and caching; for example, after the first call the stored
    // value is reused until the object is discarded.
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + dev_list.hashCode()
      super.hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    // Only a non-empty list is printed; two devices show as "RcScanResult{dev_list=[..., ...]}".
    if (dev_list.isNotEmpty()) result += """dev_list=$dev_list"""
    return result.joinToString(prefix = "RcScanResult{", separator = ", ", postfix = "}")
  }

  class Builder : Message.Builder<RcScanResult, Builder>() {
    @JvmField
    var devList: List<RcDeviceInfo> = emptyList()

    override fun build(): RcScanResult = RcScanResult(
      dev_list = devList,
      unknownFields = buildUnknownFields()
    )
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<RcScanResult> = object : ProtoAdapter<RcScanResult>(
      FieldEncoding.LENGTH_DELIMITED, 
      RcScanResult::class, 
      "type.googleapis.com/insta360.messages.RcScanResult", 
      Syntax.PROTO_3, 
      null, 
      "tc_single_info.proto"
    ) {
      override fun encodedSize(value: RcScanResult): Int {
        var size = value.unknownFields.size
        // Size is the unknown bytes plus, per element, the tag, a length prefix and the element's
        // own encoded size.
        size += RcDeviceInfo.ADAPTER.asRepeated().encodedSizeWithTag(1, value.dev_list)
        return size
      }

      override fun encode(writer: ProtoWriter, value: RcScanResult) {
        writer.writeBytes(value.unknownFields)
        RcDeviceInfo.ADAPTER.asRepeated().encodeWithTag(writer, 1, value.dev_list)
      }

      // Writing happens back to front here, so the list comes first and the unknown bytes last to
      // end up ahead of the list in the output.
      override fun encode(writer: ReverseProtoWriter, value: RcScanResult) {
        RcDeviceInfo.ADAPTER.asRepeated().encodeWithTag(writer, 1, value.dev_list)
        writer.writeBytes(value.unknownFields)
      }

      override fun decode(reader: ProtoReader): RcScanResult {
        var dev_list = mutableListOf<RcDeviceInfo>()
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            // Every tag-1 occurrence adds one element, so a device list split across several
            // records is merged in arrival order.
            1 -> dev_list.add(RcDeviceInfo.ADAPTER.decode(reader))
            else -> reader.readUnknownField(tag)
          }
        }
        return RcScanResult(
          dev_list = dev_list,
          unknownFields = unknownFields
        )
      }

      // The redacted copy keeps the list length but clears unknown fields, so unparsed data never
      // reaches logged output.
      override fun redact(`value`: RcScanResult): RcScanResult = value.copy(
        dev_list = value.dev_list.redactElements(RcDeviceInfo.ADAPTER),
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
