/*
 * Carries a repeated bytes field, cmd (tag 1), with any unrecognised fields, and ADAPTER converts
 * it to and from proto3 bytes under its own type URL. The field layout matches BtRfTest, so the
 * bytes of one decode into the other with the same list. Elements are written one tag-1 record
 * apiece, and decode appends them in arrival order, so duplicates and ordering are kept; an empty
 * list encodes to nothing.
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
import com.squareup.wire.internal.immutableCopyOf
import okio.ByteString

class BtRfTestResp(
  cmd: List<ByteString> = emptyList(),
  unknownFields: ByteString = ByteString.EMPTY
) : Message<BtRfTestResp, BtRfTestResp.Builder>(ADAPTER, unknownFields) {
  @field:WireField(
    tag = 1,
    adapter = "com.squareup.wire.ProtoAdapter#BYTES",
    label = WireField.Label.REPEATED,
    schemaIndex = 0
  )
  val cmd: List<ByteString> = immutableCopyOf("cmd", cmd)

  override fun newBuilder(): Builder {
    val builder = Builder()
    // The builder shares this list reference, and build hands it back to the constructor along
    // with the collected unknown fields.
    builder.cmd = cmd
    builder.addUnknownFields(unknownFields)
    return builder
  }

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is BtRfTestResp) return false
    if (unknownFields != other.unknownFields) return false
    if (cmd != other.cmd) return false
    return true
  }

  override fun hashCode(): Int {
    // A cached value of 0 counts as not yet computed, so a hash that equals 0 is recomputed each
    // time.
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + cmd.hashCode()
      hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    // cmd is omitted when empty, so an empty response prints as BtRfTestResp{}; unknown fields
    // never appear here.
    if (cmd.isNotEmpty()) result += "cmd=$cmd"
    return result.joinToString(prefix = "BtRfTestResp{", separator = ", ", postfix = "}")
  }

  fun copy(cmd: List<ByteString> = this.cmd, unknownFields: ByteString = this.unknownFields):
  BtRfTestResp = BtRfTestResp(cmd, unknownFields)

  class Builder : Message.Builder<BtRfTestResp, Builder>() {
    var cmd: List<ByteString> = emptyList()

    override fun build(): BtRfTestResp = BtRfTestResp(
        cmd,
        buildUnknownFields()
    )
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<BtRfTestResp> = object : ProtoAdapter<BtRfTestResp>(
      FieldEncoding.LENGTH_DELIMITED, 
      BtRfTestResp::class, 
      "type.googleapis.com/insta360.messages.BtRfTestResp", 
      Syntax.PROTO_3, 
      null, 
      "bluetooth_rf_test.proto"
    ) {
      override fun encodedSize(value: BtRfTestResp): Int {
        var size = value.unknownFields.size
        // Each element adds a key, a length varint and its bytes. For example, one empty element
        // costs 1 + 1 + 0 = 2 bytes, so an element is still written even when its content is
        // empty.
        size += ProtoAdapter.BYTES.asRepeated().encodedSizeWithTag(1, value.cmd)
        return size
      }

      // The back-to-front writer receives the unknown fields first so that they end up after cmd,
      // matching the ProtoWriter overload.
      override fun encode(writer: ReverseProtoWriter, value: BtRfTestResp) {
        writer.writeBytes(value.unknownFields)
        ProtoAdapter.BYTES.asRepeated().encodeWithTag(writer, 1, value.cmd)
      }

      override fun encode(writer: ProtoWriter, value: BtRfTestResp) {
        ProtoAdapter.BYTES.asRepeated().encodeWithTag(writer, 1, value.cmd)
        writer.writeBytes(value.unknownFields)
      }

      override fun decode(reader: ProtoReader): BtRfTestResp {
        val cmd = mutableListOf<ByteString>()
        val token = reader.beginMessage()
        while (true) {
          when (val tag = reader.nextTag()) {
            -1 -> break
            // Every tag-1 record becomes one list entry, and anything else is kept as an unknown
            // field by readUnknownField.
            1 -> cmd.add(ProtoAdapter.BYTES.decode(reader))
            else -> reader.readUnknownField(tag)
          }
        }
        return BtRfTestResp(
          cmd = cmd,
          unknownFields = reader.endMessageAndGetUnknownFields(token)
        )
      }

      // Only unknown fields are removed; every cmd entry stays in the redacted copy.
      override fun redact(value: BtRfTestResp): BtRfTestResp = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
