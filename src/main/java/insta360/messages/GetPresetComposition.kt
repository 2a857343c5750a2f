/*
 * Models a proto3 message that declares no fields, so its only content is the unknownFields byte
 * string. The companion ADAPTER reads every tag it meets into that byte string and writes those
 * bytes back unchanged. Equality, hashing, copy() and the Builder all depend on that one value.
 */
package insta360.messages

import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.FieldEncoding
import com.squareup.wire.ProtoReader
import com.squareup.wire.Syntax
import okio.ByteString

class GetPresetComposition(
  unknownFields: ByteString = ByteString.EMPTY
) : Message<GetPresetComposition, GetPresetComposition.Builder>(ADAPTER, unknownFields) {
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.addUnknownFields(unknownFields)
    return builder
  }

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is GetPresetComposition) return false
    if (unknownFields != other.unknownFields) return false
    return true
  }

  /**
   * The hash is not cached here, because hashing the single ByteString is the whole computation.
   */
  override fun hashCode(): Int = unknownFields.hashCode()

  /**
   * The text never includes unknownFields, so every instance prints the same way.
   */
  override fun toString(): String =
      "GetPresetComposition{}"

  public fun copy(unknownFields: ByteString = this.unknownFields): GetPresetComposition =
      GetPresetComposition(unknownFields)

  public class Builder : Message.Builder<GetPresetComposition, Builder>() {
    override fun build(): GetPresetComposition = GetPresetComposition(
      buildUnknownFields()
    )
  }

  public companion object {
    @JvmField
    public val ADAPTER: ProtoAdapter<GetPresetComposition> = object :
        ProtoAdapter<GetPresetComposition>(
      FieldEncoding.LENGTH_DELIMITED, 
      GetPresetComposition::class, 
      "type.googleapis.com/insta360.messages.GetPresetComposition", 
      Syntax.PROTO_3, 
      null, 
      "commands/get_preset_composition.proto"
    ) {
      // The size is exactly the preserved bytes, so a default instance encodes to 0 bytes.
      override fun encodedSize(value: GetPresetComposition): Int {
        var size = value.unknownFields.size
        return size
      }

      override fun encode(writer: ReverseProtoWriter, value: GetPresetComposition): Unit {
        writer.writeBytes(value.unknownFields)
      }

      override fun encode(writer: ProtoWriter, value: GetPresetComposition): Unit {
        writer.writeBytes(value.unknownFields)
      }

      // With no known tags, every field read ends up in unknownFields, and re-encoding writes back
      // the same fields.
      override fun decode(reader: ProtoReader): GetPresetComposition {
        val unknownFields = reader.beginMessage()
        while (true) {
          val tag = reader.nextTag()
          when (tag) {
            -1 -> break
            else -> reader.readUnknownField(tag)
          }
        }
        return GetPresetComposition(
          unknownFields = reader.endMessageAndGetUnknownFields(unknownFields)
        )
      }

      // Clearing unknownFields leaves nothing, so every redacted instance equals a default
      // GetPresetComposition().
      override fun redact(value: GetPresetComposition): GetPresetComposition = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
