/*
 * Holds one protobuf message of fourteen numeric, string and enum fields as an immutable Kotlin
 * value, and converts it to and from the proto3 wire format through the Wire library. The
 * companion ADAPTER does all encoding and decoding. New instances come from the primary
 * constructor, copy, or newBuilder followed by Builder.build. A field equal to its declared
 * default is left off the wire and comes back as that default on decode. The defaults in the
 * constructor, the Builder, encodedSize, both encode methods and decode must therefore stay
 * identical. Enum numbers the local enums lack, and tags outside 1 to 14, are kept in
 * unknownFields so they survive a decode and re-encode.
 */
package insta360.messages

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
 * Every property is read-only, so a change means building a new instance through copy or
 * newBuilder. Each WireField annotation ties a property to its tag, the adapter Wire uses for
 * reflective access, and its JSON name. OMIT_IDENTITY marks the proto3 rule that a default-valued
 * field is not written. Tags must not be renumbered, because encoded bytes are matched to
 * properties by tag alone.
 */
class ShakeHandInfo(
    @field:WireField(
            adapter = "com.squareup.wire.ProtoAdapter#UINT32",
            jsonName = "shakeCount",
            label = WireField.Label.OMIT_IDENTITY,
            schemaIndex = 0,
            tag = 1
    )
    @JvmField
    val shake_count: Int = 0,
    @field:WireField(
            adapter = "insta360.messages.MainMode#ADAPTER",
            label = WireField.Label.OMIT_IDENTITY,
            schemaIndex = 1,
            tag = 2
    )
    @JvmField
    val mode: MainMode = MainMode.MAIN_MODE_VIDEO,
    @field:WireField(
            adapter = "insta360.messages.PhotoSubMode#ADAPTER",
            jsonName = "photoSubMode",
            label = WireField.Label.OMIT_IDENTITY,
            schemaIndex = 2,
            tag = 3
    )
    @JvmField
    val photo_sub_mode: PhotoSubMode = PhotoSubMode.PHOTO_SINGLE,
    @field:WireField(
            adapter = "insta360.messages.VideoSubMode#ADAPTER",
            jsonName = "videoSubMode",
            label = WireField.Label.OMIT_IDENTITY,
            schemaIndex = 3,
            tag = 4
    )
    @JvmField
    val video_sub_mode: VideoSubMode = VideoSubMode.VIDEO_NORMAL,
    @field:WireField(
            adapter = "insta360.messages.VideoResolution#ADAPTER",
            jsonName = "videoRes",
            label = WireField.Label.OMIT_IDENTITY,
            schemaIndex = 4,
            tag = 5
    )
    @JvmField
    val video_res: VideoResolution = VideoResolution.RES_3840_1920P30,
    @field:WireField(
            adapter = "insta360.messages.PhotoSize#ADAPTER",
            jsonName = "photoResolution",
            label = WireField.Label.OMIT_IDENTITY,
            schemaIndex = 5,
            tag = 6
    )
    @JvmField
    val photo_resolution: PhotoSize = PhotoSize.Size_6912_3456,
    @field:WireField(
            adapter = "insta360.messages.CameraCaptureState#ADAPTER",
            label = WireField.Label.OMIT_IDENTITY,
            schemaIndex = 6,
            tag = 7
    )
    @JvmField
    val state: CameraCaptureState = CameraCaptureState.NOT_CAPTURE,
    @field:WireField(
            adapter = "insta360.messages.CameraPostureType#ADAPTER",
            jsonName = "cameraPosture",
            label = WireField.Label.OMIT_IDENTITY,
            schemaIndex = 7,
            tag = 8
    )
    @JvmField
    val camera_posture: CameraPostureType = CameraPostureType.CAMERA_POSTURE_ROTATE_0,
    @field:WireField(
            adapter = "com.squareup.wire.ProtoAdapter#UINT64",
            jsonName = "activateTime",
            label = WireField.Label.OMIT_IDENTITY,
            schemaIndex = 8,
            tag = 9
    )
    @JvmField
    val activate_time: Long = 0L,
    @field:WireField(
            adapter = "com.squareup.wire.ProtoAdapter#UINT32",
            jsonName = "captureTime",
            label = WireField.Label.OMIT_IDENTITY,
            schemaIndex = 9,
            tag = 10
    )
    @JvmField
    val capture_time: Int = 0,
    @field:WireField(
            adapter = "com.squareup.wire.ProtoAdapter#STRING",
            jsonName = "otaVersion",
            label = WireField.Label.OMIT_IDENTITY,
            schemaIndex = 10,
            tag = 11
    )
    @JvmField
    val ota_version: String = "",
    @field:WireField(
            adapter = "insta360.messages.FunctionMode#ADAPTER",
            jsonName = "previewMode",
            label = WireField.Label.OMIT_IDENTITY,
            schemaIndex = 11,
            tag = 12
    )
    @JvmField
    val preview_mode: FunctionMode = FunctionMode.FUNCTION_MODE_NORMAL,
    @field:WireField(
            adapter = "com.squareup.wire.ProtoAdapter#UINT32",
            jsonName = "imuCalibrationed",
            label = WireField.Label.OMIT_IDENTITY,
            schemaIndex = 12,
            tag = 13
    )
    @JvmField
    val imu_calibrationed: Int = 0,
    @field:WireField(
            adapter = "com.squareup.wire.ProtoAdapter#STRING",
            jsonName = "deviceType",
            label = WireField.Label.OMIT_IDENTITY,
            schemaIndex = 13,
            tag = 14
    )
    @JvmField
    val device_type: String = "",
    unknownFields: ByteString = ByteString.EMPTY
) : Message<ShakeHandInfo, ShakeHandInfo.Builder>(ADAPTER, unknownFields) {
    // Returns a mutable Builder preloaded with every current value, including the unknown-field
    // bytes, so calling build() on it unchanged yields a message equal to this one.
    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.shakeCount = shake_count
        builder.mode = mode
        builder.photoSubMode = photo_sub_mode
        builder.videoSubMode = video_sub_mode
        builder.videoRes = video_res
        builder.photoResolution = photo_resolution
        builder.state = state
        builder.cameraPosture = camera_posture
        builder.activateTime = activate_time
        builder.captureTime = capture_time
        builder.otaVersion = ota_version
        builder.previewMode = preview_mode
        builder.imuCalibrationed = imu_calibrationed
        builder.deviceType = device_type
        // Without this step a rebuilt message would lose the unknown tags and unrecognized enum
        // numbers captured during decode, and would then compare unequal to the original.
        builder.addUnknownFields(unknownFields)
        return builder
    }

    // Value equality over all fourteen fields. The retained unknown bytes are compared too, so two
    // messages with identical known fields but different unknown fields are not equal.
    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is ShakeHandInfo) return false
        if (unknownFields != other.unknownFields) return false
        if (this.shake_count != other.shake_count) return false
        if (this.mode != other.mode) return false
        if (this.photo_sub_mode != other.photo_sub_mode) return false
        if (this.video_sub_mode != other.video_sub_mode) return false
        if (this.video_res != other.video_res) return false
        if (this.photo_resolution != other.photo_resolution) return false
        if (this.state != other.state) return false
        if (this.camera_posture != other.camera_posture) return false
        if (this.activate_time != other.activate_time) return false
        if (this.capture_time != other.capture_time) return false
        if (this.ota_version != other.ota_version) return false
        if (this.preview_mode != other.preview_mode) return false
        if (this.imu_calibrationed != other.imu_calibrationed) return false
        if (this.device_type != other.device_type) return false
        return true
    }

    override fun hashCode(): Int {
        // The hash is cached in the hashCode field inherited from Message, where 0 means not yet
        // computed. A message whose hash really is 0 recomputes it on every call, which gives the
        // same answer because every input is immutable.
        var result = this.hashCode
        if (result == 0) {
            // Starts from the unknown-field hash, then for each field in tag order multiplies the
            // running value by 37 and adds that field's hash, with Int overflow wrapping silently.
            // For example, an unknown-field hash of 0 and shake_count 2 give 0 * 37 + 2 = 2 after
            // two steps.
            result = unknownFields.hashCode()
            result = result * 37 + this.shake_count.hashCode()
            result = result * 37 + this.mode.hashCode()
            result = result * 37 + this.photo_sub_mode.hashCode()
            result = result * 37 + this.video_sub_mode.hashCode()
            result = result * 37 + this.video_res.hashCode()
            result = result * 37 + this.photo_resolution.hashCode()
            result = result * 37 + this.state.hashCode()
            result = result * 37 + this.camera_posture.hashCode()
            result = result * 37 + this.activate_time.hashCode()
            result = result * 37 + this.capture_time.hashCode()
            result = result * 37 + this.ota_version.hashCode()
            result = result * 37 + this.preview_mode.hashCode()
            result = result * 37 + this.imu_calibrationed.hashCode()
            result = result * 37 + this.device_type.hashCode()
            // Concurrent callers may each compute and store the value, but since the inputs never
            // change they all store the same number.
            this.hashCode = result
        }
        return result
    }

    // Builds a debug string of the known fields in tag order; unknown fields are not listed, and
    // enum values print through their own toString.
    override fun toString(): String {
        val components = mutableListOf<String>()
        components.add("shake_count=$shake_count")
        components.add("mode=$mode")
        components.add("photo_sub_mode=$photo_sub_mode")
        components.add("video_sub_mode=$video_sub_mode")
        components.add("video_res=$video_res")
        components.add("photo_resolution=$photo_resolution")
        components.add("state=$state")
        components.add("camera_posture=$camera_posture")
        components.add("activate_time=$activate_time")
        components.add("capture_time=$capture_time")
        // Unlike the numeric and enum fields, the two string fields pass through Wire's sanitize
        // before being embedded, so their content cannot be confused with the comma and brace
        // delimiters of the summary.
        components.add("ota_version=${sanitize(ota_version)}")
        components.add("preview_mode=$preview_mode")
        components.add("imu_calibrationed=$imu_calibrationed")
        components.add("device_type=${sanitize(device_type)}")
        return components.joinToString(prefix = "ShakeHandInfo{", separator = ", ", postfix = "}")
    }

    // Every parameter defaults to the current value, so callers name only what changes. For
    // example, copy(shake_count = 3) keeps the other thirteen fields and the unknown-field bytes.
    // redact below relies on this by passing unknownFields alone.
    fun copy(
        shake_count: Int = this.shake_count,
        mode: MainMode = this.mode,
        photo_sub_mode: PhotoSubMode = this.photo_sub_mode,
        video_sub_mode: VideoSubMode = this.video_sub_mode,
        video_res: VideoResolution = this.video_res,
        photo_resolution: PhotoSize = this.photo_resolution,
        state: CameraCaptureState = this.state,
        camera_posture: CameraPostureType = this.camera_posture,
        activate_time: Long = this.activate_time,
        capture_time: Int = this.capture_time,
        ota_version: String = this.ota_version,
        preview_mode: FunctionMode = this.preview_mode,
        imu_calibrationed: Int = this.imu_calibrationed,
        device_type: String = this.device_type,
        unknownFields: ByteString = this.unknownFields
    ): ShakeHandInfo = ShakeHandInfo(shake_count, mode, photo_sub_mode, video_sub_mode, video_res, photo_resolution, state, camera_posture, activate_time, capture_time, ota_version, preview_mode, imu_calibrationed, device_type, unknownFields)

    // Mutable counterpart returned by newBuilder. Its properties use camelCase names but hold the
    // same defaults as the constructor. build() can be called more than once, each time producing
    // a new immutable message.
    class Builder : Message.Builder<ShakeHandInfo, Builder>() {
        // A fresh Builder starts at the constructor defaults, so build() on an untouched Builder
        // gives a message that encodes to no bytes.
        @JvmField
        var shakeCount: Int = 0

        @JvmField
        var mode: MainMode = MainMode.MAIN_MODE_VIDEO

        @JvmField
        var photoSubMode: PhotoSubMode = PhotoSubMode.PHOTO_SINGLE

        @JvmField
        var videoSubMode: VideoSubMode = VideoSubMode.VIDEO_NORMAL

        @JvmField
        var videoRes: VideoResolution = VideoResolution.RES_3840_1920P30

        @JvmField
        var photoResolution: PhotoSize = PhotoSize.Size_6912_3456

        @JvmField
        var state: CameraCaptureState = CameraCaptureState.NOT_CAPTURE

        @JvmField
        var cameraPosture: CameraPostureType = CameraPostureType.CAMERA_POSTURE_ROTATE_0

        @JvmField
        var activateTime: Long = 0L

        @JvmField
        var captureTime: Int = 0

        @JvmField
        var otaVersion: String = ""

        @JvmField
        var previewMode: FunctionMode = FunctionMode.FUNCTION_MODE_NORMAL

        @JvmField
        var imuCalibrationed: Int = 0

        @JvmField
        var deviceType: String = ""
        // Arguments are positional, so their order must match the constructor's parameter order.
        // buildUnknownFields gathers whatever was added through addUnknownFields.
        override fun build(): ShakeHandInfo = ShakeHandInfo(shakeCount, mode, photoSubMode, videoSubMode, videoRes, photoResolution, state, cameraPosture, activateTime, captureTime, otaVersion, previewMode, imuCalibrationed, deviceType, buildUnknownFields())
    }

    companion object {
        /**
         * Message implements Serializable, and this constant fixes the serialized class version.
         */
        private const val serialVersionUID: Long = 0L

        /**
         * Shared adapter passed to the Message superclass, which routes encode and decode calls
         * through it. LENGTH_DELIMITED is how the message is framed when nested as a field. The
         * type URL is its name when packed into an Any, and the last argument records the source
         * schema file.
         */
        @JvmField
        val ADAPTER: ProtoAdapter<ShakeHandInfo> = object : ProtoAdapter<ShakeHandInfo>(
                FieldEncoding.LENGTH_DELIMITED,
                ShakeHandInfo::class,
                "type.googleapis.com/insta360.messages.ShakeHandInfo",
                Syntax.PROTO_3,
                null,
                "shake_hand_info.proto"
        ) {
            // Must return exactly the number of bytes encode writes, because an enclosing message
            // uses it as the length prefix, so it applies the same default checks as encode.
            // Example: only shake_count = 5 and no unknown fields gives one key byte plus one
            // varint byte, total 2.
            override fun encodedSize(value: ShakeHandInfo): Int {
                // Unknown fields count at their raw byte length, since both encoders copy them
                // verbatim.
                var size = value.unknownFields.size
                if (value.shake_count != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(1, value.shake_count)
                if (value.mode != MainMode.MAIN_MODE_VIDEO) size += MainMode.ADAPTER.encodedSizeWithTag(2, value.mode)
                if (value.photo_sub_mode != PhotoSubMode.PHOTO_SINGLE) size += PhotoSubMode.ADAPTER.encodedSizeWithTag(3, value.photo_sub_mode)
                if (value.video_sub_mode != VideoSubMode.VIDEO_NORMAL) size += VideoSubMode.ADAPTER.encodedSizeWithTag(4, value.video_sub_mode)
                if (value.video_res != VideoResolution.RES_3840_1920P30) size += VideoResolution.ADAPTER.encodedSizeWithTag(5, value.video_res)
                if (value.photo_resolution != PhotoSize.Size_6912_3456) size += PhotoSize.ADAPTER.encodedSizeWithTag(6, value.photo_resolution)
                if (value.state != CameraCaptureState.NOT_CAPTURE) size += CameraCaptureState.ADAPTER.encodedSizeWithTag(7, value.state)
                if (value.camera_posture != CameraPostureType.CAMERA_POSTURE_ROTATE_0) size += CameraPostureType.ADAPTER.encodedSizeWithTag(8, value.camera_posture)
                if (value.activate_time != 0L) size += ProtoAdapter.UINT64.encodedSizeWithTag(9, value.activate_time)
                if (value.capture_time != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(10, value.capture_time)
                // Strings are compared with the empty string, so an empty ota_version or
                // device_type is omitted and decodes back as empty.
                if (value.ota_version != "") size += ProtoAdapter.STRING.encodedSizeWithTag(11, value.ota_version)
                if (value.preview_mode != FunctionMode.FUNCTION_MODE_NORMAL) size += FunctionMode.ADAPTER.encodedSizeWithTag(12, value.preview_mode)
                if (value.imu_calibrationed != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(13, value.imu_calibrationed)
                if (value.device_type != "") size += ProtoAdapter.STRING.encodedSizeWithTag(14, value.device_type)
                return size
            }

            // Forward encoder: writes each non-default field in ascending tag order. A message
            // with every field at its default and no unknown bytes writes nothing at all.
            override fun encode(writer: ProtoWriter, value: ShakeHandInfo) {
                if (value.shake_count != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 1, value.shake_count)
                if (value.mode != MainMode.MAIN_MODE_VIDEO) MainMode.ADAPTER.encodeWithTag(writer, 2, value.mode)
                if (value.photo_sub_mode != PhotoSubMode.PHOTO_SINGLE) PhotoSubMode.ADAPTER.encodeWithTag(writer, 3, value.photo_sub_mode)
                if (value.video_sub_mode != VideoSubMode.VIDEO_NORMAL) VideoSubMode.ADAPTER.encodeWithTag(writer, 4, value.video_sub_mode)
                if (value.video_res != VideoResolution.RES_3840_1920P30) VideoResolution.ADAPTER.encodeWithTag(writer, 5, value.video_res)
                if (value.photo_resolution != PhotoSize.Size_6912_3456) PhotoSize.ADAPTER.encodeWithTag(writer, 6, value.photo_resolution)
                if (value.state != CameraCaptureState.NOT_CAPTURE) CameraCaptureState.ADAPTER.encodeWithTag(writer, 7, value.state)
                if (value.camera_posture != CameraPostureType.CAMERA_POSTURE_ROTATE_0) CameraPostureType.ADAPTER.encodeWithTag(writer, 8, value.camera_posture)
                if (value.activate_time != 0L) ProtoAdapter.UINT64.encodeWithTag(writer, 9, value.activate_time)
                if (value.capture_time != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 10, value.capture_time)
                if (value.ota_version != "") ProtoAdapter.STRING.encodeWithTag(writer, 11, value.ota_version)
                if (value.preview_mode != FunctionMode.FUNCTION_MODE_NORMAL) FunctionMode.ADAPTER.encodeWithTag(writer, 12, value.preview_mode)
                if (value.imu_calibrationed != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 13, value.imu_calibrationed)
                if (value.device_type != "") ProtoAdapter.STRING.encodeWithTag(writer, 14, value.device_type)
                // Written after the known fields, so re-encoding a decoded message keeps
                // unrecognized tags and unknown enum numbers instead of dropping them.
                writer.writeBytes(value.unknownFields)
            }

            // The reverse writer takes unknown fields first and the known fields in descending tag order.
            override fun encode(writer: ReverseProtoWriter, value: ShakeHandInfo) {
                // This writer fills its buffer from the end, so what is written first lands last,
                // and the final byte layout matches the forward encoder's.
                writer.writeBytes(value.unknownFields)
                if (value.device_type != "") ProtoAdapter.STRING.encodeWithTag(writer, 14, value.device_type)
                if (value.imu_calibrationed != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 13, value.imu_calibrationed)
                if (value.preview_mode != FunctionMode.FUNCTION_MODE_NORMAL) FunctionMode.ADAPTER.encodeWithTag(writer, 12, value.preview_mode)
                if (value.ota_version != "") ProtoAdapter.STRING.encodeWithTag(writer, 11, value.ota_version)
                if (value.capture_time != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 10, value.capture_time)
                if (value.activate_time != 0L) ProtoAdapter.UINT64.encodeWithTag(writer, 9, value.activate_time)
                if (value.camera_posture != CameraPostureType.CAMERA_POSTURE_ROTATE_0) CameraPostureType.ADAPTER.encodeWithTag(writer, 8, value.camera_posture)
                if (value.state != CameraCaptureState.NOT_CAPTURE) CameraCaptureState.ADAPTER.encodeWithTag(writer, 7, value.state)
                if (value.photo_resolution != PhotoSize.Size_6912_3456) PhotoSize.ADAPTER.encodeWithTag(writer, 6, value.photo_resolution)
                if (value.video_res != VideoResolution.RES_3840_1920P30) VideoResolution.ADAPTER.encodeWithTag(writer, 5, value.video_res)
                if (value.video_sub_mode != VideoSubMode.VIDEO_NORMAL) VideoSubMode.ADAPTER.encodeWithTag(writer, 4, value.video_sub_mode)
                if (value.photo_sub_mode != PhotoSubMode.PHOTO_SINGLE) PhotoSubMode.ADAPTER.encodeWithTag(writer, 3, value.photo_sub_mode)
                if (value.mode != MainMode.MAIN_MODE_VIDEO) MainMode.ADAPTER.encodeWithTag(writer, 2, value.mode)
                if (value.shake_count != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 1, value.shake_count)
            }

            // Reads fields in whatever order they arrive. A tag seen twice overwrites the earlier
            // value, and a tag absent from the input leaves the default below in place.
            override fun decode(reader: ProtoReader): ShakeHandInfo {
                var shakeCount: Int = 0
                var mode: MainMode = MainMode.MAIN_MODE_VIDEO
                var photoSubMode: PhotoSubMode = PhotoSubMode.PHOTO_SINGLE
                var videoSubMode: VideoSubMode = VideoSubMode.VIDEO_NORMAL
                var videoRes: VideoResolution = VideoResolution.RES_3840_1920P30
                var photoResolution: PhotoSize = PhotoSize.Size_6912_3456
                var state: CameraCaptureState = CameraCaptureState.NOT_CAPTURE
                var cameraPosture: CameraPostureType = CameraPostureType.CAMERA_POSTURE_ROTATE_0
                var activateTime: Long = 0L
                var captureTime: Int = 0
                var otaVersion: String = ""
                var previewMode: FunctionMode = FunctionMode.FUNCTION_MODE_NORMAL
                var imuCalibrationed: Int = 0
                var deviceType: String = ""
                // The token pairs with endMessageAndGetUnknownFields below, and the two calls must
                // stay balanced around the loop so the reader knows where this message's bytes
                // end.
                val token = reader.beginMessage()
                while (true) {
                    val tag = reader.nextTag()
                    // nextTag returns -1 once this message's bytes are used up.
                    if (tag == -1) break
                    when (tag) {
                        // UINT32 values of 2^31 and above arrive as negative Ints, for example
                        // 3000000000 becomes -1294967296. UINT64 into Long at tag 9 behaves the
                        // same way above Long.MAX_VALUE.
                        1 -> shakeCount = ProtoAdapter.UINT32.decode(reader)
                        // An enum number the local enum lacks throws. The catch leaves the field
                        // at its default and stores the raw number as a varint unknown field under
                        // the same tag, so a later encode writes it back. Tags 3 to 8 and 12
                        // follow the same pattern.
                        2 -> try {
                                mode = MainMode.ADAPTER.decode(reader)
                            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
                                reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
                            }
                        3 -> try {
                                photoSubMode = PhotoSubMode.ADAPTER.decode(reader)
                            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
                                reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
                            }
                        4 -> try {
                                videoSubMode = VideoSubMode.ADAPTER.decode(reader)
                            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
                                reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
                            }
                        5 -> try {
                                videoRes = VideoResolution.ADAPTER.decode(reader)
                            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
                                reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
                            }
                        6 -> try {
                                photoResolution = PhotoSize.ADAPTER.decode(reader)
                            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
                                reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
                            }
                        7 -> try {
                                state = CameraCaptureState.ADAPTER.decode(reader)
                            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
                                reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
                            }
                        8 -> try {
                                cameraPosture = CameraPostureType.ADAPTER.decode(reader)
                            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
                                reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
                            }
                        9 -> activateTime = ProtoAdapter.UINT64.decode(reader)
                        10 -> captureTime = ProtoAdapter.UINT32.decode(reader)
                        11 -> otaVersion = ProtoAdapter.STRING.decode(reader)
                        12 -> try {
                                previewMode = FunctionMode.ADAPTER.decode(reader)
                            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
                                reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
                            }
                        13 -> imuCalibrationed = ProtoAdapter.UINT32.decode(reader)
                        14 -> deviceType = ProtoAdapter.STRING.decode(reader)
                        else -> reader.readUnknownField(tag)
                    }
                }
                // Returns the bytes of every unrecognized tag read by readUnknownField, together
                // with every unknown enum number recorded through addUnknownField above.
                val unknownFields = reader.endMessageAndGetUnknownFields(token)
                // The message is constructed only after the loop ends, so no caller sees it
                // half-filled.
                return ShakeHandInfo(shakeCount, mode, photoSubMode, videoSubMode, videoRes, photoResolution, state, cameraPosture, activateTime, captureTime, otaVersion, previewMode, imuCalibrationed, deviceType, unknownFields)
            }

            // No field carries a redacted marker, so redaction keeps all fourteen known values. It
            // drops only the unknown-field bytes, which could hold data outside any known field.
            override fun redact(value: ShakeHandInfo): ShakeHandInfo = value.copy(unknownFields = ByteString.EMPTY)
        }
    }
}
