/*
 * Models a proto3 notification that carries an LED function type and a start tick as an immutable
 * Wire message. Callers build it directly, through copy(), or by filling a Builder and calling
 * build(). The companion ADAPTER converts instances to protobuf bytes and back. A field still at
 * its default is left off the wire, and the decoder starts from those same defaults, so an omitted
 * field reads back unchanged. Tags the decoder does not recognise are kept in unknownFields and
 * written out again on encode.
 */
package insta360.messages

import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.WireField
import com.squareup.wire.FieldEncoding
import com.squareup.wire.ProtoReader
import com.squareup.wire.Syntax.PROTO_3
import okio.ByteString

/**
 * startTick is declared UINT32 but held in a signed Int, so a negative value such as -1 is sent as
 * the unsigned varint 4294967295 and takes five bytes.
 */
@SuppressWarnings("RedundantVisibilityModifier")
public class NotificationLedStatus(
    @WireField(
        tag = 1,
        adapter = "insta360.messages.LedFunctionType#ADAPTER",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 0,
    )
    @JvmField public val type: LedFunctionType = LedFunctionType.LED_FUNCTION_NULL,
    @WireField(
        tag = 2,
        adapter = "com.squareup.wire.ProtoAdapter#UINT32",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 1,
    )
    @JvmField public val startTick: Int = 0,
    unknownFields: ByteString = ByteString.EMPTY,
) : Message<NotificationLedStatus, NotificationLedStatus.Builder>(ADAPTER, unknownFields) {
  /**
   * Copies both fields and the unknown bytes, so build() on an untouched builder returns a message
   * equal to this one.
   */
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.type = type
    builder.startTick = startTick
    builder.addUnknownFields(unknownFields)
    return builder
  }

  /**
   * Retained unknown bytes count too, so two messages with the same type and startTick but
   * different unknown fields are unequal.
   */
  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is NotificationLedStatus) return false
    if (unknownFields != other.unknownFields) return false
    return type == other.type
        && startTick == other.startTick
  }

  /**
   * The hash is cached in the base-class field, where 0 means not yet computed, so a hash that
   * really works out to 0 is recomputed on every call.
   */
  override fun hashCode(): Int {
    var result = super.hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + type.hashCode()
      result = result * 37 + startTick.hashCode()
      super.hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    result += """type=$type"""
    result += """startTick=$startTick"""
    return result.joinToString(prefix = "NotificationLedStatus{", separator = ", ", postfix = "}")
  }

  public fun copy(
    type: LedFunctionType = this.type,
    startTick: Int = this.startTick,
    unknownFields: ByteString = this.unknownFields,
  ): NotificationLedStatus = NotificationLedStatus(type, startTick, unknownFields)

  public class Builder : Message.Builder<NotificationLedStatus, Builder>() {
    @JvmField
    public var type: LedFunctionType = LedFunctionType.LED_FUNCTION_NULL

    @JvmField
    public var startTick: Int = 0

    override fun build(): NotificationLedStatus = NotificationLedStatus(
          type = type,
          startTick = startTick,
          unknownFields = buildUnknownFields()
     )
  }

  public companion object {
    @JvmField
    public val ADAPTER: ProtoAdapter<NotificationLedStatus> = object : ProtoAdapter<NotificationLedStatus>(
      FieldEncoding.LENGTH_DELIMITED, 
      NotificationLedStatus::class, 
      "type.googleapis.com/insta360.messages.NotificationLedStatus",
      PROTO_3, 
      null, 
      "notifications/led_status.proto"
    ) {
      // Adds the tagged size of each non-default field to the raw unknown bytes. For startTick =
      // 300 that is one key byte plus two varint bytes, 3 in all.
      override fun encodedSize(`value`: NotificationLedStatus): Int {
        var size = value.unknownFields.size
        if (value.type != LedFunctionType.LED_FUNCTION_NULL) size += LedFunctionType.ADAPTER.encodedSizeWithTag(1, value.type)
        if (value.startTick != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(2, value.startTick)
        return size
      }

      override fun encode(writer: ProtoWriter, `value`: NotificationLedStatus) {
        if (value.type != LedFunctionType.LED_FUNCTION_NULL) LedFunctionType.ADAPTER.encodeWithTag(writer, 1, value.type)
        if (value.startTick != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 2, value.startTick)
        writer.writeBytes(value.unknownFields)
      }

      // The reverse writer fills its buffer from back to front, so fields are written in the
      // opposite order to the forward encode. Both produce type, then startTick, then the unknown
      // bytes.
      override fun encode(writer: ReverseProtoWriter, `value`: NotificationLedStatus) {
        writer.writeBytes(value.unknownFields)
        if (value.startTick != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 2, value.startTick)
        if (value.type != LedFunctionType.LED_FUNCTION_NULL) LedFunctionType.ADAPTER.encodeWithTag(writer, 1, value.type)
      }

      override fun decode(reader: ProtoReader): NotificationLedStatus {
        var type: LedFunctionType = LedFunctionType.LED_FUNCTION_NULL
        var startTick: Int = 0
        // A tag that appears twice is assigned twice, so the last value in the stream wins.
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> try {
              type = LedFunctionType.ADAPTER.decode(reader)
            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              // An enum number this build does not know is kept as a VARINT unknown field instead
              // of being dropped. Re-encoding sends it on, but after the known fields.
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            2 -> startTick = ProtoAdapter.UINT32.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return NotificationLedStatus(
          type = type,
          startTick = startTick,
          unknownFields = unknownFields
        )
      }

      // Only the unknown fields are cleared; type and startTick are returned as they are.
      override fun redact(`value`: NotificationLedStatus): NotificationLedStatus = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
