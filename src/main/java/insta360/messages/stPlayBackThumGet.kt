/*
 * Holds two int32 fields and one ThumbType enum field as a proto3 message, converted to and from
 * protobuf bytes by the ADAPTER in its companion object. The adapter skips fields equal to their
 * defaults, 0 and ThumbType_ALBUM, when sizing and writing, and decode starts from those same
 * defaults, so an omitted field and a default field read back alike. An enum number that
 * ThumbType.ADAPTER cannot map is kept in unknownFields by decode and written back by both
 * encoders. Builder, newBuilder and copy carry the unknown bytes along with the three fields.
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
 * index and count are int32 at tags 1 and 2 and type is the enum at tag 3; with OMIT_IDENTITY,
 * zero and ThumbType_ALBUM count as unset and are not written.
 */
class stPlayBackThumGet(
  @WireField(
    tag = 1,
    adapter = "com.squareup.wire.ProtoAdapter#INT32",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 0
  )
  @JvmField
  var index: Int = 0,
  @WireField(
    tag = 2,
    adapter = "com.squareup.wire.ProtoAdapter#INT32",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 1
  )
  @JvmField
  var count: Int = 0,
  @WireField(
    tag = 3,
    adapter = "insta360.messages.ThumbType#ADAPTER",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 2
  )
  @JvmField
  var type: ThumbType = ThumbType.ThumbType_ALBUM,
  unknownFields: ByteString = ByteString.EMPTY
) : Message<stPlayBackThumGet, stPlayBackThumGet.Builder>(ADAPTER, unknownFields) {
  /**
   * Copies the three fields and the kept unknown bytes into a fresh Builder, so build() right away
   * yields an equal instance.
   */
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.index = index
    builder.count = count
    builder.type = type
    builder.addUnknownFields(unknownFields)
    return builder
  }

  /**
   * Compares the unknown bytes too, so an instance holding an unmapped enum number there differs
   * from one without it, even when both have type at its default.
   */
  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is stPlayBackThumGet) return false
    if (unknownFields != other.unknownFields) return false
    if (index != other.index) return false
    if (count != other.count) return false
    if (type != other.type) return false
    return true
  }

  /**
   * The fields are mutable, so the hash is recomputed on every call. The fold runs in the order
   * unknownFields, index, count, type.
   */
  override fun hashCode(): Int {
    var result = 0
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + index.hashCode()
      result = result * 37 + count.hashCode()
      result = result * 37 + type.hashCode()
      hashCode = result
    }
    return result
  }

  /**
   * Prints the three fields in tag order, with type shown through its toString; unknownFields is
   * left out.
   */
  override fun toString(): String {
    val result = mutableListOf<String>()
    result += """index=$index"""
    result += """count=$count"""
    result += """type=$type"""
    return result.joinToString(prefix = "stPlayBackThumGet{", separator = ", ", postfix = "}")
  }

  /**
   * Returns a new instance; any argument left out keeps this instance's value, including the
   * unknown bytes.
   */
  fun copy(
    index: Int = this.index,
    count: Int = this.count,
    type: ThumbType = this.type,
    unknownFields: ByteString = this.unknownFields
  ): stPlayBackThumGet = stPlayBackThumGet(index, count, type, unknownFields)

  /**
   * type starts at ThumbType_ALBUM, so build() always has a non-null enum to pass even if the
   * caller never sets it.
   */
  class Builder : Message.Builder<stPlayBackThumGet, Builder>() {
    @JvmField
    var index: Int = 0

    @JvmField
    var count: Int = 0

    @JvmField
    var type: ThumbType = ThumbType.ThumbType_ALBUM

    override fun build(): stPlayBackThumGet = stPlayBackThumGet(
        index = index,
        count = count,
        type = type,
        unknownFields = buildUnknownFields()
    )
  }

  companion object {
    @JvmField
    var ADAPTER: ProtoAdapter<stPlayBackThumGet> = object : ProtoAdapter<stPlayBackThumGet>(
      FieldEncoding.LENGTH_DELIMITED, 
      stPlayBackThumGet::class, 
      "type.googleapis.com/insta360.messages.stPlayBackThumGet", 
      Syntax.PROTO_3, 
      null, 
      "playbackthumb.proto"
    ) {
      // Example: index = 2 and count = 10 with the default type give 2 bytes for tag 1 and 2 bytes
      // for tag 2, 4 in all; a negative int32 costs its tag byte plus a 10-byte varint.
      override fun encodedSize(value: stPlayBackThumGet): Int {
        var size = value.unknownFields.size
        if (value.index != 0) size += ProtoAdapter.INT32.encodedSizeWithTag(1, value.index)
        if (value.count != 0) size += ProtoAdapter.INT32.encodedSizeWithTag(2, value.count)
        if (value.type != ThumbType.ThumbType_ALBUM) size += ThumbType.ADAPTER.encodedSizeWithTag(3, value.type)
        return size
      }

      // Writes non-default fields in ascending tag order, then the unknown bytes, which include
      // any enum number decode could not map.
      override fun encode(writer: ProtoWriter, value: stPlayBackThumGet) {
        if (value.index != 0) ProtoAdapter.INT32.encodeWithTag(writer, 1, value.index)
        if (value.count != 0) ProtoAdapter.INT32.encodeWithTag(writer, 2, value.count)
        if (value.type != ThumbType.ThumbType_ALBUM) ThumbType.ADAPTER.encodeWithTag(writer, 3, value.type)
        writer.writeBytes(value.unknownFields)
      }

      // The reverse writer takes the fields from last to first.
      override fun encode(writer: ReverseProtoWriter, value: stPlayBackThumGet) {
        // The unknown bytes go in first here so that they end up last in the output, as in the
        // forward encoder.
        writer.writeBytes(value.unknownFields)
        if (value.type != ThumbType.ThumbType_ALBUM) ThumbType.ADAPTER.encodeWithTag(writer, 3, value.type)
        if (value.count != 0) ProtoAdapter.INT32.encodeWithTag(writer, 2, value.count)
        if (value.index != 0) ProtoAdapter.INT32.encodeWithTag(writer, 1, value.index)
      }

      // Starts from the defaults, so a missing tag leaves 0 or ThumbType_ALBUM; a repeated tag
      // overwrites the earlier value.
      override fun decode(reader: ProtoReader): stPlayBackThumGet {
        var index: Int = 0
        var count: Int = 0
        var type: ThumbType = ThumbType.ThumbType_ALBUM
        val token = reader.beginMessage()
        while (true) {
          val tag = reader.nextTag()
          // A tag of -1 marks the end of the message.
          if (tag == -1) break
          when (tag) {
            1 -> index = ProtoAdapter.INT32.decode(reader)
            2 -> count = ProtoAdapter.INT32.decode(reader)
            // When the number is not a ThumbType constant, type keeps whatever value it held
            // before, and the raw number under tag 3 is later written out again by both encoders.
            3 -> try {
              type = ThumbType.ADAPTER.decode(reader)
            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              // Unknown enum values are kept as unknown varint fields.
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            else -> reader.readUnknownField(tag)
          }
        }
        // Pairs with the beginMessage token above and returns the bytes gathered by
        // readUnknownField and addUnknownField.
        val unknownFields = reader.endMessageAndGetUnknownFields(token)
        return stPlayBackThumGet(
          index = index,
          count = count,
          type = type,
          unknownFields = unknownFields
        )
      }

      // Keeps the three fields and drops only the unknown bytes, which also discards any unmapped
      // enum number stored there.
      override fun redact(value: stPlayBackThumGet): stPlayBackThumGet = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
