/*
 * Wraps one optional gimbal pitch configuration in a protobuf request, with a Wire adapter that
 * writes it under tag 1 and reads it back. A null config means the field is absent: nothing is
 * written for it, and a message without tag 1 decodes to null. Any other tag passes through decode
 * and encode unchanged as an unknown field, while redaction drops such fields.
 */
package insta360.messages.fc

import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.WireField
import com.squareup.wire.FieldEncoding
import com.squareup.wire.ProtoReader
import com.squareup.wire.Syntax
import okio.ByteString

class SetGimbalPitchConfigReq(
  @field:WireField(adapter =
      "insta360.messages.fc.GimbalPitchControlConfig#ADAPTER", label = WireField.Label.OMIT_IDENTITY,
      schemaIndex = 0, tag = 1)
  @JvmField
  val config: GimbalPitchControlConfig? = null,
  unknown: ByteString = ByteString.EMPTY
) : Message<SetGimbalPitchConfigReq, SetGimbalPitchConfigReq.Builder>(ADAPTER, unknown) {
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.config = config
    builder.addUnknownFields(unknownFields)
    return builder
  }

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is SetGimbalPitchConfigReq) return false
    if (unknownFields != other.unknownFields) return false
    if (config != other.config) return false
    return true
  }


  /**
   * A null config adds 0 to the running hash; the result is cached in the base-class field until
   * it is needed again.
   */
  override fun hashCode(): Int {
    var result = super.hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + (config?.hashCode() ?: 0)
      super.hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val array = ArrayList<String>()
    // With a null config and no other fields, this prints SetGimbalPitchConfigReq{}.
    if (config != null) array.add("config=$config")
    return array.joinToString(", ", prefix = "SetGimbalPitchConfigReq{", postfix = "}")
  }

  fun copy(
    config: GimbalPitchControlConfig? = this.config,
    unknown: ByteString = this.unknownFields
  ): SetGimbalPitchConfigReq = SetGimbalPitchConfigReq(config, unknown)

  
  /**
   * The builder starts with a null config, so build with nothing set yields a request with the
   * field absent.
   */
  class Builder : Message.Builder<SetGimbalPitchConfigReq, Builder>() {
    @JvmField var config: GimbalPitchControlConfig? = null

    override fun build(): SetGimbalPitchConfigReq {
      return SetGimbalPitchConfigReq(config, buildUnknownFields())
    }
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<SetGimbalPitchConfigReq> = object : ProtoAdapter<SetGimbalPitchConfigReq>(
      FieldEncoding.LENGTH_DELIMITED,
      SetGimbalPitchConfigReq::class,
      "type.googleapis.com/insta360.messages.fc.SetGimbalPitchConfigReq",
      Syntax.PROTO_3,
      null,
      "commands/gimbal_pitch_config.proto"
    ) {
      // Unknown bytes go in first because the reverse writer prepends, which puts them after the
      // config in the final output, as in the forward encode.
      override fun encode(writer: ReverseProtoWriter, value: SetGimbalPitchConfigReq) {
        writer.writeBytes(value.unknownFields)
        if (value.config != null) GimbalPitchControlConfig.ADAPTER.encodeWithTag(writer, 1,
            value.config)
      }

      override fun encode(writer: ProtoWriter, value: SetGimbalPitchConfigReq) {
        if (value.config != null) GimbalPitchControlConfig.ADAPTER.encodeWithTag(writer, 1,
            value.config)
        writer.writeBytes(value.unknownFields)
      }

      // For the nested config this counts the tag-1 key, the length prefix and the config's own
      // encoded size. It must match what encode writes.
      override fun encodedSize(value: SetGimbalPitchConfigReq): Int {
        var size = value.unknownFields.size
        if (value.config != null) size += GimbalPitchControlConfig.ADAPTER.encodedSizeWithTag(1,
            value.config)
        return size
      }

      // Redaction also passes the nested config through its own adapter's redact, so whatever that
      // adapter hides is hidden here too. Unknown fields are cleared.
      override fun redact(value: SetGimbalPitchConfigReq): SetGimbalPitchConfigReq = value.copy(
        config = value.config?.let { GimbalPitchControlConfig.ADAPTER.redact(it) },
        unknown = ByteString.EMPTY
      )

      override fun decode(reader: ProtoReader): SetGimbalPitchConfigReq {
        var config: GimbalPitchControlConfig? = null
        val token = reader.beginMessage()
        OUTER@ while (true) {
          val tag = reader.nextTag()
          when (tag) {
            -1 -> break@OUTER
            // A second tag-1 entry replaces the earlier config rather than merging their fields.
            1 -> config = GimbalPitchControlConfig.ADAPTER.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        val unknownFields = reader.endMessageAndGetUnknownFields(token)
        return SetGimbalPitchConfigReq(config, unknownFields)
      }
    }

    private const val serialVersionUID: Long = 0L
  }
}
