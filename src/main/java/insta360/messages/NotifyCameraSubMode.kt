/*
 * Holds a camera notification made of three enum values (a photo sub-mode, a video sub-mode and a
 * sensor device) and converts it to and from protobuf bytes through the Wire ProtoAdapter in the
 * companion object. Decoding fills locals that start at the proto3 identity values, overwrites
 * them as tags arrive, and keeps any unrecognised tag in unknownFields. Encoding writes only the
 * fields that differ from those identity values, plus the kept unknown bytes. The constructor
 * defaults, Builder defaults, decode starting values and the encode and size checks all name the
 * same three constants, so a changed default must change in every place. Builder and copy are the
 * ways to derive new instances, since the fields are read-only.
 */
package insta360.messages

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
 * Instances are immutable; unknownFields carries the bytes of tags this class does not model, so
 * they survive a decode and encode round trip.
 */
class NotifyCameraSubMode(
    photo_submode: PhotoSubMode = PhotoSubMode.PHOTO_SINGLE,
    video_submode: VideoSubMode = VideoSubMode.VIDEO_NORMAL,
    sensor: SensorDevice = SensorDevice.SENSOR_DEVICE_UNKNOWN,
    unknownFields: ByteString = ByteString.EMPTY
) : Message<NotifyCameraSubMode, NotifyCameraSubMode.Builder>(ADAPTER, unknownFields) {
    /**
     * OMIT_IDENTITY means PHOTO_SINGLE is never written, so after decoding, a message without tag
     * 1 and one that sent PHOTO_SINGLE hold the same value.
     */
    @WireField(
        tag = 1,
        adapter = "insta360.messages.PhotoSubMode#ADAPTER",
        label = WireField.Label.OMIT_IDENTITY,
        jsonName = "photoSubmode",
        schemaIndex = 0,
    )
    @JvmField
    val photo_submode: PhotoSubMode = photo_submode

    @WireField(
        tag = 2,
        adapter = "insta360.messages.VideoSubMode#ADAPTER",
        label = WireField.Label.OMIT_IDENTITY,
        jsonName = "videoSubmode",
        schemaIndex = 1,
    )
    @JvmField
    val video_submode: VideoSubMode = video_submode

    @WireField(
        tag = 3,
        adapter = "insta360.messages.SensorDevice#ADAPTER",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 2,
    )
    @JvmField
    val sensor: SensorDevice = sensor

    fun copy(
        photo_submode: PhotoSubMode = this.photo_submode,
        video_submode: VideoSubMode = this.video_submode,
        sensor: SensorDevice = this.sensor,
        unknownFields: ByteString = this.unknownFields
    ): NotifyCameraSubMode = NotifyCameraSubMode(photo_submode, video_submode, sensor, unknownFields)

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is NotifyCameraSubMode) return false
        // Unknown bytes take part in equality, so two messages with the same three enums but
        // different unrecognised tags compare unequal.
        if (unknownFields != other.unknownFields) return false
        if (photo_submode != other.photo_submode) return false
        if (video_submode != other.video_submode) return false
        if (sensor != other.sensor) return false
        return true
    }

    override fun hashCode(): Int {
        // hashCode here is the cached value kept by the Wire Message base; 0 means not yet
        // computed, so a result that happens to be 0 is recomputed on every call.
        var result = hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            // Each step multiplies by 37 before adding the next field's hash, so the order of the
            // fields changes the result.
            result = result * 37 + photo_submode.hashCode()
            result = result * 37 + video_submode.hashCode()
            result = result * 37 + sensor.hashCode()
            hashCode = result
        }
        return result
    }

    override fun newBuilder(): Builder {
        val builder = Builder()
        // Builder properties use camelCase names while the message uses snake_case; the unknown
        // bytes are copied too, so build() reproduces them.
        builder.photoSubmode = photo_submode
        builder.videoSubmode = video_submode
        builder.sensor = sensor
        builder.addUnknownFields(unknownFields)
        return builder
    }

    override fun toString(): String {
        val result = mutableListOf<String>()
        // All three fields are listed even when they hold their default values.
        result += """photo_submode=$photo_submode"""
        result += """video_submode=$video_submode"""
        result += """sensor=$sensor"""
        return result.joinToString(prefix = "NotifyCameraSubMode{", separator = ", ", postfix = "}")
    }

    class Builder : Message.Builder<NotifyCameraSubMode, Builder>() {
        /**
         * Starts at the same default as the constructor, so build() on a fresh Builder equals
         * NotifyCameraSubMode().
         */
        @JvmField
        var photoSubmode: PhotoSubMode = PhotoSubMode.PHOTO_SINGLE

        @JvmField
        var videoSubmode: VideoSubMode = VideoSubMode.VIDEO_NORMAL

        @JvmField
        var sensor: SensorDevice = SensorDevice.SENSOR_DEVICE_UNKNOWN

        override fun build(): NotifyCameraSubMode = NotifyCameraSubMode(
            photoSubmode,
            videoSubmode,
            sensor,
            buildUnknownFields()
        )
    }

    companion object {
        private val serialVersionUID: Long = 0L

        /**
         * LENGTH_DELIMITED is the encoding used when this message is nested in another, framed by
         * a length prefix; the type URL and proto path are metadata Wire keeps with the adapter.
         */
        @JvmField
        val ADAPTER: ProtoAdapter<NotifyCameraSubMode> = object : ProtoAdapter<NotifyCameraSubMode>(
            FieldEncoding.LENGTH_DELIMITED,
            NotifyCameraSubMode::class,
            "type.googleapis.com/insta360.messages.NotifyCameraSubMode",
            Syntax.PROTO_3,
            null,
            "notifications/camera_submode.proto"
        ) {
            override fun encodedSize(value: NotifyCameraSubMode): Int {
                // Starts from the raw unknown byte count, then adds tag plus value size only for
                // the fields the encoders actually write, so this must stay in step with both
                // encode overloads.
                var size = value.unknownFields.size
                if (value.photo_submode != PhotoSubMode.PHOTO_SINGLE) size += PhotoSubMode.ADAPTER.encodedSizeWithTag(1, value.photo_submode)
                if (value.video_submode != VideoSubMode.VIDEO_NORMAL) size += VideoSubMode.ADAPTER.encodedSizeWithTag(2, value.video_submode)
                if (value.sensor != SensorDevice.SENSOR_DEVICE_UNKNOWN) size += SensorDevice.ADAPTER.encodedSizeWithTag(3, value.sensor)
                return size
            }

            override fun encode(writer: ReverseProtoWriter, value: NotifyCameraSubMode) {
                // ReverseProtoWriter fills its buffer from the end, so writing the unknown bytes
                // first and the tags in the order 3, 2, 1 yields the same byte order as the
                // forward encode below.
                writer.writeBytes(value.unknownFields)
                if (value.sensor != SensorDevice.SENSOR_DEVICE_UNKNOWN) SensorDevice.ADAPTER.encodeWithTag(writer, 3, value.sensor)
                if (value.video_submode != VideoSubMode.VIDEO_NORMAL) VideoSubMode.ADAPTER.encodeWithTag(writer, 2, value.video_submode)
                if (value.photo_submode != PhotoSubMode.PHOTO_SINGLE) PhotoSubMode.ADAPTER.encodeWithTag(writer, 1, value.photo_submode)
            }

            override fun encode(
                writer: ProtoWriter,
                value: NotifyCameraSubMode,
            ) {
                // Forward order is tag 1, 2, 3, then the unknown bytes last.
                if (value.photo_submode != PhotoSubMode.PHOTO_SINGLE) PhotoSubMode.ADAPTER.encodeWithTag(writer, 1, value.photo_submode)
                if (value.video_submode != VideoSubMode.VIDEO_NORMAL) VideoSubMode.ADAPTER.encodeWithTag(writer, 2, value.video_submode)
                if (value.sensor != SensorDevice.SENSOR_DEVICE_UNKNOWN) SensorDevice.ADAPTER.encodeWithTag(writer, 3, value.sensor)
                writer.writeBytes(value.unknownFields)
            }

            override fun decode(reader: ProtoReader): NotifyCameraSubMode {
                var photo_submode: PhotoSubMode = PhotoSubMode.PHOTO_SINGLE
                var video_submode: VideoSubMode = VideoSubMode.VIDEO_NORMAL
                var sensor: SensorDevice = SensorDevice.SENSOR_DEVICE_UNKNOWN
                // The token from beginMessage must be handed back to
                // endMessageAndGetUnknownFields, which collects what readUnknownField and
                // addUnknownField stored during the loop.
                val unknownFields = reader.beginMessage()
                while (true) {
                    val tag = reader.nextTag()
                    // nextTag returns -1 at the end of this message's bytes, ending the loop; a
                    // tag seen twice overwrites the earlier value.
                    if (tag == -1) break
                    when (tag) {
                        1 -> try {
                            photo_submode = PhotoSubMode.ADAPTER.decode(reader)
                        } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
                            // An enum number this build does not know leaves the field at its
                            // previous value and is kept as a varint unknown field under the same
                            // tag, so re-encoding preserves it.
                            reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
                        }
                        2 -> try {
                            video_submode = VideoSubMode.ADAPTER.decode(reader)
                        } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
                            reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
                        }
                        3 -> try {
                            sensor = SensorDevice.ADAPTER.decode(reader)
                        } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
                            reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
                        }
                        else -> reader.readUnknownField(tag)
                    }
                }
                return NotifyCameraSubMode(
                    photo_submode = photo_submode,
                    video_submode = video_submode,
                    sensor = sensor,
                    unknownFields = reader.endMessageAndGetUnknownFields(unknownFields)
                )
            }

            // Redaction only drops the unknown bytes; none of the three fields is marked redacted,
            // so all are kept.
            override fun redact(value: NotifyCameraSubMode): NotifyCameraSubMode = value.copy(
                unknownFields = ByteString.EMPTY
            )
        }
    }
}
