/*
 * Defines a proto3 response that holds one optional WifiConnectionInfo at tag 1, with its Builder
 * and Wire ProtoAdapter. It comes from the same commands/get_wifi_connection_info.proto source as
 * the GetWifiConnectionInfo request. Null means the info is absent: encodedSize and both encode
 * overloads skip it, toString leaves it out and redact keeps it null. Decode reads tags until the
 * end of the message, keeps field 1 and gathers every other tag as unknownFields so they can be
 * encoded again.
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

class GetWifiConnectionInfoResp(
  /**
   * wifi连接信息
   */
  @WireField(
    tag = 1,
    adapter = "insta360.messages.WifiConnectionInfo#ADAPTER",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "wifiConnectionInfo",
    schemaIndex = 0
  )
  @JvmField
  val wifi_connection_info: WifiConnectionInfo? = null,
  unknownFields: ByteString = ByteString.EMPTY
) : Message<GetWifiConnectionInfoResp, GetWifiConnectionInfoResp.Builder>(ADAPTER, unknownFields) {
  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is GetWifiConnectionInfoResp) return false
    if (unknownFields != other.unknownFields) return false
    if (this.wifi_connection_info != other.wifi_connection_info) return false
    return true
  }

  /**
   * Cached in the inherited hashCode field, where 0 means not computed, so a hash that really is 0
   * is recomputed on every call. A null info adds 0 to the unknownFields hash times 37.
   */
  override fun hashCode(): Int {
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + (wifi_connection_info?.hashCode() ?: 0)
      hashCode = result
    }
    return result
  }

  override fun newBuilder(): Builder = Builder().also {
    it.wifiConnectionInfo = wifi_connection_info
    it.addUnknownFields(unknownFields)
  }

  /**
   * With no info the output is GetWifiConnectionInfoResp{}.
   */
  override fun toString(): String {
    val result = mutableListOf<String>()
    if (wifi_connection_info != null) result +=
        """wifi_connection_info=$wifi_connection_info"""
    return result.joinToString(prefix = "GetWifiConnectionInfoResp{", separator = ", ", postfix =
        "}")
  }

  fun copy(
    wifi_connection_info: WifiConnectionInfo? = this.wifi_connection_info,
    unknownFields: ByteString = this.unknownFields
  ): GetWifiConnectionInfoResp = GetWifiConnectionInfoResp(wifi_connection_info, unknownFields)

  class Builder : Message.Builder<GetWifiConnectionInfoResp, Builder>() {
    /**
     * wifi连接信息
     */
    @JvmField
    var wifiConnectionInfo: WifiConnectionInfo? = null

    override fun build(): GetWifiConnectionInfoResp = GetWifiConnectionInfoResp(
        wifi_connection_info = wifiConnectionInfo,
        unknownFields = buildUnknownFields()
    )
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<GetWifiConnectionInfoResp> =
        object : ProtoAdapter<GetWifiConnectionInfoResp>(
      FieldEncoding.LENGTH_DELIMITED, 
      GetWifiConnectionInfoResp::class, 
      "type.googleapis.com/insta360.messages.GetWifiConnectionInfoResp", 
      Syntax.PROTO_3, 
      null, 
      "commands/get_wifi_connection_info.proto"
    ) {
      // The if expression is the right operand of the addition, so unknown bytes are always
      // counted and the field adds its tagged size only when it is non-null.
      override fun encodedSize(value: GetWifiConnectionInfoResp): Int = value.unknownFields.size +
          if (value.wifi_connection_info != null)
          WifiConnectionInfo.ADAPTER.encodedSizeWithTag(1, value.wifi_connection_info) + 0 else 0

      // The reverse writer fills from the end, so unknown fields written first land after field 1
      // in the output. This is the same order the ProtoWriter overload produces.
      override fun encode(writer: ReverseProtoWriter, value: GetWifiConnectionInfoResp) {
        writer.writeBytes(value.unknownFields)
        if (value.wifi_connection_info != null)
            WifiConnectionInfo.ADAPTER.encodeWithTag(writer, 1, value.wifi_connection_info)
      }

      override fun decode(reader: ProtoReader): GetWifiConnectionInfoResp {
        var wifiConnectionInfo: WifiConnectionInfo? = null
        val token = reader.beginMessage()
        while (true) {
          // -1 表示消息已读完
          val tag = reader.nextTag()
          if (tag == -1) break
          when (tag) {
            // A repeated tag 1 record overwrites the earlier value; the two are not merged.
            1 -> wifiConnectionInfo = WifiConnectionInfo.ADAPTER.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        val unknownFields = reader.endMessageAndGetUnknownFields(token)
        return GetWifiConnectionInfoResp(
          wifi_connection_info = wifiConnectionInfo,
          unknownFields = unknownFields
        )
      }

      // Field 1 goes first and unknown fields last, and these bytes must total what encodedSize
      // reports.
      override fun encode(writer: ProtoWriter, value: GetWifiConnectionInfoResp) {
        if (value.wifi_connection_info != null) WifiConnectionInfo.ADAPTER.encodeWithTag(writer, 1,
            value.wifi_connection_info)
        writer.writeBytes(value.unknownFields)
      }

      // The nested info is redacted through WifiConnectionInfo.ADAPTER and unknownFields is
      // emptied.
      override fun redact(value: GetWifiConnectionInfoResp): GetWifiConnectionInfoResp = value.copy(
          wifi_connection_info = value.wifi_connection_info?.let(WifiConnectionInfo.ADAPTER::redact),
          unknownFields = ByteString.EMPTY
        )
    }

    /**
     * Fixed serialization version for the class.
     */
    private const val serialVersionUID: Long = 0L
  }
}
