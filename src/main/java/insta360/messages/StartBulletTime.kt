package insta360.messages

import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.d
import com.squareup.wire.e
import unnamed.ByteString
import unnamed.FieldEncoding
import unnamed.ProtoReader
import unnamed.Syntax

/**
 * Declares no fields, so any bytes read from the wire survive only as unknownFields.
 */
class StartBulletTime(
  unknownFields: ByteString = ByteString.EMPTY
) : Message<StartBulletTime, StartBulletTime.Builder>(ADAPTER, unknownFields) {
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.addUnknownFields(unknownFields)
    return builder
  }

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is StartBulletTime) return false
    // Unknown bytes are the whole state, so instances built from the same bytes compare equal and
    // hash alike.
    if (unknownFields != other.unknownFields) return false
    return true
  }

  override fun hashCode(): Int = unknownFields.hashCode()

  /**
   * Prints empty braces even when unknown bytes are present, so those bytes never appear in logs.
   */
  override fun toString(): String = "StartBulletTime{}"

  fun copy(unknownFields: ByteString = this.unknownFields): StartBulletTime = StartBulletTime(unknownFields)

  class Builder : Message.Builder<StartBulletTime, Builder>() {
    override fun build(): StartBulletTime = StartBulletTime(super.buildUnknownFields())
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<StartBulletTime> = object : ProtoAdapter<StartBulletTime>(
      FieldEncoding.LENGTH_DELIMITED, 
      StartBulletTime::class, 
      "type.googleapis.com/insta360.messages.StartBulletTime", 
      Syntax.PROTO_3, 
      null, 
      "commands/start_bullettime.proto"
    ) {
      // The size counts only unknownFields. Keep it in step with both encode overloads if a field
      // is ever added.
      override fun encodedSize(value: StartBulletTime): Int = value.unknownFields.G()

      override fun encode(writer: e, value: StartBulletTime) {
        writer.g(value.unknownFields)
      }

      override fun encode(writer: d, value: StartBulletTime) {
        writer.a(value.unknownFields)
      }

      override fun decode(reader: ProtoReader): StartBulletTime {
        val token = reader.e()
        // No fields are declared, so every tag is handed back to the reader
        while (true) {
          val tag = reader.j()
          if (tag == -1) break
          reader.p(tag)
        }
        return StartBulletTime(reader.f(token))
      }

      // Drops every unknown byte, so the result equals a default StartBulletTime().
      override fun redact(value: StartBulletTime): StartBulletTime = value.copy(unknownFields = ByteString.EMPTY)
    }

    private const val serialVersionUID: Long = 0L
  }
}
