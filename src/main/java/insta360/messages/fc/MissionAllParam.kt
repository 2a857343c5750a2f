/*
 * Defines a proto3 message that groups three optional nested parameter messages, each null when
 * absent. Its adapter delegates every field to the nested type's own ADAPTER for sizing, encoding,
 * decoding and redaction. Nothing here stops more than one field from being set at once, so a
 * decoded instance may carry any combination of the three. Tags other than 1 to 3 are kept in
 * unknownFields and written back out on encode.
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

class MissionAllParam(
  @field:WireField(
    tag = 1,
    adapter = "insta360.messages.fc.PlanActionAllParam#ADAPTER",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "planActionAllParam",
    schemaIndex = 0,
  )
  val plan_action_all_param: PlanActionAllParam? = null,
  @field:WireField(
    tag = 2,
    adapter = "insta360.messages.fc.CombineAllParam#ADAPTER",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "combineAllParam",
    schemaIndex = 1,
  )
  val combine_all_param: CombineAllParam? = null,
  @field:WireField(
    tag = 3,
    adapter = "insta360.messages.fc.CreativeAllParam#ADAPTER",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "creativeAllParam",
    schemaIndex = 2,
  )
  val creative_all_param: CreativeAllParam? = null,
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<MissionAllParam, MissionAllParam.Builder>(ADAPTER, unknownFields) {
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.plan_action_all_param = plan_action_all_param
    builder.combine_all_param = combine_all_param
    builder.creative_all_param = creative_all_param
    builder.addUnknownFields(unknownFields)
    return builder
  }

  /**
   * Equality compares unknownFields and then each nested message through that message's own
   * equals. Two instances are therefore equal only if they match field by field, down through the
   * nesting, including retained unknown bytes.
   */
  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is MissionAllParam) return false
    if (unknownFields != other.unknownFields) return false
    if (plan_action_all_param != other.plan_action_all_param) return false
    if (combine_all_param != other.combine_all_param) return false
    if (creative_all_param != other.creative_all_param) return false
    return true
  }

  override fun hashCode(): Int {
    var result = super.hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      // A null field adds 0 to the hash. For example, a message with only combine_all_param set
      // hashes as ((u*37+0)*37+h2)*37+0, where u is the hash of unknownFields and h2 is the hash
      // of combine_all_param.
      result = result * 37 + (plan_action_all_param?.hashCode() ?: 0)
      result = result * 37 + (combine_all_param?.hashCode() ?: 0)
      result = result * 37 + (creative_all_param?.hashCode() ?: 0)
      super.hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    // Fields that are null are left out of the string, so a message with no fields set prints as
    // "MissionAllParam{}".
    if (plan_action_all_param != null) result += """plan_action_all_param=$plan_action_all_param"""
    if (combine_all_param != null) result += """combine_all_param=$combine_all_param"""
    if (creative_all_param != null) result += """creative_all_param=$creative_all_param"""
    return result.joinToString(prefix = "MissionAllParam{", separator = ", ", postfix = "}")
  }

  fun copy(
    plan_action_all_param: PlanActionAllParam? = this.plan_action_all_param,
    combine_all_param: CombineAllParam? = this.combine_all_param,
    creative_all_param: CreativeAllParam? = this.creative_all_param,
    unknownFields: ByteString = this.unknownFields,
  ): MissionAllParam = MissionAllParam(plan_action_all_param, combine_all_param,
      creative_all_param, unknownFields)

  class Builder : Message.Builder<MissionAllParam, Builder>() {
    @JvmField
    var plan_action_all_param: PlanActionAllParam? = null

    @JvmField
    var combine_all_param: CombineAllParam? = null

    @JvmField
    var creative_all_param: CreativeAllParam? = null

    override fun build(): MissionAllParam = MissionAllParam(
      plan_action_all_param = plan_action_all_param,
      combine_all_param = combine_all_param,
      creative_all_param = creative_all_param,
      unknownFields = buildUnknownFields()
    )
  }

  companion object {
    private const val serialVersionUID: Long = 0L

    @JvmField
    val ADAPTER: ProtoAdapter<MissionAllParam> = object : ProtoAdapter<MissionAllParam>(
      FieldEncoding.LENGTH_DELIMITED, 
      MissionAllParam::class, 
      "type.googleapis.com/insta360.messages.fc.MissionAllParam", 
      Syntax.PROTO_3, 
      null, 
      "commands/flight_manager.proto"
    ) {
      override fun encodedSize(value: MissionAllParam): Int {
        var size = value.unknownFields.size
        // Each present field adds its tag, its length prefix and the nested message's encoded
        // size. A null field adds nothing, which mirrors the null checks in both encoders.
        if (value.plan_action_all_param != null) size += PlanActionAllParam.ADAPTER.encodedSizeWithTag(1, value.plan_action_all_param)
        if (value.combine_all_param != null) size += CombineAllParam.ADAPTER.encodedSizeWithTag(2, value.combine_all_param)
        if (value.creative_all_param != null) size += CreativeAllParam.ADAPTER.encodedSizeWithTag(3, value.creative_all_param)
        return size
      }

      override fun encode(writer: ProtoWriter, value: MissionAllParam) {
        // Fields are written in tag order 1, 2, 3, and any unknown bytes come last.
        if (value.plan_action_all_param != null) PlanActionAllParam.ADAPTER.encodeWithTag(writer, 1, value.plan_action_all_param)
        if (value.combine_all_param != null) CombineAllParam.ADAPTER.encodeWithTag(writer, 2, value.combine_all_param)
        if (value.creative_all_param != null) CreativeAllParam.ADAPTER.encodeWithTag(writer, 3, value.creative_all_param)
        writer.writeBytes(value.unknownFields)
      }

      override fun encode(writer: ReverseProtoWriter, value: MissionAllParam) {
        // The reverse writer runs backwards: unknownFields first, then tags 3, 2 and 1. This
        // produces the same final byte order as the forward encoder.
        writer.writeBytes(value.unknownFields)
        if (value.creative_all_param != null) CreativeAllParam.ADAPTER.encodeWithTag(writer, 3, value.creative_all_param)
        if (value.combine_all_param != null) CombineAllParam.ADAPTER.encodeWithTag(writer, 2, value.combine_all_param)
        if (value.plan_action_all_param != null) PlanActionAllParam.ADAPTER.encodeWithTag(writer, 1, value.plan_action_all_param)
      }

      override fun decode(reader: ProtoReader): MissionAllParam {
        // All three fields start at null, so any tag absent from the input stays null rather than
        // becoming an empty nested message.
        var plan_action_all_param: PlanActionAllParam? = null
        var combine_all_param: CombineAllParam? = null
        var creative_all_param: CreativeAllParam? = null
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            // When a tag repeats, the later occurrence replaces the earlier one here instead of
            // being merged into it.
            1 -> plan_action_all_param = PlanActionAllParam.ADAPTER.decode(reader)
            2 -> combine_all_param = CombineAllParam.ADAPTER.decode(reader)
            3 -> creative_all_param = CreativeAllParam.ADAPTER.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return MissionAllParam(
          plan_action_all_param = plan_action_all_param,
          combine_all_param = combine_all_param,
          creative_all_param = creative_all_param,
          unknownFields = unknownFields
        )
      }

      // Redaction recurses into each non-null nested message through its adapter and then drops
      // this message's own unknown fields. Null fields stay null.
      override fun redact(value: MissionAllParam): MissionAllParam = value.copy(
        plan_action_all_param = value.plan_action_all_param?.let(PlanActionAllParam.ADAPTER::redact),
        combine_all_param = value.combine_all_param?.let(CombineAllParam.ADAPTER::redact),
        creative_all_param = value.creative_all_param?.let(CreativeAllParam.ADAPTER::redact),
        unknownFields = ByteString.EMPTY
      )
    }
  }
}
