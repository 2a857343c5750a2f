/*
 * Defines a proto3 message with a single SyncCaptureMode field, plus its Wire adapter and builder.
 * SYNC_MODE_UNKNOWN serves as the default: it is not written, and decoding returns it when tag 1
 * is absent. A message holding that default with no unknown fields therefore encodes to zero body
 * bytes. Enum numbers the adapter does not recognise are kept as unknown fields rather than
 * rejected, and encode writes them back.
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
 * capture_mode is OMIT_IDENTITY, so sending SYNC_MODE_UNKNOWN looks on the wire exactly like
 * leaving the field unset.
 */
class SetSyncCaptureMode(
  /**
   * Sync capture mode
   */
  @field:WireField(
    tag = 1,
    adapter = "insta360.messages.SyncCaptureMode#ADAPTER",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "captureMode",
    schemaIndex = 0
  )
  @JvmField
  val capture_mode: SyncCaptureMode = SyncCaptureMode.SYNC_MODE_UNKNOWN,
  unknownFields: ByteString = ByteString.EMPTY
) : Message<SetSyncCaptureMode, SetSyncCaptureMode.Builder>(ADAPTER, unknownFields) {
  /**
   * Copies the mode and unknown bytes, so an unchanged builder rebuilds an equal instance.
   */
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.capture_mode = capture_mode
    builder.addUnknownFields(unknownFields)
    return builder
  }

  /**
   * Messages with the same mode but different unknown bytes are not equal.
   */
  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is SetSyncCaptureMode) return false
    if (unknownFields != other.unknownFields) return false
    if (capture_mode != other.capture_mode) return false
    return true
  }

  /**
   * Computed once and stored in the inherited hashCode field; a result of 0 is recomputed each
   * call.
   */
  override fun hashCode(): Int {
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + capture_mode.hashCode()
      hashCode = result
    }
    return result
  }

  /**
   * capture_mode is printed even at its default, e.g.
   * SetSyncCaptureMode{capture_mode=SYNC_MODE_UNKNOWN}.
   */
  override fun toString() = mutableListOf<String>().apply {
    add("capture_mode=$capture_mode")
  }.joinToString(
      separator = ", ",
      prefix = "SetSyncCaptureMode{",
      postfix = "}"
    )

  fun copy(
    capture_mode: SyncCaptureMode = this.capture_mode,
    unknownFields: ByteString = this.unknownFields
  ): SetSyncCaptureMode = SetSyncCaptureMode(capture_mode, unknownFields)

  companion object {
    private const val serialVersionUID: Long = 0L

    @JvmField
    val ADAPTER: ProtoAdapter<SetSyncCaptureMode> = object : ProtoAdapter<SetSyncCaptureMode>(
      FieldEncoding.LENGTH_DELIMITED, 
      SetSyncCaptureMode::class, 
      "type.googleapis.com/insta360.messages.SetSyncCaptureMode", 
      Syntax.PROTO_3, 
      null, 
      "commands/set_sync_capture_mode.proto"
    ) {
      // Adds the tag-1 size only when capture_mode differs from SYNC_MODE_UNKNOWN, the same
      // condition both encode methods use.
      override fun encodedSize(value: SetSyncCaptureMode): Int {
        var size = value.unknownFields.size
        if (value.capture_mode != SyncCaptureMode.SYNC_MODE_UNKNOWN) size += SyncCaptureMode.ADAPTER.encodedSizeWithTag(1, value.capture_mode)
        return size
      }

      // Writes back to front: unknown fields first.
      override fun encode(writer: ReverseProtoWriter, value: SetSyncCaptureMode) {
        writer.writeBytes(value.unknownFields)
        if (value.capture_mode != SyncCaptureMode.SYNC_MODE_UNKNOWN) SyncCaptureMode.ADAPTER.encodeWithTag(writer, 1, value.capture_mode)
      }

      // Writes the field first and unknown bytes last, the reverse of the back-to-front writer.
      override fun encode(writer: ProtoWriter, value: SetSyncCaptureMode) {
        if (value.capture_mode != SyncCaptureMode.SYNC_MODE_UNKNOWN) SyncCaptureMode.ADAPTER.encodeWithTag(writer, 1, value.capture_mode)
        writer.writeBytes(value.unknownFields)
      }

      // If tag 1 repeats, the last known value wins; if it never appears, captureMode stays
      // SYNC_MODE_UNKNOWN.
      override fun decode(reader: ProtoReader): SetSyncCaptureMode {
        var captureMode: SyncCaptureMode = SyncCaptureMode.SYNC_MODE_UNKNOWN
        val token = reader.beginMessage()
        while (true) {
          val tag = reader.nextTag()
          if (tag == -1) break
          when (tag) {
            1 -> try {
              captureMode = SyncCaptureMode.ADAPTER.decode(reader)
            } catch (ex: ProtoAdapter.EnumConstantNotFoundException) {
              // An unknown number leaves captureMode at its previous value and keeps the raw
              // varint among the unknown fields.
              reader.addUnknownField(tag, FieldEncoding.VARINT, ex.value.toLong())
            }
            else -> reader.readUnknownField(tag)
          }
        }
        return SetSyncCaptureMode(
          capture_mode = captureMode,
          unknownFields = reader.endMessageAndGetUnknownFields(token)
        )
      }

      // capture_mode is kept; only the unknown bytes are cleared.
      override fun redact(value: SetSyncCaptureMode): SetSyncCaptureMode = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }
  }

  /**
   * Starts at SYNC_MODE_UNKNOWN, so build() without setting capture_mode gives the same default
   * the decoder uses.
   */
  class Builder : Message.Builder<SetSyncCaptureMode, Builder>() {
    @JvmField
    var capture_mode: SyncCaptureMode = SyncCaptureMode.SYNC_MODE_UNKNOWN

    override fun build() = SetSyncCaptureMode(
      capture_mode = capture_mode,
      unknownFields = buildUnknownFields()
    )
  }
}
