/*
 * Models a proto3 reply that carries a camera recording outcome: a result code, an optional nested
 * stop-capture response, a result reason and any unknown fields from the wire. Instances come from
 * the constructor, from copy or from Builder.build, and newBuilder turns an instance back into a
 * Builder. ADAPTER converts between instances and bytes. When writing, it leaves out any field
 * that equals its default, and when reading it restores those defaults, so omitted fields come
 * back with the same values. equals, hashCode and toString all cover the same three fields
 * together with unknownFields.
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
 * Each default here must match the value the adapter skips when encoding and seeds when decoding,
 * and the Builder default as well; if one is changed without the others, a field at its default
 * would vanish or reappear across a round trip.
 */
class GetRecResultCacheResp(
  @WireField(
      tag = 1,
      adapter = "insta360.messages.FCCameraRecordResult#ADAPTER",
      label = WireField.Label.OMIT_IDENTITY,
      jsonName = "resultCode",
      schemaIndex = 0)
  @JvmField
  var result_code: FCCameraRecordResult = FCCameraRecordResult.RECORD_COMPLETED,
  @WireField(
      tag = 2,
      adapter =
          "insta360.messages.StopCaptureResp#ADAPTER",
      label = WireField.Label.OMIT_IDENTITY,
      jsonName = "stopCaptureResp",
      schemaIndex = 1)
  @JvmField
  var stop_capture_resp: StopCaptureResp? = null,
  @WireField(
      tag = 3,
      adapter = "insta360.messages.FCCameraRecordResultReason#ADAPTER",
      label = WireField.Label.OMIT_IDENTITY,
      jsonName = "resultReason",
      schemaIndex = 2)
  @JvmField
  var result_reason: FCCameraRecordResultReason = FCCameraRecordResultReason.RECORD_NORMAL,
  unknownFields: ByteString = ByteString.EMPTY) :
  Message<GetRecResultCacheResp, GetRecResultCacheResp.Builder>(ADAPTER, unknownFields) {
  /**
   * Copies all three fields and the retained unknown bytes into a fresh Builder, so calling
   * build() on an unchanged builder yields an equal message.
   */
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.resultCode = result_code
    builder.stopCaptureResp = stop_capture_resp
    builder.resultReason = result_reason
    builder.addUnknownFields(unknownFields)
    return builder
  }

  /**
   * unknownFields take part in equality, so two replies with identical known fields but different
   * retained unknown bytes are unequal.
   */
  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is GetRecResultCacheResp) return false
    if (unknownFields != other.unknownFields) return false
    if (result_code != other.result_code) return false
    if (stop_capture_resp != other.stop_capture_resp) return false
    if (result_reason != other.result_reason) return false
    return true
  }

  override fun hashCode(): Int {
    // The fields are mutable, so the hash is recomputed on every call.
    var result = 0
    // The hash starts from unknownFields and folds in each field as result*37 plus that field's
    // hash, with a null stop_capture_resp counting as 0; with unknown hash u, code hash c and
    // reason hash r and no nested response, it is ((u*37+c)*37+0)*37+r.
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + result_code.hashCode()
      result = result * 37 + (stop_capture_resp?.hashCode() ?: 0)
      result = result * 37 + result_reason.hashCode()
      super.hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    result += "result_code=$result_code"
    // Only the nullable nested response is left out when absent; both enums always print, even at
    // their defaults.
    if (stop_capture_resp != null) result += "stop_capture_resp=$stop_capture_resp"
    result += "result_reason=$result_reason"
    return result.joinToString(prefix = "GetRecResultCacheResp{", separator = ", ", postfix = "}")
  }

  /**
   * Any argument left out keeps this instance's value; redact relies on this to replace only the
   * nested response and the unknown bytes.
   */
  fun copy(
    result_code: FCCameraRecordResult = this.result_code,
    stop_capture_resp: StopCaptureResp? = this.stop_capture_resp,
    result_reason: FCCameraRecordResultReason = this.result_reason,
    unknownFields: ByteString = this.unknownFields
  ): GetRecResultCacheResp = GetRecResultCacheResp(result_code, stop_capture_resp, result_reason, unknownFields)

  class Builder : Message.Builder<GetRecResultCacheResp, Builder>() {
    @JvmField
    var resultCode: FCCameraRecordResult = FCCameraRecordResult.RECORD_COMPLETED

    @JvmField
    var stopCaptureResp: StopCaptureResp? = null

    @JvmField
    var resultReason: FCCameraRecordResultReason = FCCameraRecordResultReason.RECORD_NORMAL

    override fun build(): GetRecResultCacheResp {
      return GetRecResultCacheResp(resultCode, stopCaptureResp, resultReason,buildUnknownFields())
    }
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<GetRecResultCacheResp> = object : ProtoAdapter<GetRecResultCacheResp>(
      FieldEncoding.LENGTH_DELIMITED,
      GetRecResultCacheResp::class,
      "type.googleapis.com/insta360.messages.GetRecResultCacheResp",
      Syntax.PROTO_3,
      null,
      "commands/get_result_cache.proto"
    ) {
      // Must count exactly the fields that both encode overloads write, or a length prefix
      // computed from it would be wrong; it starts from the raw unknown bytes and adds tag plus
      // value for each non-default field.
      override fun encodedSize(value: GetRecResultCacheResp): Int {
        var size = value.unknownFields.size
        if (value.result_code != FCCameraRecordResult.RECORD_COMPLETED) size += FCCameraRecordResult.ADAPTER.encodedSizeWithTag(1, value.result_code)
        if (value.stop_capture_resp != null) size += StopCaptureResp.ADAPTER.encodedSizeWithTag(2, value.stop_capture_resp)
        if (value.result_reason != FCCameraRecordResultReason.RECORD_NORMAL) size += FCCameraRecordResultReason.ADAPTER.encodedSizeWithTag(3, value.result_reason)

        return size
      }

      // The reverse writer fills from the end, so fields go in descending tag order.
      override fun encode(writer: ReverseProtoWriter, value: GetRecResultCacheResp) {
        // Written first here so that the unknown bytes end up after every known field, the same
        // layout the forward encoder below produces.
        writer.writeBytes(value.unknownFields)
        if (value.result_reason != FCCameraRecordResultReason.RECORD_NORMAL) FCCameraRecordResultReason.ADAPTER.encodeWithTag(writer, 3, value.result_reason)
        if (value.stop_capture_resp != null) StopCaptureResp.ADAPTER.encodeWithTag(writer, 2, value.stop_capture_resp)
        if (value.result_code != FCCameraRecordResult.RECORD_COMPLETED) FCCameraRecordResult.ADAPTER.encodeWithTag(writer, 1, value.result_code)
      }

      // Forward writer: fields go out in ascending tag order, and the unknown bytes are appended
      // last.
      override fun encode(writer: ProtoWriter, value: GetRecResultCacheResp) {
        if (value.result_code != FCCameraRecordResult.RECORD_COMPLETED) FCCameraRecordResult.ADAPTER.encodeWithTag(writer, 1, value.result_code)
        if (value.stop_capture_resp != null) StopCaptureResp.ADAPTER.encodeWithTag(writer, 2, value.stop_capture_resp)
        if (value.result_reason != FCCameraRecordResultReason.RECORD_NORMAL) FCCameraRecordResultReason.ADAPTER.encodeWithTag(writer, 3, value.result_reason)
        writer.writeBytes(value.unknownFields)
      }

      override fun decode(reader: ProtoReader): GetRecResultCacheResp {
        var result_code: FCCameraRecordResult = FCCameraRecordResult.RECORD_COMPLETED
        var stop_capture_resp: StopCaptureResp? = null
        var result_reason: FCCameraRecordResultReason = FCCameraRecordResultReason.RECORD_NORMAL
        // beginMessage must come before the loop, and its token must be passed to
        // endMessageAndGetUnknownFields after it; the locals start at the defaults, so a field
        // missing from the bytes keeps its default.
        val unknownFields = reader.beginMessage()
        while (true) {
          // nextTag returns -1 once this message's bytes are used up, which ends the loop.
          val tag = reader.nextTag()
          when (tag) {
            -1 -> break
            // Unrecognised enum values are kept as unknown fields.
            1 -> try {
              result_code = FCCameraRecordResult.ADAPTER.decode(reader)
            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            // A repeated tag 2 replaces any earlier nested response instead of merging with it.
            2 -> stop_capture_resp = StopCaptureResp.ADAPTER.decode(reader)
            3 -> try{
              result_reason = FCCameraRecordResultReason.ADAPTER.decode(reader)
            }catch (e: ProtoAdapter.EnumConstantNotFoundException)
            {
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            else -> reader.readUnknownField(tag)
          }
        }
        return GetRecResultCacheResp(
          result_code = result_code,
          stop_capture_resp = stop_capture_resp,
          result_reason = result_reason,
          unknownFields = reader.endMessageAndGetUnknownFields(unknownFields)
        )
      }

      // Clears the unknown bytes and redacts the nested response through its own adapter, leaving
      // a null one null; both enums are kept unchanged.
      override fun redact(value: GetRecResultCacheResp): GetRecResultCacheResp = value.copy(
        stop_capture_resp = value.stop_capture_resp?.let(StopCaptureResp.ADAPTER::redact),
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
