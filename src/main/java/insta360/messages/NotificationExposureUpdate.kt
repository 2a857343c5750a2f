/*
 * Carries an exposure update as a proto3 message holding a function mode and optional still and
 * video exposure options, and converts it to and from the protobuf wire format through the ADAPTER
 * in the companion object. Encoding leaves out the default function mode and any null exposure,
 * and encodedSize applies the same tests so the computed length matches the bytes written.
 * Decoding starts from those defaults, fills in the fields it finds by tag, and keeps tags it does
 * not know as unknown fields that are written back out on encode. Instances are immutable, so
 * changes go through copy or through a Builder filled by newBuilder.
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
 * Every property defaults to the value the adapter skips, so an instance built with no arguments
 * encodes to just its unknown fields, which is zero bytes when those are empty.
 */
class NotificationExposureUpdate(
    @field:WireField(
        adapter = "insta360.messages.FunctionMode#ADAPTER",
        jsonName = "functionMode",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 0,
        tag = 1
    )
    @JvmField
    val function_mode: FunctionMode = FunctionMode.FUNCTION_MODE_NORMAL,
    @field:WireField(
        adapter = "insta360.messages.ExposureOptions#ADAPTER",
        jsonName = "stillExposure",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 1,
        tag = 2
    )
    @JvmField
    val still_exposure: ExposureOptions? = null,
    @field:WireField(
        adapter = "insta360.messages.ExposureOptions#ADAPTER",
        jsonName = "videoExposure",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 2,
        tag = 3
    )
    @JvmField
    val video_exposure: ExposureOptions? = null,
    unknownFields: ByteString = ByteString.EMPTY
) : Message<NotificationExposureUpdate, NotificationExposureUpdate.Builder>(ADAPTER, unknownFields) {

    companion object {
        /**
         * Message uses this adapter for all serialization of the type; LENGTH_DELIMITED means that
         * when this message is embedded in another one, it is written as a length prefix followed
         * by its bytes.
         */
        @JvmField val ADAPTER: ProtoAdapter<NotificationExposureUpdate> =
            object : ProtoAdapter<NotificationExposureUpdate>(
                FieldEncoding.LENGTH_DELIMITED,
                NotificationExposureUpdate::class,
                "type.googleapis.com/insta360.messages.NotificationExposureUpdate",
                Syntax.PROTO_3,
                null, "notifications/exposure_update.proto"
            ) {
                // Starts from the raw unknown bytes and adds each field only under the same
                // condition both encode methods use; with the default mode, both exposures null
                // and no unknown fields, the result is 0.
                override fun encodedSize(value: NotificationExposureUpdate): Int {
                    var size = value.unknownFields.size
                    if (value.function_mode != FunctionMode.FUNCTION_MODE_NORMAL)
                        size += FunctionMode.ADAPTER.encodedSizeWithTag(1, value.function_mode)
                    if (value.still_exposure != null)
                        size += ExposureOptions.ADAPTER.encodedSizeWithTag(2, value.still_exposure)
                    if (value.video_exposure != null)
                        size += ExposureOptions.ADAPTER.encodedSizeWithTag(3, value.video_exposure)
                    return size
                }

                // The reverse writer takes the fields from last to first.
                override fun encode(writer: ReverseProtoWriter, value: NotificationExposureUpdate) {
                    // Unknown fields are written first here so they end up last in the output, the
                    // same place the forward encode puts them.
                    writer.writeBytes(value.unknownFields)
                    if (value.video_exposure != null)
                        ExposureOptions.ADAPTER.encodeWithTag(writer, 3, value.video_exposure)
                    if (value.still_exposure != null)
                        ExposureOptions.ADAPTER.encodeWithTag(writer, 2, value.still_exposure)
                    if (value.function_mode != FunctionMode.FUNCTION_MODE_NORMAL)
                        FunctionMode.ADAPTER.encodeWithTag(writer, 1, value.function_mode)
                }

                override fun encode(writer: ProtoWriter, value: NotificationExposureUpdate) {
                    if (value.function_mode != FunctionMode.FUNCTION_MODE_NORMAL)
                        FunctionMode.ADAPTER.encodeWithTag(writer, 1, value.function_mode)
                    if (value.still_exposure != null)
                        ExposureOptions.ADAPTER.encodeWithTag(writer, 2, value.still_exposure)
                    if (value.video_exposure != null)
                        ExposureOptions.ADAPTER.encodeWithTag(writer, 3, value.video_exposure)
                    writer.writeBytes(value.unknownFields)
                }

                // The locals start at the proto3 defaults, so a field missing from the input keeps
                // its default; if a tag appears twice, the later value replaces the earlier one.
                override fun decode(reader: ProtoReader): NotificationExposureUpdate {
                    var function_mode = FunctionMode.FUNCTION_MODE_NORMAL
                    var still_exposure: ExposureOptions? = null
                    var video_exposure: ExposureOptions? = null
                    val token = reader.beginMessage()
                    while (true) {
                        val tag = reader.nextTag()
                        // nextTag returns -1 once the bytes belonging to this message are used up.
                        if (tag == -1) break
                        when (tag) {
                            // A function mode number that FunctionMode does not define is kept as
                            // an unknown varint under tag 1 instead of failing the decode, so
                            // re-encoding the message still carries it.
                            1 -> try { function_mode = FunctionMode.ADAPTER.decode(reader) } catch (e: ProtoAdapter.EnumConstantNotFoundException) { reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong()) }
                            2 -> still_exposure = ExposureOptions.ADAPTER.decode(reader)
                            3 -> video_exposure = ExposureOptions.ADAPTER.decode(reader)
                            else -> reader.readUnknownField(tag)
                        }
                    }
                    val unknownFields = reader.endMessageAndGetUnknownFields(token)
                    return NotificationExposureUpdate(function_mode, still_exposure, video_exposure, unknownFields)
                }

                // Drops unknown fields and redacts both nested exposure options through their own
                // adapter, keeping the function mode unchanged.
                override fun redact(value: NotificationExposureUpdate): NotificationExposureUpdate = value.copy(
                    still_exposure = value.still_exposure?.let { ExposureOptions.ADAPTER.redact(it) },
                    video_exposure = value.video_exposure?.let { ExposureOptions.ADAPTER.redact(it) },
                    unknownFields = ByteString.EMPTY
                )
            }
        private const val serialVersionUID: Long = 0L
    }

    fun copy(
        function_mode: FunctionMode = this.function_mode,
        still_exposure: ExposureOptions? = this.still_exposure,
        video_exposure: ExposureOptions? = this.video_exposure,
        unknownFields: ByteString = this.unknownFields
    ): NotificationExposureUpdate = NotificationExposureUpdate(function_mode, still_exposure, video_exposure, unknownFields)

    override fun newBuilder() = Builder().also {
        it.function_mode = function_mode
        it.still_exposure = still_exposure
        it.video_exposure = video_exposure
        it.addUnknownFields(unknownFields)
    }

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is NotificationExposureUpdate) return false
        // Unknown fields take part in equality, so two updates with the same known fields but
        // different unknown bytes are not equal.
        return unknownFields == other.unknownFields &&
            function_mode == other.function_mode &&
            still_exposure == other.still_exposure &&
            video_exposure == other.video_exposure
    }

    override fun hashCode(): Int {
        // hashCode is a cache on the base Message in which 0 means not yet computed, so a hash
        // that really comes out as 0 is recomputed on every call.
        var result = hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + function_mode.hashCode()
            result = result * 37 + (still_exposure?.hashCode() ?: 0)
            result = result * 37 + (video_exposure?.hashCode() ?: 0)
            hashCode = result
        }
        return result
    }

    override fun toString() = buildString {
        append("NotificationExposureUpdate{")
        // function_mode is always printed, even at its default, while null exposures are left out.
        append("function_mode=$function_mode")
        if (still_exposure != null) append(", still_exposure=$still_exposure")
        if (video_exposure != null) append(", video_exposure=$video_exposure")
        append("}")
    }

    class Builder : Message.Builder<NotificationExposureUpdate, Builder>() {
        @JvmField
        var function_mode: FunctionMode = FunctionMode.FUNCTION_MODE_NORMAL
        @JvmField
        var still_exposure: ExposureOptions? = null
        @JvmField
        var video_exposure: ExposureOptions? = null

        /**
         * buildUnknownFields returns whatever unknown fields were added to this builder, including
         * those that newBuilder copies in.
         */
        override fun build() = NotificationExposureUpdate(function_mode, still_exposure, video_exposure, buildUnknownFields())
    }
}
