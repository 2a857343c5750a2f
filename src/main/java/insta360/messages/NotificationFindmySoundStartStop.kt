/*
 * Carries one proto3 enum command that starts or stops a sound signal, and serialises it through
 * the Wire runtime. The companion ADAPTER handles sizing, forward and reverse encoding, and
 * decoding. Builder, copy and newBuilder produce new instances that keep the retained unknown
 * bytes. FINDMY_SOUND_STOP is both the default and the value 0, so it is never written: a STOP
 * message with no unknown bytes encodes to zero bytes, and an empty payload decodes as STOP.
 * Unrecognised tags and unknown enum numbers are kept in unknownFields rather than rejected.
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

public class NotificationFindmySoundStartStop(
  @field:WireField(
    tag = 1,
    adapter = "insta360.messages.NotificationFindmySoundStartStop${'$'}FindmySoundCmd#ADAPTER",
    jsonName = "findmySoundStartStop",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 0,
  )
  @JvmField
  public val findmy_sound_start_stop: FindmySoundCmd = FindmySoundCmd.FINDMY_SOUND_STOP,
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<NotificationFindmySoundStartStop, NotificationFindmySoundStartStop.Builder>(ADAPTER,
    unknownFields) {
  @Deprecated(
    message = "Shouldn't be used in Kotlin",
    level = DeprecationLevel.HIDDEN,
  )
  /**
   * Hidden from Kotlin, where copy is used instead; for Java callers it copies the command and the
   * unknown bytes into a fresh Builder, so build() reproduces this message.
   */
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.findmy_sound_start_stop = findmy_sound_start_stop
    builder.addUnknownFields(unknownFields)
    return builder
  }

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is NotificationFindmySoundStartStop) return false
    // Messages with the same command still differ when their retained unknown bytes differ.
    if (unknownFields != other.unknownFields) return false
    return findmy_sound_start_stop == other.findmy_sound_start_stop
  }

  override fun hashCode(): Int {
    // The hash is cached in the base class field, with 0 meaning not computed; it combines the
    // unknown bytes' hash times 37 plus the command's hash.
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + findmy_sound_start_stop.hashCode()
      hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    // The text form shows only the command, not the unknown bytes.
    result += """findmy_sound_start_stop=$findmy_sound_start_stop"""
    return result.joinToString(prefix = "NotificationFindmySoundStartStop{", separator = ", ",
        postfix = "}")
  }

  public fun copy(findmy_sound_start_stop: FindmySoundCmd = this.findmy_sound_start_stop,
      unknownFields: ByteString = this.unknownFields): NotificationFindmySoundStartStop =
      NotificationFindmySoundStartStop(findmy_sound_start_stop, unknownFields)

  public class Builder :
      Message.Builder<NotificationFindmySoundStartStop, Builder>() {
    @JvmField
    public var findmy_sound_start_stop: FindmySoundCmd = FindmySoundCmd.FINDMY_SOUND_STOP

    public fun findmy_sound_start_stop(findmy_sound_start_stop: FindmySoundCmd): Builder {
      this.findmy_sound_start_stop = findmy_sound_start_stop
      return this
    }

    // A Builder that was never given a command builds a STOP message.
    override fun build(): NotificationFindmySoundStartStop =
        NotificationFindmySoundStartStop(findmy_sound_start_stop, buildUnknownFields())
  }

  public enum class FindmySoundCmd(
    override val `value`: Int,
  ) : WireEnum {
    FINDMY_SOUND_STOP(0),
    FINDMY_SOUND_START(1),
    ;

    public companion object {
      @JvmField
      public val ADAPTER: ProtoAdapter<FindmySoundCmd> = object :
          EnumAdapter<FindmySoundCmd>(FindmySoundCmd::class, Syntax.PROTO_3, FINDMY_SOUND_STOP) {
        override fun fromValue(`value`: Int): FindmySoundCmd? = FindmySoundCmd.fromValue(value)
      }

      @JvmStatic
      public fun fromValue(`value`: Int): FindmySoundCmd? = when (value) {
        0 -> FINDMY_SOUND_STOP
        1 -> FINDMY_SOUND_START
        else -> null
      }
    }
  }

  public companion object {
    @JvmField
    public val ADAPTER: ProtoAdapter<NotificationFindmySoundStartStop> = object :
        ProtoAdapter<NotificationFindmySoundStartStop>(
      FieldEncoding.LENGTH_DELIMITED, 
      NotificationFindmySoundStartStop::class, 
      "type.googleapis.com/insta360.messages.NotificationFindmySoundStartStop", 
      Syntax.PROTO_3, 
      null, 
      "notifications/findmy_soud_start_stop.proto"
    ) {
      override fun encodedSize(`value`: NotificationFindmySoundStartStop): Int {
        // Example: FINDMY_SOUND_START with no unknown bytes needs one key byte for tag 1 plus one
        // varint byte for 1, giving 2; STOP contributes 0.
        var size = value.unknownFields.size
        if (value.findmy_sound_start_stop != FindmySoundCmd.FINDMY_SOUND_STOP) size +=
            FindmySoundCmd.ADAPTER.encodedSizeWithTag(1, value.findmy_sound_start_stop)
        return size
      }

      override fun encode(writer: ProtoWriter, `value`: NotificationFindmySoundStartStop) {
        // The field is written before the unknown bytes, so retained data always follows the known
        // field on the wire.
        if (value.findmy_sound_start_stop != FindmySoundCmd.FINDMY_SOUND_STOP)
            FindmySoundCmd.ADAPTER.encodeWithTag(writer, 1, value.findmy_sound_start_stop)
        writer.writeBytes(value.unknownFields)
      }

      override fun encode(writer: ReverseProtoWriter, `value`: NotificationFindmySoundStartStop) {
        // The reverse writer builds output back to front, so writing the unknown bytes first still
        // puts them after field 1, giving the same bytes as the forward encoder.
        writer.writeBytes(value.unknownFields)
        if (value.findmy_sound_start_stop != FindmySoundCmd.FINDMY_SOUND_STOP)
            FindmySoundCmd.ADAPTER.encodeWithTag(writer, 1, value.findmy_sound_start_stop)
      }

      override fun decode(reader: ProtoReader): NotificationFindmySoundStartStop {
        // Starting at STOP means a payload without tag 1 yields STOP.
        var findmy_sound_start_stop: FindmySoundCmd = FindmySoundCmd.FINDMY_SOUND_STOP
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> try {
              // A repeated tag 1 overwrites the earlier value, so the last known command wins.
              findmy_sound_start_stop = FindmySoundCmd.ADAPTER.decode(reader)
            } catch (e: EnumConstantNotFoundException) {
              // An unknown number, for example 7, leaves the command at its previous value (STOP
              // unless an earlier tag 1 set it) and is stored as a varint under tag 1 so that
              // re-encoding keeps it.
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            else -> reader.readUnknownField(tag)
          }
        }
        return NotificationFindmySoundStartStop(
          findmy_sound_start_stop = findmy_sound_start_stop,
          unknownFields = unknownFields
        )
      }

      override
          // Redaction keeps the command and clears only the retained unknown bytes.
          fun redact(`value`: NotificationFindmySoundStartStop): NotificationFindmySoundStartStop =
          value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L

    /**
     * Lets Kotlin callers set Builder properties inside a lambda and get the built message back in
     * one expression.
     */
    public inline fun build(body: Builder.() -> Unit): NotificationFindmySoundStartStop =
        Builder().apply(body).build()
  }
}
