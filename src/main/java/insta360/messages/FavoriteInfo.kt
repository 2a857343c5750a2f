/*
 * Defines a proto3 message with a favourite flag under tag 1 and a 64-bit timestamp under tag 2,
 * along with the ProtoAdapter that sizes, encodes, decodes and redacts it. Fields equal to their
 * defaults, false and 0, are left out of the encoded bytes, so on decoding an absent field reads
 * back as false or 0. Unknown tags are kept in unknownFields, count in equality and hashing, and
 * are written after the known fields. The Kotlin names keep snake_case, while jsonName gives the
 * camelCase names used in JSON.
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

public class FavoriteInfo(
  @field:WireField(
    tag = 1,
    adapter = "com.squareup.wire.ProtoAdapter#BOOL",
    jsonName = "playbackIsFavorite",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 0,
  )
  @JvmField
  public val playback_is_favorite: Boolean = false,
  @field:WireField(
    tag = 2,
    adapter = "com.squareup.wire.ProtoAdapter#INT64",
    jsonName = "modifyTimestamp",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 1,
  )
  @JvmField
  public val modify_timestamp: Long = 0L,
  unknownFields: ByteString = ByteString.EMPTY
) : Message<FavoriteInfo, FavoriteInfoBuilder>(ADAPTER, unknownFields) {
  override fun newBuilder(): FavoriteInfoBuilder {
    val builder = FavoriteInfoBuilder()
    builder.playback_is_favorite = playback_is_favorite
    builder.modify_timestamp = modify_timestamp
    builder.addUnknownFields(unknownFields)
    return builder
  }

  /**
   * Unknown fields are compared first, so messages decoded from different extra tags are unequal
   * even when both known fields match.
   */
  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is FavoriteInfo) return false
    if (unknownFields != other.unknownFields) return false
    if (playback_is_favorite != other.playback_is_favorite) return false
    if (modify_timestamp != other.modify_timestamp) return false
    return true
  }

  /**
   * The hash is cached in the inherited field with 0 meaning not computed, so a true result of 0
   * is recomputed on each call.
   */
  override fun hashCode(): Int {
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + playback_is_favorite.hashCode()
      result = result * 37 + modify_timestamp.hashCode()
      hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    result += """playback_is_favorite=$playback_is_favorite"""
    result += """modify_timestamp=$modify_timestamp"""
    return result.joinToString(prefix = "FavoriteInfo{", separator = ", ", postfix = "}")
  }

  /**
   * Each argument defaults to this instance's value, so copy(playback_is_favorite = true) changes
   * only the flag and keeps the timestamp and unknown fields.
   */
  public fun copy(
    playback_is_favorite: Boolean = this.playback_is_favorite,
    modify_timestamp: Long = this.modify_timestamp,
    unknownFields: ByteString = this.unknownFields
  ): FavoriteInfo = FavoriteInfo(playback_is_favorite, modify_timestamp, unknownFields)

  public companion object {
    @JvmField
    public val ADAPTER: ProtoAdapter<FavoriteInfo> = object : ProtoAdapter<FavoriteInfo>(
      FieldEncoding.LENGTH_DELIMITED, 
      FavoriteInfo::class, 
      "type.googleapis.com/insta360.messages.FavoriteInfo", 
      Syntax.PROTO_3, 
      null, 
      "commands/editinfo_list.proto"
    ) {
      // With playback_is_favorite = true and modify_timestamp = 300, the body is 5 bytes: 2 for
      // tag 1 (key plus a one-byte bool) and 3 for tag 2 (key plus a two-byte varint). A negative
      // timestamp takes a ten-byte varint, since INT64 does no zigzag encoding.
      override fun encodedSize(value: FavoriteInfo): Int {
        var size = value.unknownFields.size
        if (value.playback_is_favorite != false) size += ProtoAdapter.BOOL.encodedSizeWithTag(1, value.playback_is_favorite)
        if (value.modify_timestamp != 0L) size += ProtoAdapter.INT64.encodedSizeWithTag(2, value.modify_timestamp)
        return size
      }

      // Writes back to front (unknown bytes, tag 2, tag 1), so the result reads tag 1, tag 2,
      // unknown bytes, matching the forward encode.
      override fun encode(writer: ReverseProtoWriter, value: FavoriteInfo) {
        writer.writeBytes(value.unknownFields)
        if (value.modify_timestamp != 0L) ProtoAdapter.INT64.encodeWithTag(writer, 2, value.modify_timestamp)
        if (value.playback_is_favorite != false) ProtoAdapter.BOOL.encodeWithTag(writer, 1, value.playback_is_favorite)
      }

      override fun encode(writer: ProtoWriter, value: FavoriteInfo) {
        if (value.playback_is_favorite != false) ProtoAdapter.BOOL.encodeWithTag(writer, 1, value.playback_is_favorite)
        if (value.modify_timestamp != 0L) ProtoAdapter.INT64.encodeWithTag(writer, 2, value.modify_timestamp)
        writer.writeBytes(value.unknownFields)
      }

      // Reads until nextTag returns -1. If a tag repeats, the last value wins, and any tag other
      // than 1 or 2 is copied into unknownFields.
      override fun decode(reader: ProtoReader): FavoriteInfo {
        var playback_is_favorite: Boolean = false
        var modify_timestamp: Long = 0L
        val unknownFields = reader.beginMessage()
        while (true) {
          when (val tag = reader.nextTag()) {
            -1 -> break
            1 -> playback_is_favorite = ProtoAdapter.BOOL.decode(reader)
            2 -> modify_timestamp = ProtoAdapter.INT64.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return FavoriteInfo(
          playback_is_favorite = playback_is_favorite,
          modify_timestamp = modify_timestamp,
          unknownFields = reader.endMessageAndGetUnknownFields(unknownFields)
        )
      }

      // No field here is marked for redaction, so this only drops the unknown fields.
      override fun redact(value: FavoriteInfo): FavoriteInfo = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
