/*
 * Models a proto3 request message with three unsigned 32-bit fields (block_size, duration and
 * times) and converts it to and from protobuf bytes through the Wire library. The immutable class
 * holds the values. newBuilder and Builder.build move them into and out of a mutable builder, and
 * copy makes altered instances. The companion ADAPTER does all the byte work: encodedSize, both
 * encode paths and decode agree on tags 1 to 3, skip fields equal to zero and pass unrecognised
 * fields through unchanged in unknownFields.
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
 * Zero is both the default and the value that is never written, so after decoding, a field sent as
 * 0 cannot be told apart from one left out.
 */
class TestSDCardSpeed(
  @field:WireField(
    adapter = "com.squareup.wire.ProtoAdapter#UINT32",
    jsonName = "blockSize",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 0,
    tag = 1
  )
  @JvmField
  val block_size: Int = 0,
  @field:WireField(
    adapter = "com.squareup.wire.ProtoAdapter#UINT32",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 1,
    tag = 2
  )
  @JvmField
  val duration: Int = 0,
  @field:WireField(
    adapter = "com.squareup.wire.ProtoAdapter#UINT32",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 2,
    tag = 3
  )
  @JvmField
  val times: Int = 0,
  unknownFields: ByteString = ByteString.EMPTY
) : Message<TestSDCardSpeed, TestSDCardSpeed.Builder>(ADAPTER, unknownFields) {
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.blockSize = block_size
    builder.duration = duration
    builder.times = times
    // Copying the unknown bytes into the builder means that calling build() on an untouched
    // builder gives a message equal to this one.
    builder.addUnknownFields(unknownFields)
    return builder
  }

  fun copy(
    block_size: Int = this.block_size,
    duration: Int = this.duration,
    times: Int = this.times,
    unknownFields: ByteString = this.unknownFields
  ): TestSDCardSpeed = TestSDCardSpeed(block_size, duration, times, unknownFields)

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is TestSDCardSpeed) return false
    // Unknown bytes take part in equality, so two messages with the same three fields but
    // different extra fields are not equal.
    if (unknownFields != other.unknownFields) return false
    if (block_size != other.block_size) return false
    if (duration != other.duration) return false
    if (times != other.times) return false
    return true
  }

  override fun hashCode(): Int {
    var result = hashCode
    // The hash is cached in the inherited hashCode field. A computed value of exactly 0 looks the
    // same as "not yet computed", so in that case it is worked out again on every call.
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + block_size.hashCode()
      result = result * 37 + duration.hashCode()
      result = result * 37 + times.hashCode()
      hashCode = result
    }
    return result
  }

  /**
   * Every field is listed even when zero, e.g. TestSDCardSpeed{block_size=0, duration=0, times=0},
   * and unknown fields are not shown.
   */
  override fun toString(): String {
    val result = mutableListOf<String>()
    result += """block_size=$block_size"""
    result += """duration=$duration"""
    result += """times=$times"""
    return result.joinToString(prefix = "TestSDCardSpeed{", separator = ", ", postfix = "}")
  }

  class Builder : Message.Builder<TestSDCardSpeed, Builder>() {
    @JvmField
    var blockSize: Int = 0

    @JvmField
    var duration: Int = 0

    @JvmField
    var times: Int = 0

    /**
     * buildUnknownFields returns whatever addUnknownFields put into this builder, or empty if
     * nothing was added.
     */
    override fun build(): TestSDCardSpeed = TestSDCardSpeed(
      block_size = blockSize,
      duration = duration,
      times = times,
      unknownFields = buildUnknownFields()
    )
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<TestSDCardSpeed> = object : ProtoAdapter<TestSDCardSpeed>(
      FieldEncoding.LENGTH_DELIMITED, 
      TestSDCardSpeed::class, 
      "type.googleapis.com/insta360.messages.TestSDCardSpeed", 
      Syntax.PROTO_3, 
      null, 
      "commands/sd_card_speed.proto"
    ) {
      override fun encodedSize(value: TestSDCardSpeed): Int {
        var size = value.unknownFields.size
        // Zero fields add nothing. For block_size = 4096, one tag byte plus a two-byte varint adds
        // 3 bytes, which matches what encode writes.
        if (value.block_size != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(1, value.block_size)
        if (value.duration != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(2, value.duration)
        if (value.times != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(3, value.times)
        return size
      }

      // ReverseProtoWriter fills its buffer from the end. Writing the unknown fields first and the
      // tags in the order 3, 2, 1 therefore yields the same byte order as the forward encode
      // below.
      override fun encode(writer: ReverseProtoWriter, value: TestSDCardSpeed) {
        writer.writeBytes(value.unknownFields)
        if (value.times != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 3, value.times)
        if (value.duration != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 2, value.duration)
        if (value.block_size != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 1, value.block_size)
      }

      override fun encode(writer: ProtoWriter, value: TestSDCardSpeed) {
        if (value.block_size != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 1, value.block_size)
        if (value.duration != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 2, value.duration)
        if (value.times != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 3, value.times)
        // The forward writer puts unknown fields after the known tags, which keeps the output
        // identical to the reverse path.
        writer.writeBytes(value.unknownFields)
      }

      override fun decode(reader: ProtoReader): TestSDCardSpeed {
        var blockSize: Int = 0
        var duration: Int = 0
        var times: Int = 0
        // forEachTag returns the bytes of every tag routed to readUnknownField, so they are kept
        // for re-encoding.
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            // If a tag appears more than once, the later value overwrites the earlier one.
            1 -> blockSize = ProtoAdapter.UINT32.decode(reader)
            2 -> duration = ProtoAdapter.UINT32.decode(reader)
            3 -> times = ProtoAdapter.UINT32.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return TestSDCardSpeed(
          block_size = blockSize,
          duration = duration,
          times = times,
          unknownFields = unknownFields
        )
      }

      // Redaction only drops unknown fields; the three numeric fields are kept as they are.
      override fun redact(value: TestSDCardSpeed): TestSDCardSpeed = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
