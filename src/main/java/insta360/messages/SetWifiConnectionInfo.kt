/*
 * Defines a proto3 message wrapping one optional WifiConnectionInfo submessage at tag 1, with the
 * Wire ProtoAdapter that converts it to and from bytes. Instances come from the constructor,
 * copy(), or a Builder whose build() snapshots wifiConnectionInfo and any accumulated unknown
 * fields. On decode, tag 1 fills the submessage and every other tag is kept in unknownFields,
 * which both encoders place after the submessage. A null submessage is not written, so an instance
 * without it encodes to just its unknown bytes.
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

public class SetWifiConnectionInfo(
  @field:WireField(
    tag = 1,
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "wifiConnectionInfo",
    schemaIndex = 0,
    adapter = "insta360.messages.WifiConnectionInfo#ADAPTER"
  )
  public val wifi_connection_info: WifiConnectionInfo? = null,
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<SetWifiConnectionInfo, SetWifiConnectionInfo.Builder>(ADAPTER, unknownFields) {
  public override fun newBuilder(): Builder {
    val builder = Builder()
    builder.wifiConnectionInfo = wifi_connection_info
    builder.addUnknownFields(unknownFields)
    return builder
  }

  public override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is SetWifiConnectionInfo) return false
    if (unknownFields != other.unknownFields) return false
    if (wifi_connection_info != other.wifi_connection_info) return false
    return true
  }

  /**
   * Cached in the inherited hashCode field with 0 meaning unset; the value is hash(unknownFields)
   * * 37 + hash(wifi_connection_info), the latter taken as 0 when null.
   */
  public override fun hashCode(): Int {
    var hashCode = this.hashCode
    if (hashCode == 0) {
      val i = unknownFields.hashCode() * 37
      hashCode = i + (wifi_connection_info?.hashCode() ?: 0)
      this.hashCode = hashCode
    }
    return hashCode
  }

  public override fun toString(): String {
    val collection: MutableCollection<String> = ArrayList()
    if (wifi_connection_info != null) collection.add("wifi_connection_info=$wifi_connection_info")
    return collection.joinToString(", ", "SetWifiConnectionInfo{", "}")
  }

  public fun copy(wifi_connection_info: WifiConnectionInfo? = this.wifi_connection_info,
      unknownFields: ByteString = this.unknownFields): SetWifiConnectionInfo =
      SetWifiConnectionInfo(wifi_connection_info, unknownFields)

  public class Builder : Message.Builder<SetWifiConnectionInfo, Builder>() {
    public var wifiConnectionInfo: WifiConnectionInfo? = null

    public override fun build(): SetWifiConnectionInfo = SetWifiConnectionInfo(
      wifi_connection_info = wifiConnectionInfo,
      unknownFields = buildUnknownFields(),
    )

  }

  public companion object {
    @JvmField
    public val ADAPTER: ProtoAdapter<SetWifiConnectionInfo> = object :
        ProtoAdapter<SetWifiConnectionInfo>(
      FieldEncoding.LENGTH_DELIMITED, 
      SetWifiConnectionInfo::class, 
      "type.googleapis.com/insta360.messages.SetWifiConnectionInfo", 
      Syntax.PROTO_3, 
      null,
      "commands/set_wifi_connection_info.proto"
    ) {
      // Unknown bytes are written first here, but the reverse writer places them last in the
      // output, matching the forward encoder's layout.
      public override fun encode(writer: ReverseProtoWriter, `value`: SetWifiConnectionInfo) {
        writer.writeBytes(value.unknownFields)
        if (value.wifi_connection_info != null) WifiConnectionInfo.ADAPTER.encodeWithTag(writer, 1,
            value.wifi_connection_info)
      }

      public override fun decode(reader: ProtoReader): SetWifiConnectionInfo {
        val token = reader.beginMessage()
        var wifiConnectionInfo: WifiConnectionInfo? = null
        while (true) {
          val tag = reader.nextTag()
          if (tag == -1) break
          when (tag) {
            // If tag 1 appears more than once, the last occurrence replaces earlier ones instead
            // of being merged with them.
            1 -> wifiConnectionInfo = WifiConnectionInfo.ADAPTER.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return SetWifiConnectionInfo(
          wifi_connection_info = wifiConnectionInfo,
          unknownFields = reader.endMessageAndGetUnknownFields(token)
        )
      }

      public override fun encode(writer: ProtoWriter, `value`: SetWifiConnectionInfo) {
        if (value.wifi_connection_info != null) WifiConnectionInfo.ADAPTER.encodeWithTag(writer, 1,
            value.wifi_connection_info)
        writer.writeBytes(value.unknownFields)
      }

      // Must equal the byte count the encoders produce, so the submessage's tagged size is added
      // only when it would actually be written.
      public override fun encodedSize(`value`: SetWifiConnectionInfo): Int {
        var size = value.unknownFields.size
        if (value.wifi_connection_info != null) size +=
            WifiConnectionInfo.ADAPTER.encodedSizeWithTag(1, value.wifi_connection_info)
        return size
      }

      // Which submessage fields get cleared is decided by WifiConnectionInfo's own adapter;
      // unknown fields are dropped here in every case.
      public override fun redact(`value`: SetWifiConnectionInfo): SetWifiConnectionInfo =
          value.copy(
        wifi_connection_info = value.wifi_connection_info?.let(WifiConnectionInfo.ADAPTER::redact),
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
