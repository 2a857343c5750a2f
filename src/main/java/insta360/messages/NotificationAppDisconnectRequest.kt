/*
 * Defines a proto3 message, handled by the Wire runtime, that carries one enum field at tag 1 plus
 * any unrecognized bytes kept as unknown fields. The companion ADAPTER sizes, encodes, decodes and
 * redacts instances. The Builder, newBuilder and copy produce new immutable instances. equals and
 * hashCode combine the reason with the unknown bytes, so two otherwise equal messages differ if
 * their unknown fields differ.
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

/**
 * Because of OMIT_IDENTITY, the default UNKNOWN (wire value 0) is never written, and an absent
 * field decodes back to UNKNOWN.
 */
class NotificationAppDisconnectRequest(
  @field:WireField(
    tag = 1,
    adapter = "insta360.messages.NotificationAppDisconnectRequest${'$'}AppDisconnectReason#ADAPTER",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 0,
  )
  @JvmField
  val reason: AppDisconnectReason = AppDisconnectReason.UNKNOWN,
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<NotificationAppDisconnectRequest, NotificationAppDisconnectRequest.Builder>(ADAPTER,
    unknownFields) {
  enum class AppDisconnectReason(
    override val `value`: Int,
  ) : WireEnum {
    UNKNOWN(0),
    FW_UPDATE(1),
    SHUTDOWN(2),
    ;

    companion object {
      @JvmField
      val ADAPTER: ProtoAdapter<AppDisconnectReason> = object :
          EnumAdapter<AppDisconnectReason>(AppDisconnectReason::class, Syntax.PROTO_3,
          UNKNOWN) {
        // A null from fromValue makes the EnumAdapter throw EnumConstantNotFoundException, which
        // decode catches.
        override fun fromValue(`value`: Int): AppDisconnectReason? = AppDisconnectReason.fromValue(value)
      }

      @JvmStatic
      fun fromValue(`value`: Int): AppDisconnectReason? = when (value) {
        0 -> UNKNOWN
        1 -> FW_UPDATE
        2 -> SHUTDOWN
        else -> null
      }
    }
  }

  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.reason = reason
    // Copying the unknown bytes lets build() reproduce a message that was decoded with
    // unrecognized fields.
    builder.addUnknownFields(unknownFields)
    return builder
  }

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is NotificationAppDisconnectRequest) return false
    // A message decoded with an unrecognized reason number keeps that number only in
    // unknownFields, so it is unequal to a plain UNKNOWN message.
    if (unknownFields != other.unknownFields) return false
    return reason == other.reason
  }

  override fun hashCode(): Int {
    // The cached value 0 means "not computed yet", so a real hash of 0 is recomputed on every
    // call.
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + reason.hashCode()
      hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    result += """reason=$reason"""
    return result.joinToString(prefix = "NotificationAppDisconnectRequest{", separator = ", ", postfix = "}")
  }

  fun copy(reason: AppDisconnectReason = this.reason, unknownFields: ByteString = this.unknownFields): NotificationAppDisconnectRequest = NotificationAppDisconnectRequest(reason, unknownFields)

  class Builder : Message.Builder<NotificationAppDisconnectRequest, Builder>() {
    @JvmField
    var reason: AppDisconnectReason = AppDisconnectReason.UNKNOWN

    fun reason(reason: AppDisconnectReason): Builder {
      this.reason = reason
      return this
    }

    public override fun build(): NotificationAppDisconnectRequest = NotificationAppDisconnectRequest(
      reason = reason,
      unknownFields = buildUnknownFields()
    )
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<NotificationAppDisconnectRequest> = object :
        ProtoAdapter<NotificationAppDisconnectRequest>(
      FieldEncoding.LENGTH_DELIMITED, 
      NotificationAppDisconnectRequest::class, 
      "type.googleapis.com/insta360.messages.NotificationAppDisconnectRequest", 
      Syntax.PROTO_3, 
      null, 
      "notifications/app_disconnect_request.proto"
    ) {
      // For SHUTDOWN this adds 2 bytes (key byte 8, then value 2). UNKNOWN with no unknown fields
      // gives size 0.
      override fun encodedSize(`value`: NotificationAppDisconnectRequest): Int {
        var size = value.unknownFields.size
        if (value.reason != AppDisconnectReason.UNKNOWN) size +=
            AppDisconnectReason.ADAPTER.encodedSizeWithTag(1, value.reason)
        return size
      }

      override fun encode(writer: ProtoWriter, `value`: NotificationAppDisconnectRequest) {
        // The field goes before the unknown bytes. The reverse encoder below mirrors this order.
        if (value.reason != AppDisconnectReason.UNKNOWN) AppDisconnectReason.ADAPTER.encodeWithTag(writer,
            1, value.reason)
        writer.writeBytes(value.unknownFields)
      }

      override fun encode(writer: ReverseProtoWriter, `value`: NotificationAppDisconnectRequest) {
        // ReverseProtoWriter fills its buffer from the end, so writing the unknown bytes first
        // places them after the field, matching the forward layout.
        writer.writeBytes(value.unknownFields)
        if (value.reason != AppDisconnectReason.UNKNOWN) AppDisconnectReason.ADAPTER.encodeWithTag(writer,
            1, value.reason)
      }

      override fun decode(reader: ProtoReader): NotificationAppDisconnectRequest {
        var reason: AppDisconnectReason = AppDisconnectReason.UNKNOWN
        // forEachTag returns the bytes collected by readUnknownField and addUnknownField as the
        // new message's unknown fields.
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> try {
              // If tag 1 appears more than once, the last recognized value wins.
              reason = AppDisconnectReason.ADAPTER.decode(reader)
            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              // Unrecognized enum values are preserved as unknown fields.
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            else -> reader.readUnknownField(tag)
          }
        }
        return NotificationAppDisconnectRequest(
          reason = reason,
          unknownFields = unknownFields
        )
      }

      // Only the unknown bytes are cleared. The reason is kept unchanged.
      override fun redact(`value`: NotificationAppDisconnectRequest): NotificationAppDisconnectRequest = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L

    /**
     * Runs the lambda on a fresh Builder, so any field the lambda does not set keeps its default.
     */
    fun build(body: Builder.() -> Unit): NotificationAppDisconnectRequest {
      val builder = Builder()
      builder.body()
      return builder.build()
    }
  }
}
