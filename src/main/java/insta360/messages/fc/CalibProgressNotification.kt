/*
 * Defines a protobuf message, built on the Wire library, that reports calibration progress through
 * ten optional fields: timestamps, enum states, a percentage, counters and an error string.
 * Instances are immutable. Changes go through copy or through newBuilder and then Builder.build.
 * The companion ADAPTER does all wire encoding and decoding, and the message's own methods never
 * touch bytes directly. Any field equal to its proto3 default is left out of the output, and
 * decode restores that same default when a tag is absent. Tags the adapter does not recognise are
 * kept in unknownFields, so they survive a decode and re-encode round trip.
 */
package insta360.messages.fc

import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.WireField
import com.squareup.wire.internal.sanitize
import com.squareup.wire.FieldEncoding
import com.squareup.wire.ProtoReader
import com.squareup.wire.Syntax
import okio.ByteString

/**
 * Each field's default must match the value that encodedSize, both encode overloads and decode
 * treat as absent. If one of these changes, all of them must change together, or a field could be
 * written but read back differently. unknownFields carries raw bytes for tags other than 1–10.
 */
class CalibProgressNotification(
    @field:WireField(adapter = "com.squareup.wire.ProtoAdapter#UINT64", jsonName = "timestampUs", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 0, tag = 1)
    @JvmField
    val timestamp_us: Long = 0L,
    @field:WireField(adapter = "insta360.messages.fc.CalibTypePb#ADAPTER", jsonName = "calibType", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 1, tag = 2)
    @JvmField
    val calib_type: CalibTypePb = CalibTypePb.CALIB_TYPE_NONE,
    @field:WireField(adapter = "insta360.messages.fc.CalibState#ADAPTER", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 2, tag = 3)
    @JvmField
    val state: CalibState = CalibState.CALIB_STATE_IDLE,
    @field:WireField(adapter = "com.squareup.wire.ProtoAdapter#FLOAT", jsonName = "progressPct", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 3, tag = 4)
    @JvmField
    val progress_pct: Float = 0.0f,
    @field:WireField(adapter = "insta360.messages.fc.ImuCalibFace#ADAPTER", jsonName = "currentFace", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 4, tag = 5)
    @JvmField
    val current_face: ImuCalibFace = ImuCalibFace.IMU_FACE_Z_UP,
    @field:WireField(adapter = "com.squareup.wire.ProtoAdapter#UINT32", jsonName = "faceReadyBitmap", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 5, tag = 6)
    @JvmField
    val face_ready_bitmap: Int = 0,
    @field:WireField(adapter = "com.squareup.wire.ProtoAdapter#INT32", jsonName = "faceRetryCount", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 6, tag = 7)
    @JvmField
    val face_retry_count: Int = 0,
    @field:WireField(adapter = "com.squareup.wire.ProtoAdapter#INT32", jsonName = "sampleCount", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 7, tag = 8)
    @JvmField
    val sample_count: Int = 0,
    @field:WireField(adapter = "com.squareup.wire.ProtoAdapter#INT32", jsonName = "errorCode", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 8, tag = 9)
    @JvmField
    val error_code: Int = 0,
    @field:WireField(adapter = "com.squareup.wire.ProtoAdapter#STRING", jsonName = "errorDetail", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 9, tag = 10)
    @JvmField
    val error_detail: String = "",
    unknownFields: ByteString = ByteString.EMPTY
) : Message<CalibProgressNotification, CalibProgressNotification.Builder>(ADAPTER, unknownFields) {
    // Builds a new instance in which every argument defaults to the current value, so a call such
    // as copy(progress_pct = 50f) changes one field and keeps the rest, including unknownFields.
    fun copy(
        timestamp_us: Long = this.timestamp_us,
        calib_type: CalibTypePb = this.calib_type,
        state: CalibState = this.state,
        progress_pct: Float = this.progress_pct,
        current_face: ImuCalibFace = this.current_face,
        face_ready_bitmap: Int = this.face_ready_bitmap,
        face_retry_count: Int = this.face_retry_count,
        sample_count: Int = this.sample_count,
        error_code: Int = this.error_code,
        error_detail: String = this.error_detail,
        unknownFields: ByteString = this.unknownFields
    ): CalibProgressNotification = CalibProgressNotification(
        timestamp_us, calib_type, state, progress_pct, current_face,
        face_ready_bitmap, face_retry_count, sample_count, error_code,
        error_detail, unknownFields
    )

    // unknownFields is compared first. Two messages with identical known fields are therefore
    // unequal if one of them carried extra unrecognised tags.
    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is CalibProgressNotification) return false
        if (unknownFields != other.unknownFields) return false
        if (timestamp_us != other.timestamp_us) return false
        if (calib_type != other.calib_type) return false
        if (state != other.state) return false
        if (progress_pct != other.progress_pct) return false
        if (current_face != other.current_face) return false
        if (face_ready_bitmap != other.face_ready_bitmap) return false
        if (face_retry_count != other.face_retry_count) return false
        if (sample_count != other.sample_count) return false
        if (error_code != other.error_code) return false
        if (error_detail != other.error_detail) return false
        return true
    }

    // Folds every field into the hash as result * 37 + fieldHash, starting from the hash of
    // unknownFields. The order matches the field order in equals.
    override fun hashCode(): Int {
        // hashCode is a cache field inherited from Message, where 0 means "not computed yet". If a
        // message's real hash happens to be 0, it is simply recomputed on every call.
        var result = hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + timestamp_us.hashCode()
            result = result * 37 + calib_type.hashCode()
            result = result * 37 + state.hashCode()
            result = result * 37 + progress_pct.hashCode()
            result = result * 37 + current_face.hashCode()
            result = result * 37 + face_ready_bitmap.hashCode()
            result = result * 37 + face_retry_count.hashCode()
            result = result * 37 + sample_count.hashCode()
            result = result * 37 + error_code.hashCode()
            result = result * 37 + error_detail.hashCode()
            hashCode = result
        }
        return result
    }

    // Copies every field into a fresh Builder. The Builder's fields use camelCase names that map
    // one to one onto the snake_case properties.
    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.timestampUs = timestamp_us
        builder.calibType = calib_type
        builder.state = state
        builder.progressPct = progress_pct
        builder.currentFace = current_face
        builder.faceReadyBitmap = face_ready_bitmap
        builder.faceRetryCount = face_retry_count
        builder.sampleCount = sample_count
        builder.errorCode = error_code
        builder.errorDetail = error_detail
        // Existing unrecognised bytes are appended to the builder, so build() carries them into
        // the new message.
        builder.addUnknownFields(unknownFields)
        return builder
    }

    // Always lists all ten fields, including ones at their default value, in a
    // "CalibProgressNotification{a=1, b=2}" layout.
    override fun toString(): String {
        val arrayList = ArrayList<String>()
        arrayList.add("timestamp_us=$timestamp_us")
        arrayList.add("calib_type=$calib_type")
        arrayList.add("state=$state")
        arrayList.add("progress_pct=$progress_pct")
        arrayList.add("current_face=$current_face")
        arrayList.add("face_ready_bitmap=$face_ready_bitmap")
        arrayList.add("face_retry_count=$face_retry_count")
        arrayList.add("sample_count=$sample_count")
        arrayList.add("error_code=$error_code")
        // Only the free-text field goes through Wire's sanitize, because it is the one field whose
        // content is not a number or an enum constant.
        arrayList.add("error_detail=" + sanitize(error_detail))
        return arrayList.joinToString(separator = ", ", prefix = "CalibProgressNotification{", postfix = "}")
    }

    // A mutable counterpart whose fields start at the same defaults as the constructor. Setting
    // nothing and calling build() gives a message that encodes to zero bytes.
    class Builder : Message.Builder<CalibProgressNotification, Builder>() {
        @JvmField var timestampUs: Long = 0L
        @JvmField var calibType: CalibTypePb = CalibTypePb.CALIB_TYPE_NONE
        @JvmField var state: CalibState = CalibState.CALIB_STATE_IDLE
        @JvmField var progressPct: Float = 0.0f
        @JvmField var currentFace: ImuCalibFace = ImuCalibFace.IMU_FACE_Z_UP
        @JvmField var faceReadyBitmap: Int = 0
        @JvmField var faceRetryCount: Int = 0
        @JvmField var sampleCount: Int = 0
        @JvmField var errorCode: Int = 0
        @JvmField var errorDetail: String = ""
        /**
         * buildUnknownFields() turns whatever was added through addUnknownFields into the
         * ByteString stored on the new message.
         */
        override fun build(): CalibProgressNotification = CalibProgressNotification(
            timestampUs, calibType, state, progressPct, currentFace,
            faceReadyBitmap, faceRetryCount, sampleCount, errorCode,
            errorDetail, buildUnknownFields()
        )
    }

    companion object {
        private const val serialVersionUID: Long = 0L

        /**
         * The single codec for this type. It reads and writes the message as a length-delimited
         * proto3 value, identified by the type URL given here.
         */
        @JvmField val ADAPTER: ProtoAdapter<CalibProgressNotification> = object : ProtoAdapter<CalibProgressNotification>(
            FieldEncoding.LENGTH_DELIMITED, CalibProgressNotification::class,
            "type.googleapis.com/insta360.messages.fc.CalibProgressNotification",
            Syntax.PROTO_3, null, "commands/flight_manager.proto"
        ) {
            // Must count exactly the bytes that encode writes, under the same default checks. A
            // length prefix computed from this would otherwise disagree with the body actually
            // written.
            override fun encodedSize(value: CalibProgressNotification): Int {
                var size = value.unknownFields.size
                if (value.timestamp_us != 0L) size += ProtoAdapter.UINT64.encodedSizeWithTag(1, value.timestamp_us)
                if (value.calib_type != CalibTypePb.CALIB_TYPE_NONE) size += CalibTypePb.ADAPTER.encodedSizeWithTag(2, value.calib_type)
                if (value.state != CalibState.CALIB_STATE_IDLE) size += CalibState.ADAPTER.encodedSizeWithTag(3, value.state)
                // An explicit equals call compares the boxed value, so -0.0f counts as different
                // from 0f and is still written. A NaN value is also written.
                if (!value.progress_pct.equals(0f)) size += ProtoAdapter.FLOAT.encodedSizeWithTag(4, value.progress_pct)
                if (value.current_face != ImuCalibFace.IMU_FACE_Z_UP) size += ImuCalibFace.ADAPTER.encodedSizeWithTag(5, value.current_face)
                // UINT32 and UINT64 values travel in signed Kotlin types. A bitmap with bit 31
                // set, for example, shows up as a negative Int but encodes as the matching
                // unsigned varint.
                if (value.face_ready_bitmap != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(6, value.face_ready_bitmap)
                if (value.face_retry_count != 0) size += ProtoAdapter.INT32.encodedSizeWithTag(7, value.face_retry_count)
                if (value.sample_count != 0) size += ProtoAdapter.INT32.encodedSizeWithTag(8, value.sample_count)
                if (value.error_code != 0) size += ProtoAdapter.INT32.encodedSizeWithTag(9, value.error_code)
                if (value.error_detail != "") size += ProtoAdapter.STRING.encodedSizeWithTag(10, value.error_detail)
                return size
            }

            // Writes fields in ascending tag order, skipping any field at its default. Unknown
            // bytes go last.
            override fun encode(writer: ProtoWriter, value: CalibProgressNotification) {
                if (value.timestamp_us != 0L) ProtoAdapter.UINT64.encodeWithTag(writer, 1, value.timestamp_us)
                if (value.calib_type != CalibTypePb.CALIB_TYPE_NONE) CalibTypePb.ADAPTER.encodeWithTag(writer, 2, value.calib_type)
                if (value.state != CalibState.CALIB_STATE_IDLE) CalibState.ADAPTER.encodeWithTag(writer, 3, value.state)
                if (!value.progress_pct.equals(0f)) ProtoAdapter.FLOAT.encodeWithTag(writer, 4, value.progress_pct)
                if (value.current_face != ImuCalibFace.IMU_FACE_Z_UP) ImuCalibFace.ADAPTER.encodeWithTag(writer, 5, value.current_face)
                if (value.face_ready_bitmap != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 6, value.face_ready_bitmap)
                if (value.face_retry_count != 0) ProtoAdapter.INT32.encodeWithTag(writer, 7, value.face_retry_count)
                if (value.sample_count != 0) ProtoAdapter.INT32.encodeWithTag(writer, 8, value.sample_count)
                if (value.error_code != 0) ProtoAdapter.INT32.encodeWithTag(writer, 9, value.error_code)
                if (value.error_detail != "") ProtoAdapter.STRING.encodeWithTag(writer, 10, value.error_detail)
                // Unrecognised fields are re-emitted verbatim after the known ones, so data from a
                // newer schema passes through unchanged.
                writer.writeBytes(value.unknownFields)
            }

            // A ReverseProtoWriter builds output back to front, so fields are written in exactly
            // the opposite order from the forward encode. The final bytes come out in the same
            // order: tags 1 to 10, then the unknown bytes.
            override fun encode(writer: ReverseProtoWriter, value: CalibProgressNotification) {
                writer.writeBytes(value.unknownFields)
                if (value.error_detail != "") ProtoAdapter.STRING.encodeWithTag(writer, 10, value.error_detail)
                if (value.error_code != 0) ProtoAdapter.INT32.encodeWithTag(writer, 9, value.error_code)
                if (value.sample_count != 0) ProtoAdapter.INT32.encodeWithTag(writer, 8, value.sample_count)
                if (value.face_retry_count != 0) ProtoAdapter.INT32.encodeWithTag(writer, 7, value.face_retry_count)
                if (value.face_ready_bitmap != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 6, value.face_ready_bitmap)
                if (value.current_face != ImuCalibFace.IMU_FACE_Z_UP) ImuCalibFace.ADAPTER.encodeWithTag(writer, 5, value.current_face)
                if (!value.progress_pct.equals(0f)) ProtoAdapter.FLOAT.encodeWithTag(writer, 4, value.progress_pct)
                if (value.state != CalibState.CALIB_STATE_IDLE) CalibState.ADAPTER.encodeWithTag(writer, 3, value.state)
                if (value.calib_type != CalibTypePb.CALIB_TYPE_NONE) CalibTypePb.ADAPTER.encodeWithTag(writer, 2, value.calib_type)
                if (value.timestamp_us != 0L) ProtoAdapter.UINT64.encodeWithTag(writer, 1, value.timestamp_us)
            }

            // Starts every field at its default and overwrites it as tags arrive. If a tag appears
            // twice, the later value wins.
            override fun decode(reader: ProtoReader): CalibProgressNotification {
                var timestampUs = 0L
                var calibType = CalibTypePb.CALIB_TYPE_NONE
                var state = CalibState.CALIB_STATE_IDLE
                var progressPct = 0f
                var currentFace = ImuCalibFace.IMU_FACE_Z_UP
                var faceReadyBitmap = 0
                var faceRetryCount = 0
                var sampleCount = 0
                var errorCode = 0
                var errorDetail = ""
                // The token from beginMessage must be passed to endMessageAndGetUnknownFields,
                // which closes this message and collects the unknown bytes.
                val token = reader.beginMessage()
                while (true) {
                    val tag = reader.nextTag()
                    // nextTag returns -1 once the message's bytes are exhausted, which ends the
                    // loop.
                    if (tag == -1) break
                    when (tag) {
                        1 -> timestampUs = ProtoAdapter.UINT64.decode(reader)
                        // If an enum number has no matching constant, for example 99 on tag 2, the
                        // field keeps its default. The raw 99 is stored as an unknown varint on
                        // tag 2 instead, so it is re-encoded rather than lost.
                        2 -> try { calibType = CalibTypePb.ADAPTER.decode(reader) } catch (e: ProtoAdapter.EnumConstantNotFoundException) { reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong()) }
                        3 -> try { state = CalibState.ADAPTER.decode(reader) } catch (e: ProtoAdapter.EnumConstantNotFoundException) { reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong()) }
                        4 -> progressPct = ProtoAdapter.FLOAT.decode(reader)
                        5 -> try { currentFace = ImuCalibFace.ADAPTER.decode(reader) } catch (e: ProtoAdapter.EnumConstantNotFoundException) { reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong()) }
                        6 -> faceReadyBitmap = ProtoAdapter.UINT32.decode(reader)
                        7 -> faceRetryCount = ProtoAdapter.INT32.decode(reader)
                        8 -> sampleCount = ProtoAdapter.INT32.decode(reader)
                        9 -> errorCode = ProtoAdapter.INT32.decode(reader)
                        10 -> errorDetail = ProtoAdapter.STRING.decode(reader)
                        else -> reader.readUnknownField(tag)
                    }
                }
                // The unknown fields gathered during the loop, including any unmatched enum
                // numbers, become part of the returned message.
                return CalibProgressNotification(
                    timestampUs, calibType, state, progressPct, currentFace,
                    faceReadyBitmap, faceRetryCount, sampleCount, errorCode,
                    errorDetail, reader.endMessageAndGetUnknownFields(token)
                )
            }

            // No field is marked as redacted, so redaction only drops the unrecognised bytes and
            // keeps every known value.
            override fun redact(value: CalibProgressNotification): CalibProgressNotification = value.copy(unknownFields = ByteString.EMPTY)
        }
    }
}
