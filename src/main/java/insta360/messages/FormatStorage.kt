/*
 * Holds one CardLocation value as a proto3 message, with ADAPTER converting it to and from bytes.
 * STOR_CL_CAMERA acts as the field's default: the constructor and Builder start with it, the
 * encoders never write it, and decode returns it when tag 1 is absent. Unrecognised data,
 * including enum numbers this build does not define, is kept in unknownFields and written back on
 * encode.
 */
package insta360.messages

import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.WireField
import com.squareup.wire.FieldEncoding
import com.squareup.wire.ProtoReader
import com.squareup.wire.Syntax.PROTO_3
import okio.ByteString

class FormatStorage(
  @WireField(
    tag = 1,
    adapter = "insta360.messages.CardLocation#ADAPTER",
    schemaIndex = 0,
    label = WireField.Label.OMIT_IDENTITY
  )
  @JvmField
  val location: CardLocation = CardLocation.STOR_CL_CAMERA,
  unknownFields: ByteString = ByteString.EMPTY
) : Message<FormatStorage, FormatStorage.Builder>(ADAPTER, unknownFields) {
  /**
   * Copies location and the retained unknown bytes, so an unchanged builder rebuilds an equal
   * message.
   */
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.location = location
    builder.addUnknownFields(unknownFields)
    return builder
  }

  /**
   * Retained unknown bytes count toward equality as well as location.
   */
  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is FormatStorage) return false
    if (unknownFields != other.unknownFields) return false
    if (location != other.location) return false
    return true
  }

  /**
   * The cached value 0 means not yet computed, so a hash that is 0 is recomputed on every call.
   */
  override fun hashCode(): Int {
    var result = super.hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + location.hashCode()
      super.hashCode = result
    }
    return result
  }

  /**
   * location is printed even at its default, for example FormatStorage{location=STOR_CL_CAMERA}.
   */
  override fun toString(): String {
    val result = mutableListOf<String>()
    result += """location=$location"""
    return result.joinToString(prefix = "FormatStorage{", separator = ", ", postfix = "}")
  }

  fun copy(location: CardLocation = this.location, unknownFields: ByteString = this.unknownFields): FormatStorage =
      FormatStorage(location, unknownFields)

  class Builder : Message.Builder<FormatStorage, Builder>() {
    @JvmField
    var location: CardLocation = CardLocation.STOR_CL_CAMERA

    override fun build(): FormatStorage = FormatStorage(
      location = location,
      unknownFields = buildUnknownFields()
    )
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<FormatStorage> = object : ProtoAdapter<FormatStorage>(
      FieldEncoding.LENGTH_DELIMITED,
      FormatStorage::class,
      "type.googleapis.com/insta360.messages.FormatStorage",
      PROTO_3,
      null,
      "commands/format_storage.proto"
    ) {
      // An explicit STOR_CL_CAMERA costs 0 bytes, so a message holding only that value encodes as
      // empty and cannot be told apart from one where location was never set.
      override fun encodedSize(`value`: FormatStorage): Int {
        var size = value.unknownFields.size
        if (value.location != CardLocation.STOR_CL_CAMERA) size += CardLocation.ADAPTER.encodedSizeWithTag(1,
            value.location)
        return size
      }

      // Uses the same default check as encodedSize, so the bytes written match the computed size.
      override fun encode(writer: ProtoWriter, `value`: FormatStorage) {
        if (value.location != CardLocation.STOR_CL_CAMERA) CardLocation.ADAPTER.encodeWithTag(writer, 1,
            value.location)
        writer.writeBytes(value.unknownFields)
      }

      // The reverse writer emits everything in the opposite order of the forward writer.
      override fun encode(writer: ReverseProtoWriter, `value`: FormatStorage) {
        // Unknown bytes first, then tag 1, gives the forward byte order once the back-to-front
        // writer finishes.
        writer.writeBytes(value.unknownFields)
        if (value.location != CardLocation.STOR_CL_CAMERA) CardLocation.ADAPTER.encodeWithTag(writer, 1,
            value.location)
      }

      // location changes only when a recognised number is read. An unrecognised number leaves the
      // previous value in place, and tag 1 is then re-emitted from unknownFields on encode.
      override fun decode(reader: ProtoReader): FormatStorage {
        var location: CardLocation = CardLocation.STOR_CL_CAMERA
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> try {
              location = CardLocation.ADAPTER.decode(reader)
            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              // Unrecognized enum values are kept as unknown fields.
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            else -> reader.readUnknownField(tag)
          }
        }
        return FormatStorage(
          location = location,
          unknownFields = unknownFields
        )
      }

      // Only the unknown bytes are cleared, and location passes through as is.
      override fun redact(`value`: FormatStorage): FormatStorage = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
