/*
 * Pairs a numeric error_code with an optional nested CameraLiveInfo in an immutable proto3
 * message, encoded and decoded by the companion ADAPTER. The nested message is written and read
 * through CameraLiveInfo.ADAPTER, so its layout belongs to that type. Builders and copy make
 * changed instances, and unknown tags are carried in unknownFields from decode back out to encode.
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
 * live_info is nullable rather than defaulted, and it is omitted only when null. error_code 0 is
 * omitted on the wire, and a UINT32 above Int.MAX_VALUE reads back negative.
 */
class CameraLiveResult(
  @field:WireField(
    tag = 1,
    adapter = "com.squareup.wire.ProtoAdapter#UINT32",
    jsonName = "errorCode",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 0,
  )
  @JvmField
  val error_code: Int = 0,
  @field:WireField(
    tag = 2,
    adapter = "insta360.messages.CameraLiveInfo#ADAPTER",
    jsonName = "liveInfo",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 1,
  )
  @JvmField
  val live_info: CameraLiveInfo? = null,
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<CameraLiveResult, CameraLiveResult.Builder>(ADAPTER, unknownFields) {
  /**
   * The nested live_info is shared with the builder, not copied.
   */
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.error_code = error_code
    builder.live_info = live_info
    builder.addUnknownFields(unknownFields)
    return builder
  }

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is CameraLiveResult) return false
    if (unknownFields != other.unknownFields) return false
    if (error_code != other.error_code) return false
    if (live_info != other.live_info) return false
    return true
  }

  override fun hashCode(): Int {
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + error_code.hashCode()
      // A null live_info adds 0 to the hash.
      result = result * 37 + (live_info?.hashCode() ?: 0)
      hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    result += """error_code=$error_code"""
    // error_code always prints, even at 0, but live_info appears only when present.
    if (live_info != null) result += """live_info=$live_info"""
    return result.joinToString(prefix = "CameraLiveResult{", separator = ", ", postfix = "}")
  }

  fun copy(
    error_code: Int = this.error_code,
    live_info: CameraLiveInfo? = this.live_info,
    unknownFields: ByteString = this.unknownFields,
  ): CameraLiveResult = CameraLiveResult(error_code, live_info, unknownFields)

  class Builder : Message.Builder<CameraLiveResult, Builder>() {
    @JvmField
    var error_code: Int = 0

    @JvmField
    var live_info: CameraLiveInfo? = null

    // With nothing set, build() gives error_code 0 and no live_info.
    override fun build(): CameraLiveResult = CameraLiveResult(
      error_code = error_code,
      live_info = live_info,
      unknownFields = buildUnknownFields()
    )
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<CameraLiveResult> = object : ProtoAdapter<CameraLiveResult>(
      FieldEncoding.LENGTH_DELIMITED, 
      CameraLiveResult::class, 
      "type.googleapis.com/insta360.messages.CameraLiveResult", 
      Syntax.PROTO_3, 
      null, 
      "camera_live_result.proto"
    ) {
      override fun encodedSize(value: CameraLiveResult): Int {
        var size = value.unknownFields.size
        if (value.error_code != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(1, value.error_code)
        // The nested size includes its key and length prefix, so both encode methods must write
        // live_info under the same null check.
        if (value.live_info != null) size += CameraLiveInfo.ADAPTER.encodedSizeWithTag(2, value.live_info)
        return size
      }

      override fun encode(writer: ProtoWriter, value: CameraLiveResult) {
        if (value.error_code != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 1, value.error_code)
        if (value.live_info != null) CameraLiveInfo.ADAPTER.encodeWithTag(writer, 2, value.live_info)
        writer.writeBytes(value.unknownFields)
      }

      // The reverse writer fills its buffer back to front, so fields go in descending tag order.
      override fun encode(writer: ReverseProtoWriter, value: CameraLiveResult) {
        writer.writeBytes(value.unknownFields)
        if (value.live_info != null) CameraLiveInfo.ADAPTER.encodeWithTag(writer, 2, value.live_info)
        if (value.error_code != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 1, value.error_code)
      }

      override fun decode(reader: ProtoReader): CameraLiveResult {
        var error_code = 0
        var live_info: CameraLiveInfo? = null
        // A repeated tag 2 replaces the earlier live_info with the last one read; other tags go to
        // unknownFields.
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> error_code = ProtoAdapter.UINT32.decode(reader)
            2 -> live_info = CameraLiveInfo.ADAPTER.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return CameraLiveResult(error_code, live_info, unknownFields)
      }

      // Unlike the field-keeping redact of CameraLiveParams, this one also redacts the nested
      // live_info through CameraLiveInfo's own adapter, while error_code stays as it is.
      override fun redact(value: CameraLiveResult): CameraLiveResult = value.copy(live_info = value.live_info?.let(CameraLiveInfo.ADAPTER::redact), unknownFields = ByteString.EMPTY)
    }

    private const val serialVersionUID: Long = 0L
  }
}
