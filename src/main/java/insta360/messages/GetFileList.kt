/*
 * Carries a request with a media type, two unsigned counts, start and limit, and a card location,
 * converted to and from proto3 bytes by ADAPTER. decode sets every field to its default,
 * overwrites it from tags 1 to 4, and files any other tag, or an enum number with no constant,
 * under unknownFields. Both encode paths and encodedSize leave out any field still at its default,
 * so an all-default request with no unknown bytes encodes to zero bytes. Builder, newBuilder and
 * copy pass unknownFields along, so bytes this code cannot read survive a round trip.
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
 * start and limit are uint32 on the wire but Kotlin Int here, so a value above Int.MAX_VALUE reads
 * back negative; for example, 3000000000 arrives as -1294967296.
 */
class GetFileList(
  @WireField(
    tag = 1,
    adapter = "insta360.messages.MediaType#ADAPTER",
    jsonName = "mediaType",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 0
  )
  @JvmField
  var media_type: MediaType = MediaType.VIDEO,
  @WireField(
    tag = 2,
    adapter = "com.squareup.wire.ProtoAdapter#UINT32",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 1
  )
  @JvmField
  var start: Int = 0,
  @WireField(
    tag = 3,
    adapter = "com.squareup.wire.ProtoAdapter#UINT32",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 2
  )
  @JvmField
  var limit: Int = 0,
  @WireField(
    tag = 4,
    adapter = "insta360.messages.CardLocation#ADAPTER",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 3
  )
  @JvmField
  var cardLocation: CardLocation = CardLocation.STOR_CL_CAMERA,
  unknownFields: ByteString = ByteString.EMPTY
) : Message<GetFileList, GetFileList.Builder>(ADAPTER, unknownFields) {
  override fun newBuilder(): GetFileList.Builder {
    val builder = GetFileList.Builder()
    builder.media_type = media_type
    builder.start = start
    builder.limit = limit
    builder.cardLocation = cardLocation
    // Without this, a message rebuilt from newBuilder() would lose the tags that decode did not
    // recognise.
    builder.addUnknownFields(unknownFields)
    return builder
  }

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is GetFileList) return false
    if (unknownFields != other.unknownFields) return false
    if (media_type != other.media_type) return false
    if (start != other.start) return false
    if (limit != other.limit) return false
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
      result = result * 37 + media_type.hashCode()
      result = result * 37 + start.hashCode()
      result = result * 37 + limit.hashCode()
      result = result * 37 + cardLocation.hashCode()
      hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    result += """media_type=$media_type"""
    result += """start=$start"""
    result += """limit=$limit"""
    result += """cardLocation=$cardLocation"""
    return result.joinToString(prefix = "GetFileList{", separator = ", ", postfix = "}")
  }

  /**
   * Builds a new message. Parameters that are not passed keep their current values, including the
   * unknown bytes, which redact below clears by passing ByteString.EMPTY.
   */
  fun copy(
    media_type: MediaType = this.media_type,
    start: Int = this.start,
    limit: Int = this.limit,
    cardLocation: CardLocation = this.cardLocation,
    unknownFields: ByteString = this.unknownFields
  ): GetFileList = GetFileList(media_type, start, limit, cardLocation, unknownFields)

  /**
   * Fields start at the same defaults as the constructor, so build() on a fresh Builder gives a
   * message whose encoding holds no field bytes.
   */
  class Builder : Message.Builder<GetFileList, GetFileList.Builder>() {
    @JvmField
    var start: Int = 0

    @JvmField
    var limit: Int = 0

    @JvmField
    var media_type: MediaType = MediaType.VIDEO

    @JvmField
    var cardLocation: CardLocation = CardLocation.STOR_CL_CAMERA

    override fun build(): GetFileList = GetFileList(
      media_type = media_type,
      start = start,
      limit = limit,
      cardLocation = cardLocation,
      unknownFields = buildUnknownFields()
    )
  }

  companion object {
    private const val serialVersionUID: Long = 0L

    @JvmField
    val ADAPTER: ProtoAdapter<GetFileList> = object : ProtoAdapter<GetFileList>(
      FieldEncoding.LENGTH_DELIMITED,
      GetFileList::class,
      "type.googleapis.com/insta360.messages.GetFileList",
      Syntax.PROTO_3,
      null,
      "commands/get_file_list.proto"
    ) {
      // Calls run from tag 4 down to tag 1, after the unknown bytes, because ReverseProtoWriter
      // fills its buffer from the end. The output comes out as fields 1 through 4 followed by the
      // unknown fields, matching the forward encode.
      override fun encode(writer: ReverseProtoWriter, value: GetFileList) {
        writer.writeBytes(value.unknownFields)
        if (value.cardLocation != CardLocation.STOR_CL_CAMERA)
            CardLocation.ADAPTER.encodeWithTag(writer, 4, value.cardLocation)
        if (value.limit != 0)
            ProtoAdapter.UINT32.encodeWithTag(writer, 3, value.limit)
        if (value.start != 0)
            ProtoAdapter.UINT32.encodeWithTag(writer, 2, value.start)
        if (value.media_type != MediaType.VIDEO)
            MediaType.ADAPTER.encodeWithTag(writer, 1, value.media_type)
      }

      override fun decode(reader: ProtoReader): GetFileList {
        var media_type: MediaType = MediaType.VIDEO
        var start: Int = 0
        var limit: Int = 0
        var cardLocation: CardLocation = CardLocation.STOR_CL_CAMERA
        val token = reader.beginMessage()
        while (true) {
          val tag = reader.nextTag()
          if (tag == -1) break
          when (tag) {
            // An enum number with no MediaType constant is kept as a varint unknown field under
            // tag 1, and media_type stays at its prior value. Tag 4 does the same for
            // CardLocation.
            1 -> try {
              media_type = MediaType.ADAPTER.decode(reader)
            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            // If a tag is seen twice, the later value overwrites the earlier one.
            2 -> start = ProtoAdapter.UINT32.decode(reader)
            3 -> limit = ProtoAdapter.UINT32.decode(reader)
            4 -> try {
              cardLocation = CardLocation.ADAPTER.decode(reader)
            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            else -> reader.readUnknownField(tag)
          }
        }
        return GetFileList(
          media_type = media_type,
          start = start,
          limit = limit,
          cardLocation = cardLocation,
          unknownFields = reader.endMessageAndGetUnknownFields(token)
        )

      }

      // The forward writer emits fields in ascending tag order, with the unknown bytes last.
      override fun encode(writer: ProtoWriter, value: GetFileList) {
        if (value.media_type != MediaType.VIDEO)
            MediaType.ADAPTER.encodeWithTag(writer, 1, value.media_type)
        if (value.start != 0)
            ProtoAdapter.UINT32.encodeWithTag(writer, 2, value.start)
        if (value.limit != 0)
            ProtoAdapter.UINT32.encodeWithTag(writer, 3, value.limit)
        if (value.cardLocation != CardLocation.STOR_CL_CAMERA)
            CardLocation.ADAPTER.encodeWithTag(writer, 4, value.cardLocation)
        writer.writeBytes(value.unknownFields)
      }

      // Adds the same fields encode writes, under the same tests, so the length prefix matches the
      // bytes. Example: start = 10, limit = 300, other fields default, no unknown bytes. Tag 2
      // costs one key byte plus one value byte = 2, and tag 3 costs one key byte plus two varint
      // bytes for 300 = 3, for a total of 5.
      override fun encodedSize(value: GetFileList): Int {
        var size = value.unknownFields.size
        
        if (value.media_type != MediaType.VIDEO)
            size += MediaType.ADAPTER.encodedSizeWithTag(1, value.media_type)
        if (value.start != 0)
            size += ProtoAdapter.UINT32.encodedSizeWithTag(2, value.start)
        if (value.limit != 0)
            size += ProtoAdapter.UINT32.encodedSizeWithTag(3, value.limit)
        if (value.cardLocation != CardLocation.STOR_CL_CAMERA)
            size += CardLocation.ADAPTER.encodedSizeWithTag(4, value.cardLocation)
        return size
      }

      // Only the unknown bytes are removed; all four fields are kept unchanged.
      override fun redact(value: GetFileList): GetFileList = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

  }
}
