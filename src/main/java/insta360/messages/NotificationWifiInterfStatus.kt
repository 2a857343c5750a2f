/*
 * Holds four signed 32-bit values (rx_noise, rssi, tx_rate and channel) as an immutable proto3
 * message serialized with Wire. Instances are built directly, through a Builder, or by
 * ADAPTER.decode. ADAPTER turns them back into bytes, writing only the non-zero fields plus any
 * unknown bytes kept from decoding. equals and hashCode cover all four values and the unknown
 * bytes.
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
 * Each value uses a plain varint (INT32). A negative number such as an rssi of -60 is
 * sign-extended to a 10-byte varint rather than zigzag-encoded, so it costs 11 bytes with its key.
 * unknownFields holds bytes of any tag other than 1 to 4.
 */
public class NotificationWifiInterfStatus(
  @field:WireField(
    tag = 1,
    adapter = "com.squareup.wire.ProtoAdapter#INT32",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "rxNoise",
    schemaIndex = 0,
  )
  @JvmField
  public val rx_noise: Int = 0,
  @field:WireField(
    tag = 2,
    adapter = "com.squareup.wire.ProtoAdapter#INT32",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 1,
  )
  @JvmField
  public val rssi: Int = 0,
  @field:WireField(
    tag = 3,
    adapter = "com.squareup.wire.ProtoAdapter#INT32",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "txRate",
    schemaIndex = 2,
  )
  @JvmField
  public val tx_rate: Int = 0,
  @field:WireField(
    tag = 4,
    adapter = "com.squareup.wire.ProtoAdapter#INT32",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 3,
  )
  @JvmField
  public val channel: Int = 0,
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<NotificationWifiInterfStatus, NotificationWifiInterfStatus.Builder>(ADAPTER,
    unknownFields) {
  /**
   * Carries over every value and the unknown-field bytes, so an unchanged build() returns an equal
   * message.
   */
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.rxNoise = rx_noise
    builder.rssi = rssi
    builder.txRate = tx_rate
    builder.channel = channel
    builder.addUnknownFields(unknownFields)
    return builder
  }

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is NotificationWifiInterfStatus) return false
    // The unknown bytes are compared first. Two messages with identical values but different
    // unknown content are therefore unequal.
    if (unknownFields != other.unknownFields) return false
    if (rx_noise != other.rx_noise) return false
    if (rssi != other.rssi) return false
    if (tx_rate != other.tx_rate) return false
    if (channel != other.channel) return false
    return true
  }

  override fun hashCode(): Int {
    // Uses the Message cache slot, where 0 means not computed. Each step multiplies by 37 before
    // adding, so swapping two equal-typed values changes the hash.
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + rx_noise.hashCode()
      result = result * 37 + rssi.hashCode()
      result = result * 37 + tx_rate.hashCode()
      result = result * 37 + channel.hashCode()
      hashCode = result
    }
    return result
  }

  override fun toString(): String {
    // Unknown fields are not printed.
    val result = mutableListOf<String>()
    result += """rx_noise=$rx_noise"""
    result += """rssi=$rssi"""
    result += """tx_rate=$tx_rate"""
    result += """channel=$channel"""
    return result.joinToString(prefix = "NotificationWifiInterfStatus{", separator = ", ", postfix =
        "}")
  }

  /**
   * Any argument left out keeps this message's current value, including its unknown bytes.
   */
  public fun copy(
    rx_noise: Int = this.rx_noise,
    rssi: Int = this.rssi,
    tx_rate: Int = this.tx_rate,
    channel: Int = this.channel,
    unknownFields: ByteString = this.unknownFields,
  ): NotificationWifiInterfStatus = NotificationWifiInterfStatus(rx_noise, rssi, tx_rate, channel,
      unknownFields)

  public class Builder : Message.Builder<NotificationWifiInterfStatus, Builder>() {
    @JvmField
    public var rxNoise: Int = 0

    @JvmField
    public var rssi: Int = 0

    @JvmField
    public var txRate: Int = 0

    @JvmField
    public var channel: Int = 0

    // buildUnknownFields collects whatever was added through addUnknownFields, such as the bytes
    // copied in by newBuilder.
    public override fun build(): NotificationWifiInterfStatus = NotificationWifiInterfStatus(
        rx_noise = rxNoise,
        rssi = rssi,
        tx_rate = txRate,
        channel = channel,
        unknownFields = buildUnknownFields()
    )
  }

  public companion object {
    @JvmField
    public val ADAPTER: ProtoAdapter<NotificationWifiInterfStatus> = object :
        ProtoAdapter<NotificationWifiInterfStatus>(
      FieldEncoding.LENGTH_DELIMITED, 
      NotificationWifiInterfStatus::class, 
      "type.googleapis.com/insta360.messages.NotificationWifiInterfStatus", 
      Syntax.PROTO_3, 
      null, 
      "notifications/wifi_interf_status.proto"
    ) {
      // Worked size: rx_noise 0, rssi -60, tx_rate 54 and channel 149 give 0 + 11 + 2 + 3 = 16
      // bytes. Tag 2 costs one key byte and ten varint bytes. 54 fits in one varint byte, and 149
      // needs two because it exceeds 127.
      public override fun encodedSize(`value`: NotificationWifiInterfStatus): Int {
        var size = value.unknownFields.size
        if (value.rx_noise != 0) size += ProtoAdapter.INT32.encodedSizeWithTag(1, value.rx_noise)
        if (value.rssi != 0) size += ProtoAdapter.INT32.encodedSizeWithTag(2, value.rssi)
        if (value.tx_rate != 0) size += ProtoAdapter.INT32.encodedSizeWithTag(3, value.tx_rate)
        if (value.channel != 0) size += ProtoAdapter.INT32.encodedSizeWithTag(4, value.channel)
        return size
      }

      public override fun encode(writer: ProtoWriter, `value`: NotificationWifiInterfStatus): Unit {
        // Tags go out in ascending order, followed by the unknown bytes. Each zero check mirrors
        // encodedSize, so the nested length prefix matches what is actually written.
        if (value.rx_noise != 0) ProtoAdapter.INT32.encodeWithTag(writer, 1, value.rx_noise)
        if (value.rssi != 0) ProtoAdapter.INT32.encodeWithTag(writer, 2, value.rssi)
        if (value.tx_rate != 0) ProtoAdapter.INT32.encodeWithTag(writer, 3, value.tx_rate)
        if (value.channel != 0) ProtoAdapter.INT32.encodeWithTag(writer, 4, value.channel)
        writer.writeBytes(value.unknownFields)
      }

      public override fun encode(writer: ReverseProtoWriter, `value`:
          NotificationWifiInterfStatus): Unit {
        // The reverse writer prepends, so the unknown bytes go first and tags run from 4 down to
        // 1. The final byte order then matches the forward encode.
        writer.writeBytes(value.unknownFields)
        if (value.channel != 0) ProtoAdapter.INT32.encodeWithTag(writer, 4, value.channel)
        if (value.tx_rate != 0) ProtoAdapter.INT32.encodeWithTag(writer, 3, value.tx_rate)
        if (value.rssi != 0) ProtoAdapter.INT32.encodeWithTag(writer, 2, value.rssi)
        if (value.rx_noise != 0) ProtoAdapter.INT32.encodeWithTag(writer, 1, value.rx_noise)
      }

      public override fun decode(reader: ProtoReader): NotificationWifiInterfStatus {
        var rx_noise: Int = 0
        var rssi: Int = 0
        var tx_rate: Int = 0
        var channel: Int = 0
        // A missing tag leaves its value at 0. A tag seen twice keeps the later value.
        // Unrecognised tags are read into the unknown-field bytes returned by forEachTag.
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> rx_noise = ProtoAdapter.INT32.decode(reader)
            2 -> rssi = ProtoAdapter.INT32.decode(reader)
            3 -> tx_rate = ProtoAdapter.INT32.decode(reader)
            4 -> channel = ProtoAdapter.INT32.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return NotificationWifiInterfStatus(
          rx_noise = rx_noise,
          rssi = rssi,
          tx_rate = tx_rate,
          channel = channel,
          unknownFields = unknownFields
        )
      }

      // None of the four values is redacted. Only the unknown bytes are removed.
      public override fun redact(`value`: NotificationWifiInterfStatus):
          NotificationWifiInterfStatus = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
