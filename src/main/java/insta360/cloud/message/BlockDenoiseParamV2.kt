/*
 * Describes a Wire proto3 message with an int index, a string, and two optional wrapper-typed
 * values, together with the adapter that encodes and decodes it. clipindex and denoiseTableType
 * follow the proto3 rule of omitting default values. isFast and overlap use the BoolValue and
 * Int32Value wrappers, so null means absent, while an explicit false or 0 is still sent. Builder
 * and newBuilder move values between mutable staging and new instances, and unknown tags survive a
 * decode and are written back on encode.
 */
package insta360.cloud.message

import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoWriter
import com.squareup.wire.WireField
import com.squareup.wire.WireField.Label
import com.squareup.wire.FieldEncoding
import com.squareup.wire.ProtoReader
import com.squareup.wire.Syntax
import com.squareup.wire.internal.sanitize
import okio.ByteString

/**
 * The nullable properties are the wrapper fields; being null is what marks them as unset, as
 * opposed to holding an explicit false or 0.
 */
class BlockDenoiseParamV2(
  @WireField(
    tag = 1,
    adapter = "com.squareup.wire.ProtoAdapter#INT32",
    label = Label.OMIT_IDENTITY,
    schemaIndex = 0
  )
  @JvmField
  var clipindex: Int = 0,
  @WireField(
    tag = 2,
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    label = Label.OMIT_IDENTITY,
    schemaIndex = 1
  )
  @JvmField
  var denoiseTableType: String = "",
  @WireField(
    tag = 3,
    adapter = "com.squareup.wire.ProtoAdapter#BOOL_VALUE",
    schemaIndex = 2
  )
  @JvmField
  var isFast: Boolean? = null,
  @WireField(
    tag = 4,
    adapter = "com.squareup.wire.ProtoAdapter#INT32_VALUE",
    schemaIndex = 3
  )
  @JvmField
  var overlap: Int? = null,
  unknownFields: ByteString = ByteString.EMPTY
) : Message<BlockDenoiseParamV2, BlockDenoiseParamV2.Builder>(ADAPTER, unknownFields) {
  /**
   * Copies the fields and unknown bytes into a new Builder; unset wrapper fields carry over as
   * null.
   */
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.clipindex = clipindex
    builder.denoiseTableType = denoiseTableType
    builder.isFast = isFast
    builder.overlap = overlap
    builder.addUnknownFields(unknownFields)
    return builder
  }

  /**
   * Null and a set value differ here, so overlap=null and overlap=0 make unequal messages; the
   * unknown bytes also count.
   */
  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is BlockDenoiseParamV2) return false
    return unknownFields == other.unknownFields
        && clipindex == other.clipindex
        && denoiseTableType == other.denoiseTableType
        && isFast == other.isFast
        && overlap == other.overlap
  }

  override fun hashCode(): Int {
    // The fields are mutable, so the hash is recomputed on every call.
    var result = 0
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + clipindex.hashCode()
      result = result * 37 + denoiseTableType.hashCode()
      // A null wrapper contributes 0 to the running product instead of throwing.
      result = result * 37 + (isFast?.hashCode() ?: 0)
      result = result * 37 + (overlap?.hashCode() ?: 0)
      hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    result += """clipindex=$clipindex"""
    // The string passes through sanitize before printing, and the nullable fields are listed only
    // when set. With isFast unset and overlap=3, the output ends with overlap=3}.
    result += """denoiseTableType=${sanitize(denoiseTableType)}"""
    if (isFast != null) result += """isFast=$isFast"""
    if (overlap != null) result += """overlap=$overlap"""
    return result.joinToString(prefix = "BlockDenoiseParamV2{", separator = ", ", postfix = "}")
  }

  /**
   * Passing null for isFast or overlap clears them; any argument left out keeps this instance's
   * value.
   */
  fun copy(
    clipindex: Int = this.clipindex,
    denoiseTableType: String = this.denoiseTableType,
    isFast: Boolean? = this.isFast,
    overlap: Int? = this.overlap,
    unknownFields: ByteString = this.unknownFields
  ): BlockDenoiseParamV2 = BlockDenoiseParamV2(clipindex, denoiseTableType, isFast, overlap, unknownFields)

  class Builder : Message.Builder<BlockDenoiseParamV2, Builder>() {
    @JvmField
    var clipindex: Int = 0

    @JvmField
    var denoiseTableType: String = ""

    @JvmField
    var isFast: Boolean? = null

    @JvmField
    var overlap: Int? = null

    override fun build(): BlockDenoiseParamV2 = BlockDenoiseParamV2(clipindex, denoiseTableType, isFast, overlap, buildUnknownFields())
  }

  companion object {
    private const val serialVersionUID: Long = 0L

    @JvmField
    var ADAPTER: ProtoAdapter<BlockDenoiseParamV2> = object : ProtoAdapter<BlockDenoiseParamV2>(
      FieldEncoding.LENGTH_DELIMITED, 
      BlockDenoiseParamV2::class, 
      "type.googleapis.com/insta360.cloud.message.BlockDenoiseParamV2", 
      Syntax.PROTO_3, 
      null, 
      "ins_export_information.proto"
    ) {
      // Must match encode. Example: clipindex=2, denoiseTableType="abc", isFast=null and overlap=0
      // give 1+1 for the varint, 1+1+3 for the string, nothing for isFast, and 2 for overlap, 9
      // bytes in all. Overlap costs only a key plus a zero length because the wrapper's inner 0 is
      // itself omitted.
      override fun encodedSize(value: BlockDenoiseParamV2): Int {
        var size = value.unknownFields.size
        if (value.clipindex != 0) size += ProtoAdapter.INT32.encodedSizeWithTag(1, value.clipindex)
        if (value.denoiseTableType != "") size += ProtoAdapter.STRING.encodedSizeWithTag(2, value.denoiseTableType)
        if (value.isFast != null) size += ProtoAdapter.BOOL_VALUE.encodedSizeWithTag(3, value.isFast)
        if (value.overlap != null) size += ProtoAdapter.INT32_VALUE.encodedSizeWithTag(4, value.overlap)
        return size
      }

      override fun encode(writer: ProtoWriter, value: BlockDenoiseParamV2) {
        if (value.clipindex != 0) ProtoAdapter.INT32.encodeWithTag(writer, 1, value.clipindex)
        if (value.denoiseTableType != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.denoiseTableType)
        // The check is for null, not for false, so isFast=false is still written as a wrapper.
        if (value.isFast != null) ProtoAdapter.BOOL_VALUE.encodeWithTag(writer, 3, value.isFast)
        if (value.overlap != null) ProtoAdapter.INT32_VALUE.encodeWithTag(writer, 4, value.overlap)
        writer.writeBytes(value.unknownFields)
      }

      // Writes from the end in reverse tag order, so read forward the bytes match the other
      // encode: tags 1 to 4, then the unknown fields.
      override fun encode(writer: com.squareup.wire.ReverseProtoWriter, value: BlockDenoiseParamV2) {
        writer.writeBytes(value.unknownFields)
        if (value.overlap != null) ProtoAdapter.INT32_VALUE.encodeWithTag(writer, 4, value.overlap)
        if (value.isFast != null) ProtoAdapter.BOOL_VALUE.encodeWithTag(writer, 3, value.isFast)
        if (value.denoiseTableType != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.denoiseTableType)
        if (value.clipindex != 0) ProtoAdapter.INT32.encodeWithTag(writer, 1, value.clipindex)
      }

      // Wrapper fields start as null and stay null when their tag is absent. clipindex and
      // denoiseTableType fall back to 0 and the empty string, the same values that encode omits.
      override fun decode(reader: ProtoReader): BlockDenoiseParamV2 {
        var clipindex: Int = 0
        var denoiseTableType: String = ""
        var isFast: Boolean? = null
        var overlap: Int? = null
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> clipindex = ProtoAdapter.INT32.decode(reader)
            2 -> denoiseTableType = ProtoAdapter.STRING.decode(reader)
            3 -> isFast = ProtoAdapter.BOOL_VALUE.decode(reader)
            4 -> overlap = ProtoAdapter.INT32_VALUE.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return BlockDenoiseParamV2(
          clipindex = clipindex,
          denoiseTableType = denoiseTableType,
          isFast = isFast,
          overlap = overlap,
          unknownFields = unknownFields
        )
      }

      // Wrapper values go through their own adapters' redact, and the unknown bytes are dropped;
      // clipindex and denoiseTableType are kept as they are.
      override fun redact(value: BlockDenoiseParamV2): BlockDenoiseParamV2 = value.copy(
        isFast = value.isFast?.let(ProtoAdapter.BOOL_VALUE::redact),
        overlap = value.overlap?.let(ProtoAdapter.INT32_VALUE::redact),
        unknownFields = ByteString.EMPTY
      )
    }
  }
}
