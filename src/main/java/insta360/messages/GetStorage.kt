/*
 * Defines a protobuf request message with one enum field, card_location at tag 1, defaulting to
 * CardLocation.STOR_CL_CAMERA, the value proto3 leaves off the wire. Values go from the
 * constructor or Builder into ADAPTER, which sizes, encodes and decodes them. Bytes it can't map
 * to a field or a known enum constant are kept in unknownFields and written back on re-encode.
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

class GetStorage(
  @field:WireField(
    tag = 1,
    adapter = "insta360.messages.CardLocation#ADAPTER",
    jsonName = "cardLocation",
    schemaIndex = 0,
    label = WireField.Label.OMIT_IDENTITY
  )
  @JvmField
  val card_location: CardLocation = CardLocation.STOR_CL_CAMERA,
  unknownFields: ByteString = ByteString.EMPTY
) : Message<GetStorage, GetStorage.Builder>(ADAPTER, unknownFields) {
  override fun newBuilder(): Builder {
    val builder = Builder()
    // The Builder uses the camel-case name cardLocation while the message keeps card_location;
    // both hold the same value.
    builder.cardLocation = card_location
    builder.addUnknownFields(unknownFields)
    return builder
  }

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is GetStorage) return false
    if (unknownFields != other.unknownFields) return false
    if (card_location != other.card_location) return false
    return true
  }

  override fun hashCode(): Int {
    var result = super.hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      // Cached in the base class after the first call; a computed value of 0 can't be told apart
      // from "not computed" and is redone each time.
      result = result * 37 + card_location.hashCode()
      super.hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    result += """card_location=$card_location"""
    return result.joinToString(prefix = "GetStorage{", separator = ", ", postfix = "}")
  }

  fun copy(
    card_location: CardLocation = this.card_location,
    unknownFields: ByteString = this.unknownFields
  ): GetStorage = GetStorage(card_location, unknownFields)

  class Builder : Message.Builder<GetStorage, Builder>() {
    @JvmField
    var cardLocation: CardLocation = CardLocation.STOR_CL_CAMERA

    override fun build() = GetStorage(cardLocation, buildUnknownFields())
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<GetStorage> = object : ProtoAdapter<GetStorage>(
      FieldEncoding.LENGTH_DELIMITED,
      GetStorage::class,
      "type.googleapis.com/insta360.messages.GetStorage",
      Syntax.PROTO_3,
      null,
      "commands/get_storage.proto"
    ) {
      override fun encodedSize(value: GetStorage): Int {
        var size = value.unknownFields.size
        // STOR_CL_CAMERA is the default, so a request for it encodes only the unknown bytes; any
        // other constant adds its tag and varint.
        if (value.card_location != CardLocation.STOR_CL_CAMERA) size +=
            CardLocation.ADAPTER.encodedSizeWithTag(1, value.card_location)
        return size
      }

      override fun encode(writer: ReverseProtoWriter, `value`: GetStorage) {
        // Written first because the reverse writer lays bytes down back to front, which puts
        // unknown fields after field 1, as the forward encoder does.
        writer.writeBytes(value.unknownFields)
        if (value.card_location != CardLocation.STOR_CL_CAMERA) CardLocation.ADAPTER.encodeWithTag(writer, 1, value.card_location)
      }

      override fun encode(writer: ProtoWriter, `value`: GetStorage) {
        if (value.card_location != CardLocation.STOR_CL_CAMERA) CardLocation.ADAPTER.encodeWithTag(writer, 1, value.card_location)
        writer.writeBytes(value.unknownFields)
      }

      override fun decode(reader: ProtoReader): GetStorage {
        var cardLocation: CardLocation = CardLocation.STOR_CL_CAMERA
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            // An enum number with no CardLocation constant is not an error: it is stored as a
            // varint unknown field under tag 1, card_location keeps its default or earlier value,
            // and re-encoding sends the number back unchanged.
            1 -> try {
              cardLocation = CardLocation.ADAPTER.decode(reader)
            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            else -> reader.readUnknownField(tag)
          }
        }
        return GetStorage(
          card_location = cardLocation,
          unknownFields = unknownFields
        )
      }

      // Only the unknown bytes are removed; the enum value stays.
      override fun redact(`value`: GetStorage): GetStorage = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
