/*
 * Defines an immutable proto3 notification message with the same two fields, tags and wire layout
 * as SelfTimeSync: a self time read as unsigned 32-bit but held in an Int, and a FunctionMode.
 * Incoming bytes pass through the companion ADAPTER's decode, and outgoing ones through either
 * encode, with encodedSize sized to match. Default values are left off the wire. Any unrecognised
 * tag or enum number is kept in unknownFields so re-encoding reproduces it.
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
 * 设备自拍时间更新通知
 */
class SelfTimeUpdate(
  @field:WireField(adapter = "com.squareup.wire.ProtoAdapter#UINT32", jsonName = "selfTime", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 0, tag = 1) @JvmField val self_time: Int = 0,
  @field:WireField(adapter = "insta360.messages.FunctionMode#ADAPTER", jsonName = "functionMode", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 1, tag = 2) @JvmField val function_mode: FunctionMode = FunctionMode.FUNCTION_MODE_NORMAL,
  unknownFields: ByteString = ByteString.EMPTY
) : Message<SelfTimeUpdate, SelfTimeUpdate.Builder>(ADAPTER, unknownFields) {
  /**
   * Passes both fields and the unknown bytes to the Builder, so building without changes gives an
   * equal message.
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
    if (other !is SelfTimeUpdate) return false
    // Comparing unknownFields first means a message holding a preserved unmapped enum number never
    // equals one without it.
    if (unknownFields != other.unknownFields) return false
    if (self_time != other.self_time) return false
    if (function_mode != other.function_mode) return false
    return true
  }

  override fun hashCode(): Int {
    // The hash is computed once and cached in the inherited field; a true hash of 0 is recomputed
    // on each call.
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
    return result.joinToString(prefix = "SelfTimeUpdate{", separator = ", ", postfix = "}")
  }

  /**
   * Only the named arguments change; unknownFields is carried over unless given, which redact uses
   * to clear them.
   */
  fun copy(
    self_time: Int = this.self_time,
    function_mode: FunctionMode = this.function_mode,
    unknownFields: ByteString = this.unknownFields
  ): SelfTimeUpdate = SelfTimeUpdate(self_time, function_mode, unknownFields)

  /**
   * Starts at 0 and FUNCTION_MODE_NORMAL, the same defaults as the constructor.
   */
  class Builder : Message.Builder<SelfTimeUpdate, Builder>() {
    @JvmField
    var self_time: Int = 0

    @JvmField
    var function_mode: FunctionMode = FunctionMode.FUNCTION_MODE_NORMAL

    override fun build(): SelfTimeUpdate = SelfTimeUpdate(
        self_time = self_time,
        function_mode = function_mode,
        unknownFields = buildUnknownFields()
    )
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<SelfTimeUpdate> = object : ProtoAdapter<SelfTimeUpdate>(
      FieldEncoding.LENGTH_DELIMITED,
      SelfTimeUpdate::class,
      "type.googleapis.com/insta360.messages.SelfTimeUpdate",
      Syntax.PROTO_3,
      null,
      "notifications/self_time_update.proto"
    ) {
      // The count has to equal the bytes encode produces, because a surrounding length prefix is
      // built from it. Defaults add nothing. For example, self_time = 300 with mode NORMAL gives 3
      // bytes: one tag byte and a two-byte varint for 300.
      override fun encodedSize(value: SelfTimeUpdate): Int {
        var size = value.unknownFields.size
        if (value.self_time != 0) size += UINT32.encodedSizeWithTag(1, value.self_time)
        if (value.function_mode != FunctionMode.FUNCTION_MODE_NORMAL)
            size += FunctionMode.ADAPTER.encodedSizeWithTag(2, value.function_mode)
        return size
      }

      // Fields go out in tag order, followed by the unknown bytes as they were read.
      override fun encode(writer: ProtoWriter, value: SelfTimeUpdate) {
        if (value.self_time != 0) UINT32.encodeWithTag(writer, 1, value.self_time)
        if (value.function_mode != FunctionMode.FUNCTION_MODE_NORMAL)
            FunctionMode.ADAPTER.encodeWithTag(writer, 2, value.function_mode)
        writer.writeBytes(value.unknownFields)
      }

      // The back-to-front writer needs the steps reversed, so the unknown bytes come first here
      // and still end up last in the output.
      override fun encode(writer: ReverseProtoWriter, value: SelfTimeUpdate) {
        writer.writeBytes(value.unknownFields)
        if (value.function_mode != FunctionMode.FUNCTION_MODE_NORMAL)
            FunctionMode.ADAPTER.encodeWithTag(writer, 2, value.function_mode)
        if (value.self_time != 0) UINT32.encodeWithTag(writer, 1, value.self_time)
      }

      // Absent tags keep these defaults; the token from beginMessage is needed to collect this
      // message's unknown fields at the end.
      override fun decode(reader: ProtoReader): SelfTimeUpdate {
        var self_time: Int = 0
        var function_mode: FunctionMode = FunctionMode.FUNCTION_MODE_NORMAL
        val token = reader.beginMessage()
        while (true) {
          // -1 ends the loop at this message's boundary, and a repeated tag overwrites the value
          // read before it.
          when (val tag = reader.nextTag()) {
            -1 -> break
            1 -> self_time = UINT32.decode(reader)
            // An enum number with no matching constant is saved as a varint unknown field under
            // tag 2 instead of failing the decode. function_mode keeps its earlier value, NORMAL
            // by default.
            2 -> try {
              function_mode = FunctionMode.ADAPTER.decode(reader)
            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            else -> reader.readUnknownField(tag)
          }
        }
        return SelfTimeUpdate(
            self_time = self_time,
            function_mode = function_mode,
            unknownFields = reader.endMessageAndGetUnknownFields(token)
        )
      }

      // Clears only the unknown bytes, including any saved unmapped enum number; both declared
      // fields pass through unchanged.
      override fun redact(value: SelfTimeUpdate): SelfTimeUpdate = value.copy(
          unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
