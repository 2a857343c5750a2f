/*
 * Defines a proto3 message that groups four optional nested messages describing a camera frame,
 * built on the Wire runtime. Unlike scalar fields, each of these is simply present or absent: null
 * means absent, is never written, and decodes back as null. The companion ADAPTER sizes, encodes
 * and decodes by handing each present field to that nested type's own ADAPTER under its tag.
 * Builder, newBuilder and copy produce changed instances without mutating one, and redact cleans
 * every nested message in turn.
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
import okio.ByteString

/**
 * The properties use snake_case names with tags 1 to 4. jsonName sets the camelCase keys used for
 * JSON, and these match the Builder's field names.
 */
class FCCameraFrameMetaData(
    @field:WireField(adapter = "insta360.message.FCTrackingBox#ADAPTER", jsonName = "trackingBox", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 0, tag = 1) @JvmField val tracking_box: FCTrackingBox? = null,
    @field:WireField(adapter = "insta360.message.FCFaceDetectedBox#ADAPTER", jsonName = "faceDetectedBoxes", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 1, tag = 2) @JvmField val face_detected_boxes: FCFaceDetectedBox? = null,
    @field:WireField(adapter = "insta360.message.FCHomePoint#ADAPTER", jsonName = "homePoint", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 2, tag = 3) @JvmField val home_point: FCHomePoint? = null,
    @field:WireField(adapter = "insta360.message.FCDetectBox#ADAPTER", jsonName = "detectBox", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 3, tag = 4) @JvmField val detect_box: FCDetectBox? = null,
    unknownFields: ByteString = ByteString.EMPTY
) : Message<FCCameraFrameMetaData, FCCameraFrameMetaData.Builder>(ADAPTER, unknownFields) {
    fun copy(
        tracking_box: FCTrackingBox? = this.tracking_box,
        face_detected_boxes: FCFaceDetectedBox? = this.face_detected_boxes,
        home_point: FCHomePoint? = this.home_point,
        detect_box: FCDetectBox? = this.detect_box,
        unknownFields: ByteString = this.unknownFields
    ): FCCameraFrameMetaData =
        FCCameraFrameMetaData(tracking_box, face_detected_boxes, home_point, detect_box, unknownFields)

    /**
     * Nested messages are compared with their own equals. Two frames are equal when each field is
     * null in both or equal in both, and differing unknown bytes alone make them unequal.
     */
    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is FCCameraFrameMetaData) return false
        if (unknownFields != other.unknownFields) return false
        if (tracking_box != other.tracking_box) return false
        if (face_detected_boxes != other.face_detected_boxes) return false
        if (home_point != other.home_point) return false
        if (detect_box != other.detect_box) return false
        return true
    }

    /**
     * Absent fields still contribute 0 at their position. With only home_point set, the result is
     * ((u*37+0)*37+0)*37+h, then *37+0, where u is the unknown-bytes hash and h is the home
     * point's hash. A zero result is recomputed on each call.
     */
    override fun hashCode(): Int {
        var result = hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + (tracking_box?.hashCode() ?: 0)
            result = result * 37 + (face_detected_boxes?.hashCode() ?: 0)
            result = result * 37 + (home_point?.hashCode() ?: 0)
            result = result * 37 + (detect_box?.hashCode() ?: 0)
            hashCode = result
        }
        return result
    }

    /**
     * The builder's fields take the camelCase names, and this message's unknown bytes are carried
     * over so that build() can reproduce them.
     */
    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.trackingBox = tracking_box
        builder.faceDetectedBoxes = face_detected_boxes
        builder.homePoint = home_point
        builder.detectBox = detect_box
        builder.addUnknownFields(unknownFields)
        return builder
    }

    /**
     * Only present fields are listed, so a message with nothing set prints as
     * FCCameraFrameMetaData{}. Nested values print through their own toString.
     */
    override fun toString(): String {
        val parts = mutableListOf<String>()
        if (tracking_box != null) parts.add("tracking_box=$tracking_box")
        if (face_detected_boxes != null) parts.add("face_detected_boxes=$face_detected_boxes")
        if (home_point != null) parts.add("home_point=$home_point")
        if (detect_box != null) parts.add("detect_box=$detect_box")
        return parts.joinToString(prefix = "FCCameraFrameMetaData{", separator = ", ", postfix = "}")
    }

    class Builder : Message.Builder<FCCameraFrameMetaData, Builder>() {
        @JvmField
        var trackingBox: FCTrackingBox? = null

        @JvmField
        var faceDetectedBoxes: FCFaceDetectedBox? = null

        @JvmField
        var homePoint: FCHomePoint? = null

        @JvmField
        var detectBox: FCDetectBox? = null

        /**
         * Any builder field left null becomes an absent field in the built message.
         */
        override fun build(): FCCameraFrameMetaData =
            FCCameraFrameMetaData(trackingBox, faceDetectedBoxes, homePoint, detectBox, buildUnknownFields())
    }

    companion object {
        private const val serialVersionUID: Long = 0L

        @JvmField
        val ADAPTER: ProtoAdapter<FCCameraFrameMetaData> = object : ProtoAdapter<FCCameraFrameMetaData>(
            FieldEncoding.LENGTH_DELIMITED,
            FCCameraFrameMetaData::class,
            "type.googleapis.com/insta360.message.FCCameraFrameMetaData",
            Syntax.PROTO_3,
            null,
            "camera_frame_metadata.proto"
        ) {
            // Each present field adds a tag, a length prefix and the nested adapter's size. For
            // example, a non-null but empty nested message still costs two bytes (tag and zero
            // length). The null tests here must match those in encode.
            override fun encodedSize(value: FCCameraFrameMetaData): Int {
                var size = value.unknownFields.size
                if (value.tracking_box != null) size += FCTrackingBox.ADAPTER.encodedSizeWithTag(1, value.tracking_box)
                if (value.face_detected_boxes != null) size += FCFaceDetectedBox.ADAPTER.encodedSizeWithTag(2, value.face_detected_boxes)
                if (value.home_point != null) size += FCHomePoint.ADAPTER.encodedSizeWithTag(3, value.home_point)
                if (value.detect_box != null) size += FCDetectBox.ADAPTER.encodedSizeWithTag(4, value.detect_box)
                return size
            }

            override fun encode(writer: ProtoWriter, value: FCCameraFrameMetaData) {
                // A non-null nested message is written even if all its own fields are defaults,
                // which is how presence survives a round trip.
                if (value.tracking_box != null) FCTrackingBox.ADAPTER.encodeWithTag(writer, 1, value.tracking_box)
                if (value.face_detected_boxes != null) FCFaceDetectedBox.ADAPTER.encodeWithTag(writer, 2, value.face_detected_boxes)
                if (value.home_point != null) FCHomePoint.ADAPTER.encodeWithTag(writer, 3, value.home_point)
                if (value.detect_box != null) FCDetectBox.ADAPTER.encodeWithTag(writer, 4, value.detect_box)
                // The unknown bytes follow the known fields unchanged.
                writer.writeBytes(value.unknownFields)
            }

            // Reverse writer: unknown fields first, then fields from the highest tag down.
            override fun encode(writer: ReverseProtoWriter, value: FCCameraFrameMetaData) {
                // Writing from tag 4 down lets ReverseProtoWriter, which fills from the end,
                // produce the same byte order as the forward encode.
                writer.writeBytes(value.unknownFields)
                if (value.detect_box != null) FCDetectBox.ADAPTER.encodeWithTag(writer, 4, value.detect_box)
                if (value.home_point != null) FCHomePoint.ADAPTER.encodeWithTag(writer, 3, value.home_point)
                if (value.face_detected_boxes != null) FCFaceDetectedBox.ADAPTER.encodeWithTag(writer, 2, value.face_detected_boxes)
                if (value.tracking_box != null) FCTrackingBox.ADAPTER.encodeWithTag(writer, 1, value.tracking_box)
            }

            // Each known tag replaces the local value with a freshly decoded nested message. If a
            // tag appears twice, only the later message is kept and the two are not merged. Fields
            // never seen stay null.
            override fun decode(reader: ProtoReader): FCCameraFrameMetaData {
                val token = reader.beginMessage()
                var trackingBox: FCTrackingBox? = null
                var faceDetectedBoxes: FCFaceDetectedBox? = null
                var homePoint: FCHomePoint? = null
                var detectBox: FCDetectBox? = null
                while (true) {
                    val tag = reader.nextTag()
                    if (tag == -1) break
                    when (tag) {
                        1 -> trackingBox = FCTrackingBox.ADAPTER.decode(reader)
                        2 -> faceDetectedBoxes = FCFaceDetectedBox.ADAPTER.decode(reader)
                        3 -> homePoint = FCHomePoint.ADAPTER.decode(reader)
                        4 -> detectBox = FCDetectBox.ADAPTER.decode(reader)
                        else -> reader.readUnknownField(tag)
                    }
                }
                // This must come after the loop: it closes the scope opened by beginMessage and
                // returns the bytes gathered for unrecognized tags.
                val unknownFields = reader.endMessageAndGetUnknownFields(token)
                return FCCameraFrameMetaData(trackingBox, faceDetectedBoxes, homePoint, detectBox, unknownFields)
            }

            // Each present nested message is passed through its own adapter's redact, so redaction
            // reaches inside them. Absent fields stay null, and this message's unknown bytes are
            // dropped.
            override fun redact(value: FCCameraFrameMetaData): FCCameraFrameMetaData {
                return value.copy(
                    tracking_box = value.tracking_box?.let { FCTrackingBox.ADAPTER.redact(it) },
                    face_detected_boxes = value.face_detected_boxes?.let { FCFaceDetectedBox.ADAPTER.redact(it) },
                    home_point = value.home_point?.let { FCHomePoint.ADAPTER.redact(it) },
                    detect_box = value.detect_box?.let { FCDetectBox.ADAPTER.redact(it) },
                    unknownFields = ByteString.EMPTY
                )
            }
        }
    }
}
