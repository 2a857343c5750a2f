/*
 * Models a reply holding two optional BTTestInfo results, upload under tag 1 and download under
 * tag 2, and moves it to and from protobuf bytes through the Wire ProtoAdapter in the companion
 * object. decode reads tags until the end marker and keeps unrecognized ones as raw bytes, and
 * both encoders write the set fields and those bytes back out. newBuilder, copy and Builder.build
 * all pass the unknown bytes along with the two fields, so no path loses them. Equality and the
 * cached hash cover both fields and those bytes.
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
 * Both fields default to null and unknownFields to empty, so GetCurrentBTTestResultResp() encodes
 * to zero bytes.
 */
class GetCurrentBTTestResultResp(
    upload: BTTestInfo? = null,
    download: BTTestInfo? = null,
    unknownFields: ByteString = ByteString.EMPTY
) : Message<GetCurrentBTTestResultResp, GetCurrentBTTestResultResp.Builder>(ADAPTER, unknownFields) {
  /**
   * With OMIT_IDENTITY a null upload is simply absent from the encoding; the adapter string names
   * the BTTestInfo adapter used for this field.
   */
  @WireField(
      tag = 1,
      adapter = "insta360.messages.BTTestInfo#ADAPTER",
      label = WireField.Label.OMIT_IDENTITY,
      schemaIndex = 0
  )
  @JvmField
  val upload: BTTestInfo? = upload

  @WireField(
      tag = 2,
      adapter = "insta360.messages.BTTestInfo#ADAPTER",
      label = WireField.Label.OMIT_IDENTITY,
      schemaIndex = 1
  )
  @JvmField
  val download: BTTestInfo? = download

  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.upload = upload
    builder.download = download
    builder.addUnknownFields(unknownFields)
    return builder
  }

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is GetCurrentBTTestResultResp) return false
    // Unknown bytes count toward equality, so two replies with the same fields but different
    // unrecognized tags are not equal.
    if (unknownFields != other.unknownFields) return false
    if (upload != other.upload) return false
    if (download != other.download) return false
    return true
  }

  override fun hashCode(): Int {
    // Cached in the inherited hashCode field; 0 means not yet computed.
    var result = hashCode
    if (result != 0) return result
    result = unknownFields.hashCode()
    // Each step multiplies by 37 and adds a field hash, 0 for null; a final result of 0 is stored
    // but still recomputed on every call.
    result = result * 37 + (upload?.hashCode() ?: 0)
    result = result * 37 + (download?.hashCode() ?: 0)
    hashCode = result
    return result
  }

  override fun toString(): String {
    val arrayList = ArrayList<String>()
    // Null fields are skipped, so a reply with neither field set prints as
    // GetCurrentBTTestResultResp{}.
    if (upload != null) arrayList += "upload=$upload"
    if (download != null) arrayList += "download=$download"
    return arrayList.joinToString(", ", "GetCurrentBTTestResultResp{", "}")
  }

  /**
   * Parameters default to this instance's values, so copy(download = null) keeps upload and the
   * unknown bytes.
   */
  fun copy(
      upload: BTTestInfo? = this.upload,
      download: BTTestInfo? = this.download,
      unknownFields: ByteString = this.unknownFields
  ): GetCurrentBTTestResultResp = GetCurrentBTTestResultResp(upload, download, unknownFields)

  class Builder : Message.Builder<GetCurrentBTTestResultResp, Builder>() {
    @JvmField
    var upload: BTTestInfo? = null

    @JvmField
    var download: BTTestInfo? = null

    override fun build(): GetCurrentBTTestResultResp {
      return GetCurrentBTTestResultResp(upload, download, buildUnknownFields())
    }
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<GetCurrentBTTestResultResp> = object :
        ProtoAdapter<GetCurrentBTTestResultResp>(
            FieldEncoding.LENGTH_DELIMITED,
            GetCurrentBTTestResultResp::class,
            "type.googleapis.com/insta360.messages.GetCurrentBTTestResultResp",
            Syntax.PROTO_3,
            null,
            "commands/get_bt_result.proto"
        ) {
      // Counts the unknown bytes plus each set field with its tag and length prefix; with nothing
      // set and no unknown bytes the size is 0.
      override fun encodedSize(value: GetCurrentBTTestResultResp): Int {
        var size = value.unknownFields.size
        if (value.upload != null) size += BTTestInfo.ADAPTER.encodedSizeWithTag(1, value.upload)
        if (value.download != null) size += BTTestInfo.ADAPTER.encodedSizeWithTag(2, value.download)
        return size
      }

      // The reverse writer gets unknown fields first, then the fields from last to first.
      override fun encode(writer: ReverseProtoWriter, value: GetCurrentBTTestResultResp) {
        writer.writeBytes(value.unknownFields)
        if (value.download != null) BTTestInfo.ADAPTER.encodeWithTag(writer, 2, value.download)
        if (value.upload != null) BTTestInfo.ADAPTER.encodeWithTag(writer, 1, value.upload)
      }

      // Fields go out in tag order, 1 then 2, and the saved unknown bytes are appended after them.
      override fun encode(writer: ProtoWriter, value: GetCurrentBTTestResultResp) {
        if (value.upload != null) BTTestInfo.ADAPTER.encodeWithTag(writer, 1, value.upload)
        if (value.download != null) BTTestInfo.ADAPTER.encodeWithTag(writer, 2, value.download)
        writer.writeBytes(value.unknownFields)
      }

      override fun decode(reader: ProtoReader): GetCurrentBTTestResultResp {
        val token = reader.beginMessage()
        var upload: BTTestInfo? = null
        var download: BTTestInfo? = null
        while (true) {
          val tag = reader.nextTag()

          when (tag) {
            -1 -> {
              return GetCurrentBTTestResultResp(upload, download, reader.endMessageAndGetUnknownFields(token))
            }
            // If tag 1 appears twice, the later value replaces the earlier one.
            1 -> upload = BTTestInfo.ADAPTER.decode(reader)
            2 -> download = BTTestInfo.ADAPTER.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
      }

      // Nested results go through BTTestInfo's own redact and unknown bytes are dropped; the input
      // is left as it was, since copy builds a new object.
      override fun redact(value: GetCurrentBTTestResultResp): GetCurrentBTTestResultResp =
          value.copy(
              upload = value.upload?.let(BTTestInfo.ADAPTER::redact),
              download = value.download?.let(BTTestInfo.ADAPTER::redact),
              unknownFields = ByteString.EMPTY
          )
    }

    private const val serialVersionUID: Long = 0L
  }
}
