/*
 * Models a proto3 message that carries one host command code and at most one parameter from the
 * params oneof, and converts it to and from protobuf bytes with Wire. The constructor enforces the
 * oneof rule, and each Builder oneof setter keeps that rule by clearing the other two members. The
 * companion ADAPTER does the byte conversion. Decoding gathers fields into locals and then calls
 * the constructor, so parsed data passes the same check. Field numbers not handled here are kept
 * in unknownFields and written back on encode.
 */
package insta360.messages

import com.squareup.wire.EnumAdapter
import com.squareup.wire.FieldEncoding
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum
import com.squareup.wire.WireField
import com.squareup.wire.internal.countNonNull
import okio.ByteString

/**
 * cmd is OMIT_IDENTITY, so its default SINGLE_HOST_CMD_TYPE_UNKNOWN (0) is never written to the
 * wire. The three params members use null to mean absent.
 */
class SingleHostCmdInfo(
  @field:WireField(
    tag = 1,
    adapter = "insta360.messages.SingleHostCmdType#ADAPTER",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 0
  )
  val cmd: SingleHostCmdType = SingleHostCmdType.SINGLE_HOST_CMD_TYPE_UNKNOWN,
  @field:WireField(
    tag = 2,
    adapter = "insta360.messages.SingleHostCmdInfo${'$'}RcScanEnableType#ADAPTER",
    jsonName = "scanEnable",
    oneofName = "params",
    schemaIndex = 1
  )
  val scan_enable: RcScanEnableType? = null,
  @field:WireField(
    tag = 3,
    adapter = "com.squareup.wire.ProtoAdapter#BYTES",
    oneofName = "params",
    schemaIndex = 2
  )
  val mac: ByteString? = null,
  @field:WireField(
    tag = 11,
    adapter = "insta360.messages.FunctionMode#ADAPTER",
    jsonName = "presetLiveviewMode",
    oneofName = "params",
    schemaIndex = 3
  )
  val preset_liveview_mode: FunctionMode? = null,
  unknownFields: ByteString = ByteString.EMPTY
) : com.squareup.wire.Message<SingleHostCmdInfo, SingleHostCmdInfo.Builder>(ADAPTER, unknownFields) {
  init {
    // countNonNull counts the non-null arguments. If both scan_enable and mac are set, the count
    // is 2 and an IllegalArgumentException is thrown, including when decode meets both tags in one
    // payload.
    require(1 >= countNonNull(scan_enable, mac, preset_liveview_mode)) {
      "At most one of scan_enable, mac, preset_liveview_mode may be non-null"
    }
  }

  /**
   * Fields are copied straight into the builder fields rather than through the setters, so no
   * oneof clearing happens here; the source message already satisfies the rule.
   */
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.cmd = cmd
    builder.scan_enable = scan_enable
    builder.mac = mac
    builder.preset_liveview_mode = preset_liveview_mode
    builder.addUnknownFields(unknownFields)
    return builder
  }

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is SingleHostCmdInfo) return false
    // Retained unknown bytes take part in equality, so messages with equal known fields can still
    // differ.
    if (unknownFields != other.unknownFields) return false
    if (cmd != other.cmd) return false
    if (scan_enable != other.scan_enable) return false
    if (mac != other.mac) return false
    if (preset_liveview_mode != other.preset_liveview_mode) return false
    return true
  }

  override fun hashCode(): Int {
    // hashCode is the cache inherited from Message, where 0 means not yet computed. A message
    // whose real hash is 0 is therefore recomputed on every call.
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + cmd.hashCode()
      result = result * 37 + (scan_enable?.hashCode() ?: 0)
      result = result * 37 + (mac?.hashCode() ?: 0)
      result = result * 37 + (preset_liveview_mode?.hashCode() ?: 0)
      hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    result += """cmd=$cmd"""
    // cmd is always listed, but oneof members are listed only when present.
    if (scan_enable != null) result += """scan_enable=$scan_enable"""
    if (mac != null) result += """mac=$mac"""
    if (preset_liveview_mode != null) result += """preset_liveview_mode=$preset_liveview_mode"""
    return result.joinToString(prefix = "SingleHostCmdInfo{", separator = ", ", postfix = "}")
  }

  fun copy(
    cmd: SingleHostCmdType = this.cmd,
    scan_enable: RcScanEnableType? = this.scan_enable,
    mac: ByteString? = this.mac,
    preset_liveview_mode: FunctionMode? = this.preset_liveview_mode,
    unknownFields: ByteString = this.unknownFields
  ): SingleHostCmdInfo = SingleHostCmdInfo(cmd, scan_enable, mac, preset_liveview_mode,
      unknownFields)

  class Builder : com.squareup.wire.Message.Builder<SingleHostCmdInfo, Builder>() {
    @JvmField
    var cmd: SingleHostCmdType = SingleHostCmdType.SINGLE_HOST_CMD_TYPE_UNKNOWN

    @JvmField
    var scan_enable: RcScanEnableType? = null

    @JvmField
    var mac: ByteString? = null

    @JvmField
    var preset_liveview_mode: FunctionMode? = null

    fun cmd(cmd: SingleHostCmdType): Builder {
      this.cmd = cmd
      return this
    }

    // The last oneof setter called wins. Passing null leaves all three params members null.
    fun scan_enable(scan_enable: RcScanEnableType?): Builder {
      this.scan_enable = scan_enable
      this.mac = null
      this.preset_liveview_mode = null
      return this
    }

    fun mac(mac: ByteString?): Builder {
      this.mac = mac
      this.scan_enable = null
      this.preset_liveview_mode = null
      return this
    }

    fun preset_liveview_mode(preset_liveview_mode: FunctionMode?): Builder {
      this.preset_liveview_mode = preset_liveview_mode
      this.scan_enable = null
      this.mac = null
      return this
    }

    override fun build(): SingleHostCmdInfo = SingleHostCmdInfo(
      cmd = cmd,
      scan_enable = scan_enable,
      mac = mac,
      preset_liveview_mode = preset_liveview_mode,
      unknownFields = buildUnknownFields()
    )
  }

  /**
   * Wire numbers 0 to 2, where 0 is the identity default. Any other number makes fromValue return
   * null, and the adapter turns that into EnumConstantNotFoundException during decode.
   */
  enum class RcScanEnableType(
    override val `value`: Int
  ) : WireEnum {
    RC_SCAN_ENABLE_TYPE_UNKNOWN(0),
    RC_SCAN_ENABLE_TYPE_ON(1),
    RC_SCAN_ENABLE_TYPE_OFF(2);

    companion object {
      @JvmField
      val ADAPTER: ProtoAdapter<RcScanEnableType> = object : EnumAdapter<RcScanEnableType>(
        RcScanEnableType::class,
        Syntax.PROTO_3,
        RC_SCAN_ENABLE_TYPE_UNKNOWN
      ) {
        override fun fromValue(`value`: Int): RcScanEnableType? = RcScanEnableType.fromValue(value)
      }

      @JvmStatic
      fun fromValue(`value`: Int): RcScanEnableType? = when (value) {
        0 -> RC_SCAN_ENABLE_TYPE_UNKNOWN
        1 -> RC_SCAN_ENABLE_TYPE_ON
        2 -> RC_SCAN_ENABLE_TYPE_OFF
        else -> null
      }
    }
  }

  companion object {
    private const val serialVersionUID: Long = 0L

    @JvmField
    val ADAPTER: ProtoAdapter<SingleHostCmdInfo> = object : ProtoAdapter<SingleHostCmdInfo>(
      FieldEncoding.LENGTH_DELIMITED, 
      SingleHostCmdInfo::class, 
      "type.googleapis.com/insta360.messages.SingleHostCmdInfo", 
      Syntax.PROTO_3, 
      null, 
      "tc_single_info.proto"
    ) {
      // Example: with cmd RC_SCAN (1), scan_enable ON and no unknown bytes, tag 1 costs a 1-byte
      // key plus a 1-byte value. Tag 2 costs the same, for 4 in total. Tag 11's key is 88, which
      // still fits in one byte.
      override fun encodedSize(value: SingleHostCmdInfo): Int {
        var size = value.unknownFields.size
        if (value.cmd != SingleHostCmdType.SINGLE_HOST_CMD_TYPE_UNKNOWN) size +=
            SingleHostCmdType.ADAPTER.encodedSizeWithTag(1, value.cmd)
        // encodedSizeWithTag adds 0 for a null value. Unlike cmd, a present member equal to its
        // zero value, such as RC_SCAN_ENABLE_TYPE_UNKNOWN, is still counted and written.
        size += RcScanEnableType.ADAPTER.encodedSizeWithTag(2, value.scan_enable)
        size += ProtoAdapter.BYTES.encodedSizeWithTag(3, value.mac)
        size += FunctionMode.ADAPTER.encodedSizeWithTag(11, value.preset_liveview_mode)
        return size
      }

      // The forward writer emits fields in ascending tag order and appends the unknown bytes last.
      override fun encode(writer: ProtoWriter, value: SingleHostCmdInfo) {
        if (value.cmd != SingleHostCmdType.SINGLE_HOST_CMD_TYPE_UNKNOWN)
            SingleHostCmdType.ADAPTER.encodeWithTag(writer, 1, value.cmd)
        RcScanEnableType.ADAPTER.encodeWithTag(writer, 2, value.scan_enable)
        ProtoAdapter.BYTES.encodeWithTag(writer, 3, value.mac)
        FunctionMode.ADAPTER.encodeWithTag(writer, 11, value.preset_liveview_mode)
        writer.writeBytes(value.unknownFields)
      }

      // ReverseProtoWriter fills its buffer from the end, so these steps run in the opposite order
      // to produce the same bytes as the forward encode.
      override fun encode(writer: ReverseProtoWriter, value: SingleHostCmdInfo) {
        writer.writeBytes(value.unknownFields)
        FunctionMode.ADAPTER.encodeWithTag(writer, 11, value.preset_liveview_mode)
        ProtoAdapter.BYTES.encodeWithTag(writer, 3, value.mac)
        RcScanEnableType.ADAPTER.encodeWithTag(writer, 2, value.scan_enable)
        if (value.cmd != SingleHostCmdType.SINGLE_HOST_CMD_TYPE_UNKNOWN)
            SingleHostCmdType.ADAPTER.encodeWithTag(writer, 1, value.cmd)
      }

      override fun decode(reader: ProtoReader): SingleHostCmdInfo {
        var cmd: SingleHostCmdType = SingleHostCmdType.SINGLE_HOST_CMD_TYPE_UNKNOWN
        var scan_enable: RcScanEnableType? = null
        var mac: ByteString? = null
        var preset_liveview_mode: FunctionMode? = null
        // forEachTag reads fields until the message ends and returns the bytes collected by
        // readUnknownField and addUnknownField.
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            // An unrecognised enum number is kept as a varint unknown field so it survives
            // re-encoding. For example, cmd 7 leaves cmd at UNKNOWN and stores tag 1 with value 7
            // in unknownFields.
            1 -> try {
              cmd = SingleHostCmdType.ADAPTER.decode(reader)
            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            2 -> try {
              scan_enable = RcScanEnableType.ADAPTER.decode(reader)
            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            // If a tag repeats, the later value overwrites the earlier one.
            3 -> mac = ProtoAdapter.BYTES.decode(reader)
            11 -> try {
              preset_liveview_mode = FunctionMode.ADAPTER.decode(reader)
            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            else -> reader.readUnknownField(tag)
          }
        }
        return SingleHostCmdInfo(
          cmd = cmd,
          scan_enable = scan_enable,
          mac = mac,
          preset_liveview_mode = preset_liveview_mode,
          unknownFields = unknownFields
        )
      }

      // Redaction only drops unknownFields, because no field here is marked redacted.
      override fun redact(value: SingleHostCmdInfo): SingleHostCmdInfo = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    /**
     * This builds a message in DSL style, for example build {
     * cmd(SingleHostCmdType.SINGLE_HOST_CMD_TYPE_RC_SCAN);
     * scan_enable(RcScanEnableType.RC_SCAN_ENABLE_TYPE_ON) }.
     */
    inline fun build(body: Builder.() -> kotlin.Unit): SingleHostCmdInfo = Builder().apply(body).build()
  }
}
