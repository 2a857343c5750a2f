/*
 * Holds a single cancel flag as a proto3 message and turns it into protobuf bytes and back through
 * the companion ADAPTER. A false flag is never written, and decode starts from false, so an empty
 * payload reads back as cancel = false. Unknown fields from the wire are kept in unknownFields and
 * written after the flag. Builder and newBuilder copy both values across.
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

class CancelTimeRec(
  @field:WireField(
      adapter = "com.squareup.wire.ProtoAdapter#BOOL",
      label = WireField.Label.OMIT_IDENTITY,
      schemaIndex = 0,
      tag = 1
  )
  @JvmField
  var cancel: Boolean = false,
  unknownFields: ByteString = ByteString.EMPTY
) : Message<CancelTimeRec, CancelTimeRec.Builder>(ADAPTER, unknownFields) {
  fun copy(cancel: Boolean = this.cancel,
      unknownFields: ByteString = this.unknownFields): CancelTimeRec = CancelTimeRec(cancel,
      unknownFields)

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is CancelTimeRec) return false
    // Unknown fields count toward equality, so matching flags alone do not make two messages
    // equal.
    return unknownFields == other.unknownFields && cancel == other.cancel
  }

  override fun hashCode(): Int {
    // The fields are mutable, so the hash is recomputed on every call.
    var result = 0
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + cancel.hashCode()
      this.hashCode = result
    }
    return result
  }

  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.cancel = cancel
    builder.addUnknownFields(unknownFields)
    return builder
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    result += """cancel=$cancel"""
    return result.joinToString(prefix = "CancelTimeRec{", separator = ", ", postfix = "}")
  }

  class Builder : Message.Builder<CancelTimeRec, Builder>() {
    @JvmField
    var cancel: Boolean = false

    override fun build(): CancelTimeRec = CancelTimeRec(cancel, buildUnknownFields())
  }

  companion object {
    private const val serialVersionUID: Long = 0L

    /**
     * The source path given below is the same as CancelTimeRecResp's, while the type URL names
     * this message.
     */
    @JvmField
    var ADAPTER: ProtoAdapter<CancelTimeRec> = object : ProtoAdapter<CancelTimeRec>(
      FieldEncoding.LENGTH_DELIMITED, 
      CancelTimeRec::class, 
      "type.googleapis.com/insta360.messages.CancelTimeRec", 
      Syntax.PROTO_3, 
      null, 
      "commands/cancel_time_rec.proto"
    ) {
      // For cancel = true and no unknown fields this gives 2, one key byte for tag 1 as a varint
      // plus one byte for the value; for false it gives 0.
      override fun encodedSize(value: CancelTimeRec): Int {
        var size = value.unknownFields.size
        if (value.cancel != false) {
          size += ProtoAdapter.BOOL.encodedSizeWithTag(1, value.cancel)
        }
        return size
      }

      override fun encode(writer: ProtoWriter, value: CancelTimeRec) {
        if (value.cancel != false) {
          ProtoAdapter.BOOL.encodeWithTag(writer, 1, value.cancel)
        }
        writer.writeBytes(value.unknownFields)
      }

      // Written back to front, so the unknown fields come first.
      override fun encode(writer: ReverseProtoWriter, value: CancelTimeRec) {
        writer.writeBytes(value.unknownFields)
        if (value.cancel != false) {
          ProtoAdapter.BOOL.encodeWithTag(writer, 1, value.cancel)
        }
      }

      override fun decode(reader: ProtoReader): CancelTimeRec {
        var cancel: Boolean = false
        val unknownFields = reader.beginMessage()
        while (true) {
          val tag = reader.nextTag()
          if (tag == -1) break
          when (tag) {
            // If tag 1 appears more than once, each read overwrites the last, so the final
            // occurrence wins.
            1 -> cancel = ProtoAdapter.BOOL.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return CancelTimeRec(
          cancel = cancel,
          unknownFields = reader.endMessageAndGetUnknownFields(unknownFields)
        )
      }

      // Redaction only strips unknown fields; the flag stays.
      override fun redact(value: CancelTimeRec): CancelTimeRec = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }
  }
}
