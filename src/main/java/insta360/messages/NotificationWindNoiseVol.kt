/*
 * Holds one 32-bit float, vol, as an immutable proto3 message serialized with Wire. It follows the
 * same path as the other messages: constructor, Builder or ADAPTER.decode in, then ADAPTER's
 * encode out. A vol of positive zero is never written.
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
 * unknownFields preserves bytes of any tag other than 1 across a decode and re-encode.
 */
public class NotificationWindNoiseVol(
  @field:WireField(
    tag = 1,
    adapter = "com.squareup.wire.ProtoAdapter#FLOAT",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 0,
  )
  @JvmField
  public val vol: Float = 0.0f,
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<NotificationWindNoiseVol, NotificationWindNoiseVol.Builder>(ADAPTER, unknownFields) {
  /**
   * Copies vol and the unknown bytes so that an unchanged build() gives an equal message.
   */
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.vol = vol
    builder.addUnknownFields(unknownFields)
    return builder
  }

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is NotificationWindNoiseVol) return false
    if (unknownFields != other.unknownFields) return false
    if (vol != other.vol) return false
    return true
  }

  override fun hashCode(): Int {
    // The hash is cached in the inherited slot, and a value of 0 means it has not been computed
    // yet.
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + vol.hashCode()
      hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    result += """vol=$vol"""
    return result.joinToString(prefix = "NotificationWindNoiseVol{", separator = ", ", postfix =
        "}")
  }

  public fun copy(vol: Float = this.vol, unknownFields: ByteString = this.unknownFields):
      NotificationWindNoiseVol = NotificationWindNoiseVol(vol, unknownFields)

  public class Builder : Message.Builder<NotificationWindNoiseVol, Builder>() {
    @JvmField
    public var vol: Float = 0.0f

    public override fun build(): NotificationWindNoiseVol = NotificationWindNoiseVol(
        vol = vol,
        unknownFields = buildUnknownFields()
    )
  }

  public companion object {
    @JvmField
    public val ADAPTER: ProtoAdapter<NotificationWindNoiseVol> = object :
        ProtoAdapter<NotificationWindNoiseVol>(
      FieldEncoding.LENGTH_DELIMITED, 
      NotificationWindNoiseVol::class, 
      "type.googleapis.com/insta360.messages.NotificationWindNoiseVol", 
      Syntax.PROTO_3, 
      null, 
      "notifications/wind_noise_vol.proto"
    ) {
      public override fun encodedSize(`value`: NotificationWindNoiseVol): Int {
        var size = value.unknownFields.size
        // A FLOAT is fixed32, so a non-zero vol adds one key byte plus 4 bytes: 0.5f gives 5.
        // Float.equals separates -0.0f from 0.0f, so -0.0f is counted and written while 0.0f is
        // skipped.
        if (!value.vol.equals(0.0f)) size += ProtoAdapter.FLOAT.encodedSizeWithTag(1, value.vol)
        return size
      }

      public override fun encode(writer: ProtoWriter, `value`: NotificationWindNoiseVol): Unit {
        // The same equals check as encodedSize must be used here, so the size used as a nested
        // length prefix agrees with the bytes written.
        if (!value.vol.equals(0.0f)) ProtoAdapter.FLOAT.encodeWithTag(writer, 1, value.vol)
        writer.writeBytes(value.unknownFields)
      }

      public override fun encode(writer: ReverseProtoWriter, `value`: NotificationWindNoiseVol):
          Unit {
        // The reverse writer fills back to front, so the unknown bytes are written before vol to
        // end up after it.
        writer.writeBytes(value.unknownFields)
        if (!value.vol.equals(0.0f)) ProtoAdapter.FLOAT.encodeWithTag(writer, 1, value.vol)
      }

      public override fun decode(reader: ProtoReader): NotificationWindNoiseVol {
        var vol: Float = 0.0f
        // If tag 1 never appears, vol stays 0.0f. If it appears more than once, the last value
        // wins. Other tags become unknown-field bytes.
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> vol = ProtoAdapter.FLOAT.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return NotificationWindNoiseVol(
          vol = vol,
          unknownFields = unknownFields
        )
      }

      // vol is not redacted, so only the unknown bytes are dropped.
      public override fun redact(`value`: NotificationWindNoiseVol): NotificationWindNoiseVol =
          value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
