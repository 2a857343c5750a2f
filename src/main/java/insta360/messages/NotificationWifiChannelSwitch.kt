/*
 * Holds two unsigned 32-bit values, old_channel and new_channel, as an immutable proto3 message
 * serialized with Wire. Instances come from the constructor, from a Builder (often obtained
 * through newBuilder on an existing message), or from ADAPTER.decode. They leave through ADAPTER's
 * forward or reverse encode. Both fields default to 0, and 0 is never written to the wire, so a
 * message with both values 0 and no unknown fields encodes to zero bytes.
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
 * The values are held in Int although the wire type is UINT32, so an unsigned value above
 * 2147483647 appears here as a negative Int. unknownFields keeps the raw bytes of any tag other
 * than 1 and 2, so those bytes survive a decode and re-encode.
 */
public class NotificationWifiChannelSwitch(
  @field:WireField(
    tag = 1,
    adapter = "com.squareup.wire.ProtoAdapter#UINT32",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "oldChannel",
    schemaIndex = 0,
  )
  @JvmField
  public val old_channel: Int = 0,
  @field:WireField(
    tag = 2,
    adapter = "com.squareup.wire.ProtoAdapter#UINT32",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "newChannel",
    schemaIndex = 1,
  )
  @JvmField
  public val new_channel: Int = 0,
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<NotificationWifiChannelSwitch, NotificationWifiChannelSwitch.Builder>(ADAPTER,
    unknownFields) {
  /**
   * Copies both values and the unknown-field bytes into a fresh Builder, so calling build()
   * without changes gives a message equal to this one.
   */
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.oldChannel = old_channel
    builder.newChannel = new_channel
    builder.addUnknownFields(unknownFields)
    return builder
  }

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is NotificationWifiChannelSwitch) return false
    if (unknownFields != other.unknownFields) return false
    if (old_channel != other.old_channel) return false
    if (new_channel != other.new_channel) return false
    return true
  }

  override fun hashCode(): Int {
    // hashCode is a cache slot inherited from Message in which 0 means not yet computed. A result
    // that happens to be 0 is simply recomputed on every call.
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + old_channel.hashCode()
      result = result * 37 + new_channel.hashCode()
      hashCode = result
    }
    return result
  }

  override fun toString(): String {
    // Unknown fields are left out of the text, so two unequal messages can print identically.
    val result = mutableListOf<String>()
    result += """old_channel=$old_channel"""
    result += """new_channel=$new_channel"""
    return result.joinToString(prefix = "NotificationWifiChannelSwitch{", separator = ", ", postfix =
        "}")
  }

  public fun copy(
    old_channel: Int = this.old_channel,
    new_channel: Int = this.new_channel,
    unknownFields: ByteString = this.unknownFields,
  ): NotificationWifiChannelSwitch = NotificationWifiChannelSwitch(old_channel, new_channel,
      unknownFields)

  public class Builder : Message.Builder<NotificationWifiChannelSwitch, Builder>() {
    @JvmField
    public var oldChannel: Int = 0

    @JvmField
    public var newChannel: Int = 0

    public override fun build(): NotificationWifiChannelSwitch = NotificationWifiChannelSwitch(
        old_channel = oldChannel,
        new_channel = newChannel,
        unknownFields = buildUnknownFields()
    )
  }

  public companion object {
    @JvmField
    public val ADAPTER: ProtoAdapter<NotificationWifiChannelSwitch> = object :
        ProtoAdapter<NotificationWifiChannelSwitch>(
      FieldEncoding.LENGTH_DELIMITED, 
      NotificationWifiChannelSwitch::class, 
      "type.googleapis.com/insta360.messages.NotificationWifiChannelSwitch", 
      Syntax.PROTO_3, 
      null, 
      "notifications/wifi_channel_switch_res.proto"
    ) {
      // Worked size: old_channel 6 and new_channel 0 give 0 unknown bytes plus 2, which is one key
      // byte for tag 1 and one varint byte for 6. new_channel adds nothing because it is zero.
      public override fun encodedSize(`value`: NotificationWifiChannelSwitch): Int {
        var size = value.unknownFields.size
        if (value.old_channel != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(1,
            value.old_channel)
        if (value.new_channel != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(2,
            value.new_channel)
        return size
      }

      public override fun encode(writer: ProtoWriter, `value`: NotificationWifiChannelSwitch):
          Unit {
        // Fields are written in tag order and then the unknown bytes. The zero checks must match
        // encodedSize, because that size becomes the length prefix when this message is nested.
        if (value.old_channel != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 1, value.old_channel)
        if (value.new_channel != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 2, value.new_channel)
        writer.writeBytes(value.unknownFields)
      }

      public override fun encode(writer: ReverseProtoWriter, `value`:
          NotificationWifiChannelSwitch): Unit {
        // ReverseProtoWriter fills its output back to front. Writing the unknown bytes first and
        // the tags in descending order therefore yields the same byte order as the forward encode.
        writer.writeBytes(value.unknownFields)
        if (value.new_channel != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 2, value.new_channel)
        if (value.old_channel != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 1, value.old_channel)
      }

      public override fun decode(reader: ProtoReader): NotificationWifiChannelSwitch {
        var old_channel: Int = 0
        var new_channel: Int = 0
        // Absent tags keep the 0 default. A repeated tag overwrites the earlier value, so the last
        // occurrence wins. Any other tag is collected into the returned unknownFields bytes.
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> old_channel = ProtoAdapter.UINT32.decode(reader)
            2 -> new_channel = ProtoAdapter.UINT32.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return NotificationWifiChannelSwitch(
          old_channel = old_channel,
          new_channel = new_channel,
          unknownFields = unknownFields
        )
      }

      // No field is marked redacted, so redacting only drops the unknown fields and keeps both
      // values.
      public override fun redact(`value`: NotificationWifiChannelSwitch):
          NotificationWifiChannelSwitch = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
