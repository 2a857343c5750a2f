/*
 * Defines a proto3 response that holds at most one TrackRect under tag 1, plus the bytes of any
 * fields the schema does not know. Instances are immutable, so changes go through newBuilder or
 * copy, which build new objects. The companion ADAPTER sizes, writes and reads tag 1, and also
 * redacts messages.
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
 * A null rect means the field was absent. With OMIT_IDENTITY nothing is written for it, so an
 * empty message encodes to just its unknown fields.
 */
class GetPresetCompositionResp(
  @WireField(
    tag = 1,
    adapter = "insta360.messages.TrackRect#ADAPTER",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 0
  )
  @JvmField
  val rect: TrackRect? = null,
  unknownFields: ByteString = ByteString.EMPTY
) : Message<GetPresetCompositionResp, GetPresetCompositionResp.Builder>(ADAPTER, unknownFields) {
  public override fun newBuilder(): Builder {
    val builder = Builder()
    builder.rect = rect
    builder.addUnknownFields(unknownFields)
    return builder
  }

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is GetPresetCompositionResp) return false
    if (unknownFields != other.unknownFields) return false
    if (rect != other.rect) return false
    return true
  }

  override fun hashCode(): Int {
    // The result is cached in the inherited hashCode field, where 0 means not yet computed. If the
    // formula itself yields 0, it is recomputed on every call.
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      // The hash is unknownHash * 37 + rectHash, and an absent rect adds 0. For example, hashes 2
      // and 5 give 2*37+5 = 79.
      result = result * 37 + (rect?.hashCode() ?: 0)
      hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    if (rect != null) result += """rect=$rect"""
    return result.joinToString(prefix = "GetPresetCompositionResp{", separator = ", ", postfix = "}")
  }

  public fun copy(rect: TrackRect? = this.rect, unknownFields: ByteString = this.unknownFields):
      GetPresetCompositionResp = GetPresetCompositionResp(rect, unknownFields)

  public class Builder : Message.Builder<GetPresetCompositionResp, Builder>() {
    @JvmField
    public var rect: TrackRect? = null

    public override fun build(): GetPresetCompositionResp = GetPresetCompositionResp(
      rect = rect,
      unknownFields = buildUnknownFields()
    )
  }

  public companion object {
    @JvmField
    public val ADAPTER: ProtoAdapter<GetPresetCompositionResp> = object :
        ProtoAdapter<GetPresetCompositionResp>(
      FieldEncoding.LENGTH_DELIMITED, 
      GetPresetCompositionResp::class, 
      "type.googleapis.com/insta360.messages.GetPresetCompositionResp", 
      Syntax.PROTO_3, 
      null, 
      "commands/get_preset_composition.proto"
    ) {
      public override fun encodedSize(value: GetPresetCompositionResp): Int {
        var size = value.unknownFields.size
        // Counts the tag, length prefix and body of rect only when it is present, which matches
        // what both encode methods write.
        if (value.rect != null) size += TrackRect.ADAPTER.encodedSizeWithTag(1, value.rect)
        return size
      }

      public override fun encode(writer: ProtoWriter, value: GetPresetCompositionResp): Unit {
        writer.writeBytes(value.unknownFields)
        if (value.rect != null) TrackRect.ADAPTER.encodeWithTag(writer, 1, value.rect)
      }

      // This writer fills its buffer from the end, so the calls run in reverse. The bytes come out
      // in the same order as the forward encode above.
      public override fun encode(writer: ReverseProtoWriter, value: GetPresetCompositionResp): Unit {
        if (value.rect != null) TrackRect.ADAPTER.encodeWithTag(writer, 1, value.rect)
        writer.writeBytes(value.unknownFields)
      }

      public override fun decode(reader: ProtoReader): GetPresetCompositionResp {
        var rect: TrackRect? = null
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            // If tag 1 appears more than once, the last TrackRect read replaces the earlier ones.
            // Any other tag is kept in the unknown fields that forEachTag returns.
            1 -> rect = TrackRect.ADAPTER.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return GetPresetCompositionResp(
          rect = rect,
          unknownFields = unknownFields
        )
      }

      // Redacts the nested rect through its own adapter and drops the unknown fields entirely.
      public override fun redact(value: GetPresetCompositionResp): GetPresetCompositionResp =
          value.copy(
        rect = value.rect?.let(TrackRect.ADAPTER::redact),
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
