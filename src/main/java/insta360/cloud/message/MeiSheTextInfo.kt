/*
 * Defines a protobuf message for a text item: an index, a packed list of floats named colorARGB,
 * the text, a font name, an optional weight, an italic flag and a uuid. The adapter converts it to
 * and from the wire format. Scalar and string fields are written only when non-default. weight
 * uses an INT32_VALUE wrapper, so null (absent) and 0 stay distinct through encoding. The list is
 * always passed to the packed float adapter, whatever its length. Decoding collects every tag-2
 * value into one list, and tags it does not know are kept as raw bytes. newBuilder/build and copy
 * both carry over every field together with those bytes.
 */
package insta360.cloud.message

import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.WireField
import com.squareup.wire.FieldEncoding
import com.squareup.wire.ProtoReader
import com.squareup.wire.Syntax
import com.squareup.wire.internal.immutableCopyOf
import com.squareup.wire.internal.sanitize
import okio.ByteString

/**
 * colorARGB and text are plain constructor parameters that feed the body properties declared
 * below, unlike the other fields, which are declared directly as vars.
 */
class MeiSheTextInfo(
  @WireField(
    tag = 1,
    adapter = "com.squareup.wire.ProtoAdapter#INT32",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 0,
  )
  @JvmField
  var index: Int = 0,
  colorARGB: List<Float> = emptyList(),
  text: String = "",
  @WireField(
    tag = 4,
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 3,
  )
  @JvmField
  var fontName: String = "",
  @WireField(
    tag = 5,
    adapter = "com.squareup.wire.ProtoAdapter#INT32_VALUE",
    schemaIndex = 4,
  )
  @JvmField
  var weight: Int? = null,
  @WireField(
    tag = 6,
    adapter = "com.squareup.wire.ProtoAdapter#BOOL",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 5,
  )
  @JvmField
  var italic: Boolean = false,
  @WireField(
    tag = 7,
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 6,
  )
  @JvmField
  var uuid: String = "",
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<MeiSheTextInfo, MeiSheTextInfo.Builder>(ADAPTER, unknownFields) {
  /**
   * PACKED means all the floats are written as one length-delimited run under tag 2, rather than
   * one tag per element.
   */
  @WireField(
    tag = 2,
    adapter = "com.squareup.wire.ProtoAdapter#FLOAT",
    label = WireField.Label.PACKED,
    schemaIndex = 1,
  )
  /**
   * The argument goes through immutableCopyOf, which is passed the property name. Because the
   * property is a var, it can still be reassigned later without that call.
   */
  @field:JvmField
  var colorARGB: List<Float> = immutableCopyOf("colorARGB", colorARGB)

  @WireField(
    tag = 3,
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 2,
  )
  @JvmField
  var text: String = text

  /**
   * The builder gets the same colorARGB list object as this message, not a new list.
   */
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.index = index
    builder.colorARGB = colorARGB
    builder.text = text
    builder.fontName = fontName
    builder.weight = weight
    builder.italic = italic
    builder.uuid = uuid
    builder.addUnknownFields(unknownFields)
    return builder
  }

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is MeiSheTextInfo) return false
    if (unknownFields != other.unknownFields) return false
    if (index != other.index) return false
    // List equality compares element by element in order, so the same colours in a different order
    // are not equal.
    if (colorARGB != other.colorARGB) return false
    if (text != other.text) return false
    if (fontName != other.fontName) return false
    if (weight != other.weight) return false
    if (italic != other.italic) return false
    if (uuid != other.uuid) return false
    return true
  }

  override fun hashCode(): Int {
    // The fields are mutable, so the hash is recomputed on every call. A null weight contributes 0,
    // the same as a weight of 0, so those two hash alike while equals still tells them apart.
    var result = 0
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + index.hashCode()
      result = result * 37 + colorARGB.hashCode()
      result = result * 37 + text.hashCode()
      result = result * 37 + fontName.hashCode()
      result = result * 37 + (weight?.hashCode() ?: 0)
      result = result * 37 + italic.hashCode()
      result = result * 37 + uuid.hashCode()
      hashCode = result
    }
    return result
  }

  /**
   * colorARGB is printed only when non-empty and weight only when non-null. String fields are
   * passed through sanitize, and the unknown bytes are not printed.
   */
  override fun toString(): String {
    val result = mutableListOf<String>()
    result += """index=$index"""
    if (colorARGB.isNotEmpty()) result += """colorARGB=$colorARGB"""
    result += """text=${sanitize(text)}"""
    result += """fontName=${sanitize(fontName)}"""
    if (weight != null) result += """weight=$weight"""
    result += """italic=$italic"""
    result += """uuid=${sanitize(uuid)}"""
    return result.joinToString(prefix = "MeiSheTextInfo{", separator = ", ", postfix = "}")
  }

  /**
   * colorARGB defaults to the current list object. The constructor then applies immutableCopyOf to
   * it again.
   */
  fun copy(
    index: Int = this.index,
    colorARGB: List<Float> = this.colorARGB,
    text: String = this.text,
    fontName: String = this.fontName,
    weight: Int? = this.weight,
    italic: Boolean = this.italic,
    uuid: String = this.uuid,
    unknownFields: ByteString = this.unknownFields,
  ): MeiSheTextInfo = MeiSheTextInfo(index, colorARGB, text, fontName, weight, italic, uuid,
      unknownFields)

  /**
   * weight starts as null, so build() without setting it gives a message whose weight is absent
   * rather than 0.
   */
  class Builder : Message.Builder<MeiSheTextInfo, Builder>() {
    @JvmField
    var index: Int = 0

    @JvmField
    var colorARGB: List<Float> = emptyList()

    @JvmField
    var text: String = ""

    @JvmField
    var fontName: String = ""

    @JvmField
    var weight: Int? = null

    @JvmField
    var italic: Boolean = false

    @JvmField
    var uuid: String = ""

    // Each field is passed by name to the primary constructor, so colorARGB again goes through
    // immutableCopyOf.
    override fun build(): MeiSheTextInfo = MeiSheTextInfo(
      index = index,
      colorARGB = colorARGB,
      text = text,
      fontName = fontName,
      weight = weight,
      italic = italic,
      uuid = uuid,
      unknownFields = buildUnknownFields()
    )
  }

  companion object {
    private const val serialVersionUID: Long = 0L

    /**
     * Passed to the Message superclass by the constructor; every encode, decode and redact of this
     * type goes through it.
     */
    @JvmField
    val ADAPTER: ProtoAdapter<MeiSheTextInfo> = object : ProtoAdapter<MeiSheTextInfo>(
      FieldEncoding.LENGTH_DELIMITED,
      MeiSheTextInfo::class, 
      "type.googleapis.com/insta360.cloud.message.MeiSheTextInfo", 
      Syntax.PROTO_3, 
      null, 
      "ins_cloud_special_effect.proto"
    ) {
      // Mirrors the conditions in encode so the computed size matches the bytes written. For
      // example, four colour floats add 18 bytes: 16 bytes of data, 1 length byte and a 1-byte
      // key.
      override fun encodedSize(value: MeiSheTextInfo): Int {
        var size = value.unknownFields.size 
        if (value.index != 0) size += ProtoAdapter.INT32.encodedSizeWithTag(1, value.index)
        size += ProtoAdapter.FLOAT.asPacked().encodedSizeWithTag(2, value.colorARGB)
        if (value.text != "") size += ProtoAdapter.STRING.encodedSizeWithTag(3, value.text)
        if (value.fontName != "") size += ProtoAdapter.STRING.encodedSizeWithTag(4, value.fontName)
        // Only null is skipped, so a weight of 0 is still written and decodes back as 0, not null.
        if (value.weight != null) size += ProtoAdapter.INT32_VALUE.encodedSizeWithTag(5, value.weight)
        if (value.italic != false) size += ProtoAdapter.BOOL.encodedSizeWithTag(6, value.italic)
        if (value.uuid != "") size += ProtoAdapter.STRING.encodedSizeWithTag(7, value.uuid)
        return size
      }

      // Writes fields in ascending tag order, then appends the unknown bytes.
      override fun encode(writer: ProtoWriter, value: MeiSheTextInfo) {
        if (value.index != 0) ProtoAdapter.INT32.encodeWithTag(writer, 1, value.index)
        ProtoAdapter.FLOAT.asPacked().encodeWithTag(writer, 2, value.colorARGB)
        if (value.text != "") ProtoAdapter.STRING.encodeWithTag(writer, 3, value.text)
        if (value.fontName != "") ProtoAdapter.STRING.encodeWithTag(writer, 4, value.fontName)
        if (value.weight != null) ProtoAdapter.INT32_VALUE.encodeWithTag(writer, 5, value.weight)
        if (value.italic != false) ProtoAdapter.BOOL.encodeWithTag(writer, 6, value.italic)
        if (value.uuid != "") ProtoAdapter.STRING.encodeWithTag(writer, 7, value.uuid)
        writer.writeBytes(value.unknownFields)
      }

      // Runs in the reverse order of encode because the writer fills backwards. The final bytes
      // come out in the same order as with the forward writer.
      override fun encode(writer: ReverseProtoWriter, value: MeiSheTextInfo) {
        writer.writeBytes(value.unknownFields) 
        if (value.uuid != "") ProtoAdapter.STRING.encodeWithTag(writer, 7, value.uuid)
        if (value.italic != false) ProtoAdapter.BOOL.encodeWithTag(writer, 6, value.italic)
        if (value.weight != null) ProtoAdapter.INT32_VALUE.encodeWithTag(writer, 5, value.weight)
        if (value.fontName != "") ProtoAdapter.STRING.encodeWithTag(writer, 4, value.fontName)
        if (value.text != "") ProtoAdapter.STRING.encodeWithTag(writer, 3, value.text)
        ProtoAdapter.FLOAT.asPacked().encodeWithTag(writer, 2, value.colorARGB)
        if (value.index != 0) ProtoAdapter.INT32.encodeWithTag(writer, 1, value.index)
      }

      // Each pass through tag 2 adds a single float. Separate tag-2 entries and packed runs
      // therefore all accumulate into the same list, in the order they were read.
      override fun decode(reader: ProtoReader): MeiSheTextInfo {
        var index: Int = 0
        var colorARGB: MutableList<Float>? = null
        var text: String = ""
        var fontName: String = ""
        var weight: Int? = null
        var italic: Boolean = false
        var uuid: String = ""
        val unknownFields = reader.beginMessage()
        while (true) {
          when (val tag = reader.nextTag()) {
            -1 -> break
            1 -> index = ProtoAdapter.INT32.decode(reader)
            2 -> {
              // The list is created only when the first tag-2 value arrives, and is sized from
              // that field's length. For example, a 16-byte packed run gives a capacity of 4. The
              // cap stops a very large length from overflowing Int.
              if (colorARGB == null) {
                // Each packed float takes 4 bytes, which bounds the element count.
                val initialCapacity = (reader.nextFieldMinLengthInBytes() / 4L)
                    .coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
                colorARGB = ArrayList(initialCapacity)
              }
              // Non-null at this point because the branch above assigned it if it was still null.
              colorARGB!!.add(ProtoAdapter.FLOAT.decode(reader))
            }
            3 -> text = ProtoAdapter.STRING.decode(reader)
            4 -> fontName = ProtoAdapter.STRING.decode(reader)
            // If tag 5 never appears, weight stays null and the message reports it as absent.
            5 -> weight = ProtoAdapter.INT32_VALUE.decode(reader)
            6 -> italic = ProtoAdapter.BOOL.decode(reader)
            7 -> uuid = ProtoAdapter.STRING.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        // When no tag 2 was read, the list is still null here and the message gets emptyList()
        // instead.
        return MeiSheTextInfo(
          index = index,
          colorARGB = colorARGB ?: emptyList(),
          text = text,
          fontName = fontName,
          weight = weight,
          italic = italic,
          uuid = uuid,
          unknownFields = reader.endMessageAndGetUnknownFields(unknownFields)
        )
      }

      // Only weight is passed to its adapter's redact, and only when it is non-null. Unknown bytes
      // are dropped, and all other fields are kept as they are.
      override fun redact(value: MeiSheTextInfo): MeiSheTextInfo = value.copy(
        weight = value.weight?.let(ProtoAdapter.INT32_VALUE::redact),
        unknownFields = ByteString.EMPTY
      )
    }
  }
}
