/*
 * Holds one request field, a card location, as a proto3 message and converts it to and from
 * protobuf bytes through the ADAPTER in the companion. Decoding starts the field at its default,
 * overwrites it from each matching tag and gathers every other tag into unknownFields. Encoding
 * skips the field when it equals the default and appends the unknown bytes, so a decoded message
 * re-encodes with nothing lost. newBuilder, Builder.build and copy all carry unknownFields across,
 * and equals and hashCode include them.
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

class GetFileInfoList(
  @WireField(
    tag = 1,
    adapter = "insta360.messages.CardLocation#ADAPTER",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 0
  )
  @JvmField
  var cardLocation: CardLocation = CardLocation.STOR_CL_CAMERA,
  unknownFields: ByteString = ByteString.EMPTY
) : Message<GetFileInfoList, GetFileInfoList.Builder>(ADAPTER, unknownFields) {
  override fun newBuilder(): GetFileInfoList.Builder {
    val builder = GetFileInfoList.Builder()
    builder.cardLocation = cardLocation
    builder.addUnknownFields(unknownFields)
    return builder
  }

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is GetFileInfoList) return false
    // Unknown bytes count toward equality, so two messages with the same cardLocation but
    // different unrecognised fields are not equal.
    if (unknownFields != other.unknownFields) return false
    if (cardLocation != other.cardLocation) return false
    return true
  }

  /**
   * The fields are mutable, so the hash is recomputed on every call.
   */
  override fun hashCode(): Int {
    var result = 0
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + cardLocation.hashCode()
      hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    result += """cardLocation=$cardLocation"""
    return result.joinToString(prefix = "GetFileInfoList{", separator = ", ", postfix = "}")
  }

  fun copy(cardLocation: CardLocation = this.cardLocation, unknownFields: ByteString = this.unknownFields):
      GetFileInfoList = GetFileInfoList(cardLocation, unknownFields)

  class Builder : Message.Builder<GetFileInfoList, GetFileInfoList.Builder>() {
    @JvmField
    var cardLocation: CardLocation = CardLocation.STOR_CL_CAMERA

    override fun build(): GetFileInfoList = GetFileInfoList(
      cardLocation = cardLocation,
      unknownFields = buildUnknownFields()
    )
  }

  companion object {
    private const val serialVersionUID: Long = 0L

    @JvmField
    val ADAPTER: ProtoAdapter<GetFileInfoList> = object : ProtoAdapter<GetFileInfoList>(
      FieldEncoding.LENGTH_DELIMITED,
      GetFileInfoList::class,
      "type.googleapis.com/insta360.messages.GetFileInfoList",
      Syntax.PROTO_3,
      null,
      "commands/fileinfo_list.proto"
    ) {
      override fun encode(writer: ReverseProtoWriter, value: GetFileInfoList) {
        writer.writeBytes(value.unknownFields)
        // ReverseProtoWriter fills its buffer from the end, so the unknown bytes are written first
        // here and the fields follow in descending tag order. This gives the same byte order as
        // the forward encode below. The default location is left off the wire, as proto3 does for
        // identity values.
        if (value.cardLocation != CardLocation.STOR_CL_CAMERA)
            CardLocation.ADAPTER.encodeWithTag(writer, 1, value.cardLocation)
      }

      override fun decode(reader: ProtoReader): GetFileInfoList {
        var cardLocation: CardLocation = CardLocation.STOR_CL_CAMERA
        val token = reader.beginMessage()
        while (true) {
          val tag = reader.nextTag()
          if (tag == -1) break
          when (tag) {
            // A number with no CardLocation constant is kept as a varint unknown field under tag
            // 1, so it survives re-encoding while cardLocation keeps its previous value. If tag 1
            // appears more than once, the last readable value wins.
            1 -> try {
              cardLocation = CardLocation.ADAPTER.decode(reader)
            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            else -> reader.readUnknownField(tag)
          }
        }
        return GetFileInfoList(
          cardLocation = cardLocation,
          unknownFields = reader.endMessageAndGetUnknownFields(token)
        )

      }

      override fun encode(writer: ProtoWriter, value: GetFileInfoList) {
        if (value.cardLocation != CardLocation.STOR_CL_CAMERA)
            CardLocation.ADAPTER.encodeWithTag(writer, 1, value.cardLocation)
        writer.writeBytes(value.unknownFields)
      }

      override fun encodedSize(value: GetFileInfoList): Int {
        var size = value.unknownFields.size
        
        // Must test the same condition as encode, or the length written for this message would not
        // match its bytes. For example, a location whose number fits one varint byte adds 2: one
        // key byte plus one value byte.
        if (value.cardLocation != CardLocation.STOR_CL_CAMERA)
            size += CardLocation.ADAPTER.encodedSizeWithTag(1, value.cardLocation)
        return size
      }

      // Drops the unknown bytes; the card location is kept as it is.
      override fun redact(value: GetFileInfoList): GetFileInfoList = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

  }
}
