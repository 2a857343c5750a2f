/*
 * Wraps a repeated list of FCBoxRect messages, stored under field 1, and turns it into protobuf
 * bytes and back through the companion ADAPTER. Decoding appends each tag-1 record in the order it
 * arrives and saves every other tag as raw unknown bytes, which both encoders write back so those
 * bytes survive a round trip. Instances never change: copy builds a new message, and newBuilder
 * loads a Builder whose build makes another. equals and hashCode both take the list and the
 * unknown bytes into account.
 */
package insta360.message

import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.WireField
import com.squareup.wire.FieldEncoding
import com.squareup.wire.ProtoReader
import com.squareup.wire.Syntax
import com.squareup.wire.internal.immutableCopyOf
import com.squareup.wire.internal.redactElements
import okio.ByteString

class FCDetectBox (
  detect_boxes: List<FCBoxRect> = emptyList(),
  unknownFields: ByteString = ByteString.EMPTY
) : Message<FCDetectBox, FCDetectBox.Builder>(ADAPTER, unknownFields) {
  /**
   * REPEATED means each FCBoxRect gets its own tag-1 record, and nothing at all is written for an
   * empty list.
   */
  @field:WireField(
    tag = 1,
    adapter = "insta360.message.FCBoxRect#ADAPTER",
    label = WireField.Label.REPEATED,
    schemaIndex = 0,
    jsonName = "detectBoxes"
  )
  @JvmField
  val detect_boxes: List<FCBoxRect> = immutableCopyOf("detect_boxes", detect_boxes)

  companion object {
    private const val serialVersionUID: Long = 0L

    @JvmField
    val ADAPTER: ProtoAdapter<FCDetectBox> = object : ProtoAdapter<FCDetectBox>(
      FieldEncoding.LENGTH_DELIMITED, 
      FCDetectBox::class, 
      "type.googleapis.com/insta360.message.FCDetectBox", 
      Syntax.PROTO_3, 
      null,
      "camera_frame_metadata.proto"
    ) {
      // The size is the unknown byte count plus the tagged, length-prefixed size of every box, so
      // a message with no boxes and no unknown bytes has size 0.
      override fun encodedSize(value: FCDetectBox): Int {
        var size = value.unknownFields.size
        size += FCBoxRect.ADAPTER.asRepeated().encodedSizeWithTag(1, value.detect_boxes)
        return size
      }

      // With a single field, the boxes land ahead of the unknown bytes in the finished output,
      // which is the same layout the forward encoder produces.
      override fun encode(writer: ReverseProtoWriter, value: FCDetectBox) {
        // The reverse writer takes unknown fields first, then fields from last to first.
        writer.writeBytes(value.unknownFields)
        FCBoxRect.ADAPTER.asRepeated().encodeWithTag(writer, 1, value.detect_boxes)
      }

      override fun encode(writer: ProtoWriter, value: FCDetectBox) {
        FCBoxRect.ADAPTER.asRepeated().encodeWithTag(writer, 1, value.detect_boxes)
        writer.writeBytes(value.unknownFields)
      }

      // The loop runs until nextTag returns -1 at this message's end, and a tag-1 record that
      // appears several times adds one box per record.
      override fun decode(reader: ProtoReader): FCDetectBox {
        val detect_boxes = mutableListOf<FCBoxRect>()
        val unknownFields = reader.beginMessage()
        while (true) {
          val tag = reader.nextTag()
          when (tag) {
            -1 -> break
            1 -> detect_boxes.add(FCBoxRect.ADAPTER.decode(reader))
            else -> reader.readUnknownField(tag)
          }
        }
        // The token from beginMessage must be passed back here to collect the unknown bytes read
        // in between.
        return FCDetectBox(
          detect_boxes = detect_boxes,
          unknownFields = reader.endMessageAndGetUnknownFields(unknownFields)
        )
      }

      // Each box goes through FCBoxRect's own redact, and the unknown bytes are dropped.
      override fun redact(value: FCDetectBox): FCDetectBox = value.copy(
        detect_boxes = value.detect_boxes.redactElements(FCBoxRect.ADAPTER),
        unknownFields = ByteString.EMPTY
      )
    }
  }

  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.detect_boxes = detect_boxes
    builder.addUnknownFields(unknownFields)
    return builder
  }

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is FCDetectBox) return false
    if (unknownFields != other.unknownFields) return false
    if (detect_boxes != other.detect_boxes) return false
    return true
  }

  /**
   * The cached value in the inherited hashCode field starts at 0, so a computed result that is
   * itself 0 is recomputed on every call.
   */
  override fun hashCode(): Int {
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + detect_boxes.hashCode()
      hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    // An empty list prints as FCDetectBox{}.
    if (detect_boxes.isNotEmpty()) result += """detect_boxes=$detect_boxes"""
    return result.joinToString(
      prefix = "FCDetectBox{",
      separator = ", ",
      postfix = "}"
    )
  }

  fun copy(
    detect_boxes: List<FCBoxRect> = this.detect_boxes,
    unknownFields: ByteString = this.unknownFields
  ): FCDetectBox = FCDetectBox(detect_boxes, unknownFields)

  /**
   * build attaches whatever unknown fields were added to this builder, such as those newBuilder
   * copies over.
   */
  class Builder : Message.Builder<FCDetectBox, Builder>() {
    @JvmField
    var detect_boxes: List<FCBoxRect> = emptyList()

    override fun build(): FCDetectBox = FCDetectBox(
      detect_boxes = detect_boxes,
      unknownFields = buildUnknownFields()
    )
  }
}
