/*
 * Models a proto3 notification that reports one OffsetState value as an immutable Wire message.
 * The constructor, copy() and Builder produce instances, and the companion ADAPTER encodes and
 * decodes them. When the value equals OffsetState.Common it is left out of the encoding, and
 * decode starts from Common, so an absent field reads back as Common. Bytes for tags or enum
 * numbers the decoder does not know are kept in unknownFields and re-emitted on encode.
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
 * offset_states holds a single OffsetState, not a list. Its JSON name is offsetStates.
 */
@SuppressWarnings("RedundantVisibilityModifier")
public class NotificationOffsetStateUpdate(
    @WireField(
        tag = 1,
        adapter = "insta360.messages.OffsetState#ADAPTER",
        label = WireField.Label.OMIT_IDENTITY,
        jsonName = "offsetStates",
        schemaIndex = 0,
    )
    @JvmField public val offset_states: OffsetState = OffsetState.Common,
    unknownFields: ByteString = ByteString.EMPTY,
) : Message<NotificationOffsetStateUpdate, NotificationOffsetStateUpdate.Builder>(ADAPTER,
    unknownFields) {
  /**
   * Copies the unknown bytes along with offset_states, so build() round-trips to an equal message.
   */
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.offset_states = offset_states
    builder.addUnknownFields(unknownFields)
    return builder
  }

  /**
   * Unknown bytes take part in equality, so identical offset_states with different retained bytes
   * compare unequal.
   */
  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is NotificationOffsetStateUpdate) return false
    if (unknownFields != other.unknownFields) return false
    return offset_states == other.offset_states
  }

  /**
   * A computed hash of 0 is never cached, because 0 marks the cache as empty.
   */
  override fun hashCode(): Int {
    var result = super.hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + offset_states.hashCode()
      super.hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    result += """offset_states=$offset_states"""
    return result.joinToString(prefix = "NotificationOffsetStateUpdate{", separator = ", ",
        postfix = "}")
  }

  public fun copy(
    offset_states: OffsetState = this.offset_states,
    unknownFields: ByteString = this.unknownFields,
  ): NotificationOffsetStateUpdate = NotificationOffsetStateUpdate(offset_states, unknownFields)

  public class Builder : Message.Builder<NotificationOffsetStateUpdate, Builder>() {
    @JvmField
    public var offset_states: OffsetState = OffsetState.Common

    override fun build(): NotificationOffsetStateUpdate = NotificationOffsetStateUpdate(
          offset_states = offset_states,
          unknownFields = buildUnknownFields()
     )
  }

  public companion object {
    @JvmField
    public val ADAPTER: ProtoAdapter<NotificationOffsetStateUpdate> = object :
        ProtoAdapter<NotificationOffsetStateUpdate>(
      FieldEncoding.LENGTH_DELIMITED, 
      NotificationOffsetStateUpdate::class, 
      "type.googleapis.com/insta360.messages.NotificationOffsetStateUpdate",
      PROTO_3, 
      null, 
      "notifications/offset_state_update.proto"
    ) {
      // Common contributes no bytes, so a Common message without unknown fields has encoded size
      // 0.
      override fun encodedSize(`value`: NotificationOffsetStateUpdate): Int {
        var size = value.unknownFields.size
        if (value.offset_states != OffsetState.Common) size +=
            OffsetState.ADAPTER.encodedSizeWithTag(1, value.offset_states)
        return size
      }

      override fun encode(writer: ProtoWriter, `value`: NotificationOffsetStateUpdate) {
        if (value.offset_states != OffsetState.Common) 
            OffsetState.ADAPTER.encodeWithTag(writer, 1, value.offset_states)
        writer.writeBytes(value.unknownFields)
      }

      // Because the reverse writer prepends, the unknown bytes are written first here yet still
      // end up after field 1, as in the forward encode.
      override fun encode(writer: ReverseProtoWriter, `value`: NotificationOffsetStateUpdate) {
        writer.writeBytes(value.unknownFields)
        if (value.offset_states != OffsetState.Common) 
            OffsetState.ADAPTER.encodeWithTag(writer, 1, value.offset_states)
      }

      override fun decode(reader: ProtoReader): NotificationOffsetStateUpdate {
        var offset_states: OffsetState = OffsetState.Common
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> try {
              offset_states = OffsetState.ADAPTER.decode(reader)
            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              // An enum number unknown to OffsetState is kept as a VARINT unknown field, and
              // offset_states stays at Common, or at any earlier value read for tag 1.
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            else -> reader.readUnknownField(tag)
          }
        }
        return NotificationOffsetStateUpdate(
          offset_states = offset_states,
          unknownFields = unknownFields
        )
      }

      // Only the unknown bytes are dropped; offset_states is kept unchanged.
      override fun redact(`value`: NotificationOffsetStateUpdate): NotificationOffsetStateUpdate =
          value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
