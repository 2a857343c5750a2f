/*
 * Holds a proto3 message of four integer counters and converts it to and from protobuf wire bytes
 * with the Wire library. The immutable class keeps any bytes it did not recognise in
 * unknownFields. The Builder and copy both carry those bytes forward, so a decode followed by an
 * encode loses nothing. ADAPTER does all the byte work: encodedSize and both encode methods skip
 * any field equal to 0, and decode leaves 0 where a tag is absent.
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
 * OMIT_IDENTITY means a value of 0 is never written, so after decoding, a field sent as 0 and a
 * field left out look the same.
 */
class FcWifiStatusInfo(
  @field:WireField(adapter = "com.squareup.wire.ProtoAdapter#INT32", label = WireField.Label.OMIT_IDENTITY,
      schemaIndex = 0, tag = 1) @JvmField val rssi: Int = 0,
  @field:WireField(adapter = "com.squareup.wire.ProtoAdapter#UINT32", label = WireField.Label.OMIT_IDENTITY,
      schemaIndex = 1, tag = 2) @JvmField val channel: Int = 0,
  @field:WireField(adapter = "com.squareup.wire.ProtoAdapter#UINT32", jsonName = "txRetryCounts", label =
      WireField.Label.OMIT_IDENTITY, schemaIndex = 2, tag = 3) @JvmField val tx_retry_counts: Int = 0,
  @field:WireField(adapter = "com.squareup.wire.ProtoAdapter#UINT32", jsonName = "txSendFailedQ8", label =
      WireField.Label.OMIT_IDENTITY, schemaIndex = 3, tag = 4) @JvmField val tx_send_failed_q8: Int = 0,
  unknownFields: ByteString = ByteString.EMPTY
) : Message<FcWifiStatusInfo, FcWifiStatusInfo.Builder>(ADAPTER, unknownFields) {
  /**
   * Every argument defaults to the current value, so copy(channel = 11) changes only channel and
   * keeps the unknown bytes.
   */
  fun copy(
    rssi: Int = this.rssi,
    channel: Int = this.channel,
    tx_retry_counts: Int = this.tx_retry_counts,
    tx_send_failed_q8: Int = this.tx_send_failed_q8,
    unknownFields: ByteString = this.unknownFields
  ): FcWifiStatusInfo = FcWifiStatusInfo(rssi, channel, tx_retry_counts, tx_send_failed_q8, unknownFields)

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is FcWifiStatusInfo) return false
    // Unknown bytes count toward equality, so two messages with the same four counters but
    // different unrecognised fields are not equal.
    if (unknownFields != other.unknownFields) return false
    if (rssi != other.rssi) return false
    if (channel != other.channel) return false
    if (tx_retry_counts != other.tx_retry_counts) return false
    if (tx_send_failed_q8 != other.tx_send_failed_q8) return false
    return true
  }

  override fun hashCode(): Int {
    // The result is cached in the inherited hashCode field, and 0 means not yet computed. A
    // message whose hash is truly 0 is recomputed on each call and gives the same answer each
    // time.
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      // Each step multiplies by 37 before adding the next field, so order matters: swapping the
      // values of channel and tx_retry_counts normally changes the hash.
      result = result * 37 + rssi.hashCode()
      result = result * 37 + channel.hashCode()
      result = result * 37 + tx_retry_counts.hashCode()
      result = result * 37 + tx_send_failed_q8.hashCode()
      hashCode = result
    }
    return result
  }

  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.rssi = rssi
    builder.channel = channel
    builder.txRetryCounts = tx_retry_counts
    builder.txSendFailedQ8 = tx_send_failed_q8
    builder.addUnknownFields(unknownFields)
    return builder
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    result += "rssi=$rssi"
    result += "channel=$channel"
    result += "tx_retry_counts=$tx_retry_counts"
    result += "tx_send_failed_q8=$tx_send_failed_q8"
    return result.joinToString(prefix = "FcWifiStatusInfo{", separator = ", ", postfix = "}")
  }

  /**
   * The mutable counterpart filled by newBuilder has fields that start at 0, and build() snapshots
   * them together with any bytes added through addUnknownFields.
   */
  class Builder : Message.Builder<FcWifiStatusInfo, Builder>() {
    @JvmField
    var rssi: Int = 0

    @JvmField
    var channel: Int = 0

    @JvmField
    var txRetryCounts: Int = 0

    @JvmField
    var txSendFailedQ8: Int = 0

    override fun build(): FcWifiStatusInfo = FcWifiStatusInfo(rssi, channel, txRetryCounts, txSendFailedQ8,
        buildUnknownFields())
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<FcWifiStatusInfo> = object : ProtoAdapter<FcWifiStatusInfo>(
      FieldEncoding.LENGTH_DELIMITED, 
      FcWifiStatusInfo::class, 
      "type.googleapis.com/insta360.messages.FcWifiStatusInfo", 
      Syntax.PROTO_3, 
      null,
      "commands/wt_stats.proto"
    ) {
      override fun encodedSize(value: FcWifiStatusInfo): Int {
        var size = value.unknownFields.size
        // Sizes include the tag byte. rssi = -50 costs 11 bytes because a negative INT32 is
        // sign-extended to a ten-byte varint, while channel = 6 costs 2 bytes.
        if (value.rssi != 0) size += ProtoAdapter.INT32.encodedSizeWithTag(1, value.rssi)
        if (value.channel != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(2, value.channel)
        if (value.tx_retry_counts != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(3, value.tx_retry_counts)
        if (value.tx_send_failed_q8 != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(4,
            value.tx_send_failed_q8)
        return size
      }

      override fun encode(writer: ProtoWriter, value: FcWifiStatusInfo) {
        if (value.rssi != 0) ProtoAdapter.INT32.encodeWithTag(writer, 1, value.rssi)
        if (value.channel != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 2, value.channel)
        if (value.tx_retry_counts != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 3, value.tx_retry_counts)
        if (value.tx_send_failed_q8 != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 4, value.tx_send_failed_q8)
        // Unknown bytes go after the known fields, so re-encoding a decoded message writes them
        // back out.
        writer.writeBytes(value.unknownFields)
      }

      // ReverseProtoWriter fills its buffer from the end, so fields go in reverse tag order with
      // the unknown bytes first, which gives the same byte layout as the forward encode.
      override fun encode(writer: ReverseProtoWriter, value: FcWifiStatusInfo) {
        writer.writeBytes(value.unknownFields)
        if (value.tx_send_failed_q8 != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 4, value.tx_send_failed_q8)
        if (value.tx_retry_counts != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 3, value.tx_retry_counts)
        if (value.channel != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 2, value.channel)
        if (value.rssi != 0) ProtoAdapter.INT32.encodeWithTag(writer, 1, value.rssi)
      }

      override fun decode(reader: ProtoReader): FcWifiStatusInfo {
        var rssi = 0
        var channel = 0
        var txRetryCounts = 0
        var txSendFailedQ8 = 0
        val unknownFields = reader.beginMessage()
        while (true) {
          // nextTag returns -1 at the end of this message. Tags may come in any order, and for a
          // repeated tag the last value wins; any tag other than 1 to 4 is copied into the unknown
          // bytes.
          val tag = reader.nextTag()
          when (tag) {
            -1 -> break
            1 -> rssi = ProtoAdapter.INT32.decode(reader)
            2 -> channel = ProtoAdapter.UINT32.decode(reader)
            3 -> txRetryCounts = ProtoAdapter.UINT32.decode(reader)
            4 -> txSendFailedQ8 = ProtoAdapter.UINT32.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return FcWifiStatusInfo(
          rssi = rssi,
          channel = channel,
          tx_retry_counts = txRetryCounts,
          tx_send_failed_q8 = txSendFailedQ8,
          unknownFields = reader.endMessageAndGetUnknownFields(unknownFields)
        )
      }

      // No field is marked redacted, so redaction keeps all four counters and only drops the
      // unknown bytes.
      override fun redact(`value`: FcWifiStatusInfo): FcWifiStatusInfo = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
