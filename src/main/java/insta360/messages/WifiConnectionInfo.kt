/*
 * Holds six fields (four strings, a WifiConnectionResult and an Int) as a proto3 message and
 * converts it to and from the protobuf wire format. The companion ADAPTER does all of this work,
 * and the class hands it to the Message base so serialisation goes through it. encodedSize and
 * both encode methods skip any field equal to its default (empty string, SUCCESS or zero). decode
 * starts from those same defaults, so a skipped field reads back unchanged. Bytes under tags the
 * decoder does not handle are kept in unknownFields and written back after the known fields.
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
import com.squareup.wire.internal.sanitize
import okio.ByteString

/**
 * Every field is a mutable var, so an instance can change after it is built, and unknownFields
 * carries undecoded bytes through to re-encoding.
 */
class WifiConnectionInfo(
  @field:WireField(adapter = "com.squareup.wire.ProtoAdapter#STRING", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 0, tag = 1)
  @JvmField
  var ssid: String = "",
  @field:WireField(adapter = "com.squareup.wire.ProtoAdapter#STRING", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 1, tag = 2)
  @JvmField
  var bssid: String = "",
  @field:WireField(adapter = "com.squareup.wire.ProtoAdapter#STRING", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 2, tag = 3)
  @JvmField
  var password: String = "",
  @field:WireField(adapter = "com.squareup.wire.ProtoAdapter#STRING", jsonName = "ipAddr", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 3, tag = 4)
  @JvmField
  var ip_addr: String = "",
  @field:WireField(adapter = "insta360.messages.WifiConnectionResult#ADAPTER", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 4, tag = 5)
  @JvmField
  var result: WifiConnectionResult = WifiConnectionResult.SUCCESS,
  @field:WireField(adapter = "com.squareup.wire.ProtoAdapter#INT32", jsonName = "isAuthWifi", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 5, tag = 6)
  @JvmField
  var is_auth_wifi: Int = 0,
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<WifiConnectionInfo, WifiConnectionInfo.WifiConnectionInfoBuilder>(ADAPTER, unknownFields) {
  /**
   * Each default argument is the current value, so only the named arguments differ in the new
   * instance and the receiver is left as it was.
   */
  fun copy(
    ssid: String = this.ssid,
    bssid: String = this.bssid,
    password: String = this.password,
    ip_addr: String = this.ip_addr,
    result: WifiConnectionResult = this.result,
    is_auth_wifi: Int = this.is_auth_wifi,
    unknownFields: ByteString = this.unknownFields,
  ): WifiConnectionInfo = WifiConnectionInfo(ssid, bssid, password, ip_addr, result, is_auth_wifi,
      unknownFields)

  /**
   * Unknown fields take part in equality, so two messages with identical known fields but
   * different preserved bytes compare unequal.
   */
  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is WifiConnectionInfo) return false
    if (unknownFields != other.unknownFields) return false
    if (ssid != other.ssid) return false
    if (bssid != other.bssid) return false
    if (password != other.password) return false
    if (ip_addr != other.ip_addr) return false
    if (result != other.result) return false
    if (is_auth_wifi != other.is_auth_wifi) return false
    return true
  }

  /**
   * The fields are mutable, so the hash is recomputed on every call.
   */
  override fun hashCode(): Int {
    // The hash starts from unknownFields, then folds in each field in tag order, multiplying by 37
    // at each step. The value is also stored in the inherited hashCode field.
    var result = 0
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + ssid.hashCode()
      result = result * 37 + bssid.hashCode()
      result = result * 37 + password.hashCode()
      result = result * 37 + ip_addr.hashCode()
      result = result * 37 + this.result.hashCode()
      result = result * 37 + is_auth_wifi.hashCode()
      hashCode = result
    }
    return result
  }

  /**
   * The builder gets every known field and the preserved unknown bytes, so build() on an unchanged
   * builder gives a message equal to this one.
   */
  override fun newBuilder() = WifiConnectionInfoBuilder().apply {
    ssid = this@WifiConnectionInfo.ssid
    bssid = this@WifiConnectionInfo.bssid
    password = this@WifiConnectionInfo.password
    ip_addr = this@WifiConnectionInfo.ip_addr
    result = this@WifiConnectionInfo.result
    is_auth_wifi = this@WifiConnectionInfo.is_auth_wifi
    addUnknownFields(unknownFields)
  }

  /**
   * String fields pass through sanitize, while the enum and the Int are printed directly.
   */
  override fun toString(): String {
    val result = mutableListOf<String>()
    result += "ssid=${sanitize(ssid)}"
    result += "bssid=${sanitize(bssid)}"
    result += "password=${sanitize(password)}"
    result += "ip_addr=${sanitize(ip_addr)}"
    result += "result=${this.result}"
    result += "is_auth_wifi=${is_auth_wifi}"
    return result.joinToString(prefix = "WifiConnectionInfo{", separator = ", ", postfix = "}")
  }

  /**
   * Its fields start at the same defaults as the message, so building without setting anything
   * yields a message equal to WifiConnectionInfo().
   */
  class WifiConnectionInfoBuilder : Message.Builder<WifiConnectionInfo, WifiConnectionInfoBuilder>() {
    @JvmField
    var ssid: String = ""

    @JvmField
    var bssid: String = ""

    @JvmField
    var password: String = ""

    @JvmField
    var ip_addr: String = ""

    @JvmField
    var result: WifiConnectionResult = WifiConnectionResult.SUCCESS

    @JvmField
    var is_auth_wifi: Int = 0

    override fun build(): WifiConnectionInfo = WifiConnectionInfo(ssid, bssid, password, ip_addr,
        result, is_auth_wifi, buildUnknownFields())
  }

  companion object {
    /**
     * This single adapter instance is passed to every message's base constructor and is the one
     * used for size, both encodings, decoding and redaction.
     */
    @JvmField
    var ADAPTER: ProtoAdapter<WifiConnectionInfo> = object : ProtoAdapter<WifiConnectionInfo>(
      FieldEncoding.LENGTH_DELIMITED, 
      WifiConnectionInfo::class, 
      "type.googleapis.com/insta360.messages.WifiConnectionInfo", 
      Syntax.PROTO_3, 
      null,
      "wifi_connection_info.proto"
    ) {
      // This must skip exactly the fields that encode skips, or the reserved length would not
      // match the bytes written. For example, ssid "abc" adds 5 bytes: one key byte for tag 1, one
      // length byte and three content bytes.
      override fun encodedSize(value: WifiConnectionInfo): Int {
        var size = value.unknownFields.size
        if (value.ssid != "") size += ProtoAdapter.STRING.encodedSizeWithTag(1, value.ssid)
        if (value.bssid != "") size += ProtoAdapter.STRING.encodedSizeWithTag(2, value.bssid)
        if (value.password != "") size += ProtoAdapter.STRING.encodedSizeWithTag(3, value.password)
        if (value.ip_addr != "") size += ProtoAdapter.STRING.encodedSizeWithTag(4, value.ip_addr)
        if (value.result != WifiConnectionResult.SUCCESS) size += WifiConnectionResult.ADAPTER.encodedSizeWithTag(5, value.result)
        if (value.is_auth_wifi != 0) size += ProtoAdapter.INT32.encodedSizeWithTag(6, value.is_auth_wifi)
        return size
      }

      // Known fields go out in ascending tag order, and the preserved unknown bytes go last.
      override fun encode(writer: ProtoWriter, value: WifiConnectionInfo) {
        if (value.ssid != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.ssid)
        if (value.bssid != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.bssid)
        if (value.password != "") ProtoAdapter.STRING.encodeWithTag(writer, 3, value.password)
        if (value.ip_addr != "") ProtoAdapter.STRING.encodeWithTag(writer, 4, value.ip_addr)
        if (value.result != WifiConnectionResult.SUCCESS) WifiConnectionResult.ADAPTER.encodeWithTag(writer, 5, value.result)
        if (value.is_auth_wifi != 0) ProtoAdapter.INT32.encodeWithTag(writer, 6, value.is_auth_wifi)
        writer.writeBytes(value.unknownFields)
      }

      // The reverse writer fills from the end, so fields go in descending tag order.
      override fun encode(writer: ReverseProtoWriter, value: WifiConnectionInfo) {
        writer.writeBytes(value.unknownFields)
        if (value.is_auth_wifi != 0) ProtoAdapter.INT32.encodeWithTag(writer, 6, value.is_auth_wifi)
        if (value.result != WifiConnectionResult.SUCCESS) WifiConnectionResult.ADAPTER.encodeWithTag(writer, 5, value.result)
        if (value.ip_addr != "") ProtoAdapter.STRING.encodeWithTag(writer, 4, value.ip_addr)
        if (value.password != "") ProtoAdapter.STRING.encodeWithTag(writer, 3, value.password)
        if (value.bssid != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.bssid)
        if (value.ssid != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.ssid)
      }

      // Each local starts at the proto3 default, so a field missing from the input keeps that
      // default. If a tag repeats, the last value read wins.
      override fun decode(reader: ProtoReader): WifiConnectionInfo {
        var ssid: String = ""
        var bssid: String = ""
        var password: String = ""
        var ip_addr: String = ""
        var result: WifiConnectionResult = WifiConnectionResult.SUCCESS
        var is_auth_wifi: Int = 0
        val token = reader.beginMessage()
        while (true) {
          val tag = reader.nextTag()
          // nextTag returns -1 once the bytes of this message are used up.
          if (tag == -1) break
          when (tag) {
            1 -> ssid = ProtoAdapter.STRING.decode(reader)
            2 -> bssid = ProtoAdapter.STRING.decode(reader)
            3 -> password = ProtoAdapter.STRING.decode(reader)
            4 -> ip_addr = ProtoAdapter.STRING.decode(reader)
            // An enum number with no matching constant does not fail the decode. The number is
            // kept as an unknown varint under tag 5, and result keeps its earlier value.
            5 -> try { result = WifiConnectionResult.ADAPTER.decode(reader) } catch (e: ProtoAdapter.EnumConstantNotFoundException) { reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong()) }
            6 -> is_auth_wifi = ProtoAdapter.INT32.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        // Bytes collected by readUnknownField are returned here and stored on the new message.
        val unknownFields = reader.endMessageAndGetUnknownFields(token)
        return WifiConnectionInfo(
          ssid = ssid,
          bssid = bssid,
          password = password,
          ip_addr = ip_addr,
          result = result,
          is_auth_wifi = is_auth_wifi,
          unknownFields = unknownFields
        )
      }

      // Only the unknown fields are dropped here, and every known field, including password, is
      // kept as it is.
      override fun redact(value: WifiConnectionInfo): WifiConnectionInfo = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
