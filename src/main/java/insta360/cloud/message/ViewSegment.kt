/*
 * Groups a ViewDataType, an optional AspectRatio and an ordered list of ViewData entries into one
 * immutable proto3 message, and converts it to and from protobuf bytes through ADAPTER. The list
 * is sized, encoded, decoded and redacted by handing each element to ViewData.ADAPTER. A type
 * equal to KeyFramePoint and a null aspectRatio are not written, and decoding restores those
 * defaults. An enum number that ViewDataType.ADAPTER rejects is kept among the unknown fields
 * rather than failing the decode.
 */
package insta360.cloud.message

import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoAdapter.EnumConstantNotFoundException
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.WireField
import com.squareup.wire.internal.immutableCopyOf
import com.squareup.wire.internal.redactElements
import com.squareup.wire.FieldEncoding
import com.squareup.wire.ProtoReader
import com.squareup.wire.Syntax
import okio.ByteString

@OptIn(markerClass = arrayOf(ExperimentalStdlibApi::class))
class ViewSegment(
  @field:WireField(
    tag = 1,
    adapter = "insta360.cloud.message.ViewDataType#ADAPTER",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 0,
  )
  @JvmField
  val type: ViewDataType = ViewDataType.KeyFramePoint,
  @field:WireField(
    tag = 2,
    adapter = "insta360.cloud.message.AspectRatio#ADAPTER",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 1,
  )
  @JvmField
  val aspectRatio: AspectRatio? = null,
  keyPoints: List<ViewData> = emptyList(),
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<ViewSegment, ViewSegment.Builder>(ADAPTER, unknownFields) {
  /**
   * keyPoints is declared in the body so that the constructor argument passes through
   * immutableCopyOf; the message then holds an immutable copy, not the list the caller or decoder
   * passed in.
   */
  @field:WireField(
    tag = 3,
    adapter = "insta360.cloud.message.ViewData#ADAPTER",
    label = WireField.Label.REPEATED,
    schemaIndex = 2,
  )
  @JvmField
  val keyPoints: List<ViewData> = immutableCopyOf("keyPoints", keyPoints)

  /**
   * The builder receives this message's list itself; build() copies it again through the
   * constructor.
   */
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.type = type
    builder.aspectRatio = aspectRatio
    builder.keyPoints = keyPoints
    builder.addUnknownFields(unknownFields)
    return builder
  }

  /**
   * List equality compares entries in order using ViewData.equals, so the same points in a
   * different order are unequal.
   */
  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is ViewSegment) return false
    if (unknownFields != other.unknownFields) return false
    if (type != other.type) return false
    if (aspectRatio != other.aspectRatio) return false
    if (keyPoints != other.keyPoints) return false
    return true
  }

  /**
   * Cached in the inherited hashCode field with 0 meaning not yet computed; a null aspectRatio
   * contributes 0.
   */
  override fun hashCode(): Int {
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + type.hashCode()
      result = result * 37 + (aspectRatio?.hashCode() ?: 0)
      result = result * 37 + keyPoints.hashCode()
      hashCode = result
    }
    return result
  }

  /**
   * type is always printed, while aspectRatio appears only when set and keyPoints only when
   * non-empty; unknownFields is never printed.
   */
  override fun toString(): String {
    val result = mutableListOf<String>()
    result += """type=$type"""
    if (aspectRatio != null) result += """aspectRatio=$aspectRatio"""
    if (keyPoints.isNotEmpty()) result += """keyPoints=$keyPoints"""
    return result.joinToString(prefix = "ViewSegment{", separator = ", ", postfix = "}")
  }

  /**
   * A keyPoints argument goes through the constructor, so it is copied again.
   */
  fun copy(
    type: ViewDataType = this.type,
    aspectRatio: AspectRatio? = this.aspectRatio,
    keyPoints: List<ViewData> = this.keyPoints,
    unknownFields: ByteString = this.unknownFields,
  ): ViewSegment = ViewSegment(type, aspectRatio, keyPoints, unknownFields)

  /**
   * Assigning keyPoints replaces the whole list; it starts empty, giving a message with no points.
   */
  class Builder : Message.Builder<ViewSegment, Builder>() {
    @JvmField
    var type: ViewDataType = ViewDataType.KeyFramePoint

    @JvmField
    var aspectRatio: AspectRatio? = null

    @JvmField
    var keyPoints: List<ViewData> = emptyList()

    override fun build(): ViewSegment = ViewSegment(
      type = type,
      aspectRatio = aspectRatio,
      keyPoints = keyPoints,
      unknownFields = buildUnknownFields()
    )
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<ViewSegment> = object : ProtoAdapter<ViewSegment>(
      FieldEncoding.LENGTH_DELIMITED,
      ViewSegment::class,
      "type.googleapis.com/insta360.cloud.message.ViewSegment",
      Syntax.PROTO_3,
      null,
      "ins_player_edit_data.proto"
    ) {
      // The list term is added unconditionally, and an empty list adds 0 bytes. Each entry costs a
      // key, a length prefix and that ViewData's own encodedSize, since ViewData uses
      // LENGTH_DELIMITED.
      override fun encodedSize(`value`: ViewSegment): Int {
        var size = value.unknownFields.size
        // The default type is left out, matching the decode default, so a KeyFramePoint segment
        // contributes no bytes for tag 1.
        if (value.type != ViewDataType.KeyFramePoint) size +=
            ViewDataType.ADAPTER.encodedSizeWithTag(1, value.type)
        if (value.aspectRatio != null) size += AspectRatio.ADAPTER.encodedSizeWithTag(2,
            value.aspectRatio)
        size += ViewData.ADAPTER.asRepeated().encodedSizeWithTag(3, value.keyPoints)
        return size
      }

      // Writes tags 1, 2 and 3 in order, one tag-3 record per list entry, then appends the unknown
      // bytes.
      override fun encode(writer: ProtoWriter, `value`: ViewSegment) {
        if (value.type != ViewDataType.KeyFramePoint) ViewDataType.ADAPTER.encodeWithTag(writer, 1,
            value.type)
        if (value.aspectRatio != null) AspectRatio.ADAPTER.encodeWithTag(writer, 2,
            value.aspectRatio)
        ViewData.ADAPTER.asRepeated().encodeWithTag(writer, 3, value.keyPoints)
        writer.writeBytes(value.unknownFields)
      }

      // Runs backwards because ReverseProtoWriter fills from the end, giving the same final byte
      // order as the forward encode.
      override fun encode(writer: ReverseProtoWriter, `value`: ViewSegment) {
        writer.writeBytes(value.unknownFields)
        ViewData.ADAPTER.asRepeated().encodeWithTag(writer, 3, value.keyPoints)
        if (value.aspectRatio != null) AspectRatio.ADAPTER.encodeWithTag(writer, 2,
            value.aspectRatio)
        if (value.type != ViewDataType.KeyFramePoint) ViewDataType.ADAPTER.encodeWithTag(writer, 1,
            value.type)
      }

      @OptIn(ExperimentalStdlibApi::class)
      override fun decode(reader: ProtoReader): ViewSegment {
        var type: ViewDataType = ViewDataType.KeyFramePoint
        var aspectRatio: AspectRatio? = null
        // Entries are appended in the order read, so list order survives a round trip.
        val keyPoints = mutableListOf<ViewData>()
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            // Catching the exception keeps the raw number as a varint unknown field, so
            // re-encoding writes it back. type keeps its default or the last recognised value.
            1 -> try {
              type = ViewDataType.ADAPTER.decode(reader)
            } catch (e: EnumConstantNotFoundException) {
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            // A later tag 2 replaces any earlier one here.
            2 -> aspectRatio = AspectRatio.ADAPTER.decode(reader)
            3 -> keyPoints.add(ViewData.ADAPTER.decode(reader))
            else -> reader.readUnknownField(tag)
          }
        }
        return ViewSegment(
          type = type,
          aspectRatio = aspectRatio,
          keyPoints = keyPoints,
          unknownFields = unknownFields
        )
      }

      // Redaction reaches into the nested AspectRatio and every list element through their own
      // adapters and drops this message's unknown bytes; type is kept as is.
      override fun redact(`value`: ViewSegment): ViewSegment = value.copy(
        aspectRatio = value.aspectRatio?.let(AspectRatio.ADAPTER::redact),
        keyPoints = value.keyPoints.redactElements(ViewData.ADAPTER),
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
