/*
 * Carries the face_boxes list, a repeated FCBoxRect field with tag 1, and encodes or decodes it as
 * protobuf through the companion ADAPTER. The reader gathers tag-1 records into the list in wire
 * order, while unrecognised tags are buffered as unknown bytes that the writers emit again after
 * the boxes. Nothing is mutated after construction, so copy and the Builder returned by newBuilder
 * are the ways to get a changed message. Equality and the hash look at the boxes together with the
 * unknown bytes.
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

class FCFaceDetectedBox (
  face_boxes: List<FCBoxRect> = emptyList(),
  unknownFields: ByteString = ByteString.EMPTY
) : Message<FCFaceDetectedBox, FCFaceDetectedBox.Builder>(ADAPTER, unknownFields) {
  /**
   * jsonName sets the key faceBoxes for JSON, while face_boxes stays the Kotlin and proto name.
   */
  @field:WireField(
    tag = 1,
    adapter = "insta360.message.FCBoxRect#ADAPTER",
    label = WireField.Label.REPEATED,
    schemaIndex = 0,
    jsonName = "faceBoxes"
  )
  @JvmField
  val face_boxes: List<FCBoxRect> = immutableCopyOf("face_boxes", face_boxes)

  companion object {
    private const val serialVersionUID: Long = 0L

    // The ADAPTER is passed to the Message constructor above, so encoding any instance runs
    // through these overrides with LENGTH_DELIMITED encoding and proto3 syntax.
    @JvmField
    val ADAPTER: ProtoAdapter<FCFaceDetectedBox> = object : ProtoAdapter<FCFaceDetectedBox>(
      FieldEncoding.LENGTH_DELIMITED, 
      FCFaceDetectedBox::class, 
      "type.googleapis.com/insta360.message.FCFaceDetectedBox", 
      Syntax.PROTO_3, 
      null,
      "camera_frame_metadata.proto"
    ) {
      // An empty list contributes 0, so a message with no boxes and no unknown bytes has size 0.
      override fun encodedSize(value: FCFaceDetectedBox): Int {
        var size = value.unknownFields.size
        size += FCBoxRect.ADAPTER.asRepeated().encodedSizeWithTag(1, value.face_boxes)
        return size
      }

      override fun encode(writer: ReverseProtoWriter, value: FCFaceDetectedBox) {
        // The reverse writer takes unknown fields first, then fields from last to first.
        writer.writeBytes(value.unknownFields)
        FCBoxRect.ADAPTER.asRepeated().encodeWithTag(writer, 1, value.face_boxes)
      }

      // The forward writer emits the boxes first, then the retained unknown bytes.
      override fun encode(writer: ProtoWriter, value: FCFaceDetectedBox) {
        FCBoxRect.ADAPTER.asRepeated().encodeWithTag(writer, 1, value.face_boxes)
        writer.writeBytes(value.unknownFields)
      }

      // Each tag-1 record is decoded to one FCBoxRect and appended, and unknown tags go into the
      // buffer that beginMessage opened.
      override fun decode(reader: ProtoReader): FCFaceDetectedBox {
        val face_boxes = mutableListOf<FCBoxRect>()
        val unknownFields = reader.beginMessage()
        while (true) {
          val tag = reader.nextTag()
          when (tag) {
            -1 -> break
            1 -> face_boxes.add(FCBoxRect.ADAPTER.decode(reader))
            else -> reader.readUnknownField(tag)
          }
        }
        return FCFaceDetectedBox(
          face_boxes = face_boxes,
          unknownFields = reader.endMessageAndGetUnknownFields(unknownFields)
        )
      }

      override fun redact(value: FCFaceDetectedBox): FCFaceDetectedBox = value.copy(
        face_boxes = value.face_boxes.redactElements(FCBoxRect.ADAPTER),
        unknownFields = ByteString.EMPTY
      )
    }
  }

  /**
   * The builder shares this message's list reference, and build passes that list back through the
   * constructor.
   */
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.face_boxes = face_boxes
    builder.addUnknownFields(unknownFields)
    return builder
  }

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is FCFaceDetectedBox) return false
    if (unknownFields != other.unknownFields) return false
    if (face_boxes != other.face_boxes) return false
    return true
  }

  /**
   * The hash is unknownFields.hashCode() * 37 + face_boxes.hashCode(), and any nonzero result is
   * cached in the inherited field.
   */
  override fun hashCode(): Int {
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + face_boxes.hashCode()
      hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    if (face_boxes.isNotEmpty()) result += """face_boxes=$face_boxes"""
    return result.joinToString(
      prefix = "FCFaceDetectedBox{",
      separator = ", ",
      postfix = "}"
    )
  }

  /**
   * Arguments left out keep this message's values, so copy(face_boxes = emptyList()) still carries
   * the unknown bytes.
   */
  fun copy(
    face_boxes: List<FCBoxRect> = this.face_boxes,
    unknownFields: ByteString = this.unknownFields
  ): FCFaceDetectedBox = FCFaceDetectedBox(face_boxes, unknownFields)

  class Builder : Message.Builder<FCFaceDetectedBox, Builder>() {
    @JvmField
    var face_boxes: List<FCBoxRect> = emptyList()

    override fun build(): FCFaceDetectedBox = FCFaceDetectedBox(
      face_boxes = face_boxes,
      unknownFields = buildUnknownFields()
    )
  }
}
