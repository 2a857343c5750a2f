/*
 * Defines an immutable proto3 message with six scalar fields and a Wire adapter that turns it into
 * protobuf bytes and back. Bytes under tags the class does not know are kept as well. Instances
 * come from the constructor, from copy, or from a Builder that newBuilder pre-fills from an
 * existing message. The adapter writes a field only when it differs from its zero default.
 * encodedSize and both encode overloads therefore have to test the same conditions. decode gives
 * each field missing from the input its default value.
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
 * Every field uses OMIT_IDENTITY, so a value equal to its default (0, empty bytes or false) is
 * never written. After decoding, such a value cannot be told apart from an absent field.
 * unknownFields holds bytes for unrecognized tags so they survive a decode followed by a
 * re-encode.
 */
class WtVideoFramePaddingInfo(
  @field:WireField(
    tag = 1,
    adapter = "com.squareup.wire.ProtoAdapter#UINT64",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "captureTimestampMs",
    schemaIndex = 0
  )
  @JvmField
  val capture_timestamp_ms: Long = 0L,
  @field:WireField(
    tag = 2,
    adapter = "com.squareup.wire.ProtoAdapter#UINT32",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "captureDelayMs",
    schemaIndex = 1
  )
  @JvmField
  val capture_delay_ms: Int = 0,
  @field:WireField(
    tag = 3,
    adapter = "com.squareup.wire.ProtoAdapter#UINT32",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "encoderDelayMs",
    schemaIndex = 2
  )
  @JvmField
  val encoder_delay_ms: Int = 0,
  @field:WireField(
    tag = 4,
    adapter = "com.squareup.wire.ProtoAdapter#BYTES",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "metaData",
    schemaIndex = 3
  )
  @JvmField
  val meta_data: ByteString = ByteString.EMPTY,
  @field:WireField(
    tag = 5,
    adapter = "com.squareup.wire.ProtoAdapter#UINT32",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 4
  )
  @JvmField
  val cause: Int = 0,
  @field:WireField(
    tag = 6,
    adapter = "com.squareup.wire.ProtoAdapter#BOOL",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "decodeOnly",
    schemaIndex = 5
  )
  @JvmField
  val decode_only: Boolean = false,
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<WtVideoFramePaddingInfo, WtVideoFramePaddingInfo.Builder>(ADAPTER, unknownFields) {
  // Copies every field and the unknown-field bytes into a fresh Builder, so calling build() on an
  // unchanged builder yields a message equal to this one.
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.capture_timestamp_ms = capture_timestamp_ms
    builder.capture_delay_ms = capture_delay_ms
    builder.encoder_delay_ms = encoder_delay_ms
    builder.meta_data = meta_data
    builder.cause = cause
    builder.decode_only = decode_only
    builder.addUnknownFields(unknownFields)
    return builder
  }

  // unknownFields are compared first, then each declared field. meta_data is compared by
  // ByteString content, so equal bytes held in different buffers still count as equal.
  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is WtVideoFramePaddingInfo) return false
    if (unknownFields != other.unknownFields) return false
    if (capture_timestamp_ms != other.capture_timestamp_ms) return false
    if (capture_delay_ms != other.capture_delay_ms) return false
    if (encoder_delay_ms != other.encoder_delay_ms) return false
    if (meta_data != other.meta_data) return false
    if (cause != other.cause) return false
    if (decode_only != other.decode_only) return false
    return true
  }

  // The hash is computed once and cached in the inherited hashCode field, with 0 meaning not yet
  // computed. A message whose real hash is 0 is simply recomputed on each call. Each step
  // multiplies by 37 before adding the next field, so order matters: swapping the values of
  // capture_delay_ms and encoder_delay_ms changes the result.
  override fun hashCode(): Int {
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + capture_timestamp_ms.hashCode()
      result = result * 37 + capture_delay_ms.hashCode()
      result = result * 37 + encoder_delay_ms.hashCode()
      result = result * 37 + meta_data.hashCode()
      result = result * 37 + cause.hashCode()
      result = result * 37 + decode_only.hashCode()
      hashCode = result
    }
    return result
  }

  // unknownFields are left out of the text, and meta_data is printed through ByteString's own
  // toString.
  override fun toString(): String {
    val result = mutableListOf<String>()
    result += "capture_timestamp_ms=$capture_timestamp_ms"
    result += "capture_delay_ms=$capture_delay_ms"
    result += "encoder_delay_ms=$encoder_delay_ms"
    result += "meta_data=$meta_data"
    result += "cause=$cause"
    result += "decode_only=$decode_only"
    return result.joinToString(prefix = "WtVideoFramePaddingInfo{", separator = ", ", postfix = "}")
  }

  // Any argument left out keeps this message's current value, unknownFields included. redact
  // relies on this to clear only the unknown bytes.
  fun copy(
    capture_timestamp_ms: Long = this.capture_timestamp_ms,
    capture_delay_ms: Int = this.capture_delay_ms,
    encoder_delay_ms: Int = this.encoder_delay_ms,
    meta_data: ByteString = this.meta_data,
    cause: Int = this.cause,
    decode_only: Boolean = this.decode_only,
    unknownFields: ByteString = this.unknownFields,
  ): WtVideoFramePaddingInfo = WtVideoFramePaddingInfo(capture_timestamp_ms, capture_delay_ms, encoder_delay_ms,
      meta_data, cause, decode_only, unknownFields)

  // Mutable counterpart filled by newBuilder. Its defaults match the constructor's, so build() on
  // a fresh Builder equals a message constructed with no arguments.
  class Builder : Message.Builder<WtVideoFramePaddingInfo, Builder>() {
    @JvmField
    var capture_timestamp_ms: Long = 0L

    @JvmField
    var capture_delay_ms: Int = 0

    @JvmField
    var encoder_delay_ms: Int = 0

    @JvmField
    var meta_data: ByteString = ByteString.EMPTY

    @JvmField
    var cause: Int = 0

    @JvmField
    var decode_only: Boolean = false

    // buildUnknownFields returns the bytes added through addUnknownFields, such as those copied
    // over by newBuilder.
    override fun build(): WtVideoFramePaddingInfo = WtVideoFramePaddingInfo(
        capture_timestamp_ms = capture_timestamp_ms,
        capture_delay_ms = capture_delay_ms,
        encoder_delay_ms = encoder_delay_ms,
        meta_data = meta_data,
        cause = cause,
        decode_only = decode_only,
        unknownFields = buildUnknownFields()
    )
  }

  companion object {
    /**
     * Single shared adapter, also passed to the Message constructor. It declares length-delimited
     * encoding when nested, proto3 syntax and the type URL used when the message is packed into an
     * Any.
     */
    @JvmField
    val ADAPTER: ProtoAdapter<WtVideoFramePaddingInfo> = object :
        ProtoAdapter<WtVideoFramePaddingInfo>(
      FieldEncoding.LENGTH_DELIMITED, 
      WtVideoFramePaddingInfo::class, 
      "type.googleapis.com/insta360.messages.WtVideoFramePaddingInfo", 
      Syntax.PROTO_3, 
      null, 
      "commands/wt_stats.proto"
    ) {
      // Must skip exactly the fields that encode skips, or the size will disagree with the bytes
      // written. Example: capture_delay_ms = 300 adds one tag byte plus two varint bytes (300
      // needs 9 bits, at 7 bits per byte), 3 bytes in total.
      override fun encodedSize(value: WtVideoFramePaddingInfo): Int {
        var size = value.unknownFields.size
        if (value.capture_timestamp_ms != 0L) size += ProtoAdapter.UINT64.encodedSizeWithTag(1, value.capture_timestamp_ms)
        if (value.capture_delay_ms != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(2, value.capture_delay_ms)
        if (value.encoder_delay_ms != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(3, value.encoder_delay_ms)
        if (value.meta_data != ByteString.EMPTY) size += ProtoAdapter.BYTES.encodedSizeWithTag(4, value.meta_data)
        if (value.cause != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(5, value.cause)
        if (value.decode_only != false) size += ProtoAdapter.BOOL.encodedSizeWithTag(6, value.decode_only)
        return size
      }

      // Writes the fields in ascending tag order, then appends the unknown bytes at the end.
      override fun encode(writer: ProtoWriter, value: WtVideoFramePaddingInfo) {
        if (value.capture_timestamp_ms != 0L) ProtoAdapter.UINT64.encodeWithTag(writer, 1, value.capture_timestamp_ms)
        if (value.capture_delay_ms != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 2, value.capture_delay_ms)
        if (value.encoder_delay_ms != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 3, value.encoder_delay_ms)
        if (value.meta_data != ByteString.EMPTY) ProtoAdapter.BYTES.encodeWithTag(writer, 4, value.meta_data)
        if (value.cause != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 5, value.cause)
        if (value.decode_only != false) ProtoAdapter.BOOL.encodeWithTag(writer, 6, value.decode_only)
        writer.writeBytes(value.unknownFields)
      }

      // ReverseProtoWriter fills its output from the end backward. Writing in the reverse order of
      // the forward overload gives the same final byte order.
      override fun encode(writer: ReverseProtoWriter, value: WtVideoFramePaddingInfo) {
        writer.writeBytes(value.unknownFields)
        if (value.decode_only != false) ProtoAdapter.BOOL.encodeWithTag(writer, 6, value.decode_only)
        if (value.cause != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 5, value.cause)
        if (value.meta_data != ByteString.EMPTY) ProtoAdapter.BYTES.encodeWithTag(writer, 4, value.meta_data)
        if (value.encoder_delay_ms != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 3, value.encoder_delay_ms)
        if (value.capture_delay_ms != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 2, value.capture_delay_ms)
        if (value.capture_timestamp_ms != 0L) ProtoAdapter.UINT64.encodeWithTag(writer, 1, value.capture_timestamp_ms)
      }

      // Each local starts at its proto3 default, so tags absent from the input decode as that
      // default. If a tag repeats, the later value overwrites the earlier one. Tags outside 1–6 go
      // to readUnknownField, and forEachTag returns the bytes collected that way.
      override fun decode(reader: ProtoReader): WtVideoFramePaddingInfo {
        var capture_timestamp_ms: Long = 0L
        var capture_delay_ms: Int = 0
        var encoder_delay_ms: Int = 0
        var meta_data: ByteString = ByteString.EMPTY
        var cause: Int = 0
        var decode_only: Boolean = false
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            // Kotlin's types are signed, so a UINT64 above Long.MAX_VALUE arrives as a negative
            // Long. A UINT32 above Int.MAX_VALUE arrives as a negative Int, with the same bits in
            // both cases.
            1 -> capture_timestamp_ms = ProtoAdapter.UINT64.decode(reader)
            2 -> capture_delay_ms = ProtoAdapter.UINT32.decode(reader)
            3 -> encoder_delay_ms = ProtoAdapter.UINT32.decode(reader)
            4 -> meta_data = ProtoAdapter.BYTES.decode(reader)
            5 -> cause = ProtoAdapter.UINT32.decode(reader)
            6 -> decode_only = ProtoAdapter.BOOL.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return WtVideoFramePaddingInfo(
          capture_timestamp_ms = capture_timestamp_ms,
          capture_delay_ms = capture_delay_ms,
          encoder_delay_ms = encoder_delay_ms,
          meta_data = meta_data,
          cause = cause,
          decode_only = decode_only,
          unknownFields = unknownFields
        )
      }

      // Redaction only drops unknown fields, since none of the declared fields is marked as
      // redacted.
      override fun redact(`value`: WtVideoFramePaddingInfo): WtVideoFramePaddingInfo = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    /**
     * Fixed serialization version for the Java serialization of this message.
     */
    private const val serialVersionUID: Long = 0L
  }
}
