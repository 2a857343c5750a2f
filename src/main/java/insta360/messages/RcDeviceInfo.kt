/*
 * Models a remote-control device record (raw mac bytes plus an RcType) as an immutable proto3
 * message, together with the Wire ProtoAdapter that turns it into wire bytes and back. Changes go
 * through newBuilder() or copy(), and the Builder's build() makes a new instance. Encoding leaves
 * out any field still at its default, and encodedSize applies the same rule so sizes and bytes
 * agree. Decoding gathers unrecognised tags, and RcType numbers it cannot map, into unknownFields,
 * and encode writes those back out, so they survive a decode-encode round trip.
 */
package insta360.messages

import com.squareup.wire.EnumAdapter
import com.squareup.wire.FieldEncoding
import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum
import com.squareup.wire.WireField
import okio.ByteString

public class RcDeviceInfo(
  @field:WireField(
    tag = 1,
    adapter = "com.squareup.wire.ProtoAdapter#BYTES",
    label = WireField.Label.OMIT_IDENTITY
  )
  @JvmField
  public val mac: ByteString = ByteString.EMPTY,
  @field:WireField(
    tag = 2,
    adapter = "insta360.messages.RcDeviceInfo${'$'}RcType#ADAPTER",
    label = WireField.Label.OMIT_IDENTITY
  )
  @JvmField
  public val type: RcType = RcType.RC_TYPE_UNKNOWN,
  unknownFields: ByteString = ByteString.EMPTY
) : Message<RcDeviceInfo, RcDeviceInfo.Builder>(ADAPTER, unknownFields) {
  /**
   * Copies unknownFields into the builder so that a message rebuilt from it still carries the tags
   * this class did not recognise.
   */
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.mac = mac
    builder.type = type
    builder.addUnknownFields(unknownFields)
    return builder
  }

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is RcDeviceInfo) return false
    // Unknown fields count toward equality, so two messages with the same mac and type but
    // different unread tags are not equal.
    if (unknownFields != other.unknownFields) return false
    if (mac != other.mac) return false
    if (type != other.type) return false
    return true
  }

  override fun hashCode(): Int {
    // hashCode is the cache inherited from Message, where 0 means not yet computed; a result that
    // happens to be 0 is therefore recomputed on every call.
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + mac.hashCode()
      result = result * 37 + type.hashCode()
      hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    result += """mac=$mac"""
    result += """type=$type"""
    return result.joinToString(prefix = "RcDeviceInfo{", separator = ", ", postfix = "}")
  }

  public fun copy(
    mac: ByteString = this.mac,
    type: RcType = this.type,
    unknownFields: ByteString = this.unknownFields
  ): RcDeviceInfo = RcDeviceInfo(mac, type, unknownFields)

  public class Builder : Message.Builder<RcDeviceInfo, Builder>() {
    @JvmField
    public var mac: ByteString = ByteString.EMPTY

    @JvmField
    public var type: RcType = RcType.RC_TYPE_UNKNOWN

    public fun mac(mac: ByteString): Builder {
      this.mac = mac
      return this
    }

    public fun type(type: RcType): Builder {
      this.type = type
      return this
    }

    public override fun build(): RcDeviceInfo = RcDeviceInfo(
      mac = mac,
      type = type,
      unknownFields = buildUnknownFields()
    )
  }

  /**
   * Each constant's value is its wire number; fromValue maps numbers back and returns null for any
   * other, such as 3.
   */
  public enum class RcType(
    public override val `value`: Int
  ) : WireEnum {
    RC_TYPE_UNKNOWN(0),
    RC_TYPE_GPS(1),
    RC_TYPE_MINI(2),
    ;

    public companion object {
      /**
       * RC_TYPE_UNKNOWN is the identity, the proto3 default that encoders leave out and decoders
       * assume when tag 2 is absent.
       */
      @JvmField
      public val ADAPTER: ProtoAdapter<RcType> = object : EnumAdapter<RcType>(
        type = RcType::class,
        syntax = Syntax.PROTO_3,
        identity = RC_TYPE_UNKNOWN
      ) {
        override fun fromValue(`value`: Int): RcType? = RcType.fromValue(value)
      }

      @JvmStatic
      public fun fromValue(`value`: Int): RcType? = when (value) {
        0 -> RC_TYPE_UNKNOWN
        1 -> RC_TYPE_GPS
        2 -> RC_TYPE_MINI
        else -> null
      }
    }
  }

  public companion object {
    @JvmField
    public val ADAPTER: ProtoAdapter<RcDeviceInfo> = object : ProtoAdapter<RcDeviceInfo>(
      FieldEncoding.LENGTH_DELIMITED,
      RcDeviceInfo::class,
      "type.googleapis.com/insta360.messages.RcDeviceInfo",
      Syntax.PROTO_3,
      null,
      "tc_single_info.proto"
    ) {
      public override fun encodedSize(`value`: RcDeviceInfo): Int {
        var size = value.unknownFields.size
        // These checks must match those in encode; otherwise the length prefix written for an
        // RcDeviceInfo nested in another message would not match its bytes.
        if (value.mac != ByteString.EMPTY) size += ProtoAdapter.BYTES.encodedSizeWithTag(1, value.mac)
        if (value.type != RcType.RC_TYPE_UNKNOWN) size += RcType.ADAPTER.encodedSizeWithTag(2, value.type)
        return size
      }

      public override fun encode(writer: ProtoWriter, `value`: RcDeviceInfo) {
        if (value.mac != ByteString.EMPTY) ProtoAdapter.BYTES.encodeWithTag(writer, 1, value.mac)
        if (value.type != RcType.RC_TYPE_UNKNOWN) RcType.ADAPTER.encodeWithTag(writer, 2, value.type)
        writer.writeBytes(value.unknownFields)
      }

      // ReverseProtoWriter fills its buffer from back to front, so writing unknown fields, then
      // tag 2, then tag 1 gives the same byte order as the forward encode.
      public override fun encode(writer: ReverseProtoWriter, `value`: RcDeviceInfo) {
        writer.writeBytes(value.unknownFields)
        if (value.type != RcType.RC_TYPE_UNKNOWN) RcType.ADAPTER.encodeWithTag(writer, 2, value.type)
        if (value.mac != ByteString.EMPTY) ProtoAdapter.BYTES.encodeWithTag(writer, 1, value.mac)
      }

      public override fun decode(reader: ProtoReader): RcDeviceInfo {
        var mac: ByteString = ByteString.EMPTY
        var type: RcType = RcType.RC_TYPE_UNKNOWN
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> mac = ProtoAdapter.BYTES.decode(reader)
            // An RcType number such as 7 makes the adapter throw; the catch keeps 7 as a varint
            // unknown field on tag 2 and leaves type at RC_TYPE_UNKNOWN, so re-encoding still
            // emits 7.
            2 -> try {
              type = RcType.ADAPTER.decode(reader)
            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            else -> reader.readUnknownField(tag)
          }
        }
        return RcDeviceInfo(
          mac = mac,
          type = type,
          unknownFields = unknownFields
        )
      }

      // Only unknownFields are dropped; mac and type come back unchanged.
      public override fun redact(`value`: RcDeviceInfo): RcDeviceInfo = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L

    public inline fun build(body: Builder.() -> Unit): RcDeviceInfo = Builder().apply(body).build()
  }
}
