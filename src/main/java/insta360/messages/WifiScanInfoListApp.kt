/*
 * Holds a proto3 message with a repeated list of WifiScanInfoApp entries and an int32 count, and
 * converts it to and from wire bytes through the Wire library. The companion ADAPTER does all
 * serialization, so encodedSize, both encode paths and decode must agree on which fields are
 * written and in what tag order. Builder, copy and newBuilder all pass through the constructor,
 * and tags not in this schema are kept as raw bytes so that re-encoding preserves them.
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

class WifiScanInfoListApp(
  wifi_info: List<WifiScanInfoApp> = emptyList(),
  list_count: Int = 0,
  unknownFields: ByteString = ByteString.EMPTY
) : Message<WifiScanInfoListApp, WifiScanInfoListApp.Builder>(ADAPTER, unknownFields) {
  /**
   * Tag 1 repeats, so each element is written as its own length-delimited tag-1 record, and an
   * empty list writes nothing.
   */
  @WireField(
      tag = 1,
      label = WireField.Label.REPEATED,
      jsonName =
      "wifiInfo", schemaIndex =
      0, adapter = "insta360.messages.WifiScanInfoApp#ADAPTER")
  @JvmField
  var wifi_info: List<WifiScanInfoApp> = immutableCopyOf("wifi_info", wifi_info)

  /**
   * OMIT_IDENTITY means the proto3 default 0 is never written. Nothing here keeps list_count equal
   * to wifi_info.size; decode takes each value as read.
   */
  @WireField(tag = 2, label = WireField.Label.OMIT_IDENTITY, jsonName = "listCount", schemaIndex =
      1, adapter = "com.squareup.wire.ProtoAdapter#INT32")
  @JvmField
  var list_count: Int = list_count

  /**
   * Copies both fields and the retained unknown bytes, so newBuilder().build() gives a message
   * equal to this one.
   */
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.wifiInfo = wifi_info
    builder.listCount = list_count
    builder.addUnknownFields(unknownFields)
    return builder
  }

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is WifiScanInfoListApp) return false
    // Unknown bytes count toward equality, so two messages with the same fields but different
    // unrecognized data are unequal.
    if (unknownFields != other.unknownFields) return false
    if (wifi_info != other.wifi_info) return false
    if (list_count != other.list_count) return false
    return true
  }

  override fun hashCode(): Int {
    // The fields are mutable, so the hash is recomputed on every call.
    var result = 0
    if (result == 0) {
      result = unknownFields.hashCode()
      // Each step folds in the next field as result * 37 + fieldHash. Int.hashCode() is the value
      // itself, so list_count = 3 adds exactly 3 in the last step.
      result = result * 37 + wifi_info.hashCode()
      result = result * 37 + list_count.hashCode()
      hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    // An empty list is left out but list_count always prints, so a default message reads
    // WifiScanInfoListApp{list_count=0}.
    if (wifi_info.isNotEmpty()) result += """wifi_info=$wifi_info"""
    result += """list_count=$list_count"""
    return result.joinToString(", ", "WifiScanInfoListApp{", "}")
  }

  fun copy(
      wifi_info: List<WifiScanInfoApp> = this.wifi_info,
      list_count: Int = this.list_count,
      unknownFields: ByteString = this.unknownFields
  ): WifiScanInfoListApp = WifiScanInfoListApp(wifi_info, list_count, unknownFields)

  class Builder : Message.Builder<WifiScanInfoListApp, Builder>() {
    @JvmField
    var wifiInfo: List<WifiScanInfoApp> = emptyList()

    @JvmField
    var listCount = 0

    override fun build(): WifiScanInfoListApp = WifiScanInfoListApp(wifiInfo, listCount, buildUnknownFields())
  }

  companion object {
    /**
     * The message is LENGTH_DELIMITED because, when nested, it is written as a length-prefixed
     * block. The type URL names it when it is packed into google.protobuf.Any.
     */
    @JvmField
    val ADAPTER: ProtoAdapter<WifiScanInfoListApp> = object :
        ProtoAdapter<WifiScanInfoListApp>(FieldEncoding.LENGTH_DELIMITED,
        WifiScanInfoListApp::class,
        "type.googleapis.com/insta360.messages.WifiScanInfoListApp", Syntax.PROTO_3, null,
        "wifi_scan_info_app.proto") {
      // This must match encode byte for byte. A tag-1 element whose own encoding is 20 bytes adds
      // 22 here: one tag byte, one length byte and 20 payload bytes.
      override fun encodedSize(value: WifiScanInfoListApp): Int {
        var size = value.unknownFields.size
        size += WifiScanInfoApp.ADAPTER.asRepeated().encodedSizeWithTag(1, value.wifi_info)
        if (value.list_count != 0) size += ProtoAdapter.INT32.encodedSizeWithTag(2,
            value.list_count)
        return size
      }

      override fun encode(writer: ProtoWriter, value: WifiScanInfoListApp) {
        WifiScanInfoApp.ADAPTER.asRepeated().encodeWithTag(writer, 1, value.wifi_info)
        if (value.list_count != 0) ProtoAdapter.INT32.encodeWithTag(writer, 2, value.list_count)
        writer.writeBytes(value.unknownFields)
      }

      // The reverse writer fills its buffer from the end backward, so fields go in the opposite
      // order to the forward encode. The result is the same bytes, with unknown fields still last.
      override fun encode(writer: ReverseProtoWriter, value: WifiScanInfoListApp) {
        writer.writeBytes(value.unknownFields)
        if (value.list_count != 0) ProtoAdapter.INT32.encodeWithTag(writer, 2, value.list_count)
        WifiScanInfoApp.ADAPTER.asRepeated().encodeWithTag(writer, 1, value.wifi_info)
      }

      // Tag -1 marks the end of this message. Tag-1 records are appended in wire order, a repeated
      // tag 2 keeps its last value, and any other tag is stored as unknown bytes.
      override fun decode(reader: ProtoReader): WifiScanInfoListApp {
        val wifi_info = mutableListOf<WifiScanInfoApp>()
        var list_count = 0
        val unknownFields = reader.beginMessage()
        while (true) {
          when (val tag = reader.nextTag()) {
            -1 -> break
            1 -> wifi_info.add(WifiScanInfoApp.ADAPTER.decode(reader))
            2 -> list_count = ProtoAdapter.INT32.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return WifiScanInfoListApp(
          wifi_info = wifi_info,
          list_count = list_count,
          unknownFields = reader.endMessageAndGetUnknownFields(unknownFields)
        )
      }

      // Each list element goes through its own adapter's redact and the unknown bytes are dropped.
      // list_count is kept as it is.
      override fun redact(value: WifiScanInfoListApp): WifiScanInfoListApp = value.copy(
        wifi_info = value.wifi_info.redactElements(WifiScanInfoApp.ADAPTER),
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
