/*
 * Holds a proto3 playback reply made of a photo count and an error code, and keeps any
 * unrecognized tags as raw bytes. The companion ADAPTER measures, writes and reads the message,
 * leaving out fields equal to their defaults (0 and SUCCESS) and carrying unknown bytes through,
 * so re-encoding reproduces them. Builder, copy and newBuilder create new instances, and the hash
 * is cached after the first computation.
 */
package insta360.messages

import com.squareup.wire.FieldEncoding.LENGTH_DELIMITED
import com.squareup.wire.FieldEncoding.VARINT
import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoAdapter.EnumConstantNotFoundException
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.Syntax.PROTO_3
import com.squareup.wire.WireEnum
import com.squareup.wire.WireField
import com.squareup.wire.WireField.Label.OMIT_IDENTITY
import okio.ByteString

class PlayBackPhotoGroupResp(
  @field:WireField(
    tag = 1,
    adapter = "com.squareup.wire.ProtoAdapter#UINT32",
    label = OMIT_IDENTITY,
    schemaIndex = 0
  )
  @JvmField
  public val photoNum: Int = 0,
  @field:WireField(
    tag = 2,
    adapter = "insta360.messages.PlayBackPhotoGroupResp${'$'}ErrorCode#ADAPTER",
    label = OMIT_IDENTITY,
    schemaIndex = 1
  )
  @JvmField
  public val code: ErrorCode = ErrorCode.SUCCESS,
  unknownFields: ByteString = ByteString.EMPTY
) : Message<PlayBackPhotoGroupResp, PlayBackPhotoGroupResp.Builder>(ADAPTER, unknownFields) {
  /**
   * Copies both fields and the preserved unknown bytes, so building from the result gives a
   * message equal to this one.
   */
  public override fun newBuilder(): Builder {
    val builder = Builder()
    builder.photoNum = photoNum
    builder.code = code
    builder.addUnknownFields(unknownFields)
    return builder
  }

  public override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is PlayBackPhotoGroupResp) return false
    // Unknown bytes take part in equality, so two replies with the same photoNum and code but
    // different preserved tags are not equal.
    if (unknownFields != other.unknownFields) return false
    if (photoNum != other.photoNum) return false
    if (code != other.code) return false
    return true
  }

  public override fun hashCode(): Int {
    // A cached value of 0 means "not computed yet", so a message whose combined hash really is 0
    // is recomputed on every call.
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + photoNum.hashCode()
      result = result * 37 + code.hashCode()
      hashCode = result
    }
    return result
  }

  public override fun toString(): String {
    val result = mutableListOf<String>()
    result += """photoNum=$photoNum"""
    result += """code=$code"""
    // Produces output such as PlayBackPhotoGroupResp{photoNum=3, code=SUCCESS}.
    return result.joinToString(prefix = "PlayBackPhotoGroupResp{", separator = ", ", postfix = "}")
  }

  public fun copy(
    photoNum: Int = this.photoNum,
    code: ErrorCode = this.code,
    unknownFields: ByteString = this.unknownFields
  ): PlayBackPhotoGroupResp = PlayBackPhotoGroupResp(photoNum, code, unknownFields)

  enum class ErrorCode(
    override val `value`: Int
  ) : WireEnum {
    SUCCESS(0),

    NOTINIT(1),
    ;

    companion object {
      @JvmField
      val ADAPTER: ProtoAdapter<ErrorCode> = PlayBackPhotoGroupRespErrorCodeAdapter(
        PlayBackPhotoGroupResp.ErrorCode::class, PROTO_3, SUCCESS
      )

      @JvmStatic
      fun fromValue(`value`: Int): ErrorCode? = when (value) {
        0 -> SUCCESS
        1 -> NOTINIT
        else -> null
      }
    }
  }

  /**
   * Defaults match the proto3 identity values, so a builder left untouched builds a message that
   * encodes to no field bytes.
   */
  class Builder : Message.Builder<PlayBackPhotoGroupResp, Builder>() {
    @JvmField
    public var photoNum: Int = 0

    @JvmField
    public var code: ErrorCode = ErrorCode.SUCCESS

    public fun photoNum(photoNum: Int): Builder = apply {
      this.photoNum = photoNum
    }

    public fun code(code: ErrorCode): Builder = apply {
      this.code = code
    }

    /**
     * Attaches any bytes gathered through addUnknownFields, such as those copied in by newBuilder.
     */
    public override fun build(): PlayBackPhotoGroupResp =
        PlayBackPhotoGroupResp(photoNum, code, buildUnknownFields())
  }

  companion object {
    @JvmField
    public val ADAPTER: ProtoAdapter<PlayBackPhotoGroupResp> = object :
        ProtoAdapter<PlayBackPhotoGroupResp>(
      LENGTH_DELIMITED, 
      PlayBackPhotoGroupResp::class, 
      "type.googleapis.com/insta360.messages.PlayBackPhotoGroupResp", 
      PROTO_3, 
      null, 
      "playback.proto"
    ) {
      // Example: photoNum=5, code=SUCCESS and no unknown bytes give 2, one byte for tag 1 and one
      // for the varint 5, because code is skipped.
      public override fun encodedSize(`value`: PlayBackPhotoGroupResp): Int {
        var size = value.unknownFields.size
        if (value.photoNum != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(1,
            value.photoNum)
        if (value.code != ErrorCode.SUCCESS) size += ErrorCode.ADAPTER.encodedSizeWithTag(2,
            value.code)
        return size
      }

      // Writes tag 1, then tag 2, then the raw unknown bytes, the same order as the reverse writer
      // produces.
      public override fun encode(writer: ProtoWriter, `value`: PlayBackPhotoGroupResp): Unit {
        if (value.photoNum != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 1, value.photoNum)
        if (value.code != ErrorCode.SUCCESS) ErrorCode.ADAPTER.encodeWithTag(writer, 2, value.code)
        writer.writeBytes(value.unknownFields)
      }

      public override fun encode(writer: ReverseProtoWriter, `value`: PlayBackPhotoGroupResp): Unit
          {
        // The reverse writer fills the buffer back to front, so the calls run in the opposite
        // order to give the same byte layout.
        writer.writeBytes(value.unknownFields)
        if (value.code != ErrorCode.SUCCESS) ErrorCode.ADAPTER.encodeWithTag(writer, 2, value.code)
        if (value.photoNum != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 1, value.photoNum)
      }

      public override fun decode(reader: ProtoReader): PlayBackPhotoGroupResp {
        // Starting from the defaults means an absent field decodes as 0 or SUCCESS, and a repeated
        // tag keeps the last value read.
        var photoNum: Int = 0
        var code: ErrorCode = ErrorCode.SUCCESS
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> photoNum = ProtoAdapter.UINT32.decode(reader)
            2 -> try {
              code = ErrorCode.ADAPTER.decode(reader)
            } catch (e: EnumConstantNotFoundException) {
              // An unrecognized code such as 7 is stored as an unknown varint under tag 2, so code
              // keeps its earlier value and the 7 is written out again on re-encode.
              reader.addUnknownField(tag, VARINT, e.value.toLong())
            }
            else -> reader.readUnknownField(tag)
          }
        }
        return PlayBackPhotoGroupResp(
          photoNum = photoNum,
          code = code,
          unknownFields = unknownFields
        )
      }

      // Only the unknown bytes are cleared, while photoNum and code pass through unchanged.
      public override fun redact(`value`: PlayBackPhotoGroupResp): PlayBackPhotoGroupResp =
          value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L

    /**
     * Runs the block on a fresh Builder and builds, for example build { photoNum(4) }.
     */
    public fun build(body: Builder.() -> Unit): PlayBackPhotoGroupResp = Builder().apply(body).build()
  }
}
