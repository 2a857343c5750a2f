/*
 * Holds three uint32 counters, video_send_kbps, video_ratains_kbps and video_current_delay, plus
 * an optional nested FcWifiStatusInfo as an immutable proto3 message, with ADAPTER converting it
 * to and from protobuf bytes. The counters are skipped on the wire when 0. wifi_info is written
 * only when non-null and is sized, encoded, decoded and redacted by FcWifiStatusInfo.ADAPTER.
 * newBuilder, copy and Builder.build move the same four fields plus unknown bytes between the
 * immutable and mutable forms. Unknown tags seen by decode are written back after the known
 * fields.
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

/**
 * Absence of wifi_info is marked by null rather than by an empty message, so a non-null wifi_info
 * is always written as tag 4, even when its own encoding is empty, and reads back as non-null.
 */
class WtVideoSenderStats(
  @WireField(
    tag = 1,
    adapter = "com.squareup.wire.ProtoAdapter#UINT32",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "videoSendKbps",
    schemaIndex = 0,
  )
  @JvmField
  val video_send_kbps: Int = 0,
  @WireField(
    tag = 2,
    adapter = "com.squareup.wire.ProtoAdapter#UINT32",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "videoRatainsKbps",
    schemaIndex = 1,
  )
  @JvmField
  val video_ratains_kbps: Int = 0,
  @WireField(
    tag = 3,
    adapter = "com.squareup.wire.ProtoAdapter#UINT32",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "videoCurrentDelay",
    schemaIndex = 2,
  )
  @JvmField
  val video_current_delay: Int = 0,
  @WireField(
    tag = 4,
    adapter = "insta360.messages.FcWifiStatusInfo#ADAPTER",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "wifiInfo",
    schemaIndex = 3,
  )
  @JvmField
  val wifi_info: FcWifiStatusInfo? = null,
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<WtVideoSenderStats, WtVideoSenderStats.Builder>(ADAPTER, unknownFields) {
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.video_send_kbps = video_send_kbps
    builder.video_ratains_kbps = video_ratains_kbps
    builder.video_current_delay = video_current_delay
    builder.wifi_info = wifi_info
    builder.addUnknownFields(unknownFields)
    return builder
  }

  /**
   * wifi_info is compared with its own equals; a null on only one side makes the messages unequal.
   */
  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is WtVideoSenderStats) return false
    if (unknownFields != other.unknownFields) return false
    if (video_send_kbps != other.video_send_kbps) return false
    if (video_ratains_kbps != other.video_ratains_kbps) return false
    if (video_current_delay != other.video_current_delay) return false
    if (wifi_info != other.wifi_info) return false
    return true
  }

  /**
   * Cached the same way as the counters-only message: 0 means not yet computed. A null wifi_info
   * contributes 0 before the next multiply by 37.
   */
  override fun hashCode(): Int {
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + video_send_kbps.hashCode()
      result = result * 37 + video_ratains_kbps.hashCode()
      result = result * 37 + video_current_delay.hashCode()
      result = result * 37 + (wifi_info?.hashCode() ?: 0)
      hashCode = result
    }
    return result
  }

  /**
   * The counters print even when 0, but wifi_info is listed only when present.
   */
  override fun toString(): String {
    val result = mutableListOf<String>()
    result += "video_send_kbps=$video_send_kbps"
    result += "video_ratains_kbps=$video_ratains_kbps"
    result += "video_current_delay=$video_current_delay"
    if (wifi_info != null) result += "wifi_info=$wifi_info"
    return result.joinToString(prefix = "WtVideoSenderStats{", separator = ", ", postfix = "}")
  }

  fun copy(
    video_send_kbps: Int = this.video_send_kbps,
    video_ratains_kbps: Int = this.video_ratains_kbps,
    video_current_delay: Int = this.video_current_delay,
    wifi_info: FcWifiStatusInfo? = this.wifi_info,
    unknownFields: ByteString = this.unknownFields,
  ): WtVideoSenderStats = WtVideoSenderStats(video_send_kbps, video_ratains_kbps,
      video_current_delay, wifi_info, unknownFields)

  /**
   * Mutable form used by newBuilder; newBuilder assigns the message's wifi_info reference to it
   * directly.
   */
  class Builder : Message.Builder<WtVideoSenderStats, Builder>() {
    @JvmField
    var video_send_kbps: Int = 0

    @JvmField
    var video_ratains_kbps: Int = 0

    @JvmField
    var video_current_delay: Int = 0

    @JvmField
    var wifi_info: FcWifiStatusInfo? = null

    override fun build(): WtVideoSenderStats = WtVideoSenderStats(
      video_send_kbps = video_send_kbps,
      video_ratains_kbps = video_ratains_kbps,
      video_current_delay = video_current_delay,
      wifi_info = wifi_info,
      unknownFields = buildUnknownFields()
    )
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<WtVideoSenderStats> = object :
        ProtoAdapter<WtVideoSenderStats>(
      FieldEncoding.LENGTH_DELIMITED, 
      WtVideoSenderStats::class, 
      "type.googleapis.com/insta360.messages.WtVideoSenderStats", 
      Syntax.PROTO_3, 
      null, 
      "commands/wt_stats.proto"
    ) {
      // A present wifi_info adds its tag byte, a length varint and the nested message's own size,
      // all computed by FcWifiStatusInfo.ADAPTER.encodedSizeWithTag. For a counter, for example,
      // video_send_kbps = 128 adds 1 tag byte plus 2 varint bytes.
      override fun encodedSize(value: WtVideoSenderStats): Int {
        var size = value.unknownFields.size
        if (value.video_send_kbps != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(1,
            value.video_send_kbps)
        if (value.video_ratains_kbps != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(2,
            value.video_ratains_kbps)
        if (value.video_current_delay != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(3,
            value.video_current_delay)
        if (value.wifi_info != null) size += FcWifiStatusInfo.ADAPTER.encodedSizeWithTag(4,
            value.wifi_info)
        return size
      }

      // Writes tags 1 to 4 in order, skipping zero counters and a null wifi_info, then the unknown
      // bytes. Any change here needs the same change in encodedSize and in the reverse encode.
      override fun encode(writer: ProtoWriter, value: WtVideoSenderStats) {
        if (value.video_send_kbps != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 1,
            value.video_send_kbps)
        if (value.video_ratains_kbps != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 2,
            value.video_ratains_kbps)
        if (value.video_current_delay != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 3,
            value.video_current_delay)
        if (value.wifi_info != null) FcWifiStatusInfo.ADAPTER.encodeWithTag(writer, 4,
            value.wifi_info)
        writer.writeBytes(value.unknownFields)
      }

      // Mirrors the forward encode in reverse so the finished bytes match it; the unknown bytes
      // written first end up last.
      override fun encode(writer: ReverseProtoWriter, value: WtVideoSenderStats) {
        writer.writeBytes(value.unknownFields)
        if (value.wifi_info != null) FcWifiStatusInfo.ADAPTER.encodeWithTag(writer, 4,
            value.wifi_info)
        if (value.video_current_delay != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 3,
            value.video_current_delay)
        if (value.video_ratains_kbps != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 2,
            value.video_ratains_kbps)
        if (value.video_send_kbps != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 1,
            value.video_send_kbps)
      }

      // If tag 4 appears twice, it is decoded twice and the second result replaces the first.
      // Missing counters stay 0, and a missing tag 4 leaves wifi_info null.
      override fun decode(reader: ProtoReader): WtVideoSenderStats {
        var video_send_kbps: Int = 0
        var video_ratains_kbps: Int = 0
        var video_current_delay: Int = 0
        var wifi_info: FcWifiStatusInfo? = null
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> video_send_kbps = ProtoAdapter.UINT32.decode(reader)
            2 -> video_ratains_kbps = ProtoAdapter.UINT32.decode(reader)
            3 -> video_current_delay = ProtoAdapter.UINT32.decode(reader)
            4 -> wifi_info = FcWifiStatusInfo.ADAPTER.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return WtVideoSenderStats(
          video_send_kbps = video_send_kbps,
          video_ratains_kbps = video_ratains_kbps,
          video_current_delay = video_current_delay,
          wifi_info = wifi_info,
          unknownFields = unknownFields
        )
      }

      // Redaction reaches into the nested message through its adapter's redact, keeps a null
      // wifi_info as null and clears this message's unknown fields. The three counters are left
      // unchanged.
      override fun redact(value: WtVideoSenderStats): WtVideoSenderStats = value.copy(
        wifi_info = value.wifi_info?.let(FcWifiStatusInfo.ADAPTER::redact),
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
