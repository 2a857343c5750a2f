/*
 * Defines a protobuf message with no declared fields, along with a Builder and a ProtoAdapter. Its
 * only state is the unknown-field bytes. Decoding stores every tag it reads there, and encoding
 * writes those bytes back verbatim. Equality and hashing depend on those bytes alone, so two
 * instances are equal exactly when their preserved bytes match.
 */
package insta360.messages

import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.FieldEncoding
import com.squareup.wire.ProtoReader
import com.squareup.wire.Syntax.PROTO_3
import okio.ByteString

class GetPhotoAlbumNum(
  unknownFields: ByteString = ByteString.EMPTY
) : Message<GetPhotoAlbumNum, GetPhotoAlbumNum.Builder>(ADAPTER, unknownFields) {
  override fun newBuilder(): Builder = Builder().also { builder ->
    builder.addUnknownFields(unknownFields)
  }

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is GetPhotoAlbumNum) return false
    if (unknownFields != other.unknownFields) return false
    return true
  }

  /**
   * Computed directly from the unknown bytes on each call, without the super.hashCode cache used
   * by the messages that have fields.
   */
  override fun hashCode(): Int = unknownFields.hashCode()

  override fun toString(): String {
    val result = mutableListOf<String>()
    // The list is never filled, so this always prints GetPhotoAlbumNum{}, even when unknown fields
    // are present.
    return result.joinToString(prefix = "GetPhotoAlbumNum{", separator = ", ", postfix = "}")
  }

  fun copy(unknownFields: ByteString = this.unknownFields): GetPhotoAlbumNum =
    GetPhotoAlbumNum(unknownFields)

  class Builder : Message.Builder<GetPhotoAlbumNum, Builder>() {
    override fun build(): GetPhotoAlbumNum = GetPhotoAlbumNum(
      unknownFields = buildUnknownFields()
    )
  }

  companion object {
    /**
     * The type URL and the proto file path identify the schema. LENGTH_DELIMITED is how this
     * message is framed when it is nested inside another.
     */
    @JvmField
    val ADAPTER: ProtoAdapter<GetPhotoAlbumNum> = object : ProtoAdapter<GetPhotoAlbumNum>(
      FieldEncoding.LENGTH_DELIMITED,
      GetPhotoAlbumNum::class,
      "type.googleapis.com/insta360.messages.GetPhotoAlbumNum",
      PROTO_3,
      null,
      "commands/get_photo_album_num.proto"
    ) {
      override fun encodedSize(`value`: GetPhotoAlbumNum): Int {
        // With no unknown fields, the message encodes to zero bytes.
        var size = value.unknownFields.size
        return size
      }

      override fun encode(writer: ProtoWriter, `value`: GetPhotoAlbumNum) {
        writer.writeBytes(value.unknownFields)
      }

      override fun encode(writer: ReverseProtoWriter, `value`: GetPhotoAlbumNum) {
        writer.writeBytes(value.unknownFields)
      }

      override fun decode(reader: ProtoReader): GetPhotoAlbumNum {
        // Every tag counts as unknown here, so each one is read and stored. Fields from a newer
        // sender therefore survive a decode and re-encode.
        val unknownFields = reader.forEachTag(reader::readUnknownField)
        return GetPhotoAlbumNum(
          unknownFields = unknownFields
        )
      }

      // Clearing the unknown fields removes all the data, so the result equals a default
      // GetPhotoAlbumNum().
      override fun redact(`value`: GetPhotoAlbumNum): GetPhotoAlbumNum = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
