/*
 * Defines an immutable protobuf message holding a notification type and at most one payload value.
 * It comes with a Builder and a companion ADAPTER that sizes, encodes, decodes and redacts it
 * through Wire. Decode, build and copy all create instances through the constructor, so its oneof
 * check guards each of them. The type is written only when it differs from
 * SINGLE_HOST_NOTIFY_TYPE_UNKNOWN, and a payload only when it is non-null. Decoding keeps
 * unrecognised tags and unknown enum numbers as unknown bytes, so they are written back out.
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
import com.squareup.wire.internal.countNonNull
import okio.ByteString

/**
 * The five payload properties share the oneof "payload", so the one that is non-null shows which
 * payload is set. The two UINT32 payloads are held as Int, so wire values from 2^31 upward read as
 * negative numbers.
 */
public class SingleHostNotifyInfo(
  @WireField(
    tag = 1,
    adapter = "insta360.messages.SingleHostNotifyType#ADAPTER",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 0
  )
  @JvmField
  public val type: SingleHostNotifyType = SingleHostNotifyType.SINGLE_HOST_NOTIFY_TYPE_UNKNOWN,
  @WireField(
    tag = 2,
    adapter = "insta360.messages.RcScanResult#ADAPTER",
    jsonName = "scanResult",
    oneofName = "payload",
    schemaIndex = 1
  )
  @JvmField
  public val scan_result: RcScanResult? = null,
  @WireField(
    tag = 3,
    adapter = "insta360.messages.RcConnState#ADAPTER",
    jsonName = "connState",
    oneofName = "payload",
    schemaIndex = 2
  )
  @JvmField
  public val conn_state: RcConnState? = null,
  @WireField(
    tag = 4,
    adapter = "insta360.messages.RcConnResult#ADAPTER",
    jsonName = "connResult",
    oneofName = "payload",
    schemaIndex = 3
  )
  @JvmField
  public val conn_result: RcConnResult? = null,
  @WireField(
    tag = 11,
    adapter = "com.squareup.wire.ProtoAdapter#UINT32",
    jsonName = "beepSwitch",
    oneofName = "payload",
    schemaIndex = 4
  )
  @JvmField
  public val beep_switch: Int? = null,
  @WireField(
    tag = 12,
    adapter = "com.squareup.wire.ProtoAdapter#UINT32",
    jsonName = "autoShutdownTime",
    oneofName = "payload",
    schemaIndex = 5
  )
  @JvmField
  public val auto_shutdown_time: Int? = null,
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<SingleHostNotifyInfo, SingleHostNotifyInfo.Builder>(ADAPTER, unknownFields) {
  init {
    // Throws IllegalArgumentException when two or more payloads are non-null, for example
    // conn_state together with beep_switch. The type property is outside the oneof and is not
    // counted.
    require(countNonNull(scan_result, conn_state, conn_result, beep_switch,
        auto_shutdown_time) <= 1) {
      "At most one of scan_result, conn_state, conn_result, beep_switch, auto_shutdown_time may be non-null"
    }
  }

  override fun newBuilder(): Builder = Builder().apply {
    type = this@SingleHostNotifyInfo.type
    scan_result = this@SingleHostNotifyInfo.scan_result
    conn_state = this@SingleHostNotifyInfo.conn_state
    conn_result = this@SingleHostNotifyInfo.conn_result
    beep_switch = this@SingleHostNotifyInfo.beep_switch
    auto_shutdown_time = this@SingleHostNotifyInfo.auto_shutdown_time
    addUnknownFields(unknownFields)
  }

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is SingleHostNotifyInfo) return false
    // Unknown bytes count toward equality, so two messages with the same known fields but
    // different preserved unknown tags are unequal.
    if (unknownFields != other.unknownFields) return false
    if (type != other.type) return false
    if (scan_result != other.scan_result) return false
    if (conn_state != other.conn_state) return false
    if (conn_result != other.conn_result) return false
    if (beep_switch != other.beep_switch) return false
    if (auto_shutdown_time != other.auto_shutdown_time) return false
    return true
  }

  override fun hashCode(): Int {
    // Computed once and cached in the base class field
    var result = super.hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      // Each step folds in one field as result * 37 + hash, and an absent payload adds 0. For
      // example, a running value of 1 and a field hash of 5 give 42.
      result = result * 37 + type.hashCode()
      result = result * 37 + (scan_result?.hashCode() ?: 0)
      result = result * 37 + (conn_state?.hashCode() ?: 0)
      result = result * 37 + (conn_result?.hashCode() ?: 0)
      result = result * 37 + (beep_switch?.hashCode() ?: 0)
      result = result * 37 + (auto_shutdown_time?.hashCode() ?: 0)
      super.hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    // The type is always printed and payloads only when set, as in SingleHostNotifyInfo{type=...,
    // beep_switch=1}.
    result += "type=$type"
    if (scan_result != null) result += "scan_result=$scan_result"
    if (conn_state != null) result += "conn_state=$conn_state"
    if (conn_result != null) result += "conn_result=$conn_result"
    if (beep_switch != null) result += "beep_switch=$beep_switch"
    if (auto_shutdown_time != null) result += "auto_shutdown_time=$auto_shutdown_time"
    return result.joinToString(prefix = "SingleHostNotifyInfo{", separator = ", ", postfix = "}")
  }

  // Runs through the constructor, so setting a second payload without passing null for the current
  // one throws.
  public fun copy(
    type: SingleHostNotifyType = this.type,
    scan_result: RcScanResult? = this.scan_result,
    conn_state: RcConnState? = this.conn_state,
    conn_result: RcConnResult? = this.conn_result,
    beep_switch: Int? = this.beep_switch,
    auto_shutdown_time: Int? = this.auto_shutdown_time,
    unknownFields: ByteString = this.unknownFields,
  ): SingleHostNotifyInfo = SingleHostNotifyInfo(type, scan_result, conn_state, conn_result,
      beep_switch, auto_shutdown_time, unknownFields)

  public class Builder : Message.Builder<SingleHostNotifyInfo, Builder>() {
    @JvmField
    public var type: SingleHostNotifyType = SingleHostNotifyType.SINGLE_HOST_NOTIFY_TYPE_UNKNOWN

    @JvmField
    public var scan_result: RcScanResult? = null

    @JvmField
    public var conn_state: RcConnState? = null

    @JvmField
    public var conn_result: RcConnResult? = null

    @JvmField
    public var beep_switch: Int? = null

    @JvmField
    public var auto_shutdown_time: Int? = null

    // The oneof check runs here, so a builder with more than one payload set fails at build time,
    // not when the fields are assigned.
    override fun build(): SingleHostNotifyInfo = SingleHostNotifyInfo(
      type = type,
      scan_result = scan_result,
      conn_state = conn_state,
      conn_result = conn_result,
      beep_switch = beep_switch,
      auto_shutdown_time = auto_shutdown_time,
      unknownFields = buildUnknownFields()
    )
  }

  public companion object {
    /**
     * The size calculation and both encoders must apply the same omission rules, or the length
     * prefix of an embedded message would not match its bytes.
     */
    @JvmField
    public val ADAPTER: ProtoAdapter<SingleHostNotifyInfo> = object :
        ProtoAdapter<SingleHostNotifyInfo>(
      FieldEncoding.LENGTH_DELIMITED, 
      SingleHostNotifyInfo::class, 
      "type.googleapis.com/insta360.messages.SingleHostNotifyInfo", 
      Syntax.PROTO_3, 
      null, 
      "tc_single_info.proto"
    ) {
      override fun encodedSize(value: SingleHostNotifyInfo): Int {
        var size = value.unknownFields.size
        // Under the proto3 identity rule the default type adds no bytes, which matches both
        // encoders.
        if (value.type != SingleHostNotifyType.SINGLE_HOST_NOTIFY_TYPE_UNKNOWN)
            size += SingleHostNotifyType.ADAPTER.encodedSizeWithTag(1, value.type)
        // encodedSizeWithTag returns 0 for null, so only the payload that is set adds to the size.
        size += RcScanResult.ADAPTER.encodedSizeWithTag(2, value.scan_result)
        size += RcConnState.ADAPTER.encodedSizeWithTag(3, value.conn_state)
        size += RcConnResult.ADAPTER.encodedSizeWithTag(4, value.conn_result)
        size += ProtoAdapter.UINT32.encodedSizeWithTag(11, value.beep_switch)
        size += ProtoAdapter.UINT32.encodedSizeWithTag(12, value.auto_shutdown_time)
        return size
      }

      // ReverseProtoWriter fills its buffer from the end, so writing unknown bytes first and
      // fields in descending tag order gives the same layout as the forward encoder.
      override fun encode(writer: ReverseProtoWriter, value: SingleHostNotifyInfo) {
        writer.writeBytes(value.unknownFields)
        ProtoAdapter.UINT32.encodeWithTag(writer, 12, value.auto_shutdown_time)
        ProtoAdapter.UINT32.encodeWithTag(writer, 11, value.beep_switch)
        RcConnResult.ADAPTER.encodeWithTag(writer, 4, value.conn_result)
        RcConnState.ADAPTER.encodeWithTag(writer, 3, value.conn_state)
        RcScanResult.ADAPTER.encodeWithTag(writer, 2, value.scan_result)
        if (value.type != SingleHostNotifyType.SINGLE_HOST_NOTIFY_TYPE_UNKNOWN)
            SingleHostNotifyType.ADAPTER.encodeWithTag(writer, 1, value.type)
      }

      override fun encode(writer: ProtoWriter, value: SingleHostNotifyInfo) {
        if (value.type != SingleHostNotifyType.SINGLE_HOST_NOTIFY_TYPE_UNKNOWN)
            SingleHostNotifyType.ADAPTER.encodeWithTag(writer, 1, value.type)
        RcScanResult.ADAPTER.encodeWithTag(writer, 2, value.scan_result)
        RcConnState.ADAPTER.encodeWithTag(writer, 3, value.conn_state)
        RcConnResult.ADAPTER.encodeWithTag(writer, 4, value.conn_result)
        ProtoAdapter.UINT32.encodeWithTag(writer, 11, value.beep_switch)
        ProtoAdapter.UINT32.encodeWithTag(writer, 12, value.auto_shutdown_time)
        writer.writeBytes(value.unknownFields)
      }

      override fun decode(reader: ProtoReader): SingleHostNotifyInfo {
        var type: SingleHostNotifyType = SingleHostNotifyType.SINGLE_HOST_NOTIFY_TYPE_UNKNOWN
        var scan_result: RcScanResult? = null
        var conn_state: RcConnState? = null
        var conn_result: RcConnResult? = null
        var beep_switch: Int? = null
        var auto_shutdown_time: Int? = null
        // forEachTag visits every field and returns the bytes collected by readUnknownField and
        // addUnknownField. A repeated tag overwrites the earlier value.
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> try {
              type = SingleHostNotifyType.ADAPTER.decode(reader)
            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              // An enum number missing from SingleHostNotifyType leaves the type at its default
              // and keeps the raw number as an unknown varint on tag 1, so re-encoding reproduces
              // it.
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            2 -> scan_result = RcScanResult.ADAPTER.decode(reader)
            3 -> conn_state = RcConnState.ADAPTER.decode(reader)
            4 -> conn_result = RcConnResult.ADAPTER.decode(reader)
            11 -> beep_switch = ProtoAdapter.UINT32.decode(reader)
            12 -> auto_shutdown_time = ProtoAdapter.UINT32.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        // Input with two different payload tags, for example 3 and 11, reaches the constructor
        // with both set, so decode throws IllegalArgumentException.
        return SingleHostNotifyInfo(
          type = type,
          scan_result = scan_result,
          conn_state = conn_state,
          conn_result = conn_result,
          beep_switch = beep_switch,
          auto_shutdown_time = auto_shutdown_time,
          unknownFields = unknownFields
        )
      }

      // Nested message payloads are redacted by their own adapters and the unknown bytes are
      // dropped. The type and the two integer payloads are copied unchanged.
      override fun redact(value: SingleHostNotifyInfo): SingleHostNotifyInfo = value.copy(
        scan_result = value.scan_result?.let(RcScanResult.ADAPTER::redact),
        conn_state = value.conn_state?.let(RcConnState.ADAPTER::redact),
        conn_result = value.conn_result?.let(RcConnResult.ADAPTER::redact),
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
