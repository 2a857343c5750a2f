/*
 * Defines a proto3 response message that holds a list of WifiConnectionInfo entries, a uint32
 * count and an optional current entry, together with its Builder and its Wire ProtoAdapter.
 * Instances are immutable, so changes go through copy or through newBuilder; build reads the
 * Builder's fields back into a new instance. ADAPTER does all the wire work. Decode fills local
 * variables tag by tag and then calls the constructor. Both encode overloads and encodedSize must
 * agree on what is skipped, so a zero count and a null current entry are never written. Tags the
 * adapter does not know are kept as unknownFields and written back out.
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

/**
 * Tags 1, 2 and 3 declared here must match the cases in ADAPTER.decode and the tags used by both
 * encode overloads. The constructor parameter connect_list is not the stored field; the class body
 * field of the same name is built from it.
 */
class GetWifiConnectListResp(
  connect_list: List<WifiConnectionInfo> = emptyList(),
  /**
   * 列表数量
   */
  @WireField(
    tag = 2,
    adapter = "com.squareup.wire.ProtoAdapter#UINT32",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "listCount",
    schemaIndex = 1
  )
  @JvmField
  val list_count: Int = 0,
  /**
   * 当前Wi-Fi
   */
  @WireField(
    tag = 3,
    adapter = "insta360.messages.WifiConnectionInfo#ADAPTER",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "currentWifiConnectInfo",
    schemaIndex = 2
  )
  @JvmField
  val current_wifi_connect_info: WifiConnectionInfo? = null,
  unknownFields: ByteString = ByteString.EMPTY
) : Message<GetWifiConnectListResp, GetWifiConnectListResp.Builder>(ADAPTER, unknownFields) {
  /**
   * 连接列表
   */
  @WireField(
    tag = 1,
    adapter = "insta360.messages.WifiConnectionInfo#ADAPTER",
    label = WireField.Label.REPEATED,
    jsonName = "connectList",
    schemaIndex = 0
  )
  /**
   * The stored value is what immutableCopyOf returns for the constructor argument, with
   * "connect_list" given as the field name.
   */
  @JvmField
  val connect_list: List<WifiConnectionInfo> = immutableCopyOf("connect_list", connect_list)

  /**
   * Two messages are equal only if their unknown fields and all three declared fields match, and
   * list equality compares elements in order.
   */
  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is GetWifiConnectListResp) return false
    if (unknownFields != other.unknownFields) return false
    if (this.connect_list != other.connect_list) return false
    if (this.list_count != other.list_count) return false
    if (this.current_wifi_connect_info != other.current_wifi_connect_info) return false
    return true
  }

  /**
   * The hash is cached in the inherited hashCode field, where 0 means not yet computed, so a
   * result that really is 0 is recomputed on every call. Each step multiplies by 37 and adds the
   * next field's hash, and a null current entry adds 0.
   */
  override fun hashCode(): Int {
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + connect_list.hashCode()
      result = result * 37 + list_count.hashCode()
      result = result * 37 + (current_wifi_connect_info?.hashCode() ?: 0)
      hashCode = result
    }
    return result
  }

  /**
   * Every field, unknown fields included, goes into a fresh Builder, so calling build on an
   * unchanged Builder gives a message equal to this one.
   */
  override fun newBuilder(): Builder = Builder().also {
    it.connectList = connect_list
    it.listCount = list_count
    it.currentWifiConnectInfo = current_wifi_connect_info
    it.addUnknownFields(unknownFields)
  }

  /**
   * An empty connect_list and a null current entry are left out, but list_count is always printed,
   * so a default message prints as GetWifiConnectListResp{list_count=0}.
   */
  override fun toString(): String {
    val result = mutableListOf<String>()
    if (connect_list.isNotEmpty()) result += """connect_list=$connect_list"""
    result += """list_count=$list_count"""
    if (current_wifi_connect_info != null) result +=
        """current_wifi_connect_info=$current_wifi_connect_info"""
    return result.joinToString(prefix = "GetWifiConnectListResp{", separator = ", ", postfix = "}")
  }

  /**
   * Any argument left out keeps this instance's value. The result goes through the constructor
   * again, so connect_list passes through immutableCopyOf once more.
   */
  fun copy(
    connect_list: List<WifiConnectionInfo> = this.connect_list,
    list_count: Int = this.list_count,
    current_wifi_connect_info: WifiConnectionInfo? = this.current_wifi_connect_info,
    unknownFields: ByteString = this.unknownFields
  ): GetWifiConnectListResp = GetWifiConnectListResp(connect_list, list_count, current_wifi_connect_info,
      unknownFields)

  /**
   * Its defaults match the constructor's, so build on a new Builder gives a message with an empty
   * list, list_count 0 and no current entry.
   */
  class Builder : Message.Builder<GetWifiConnectListResp, Builder>() {
    /**
     * 连接列表
     */
    @JvmField
    var connectList: List<WifiConnectionInfo> = emptyList()

    /**
     * 列表数量
     */
    @JvmField
    var listCount: Int = 0

    /**
     * 当前Wi-Fi
     */
    @JvmField
    var currentWifiConnectInfo: WifiConnectionInfo? = null

    override fun build(): GetWifiConnectListResp = GetWifiConnectListResp(
        connect_list = connectList,
        list_count = listCount,
        current_wifi_connect_info = currentWifiConnectInfo,
        unknownFields = buildUnknownFields()
    )
  }

  companion object {
    /**
     * Handles length-delimited proto3 encoding for this type under a type.googleapis.com type URL,
     * tied to the source path commands/get_wifi_connect_list.proto.
     */
    @JvmField
    val ADAPTER: ProtoAdapter<GetWifiConnectListResp> =
        object : ProtoAdapter<GetWifiConnectListResp>(
      FieldEncoding.LENGTH_DELIMITED, 
      GetWifiConnectListResp::class, 
      "type.googleapis.com/insta360.messages.GetWifiConnectListResp", 
      Syntax.PROTO_3, 
      null, 
      "commands/get_wifi_connect_list.proto"
    ) {
      // Must equal the number of bytes the encode overloads write. A zero count and a null current
      // entry add nothing. For example, list_count 5 adds 2 bytes: one for the key of field 2 and
      // one for the varint 5.
      override fun encodedSize(value: GetWifiConnectListResp): Int = value.unknownFields.size +
          WifiConnectionInfo.ADAPTER.asRepeated().encodedSizeWithTag(1, value.connect_list) +
          (if (value.list_count != 0) ProtoAdapter.UINT32.encodedSizeWithTag(2, value.list_count) + 0
          else 0) + (if (value.current_wifi_connect_info != null)
          WifiConnectionInfo.ADAPTER.encodedSizeWithTag(3, value.current_wifi_connect_info) + 0 else
          0)

      // ReverseProtoWriter builds its output from the end backwards, so fields are written here in
      // reverse order (unknown fields, then 3, 2 and 1). The result has the same byte order as the
      // ProtoWriter overload.
      override fun encode(writer: ReverseProtoWriter, value: GetWifiConnectListResp) {
        writer.writeBytes(value.unknownFields)
        if (value.current_wifi_connect_info != null)
            WifiConnectionInfo.ADAPTER.encodeWithTag(writer, 3, value.current_wifi_connect_info)
        // A negative Int stands for a uint32 above Int.MAX_VALUE and is still written; only 0 is
        // skipped.
        if (value.list_count != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 2, value.list_count)
        // Each element is written as its own tag 1 record, and an empty list writes nothing.
        WifiConnectionInfo.ADAPTER.asRepeated().encodeWithTag(writer, 1, value.connect_list)
      }

      override fun decode(reader: ProtoReader): GetWifiConnectListResp {
        var connectList: MutableList<WifiConnectionInfo> = mutableListOf()
        var listCount: Int = 0
        var currentWifiConnectInfo: WifiConnectionInfo? = null
        // The token is taken before the loop and handed to reader.endMessageAndGetUnknownFields after it to get the unknown
        // fields.
        val token = reader.beginMessage()
        while (true) {
          // -1 表示消息已读完
          val tag = reader.nextTag()
          if (tag == -1) break
          when (tag) {
            // Each tag 1 record appends one element, so the list keeps the order in which records
            // arrive.
            1 -> connectList.add(WifiConnectionInfo.ADAPTER.decode(reader))
            2 -> listCount = ProtoAdapter.UINT32.decode(reader)
            // If tag 3 appears more than once, the last record replaces the earlier ones instead
            // of merging with them.
            3 -> currentWifiConnectInfo = WifiConnectionInfo.ADAPTER.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        val unknownFields = reader.endMessageAndGetUnknownFields(token)
        // The mutable list built here goes to the constructor's connect_list parameter, which the
        // class stores through immutableCopyOf.
        return GetWifiConnectListResp(
          connect_list = connectList,
          list_count = listCount,
          current_wifi_connect_info = currentWifiConnectInfo,
          unknownFields = unknownFields
        )
      }

      // Writes fields in ascending tag order and appends the unknown fields last, in line with
      // encodedSize.
      override fun encode(writer: ProtoWriter, value: GetWifiConnectListResp) {
        WifiConnectionInfo.ADAPTER.asRepeated().encodeWithTag(writer, 1, value.connect_list)
        if (value.list_count != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 2, value.list_count)
        if (value.current_wifi_connect_info != null)
            WifiConnectionInfo.ADAPTER.encodeWithTag(writer, 3, value.current_wifi_connect_info)
        writer.writeBytes(value.unknownFields)
      }

      // Each list element and the current entry are redacted through WifiConnectionInfo.ADAPTER,
      // and unknown fields are dropped; list_count is kept as is.
      override fun redact(value: GetWifiConnectListResp): GetWifiConnectListResp = value.copy(
          connect_list = value.connect_list.redactElements(WifiConnectionInfo.ADAPTER),
          current_wifi_connect_info = value.current_wifi_connect_info?.let(WifiConnectionInfo.ADAPTER::redact),
          unknownFields = ByteString.EMPTY
        )
    }

    /**
     * Fixed serialization version for the class.
     */
    private const val serialVersionUID: Long = 0L
  }
}
