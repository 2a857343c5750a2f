/*
 * Holds one set of camera live settings (a CameraLiveMode, an address string and four unsigned
 * 32-bit numbers) as an immutable proto3 message, and turns it into protobuf bytes and back
 * through the companion ADAPTER. Decoding reads each tag into local variables, then calls the
 * constructor once. Encoding writes only the fields that differ from their defaults. newBuilder,
 * Builder.build and copy make changed instances and leave the original alone. Bytes under tags
 * this class does not declare are kept in unknownFields and written back out on encode.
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
import com.squareup.wire.internal.sanitize
import com.squareup.wire.`internal`.sanitize

/**
 * A field left at its default (LIVE_NORMAL, empty string or zero) is omitted on the wire, so after
 * decoding a default and an absent field look the same. The UINT32 fields sit in a signed Int, so
 * a wire value of 4294967295 reads back as -1.
 */
class CameraLiveParams(
  @field:WireField(
    tag = 1,
    adapter = "insta360.messages.CameraLiveMode#ADAPTER",
    jsonName = "liveMode",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 0,
  )
  @JvmField
  val live_mode: CameraLiveMode = CameraLiveMode.LIVE_NORMAL,
  @field:WireField(
    tag = 2,
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    jsonName = "liveAddr",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 1,
  )
  @JvmField
  val live_addr: String = "",
  @field:WireField(
    tag = 3,
    adapter = "com.squareup.wire.ProtoAdapter#UINT32",
    jsonName = "resWith",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 2,
  )
  @JvmField
  val res_with: Int = 0,
  @field:WireField(
    tag = 4,
    adapter = "com.squareup.wire.ProtoAdapter#UINT32",
    jsonName = "resHeight",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 3,
  )
  @JvmField
  val res_height: Int = 0,
  @field:WireField(
    tag = 5,
    adapter = "com.squareup.wire.ProtoAdapter#UINT32",
    jsonName = "resFps",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 4,
  )
  @JvmField
  val res_fps: Int = 0,
  @field:WireField(
    tag = 6,
    adapter = "com.squareup.wire.ProtoAdapter#UINT32",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 5,
  )
  @JvmField
  val bitrate: Int = 0,
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<CameraLiveParams, CameraLiveParams.Builder>(ADAPTER, unknownFields) {
  /**
   * Copies every field and the unknown bytes, so building the result unchanged gives a message
   * equal to this one.
   */
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.live_mode = live_mode
    builder.live_addr = live_addr
    builder.res_with = res_with
    builder.res_height = res_height
    builder.res_fps = res_fps
    builder.bitrate = bitrate
    builder.addUnknownFields(unknownFields)
    return builder
  }

  /**
   * Unknown bytes count toward equality: two messages with the same six fields but different extra
   * tags are not equal.
   */
  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is CameraLiveParams) return false
    if (unknownFields != other.unknownFields) return false
    if (live_mode != other.live_mode) return false
    if (live_addr != other.live_addr) return false
    if (res_with != other.res_with) return false
    if (res_height != other.res_height) return false
    if (res_fps != other.res_fps) return false
    if (bitrate != other.bitrate) return false
    return true
  }

  override fun hashCode(): Int {
    // hashCode is a cached field where zero means not yet computed, so a message whose hash really
    // is 0 recomputes it on each call.
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + live_mode.hashCode()
      result = result * 37 + live_addr.hashCode()
      result = result * 37 + res_with.hashCode()
      result = result * 37 + res_height.hashCode()
      result = result * 37 + res_fps.hashCode()
      result = result * 37 + bitrate.hashCode()
      hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    result += """live_mode=$live_mode"""
    result += """live_addr=${sanitize(live_addr)}"""
    result += """res_with=$res_with"""
    result += """res_height=$res_height"""
    result += """res_fps=$res_fps"""
    result += """bitrate=$bitrate"""
    return result.joinToString(prefix = "CameraLiveParams{", separator = ", ", postfix = "}")
  }

  /**
   * Any argument left out keeps this message's value, unknown bytes included; redact passes
   * ByteString.EMPTY to drop them.
   */
  fun copy(
    live_mode: CameraLiveMode = this.live_mode,
    live_addr: String = this.live_addr,
    res_with: Int = this.res_with,
    res_height: Int = this.res_height,
    res_fps: Int = this.res_fps,
    bitrate: Int = this.bitrate,
    unknownFields: ByteString = this.unknownFields,
  ): CameraLiveParams = CameraLiveParams(live_mode, live_addr, res_with, res_height, res_fps, bitrate, unknownFields)

  class Builder : Message.Builder<CameraLiveParams, Builder>() {
    @JvmField
    var res_with: Int = 0

    @JvmField
    var res_height: Int = 0

    @JvmField
    var res_fps: Int = 0

    @JvmField
    var bitrate: Int = 0

    @JvmField
    var live_mode: CameraLiveMode = CameraLiveMode.LIVE_NORMAL

    @JvmField
    var live_addr: String = ""

    // A fresh Builder holds the same defaults as the constructor, so build() with nothing set
    // gives an all-default message; buildUnknownFields returns the bytes gathered by
    // addUnknownFields.
    override fun build(): CameraLiveParams = CameraLiveParams(
      live_mode = live_mode,
      live_addr = live_addr,
      res_with = res_with,
      res_height = res_height,
      res_fps = res_fps,
      bitrate = bitrate,
      unknownFields = buildUnknownFields()
    )
  }

  companion object {
    /**
     * Shared codec for this type, also handed to the Message base in the constructor; the type URL
     * and proto file name are passed as metadata.
     */
    @JvmField
    val ADAPTER: ProtoAdapter<CameraLiveParams> = object : ProtoAdapter<CameraLiveParams>(
      FieldEncoding.LENGTH_DELIMITED, 
      CameraLiveParams::class, 
      "type.googleapis.com/insta360.messages.CameraLiveParams", 
      Syntax.PROTO_3, 
      null, 
      "camera_live_info.proto"
    ) {
      // Must skip exactly the fields that both encode methods skip, because this size frames the
      // message when it is nested. Example: res_with = 1920 costs one key byte plus a two-byte
      // varint, 3 bytes; res_fps = 30 costs 2.
      override fun encodedSize(value: CameraLiveParams): Int {
        var size = value.unknownFields.size
        if (value.live_mode != CameraLiveMode.LIVE_NORMAL) size += CameraLiveMode.ADAPTER.encodedSizeWithTag(1, value.live_mode)
        if (value.live_addr != "") size += ProtoAdapter.STRING.encodedSizeWithTag(2, value.live_addr)
        if (value.res_with != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(3, value.res_with)
        if (value.res_height != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(4, value.res_height)
        if (value.res_fps != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(5, value.res_fps)
        if (value.bitrate != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(6, value.bitrate)
        return size
      }

      override fun encode(writer: ProtoWriter, value: CameraLiveParams) {
        if (value.live_mode != CameraLiveMode.LIVE_NORMAL) CameraLiveMode.ADAPTER.encodeWithTag(writer, 1, value.live_mode)
        if (value.live_addr != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.live_addr)
        if (value.res_with != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 3, value.res_with)
        if (value.res_height != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 4, value.res_height)
        if (value.res_fps != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 5, value.res_fps)
        if (value.bitrate != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 6, value.bitrate)
        // Unknown bytes follow the declared fields, in the order they were read.
        writer.writeBytes(value.unknownFields)
      }

      // The reverse writer fills its buffer back to front, so fields go in descending tag order.
      override fun encode(writer: ReverseProtoWriter, value: CameraLiveParams) {
        // Written first here so that, read front to back, they still follow the declared fields as
        // in the forward encode.
        writer.writeBytes(value.unknownFields)
        if (value.bitrate != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 6, value.bitrate)
        if (value.res_fps != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 5, value.res_fps)
        if (value.res_height != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 4, value.res_height)
        if (value.res_with != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 3, value.res_with)
        if (value.live_addr != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.live_addr)
        if (value.live_mode != CameraLiveMode.LIVE_NORMAL) CameraLiveMode.ADAPTER.encodeWithTag(writer, 1, value.live_mode)
      }

      override fun decode(reader: ProtoReader): CameraLiveParams {
        var live_mode = CameraLiveMode.LIVE_NORMAL
        var live_addr = ""
        var res_with = 0
        var res_height = 0
        var res_fps = 0
        var bitrate = 0
        // forEachTag runs the block once per field on the wire and returns the bytes of the fields
        // kept as unknown; a missing field keeps its default above, and a repeated tag overwrites
        // the earlier value.
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            // An enum number CameraLiveMode does not know is kept as a varint unknown field under
            // tag 1 instead of failing, so it survives re-encoding; live_mode keeps its prior
            // value.
            1 -> try { live_mode = CameraLiveMode.ADAPTER.decode(reader) } catch (e: ProtoAdapter.EnumConstantNotFoundException) { reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong()) }
            2 -> live_addr = ProtoAdapter.STRING.decode(reader)
            3 -> res_with = ProtoAdapter.UINT32.decode(reader)
            4 -> res_height = ProtoAdapter.UINT32.decode(reader)
            5 -> res_fps = ProtoAdapter.UINT32.decode(reader)
            6 -> bitrate = ProtoAdapter.UINT32.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return CameraLiveParams(live_mode, live_addr, res_with, res_height, res_fps, bitrate, unknownFields)
      }

      // Keeps all six declared fields and drops only the unknown bytes.
      override fun redact(value: CameraLiveParams): CameraLiveParams = value.copy(unknownFields = ByteString.EMPTY)
    }

    private const val serialVersionUID: Long = 0L
  }
}
