/*
 * Defines the protobuf message that carries an interval-recording command code and a function
 * mode. It also holds its builder, its command enum and the Wire adapter that converts it to and
 * from bytes. Decoding starts from default values and overwrites them tag by tag. Encoding skips
 * any field still at its default, so a message with both defaults serializes to its unknown-field
 * bytes alone. Instances are immutable: changes go through copy, or through newBuilder and then
 * build, and both paths carry the unknown fields along so unrecognized data survives a round trip.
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
import java.io.IOException

/**
 * 间隔录制开始/停止命令
 */
class IntervalRecStartStop(
  @field:WireField(
    tag = 1,
    adapter = "insta360.messages.IntervalRecStartStop${'$'}IntervalRecStartStopCmd#ADAPTER",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 0,
  )
  @JvmField
  val cmd: IntervalRecStartStopCmd = IntervalRecStartStopCmd.INTERVAL_REC_NULL,
  @field:WireField(
    tag = 2,
    adapter = "insta360.messages.FunctionMode#ADAPTER",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 1,
  )
  @JvmField
  val functionMode: FunctionMode = FunctionMode.FUNCTION_MODE_NORMAL,
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<IntervalRecStartStop, IntervalRecStartStop.Builder>(ADAPTER, unknownFields) {
  /**
   * Copies both fields and the retained unknown bytes into a fresh Builder, so calling build() on
   * it yields a message equal to this one.
   */
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.cmd = cmd
    builder.functionMode = functionMode
    builder.addUnknownFields(unknownFields)
    return builder
  }

  /**
   * Unknown fields take part in equality, so two messages with the same cmd and functionMode but
   * different unrecognized bytes are not equal.
   */
  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is IntervalRecStartStop) return false
    if (unknownFields != other.unknownFields) return false
    if (cmd != other.cmd) return false
    if (functionMode != other.functionMode) return false
    return true
  }

  /**
   * The result is cached in the inherited hashCode field, where 0 means not yet computed; a
   * message whose hash really is 0 is recomputed on each call with the same answer. Mixing order
   * is unknownFields, then cmd, then functionMode, multiplying by 37 at each step.
   */
  override fun hashCode(): Int {
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + cmd.hashCode()
      result = result * 37 + functionMode.hashCode()
      hashCode = result
    }
    return result
  }

  /**
   * Lists both fields even when they are at their defaults, and leaves out the unknown bytes.
   */
  override fun toString(): String {
    val result = mutableListOf<String>()
    result += """cmd=$cmd"""
    result += """functionMode=$functionMode"""
    return result.joinToString(prefix = "IntervalRecStartStop{", separator = ", ", postfix = "}")
  }

  /**
   * Any argument left out keeps this instance's value; redact below relies on this to clear only
   * the unknown fields.
   */
  fun copy(
    cmd: IntervalRecStartStopCmd = this.cmd,
    functionMode: FunctionMode = this.functionMode,
    unknownFields: ByteString = this.unknownFields,
  ): IntervalRecStartStop = IntervalRecStartStop(cmd, functionMode, unknownFields)

  /**
   * Fields start at the same defaults as the constructor, so an untouched builder builds a default
   * message.
   */
  class Builder : Message.Builder<IntervalRecStartStop, Builder>() {
    @JvmField
    var cmd: IntervalRecStartStopCmd = IntervalRecStartStopCmd.INTERVAL_REC_NULL

    @JvmField
    var functionMode: FunctionMode = FunctionMode.FUNCTION_MODE_NORMAL

    // Setters return the builder so calls can be chained.
    fun cmd(cmd: IntervalRecStartStopCmd): Builder {
      this.cmd = cmd
      return this
    }

    fun functionMode(functionMode: FunctionMode): Builder {
      this.functionMode = functionMode
      return this
    }

    // buildUnknownFields supplies the bytes added through addUnknownFields, such as those copied
    // in by newBuilder.
    override fun build(): IntervalRecStartStop = IntervalRecStartStop(
      cmd = cmd,
      functionMode = functionMode,
      unknownFields = buildUnknownFields()
    )
  }

  /**
   * Value 0 is the default, so a cmd of INTERVAL_REC_NULL is never written and a message without
   * tag 1 decodes to it.
   */
  enum class IntervalRecStartStopCmd(
    override val value: Int,
  ) : WireEnum {
    INTERVAL_REC_NULL(0),

    INTERVAL_REC_STOP(1),

    INTERVAL_REC_START(2),

    INTERVAL_REC_SHUTDOWN_AND_START_IMMEDIATELY(3);

    companion object {
      /**
       * Writes the constant's value as a varint; when fromValue returns null, decoding throws
       * EnumConstantNotFoundException, which the message adapter catches.
       */
      @JvmField
      val ADAPTER: ProtoAdapter<IntervalRecStartStopCmd> = object :
          EnumAdapter<IntervalRecStartStopCmd>(
          IntervalRecStartStopCmd::class,
          Syntax.PROTO_3,
          INTERVAL_REC_NULL
        ) {
        override fun fromValue(value: Int): IntervalRecStartStopCmd? = IntervalRecStartStopCmd.fromValue(value)
      }

      @JvmStatic
      fun fromValue(value: Int): IntervalRecStartStopCmd? = when (value) {
        0 -> INTERVAL_REC_NULL
        1 -> INTERVAL_REC_STOP
        2 -> INTERVAL_REC_START
        3 -> INTERVAL_REC_SHUTDOWN_AND_START_IMMEDIATELY
        else -> null
      }
    }
  }

  companion object {
    private const val serialVersionUID: Long = 0L

    /**
     * Every comparison against a default in this adapter mirrors the OMIT_IDENTITY label on the
     * constructor fields.
     */
    @JvmField
    val ADAPTER: ProtoAdapter<IntervalRecStartStop> = object : ProtoAdapter<IntervalRecStartStop>(
      FieldEncoding.LENGTH_DELIMITED, 
      IntervalRecStartStop::class, 
      "type.googleapis.com/insta360.messages.IntervalRecStartStop", 
      Syntax.PROTO_3, 
      null, 
      "commands/interval_rec_info_cmd.proto"
    ) {
      // Must agree byte for byte with both encode methods. Example: cmd INTERVAL_REC_START with
      // the default functionMode and no unknown bytes gives 2, one key byte for tag 1 plus one
      // varint byte for the value 2.
      override fun encodedSize(value: IntervalRecStartStop): Int {
        var size = value.unknownFields.size
        if (value.cmd != IntervalRecStartStopCmd.INTERVAL_REC_NULL) {
          size += IntervalRecStartStopCmd.ADAPTER.encodedSizeWithTag(1, value.cmd)
        }
        if (value.functionMode != FunctionMode.FUNCTION_MODE_NORMAL) {
          size += FunctionMode.ADAPTER.encodedSizeWithTag(2, value.functionMode)
        }
        return size
      }

      @Throws(IOException::class)
      override fun encode(writer: ProtoWriter, value: IntervalRecStartStop) {
        if (value.cmd != IntervalRecStartStopCmd.INTERVAL_REC_NULL) {
          IntervalRecStartStopCmd.ADAPTER.encodeWithTag(writer, 1, value.cmd)
        }
        if (value.functionMode != FunctionMode.FUNCTION_MODE_NORMAL) {
          FunctionMode.ADAPTER.encodeWithTag(writer, 2, value.functionMode)
        }
        // Unknown bytes are appended after the known fields.
        writer.writeBytes(value.unknownFields)
      }

      // The reverse writer fills its buffer from the end, so fields go in the opposite order
      // (unknown bytes, tag 2, tag 1) to produce the same byte sequence as the forward encode.
      @Throws(IOException::class)
      override fun encode(writer: ReverseProtoWriter, value: IntervalRecStartStop) {
        writer.writeBytes(value.unknownFields)
        if (value.functionMode != FunctionMode.FUNCTION_MODE_NORMAL) {
          FunctionMode.ADAPTER.encodeWithTag(writer, 2, value.functionMode)
        }
        if (value.cmd != IntervalRecStartStopCmd.INTERVAL_REC_NULL) {
          IntervalRecStartStopCmd.ADAPTER.encodeWithTag(writer, 1, value.cmd)
        }
      }

      @Throws(IOException::class)
      override fun decode(reader: ProtoReader): IntervalRecStartStop {
        // Locals start at the defaults because omitted fields never appear in the input; a
        // repeated tag overwrites the earlier value, so the last one wins.
        var cmd: IntervalRecStartStopCmd = IntervalRecStartStopCmd.INTERVAL_REC_NULL
        var functionMode: FunctionMode = FunctionMode.FUNCTION_MODE_NORMAL
        // forEachTag returns the bytes of every field routed to the unknown-field collector.
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            // An enum number this code does not know, such as 7 for tag 1, leaves cmd at its
            // default and is kept as an unknown varint field, so re-encoding writes it back.
            1 -> try {
              cmd = IntervalRecStartStopCmd.ADAPTER.decode(reader)
            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            // Same handling for functionMode under tag 2.
            2 -> try {
              functionMode = FunctionMode.ADAPTER.decode(reader)
            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            else -> reader.readUnknownField(tag)
          }
        }
        return IntervalRecStartStop(
          cmd = cmd,
          functionMode = functionMode,
          unknownFields = unknownFields
        )
      }

      // Keeps cmd and functionMode and drops only the unknown bytes.
      override fun redact(value: IntervalRecStartStop): IntervalRecStartStop = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    /**
     * Applies the block to a fresh Builder and builds it, letting callers set fields in a lambda
     * instead of chaining setters.
     */
    inline fun build(block: Builder.() -> Unit): IntervalRecStartStop = Builder().apply(block).build()
  }
}
