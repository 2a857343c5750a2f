/*
 * Carries the result of a file-deletion command as two repeated proto3 fields, the URIs that
 * failed and DeleteError codes, plus any bytes the decoder did not recognize. The companion
 * ADAPTER sizes, writes and reads the message. Instances are immutable, and the Builder or copy
 * produce changed versions. Unknown bytes travel with the message through decode, equality,
 * hashing and re-encoding, so tags this schema lacks survive a round trip.
 */
package insta360.messages

import com.squareup.wire.EnumAdapter
import com.squareup.wire.FieldEncoding
import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum
import com.squareup.wire.WireField
import com.squareup.wire.internal.checkElementsNotNull
import com.squareup.wire.internal.immutableCopyOf
import com.squareup.wire.internal.sanitize
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic
import okio.ByteString

class DeleteFilesResp(
  fail_uri: List<String> = emptyList(),
  error: List<DeleteError> = emptyList(),
  unknownFields: ByteString = ByteString.EMPTY
) : Message<DeleteFilesResp, DeleteFilesResp.Builder>(ADAPTER, unknownFields) {
  @field:WireField(
    tag = 1,
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    label = WireField.Label.REPEATED,
    jsonName = "failUri",
    schemaIndex = 0
  )
  /**
   * Stores a read-only copy, so later changes to the list passed in do not show through this
   * message.
   */
  val fail_uri: List<String> = immutableCopyOf("fail_uri", fail_uri)

  @field:WireField(
    tag = 2,
    adapter = "insta360.messages.DeleteFilesResp${'$'}DeleteError#ADAPTER",
    label = WireField.Label.REPEATED,
    schemaIndex = 1
  )
  val error: List<DeleteError> = immutableCopyOf("error", error)

  /**
   * The builder starts from these same lists and the stored unknown bytes, so build() without
   * changes yields an equal message.
   */
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.fail_uri = fail_uri
    builder.error = error
    builder.addUnknownFields(unknownFields)
    return builder
  }

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is DeleteFilesResp) return false
    if (unknownFields != other.unknownFields) return false
    if (fail_uri != other.fail_uri) return false
    if (error != other.error) return false
    return true
  }

  /**
   * Caches the value in the base class field, where zero means not yet computed, so a message
   * whose hash happens to come out as zero recomputes it on every call.
   */
  override fun hashCode(): Int {
    var result = super.hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + fail_uri.hashCode()
      result = result * 37 + error.hashCode()
      super.hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    // Empty lists are left out, so a message with no failures prints as DeleteFilesResp{}.
    if (fail_uri.isNotEmpty()) result += """fail_uri=${sanitize(fail_uri)}"""
    if (error.isNotEmpty()) result += """error=$error"""
    return result.joinToString(prefix = "DeleteFilesResp{", separator = ", ", postfix = "}")
  }

  fun copy(
    fail_uri: List<String> = this.fail_uri,
    error: List<DeleteError> = this.error,
    unknownFields: ByteString = this.unknownFields
  ): DeleteFilesResp = DeleteFilesResp(fail_uri, error, unknownFields)

  class Builder : Message.Builder<DeleteFilesResp, Builder>() {
    @JvmField
    var fail_uri: List<String> = emptyList()

    @JvmField
    var error: List<DeleteError> = emptyList()

    fun fail_uri(fail_uri: List<String>): Builder {
      // Throws on a null element, which Kotlin's type cannot exclude for lists passed from Java.
      checkElementsNotNull(fail_uri)
      this.fail_uri = fail_uri
      return this
    }

    fun error(error: List<DeleteError>): Builder {
      checkElementsNotNull(error)
      this.error = error
      return this
    }

    override fun build(): DeleteFilesResp = DeleteFilesResp(
      fail_uri = fail_uri,
      error = error,
      unknownFields = buildUnknownFields()
    )
  }

  /**
   * Reasons a deletion failed, numbered as on the wire; 0 is also the value the adapter falls back
   * to as the proto3 default.
   */
  enum class DeleteError(
    override val value: Int
  ) : WireEnum {
    UNKNOW(0),

    FILE_PALYING(1);

    companion object {
      @JvmField
      val ADAPTER: ProtoAdapter<DeleteError> = object : EnumAdapter<DeleteError>(
        DeleteError::class,
        Syntax.PROTO_3,
        UNKNOW
      ) {
        override fun fromValue(value: Int): DeleteError? = DeleteError.fromValue(value)
      }

      @JvmStatic
      fun fromValue(value: Int): DeleteError? = when (value) {
        0 -> UNKNOW
        1 -> FILE_PALYING
        else -> null
      }
    }
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<DeleteFilesResp> = object : ProtoAdapter<DeleteFilesResp>(
      FieldEncoding.LENGTH_DELIMITED, 
      DeleteFilesResp::class, 
      "type.googleapis.com/insta360.messages.DeleteFilesResp", 
      Syntax.PROTO_3, 
      null, 
      "commands/delete_files.proto"
    ) {
      override fun encodedSize(value: DeleteFilesResp): Int {
        var size = value.unknownFields.size
        // Each string costs its tag, length prefix and bytes, and each code costs its tag and
        // varint: fail_uri ["a"] with error [FILE_PALYING] adds 3 + 2 = 5 bytes to the
        // unknown-field size.
        size += ProtoAdapter.STRING.asRepeated().encodedSizeWithTag(1, value.fail_uri)
        size += DeleteError.ADAPTER.asRepeated().encodedSizeWithTag(2, value.error)
        return size
      }

      override fun encode(writer: ProtoWriter, value: DeleteFilesResp) {
        ProtoAdapter.STRING.asRepeated().encodeWithTag(writer, 1, value.fail_uri)
        DeleteError.ADAPTER.asRepeated().encodeWithTag(writer, 2, value.error)
        writer.writeBytes(value.unknownFields)
      }

      // The reverse writer builds output from the end backward, so fields are written in opposite
      // order to give the same byte layout as the forward encode.
      override fun encode(writer: ReverseProtoWriter, value: DeleteFilesResp) {
        writer.writeBytes(value.unknownFields)
        DeleteError.ADAPTER.asRepeated().encodeWithTag(writer, 2, value.error)
        ProtoAdapter.STRING.asRepeated().encodeWithTag(writer, 1, value.fail_uri)
      }

      override fun decode(reader: ProtoReader): DeleteFilesResp {
        val fail_uri = mutableListOf<String>()
        val error = mutableListOf<DeleteError>()
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> fail_uri.add(ProtoAdapter.STRING.decode(reader))
            // A code missing from DeleteError, such as 5, is kept as a varint in unknownFields
            // instead of the error list, so re-encoding still emits it.
            2 -> try {
              DeleteError.ADAPTER.tryDecode(reader, error)
            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            else -> reader.readUnknownField(tag)
          }
        }
        return DeleteFilesResp(
          fail_uri = fail_uri,
          error = error,
          unknownFields = unknownFields
        )
      }

      // Only the unknown bytes are dropped; URIs and error codes remain in the redacted copy.
      override fun redact(value: DeleteFilesResp): DeleteFilesResp = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    @JvmSynthetic
    inline fun build(body: Builder.() -> Unit): DeleteFilesResp = Builder().apply(body).build()
  }
}
