/*
 * A Wire proto3 message with no declared fields. All its state is unknownFields, the raw bytes of
 * any tags read while decoding. Its ADAPTER writes those bytes unchanged, and redact empties them.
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

class StopPreRec(
  unknownFields: ByteString = ByteString.EMPTY
) : Message<StopPreRec, StopPreRec.Builder>(ADAPTER, unknownFields) {

  override fun newBuilder(): Builder = Builder().also {
    it.addUnknownFields(unknownFields)
  }

  override fun equals(other: Any?): Boolean = when {
    other === this -> true
    other !is StopPreRec -> false
    // Equality rests only on the raw bytes, so instances decoded from different undeclared fields
    // are not equal.
    unknownFields != other.unknownFields -> false
    else -> true
  }

  /**
   * With no declared fields, the hash is just the hash of the raw bytes and does not use Message's
   * cache.
   */
  override fun hashCode(): Int = unknownFields.hashCode()

  /**
   * This fixed text leaves out unknownFields even when they hold bytes.
   */
  override fun toString(): String = "StopPreRec{}"

  fun copy(unknownFields: ByteString = this.unknownFields): StopPreRec = StopPreRec(unknownFields)

  class Builder : Message.Builder<StopPreRec, Builder>() {
    override fun build(): StopPreRec = StopPreRec(
        buildUnknownFields()
    )
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<StopPreRec> = object : ProtoAdapter<StopPreRec>(
        FieldEncoding.LENGTH_DELIMITED,
        StopPreRec::class,
        "type.googleapis.com/insta360.messages.StopPreRec",
        Syntax.PROTO_3,
        null,
        "commands/stop_pre_rec.proto"
    ) {
      override fun encodedSize(value: StopPreRec): Int {
        var size = 0
        // Example: an instance built with default arguments has size 0 and encodes to zero bytes.
        size += value.unknownFields.size
        return size
      }

      override fun encode(writer: ProtoWriter, value: StopPreRec) {
        writer.writeBytes(value.unknownFields)
      }

      override fun encode(writer: ReverseProtoWriter, value: StopPreRec) {
        writer.writeBytes(value.unknownFields)
      }

      // Every tag is unknown here, so each one is stored through readUnknownField until nextTag
      // reports -1.
      override fun decode(reader: ProtoReader): StopPreRec {
        var messageFlatTag: Int
        val token = reader.beginMessage()
        while (true) {
          messageFlatTag = reader.nextTag()
          when (messageFlatTag) {
            -1 -> break
            else -> reader.readUnknownField(messageFlatTag)
          }
        }
        return StopPreRec(
            unknownFields = reader.endMessageAndGetUnknownFields(token)
        )
      }

      // Redaction leaves an instance that encodes to zero bytes.
      override fun redact(value: StopPreRec): StopPreRec = value.copy(
          unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
