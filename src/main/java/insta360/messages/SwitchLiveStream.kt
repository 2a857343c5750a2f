/*
 * Holds one client-type choice for switching a live stream, as a proto3 message with a single enum
 * field at tag 1. ADAPTER skips that field when it is UNKNOWN and keeps unknown bytes on both
 * encode and decode, so an unrecognised enum number survives a round trip instead of failing.
 * Builder, copy and newBuilder all produce separate immutable instances. The nested ClientType
 * enum supplies the adapter used for the field.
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

class SwitchLiveStream(
  @field:WireField(
      tag = 1,
      adapter = "insta360.messages.SwitchLiveStream${'$'}ClientType#ADAPTER",
      label = WireField.Label.OMIT_IDENTITY,
      jsonName = "switchClientType",
      schemaIndex = 0,
  )
  val switch_client_type: ClientType = ClientType.UNKNOWN,
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<SwitchLiveStream, SwitchLiveStream.Builder>(ADAPTER, unknownFields)
 {
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.switch_client_type = switch_client_type
    builder.addUnknownFields(unknownFields)
    return builder
  }

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is SwitchLiveStream) return false
    // Unknown fields take part in equality, so two messages with the same client type but
    // different preserved bytes are not equal.
    if (unknownFields != other.unknownFields) return false
    return switch_client_type == other.switch_client_type
  }

  override fun hashCode(): Int {
    // hashCode is a cached field inherited from Message in which 0 means not yet computed, so a
    // result that is really 0 is recomputed on every call.
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + switch_client_type.hashCode()
      hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    result += """switch_client_type=$switch_client_type"""
    return result.joinToString(prefix = "SwitchLiveStream{", separator = ", ", postfix = "}")
  }

  fun copy(switch_client_type: ClientType = this.switch_client_type, unknownFields: ByteString =
      this.unknownFields): SwitchLiveStream = SwitchLiveStream(switch_client_type, unknownFields)

  /**
   * Mutable counterpart used by newBuilder and the companion build. build passes the collected
   * unknown fields into the new message.
   */
  class Builder : Message.Builder<SwitchLiveStream, Builder>() {
    var switch_client_type: ClientType = ClientType.UNKNOWN

    fun switch_client_type(switch_client_type: ClientType): Builder {
      this.switch_client_type = switch_client_type
      return this
    }

    override fun build(): SwitchLiveStream {
      return SwitchLiveStream(
        switch_client_type = switch_client_type,
        unknownFields = buildUnknownFields()
      )
    }
  }

  enum class ClientType(
    override val `value`: Int,
  ) : WireEnum {
    UNKNOWN(0),
    IOS(1),
    CLIENT_ANDROID(2),
    BEACON(3),
    BEACON_GLASSES(4),
    ;

    companion object {
      @JvmField
      val ADAPTER: ProtoAdapter<ClientType> = object : EnumAdapter<ClientType>(
        ClientType::class,
        Syntax.PROTO_3,
        UNKNOWN
      ) {
        override fun fromValue(`value`: Int): ClientType? = ClientType.fromValue(value)
      }

      @JvmStatic
      fun fromValue(`value`: Int): ClientType? = when (value) {
        0 -> UNKNOWN
        1 -> IOS
        2 -> CLIENT_ANDROID
        3 -> BEACON
        4 -> BEACON_GLASSES
        else -> null
      }
    }
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<SwitchLiveStream> = object : ProtoAdapter<SwitchLiveStream>(
      FieldEncoding.LENGTH_DELIMITED, 
      SwitchLiveStream::class, 
      "type.googleapis.com/insta360.messages.SwitchLiveStream", 
      Syntax.PROTO_3, 
      null, 
      "commands/switch_live_stream.proto"
    ) {
      override fun encodedSize(`value`: SwitchLiveStream): Int {
        var size = value.unknownFields.size
        // Proto3 omits identity values, so UNKNOWN adds nothing. For example, IOS adds one tag
        // byte plus one varint byte, giving 2 plus the unknown bytes.
        if (value.switch_client_type != ClientType.UNKNOWN) {
          size += ClientType.ADAPTER.encodedSizeWithTag(1, value.switch_client_type)
        }
        return size
      }

      override fun encode(writer: ProtoWriter, `value`: SwitchLiveStream) {
        if (value.switch_client_type != ClientType.UNKNOWN) {
          ClientType.ADAPTER.encodeWithTag(writer, 1, value.switch_client_type)
        }
        writer.writeBytes(value.unknownFields)
      }

      override fun encode(writer: ReverseProtoWriter, `value`: SwitchLiveStream) {
        // ReverseProtoWriter fills its buffer from the end, so unknown fields are written first
        // here to land after field 1, matching the forward encode.
        writer.writeBytes(value.unknownFields)
        if (value.switch_client_type != ClientType.UNKNOWN) {
          ClientType.ADAPTER.encodeWithTag(writer, 1, value.switch_client_type)
        }
      }

      override fun decode(reader: ProtoReader): SwitchLiveStream {
        var switch_client_type: ClientType = ClientType.UNKNOWN
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            // An unrecognised number such as 7 is stored back as a varint unknown field under tag
            // 1, so re-encoding keeps it while switch_client_type stays UNKNOWN.
            1 -> try {
              switch_client_type = ClientType.ADAPTER.decode(reader)
            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            else -> reader.readUnknownField(tag)
          }
        }
        return SwitchLiveStream(
          switch_client_type = switch_client_type,
          unknownFields = unknownFields
        )
      }

      // Redaction only drops unknown fields and keeps the client type as it is.
      override fun redact(`value`: SwitchLiveStream): SwitchLiveStream = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    /**
     * Runs block on a fresh Builder and then builds, for example build {
     * switch_client_type(ClientType.IOS) }.
     */
    inline fun build(block: Builder.() -> Unit): SwitchLiveStream = Builder().apply(block).build()
  }
}
