/*
 * Represents a protobuf message that carries a list of live broadcast option types under tag 1 and
 * an optional control-info message under tag 2. Any wire data it does not recognise is kept in
 * unknownFields. The companion ADAPTER turns bytes into instances in decode and turns them back
 * into bytes in either encode, and encodedSize must agree with what both encoders write. Instances
 * are immutable: changes go through copy, or through newBuilder, an edit and then build, and both
 * call the constructor again so the list is re-copied.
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

public class SetLiveOptions(
  option_types: List<LiveBroadCastOptionType> = emptyList(),
  @field:WireField(
    adapter = "insta360.messages.LiveOptionCtrlInfo#ADAPTER",
    declaredName = "value",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 1,
    tag = 2
  )
  @JvmField
  val value_: LiveOptionCtrlInfo? = null,
  unknownFields: ByteString = ByteString.EMPTY
) : Message<SetLiveOptions, SetLiveOptions.Builder>(ADAPTER, unknownFields) {
  @field:WireField(
    adapter = "insta360.messages.LiveBroadCastOptionType#ADAPTER",
    jsonName = "optionTypes",
    label = WireField.Label.REPEATED,
    schemaIndex = 0,
    tag = 1
  )
  /**
   * The constructor argument is copied into an immutable list, so later changes to the caller's
   * list or a builder's list do not reach this message.
   */
  @JvmField
  val option_types: List<LiveBroadCastOptionType> = immutableCopyOf("option_types", option_types)

  public override fun newBuilder(): Builder {
    val builder = Builder()
    builder.optionTypes = option_types
    builder.value = value_
    builder.addUnknownFields(unknownFields)
    return builder
  }

  public override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is SetLiveOptions) return false
    // Unknown fields count toward equality, so two messages with the same known fields but
    // different preserved bytes are not equal.
    if (unknownFields != other.unknownFields) return false
    if (option_types != other.option_types) return false
    if (value_ != other.value_) return false
    return true
  }

  public override fun hashCode(): Int {
    var result = hashCode
    // Zero marks the cached hash as not yet computed; a hash that truly comes out as 0 is
    // recomputed on every call and gives the same value each time.
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + option_types.hashCode()
      result = result * 37 + (value_?.hashCode() ?: 0)
      hashCode = result
    }
    return result
  }

  public override fun toString(): String {
    val result = ArrayList<String>()
    // Empty or null fields are left out, so a message with neither field set prints as
    // SetLiveOptions{}.
    if (option_types.isNotEmpty()) result += """option_types=$option_types"""
    if (value_ != null) result += """value_=$value_"""
    return result.joinToString(prefix = "SetLiveOptions{", separator = ", ", postfix = "}")
  }

  public fun copy(
    optionTypes: List<LiveBroadCastOptionType> = option_types,
    value: LiveOptionCtrlInfo? = value_,
    unknownFields: ByteString = this.unknownFields
  ): SetLiveOptions = SetLiveOptions(optionTypes, value, unknownFields)

  public class Builder : Message.Builder<SetLiveOptions, Builder>() {
    @JvmField
    public var optionTypes: List<LiveBroadCastOptionType> = emptyList()

    @JvmField
    public var value: LiveOptionCtrlInfo? = null

    public override fun build(): SetLiveOptions {
      return SetLiveOptions(
        option_types = optionTypes,
        value_ = value,
        unknownFields = buildUnknownFields()
      )
    }
  }

  public companion object {
    private const val serialVersionUID: Long = 0

    @JvmField
    public val ADAPTER: ProtoAdapter<SetLiveOptions> = object : ProtoAdapter<SetLiveOptions>(
      FieldEncoding.LENGTH_DELIMITED, 
      SetLiveOptions::class, 
      "type.googleapis.com/insta360.messages.SetLiveOptions", 
      Syntax.PROTO_3, 
      null, 
      "live_broadcast_option.proto"
    ) {
      // The reverse writer takes the fields from last to first.
      public override fun encode(ew: ReverseProtoWriter, value: SetLiveOptions) {
        // Unknown bytes are written first here so that, after the reversal, they come last, which
        // matches the forward encode.
        ew.writeBytes(value.unknownFields)
        value.value_?.let { LiveOptionCtrlInfo.ADAPTER.encodeWithTag(ew, 2, it) }
        LiveBroadCastOptionType.ADAPTER.asRepeated().encodeWithTag(ew, 1, value.option_types)
      }

      public override fun encodedSize(value: SetLiveOptions): Int {
        var size = value.unknownFields.size
        size += LiveBroadCastOptionType.ADAPTER.asRepeated().encodedSizeWithTag(1, value.option_types)
        // An absent value_ adds nothing to the size, just as neither encoder writes a tag 2 for
        // it.
        size += value.value_?.let { LiveOptionCtrlInfo.ADAPTER.encodedSizeWithTag(2, it) } ?: 0
        return size
      }

      public override fun decode(reader: ProtoReader): SetLiveOptions {
        var value: LiveOptionCtrlInfo? = null
        val option_types = mutableListOf<LiveBroadCastOptionType>()
        val unknownFields = reader.beginMessage()
        while (true) {
          val tag = reader.nextTag()
          // nextTag returns -1 at the end of this message's bytes, which ends the loop.
          when (tag) {
            -1 -> break
            1 -> try {
              LiveBroadCastOptionType.ADAPTER.tryDecode(reader, option_types)
            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              // An enum number with no matching constant is kept as an unknown varint field
              // instead of failing, so it survives a decode followed by a re-encode.
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            // If tag 2 appears more than once, each later occurrence replaces the value read
            // before it.
            2 -> value = LiveOptionCtrlInfo.ADAPTER.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return SetLiveOptions(
          option_types = option_types,
          value_ = value,
          unknownFields = reader.endMessageAndGetUnknownFields(unknownFields)
        )
      }

      public override fun encode(writer: ProtoWriter, value: SetLiveOptions) {
        LiveBroadCastOptionType.ADAPTER.asRepeated().encodeWithTag(writer, 1, value.option_types)
        value.value_?.let { LiveOptionCtrlInfo.ADAPTER.encodeWithTag(writer, 2, it) }
        writer.writeBytes(value.unknownFields)
      }

      // Redaction keeps option_types as it is, redacts the nested message through its own adapter,
      // and drops all unknown bytes.
      public override fun redact(value: SetLiveOptions): SetLiveOptions = value.copy(
        value = value.value_?.let { LiveOptionCtrlInfo.ADAPTER.redact(it) },
        unknownFields = ByteString.EMPTY
      )
    }
  }
}
