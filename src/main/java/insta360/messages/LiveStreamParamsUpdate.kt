/*
 * Holds one live stream settings update and converts it to and from protobuf bytes through the
 * Wire adapter built in the companion object. The update carries the encode type, width, height,
 * frame rate, a flowstate flag and two optional crop windows. Instances come from the constructor,
 * from copy, from the Builder that newBuilder fills, or from ADAPTER.decode, and each route
 * carries the same seven fields plus the unknown-field bytes. The adapter writes a scalar only
 * when it differs from its default and a crop window only when it is non-null. For that reason
 * encodedSize, both encode methods and decode must agree on these rules and on tags 1 to 7.
 * Unknown bytes read during decode are kept and written back after the known fields.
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

class LiveStreamParamsUpdate(
    @WireField(
        tag = 1,
        adapter = "insta360.messages.Options\$VideoEncodeType#ADAPTER",
        label = WireField.Label.OMIT_IDENTITY,
        jsonName = "videoEncodeType",
        schemaIndex = 0
    )
    @JvmField
    var video_encode_type: Options.VideoEncodeType = Options.VideoEncodeType.ENCODE_H264,
    @WireField(
        tag = 2,
        adapter = "com.squareup.wire.ProtoAdapter#UINT32",
        label = WireField.Label.OMIT_IDENTITY,
        jsonName = "resWidth",
        schemaIndex = 1
    )
    @JvmField
    var res_width: Int = 0,
    @WireField(
        tag = 3,
        adapter = "com.squareup.wire.ProtoAdapter#UINT32",
        label = WireField.Label.OMIT_IDENTITY,
        jsonName = "resHeight",
        schemaIndex = 2
    )
    @JvmField
    var res_height: Int = 0,
    @WireField(
        tag = 4,
        adapter = "com.squareup.wire.ProtoAdapter#UINT32",
        label = WireField.Label.OMIT_IDENTITY,
        jsonName = "resFps",
        schemaIndex = 3
    )
    @JvmField
    var res_fps: Int = 0,
    @WireField(
        tag = 5,
        adapter = "com.squareup.wire.ProtoAdapter#BOOL",
        label = WireField.Label.OMIT_IDENTITY,
        jsonName = "flowstateBaseEnable",
        schemaIndex = 4
    )
    @JvmField
    var flowstate_base_enable: Boolean = false,
    @WireField(
        tag = 6,
        adapter = "insta360.messages.WindowCropInfo#ADAPTER",
        label = WireField.Label.OMIT_IDENTITY,
        jsonName = "windowCropInfo",
        schemaIndex = 5
    )
    @JvmField
    var window_crop_info: WindowCropInfo? = null,
    @WireField(
        tag = 7,
        adapter = "insta360.messages.WindowCropInfo#ADAPTER",
        label = WireField.Label.OMIT_IDENTITY,
        jsonName = "halfWindowCropInfo",
        schemaIndex = 6
    )
    @JvmField
    var half_window_crop_info: WindowCropInfo? = null,
    unknownFields: ByteString = ByteString.EMPTY
) : Message<LiveStreamParamsUpdate, LiveStreamParamsUpdate.Builder>(ADAPTER, unknownFields) {
    // Copies each current field and the unknown bytes into a fresh Builder; changing the builder's
    // scalars does not touch this instance, but the two crop-info objects are the same references
    // in both.
    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.videoEncodeType = video_encode_type
        builder.resWidth = res_width
        builder.resHeight = res_height
        builder.resFps = res_fps
        builder.flowstateBaseEnable = flowstate_base_enable
        builder.windowCropInfo = window_crop_info
        builder.halfWindowCropInfo = half_window_crop_info
        builder.addUnknownFields(unknownFields)
        return builder
    }

    // Checks unknown bytes first, then each field in tag order; crop infos are compared with their
    // own equals, and two nulls count as equal.
    override fun equals(other: Any?): Boolean = when {
        other === this -> true
        other !is LiveStreamParamsUpdate -> false
        unknownFields != other.unknownFields -> false
        video_encode_type != other.video_encode_type -> false
        res_width != other.res_width -> false
        res_height != other.res_height -> false
        res_fps != other.res_fps -> false
        flowstate_base_enable != other.flowstate_base_enable -> false
        window_crop_info != other.window_crop_info -> false
        half_window_crop_info != other.half_window_crop_info -> false
        else -> true
    }

    // The fields are mutable, so the hash is recomputed on every call.
    override fun hashCode(): Int {
        // Folds the unknown-bytes hash and then each field's hash in tag order, multiplying by 37
        // before each addition; a null crop info contributes 0.
        var result = 0
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + video_encode_type.hashCode()
            result = result * 37 + res_width.hashCode()
            result = result * 37 + res_height.hashCode()
            result = result * 37 + res_fps.hashCode()
            result = result * 37 + flowstate_base_enable.hashCode()
            result = result * 37 + (window_crop_info?.hashCode() ?: 0)
            result = result * 37 + (half_window_crop_info?.hashCode() ?: 0)
            // Stores the result in the field inherited from Message as well as returning it.
            hashCode = result
        }
        return result
    }

    // The five scalar fields are always listed, even at their defaults, while each crop info
    // appears only when non-null; a default instance therefore shows video_encode_type,
    // res_width=0, res_height=0, res_fps=0 and flowstate_base_enable=false and nothing more.
    override fun toString(): String {
        val arrayList = ArrayList<String>()
        arrayList.add("video_encode_type=${video_encode_type}")
        arrayList.add("res_width=${res_width}")
        arrayList.add("res_height=${res_height}")
        arrayList.add("res_fps=${res_fps}")
        arrayList.add("flowstate_base_enable=${flowstate_base_enable}")
        if (window_crop_info != null) {
            arrayList.add("window_crop_info=${window_crop_info}")
        }
        if (half_window_crop_info != null) {
            arrayList.add("half_window_crop_info=${half_window_crop_info}")
        }
        return arrayList.joinToString(
            separator = ", ",
            prefix = "LiveStreamParamsUpdate{",
            postfix = "}"
        )
    }

    // Returns a new instance in which any named argument replaces the matching field and the rest
    // come from this one; unknown bytes are kept unless passed in, which redact uses to drop them.
    fun copy(
        video_encode_type: Options.VideoEncodeType = this.video_encode_type,
        res_width: Int = this.res_width,
        res_height: Int = this.res_height,
        res_fps: Int = this.res_fps,
        flowstate_base_enable: Boolean = this.flowstate_base_enable,
        window_crop_info: WindowCropInfo? = this.window_crop_info,
        half_window_crop_info: WindowCropInfo? = this.half_window_crop_info,
        unknownFields: ByteString = this.unknownFields
    ): LiveStreamParamsUpdate = LiveStreamParamsUpdate(
        video_encode_type,
        res_width,
        res_height,
        res_fps,
        flowstate_base_enable,
        window_crop_info,
        half_window_crop_info,
        unknownFields
    )

    // Mutable counterpart with camelCase fields and the same defaults as the constructor; build
    // passes them in constructor order and attaches the unknown bytes gathered by
    // addUnknownFields.
    class Builder : Message.Builder<LiveStreamParamsUpdate, Builder>() {
        @JvmField
        var videoEncodeType: Options.VideoEncodeType = Options.VideoEncodeType.ENCODE_H264
        @JvmField
        var resWidth: Int = 0
        @JvmField
        var resHeight: Int = 0
        @JvmField
        var resFps: Int = 0
        @JvmField
        var flowstateBaseEnable: Boolean = false
        @JvmField
        var windowCropInfo: WindowCropInfo? = null
        @JvmField
        var halfWindowCropInfo: WindowCropInfo? = null
        override fun build(): LiveStreamParamsUpdate = LiveStreamParamsUpdate(
            videoEncodeType, resWidth,
            resHeight,
            resFps,
            flowstateBaseEnable,
            windowCropInfo,
            halfWindowCropInfo,
            buildUnknownFields()
        )
    }

    companion object {
        @JvmField
        var ADAPTER: ProtoAdapter<LiveStreamParamsUpdate>

        /**
         * Creates the single adapter that ADAPTER holds, marked length-delimited and proto3 and
         * tied to the type URL and .proto path shown; every constructor passes ADAPTER to Message,
         * so this must run before any instance exists, which companion initialisation provides.
         */
        init {
            val protoAdapter =
                object : ProtoAdapter<LiveStreamParamsUpdate>(
                    FieldEncoding.LENGTH_DELIMITED,
                    LiveStreamParamsUpdate::class,
                    "type.googleapis.com/insta360.messages.LiveStreamParamsUpdate",
                    Syntax.PROTO_3,
                    null,
                    "notifications/live_stream_params_update.proto"
                ) {
                    // Keeps every scalar field, passes each non-null crop info through its own
                    // adapter's redact, and drops the unknown bytes.
                    override fun redact(value: LiveStreamParamsUpdate): LiveStreamParamsUpdate =
                        value.copy(
                            window_crop_info = value.window_crop_info?.let {
                                WindowCropInfo.ADAPTER.redact(it)
                            },
                            half_window_crop_info = value.half_window_crop_info?.let {
                                WindowCropInfo.ADAPTER.redact(it)
                            },
                            unknownFields = ByteString.EMPTY
                        )

                    // The reverse writer takes the fields from the last tag to the first.
                    override fun encode(writer: ReverseProtoWriter, value: LiveStreamParamsUpdate) {
                        // Unknown bytes go in first here so that, once the order is reversed, they
                        // end up after all known fields, matching the forward encode.
                        writer.writeBytes(value.unknownFields)
                        value.half_window_crop_info?.let {
                            WindowCropInfo.ADAPTER.encodeWithTag(
                                writer,
                                7,
                                it
                            )
                        }
                        value.window_crop_info?.let {
                            WindowCropInfo.ADAPTER.encodeWithTag(
                                writer,
                                6,
                                it
                            )
                        }
                        // A false flag is skipped, just as zero sizes and frame rates are below,
                        // so a field at its default adds no bytes.
                        if (value.flowstate_base_enable) {
                            ProtoAdapter.BOOL.encodeWithTag(
                                writer,
                                5,
                                value.flowstate_base_enable
                            )
                        }
                        if (value.res_fps != 0) {
                            ProtoAdapter.UINT32.encodeWithTag(
                                writer,
                                4,
                                value.res_fps
                            )
                        }
                        if (value.res_height != 0) {
                            ProtoAdapter.UINT32.encodeWithTag(
                                writer,
                                3,
                                value.res_height
                            )
                        }
                        if (value.res_width != 0) {
                            ProtoAdapter.UINT32.encodeWithTag(
                                writer,
                                2,
                                value.res_width
                            )
                        }
                        // ENCODE_H264 is the default and is never written; a decoder that finds no
                        // tag 1 falls back to it.
                        if (value.video_encode_type != Options.VideoEncodeType.ENCODE_H264) {
                            Options.VideoEncodeType.ADAPTER.encodeWithTag(
                                writer,
                                1,
                                value.video_encode_type
                            )
                        }
                    }

                    // Starts from the constructor defaults and overwrites a field each time its
                    // tag appears, so when a tag repeats, the last value wins; nextTag returns -1
                    // at the end of the message.
                    override fun decode(reader: ProtoReader): LiveStreamParamsUpdate {
                        val decoder = reader.beginMessage()
                        var flowstateBaseEnable = false
                        var resWidth = 0
                        var resHeight = 0
                        var resFps = 0
                        var videoEncodeType: Options.VideoEncodeType = Options.VideoEncodeType.ENCODE_H264
                        var windowCropInfo: WindowCropInfo? = null
                        var halfWindowCropInfo: WindowCropInfo? = null
                        while (true) {
                            val tag = reader.nextTag()
                            when (tag) {
                                -1 -> break
                                1 ->
                                    try {
                                        videoEncodeType = Options.VideoEncodeType.ADAPTER.decode(reader)
                                    } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
                                        // An enum number with no matching constant is kept as a
                                        // varint unknown field under tag 1 and the field keeps its
                                        // previous value, so re-encoding writes that number back
                                        // inside the unknown bytes.
                                        reader.addUnknownField(
                                            tag,
                                            FieldEncoding.VARINT,
                                            e.value.toLong()
                                        )
                                    }
                                // UINT32 values arrive in a Kotlin Int, so numbers above
                                // Int.MAX_VALUE read as negative; encode treats any non-zero
                                // value, negative included, as present.
                                2 -> resWidth = ProtoAdapter.UINT32.decode(reader)
                                3 -> resHeight = ProtoAdapter.UINT32.decode(reader)
                                4 -> resFps = ProtoAdapter.UINT32.decode(reader)
                                5 -> flowstateBaseEnable =
                                    ProtoAdapter.BOOL.decode(reader)
                                6 -> windowCropInfo =
                                    WindowCropInfo.ADAPTER.decode(reader)
                                7 -> halfWindowCropInfo =
                                    WindowCropInfo.ADAPTER.decode(reader)
                                else -> reader.readUnknownField(tag)
                            }
                        }
                        // Builds the result from the collected fields and the unknown bytes
                        // gathered since beginMessage.
                        return LiveStreamParamsUpdate(
                            videoEncodeType,
                            resWidth,
                            resHeight,
                            resFps,
                            flowstateBaseEnable,
                            windowCropInfo,
                            halfWindowCropInfo,
                            reader.endMessageAndGetUnknownFields(decoder)
                        )
                    }

                    // Writes tags in ascending order under the same default-skipping rules as the
                    // reverse encode, then appends the unknown bytes.
                    override fun encode(writer: ProtoWriter, value: LiveStreamParamsUpdate) {
                        if (value.video_encode_type != Options.VideoEncodeType.ENCODE_H264) {
                            Options.VideoEncodeType.ADAPTER.encodeWithTag(
                                writer,
                                1,
                                value.video_encode_type
                            )
                        }
                        if (value.res_width != 0) {
                            ProtoAdapter.UINT32.encodeWithTag(writer, 2, value.res_width)
                        }
                        if (value.res_height != 0) {
                            ProtoAdapter.UINT32.encodeWithTag(writer, 3, value.res_height)
                        }
                        if (value.res_fps != 0) {
                            ProtoAdapter.UINT32.encodeWithTag(writer, 4, value.res_fps)
                        }
                        if (value.flowstate_base_enable) {
                            ProtoAdapter.BOOL.encodeWithTag(
                                writer,
                                5,
                                value.flowstate_base_enable
                            )
                        }
                        value.window_crop_info?.let {
                            WindowCropInfo.ADAPTER.encodeWithTag(
                                writer,
                                6,
                                it
                            )
                        }
                        value.half_window_crop_info?.let {
                            WindowCropInfo.ADAPTER.encodeWithTag(
                                writer,
                                7,
                                it
                            )
                        }
                        writer.writeBytes(value.unknownFields)
                    }

                    // Must equal the number of bytes either encode method writes. For example,
                    // res_width 1920 with all else default gives a one-byte key for tag 2 plus a
                    // two-byte varint for 1920, so the size is 3.
                    override fun encodedSize(value: LiveStreamParamsUpdate): Int {
                        var size = value.unknownFields.size
                        if (value.video_encode_type != Options.VideoEncodeType.ENCODE_H264) {
                            size += Options.VideoEncodeType.ADAPTER.encodedSizeWithTag(
                                1,
                                value.video_encode_type
                            )
                        }
                        if (value.res_width != 0) {
                            size += ProtoAdapter.UINT32.encodedSizeWithTag(
                                2,
                                value.res_width
                            )
                        }
                        if (value.res_height != 0) {
                            size += ProtoAdapter.UINT32.encodedSizeWithTag(
                                3,
                                value.res_height
                            )
                        }
                        if (value.res_fps != 0) {
                            size += ProtoAdapter.UINT32.encodedSizeWithTag(
                                4,
                                value.res_fps
                            )
                        }
                        if (value.flowstate_base_enable) {
                            size += ProtoAdapter.BOOL.encodedSizeWithTag(
                                5,
                                value.flowstate_base_enable
                            )
                        }
                        if (value.window_crop_info != null) {
                            size += WindowCropInfo.ADAPTER.encodedSizeWithTag(
                                6,
                                value.window_crop_info
                            )
                        }
                        // The last optional field is added inside the return expression instead of
                        // to size, with the same null rule as encode.
                        return if (value.half_window_crop_info != null) {
                            size + WindowCropInfo.ADAPTER.encodedSizeWithTag(
                                7,
                                value.half_window_crop_info
                            )
                        } else {
                            size
                        }
                    }
                }
            ADAPTER = protoAdapter
        }

        private const val serialVersionUID = 0L
    }
}
