/*
 * Holds one proto3 bytes payload, gyroes, plus any unrecognized wire fields, and moves it to and
 * from protobuf bytes through the companion ADAPTER. Decoding collects field 1 and puts every
 * other tag into unknownFields. Encoding writes field 1 only when it is non-empty and then replays
 * unknownFields, so unrecognized data survives a round trip. Kotlin callers derive changed
 * instances with copy, while the hidden newBuilder and Builder serve Java callers.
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

class GetGyroResp(
  @field:WireField(
    tag = 1,
    adapter = "com.squareup.wire.ProtoAdapter#BYTES",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 0
  )
  @JvmField
  val gyroes: ByteString = ByteString.EMPTY,
  unknownFields: ByteString = ByteString.EMPTY
) : Message<GetGyroResp, GetGyroResp.Builder>(ADAPTER, unknownFields) {
  @Deprecated(
    message = "Shouldn't be used in Kotlin",
    level = DeprecationLevel.HIDDEN
  )
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.gyroes = gyroes
    builder.addUnknownFields(unknownFields)
    return builder
  }

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is GetGyroResp) return false
    // Unknown fields take part in equality, so two responses with equal gyroes but different
    // unrecognized bytes are not equal.
    if (unknownFields != other.unknownFields) return false
    if (gyroes != other.gyroes) return false
    return true
  }

  override fun hashCode(): Int {
    var result = super.hashCode
    // Zero means "not yet computed" in the cached super.hashCode, so a message whose hash really
    // comes out as 0 is recomputed on every call.
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + gyroes.hashCode()
      super.hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    result += """gyroes=$gyroes"""
    return result.joinToString(prefix = "GetGyroResp{", separator = ", ", postfix = "}")
  }

  fun copy(gyroes: ByteString = this.gyroes, unknownFields: ByteString = this.unknownFields):
      GetGyroResp = GetGyroResp(gyroes, unknownFields)

  class Builder : Message.Builder<GetGyroResp, Builder>() {
    @JvmField
    var gyroes: ByteString = ByteString.EMPTY

    override fun build(): GetGyroResp = GetGyroResp(
      gyroes = gyroes,
      unknownFields = buildUnknownFields()
    )
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<GetGyroResp> = object : ProtoAdapter<GetGyroResp>(
      FieldEncoding.LENGTH_DELIMITED, 
      GetGyroResp::class, 
      "type.googleapis.com/insta360.messages.GetGyroResp", 
      Syntax.PROTO_3, 
      null, 
      "commands/get_gyro.proto"
    ) {
      override fun encodedSize(value: GetGyroResp): Int {
        var size = value.unknownFields.size
        // Proto3 leaves out a default value, so empty gyroes adds nothing; a 3-byte payload adds 1
        // key byte, 1 length byte and 3 data bytes, 5 bytes in all.
        if (value.gyroes != ByteString.EMPTY) size += ProtoAdapter.BYTES.encodedSizeWithTag(1, value.gyroes)
        return size
      }

      override fun encode(writer: ProtoWriter, value: GetGyroResp) {
        if (value.gyroes != ByteString.EMPTY) ProtoAdapter.BYTES.encodeWithTag(writer, 1, value.gyroes)
        writer.writeBytes(value.unknownFields)
      }

      // A reverse writer fills its buffer from the end, so the steps run opposite to the forward
      // encode to yield the same byte layout.
      override fun encode(writer: ReverseProtoWriter, value: GetGyroResp) {
        writer.writeBytes(value.unknownFields)
        if (value.gyroes != ByteString.EMPTY) ProtoAdapter.BYTES.encodeWithTag(writer, 1, value.gyroes)
      }

      override fun decode(reader: ProtoReader): GetGyroResp {
        var gyroes: ByteString = ByteString.EMPTY
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            // If tag 1 occurs more than once, the last occurrence wins.
            1 -> gyroes = ProtoAdapter.BYTES.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return GetGyroResp(
          gyroes = gyroes,
          unknownFields = unknownFields
        )
      }

      // Only unknownFields is cleared; gyroes is kept unchanged.
      override fun redact(value: GetGyroResp): GetGyroResp = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    /**
     * Fixed version id used when these messages go through Java serialization.
     */
    private const val serialVersionUID: Long = 0L
  }
}
