/*
 * Holds four unsigned 32-bit counts as an immutable proto3 message and converts it to and from the
 * protobuf wire format through the ADAPTER in the companion object. Builder and newBuilder move
 * the values both ways, while copy makes a changed instance directly. Encoding skips any count
 * equal to 0, so a zero field and an absent field decode alike. Bytes with unrecognised tags are
 * kept in unknownFields so they survive a decode and re-encode. The ADAPTER's encodedSize and both
 * encode methods apply the same zero test, and the size and the written bytes only agree while
 * they do.
 */
package insta360.messages

import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.WireField
import com.squareup.wire.FieldEncoding
import com.squareup.wire.ProtoReader
import com.squareup.wire.Syntax
import okio.ByteString

/**
 * Each count is a signed Kotlin Int although the field is UINT32, so wire values above 2147483647
 * appear as negative numbers; for example 4294967295 reads as -1.
 */
public class GetPhotoAlbumNumResp(
  @field:WireField(adapter = "com.squareup.wire.ProtoAdapter#UINT32", jsonName = "allMaterialNum", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 0, tag = 1)
  @JvmField
  public val all_material_num: Int = 0,
  @field:WireField(adapter = "com.squareup.wire.ProtoAdapter#UINT32", jsonName = "videoMaterialNum", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 1, tag = 2)
  @JvmField
  public val video_material_num: Int = 0,
  @field:WireField(adapter = "com.squareup.wire.ProtoAdapter#UINT32", jsonName = "photoMaterialNum", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 2, tag = 3)
  @JvmField
  public val photo_material_num: Int = 0,
  @field:WireField(adapter = "com.squareup.wire.ProtoAdapter#UINT32", jsonName = "favoriteMaterialNum", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 3, tag = 4)
  @JvmField
  public val favorite_material_num: Int = 0,
  unknownFields: ByteString = ByteString.EMPTY,
) : com.squareup.wire.Message<GetPhotoAlbumNumResp, GetPhotoAlbumNumResp.Builder>(ADAPTER, unknownFields) {
  /**
   * Copies every field and the retained unknown bytes into a fresh Builder, so calling build() on
   * it without changes gives an instance equal to this one.
   */
  public override fun newBuilder(): Builder {
    val builder = Builder()
    builder.allMaterialNum = all_material_num
    builder.videoMaterialNum = video_material_num
    builder.photoMaterialNum = photo_material_num
    builder.favoriteMaterialNum = favorite_material_num
    builder.addUnknownFields(unknownFields)
    return builder
  }

  /**
   * Unknown fields count toward equality, so two messages with the same four counts but different
   * unrecognised bytes are not equal.
   */
  public override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is GetPhotoAlbumNumResp) return false
    if (unknownFields != other.unknownFields) return false
    if (all_material_num != other.all_material_num) return false
    if (video_material_num != other.video_material_num) return false
    if (photo_material_num != other.photo_material_num) return false
    if (favorite_material_num != other.favorite_material_num) return false
    return true
  }

  /**
   * The hash is cached in the inherited hashCode field, and 0 means not yet computed, so a message
   * whose hash really is 0 repeats the same arithmetic on every call.
   */
  public override fun hashCode(): Int {
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      // Each step multiplies by 37 before adding, so the order of the fields changes the result;
      // Int overflow wraps silently.
      result = result * 37 + all_material_num.hashCode()
      result = result * 37 + video_material_num.hashCode()
      result = result * 37 + photo_material_num.hashCode()
      result = result * 37 + favorite_material_num.hashCode()
      hashCode = result
    }
    return result
  }

  /**
   * Lists all four counts even when they are 0, and leaves unknownFields out of the text.
   */
  public override fun toString(): String {
    val result = mutableListOf<String>()
    result += """all_material_num=$all_material_num"""
    result += """video_material_num=$video_material_num"""
    result += """photo_material_num=$photo_material_num"""
    result += """favorite_material_num=$favorite_material_num"""
    return result.joinToString(prefix = "GetPhotoAlbumNumResp{", separator = ", ", postfix = "}")
  }

  /**
   * Any argument left out keeps this instance's value; passing ByteString.EMPTY for unknownFields
   * drops the retained bytes, as redact does.
   */
  public fun copy(
    all_material_num: Int = this.all_material_num,
    video_material_num: Int = this.video_material_num,
    photo_material_num: Int = this.photo_material_num,
    favorite_material_num: Int = this.favorite_material_num,
    unknownFields: ByteString = this.unknownFields,
  ): GetPhotoAlbumNumResp = GetPhotoAlbumNumResp(all_material_num, video_material_num, photo_material_num,
      favorite_material_num, unknownFields)

  /**
   * Mutable staging object whose fields start at 0, matching the defaults the constructor uses.
   */
  public class Builder : com.squareup.wire.Message.Builder<GetPhotoAlbumNumResp, Builder>() {
    @JvmField
    public var allMaterialNum: Int = 0

    @JvmField
    public var videoMaterialNum: Int = 0

    @JvmField
    public var photoMaterialNum: Int = 0

    @JvmField
    public var favoriteMaterialNum: Int = 0

    // buildUnknownFields returns the bytes added through addUnknownFields, such as those
    // newBuilder copies in.
    override fun build(): GetPhotoAlbumNumResp {
      return GetPhotoAlbumNumResp(allMaterialNum, videoMaterialNum, photoMaterialNum,
          favoriteMaterialNum, buildUnknownFields())
    }
  }

  public companion object {
    /**
     * All four fields are UINT32 varints with tags 1 to 4; the type URL and proto path given here
     * identify the message.
     */
    @JvmField
    public val ADAPTER: ProtoAdapter<GetPhotoAlbumNumResp> = object :
        ProtoAdapter<GetPhotoAlbumNumResp>(
      FieldEncoding.LENGTH_DELIMITED, 
      GetPhotoAlbumNumResp::class, 
      "type.googleapis.com/insta360.messages.GetPhotoAlbumNumResp", 
      Syntax.PROTO_3, 
      null, 
      "commands/get_photo_album_num.proto"
    ) {
      // Sums the retained unknown bytes plus the tag and varint length of each non-zero count; for
      // example all_material_num = 300 alone adds 1 tag byte and 2 varint bytes, for a total of 3.
      public override fun encodedSize(`value`: GetPhotoAlbumNumResp): Int {
        var size = value.unknownFields.size
        if (value.all_material_num != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(1,
            value.all_material_num)
        if (value.video_material_num != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(2,
            value.video_material_num)
        if (value.photo_material_num != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(3,
            value.photo_material_num)
        if (value.favorite_material_num != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(4,
            value.favorite_material_num)
        return size
      }

      // Writes the fields in ascending tag order and appends the unknown bytes last, so a decoded
      // message re-encodes its unrecognised data after the known fields.
      public override fun encode(writer: ProtoWriter, `value`: GetPhotoAlbumNumResp) {
        if (value.all_material_num != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 1,
            value.all_material_num)
        if (value.video_material_num != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 2,
            value.video_material_num)
        if (value.photo_material_num != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 3,
            value.photo_material_num)
        if (value.favorite_material_num != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 4,
            value.favorite_material_num)
        writer.writeBytes(value.unknownFields)
      }

      // The reverse writer takes unknown fields first and the fields from the last tag down.
      public override fun encode(writer: ReverseProtoWriter, `value`: GetPhotoAlbumNumResp) {
        writer.writeBytes(value.unknownFields)
        if (value.favorite_material_num != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 4,
            value.favorite_material_num)
        if (value.photo_material_num != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 3,
            value.photo_material_num)
        if (value.video_material_num != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 2,
            value.video_material_num)
        if (value.all_material_num != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 1,
            value.all_material_num)
      }

      // Every count starts at 0, so a missing tag keeps the default; if a tag repeats, the last
      // value read wins.
      public override fun decode(reader: ProtoReader): GetPhotoAlbumNumResp {
        var allMaterialNum: Int = 0
        var videoMaterialNum: Int = 0
        var photoMaterialNum: Int = 0
        var favoriteMaterialNum: Int = 0
        val unknownFields = reader.beginMessage()
        while (true) {
          val tag = reader.nextTag()
          // nextTag returns -1 at the end of this message's bytes, which ends the loop.
          if (tag == -1) break
          when (tag) {
            1 -> allMaterialNum = ProtoAdapter.UINT32.decode(reader)
            2 -> videoMaterialNum = ProtoAdapter.UINT32.decode(reader)
            3 -> photoMaterialNum = ProtoAdapter.UINT32.decode(reader)
            4 -> favoriteMaterialNum = ProtoAdapter.UINT32.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return GetPhotoAlbumNumResp(
          all_material_num = allMaterialNum,
          video_material_num = videoMaterialNum,
          photo_material_num = photoMaterialNum,
          favorite_material_num = favoriteMaterialNum,
          unknownFields = reader.endMessageAndGetUnknownFields(unknownFields)
        )
      }

      // Drops only the unknown bytes; the four counts are returned unchanged.
      public override fun redact(`value`: GetPhotoAlbumNumResp): GetPhotoAlbumNumResp = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
