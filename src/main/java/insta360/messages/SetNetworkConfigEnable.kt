/*
 * Models a proto3 message that carries one enum field, config_enable, together with the Wire
 * adapter that turns it into wire bytes and back. Instances are immutable. Builder, newBuilder and
 * copy make changed instances, and they carry the unknown fields along so that bytes the decoder
 * did not recognise survive re-encoding. The companion ADAPTER writes the field under tag 1 only
 * when it is not NONE and appends the unknown fields after it. Decoding starts at NONE and
 * overwrites the value for each tag 1 it reads, so the last occurrence wins.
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

public class SetNetworkConfigEnable(
  @field:WireField(
    tag = 1,
    adapter = "insta360.messages.SetNetworkConfigEnable${'$'}NetworkConfigEnable#ADAPTER",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "configEnable",
    schemaIndex = 0,
  )
  @JvmField
  public val config_enable: NetworkConfigEnable = NetworkConfigEnable.NONE,
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<SetNetworkConfigEnable, SetNetworkConfigEnable.Builder>(ADAPTER, unknownFields) {
  public override fun newBuilder(): Builder {
    val builder = Builder()
    builder.config_enable = config_enable
    builder.addUnknownFields(unknownFields)
    return builder
  }

  public override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is SetNetworkConfigEnable) return false
    // Unknown fields count toward equality, so two messages with the same config_enable but
    // different unrecognised bytes are not equal.
    if (unknownFields != other.unknownFields) return false
    if (config_enable != other.config_enable) return false
    return true
  }

  public override fun hashCode(): Int {
    // The inherited hashCode field caches the result, and 0 means not yet computed, so a hash that
    // really comes out as 0 is recomputed on every call.
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + config_enable.hashCode()
      hashCode = result
    }
    return result
  }

  public override fun toString(): String {
    val result = mutableListOf<String>()
    result += """config_enable=$config_enable"""
    return result.joinToString(prefix = "SetNetworkConfigEnable{", separator = ", ", postfix = "}")
  }

  /**
   * Defaults keep every value that is not passed, so copy(config_enable = ENABLE) keeps the
   * current unknown fields.
   */
  public fun copy(config_enable: NetworkConfigEnable = this.config_enable, unknownFields: ByteString
      = this.unknownFields): SetNetworkConfigEnable = SetNetworkConfigEnable(config_enable,
      unknownFields)

  public class Builder : Message.Builder<SetNetworkConfigEnable, Builder>() {
    @JvmField
    public var config_enable: NetworkConfigEnable = NetworkConfigEnable.NONE

    public fun config_enable(config_enable: NetworkConfigEnable): Builder {
      this.config_enable = config_enable
      return this
    }

    // buildUnknownFields collects what addUnknownFields gathered, for example from newBuilder, so
    // a rebuilt message keeps those bytes.
    public override fun build(): SetNetworkConfigEnable = SetNetworkConfigEnable(config_enable,
        buildUnknownFields())
  }

  /**
   * value is the number written on the wire; NONE (0) is the proto3 default and is never written.
   */
  public enum class NetworkConfigEnable(
    override val `value`: Int
  ) : WireEnum {
    NONE(0),

    ENABLE(1),

    DISABLE(2),
    ;

    public companion object {
      @JvmField
      public val ADAPTER: ProtoAdapter<NetworkConfigEnable> = object : EnumAdapter<NetworkConfigEnable>(
          NetworkConfigEnable::class, Syntax.PROTO_3, NONE) {
        override fun fromValue(`value`: Int): NetworkConfigEnable? =
            NetworkConfigEnable.fromValue(value)
      }

      @JvmStatic
      public fun fromValue(`value`: Int): NetworkConfigEnable? = when (value) {
        0 -> NONE
        1 -> ENABLE
        2 -> DISABLE
        else -> null
      }
    }
  }

  public companion object {
    @JvmField
    public val ADAPTER: ProtoAdapter<SetNetworkConfigEnable> = object :
        ProtoAdapter<SetNetworkConfigEnable>(
      FieldEncoding.LENGTH_DELIMITED, 
      SetNetworkConfigEnable::class, 
      "type.googleapis.com/insta360.messages.SetNetworkConfigEnable", 
      Syntax.PROTO_3, 
      null, 
      "commands/set_network_config_enable.proto"
    ) {
      public override fun encodedSize(`value`: SetNetworkConfigEnable): Int {
        // The size starts from the raw unknown bytes. ENABLE adds 2 bytes: key byte 8 (tag 1
        // shifted left 3, varint wire type) plus value byte 1.
        var size = value.unknownFields.size
        if (value.config_enable != NetworkConfigEnable.NONE) size +=
            NetworkConfigEnable.ADAPTER.encodedSizeWithTag(1, value.config_enable)
        return size
      }

      public override fun encode(writer: ProtoWriter, `value`: SetNetworkConfigEnable): Unit {
        // This skips NONE under the same test as encodedSize, so the size it reports matches the
        // bytes it writes.
        if (value.config_enable != NetworkConfigEnable.NONE) NetworkConfigEnable.ADAPTER.encodeWithTag(writer, 1,
            value.config_enable)
        writer.writeBytes(value.unknownFields)
      }

      public override fun encode(writer: ReverseProtoWriter, `value`: SetNetworkConfigEnable):
          Unit {
        // ReverseProtoWriter fills from the end, so writing the unknown fields first places them
        // after field 1, the same output order as the forward encoder.
        writer.writeBytes(value.unknownFields)
        if (value.config_enable != NetworkConfigEnable.NONE) NetworkConfigEnable.ADAPTER.encodeWithTag(writer, 1,
            value.config_enable)
      }

      public override fun decode(reader: ProtoReader): SetNetworkConfigEnable {
        var config_enable: NetworkConfigEnable = NetworkConfigEnable.NONE
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> try {
              config_enable = NetworkConfigEnable.ADAPTER.decode(reader)
            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              // An unrecognised number such as 5 is kept as a varint unknown field under tag 1
              // instead of being lost, and config_enable keeps its earlier value (NONE if there
              // was none).
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            else -> reader.readUnknownField(tag)
          }
        }
        return SetNetworkConfigEnable(
          config_enable = config_enable,
          unknownFields = unknownFields
        )
      }

      // Redaction drops only the unknown fields; config_enable is kept as is.
      public override fun redact(`value`: SetNetworkConfigEnable): SetNetworkConfigEnable =
          value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L

    /**
     * Runs body on a fresh Builder, so fields it does not set stay at their defaults (NONE).
     */
    public fun build(body: Builder.() -> Unit): SetNetworkConfigEnable {
      val builder = Builder()
      builder.body()
      return builder.build()
    }
  }
}
