/*
 * A Wire protobuf message in proto3 syntax that carries a single enum field, state, under tag 1,
 * plus any unrecognized bytes kept as unknownFields. Instances are made directly, through copy, or
 * through Builder (also via the build DSL). The companion ADAPTER turns them into and out of
 * bytes. Because of proto3 identity omission, the unknown state is never written, and decoding an
 * absent field yields unknown again.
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

/**
 * 设置wifi独占
 */
class SetWifiSeizeEnable(
  @field:WireField(
    tag = 1,
    adapter = "insta360.messages.SetWifiSeizeEnable\$ConnectionState#ADAPTER",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 0
  )
  @JvmField
  val state: ConnectionState = SetWifiSeizeEnable.ConnectionState.unknown,
  unknownFields: ByteString = ByteString.EMPTY
) : Message<SetWifiSeizeEnable, SetWifiSeizeEnable.Builder>(ADAPTER, unknownFields) {
  /**
   * Carries both state and the retained unknown bytes, so building the returned Builder gives a
   * message equal to this one.
   */
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.state = state
    builder.addUnknownFields(unknownFields)
    return builder
  }

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is SetWifiSeizeEnable) return false
    // Retained unknown bytes take part in equality, so two messages with the same state but
    // different unrecognized data are not equal.
    if (unknownFields != other.unknownFields) return false
    return state == other.state
  }

  override fun hashCode(): Int {
    // Uses the cached hashCode field inherited from Message, where zero means not yet computed; a
    // result that happens to be zero is simply recomputed on every call.
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + state.hashCode()
      hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    result += """state=$state"""
    return result.joinToString(prefix = "SetWifiSeizeEnable{", separator = ", ", postfix = "}")
  }

  fun copy(
    state: ConnectionState = this.state,
    unknownFields: ByteString = this.unknownFields
  ): SetWifiSeizeEnable = SetWifiSeizeEnable(state, unknownFields)

  class Builder : Message.Builder<SetWifiSeizeEnable, Builder>() {
    @JvmField
    var state: ConnectionState = SetWifiSeizeEnable.ConnectionState.unknown

    fun state(state: ConnectionState): Builder {
      this.state = state
      return this
    }

    override fun build(): SetWifiSeizeEnable = SetWifiSeizeEnable(state, buildUnknownFields())
  }

  /**
   * Each constant's value is its number on the wire.
   */
  enum class ConnectionState(override val value: Int) : WireEnum {
    unknown(0),
    monopolized(1),
    seizable(2);

    companion object {
      @JvmField
      val ADAPTER: ProtoAdapter<ConnectionState> = object : EnumAdapter<ConnectionState>(
        ConnectionState::class, Syntax.PROTO_3, ConnectionState.unknown
      ) {
        // Returns null for any number other than 0, 1 or 2. EnumAdapter then throws
        // EnumConstantNotFoundException, which decode below catches.
        override fun fromValue(value: Int): ConnectionState? = ConnectionState.fromValue(value)
      }

      @JvmStatic
      fun fromValue(value: Int): ConnectionState? = when (value) {
        0 -> unknown
        1 -> monopolized
        2 -> seizable
        else -> null
      }
    }
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<SetWifiSeizeEnable> = object :
        ProtoAdapter<SetWifiSeizeEnable>(
      FieldEncoding.LENGTH_DELIMITED, 
      SetWifiSeizeEnable::class, 
      "type.googleapis.com/insta360.messages.SetWifiSeizeEnable", 
      Syntax.PROTO_3, 
      null, 
      "commands/set_wifi_seize.proto"
    ) {
      // Must match what encode writes. For example, seizable costs one key byte plus one varint
      // byte, so 2 bytes plus the unknown bytes. An unknown state adds nothing.
      override fun encodedSize(value: SetWifiSeizeEnable): Int {
        var size = value.unknownFields.size
        if (value.state != SetWifiSeizeEnable.ConnectionState.unknown) {
          size += ConnectionState.ADAPTER.encodedSizeWithTag(1, value.state)
        }
        return size
      }

      override fun encode(writer: ProtoWriter, value: SetWifiSeizeEnable) {
        if (value.state != SetWifiSeizeEnable.ConnectionState.unknown) {
          ConnectionState.ADAPTER.encodeWithTag(writer, 1, value.state)
        }
        writer.writeBytes(value.unknownFields)
      }

      // The reverse writer fills the buffer from the end, so writing unknownFields first places
      // them after field 1, the same byte order as the forward encoder.
      override fun encode(writer: ReverseProtoWriter, value: SetWifiSeizeEnable) {
        writer.writeBytes(value.unknownFields)
        if (value.state != SetWifiSeizeEnable.ConnectionState.unknown) {
          ConnectionState.ADAPTER.encodeWithTag(writer, 1, value.state)
        }
      }

      // State starts at the default, so a message without tag 1 decodes to unknown. If tag 1
      // repeats, the last value wins.
      override fun decode(reader: ProtoReader): SetWifiSeizeEnable {
        var state: ConnectionState = SetWifiSeizeEnable.ConnectionState.unknown
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> try {
              state = ConnectionState.ADAPTER.decode(reader)
            } catch (e: EnumConstantNotFoundException) {
              // An unrecognized number such as 5 is kept as a varint unknown field, so re-encoding
              // preserves it, while state keeps its earlier value.
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            else -> reader.readUnknownField(tag)
          }
        }
        return SetWifiSeizeEnable(
          state = state,
          unknownFields = unknownFields
        )
      }

      // Keeps state but drops every retained unknown byte.
      override fun redact(value: SetWifiSeizeEnable): SetWifiSeizeEnable = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    fun build(body: Builder.() -> Unit): SetWifiSeizeEnable = Builder().apply(body).build()

    private const val serialVersionUID: Long = 0L
  }
}
