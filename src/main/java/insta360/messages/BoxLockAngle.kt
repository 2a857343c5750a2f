/*
 * Wraps a single LockAngle value (tag 1) together with any unrecognised fields, and ADAPTER
 * converts it to and from proto3 bytes. ANGLE_UNKNOWN is the default and is treated as absent: it
 * is never written, and decode leaves it in place when tag 1 is missing. An enum number on the
 * wire that has no matching LockAngle constant does not fail the decode. It is kept as an unknown
 * field, so it survives a decode followed by a re-encode.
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

class BoxLockAngle(
  @field:WireField(
    tag = 1,
    adapter = "insta360.messages.LockAngle#ADAPTER",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 0
  )
  val angle: LockAngle = LockAngle.ANGLE_UNKNOWN,
  unknownFields: ByteString = ByteString.EMPTY
) : Message<BoxLockAngle, BoxLockAngle.Builder>(ADAPTER, unknownFields) {
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.angle = angle
    builder.addUnknownFields(unknownFields)
    return builder
  }

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is BoxLockAngle) return false
    // Unknown fields take part in equality, including an unrecognised angle number that decode
    // stored there.
    if (unknownFields != other.unknownFields) return false
    if (angle != other.angle) return false
    return true
  }

  /**
   * The cached hash uses 0 for not yet computed, so a hash that really is 0 is recomputed on each
   * call.
   */
  override fun hashCode(): Int {
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + angle.hashCode()
      hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    result += "angle=$angle"
    return result.joinToString(prefix = "BoxLockAngle{", separator = ", ", postfix = "}")
  }

  fun copy(angle: LockAngle = this.angle, unknownFields: ByteString = this.unknownFields):
  BoxLockAngle = BoxLockAngle(angle, unknownFields)

  class Builder : Message.Builder<BoxLockAngle, Builder>() {
    var angle: LockAngle = LockAngle.ANGLE_UNKNOWN

    override fun build(): BoxLockAngle = BoxLockAngle(
        angle,
        buildUnknownFields()
    )
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<BoxLockAngle> = object : ProtoAdapter<BoxLockAngle>(
      FieldEncoding.LENGTH_DELIMITED, 
      BoxLockAngle::class, 
      "type.googleapis.com/insta360.messages.BoxLockAngle", 
      Syntax.PROTO_3, 
      null, 
      "box_lock_angle.proto"
    ) {
      // Only an angle other than ANGLE_UNKNOWN adds bytes, so a default message with no unknown
      // fields measures 0.
      override fun encodedSize(value: BoxLockAngle): Int {
        var size = value.unknownFields.size
        if (value.angle != LockAngle.ANGLE_UNKNOWN) size += LockAngle.ADAPTER.encodedSizeWithTag(1,
            value.angle)
        return size
      }

      // Because the reverse writer builds output back to front, writing unknown fields before the
      // angle puts the angle first, which matches the ProtoWriter overload.
      override fun encode(writer: ReverseProtoWriter, value: BoxLockAngle) {
        writer.writeBytes(value.unknownFields)
        if (value.angle != LockAngle.ANGLE_UNKNOWN) LockAngle.ADAPTER.encodeWithTag(writer, 1,
            value.angle)
      }

      override fun encode(writer: ProtoWriter, value: BoxLockAngle) {
        if (value.angle != LockAngle.ANGLE_UNKNOWN) LockAngle.ADAPTER.encodeWithTag(writer, 1,
            value.angle)
        writer.writeBytes(value.unknownFields)
      }

      override fun decode(reader: ProtoReader): BoxLockAngle {
        var angle: LockAngle = LockAngle.ANGLE_UNKNOWN
        val token = reader.beginMessage()
        while (true) {
          when (val tag = reader.nextTag()) {
            -1 -> break
            // A number with no matching constant throws EnumConstantNotFoundException. The catch
            // stores that raw number as a varint unknown field under tag 1, and angle keeps its
            // previous value, which is ANGLE_UNKNOWN unless an earlier tag 1 set it.
            1 -> try {
              angle = LockAngle.ADAPTER.decode(reader)
            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            else -> reader.readUnknownField(tag)
          }
        }
        return BoxLockAngle(
          angle = angle,
          unknownFields = reader.endMessageAndGetUnknownFields(token)
        )
      }

      // Only unknown fields are stripped, so an unrecognised angle number held there is lost; the
      // known angle stays.
      override fun redact(value: BoxLockAngle): BoxLockAngle = value.copy(unknownFields =
          ByteString.EMPTY)
    }

    private const val serialVersionUID: Long = 0L
  }
}
