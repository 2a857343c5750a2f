/*
 * Holds one proto3 message with a denoise on/off flag, an optional denosieType integer and two
 * repeated lists of nested messages, and converts it to and from wire bytes through the companion
 * ADAPTER. Decoding fills one local variable per tag and then builds an instance. Encoding writes
 * fields 1 to 4 and then any unknown fields; the reverse writer runs the same steps backwards so
 * the bytes come out in that same order. Builder, newBuilder and copy move the same five values
 * between instance and builder, and equals, hashCode and toString all read those five values.
 */
package insta360.cloud.message

import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.WireField
import com.squareup.wire.FieldEncoding
import com.squareup.wire.ProtoReader
import com.squareup.wire.Syntax.PROTO_3
import okio.ByteString
import com.squareup.wire.`internal`.immutableCopyOf
import com.squareup.wire.`internal`.redactElements

/**
 * enableDenoise uses OMIT_IDENTITY, so false is never written and a missing tag 1 decodes back to
 * false; the other three fields are declared again in the body from these plain parameters, and
 * with all defaults no field is encoded.
 */
class ExportInfoDenoiseSettings(
  @field:WireField(
    tag = 1,
    adapter = "com.squareup.wire.ProtoAdapter#BOOL",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 0,
  )
  @JvmField
  val enableDenoise: Boolean = false,
  denosieType: Int? = null,
  blockDenoiseParam: List<BlockDenoiseParam> = emptyList(),
  blockDenoiseParamV2: List<BlockDenoiseParamV2> = emptyList(),
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<ExportInfoDenoiseSettings, ExportInfoDenoiseSettings.Builder>(ADAPTER, unknownFields)
    {
  /**
   * INT32_VALUE is the wrapper-message adapter, so null means absent and any non-null value, 0
   * included, is written; e.g. 7 under tag 2 takes four bytes: the tag, a length of 2, and the
   * inner tag-and-value pair.
   */
  @field:WireField(
    tag = 2,
    adapter = "com.squareup.wire.ProtoAdapter#INT32_VALUE",
    schemaIndex = 1,
  )
  @JvmField
  val denosieType: Int? = denosieType

  /**
   * Each element is its own tag-3 record, and decode appends them in the order they arrive; an
   * empty list writes nothing.
   */
  @field:WireField(
    tag = 3,
    adapter = "insta360.cloud.message.BlockDenoiseParam#ADAPTER",
    label = WireField.Label.REPEATED,
    schemaIndex = 2,
  )
  @JvmField
  val blockDenoiseParam: List<BlockDenoiseParam> = immutableCopyOf("blockDenoiseParam",
      blockDenoiseParam)

  /**
   * Same shape as blockDenoiseParam but under tag 4; the two lists are separate fields, and
   * nothing merges one into the other.
   */
  @field:WireField(
    tag = 4,
    adapter = "insta360.cloud.message.BlockDenoiseParamV2#ADAPTER",
    label = WireField.Label.REPEATED,
    schemaIndex = 3,
  )
  @JvmField
  val blockDenoiseParamV2: List<BlockDenoiseParamV2> = immutableCopyOf("blockDenoiseParamV2",
      blockDenoiseParamV2)

  /**
   * Hands the current lists to the builder as they are and appends the stored unknown fields, so
   * build() on an unchanged builder gives an equal message.
   */
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.enableDenoise = enableDenoise
    builder.denosieType = denosieType
    builder.blockDenoiseParam = blockDenoiseParam
    builder.blockDenoiseParamV2 = blockDenoiseParamV2
    builder.addUnknownFields(unknownFields)
    return builder
  }

  /**
   * Unknown fields are compared first and count toward equality, so two messages with matching
   * named fields but different unread bytes are not equal; lists compare element by element.
   */
  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is ExportInfoDenoiseSettings) return false
    if (unknownFields != other.unknownFields) return false
    if (enableDenoise != other.enableDenoise) return false
    if (denosieType != other.denosieType) return false
    if (blockDenoiseParam != other.blockDenoiseParam) return false
    if (blockDenoiseParamV2 != other.blockDenoiseParamV2) return false
    return true
  }

  /**
   * The result is cached in the base class's hashCode field, with 0 meaning not yet computed. Each
   * step multiplies the running value by 37 and adds the next field's hash, and a null denosieType
   * adds 0. If the final sum happens to be 0, it is recomputed on every call.
   */
  override fun hashCode(): Int {
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + enableDenoise.hashCode()
      result = result * 37 + (denosieType?.hashCode() ?: 0)
      result = result * 37 + blockDenoiseParam.hashCode()
      result = result * 37 + blockDenoiseParamV2.hashCode()
      hashCode = result
    }
    return result
  }

  /**
   * enableDenoise is always listed, but denosieType appears only when non-null and each list only
   * when non-empty; e.g. only enableDenoise = true prints
   * ExportInfoDenoiseSettings{enableDenoise=true}.
   */
  override fun toString(): String {
    val result = mutableListOf<String>()
    result += """enableDenoise=$enableDenoise"""
    if (denosieType != null) result += """denosieType=$denosieType"""
    if (blockDenoiseParam.isNotEmpty()) result += """blockDenoiseParam=$blockDenoiseParam"""
    if (blockDenoiseParamV2.isNotEmpty()) result +=
        """blockDenoiseParamV2=$blockDenoiseParamV2"""
    return result.joinToString(prefix = "ExportInfoDenoiseSettings{", separator = ", ", postfix =
        "}")
  }

  /**
   * Arguments are passed by position, so their order must stay in step with the primary
   * constructor's parameter order.
   */
  fun copy(
    enableDenoise: Boolean = this.enableDenoise,
    denosieType: Int? = this.denosieType,
    blockDenoiseParam: List<BlockDenoiseParam> = this.blockDenoiseParam,
    blockDenoiseParamV2: List<BlockDenoiseParamV2> = this.blockDenoiseParamV2,
    unknownFields: ByteString = this.unknownFields,
  ): ExportInfoDenoiseSettings = ExportInfoDenoiseSettings(enableDenoise, denosieType,
      blockDenoiseParam, blockDenoiseParamV2, unknownFields)

  /**
   * Mutable counterpart whose fields start at the constructor's defaults; build() attaches the
   * unknown fields gathered through addUnknownFields.
   */
  class Builder : Message.Builder<ExportInfoDenoiseSettings, Builder>() {
    @JvmField
    var enableDenoise: Boolean = false

    @JvmField
    var denosieType: Int? = null

    @JvmField
    var blockDenoiseParam: List<BlockDenoiseParam> = emptyList()

    @JvmField
    var blockDenoiseParamV2: List<BlockDenoiseParamV2> = emptyList()

    override fun build(): ExportInfoDenoiseSettings = ExportInfoDenoiseSettings(
      enableDenoise = enableDenoise,
      denosieType = denosieType,
      blockDenoiseParam = blockDenoiseParam,
      blockDenoiseParamV2 = blockDenoiseParamV2,
      unknownFields = buildUnknownFields()
    )
  }

  companion object {
    /**
     * Length-delimited proto3 adapter registered under this type URL. encodedSize and both encode
     * methods must skip exactly the same fields, because the size becomes the length prefix when
     * this message is nested.
     */
    @JvmField
    val ADAPTER: ProtoAdapter<ExportInfoDenoiseSettings> = object :
        ProtoAdapter<ExportInfoDenoiseSettings>(
      FieldEncoding.LENGTH_DELIMITED, 
      ExportInfoDenoiseSettings::class, 
      "type.googleapis.com/insta360.cloud.message.ExportInfoDenoiseSettings", 
      PROTO_3, 
      null, 
      "ins_export_information.proto"
    ) {
      override fun encodedSize(value: ExportInfoDenoiseSettings): Int {
        var size = value.unknownFields.size
        // Sizes follow the same conditions as encode; e.g. enableDenoise = true adds 2 bytes (one
        // tag byte for field 1 and one varint byte), and false adds nothing.
        if (value.enableDenoise != false) size += ProtoAdapter.BOOL.encodedSizeWithTag(1,
            value.enableDenoise)
        if (value.denosieType != null) size += ProtoAdapter.INT32_VALUE.encodedSizeWithTag(2,
            value.denosieType)
        size += BlockDenoiseParam.ADAPTER.asRepeated().encodedSizeWithTag(3, value.blockDenoiseParam)
        size += BlockDenoiseParamV2.ADAPTER.asRepeated().encodedSizeWithTag(4,
            value.blockDenoiseParamV2)
        return size
      }

      override fun encode(writer: ProtoWriter, value: ExportInfoDenoiseSettings) {
        if (value.enableDenoise != false) ProtoAdapter.BOOL.encodeWithTag(writer, 1,
            value.enableDenoise)
        if (value.denosieType != null) ProtoAdapter.INT32_VALUE.encodeWithTag(writer, 2,
            value.denosieType)
        BlockDenoiseParam.ADAPTER.asRepeated().encodeWithTag(writer, 3, value.blockDenoiseParam)
        BlockDenoiseParamV2.ADAPTER.asRepeated().encodeWithTag(writer, 4, value.blockDenoiseParamV2)
        writer.writeBytes(value.unknownFields)
      }

      // The reverse writer builds its output back to front, so the steps run from unknown fields
      // down to tag 1 and the bytes end up in the same order as the forward encode.
      override fun encode(writer: ReverseProtoWriter, value: ExportInfoDenoiseSettings) {
        writer.writeBytes(value.unknownFields)
        BlockDenoiseParamV2.ADAPTER.asRepeated().encodeWithTag(writer, 4, value.blockDenoiseParamV2)
        BlockDenoiseParam.ADAPTER.asRepeated().encodeWithTag(writer, 3, value.blockDenoiseParam)
        if (value.denosieType != null) ProtoAdapter.INT32_VALUE.encodeWithTag(writer, 2,
            value.denosieType)
        if (value.enableDenoise != false) ProtoAdapter.BOOL.encodeWithTag(writer, 1,
            value.enableDenoise)
      }

      // Reads tags in wire order until the message ends. A repeated tag 1 or 2 keeps the last
      // value, and tags 3 and 4 append to their lists. Any other tag is kept by readUnknownField
      // and returned by forEachTag as the unknown-field bytes.
      override fun decode(reader: ProtoReader): ExportInfoDenoiseSettings {
        var enableDenoise: Boolean = false
        var denosieType: Int? = null
        val blockDenoiseParam = mutableListOf<BlockDenoiseParam>()
        val blockDenoiseParamV2 = mutableListOf<BlockDenoiseParamV2>()
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> enableDenoise = ProtoAdapter.BOOL.decode(reader)
            2 -> denosieType = ProtoAdapter.INT32_VALUE.decode(reader)
            3 -> blockDenoiseParam.add(BlockDenoiseParam.ADAPTER.decode(reader))
            4 -> blockDenoiseParamV2.add(BlockDenoiseParamV2.ADAPTER.decode(reader))
            else -> reader.readUnknownField(tag)
          }
        }
        return ExportInfoDenoiseSettings(
          enableDenoise = enableDenoise,
          denosieType = denosieType,
          blockDenoiseParam = blockDenoiseParam,
          blockDenoiseParamV2 = blockDenoiseParamV2,
          unknownFields = unknownFields
        )
      }

      // Keeps enableDenoise, passes a set denosieType through INT32_VALUE's redact, redacts each
      // element of both lists with its own adapter, and drops the unknown fields.
      override fun redact(value: ExportInfoDenoiseSettings): ExportInfoDenoiseSettings =
          value.copy(
        denosieType = value.denosieType?.let(ProtoAdapter.INT32_VALUE::redact),
        blockDenoiseParam = value.blockDenoiseParam.redactElements(BlockDenoiseParam.ADAPTER),
        blockDenoiseParamV2 = value.blockDenoiseParamV2.redactElements(BlockDenoiseParamV2.ADAPTER),
        unknownFields = ByteString.EMPTY
      )
    }

    /**
     * Fixed serialization version read by Java serialization of the Message base.
     */
    private const val serialVersionUID: Long = 0L
  }
}
