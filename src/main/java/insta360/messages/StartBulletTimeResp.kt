/*
 * Models a proto3 message that declares no fields, handled by Wire, so every value consists only
 * of the unrecognised field bytes kept from decoding. Decoding collects each tag into those bytes,
 * and encoding writes them back. newBuilder, build and copy pass the bytes along, so the data
 * survives being read, rebuilt and sent again.
 */
package insta360.messages

import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.FieldEncoding
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.Syntax
import okio.ByteString

class StartBulletTimeResp(
  unknownFields: ByteString = ByteString.EMPTY
) : Message<StartBulletTimeResp, StartBulletTimeResp.Builder>(ADAPTER, unknownFields) {
  override fun newBuilder(): Builder {
    val builder = Builder()
    // Seeding the builder with the current bytes makes build return an equal instance instead of
    // an empty one.
    builder.addUnknownFields(unknownFields)
    return builder
  }

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is StartBulletTimeResp) return false
    if (unknownFields != other.unknownFields) return false
    return true
  }

  override fun hashCode(): Int = unknownFields.hashCode()

  /**
   * The string form is fixed and never shows the retained bytes.
   */
  override fun toString(): String = "StartBulletTimeResp{}"

  fun copy(unknownFields: ByteString = this.unknownFields): StartBulletTimeResp = StartBulletTimeResp(unknownFields)

  class Builder : Message.Builder<StartBulletTimeResp, Builder>() {
    override fun build(): StartBulletTimeResp = StartBulletTimeResp(super.buildUnknownFields())
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<StartBulletTimeResp> = object : ProtoAdapter<StartBulletTimeResp>(
      FieldEncoding.LENGTH_DELIMITED, 
      StartBulletTimeResp::class, 
      "type.googleapis.com/insta360.messages.StartBulletTimeResp", 
      Syntax.PROTO_3, 
      null, 
      "commands/start_bullettime.proto"
    ) {
      override fun encodedSize(value: StartBulletTimeResp): Int = value.unknownFields.size

      override fun encode(writer: ReverseProtoWriter, value: StartBulletTimeResp) {
        writer.writeBytes(value.unknownFields)
      }

      override fun encode(writer: ProtoWriter, value: StartBulletTimeResp) {
        writer.writeBytes(value.unknownFields)
      }

      override fun decode(reader: ProtoReader): StartBulletTimeResp {
        val token = reader.beginMessage()
        // No fields are declared, so every tag is handed back to the reader
        while (true) {
          val tag = reader.nextTag()
          // A tag of -1 marks the end of this message's bytes, not an error.
          if (tag == -1) break
          reader.readUnknownField(tag)
        }
        // The token from beginMessage must be passed back here so the reader closes this message
        // and returns the bytes it gathered.
        return StartBulletTimeResp(reader.endMessageAndGetUnknownFields(token))
      }

      override fun redact(value: StartBulletTimeResp): StartBulletTimeResp = 
        value.copy(unknownFields = ByteString.EMPTY)
    }

    private const val serialVersionUID: Long = 0L
  }
}
