/*
 * Models a proto3 reply message holding a list of doubles, write_speeds, and converts it to and
 * from protobuf bytes with the Wire library. The constructor stores an immutable copy of the given
 * list, so later changes to the caller's list do not reach the message. Builder and copy build new
 * instances from it. The companion ADAPTER writes the list as one packed field with tag 1, reads
 * it back one element at a time and keeps unrecognised fields in unknownFields.
 */
package insta360.messages

import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.WireField
import com.squareup.wire.internal.immutableCopyOf
import com.squareup.wire.FieldEncoding
import com.squareup.wire.ProtoReader
import com.squareup.wire.Syntax
import okio.ByteString

class TestSDCardSpeedResp(
  write_speeds: List<Double> = emptyList(),
  unknownFields: ByteString = ByteString.EMPTY
) : Message<TestSDCardSpeedResp, TestSDCardSpeedResp.Builder>(ADAPTER, unknownFields) {
  @field:WireField(
    adapter = "com.squareup.wire.ProtoAdapter#DOUBLE",
    jsonName = "writeSpeeds",
    label = WireField.Label.PACKED,
    schemaIndex = 0,
    tag = 1
  )
  @JvmField
  val write_speeds: List<Double> = immutableCopyOf("write_speeds", write_speeds)

  override fun newBuilder(): Builder {
    val builder = Builder()
    // The builder receives the same immutable list, so changing it means assigning a new list to
    // writeSpeeds rather than adding to it.
    builder.writeSpeeds = write_speeds
    builder.addUnknownFields(unknownFields)
    return builder
  }

  fun copy(write_speeds: List<Double> = this.write_speeds, unknownFields: ByteString =
      this.unknownFields): TestSDCardSpeedResp = TestSDCardSpeedResp(write_speeds,
      unknownFields)

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is TestSDCardSpeedResp) return false
    if (unknownFields != other.unknownFields) return false
    // List equality compares elements in order, so the same speeds in a different order make
    // different messages.
    if (write_speeds != other.write_speeds) return false
    return true
  }

  override fun hashCode(): Int {
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + write_speeds.hashCode()
      hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    // An empty list is left out, giving just TestSDCardSpeedResp{}.
    if (write_speeds.isNotEmpty()) result += """write_speeds=$write_speeds"""
    return result.joinToString(prefix = "TestSDCardSpeedResp{", separator = ", ", postfix = "}")
  }

  class Builder : Message.Builder<TestSDCardSpeedResp, Builder>() {
    @JvmField
    var writeSpeeds: List<Double> = emptyList()

    override fun build(): TestSDCardSpeedResp = TestSDCardSpeedResp(
      write_speeds = writeSpeeds,
      unknownFields = buildUnknownFields()
    )
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<TestSDCardSpeedResp> = object : ProtoAdapter<TestSDCardSpeedResp>(
      FieldEncoding.LENGTH_DELIMITED, 
      TestSDCardSpeedResp::class, 
      "type.googleapis.com/insta360.messages.TestSDCardSpeedResp", 
      Syntax.PROTO_3, 
      null, 
      "commands/sd_card_speed.proto"
    ) {
      override fun encodedSize(value: TestSDCardSpeedResp): Int {
        var size = value.unknownFields.size
        // The list is passed on unconditionally. Three values cost 1 tag byte, 1 length byte and
        // 24 data bytes, 26 in all.
        size += ProtoAdapter.DOUBLE.asPacked().encodedSizeWithTag(1, value.write_speeds)
        return size
      }

      override fun encode(writer: ReverseProtoWriter, value: TestSDCardSpeedResp) {
        writer.writeBytes(value.unknownFields)
        // Unknown fields go in first because the reverse writer builds from the end, so in the
        // output they follow the packed field.
        ProtoAdapter.DOUBLE.asPacked().encodeWithTag(writer, 1, value.write_speeds)
      }

      override fun encode(writer: ProtoWriter, value: TestSDCardSpeedResp) {
        ProtoAdapter.DOUBLE.asPacked().encodeWithTag(writer, 1, value.write_speeds)
        writer.writeBytes(value.unknownFields)
      }

      override fun decode(reader: ProtoReader): TestSDCardSpeedResp {
        // The list is created only when tag 1 first appears; if it never does, the result falls
        // back to emptyList().
        var writeSpeeds: MutableList<Double>? = null
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> {
              // The field's length sets the starting capacity, e.g. 24 bytes gives room for 3
              // values. The clamp keeps a very large declared length from overflowing Int.
              if (writeSpeeds == null) {
                // each packed double takes 8 bytes
                val initialCapacity = (reader.nextFieldMinLengthInBytes() / 8L)
                  .coerceAtMost(Int.MAX_VALUE.toLong())
                  .toInt()
                writeSpeeds = ArrayList(initialCapacity)
              }
              // Each call reads one double, so a packed run of n values passes through this branch
              // n times and they are appended in wire order.
              writeSpeeds!!.add(ProtoAdapter.DOUBLE.decode(reader))
            }
            else -> reader.readUnknownField(tag)
          }
        }
        return TestSDCardSpeedResp(
          write_speeds = writeSpeeds ?: emptyList(),
          unknownFields = unknownFields
        )
      }

      // Only the unknown fields are removed; the speed values stay as they are.
      override fun redact(value: TestSDCardSpeedResp): TestSDCardSpeedResp = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
