/*
 * Holds a proto3 response whose only field is a status enum, and converts it to and from protobuf
 * bytes. The companion ADAPTER does the sizing, encoding, decoding and redaction. Builder and copy
 * make new instances, because every property is a val. SUCCESS is the default and is never written
 * to the wire. Unrecognized fields and unrecognized status numbers are kept in unknownFields, so
 * encoding the message again writes those bytes back out.
 */
package insta360.messages

import com.squareup.wire.FieldEncoding
import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum
import com.squareup.wire.WireField
import com.squareup.wire.EnumAdapter
import okio.ByteString

class UploadFileResp(
  @field:WireField(
          tag = 1,
          adapter = "insta360.messages.UploadFileResp${'$'}Status#ADAPTER",
          label = WireField.Label.OMIT_IDENTITY,
          schemaIndex = 0,
  )
  @JvmField
  val respStatus: Status = Status.SUCCESS,
  unknownFields: ByteString = ByteString.EMPTY
) : Message<UploadFileResp, UploadFileResp.Builder>(ADAPTER, unknownFields) {
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.respStatus = respStatus
    builder.addUnknownFields(unknownFields)
    return builder
  }

  /**
   * Both unknownFields and respStatus must match, so two FAIL responses that carry different
   * preserved bytes are not equal.
   */
  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is UploadFileResp) return false
    if (unknownFields != other.unknownFields) return false
    return respStatus == other.respStatus
  }

  override fun hashCode(): Int {
    // The result is cached in the inherited hashCode field, and 0 means it has not been computed
    // yet. A message whose real hash is 0 is therefore recomputed on every call.
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + respStatus.hashCode()
      hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    result += """respStatus=$respStatus"""
    return result.joinToString(prefix = "UploadFileResp{", separator = ", ", postfix = "}")
  }

  /**
   * unknownFields is carried over unless the caller passes a replacement, so a copy re-encodes the
   * same extra bytes.
   */
  fun copy(respStatus: Status = this.respStatus, unknownFields: ByteString = this.unknownFields):
      UploadFileResp = UploadFileResp(respStatus, unknownFields)

  class Builder : Message.Builder<UploadFileResp, Builder>() {
    @JvmField
    var respStatus: Status = Status.SUCCESS

    fun respStatus(respStatus: Status): Builder {
      this.respStatus = respStatus
      return this
    }

    // buildUnknownFields returns whatever addUnknownFields gathered, for example the bytes that
    // newBuilder copied from an existing message.
    override fun build(): UploadFileResp = UploadFileResp(
      respStatus = respStatus,
      unknownFields = buildUnknownFields()
    )
  }

  enum class Status(
    override val value: Int,
  ) : WireEnum {
    SUCCESS(0),
    FAIL(1),
    ;

    companion object {
      @JvmField
      val ADAPTER: ProtoAdapter<Status> = object : EnumAdapter<Status>(
        Status::class,
        Syntax.PROTO_3,
        Status.SUCCESS
      ) {
        override fun fromValue(`value`: Int): Status? = Status.fromValue(value)
      }

      @JvmStatic
      fun fromValue(`value`: Int): Status? = when (value) {
        0 -> SUCCESS
        1 -> FAIL
        else -> null
      }
    }
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<UploadFileResp> = object : ProtoAdapter<UploadFileResp>(
      FieldEncoding.LENGTH_DELIMITED,
      UploadFileResp::class,
      "type.googleapis.com/insta360.messages.UploadFileResp",
      Syntax.PROTO_3,
      null,
      "commands/upload_file.proto"
    ) {
      override fun encodedSize(`value`: UploadFileResp): Int {
        var size = value.unknownFields.size
        // Under proto3, SUCCESS (0) costs nothing. FAIL costs 2 bytes: a one-byte key for tag 1 as
        // a varint plus the one-byte value 1.
        if (value.respStatus != UploadFileResp.Status.SUCCESS)
            size += UploadFileResp.Status.ADAPTER.encodedSizeWithTag(1, value.respStatus)
        return size
      }

      override fun encode(writer: ProtoWriter, `value`: UploadFileResp) {
        if (value.respStatus != UploadFileResp.Status.SUCCESS)
            UploadFileResp.Status.ADAPTER.encodeWithTag(writer, 1, value.respStatus)
        writer.writeBytes(value.unknownFields)
      }

      // A reverse writer emits bytes back to front, so the unknown fields are written first here
      // and still land after field 1, as in the forward encode.
      override fun encode(writer: ReverseProtoWriter, `value`: UploadFileResp) {
        writer.writeBytes(value.unknownFields)
        if (value.respStatus != UploadFileResp.Status.SUCCESS)
            UploadFileResp.Status.ADAPTER.encodeWithTag(writer, 1, value.respStatus)
      }

      override fun decode(reader: ProtoReader): UploadFileResp {
        // If tag 1 never appears, the result keeps SUCCESS.
        var respStatus: UploadFileResp.Status = UploadFileResp.Status.SUCCESS
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> try {
              respStatus = UploadFileResp.Status.ADAPTER.decode(reader)
            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              // An unknown number, say 5, is kept as a varint under tag 1, and respStatus keeps
              // its prior value (SUCCESS, or a status read from an earlier tag 1).
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            else -> reader.readUnknownField(tag)
          }
        }
        return UploadFileResp(
          respStatus = respStatus,
          unknownFields = unknownFields
        )
      }

      // Only the unknown fields are dropped; respStatus is kept.
      override fun redact(`value`: UploadFileResp): UploadFileResp = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    /**
     * Runs the block on a fresh Builder, so fields the block does not set stay at SUCCESS and
     * empty unknown fields.
     */
    inline fun build(block: Builder.() -> Unit) = Builder().apply(block).build()
  }
}
