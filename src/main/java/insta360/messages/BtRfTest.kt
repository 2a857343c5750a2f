/*
 * Holds a repeated bytes field, cmd (tag 1), plus unrecognised fields, and ADAPTER converts it to
 * and from proto3 bytes. Each list element is encoded as its own tag-1 record, and decode appends
 * every tag-1 record in the order it arrives. As a result, element order and duplicates are
 * preserved across a round trip, and an empty list writes no bytes at all.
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

class BtRfTest(
  cmd: List<ByteString> = emptyList(),
  unknownFields: ByteString = ByteString.EMPTY
) : Message<BtRfTest, BtRfTest.Builder>(ADAPTER, unknownFields) {
  @field:WireField(
    tag = 1,
    adapter = "com.squareup.wire.ProtoAdapter#BYTES",
    label = WireField.Label.REPEATED,
    schemaIndex = 0
  )
  val cmd: List<ByteString> = immutableCopyOf("cmd", cmd)

  override fun newBuilder(): Builder {
    val builder = Builder()
    // The builder receives the same list reference, and Builder.build passes it back through the
    // constructor.
    builder.cmd = cmd
    builder.addUnknownFields(unknownFields)
    return builder
  }

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is BtRfTest) return false
    // Unknown fields are compared first, so messages with equal cmd lists but different unknown
    // bytes are not equal.
    if (unknownFields != other.unknownFields) return false
    if (cmd != other.cmd) return false
    return true
  }

  override fun hashCode(): Int {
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
    // cmd is left out when empty, so an empty message prints as BtRfTest{}.
    if (cmd.isNotEmpty()) result += "cmd=$cmd"
    return result.joinToString(prefix = "BtRfTest{", separator = ", ", postfix = "}")
  }

  fun copy(cmd: List<ByteString> = this.cmd, unknownFields: ByteString = this.unknownFields):
  BtRfTest = BtRfTest(cmd, unknownFields)

  class Builder : Message.Builder<BtRfTest, Builder>() {
    var cmd: List<ByteString> = emptyList()

    override fun build(): BtRfTest = BtRfTest(
        cmd,
        buildUnknownFields()
    )
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<BtRfTest> = object : ProtoAdapter<BtRfTest>(
      FieldEncoding.LENGTH_DELIMITED, 
      BtRfTest::class, 
      "type.googleapis.com/insta360.messages.BtRfTest", 
      Syntax.PROTO_3, 
      null, 
      "bluetooth_rf_test.proto"
    ) {
      override fun encodedSize(value: BtRfTest): Int {
        var size = value.unknownFields.size
        // asRepeated counts a tag, a length prefix and the payload for each element. For example,
        // two 3-byte elements cost 2 × (1 + 1 + 3) = 10 bytes.
        size += ProtoAdapter.BYTES.asRepeated().encodedSizeWithTag(1, value.cmd)
        return size
      }

      // Writing unknown fields before cmd into the back-to-front writer leaves cmd first in the
      // output, the same layout as the ProtoWriter overload.
      override fun encode(writer: ReverseProtoWriter, value: BtRfTest) {
        writer.writeBytes(value.unknownFields)
        ProtoAdapter.BYTES.asRepeated().encodeWithTag(writer, 1, value.cmd)
      }

      override fun encode(writer: ProtoWriter, value: BtRfTest) {
        ProtoAdapter.BYTES.asRepeated().encodeWithTag(writer, 1, value.cmd)
        writer.writeBytes(value.unknownFields)
      }

      override fun decode(reader: ProtoReader): BtRfTest {
        val cmd = mutableListOf<ByteString>()
        val token = reader.beginMessage()
        while (true) {
          when (val tag = reader.nextTag()) {
            -1 -> break
            // Each tag-1 occurrence appends exactly one element, since bytes fields are never
            // packed. Tags other than 1 go to the unknown-field buffer.
            1 -> cmd.add(ProtoAdapter.BYTES.decode(reader))
            else -> reader.readUnknownField(tag)
          }
        }
        return BtRfTest(
          cmd = cmd,
          unknownFields = reader.endMessageAndGetUnknownFields(token)
        )
      }

      // Redaction keeps every cmd element and removes only the unknown fields.
      override fun redact(value: BtRfTest): BtRfTest = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
