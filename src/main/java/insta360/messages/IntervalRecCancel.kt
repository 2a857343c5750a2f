/*
 * Defines a proto3 message with a single enum field, `cmd`, and keeps any fields it doesn't
 * recognise so they survive a round trip. Instances come from the constructor, `Builder`, `copy`
 * or the `build` DSL, and `newBuilder` turns an instance back into a mutable builder. The
 * companion `ADAPTER` handles size, forward and reverse encoding, decoding and redaction. Encoding
 * writes `cmd` only when it is not the zero value, and decoding fills in that zero value when the
 * field is absent.
 */
package insta360.messages

import com.squareup.wire.EnumAdapter
import com.squareup.wire.FieldEncoding
import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum
import com.squareup.wire.WireField
import okio.ByteString

class IntervalRecCancel(
  @field:WireField(
    tag = 1,
    adapter = "insta360.messages.IntervalRecCancel${'$'}IntervalRecCancelCmd#ADAPTER",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 0,
  )
  @JvmField
  val cmd: IntervalRecCancelCmd = IntervalRecCancelCmd.INTERVAL_REC_NULL,
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<IntervalRecCancel, IntervalRecCancel.Builder>(ADAPTER, unknownFields) {
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.cmd = cmd
    builder.addUnknownFields(unknownFields)
    return builder
  }

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is IntervalRecCancel) return false
    if (unknownFields != other.unknownFields) return false
    return cmd == other.cmd
  }

  override fun hashCode(): Int {
    // The hash is cached in the inherited `hashCode` field, where 0 means "not yet computed", so a
    // message whose real hash is 0 recomputes it on every call.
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
    result += """cmd=$cmd"""
    return result.joinToString(prefix = "IntervalRecCancel{", separator = ", ", postfix = "}")
  }

  fun copy(cmd: IntervalRecCancelCmd = this.cmd, unknownFields: ByteString = this.unknownFields):
      IntervalRecCancel = IntervalRecCancel(cmd, unknownFields)

  class Builder : Message.Builder<IntervalRecCancel, Builder>() {
    @JvmField
    var cmd: IntervalRecCancelCmd = IntervalRecCancelCmd.INTERVAL_REC_NULL

    fun cmd(cmd: IntervalRecCancelCmd): Builder = apply {
      this.cmd = cmd
    }

    override fun build(): IntervalRecCancel {
      return IntervalRecCancel(
        cmd = cmd,
        unknownFields = buildUnknownFields()
      )
    }
  }

  /**
   * Wire numbers 0 to 3; `fromValue` returns null for any other number.
   */
  enum class IntervalRecCancelCmd(
    override val `value`: Int,
  ) : WireEnum {
    INTERVAL_REC_NULL(0),
    INTERVAL_REC_CANCEL(1),
    INTERVAL_REC_CANCEL_CNTDOWN_POWEROFF(2),
    INTERVAL_REC_CLEAR_RESULT(3),
    ;

    companion object {
      @JvmField
      val ADAPTER: ProtoAdapter<IntervalRecCancelCmd> = object :
          EnumAdapter<IntervalRecCancelCmd>(
        IntervalRecCancelCmd::class,
        Syntax.PROTO_3,
        INTERVAL_REC_NULL
      ) {
        // A null from `fromValue` makes `EnumAdapter` throw `EnumConstantNotFoundException` while
        // decoding, which `decode` below catches.
        override fun fromValue(`value`: Int): IntervalRecCancelCmd? = IntervalRecCancelCmd.fromValue(value)
      }

      @JvmStatic
      fun fromValue(`value`: Int): IntervalRecCancelCmd? = when (value) {
        0 -> INTERVAL_REC_NULL
        1 -> INTERVAL_REC_CANCEL
        2 -> INTERVAL_REC_CANCEL_CNTDOWN_POWEROFF
        3 -> INTERVAL_REC_CLEAR_RESULT
        else -> null
      }
    }
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<IntervalRecCancel> = object : ProtoAdapter<IntervalRecCancel>(
      FieldEncoding.LENGTH_DELIMITED,
      IntervalRecCancel::class,
      "type.googleapis.com/insta360.messages.IntervalRecCancel",
      Syntax.PROTO_3,
      null,
      "commands/interval_rec_info_cmd.proto"
    ) {
      override fun encodedSize(`value`: IntervalRecCancel): Int {
        var size = value.unknownFields.size
        // Under proto3 rules `INTERVAL_REC_NULL` (0) is never written. For example,
        // `INTERVAL_REC_CANCEL` adds one tag byte plus one varint byte, giving 2 bytes on top of
        // the unknown fields.
        if (value.cmd != IntervalRecCancelCmd.INTERVAL_REC_NULL) size +=
            IntervalRecCancelCmd.ADAPTER.encodedSizeWithTag(1, value.cmd)
        return size
      }

      override fun encode(writer: ProtoWriter, `value`: IntervalRecCancel) {
        if (value.cmd != IntervalRecCancelCmd.INTERVAL_REC_NULL) IntervalRecCancelCmd.ADAPTER.encodeWithTag(writer, 1, value.cmd)
        writer.writeBytes(value.unknownFields)
      }

      // The reverse writer fills its buffer from the end, so the steps run in the opposite order
      // to the forward `encode`, and both produce the same bytes.
      override fun encode(writer: ReverseProtoWriter, `value`: IntervalRecCancel) {
        writer.writeBytes(value.unknownFields)
        if (value.cmd != IntervalRecCancelCmd.INTERVAL_REC_NULL) IntervalRecCancelCmd.ADAPTER.encodeWithTag(writer, 1, value.cmd)
      }

      override fun decode(reader: ProtoReader): IntervalRecCancel {
        var cmd: IntervalRecCancelCmd = IntervalRecCancelCmd.INTERVAL_REC_NULL
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            // If tag 1 appears more than once, the last value read wins.
            1 -> try {
              cmd = IntervalRecCancelCmd.ADAPTER.decode(reader)
            } catch (e: EnumConstantNotFoundException) {
              // An enum number outside 0 to 3 is stored as a varint unknown field and `cmd` keeps
              // its default, so re-encoding still emits the original number.
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            else -> reader.readUnknownField(tag)
          }
        }
        return IntervalRecCancel(
          cmd = cmd,
          unknownFields = unknownFields
        )
      }

      // Only the unknown fields are cleared, and `cmd` is kept as it is.
      override fun redact(`value`: IntervalRecCancel): IntervalRecCancel = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L

    @JvmSynthetic
    inline fun build(body: Builder.() -> Unit): IntervalRecCancel = Builder().apply(body).build()
  }
}
