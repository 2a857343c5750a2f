/*
 * Represents the reply protobuf message, which holds only a repeated list of live broadcast option
 * types under tag 1 plus any preserved unknown wire data. Its ADAPTER reads tag 1 values into a
 * list, keeps unrecognised tags and enum numbers as unknown fields, and writes those unknown
 * fields after the list. The class is immutable: copy and the Builder both construct a new
 * instance, and the constructor re-copies the list.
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
import com.squareup.wire.internal.immutableCopyOf
import okio.ByteString

public class SetLiveOptionsResp(
  option_types: List<LiveBroadCastOptionType> = emptyList(),
  unknownFields: ByteString = ByteString.EMPTY
) : Message<SetLiveOptionsResp, SetLiveOptionsResp.Builder>(ADAPTER, unknownFields) {
  @field:WireField(
    adapter = "insta360.messages.LiveBroadCastOptionType#ADAPTER",
    jsonName = "optionTypes",
    label = WireField.Label.REPEATED,
    schemaIndex = 0,
    tag = 1
  )
  /**
   * The constructor argument is copied into an immutable list, so the caller may keep changing its
   * own list afterwards without affecting this message.
   */
  @JvmField
  val option_types: List<LiveBroadCastOptionType> = immutableCopyOf("option_types", option_types)

  public override fun newBuilder(): Builder {
    val builder = Builder()
    builder.optionTypes = option_types
    // Carrying the unknown fields into the builder lets build restore them, so a round trip
    // through the builder keeps the bytes this class could not read.
    builder.addUnknownFields(unknownFields)
    return builder
  }

  public override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is SetLiveOptionsResp) return false
    if (unknownFields != other.unknownFields) return false
    if (option_types != other.option_types) return false
    return true
  }

  public override fun hashCode(): Int {
    var result = hashCode
    // The hash is cached in the inherited field, where 0 means not yet computed; it combines the
    // unknown bytes' hash with the list's hash using the multiplier 37.
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + option_types.hashCode()
      hashCode = result
    }
    return result
  }

  public override fun toString(): String {
    val result = ArrayList<String>()
    if (option_types.isNotEmpty()) result += """option_types=$option_types"""
    // With an empty list, this yields SetLiveOptionsResp{}.
    return result.joinToString(prefix = "SetLiveOptionsResp{", separator = ", ", postfix = "}")
  }

  public fun copy(optionTypes: List<LiveBroadCastOptionType> = option_types, unknownFields: ByteString =
      this.unknownFields): SetLiveOptionsResp = SetLiveOptionsResp(optionTypes, unknownFields)

  public class Builder : Message.Builder<SetLiveOptionsResp, Builder>() {
    @JvmField
    public var optionTypes: List<LiveBroadCastOptionType> = emptyList()

    public override fun build(): SetLiveOptionsResp {
      return SetLiveOptionsResp(
        option_types = optionTypes,
        unknownFields = buildUnknownFields()
      )
    }
  }

  public companion object {
    private const val serialVersionUID: Long = 0

    @JvmField
    public val ADAPTER: ProtoAdapter<SetLiveOptionsResp> = object :
        ProtoAdapter<SetLiveOptionsResp>(
      FieldEncoding.LENGTH_DELIMITED, 
      SetLiveOptionsResp::class, 
      "type.googleapis.com/insta360.messages.SetLiveOptionsResp", 
      Syntax.PROTO_3, 
      null, 
      "live_broadcast_option.proto"
    ) {
      // The reverse writer takes the fields from last to first.
      public override fun encode(ew: ReverseProtoWriter, resp: SetLiveOptionsResp) {
        // The unknown bytes go in before the list so that the reverse writer places them after tag
        // 1, the same order the forward encode below produces.
        ew.writeBytes(resp.unknownFields)
        LiveBroadCastOptionType.ADAPTER.asRepeated().encodeWithTag(ew, 1, resp.option_types)
      }

      public override fun encodedSize(resp: SetLiveOptionsResp): Int {
        var size = resp.unknownFields.size
        // The result must equal the number of bytes either encoder writes for the same message.
        size += LiveBroadCastOptionType.ADAPTER.asRepeated().encodedSizeWithTag(1, resp.option_types)
        return size
      }

      public override fun decode(reader: ProtoReader): SetLiveOptionsResp {
        val option_types = mutableListOf<LiveBroadCastOptionType>()
        val unknownFields = reader.beginMessage()
        while (true) {
          // A tag of -1 signals the end of this message and stops the loop.
          val tag = reader.nextTag()
          when (tag) {
            -1 -> break
            1 -> try {
              LiveBroadCastOptionType.ADAPTER.tryDecode(reader, option_types)
            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              // An enum number unknown to LiveBroadCastOptionType is stored as a varint unknown
              // field under tag 1, so re-encoding still emits it.
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            else -> reader.readUnknownField(tag)
          }
        }
        // endMessageAndGetUnknownFields returns the bytes gathered during the loop from
        // unrecognised tags and enum numbers.
        return SetLiveOptionsResp(option_types = option_types, unknownFields = reader.endMessageAndGetUnknownFields(unknownFields))
      }

      public override fun encode(writer: ProtoWriter, resp: SetLiveOptionsResp) {
        LiveBroadCastOptionType.ADAPTER.asRepeated().encodeWithTag(writer, 1, resp.option_types)
        writer.writeBytes(resp.unknownFields)
      }

      // Only the unknown bytes are dropped; the option list holds plain enum values and is kept
      // unchanged.
      public override fun redact(resp: SetLiveOptionsResp): SetLiveOptionsResp = resp.copy(
        unknownFields = ByteString.EMPTY
      )
    }
  }
}
