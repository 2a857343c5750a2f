/*
 * Carries a self time, read as an unsigned 32-bit number but held in a Kotlin Int, together with a
 * FunctionMode as an immutable proto3 message. The companion ADAPTER moves it to and from wire
 * bytes, while newBuilder, Builder and copy derive altered instances. Fields at their defaults, 0
 * and FUNCTION_MODE_NORMAL, are never written. An unrecognised tag or enum number is kept in
 * unknownFields and written back on the next encode.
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
 * Because self_time uses UINT32 in an Int, a wire value above Int.MAX_VALUE shows up negative. For
 * example, 4294967295 reads back as -1 and encodes back to the same bytes.
 */
class SelfTimeSync(
  @field:WireField(adapter = "com.squareup.wire.ProtoAdapter#UINT32", jsonName = "selfTime", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 0, tag = 1) @JvmField val self_time: Int = 0,
  @field:WireField(adapter = "insta360.messages.FunctionMode#ADAPTER", jsonName = "functionMode", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 1, tag = 2) @JvmField val function_mode: FunctionMode = FunctionMode.FUNCTION_MODE_NORMAL,
  unknownFields: ByteString = ByteString.EMPTY
) : Message<SelfTimeSync, SelfTimeSync.Builder>(ADAPTER, unknownFields) {
  /**
   * Seeds the Builder with both fields and the kept unknown bytes, so an unchanged build
   * round-trips to an equal message.
   */
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.self_time = self_time
    builder.function_mode = function_mode
    builder.addUnknownFields(unknownFields)
    return builder
  }

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is SelfTimeSync) return false
    // Unknown bytes take part in equality, so an otherwise identical message carrying an
    // unrecognised enum number is not equal.
    if (unknownFields != other.unknownFields) return false
    if (self_time != other.self_time) return false
    if (function_mode != other.function_mode) return false
    return true
  }

  override fun hashCode(): Int {
    // A result of 0 doubles as "not cached", so such a hash is simply recomputed each time.
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + self_time.hashCode()
      result = result * 37 + function_mode.hashCode()
      hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    result += """self_time=$self_time"""
    result += """function_mode=$function_mode"""
    return result.joinToString(prefix = "SelfTimeSync{", separator = ", ", postfix = "}")
  }

  /**
   * Fields left out keep their current values; redact passes only unknownFields.
   */
  fun copy(
    self_time: Int = this.self_time,
    function_mode: FunctionMode = this.function_mode,
    unknownFields: ByteString = this.unknownFields
  ): SelfTimeSync = SelfTimeSync(self_time, function_mode, unknownFields)

  /**
   * Defaults match the constructor, so an untouched Builder builds the same message as the
   * no-argument constructor.
   */
  class Builder : Message.Builder<SelfTimeSync, Builder>() {
    @JvmField
    var self_time: Int = 0

    @JvmField
    var function_mode: FunctionMode = FunctionMode.FUNCTION_MODE_NORMAL

    override fun build(): SelfTimeSync = SelfTimeSync(
        self_time = self_time,
        function_mode = function_mode,
        unknownFields = buildUnknownFields()
    )
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<SelfTimeSync> = object : ProtoAdapter<SelfTimeSync>(
      FieldEncoding.LENGTH_DELIMITED,
      SelfTimeSync::class,
      "type.googleapis.com/insta360.messages.SelfTimeSync",
      Syntax.PROTO_3,
      null,
      "commands/self_time_sync.proto"
    ) {
      // Must match what encode writes, because an enclosing message's length prefix depends on it.
      // For example, self_time = 10 with mode NORMAL gives 2 bytes: a tag byte and a value byte. A
      // negative self_time costs 6, since UINT32 writes it as a 5-byte varint.
      override fun encodedSize(value: SelfTimeSync): Int {
        var size = value.unknownFields.size
        if (value.self_time != 0) size += UINT32.encodedSizeWithTag(1, value.self_time)
        if (value.function_mode != FunctionMode.FUNCTION_MODE_NORMAL)
            size += FunctionMode.ADAPTER.encodedSizeWithTag(2, value.function_mode)
        return size
      }

      // Tag 1 is written before tag 2, then the unknown bytes, which include any enum number
      // decode could not map.
      override fun encode(writer: ProtoWriter, value: SelfTimeSync) {
        if (value.self_time != 0) UINT32.encodeWithTag(writer, 1, value.self_time)
        if (value.function_mode != FunctionMode.FUNCTION_MODE_NORMAL)
            FunctionMode.ADAPTER.encodeWithTag(writer, 2, value.function_mode)
        writer.writeBytes(value.unknownFields)
      }

      // Writing back to front means the order is reversed here so the finished bytes match the
      // forward encode.
      override fun encode(writer: ReverseProtoWriter, value: SelfTimeSync) {
        writer.writeBytes(value.unknownFields)
        if (value.function_mode != FunctionMode.FUNCTION_MODE_NORMAL)
            FunctionMode.ADAPTER.encodeWithTag(writer, 2, value.function_mode)
        if (value.self_time != 0) UINT32.encodeWithTag(writer, 1, value.self_time)
      }

      // Absent fields fall back to 0 and FUNCTION_MODE_NORMAL, so a zero-length payload decodes to
      // the default message.
      override fun decode(reader: ProtoReader): SelfTimeSync {
        var self_time: Int = 0
        var function_mode: FunctionMode = FunctionMode.FUNCTION_MODE_NORMAL
        val token = reader.beginMessage()
        while (true) {
          when (val tag = reader.nextTag()) {
            -1 -> break
            1 -> self_time = UINT32.decode(reader)
            // When the enum number has no constant, the raw number is stored as a varint unknown
            // field under tag 2, so the next encode still sends it. function_mode then keeps its
            // earlier value, which is NORMAL unless a previous tag 2 set it.
            2 -> try {
              function_mode = FunctionMode.ADAPTER.decode(reader)
            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            else -> reader.readUnknownField(tag)
          }
        }
        return SelfTimeSync(
            self_time = self_time,
            function_mode = function_mode,
            unknownFields = reader.endMessageAndGetUnknownFields(token)
        )
      }

      // Redaction strips only the unknown bytes, which also drops any preserved unmapped enum
      // number; self_time and function_mode stay as they are.
      override fun redact(value: SelfTimeSync): SelfTimeSync = value.copy(
          unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
