/*
 * Models a request with one enum field, card_location, and converts it to and from proto3 bytes
 * through ADAPTER. STOR_CL_CAMERA is the identity value: the constructor, Builder and decoder all
 * start from it, and the adapter writes tag 1 only for other constants, so an absent field and an
 * explicit STOR_CL_CAMERA decode alike. Unrecognised bytes, including enum numbers the local
 * CardLocation lacks, stay in unknownFields and are written out after the field.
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

public class SetStorage(
  @WireField(
      tag = 1,
      adapter = "insta360.messages.CardLocation#ADAPTER",
      label = WireField.Label.OMIT_IDENTITY,
      jsonName = "cardLocation",
      schemaIndex = 0
  )
  @JvmField
  public val card_location: CardLocation = CardLocation.STOR_CL_CAMERA,
  unknownFields: ByteString = ByteString.EMPTY
) : Message<SetStorage, SetStorage.Builder>(ADAPTER, unknownFields) {
  public override fun newBuilder(): Builder {
    val builder = Builder()
    builder.cardLocation = card_location
    builder.addUnknownFields(unknownFields)
    return builder
  }

  public override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is SetStorage) return false
    if (unknownFields != other.unknownFields) return false
    if (card_location != other.card_location) return false
    return true
  }

  /**
   * The inherited hashCode slot caches the result, with 0 meaning not yet computed, so a result
   * that happens to be 0 is recomputed on each call; the value is the unknown-bytes hash times 37
   * plus the enum's hash.
   */
  public override fun hashCode(): Int {
    var result = super.hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + card_location.hashCode()
      super.hashCode = result
    }
    return result
  }

  /**
   * card_location is always listed, default value included, while unknown bytes never appear.
   */
  public override fun toString(): String {
    val result = mutableListOf<String>()
    result += """card_location=$card_location"""
    return result.joinToString(prefix = "SetStorage{", separator = ", ", postfix = "}")
  }

  public fun copy(card_location: CardLocation = this.card_location, unknownFields: ByteString =
      this.unknownFields): SetStorage = SetStorage(card_location, unknownFields)

  public class Builder : Message.Builder<SetStorage, Builder>() {
    @JvmField
    public var cardLocation: CardLocation = CardLocation.STOR_CL_CAMERA

    public override fun build(): SetStorage = SetStorage(
        card_location = cardLocation,
        unknownFields = buildUnknownFields()
    )
  }

  public companion object {
    @JvmField
    public val ADAPTER: ProtoAdapter<SetStorage> = object : ProtoAdapter<SetStorage>(
        FieldEncoding.LENGTH_DELIMITED, 
        SetStorage::class, 
        "type.googleapis.com/insta360.messages.SetStorage", 
        Syntax.PROTO_3, 
        null, 
        "commands/set_storage.proto"
    ) {
      // Example: STOR_CL_CAMERA with no unknown bytes gives size 0, while any other constant adds
      // the tag byte for field 1 plus the varint of its number.
      public override fun encodedSize(value: SetStorage): Int {
        var size = value.unknownFields.size
        if (value.card_location != CardLocation.STOR_CL_CAMERA) size += CardLocation.ADAPTER.encodedSizeWithTag(1, value.card_location)
        return size
      }

      // ReverseProtoWriter fills its buffer from the end, so writing unknownFields first places
      // them after tag 1 in the final bytes, matching the order of the ProtoWriter path below.
      public override fun encode(writer: ReverseProtoWriter, value: SetStorage) {
        writer.writeBytes(value.unknownFields)
        if (value.card_location != CardLocation.STOR_CL_CAMERA) CardLocation.ADAPTER.encodeWithTag(writer, 1, value.card_location)
      }

      public override fun encode(writer: ProtoWriter, value: SetStorage) {
        if (value.card_location != CardLocation.STOR_CL_CAMERA) CardLocation.ADAPTER.encodeWithTag(writer, 1, value.card_location)
        writer.writeBytes(value.unknownFields)
      }

      public override fun decode(reader: ProtoReader): SetStorage {
        var card_location: CardLocation = CardLocation.STOR_CL_CAMERA
        val unknownFields = reader.beginMessage()
        while (true) {
          val tag = reader.nextTag()
          if (tag == -1) break
          when (tag) {
            1 -> {
              // Each tag 1 overwrites card_location, so the last recognised value wins; when the
              // number is not recognised, the catch leaves card_location holding the default or an
              // earlier decoded value.
              try {
                card_location = CardLocation.ADAPTER.decode(reader)
              } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
                // An unrecognised enum value is kept as an unknown field.
                reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
              }
            }
            else -> reader.readUnknownField(tag)
          }
        }
        return SetStorage(
            card_location = card_location,
            unknownFields = reader.endMessageAndGetUnknownFields(unknownFields)
        )
      }

      // Only unknown bytes are cleared; card_location is kept as it is.
      public override fun redact(value: SetStorage): SetStorage = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
