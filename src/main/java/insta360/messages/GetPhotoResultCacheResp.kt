/*
 * Carries a result code, an optional nested TakePictureResponse and a result reason as an
 * immutable proto3 message, encoded and decoded by the ADAPTER in the companion object. The two
 * enum fields default to CAPTURE_COMPLETED and CAPTURE_NORMAL, and those defaults are never
 * written, so a field at its default and an absent field decode the same way. The nested response
 * is written only when it is non-null. Its own ADAPTER handles its size, encoding, decoding and
 * redaction. Builder, newBuilder and copy move the same three values plus unknownFields between
 * instances.
 */
package insta360.messages

import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.WireField
import com.squareup.wire.FieldEncoding
import com.squareup.wire.ProtoReader
import com.squareup.wire.Syntax
import okio.ByteString

/**
 * take_picture_response is the only nullable field; null means the nested message was absent on
 * the wire.
 */
public class GetPhotoResultCacheResp(
  @field:WireField(adapter = "insta360.messages.FCCameraCaptureResult#ADAPTER", jsonName = "resultCode", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 0, tag = 1)
  @JvmField
  public val result_code: FCCameraCaptureResult = FCCameraCaptureResult.CAPTURE_COMPLETED,
  @field:WireField(adapter = "insta360.messages.TakePictureResponse#ADAPTER", jsonName = "takePictureResponse", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 1, tag = 2)
  @JvmField
  public val take_picture_response: TakePictureResponse? = null,
  @field:WireField(adapter = "insta360.messages.FCCameraCaptureResultReason#ADAPTER", jsonName = "resultReason", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 2, tag = 3)
  @JvmField
  public val result_reason: FCCameraCaptureResultReason = FCCameraCaptureResultReason.CAPTURE_NORMAL,
  unknownFields: ByteString = ByteString.EMPTY,
) : com.squareup.wire.Message<GetPhotoResultCacheResp, GetPhotoResultCacheResp.Builder>(ADAPTER,
    unknownFields) {
  /**
   * The builder receives the same TakePictureResponse reference rather than a copy of it.
   */
  public override fun newBuilder(): Builder {
    val builder = Builder()
    builder.resultCode = result_code
    builder.takePictureResponse = take_picture_response
    builder.resultReason = result_reason
    builder.addUnknownFields(unknownFields)
    return builder
  }

  /**
   * The nested response is compared with its own equals, so null equals only null; unknown bytes
   * also count toward equality.
   */
  public override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is GetPhotoResultCacheResp) return false
    if (unknownFields != other.unknownFields) return false
    if (result_code != other.result_code) return false
    if (take_picture_response != other.take_picture_response) return false
    if (result_reason != other.result_reason) return false
    return true
  }

  /**
   * Computed once and cached in the inherited hashCode field, and recomputed while the stored
   * value is 0; a null nested response contributes 0.
   */
  public override fun hashCode(): Int {
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + result_code.hashCode()
      result = result * 37 + (take_picture_response?.hashCode() ?: 0)
      result = result * 37 + result_reason.hashCode()
      hashCode = result
    }
    return result
  }

  /**
   * Omits take_picture_response when it is null, but always prints both enums, even at their
   * defaults.
   */
  public override fun toString(): String {
    val result = mutableListOf<String>()
    result += """result_code=$result_code"""
    if (take_picture_response != null) result += """take_picture_response=$take_picture_response"""
    result += """result_reason=$result_reason"""
    return result.joinToString(prefix = "GetPhotoResultCacheResp{", separator = ", ", postfix = "}")
  }

  /**
   * Arguments left out keep the current values; passing null for take_picture_response removes the
   * nested message.
   */
  public fun copy(
    result_code: FCCameraCaptureResult = this.result_code,
    take_picture_response: TakePictureResponse? = this.take_picture_response,
    result_reason: FCCameraCaptureResultReason = this.result_reason,
    unknownFields: ByteString = this.unknownFields,
  ): GetPhotoResultCacheResp = GetPhotoResultCacheResp(result_code, take_picture_response, result_reason,
      unknownFields)

  /**
   * Starts from the same defaults as the constructor, so build() on a fresh Builder gives a
   * message that encodes to zero bytes.
   */
  public class Builder : com.squareup.wire.Message.Builder<GetPhotoResultCacheResp, Builder>() {
    @JvmField
    public var resultCode: FCCameraCaptureResult = FCCameraCaptureResult.CAPTURE_COMPLETED

    @JvmField
    public var takePictureResponse: TakePictureResponse? = null

    @JvmField
    public var resultReason: FCCameraCaptureResultReason = FCCameraCaptureResultReason.CAPTURE_NORMAL

    override fun build(): GetPhotoResultCacheResp {
      return GetPhotoResultCacheResp(resultCode, takePictureResponse, resultReason, buildUnknownFields())
    }
  }

  public companion object {
    /**
     * The nested message and both enums go through their own adapters; this adapter only decides
     * which tags are written and in what order.
     */
    @JvmField
    public val ADAPTER: ProtoAdapter<GetPhotoResultCacheResp> = object :
        ProtoAdapter<GetPhotoResultCacheResp>(
      FieldEncoding.LENGTH_DELIMITED, 
      GetPhotoResultCacheResp::class, 
      "type.googleapis.com/insta360.messages.GetPhotoResultCacheResp", 
      Syntax.PROTO_3, 
      null, 
      "commands/get_result_cache.proto"
    ) {
      // A field is counted only when it differs from its default or, for the nested message, is
      // non-null; the size for tag 2 includes the nested message's length prefix.
      public override fun encodedSize(`value`: GetPhotoResultCacheResp): Int {
        var size = value.unknownFields.size
        if (value.result_code != FCCameraCaptureResult.CAPTURE_COMPLETED) size +=
            FCCameraCaptureResult.ADAPTER.encodedSizeWithTag(1, value.result_code)
        if (value.take_picture_response != null) size +=
            TakePictureResponse.ADAPTER.encodedSizeWithTag(2, value.take_picture_response)
        if (value.result_reason != FCCameraCaptureResultReason.CAPTURE_NORMAL) size +=
            FCCameraCaptureResultReason.ADAPTER.encodedSizeWithTag(3, value.result_reason)
        return size
      }

      // Tests the same conditions as encodedSize, so the length written ahead of this message when
      // it is nested matches the bytes that follow.
      public override fun encode(writer: ProtoWriter, `value`: GetPhotoResultCacheResp) {
        if (value.result_code != FCCameraCaptureResult.CAPTURE_COMPLETED)
            FCCameraCaptureResult.ADAPTER.encodeWithTag(writer, 1, value.result_code)
        if (value.take_picture_response != null)
            TakePictureResponse.ADAPTER.encodeWithTag(writer, 2, value.take_picture_response)
        if (value.result_reason != FCCameraCaptureResultReason.CAPTURE_NORMAL)
            FCCameraCaptureResultReason.ADAPTER.encodeWithTag(writer, 3, value.result_reason)
        writer.writeBytes(value.unknownFields)
      }

      // The reverse writer takes unknown fields first and the fields from the last tag down.
      public override fun encode(writer: ReverseProtoWriter, `value`: GetPhotoResultCacheResp) {
        writer.writeBytes(value.unknownFields)
        if (value.result_reason != FCCameraCaptureResultReason.CAPTURE_NORMAL)
            FCCameraCaptureResultReason.ADAPTER.encodeWithTag(writer, 3, value.result_reason)
        if (value.take_picture_response != null)
            TakePictureResponse.ADAPTER.encodeWithTag(writer, 2, value.take_picture_response)
        if (value.result_code != FCCameraCaptureResult.CAPTURE_COMPLETED)
            FCCameraCaptureResult.ADAPTER.encodeWithTag(writer, 1, value.result_code)
      }

      // Starts from the defaults, so any tag that is not present leaves its field at
      // CAPTURE_COMPLETED, null or CAPTURE_NORMAL.
      public override fun decode(reader: ProtoReader): GetPhotoResultCacheResp {
        var resultCode: FCCameraCaptureResult = FCCameraCaptureResult.CAPTURE_COMPLETED
        var takePictureResponse: TakePictureResponse? = null
        var resultReason: FCCameraCaptureResultReason = FCCameraCaptureResultReason.CAPTURE_NORMAL
        val unknownFields = reader.beginMessage()
        while (true) {
          val tag = reader.nextTag()
          if (tag == -1) break
          when (tag) {
            // Unrecognised enum values are kept as unknown fields.
            1 -> try {
              resultCode = FCCameraCaptureResult.ADAPTER.decode(reader)
            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              // e.value is the raw number read. Storing it as a VARINT unknown field lets it be
              // re-encoded under tag 1, while result_code stays at its default.
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong()) 
            }
            // A repeated tag 2 replaces the earlier nested message instead of merging with it.
            2 -> takePictureResponse = TakePictureResponse.ADAPTER.decode(reader)
            3 -> try {
              resultReason = FCCameraCaptureResultReason.ADAPTER.decode(reader)
            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong()) 
            }
            else -> reader.readUnknownField(tag)
          }
        }
        return GetPhotoResultCacheResp(
          result_code = resultCode,
          take_picture_response = takePictureResponse,
          result_reason = resultReason,
          unknownFields = reader.endMessageAndGetUnknownFields(unknownFields)
        )
      }

      // Redacts the nested response through its own adapter and drops the unknown bytes; the two
      // enums are kept as they are.
      public override fun redact(`value`: GetPhotoResultCacheResp): GetPhotoResultCacheResp =
          value.copy(
        take_picture_response = value.take_picture_response?.let{ TakePictureResponse.ADAPTER.redact(it) 
            },
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
