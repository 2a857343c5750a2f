/*
 * Models a proto3 request that carries four auto-exposure settings, and converts it to and from
 * protobuf bytes through the Wire ADAPTER in the companion object. Values come in through the
 * constructor, the Builder or decode, and are held in an immutable message that encode and
 * encodedSize read back. Any field equal to its zero default is skipped, so a zero field and an
 * absent field look the same on the wire. Tags the decoder does not know are kept as unknownFields
 * and written back after the known fields, so the message can pass through without losing data.
 */
package insta360.messages.fc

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
 * Every field uses OMIT_IDENTITY, so 0 or 0.0f is never serialized. capture_type uses the JSON
 * name captureType and is filled from Builder.captureType.
 */
class FcpCameraSetAEValueReq(
  @field:WireField(
    tag = 1,
    adapter = "com.squareup.wire.ProtoAdapter#UINT32",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 0,
  )
  @JvmField
  val aeMode: Int = 0,
  @field:WireField(
    tag = 2,
    adapter = "com.squareup.wire.ProtoAdapter#FLOAT",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 1,
  )
  @JvmField
  val exposureTime: Float = 0.0f,
  @field:WireField(
    tag = 3,
    adapter = "com.squareup.wire.ProtoAdapter#FLOAT",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 2,
  )
  @JvmField
  val iso: Float = 0.0f,
  @field:WireField(
    tag = 4,
    adapter = "com.squareup.wire.ProtoAdapter#UINT32",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "captureType",
    schemaIndex = 3,
  )
  @JvmField
  val capture_type: Int = 0,
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<FcpCameraSetAEValueReq, FcpCameraSetAEValueReq.Builder>(ADAPTER, unknownFields) {
  /**
   * Copies every field and the unknown bytes, so calling build() on the returned builder yields a
   * message equal to this one.
   */
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.aeMode = aeMode
    builder.exposureTime = exposureTime
    builder.iso = iso
    builder.captureType = capture_type
    builder.addUnknownFields(unknownFields)
    return builder
  }

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is FcpCameraSetAEValueReq) return false
    // Unknown fields count toward equality, so two messages with the same settings but different
    // unrecognised bytes are not equal.
    if (unknownFields != other.unknownFields) return false
    if (aeMode != other.aeMode) return false
    if (exposureTime != other.exposureTime) return false
    if (iso != other.iso) return false
    if (capture_type != other.capture_type) return false
    return true
  }

  override fun hashCode(): Int {
    // The hash is cached in the base class field. A computed value of 0 looks the same as "not yet
    // computed", so it is recomputed on every call.
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      // Each step multiplies by 37 before adding, so swapping the values of two fields usually
      // changes the hash.
      result = result * 37 + aeMode.hashCode()
      result = result * 37 + exposureTime.hashCode()
      result = result * 37 + iso.hashCode()
      result = result * 37 + capture_type.hashCode()
      hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    result += """aeMode=$aeMode"""
    result += """exposureTime=$exposureTime"""
    result += """iso=$iso"""
    result += """capture_type=$capture_type"""
    return result.joinToString(prefix = "FcpCameraSetAEValueReq{", separator = ", ", postfix = "}")
  }

  /**
   * Builds a new instance instead of mutating this one, so the new message starts with no cached
   * hash.
   */
  fun copy(
    aeMode: Int = this.aeMode,
    exposureTime: Float = this.exposureTime,
    iso: Float = this.iso,
    capture_type: Int = this.capture_type,
    unknownFields: ByteString = this.unknownFields,
  ): FcpCameraSetAEValueReq = FcpCameraSetAEValueReq(aeMode, exposureTime, iso, capture_type, unknownFields)

  class Builder : Message.Builder<FcpCameraSetAEValueReq, Builder>() {
    @JvmField
    var aeMode: Int = 0

    @JvmField
    var exposureTime: Float = 0.0f

    @JvmField
    var iso: Float = 0.0f

    // The builder calls this captureType, and build() passes it on as capture_type.
    @JvmField
    var captureType: Int = 0

    override fun build(): FcpCameraSetAEValueReq = FcpCameraSetAEValueReq(
      aeMode = aeMode,
      exposureTime = exposureTime,
      iso = iso,
      capture_type = captureType,
      unknownFields = buildUnknownFields()
    )
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<FcpCameraSetAEValueReq> = object :
        ProtoAdapter<FcpCameraSetAEValueReq>(
      FieldEncoding.LENGTH_DELIMITED, 
      FcpCameraSetAEValueReq::class, 
      "type.googleapis.com/insta360.messages.fc.FcpCameraSetAEValueReq", 
      Syntax.PROTO_3, 
      null, 
      "commands/fcp_camera.proto"
    ) {
      // The size must match what encode writes. For aeMode = 1 and iso = 100f with the rest zero,
      // that is 2 bytes for the tag-1 varint plus 5 for the tag-3 key and its fixed 4-byte float,
      // 7 in total plus the unknown bytes.
      override fun encodedSize(value: FcpCameraSetAEValueReq): Int {
        var size = value.unknownFields.size
        if (value.aeMode != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(1, value.aeMode)
        // equals() is used on the float rather than ==. As a result, -0.0f counts as non-default
        // and is written, while 0.0f is skipped.
        if (!value.exposureTime.equals(0.0f)) size += ProtoAdapter.FLOAT.encodedSizeWithTag(2, value.exposureTime)
        if (!value.iso.equals(0.0f)) size += ProtoAdapter.FLOAT.encodedSizeWithTag(3, value.iso)
        if (value.capture_type != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(4, value.capture_type)
        return size
      }

      override fun encode(writer: ProtoWriter, value: FcpCameraSetAEValueReq) {
        // UINT32 treats a negative Int as a large unsigned number, so it takes the longest,
        // five-byte varint.
        if (value.aeMode != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 1, value.aeMode)
        if (!value.exposureTime.equals(0.0f)) ProtoAdapter.FLOAT.encodeWithTag(writer, 2, value.exposureTime)
        if (!value.iso.equals(0.0f)) ProtoAdapter.FLOAT.encodeWithTag(writer, 3, value.iso)
        if (value.capture_type != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 4, value.capture_type)
        // The unknown fields are written after the known ones, and their bytes keep the order in
        // which they were read.
        writer.writeBytes(value.unknownFields)
      }

      // The reverse writer emits unknown fields first, then fields from the last tag to the first.
      override fun encode(writer: ReverseProtoWriter, value: FcpCameraSetAEValueReq) {
        // The reverse writer prepends, so writing the unknown bytes first places them at the end
        // of the output. This gives the same bytes as the forward encode.
        writer.writeBytes(value.unknownFields)
        if (value.capture_type != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 4, value.capture_type)
        if (!value.iso.equals(0.0f)) ProtoAdapter.FLOAT.encodeWithTag(writer, 3, value.iso)
        if (!value.exposureTime.equals(0.0f)) ProtoAdapter.FLOAT.encodeWithTag(writer, 2, value.exposureTime)
        if (value.aeMode != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 1, value.aeMode)
      }

      override fun decode(reader: ProtoReader): FcpCameraSetAEValueReq {
        // Each field starts at its proto3 default, so a field missing from the input decodes as 0
        // or 0.0f.
        var aeMode = 0
        var exposureTime = 0.0f
        var iso = 0.0f
        var captureType = 0
        // forEachTag returns the bytes gathered by readUnknownField. If a known tag appears twice,
        // the later assignment wins.
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> aeMode = ProtoAdapter.UINT32.decode(reader)
            2 -> exposureTime = ProtoAdapter.FLOAT.decode(reader)
            3 -> iso = ProtoAdapter.FLOAT.decode(reader)
            4 -> captureType = ProtoAdapter.UINT32.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return FcpCameraSetAEValueReq(
          aeMode = aeMode,
          exposureTime = exposureTime,
          iso = iso,
          capture_type = captureType,
          unknownFields = unknownFields
        )
      }

      // No field is marked as redacted, so only the unknown bytes are dropped and all four
      // settings stay visible.
      override fun redact(value: FcpCameraSetAEValueReq): FcpCameraSetAEValueReq = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }
    private const val serialVersionUID: Long = 0L
  }
}
