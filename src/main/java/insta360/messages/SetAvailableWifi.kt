/*
 * Wraps one optional nested WifiConnectionInfo as a proto3 message and converts it to and from
 * protobuf bytes through ADAPTER. Sizing, encoding, decoding and redacting the nested value are
 * handed to WifiConnectionInfo.ADAPTER, so this class only decides whether it is present: null
 * means absent and nothing is written for tag 1. Tags other than 1 are kept in unknownFields and
 * written back on encode.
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

class SetAvailableWifi (
  @field:WireField(
    tag = 1,
    adapter = "insta360.messages.WifiConnectionInfo#ADAPTER",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "wifiConnectionInfo",
    schemaIndex = 0
  )
  @JvmField
  val wifi_connection_info: WifiConnectionInfo? = null,
  unknownFields: ByteString = ByteString.EMPTY
) : Message<SetAvailableWifi, SetAvailableWifi.Builder>(ADAPTER, unknownFields) {
  override fun newBuilder(): Builder = Builder().also {
    it.wifiConnectionInfo = wifi_connection_info
    it.addUnknownFields(unknownFields)
  }

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is SetAvailableWifi) return false
    if (unknownFields != other.unknownFields) return false
    if (wifi_connection_info != other.wifi_connection_info) return false
    return true
  }

  override fun hashCode(): Int {
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      // A null field contributes 0, so with unknownFields hashing to h and no wifi info the cached
      // result is h * 37.
      result = result * 37 + (wifi_connection_info?.hashCode() ?: 0)
      hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    // A null field is left out of the text, giving SetAvailableWifi{} rather than a null entry.
    if (wifi_connection_info != null) result += """wifi_connection_info=$wifi_connection_info"""
    return result.joinToString(prefix = "SetAvailableWifi{", separator = ", ", postfix = "}")
  }

  fun copy(
    wifi_connection_info: WifiConnectionInfo? = this.wifi_connection_info,
    unknownFields: ByteString = this.unknownFields
  ): SetAvailableWifi = SetAvailableWifi(wifi_connection_info, unknownFields)

  class Builder : Message.Builder<SetAvailableWifi, Builder>() {
    @JvmField
    var wifiConnectionInfo: WifiConnectionInfo? = null

    override fun build(): SetAvailableWifi = SetAvailableWifi(
      wifi_connection_info = wifiConnectionInfo,
      unknownFields = buildUnknownFields()
    )
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<SetAvailableWifi> = object : ProtoAdapter<SetAvailableWifi>(
      FieldEncoding.LENGTH_DELIMITED, 
      SetAvailableWifi::class, 
      "type.googleapis.com/insta360.messages.SetAvailableWifi", 
      Syntax.PROTO_3, 
      null, 
      "commands/set_available_wifi.proto"
    ) {
      override fun encodedSize(value: SetAvailableWifi): Int {
        var size = value.unknownFields.size
        // Adds the tag key, length prefix and nested size only when the message is present,
        // matching both encode methods.
        if (value.wifi_connection_info != null) size += WifiConnectionInfo.ADAPTER.encodedSizeWithTag(1, value.wifi_connection_info)
        return size
      }

      override fun encode(writer: ProtoWriter, value: SetAvailableWifi) {
        if (value.wifi_connection_info != null) WifiConnectionInfo.ADAPTER.encodeWithTag(writer, 1, value.wifi_connection_info)
        writer.writeBytes(value.unknownFields)
      }

      override fun encode(writer: ReverseProtoWriter, value: SetAvailableWifi) {
        // The reverse writer builds from the end, so the unknown bytes written first still follow
        // field 1 in the output.
        writer.writeBytes(value.unknownFields)
        if (value.wifi_connection_info != null) WifiConnectionInfo.ADAPTER.encodeWithTag(writer, 1, value.wifi_connection_info)
      }

      override fun decode(reader: ProtoReader): SetAvailableWifi {
        var wifi_connection_info: WifiConnectionInfo? = null
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            // A repeated tag 1 replaces the earlier value rather than merging with it, so the last
            // occurrence wins.
            1 -> wifi_connection_info = WifiConnectionInfo.ADAPTER.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return SetAvailableWifi(
          wifi_connection_info = wifi_connection_info,
          unknownFields = unknownFields
        )
      }

      // Unlike the other messages here, the nested value is passed to its own adapter's redact, so
      // that adapter's redaction applies inside it too; a null field stays null.
      override fun redact(value: SetAvailableWifi): SetAvailableWifi = value.copy(
        wifi_connection_info = value.wifi_connection_info?.let(WifiConnectionInfo.ADAPTER::redact),
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
