/*
 * Wraps a repeated list of IntervalRecSceneInfo messages under tag 1 as a proto3 response message,
 * with its Builder and ProtoAdapter. The adapter hands each list element to
 * IntervalRecSceneInfo.ADAPTER. Element encoding, default skipping and unknown-field handling
 * inside each element therefore all follow that class. An empty list writes nothing for tag 1.
 */
package insta360.messages

import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.WireField
import com.squareup.wire.internal.immutableCopyOf
import com.squareup.wire.internal.redactElements
import com.squareup.wire.FieldEncoding
import com.squareup.wire.ProtoReader
import com.squareup.wire.Syntax
import okio.ByteString

class IntervalRecSceneInfoResp(
        info: List<IntervalRecSceneInfo> = emptyList(),
        unknownFields: ByteString = ByteString.EMPTY
) : Message<IntervalRecSceneInfoResp, IntervalRecSceneInfoResp.Builder>(ADAPTER, unknownFields) {
  @field:WireField(
          tag = 1,
          adapter = "insta360.messages.IntervalRecSceneInfo#ADAPTER",
          label = WireField.Label.REPEATED,
          schemaIndex = 0
  )
  /**
   * The constructor parameter passes through immutableCopyOf before it is stored. equals,
   * hashCode, toString and the adapter all read this stored list.
   */
  @JvmField
  val info: List<IntervalRecSceneInfo> = immutableCopyOf("info", info)

  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.info = info
    builder.addUnknownFields(unknownFields)
    return builder
  }

  /**
   * List equality compares elements in order using IntervalRecSceneInfo.equals, so the same scenes
   * in a different order are not equal.
   */
  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is IntervalRecSceneInfoResp) return false
    if (unknownFields != other.unknownFields) return false
    if (info != other.info) return false
    return true
  }

  /**
   * Same caching scheme as IntervalRecSceneInfo.hashCode: 0 means "not yet computed", and the list
   * hash is folded in with a factor of 37.
   */
  override fun hashCode(): Int {
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + info.hashCode()
      hashCode = result
    }
    return result
  }

  /**
   * Unlike IntervalRecSceneInfo.toString, an empty list is left out, so an empty response prints
   * as IntervalRecSceneInfoResp{}.
   */
  override fun toString(): String {
    val result = mutableListOf<String>()
    if (info.isNotEmpty()) result += """info=$info"""
    return result.joinToString(prefix = "IntervalRecSceneInfoResp{", separator = ", ", postfix =
        "}")
  }

  fun copy(info: List<IntervalRecSceneInfo> = this.info, unknownFields: ByteString =
      this.unknownFields): IntervalRecSceneInfoResp = IntervalRecSceneInfoResp(info, unknownFields)

  class Builder : Message.Builder<IntervalRecSceneInfoResp, Builder>() {
    @JvmField
    var info: List<IntervalRecSceneInfo> = emptyList()

    override fun build(): IntervalRecSceneInfoResp = IntervalRecSceneInfoResp(
        info = info,
        unknownFields = buildUnknownFields()
    )
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<IntervalRecSceneInfoResp> = object :
        ProtoAdapter<IntervalRecSceneInfoResp>(
      FieldEncoding.LENGTH_DELIMITED, 
      IntervalRecSceneInfoResp::class, 
      "type.googleapis.com/insta360.messages.IntervalRecSceneInfoResp", 
      Syntax.PROTO_3, 
      null, 
      "interval_rec_info.proto"
    ) {
      // The repeated adapter adds one tagged, length-prefixed entry per element, and each entry is
      // sized by IntervalRecSceneInfo.ADAPTER.encodedSize.
      override fun encodedSize(value: IntervalRecSceneInfoResp): kotlin.Int {
        var size = value.unknownFields.size
        size += IntervalRecSceneInfo.ADAPTER.asRepeated().encodedSizeWithTag(1, value.info)
        return size
      }

      override fun encode(writer: ProtoWriter, value: IntervalRecSceneInfoResp) {
        IntervalRecSceneInfo.ADAPTER.asRepeated().encodeWithTag(writer, 1, value.info)
        writer.writeBytes(value.unknownFields)
      }

      // Reverse writing mirrors the forward encode: unknown fields go in first so that they end up
      // after the list in the output.
      override fun encode(writer: ReverseProtoWriter, value: IntervalRecSceneInfoResp) {
        writer.writeBytes(value.unknownFields)
        IntervalRecSceneInfo.ADAPTER.asRepeated().encodeWithTag(writer, 1, value.info)
      }

      // Each tag-1 occurrence appends one decoded element, so the list keeps wire order. Any other
      // tag is kept as an unknown field.
      override fun decode(reader: ProtoReader): IntervalRecSceneInfoResp {
        val info = mutableListOf<IntervalRecSceneInfo>()
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> info.add(IntervalRecSceneInfo.ADAPTER.decode(reader))
            else -> reader.readUnknownField(tag)
          }
        }
        return IntervalRecSceneInfoResp(
          info = info,
          unknownFields = unknownFields
        )
      }

      // Redacts each element through IntervalRecSceneInfo.ADAPTER, which only clears that
      // element's unknown fields, and also clears this message's own unknown fields.
      override fun redact(value: IntervalRecSceneInfoResp): IntervalRecSceneInfoResp =
          value.copy(
        info = value.info.redactElements(IntervalRecSceneInfo.ADAPTER),
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
