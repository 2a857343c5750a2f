/*
 * Holds one clip's export settings as an immutable protobuf message and converts it to and from
 * the proto3 wire format. The plain scalar fields use implicit presence: a zero, false or kNone
 * value is left off the wire and decodes back to that same default. The nullable wrapper fields
 * and cutsceneInfo use null to mean absent, so a stored false or 0.0 in a wrapper field is still
 * written. Instances come from the constructor, copy, Builder.build or decode, and each of these
 * passes through the constructor, which makes the same immutable copy of the list. ADAPTER does
 * all sizing, encoding, decoding and redaction, and its encodedSize and both encode methods must
 * test each field under identical conditions, or the computed size will not match the bytes
 * written.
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
import com.squareup.wire.internal.redactElements
import okio.ByteString

/**
 * The constructor parameters carry tags 1 to 14 in schema order. exporterTimeScales is a plain
 * parameter rather than a property so the class body can store its own immutable copy instead of
 * the caller's list. unknownFields keeps the bytes of tags this class does not recognise, so they
 * survive a decode and re-encode round trip.
 */
class SourceFileClipsInfo(
    @WireField(
        adapter = "com.squareup.wire.ProtoAdapter#INT32",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 0,
        tag = 1
    )
    @JvmField
    val clipindex: Int = 0,
    @WireField(
        adapter = "com.squareup.wire.ProtoAdapter#DOUBLE",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 1,
        tag = 2
    )
    @JvmField
    val startTimeMs: Double = 0.0,
    @WireField(
        adapter = "com.squareup.wire.ProtoAdapter#DOUBLE",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 2,
        tag = 3
    )
    @JvmField
    val endTimeMs: Double = 0.0,
    @WireField(
        adapter = "com.squareup.wire.ProtoAdapter#DOUBLE",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 3,
        tag = 4
    )
    @JvmField
    val endCutDurationMs: Double = 0.0,
    @WireField(
        adapter = "com.squareup.wire.ProtoAdapter#BOOL",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 4,
        tag = 5
    )
    @JvmField
    val videoSilent: Boolean = false,
    @WireField(
        adapter = "com.squareup.wire.ProtoAdapter#DOUBLE",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 5,
        tag = 6
    )
    @JvmField
    val useFrameCount: Double = 0.0,
    @WireField(
        adapter = "com.squareup.wire.ProtoAdapter#DOUBLE",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 6,
        tag = 7
    )
    @JvmField
    val audioVolume: Double = 0.0,
    @WireField(
        adapter = "insta360.cloud.message.ClipAudioMode#ADAPTER",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 7,
        tag = 8
    )
    @JvmField
    val clipAudioMode: ClipAudioMode = ClipAudioMode.kNone,
    exporterTimeScales: List<ExporterTimeScale> = emptyList(),
    @WireField(
        adapter = "com.squareup.wire.ProtoAdapter#BOOL_VALUE",
        schemaIndex = 9,
        tag = 10
    )
    @JvmField
    val enableAudioDenoise: Boolean? = null,
    @WireField(
        adapter = "com.squareup.wire.ProtoAdapter#DOUBLE_VALUE",
        schemaIndex = 10,
        tag = 11
    )
    @JvmField
    val audioDenoiseBgmWeight: Double? = null,
    @WireField(
        adapter = "com.squareup.wire.ProtoAdapter#DOUBLE_VALUE",
        schemaIndex = 11,
        tag = 12
    )
    @JvmField
    val audioDenoiseVoiceWeight: Double? = null,
    @WireField(
        adapter = "insta360.cloud.message.CutsceneInfo#ADAPTER",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 12,
        tag = 13
    )
    @JvmField
    val cutsceneInfo: CutsceneInfo? = null,
    @WireField(
        adapter = "com.squareup.wire.ProtoAdapter#DOUBLE_VALUE",
        schemaIndex = 13,
        tag = 14
    )
    @JvmField
    val videoDurationMs: Double? = null,
    unknownFields: ByteString = ByteString.EMPTY
) : Message<SourceFileClipsInfo, SourceFileClipsInfo.Builder>(ADAPTER, unknownFields) {

    // Tag 9 is the only repeated field. Each element is written as its own length-delimited entry,
    // and an empty list writes nothing.
    @WireField(
        adapter = "insta360.cloud.message.ExporterTimeScale#ADAPTER",
        label = WireField.Label.REPEATED,
        schemaIndex = 8,
        tag = 9
    )
    // immutableCopyOf stores a list that cannot be changed, so later edits to a caller's
    // MutableList or to a Builder's list do not reach this message.
    @JvmField
    val exporterTimeScales: List<ExporterTimeScale> =
        immutableCopyOf("exporterTimeScales", exporterTimeScales)

    // Copies every field, the already immutable list and the unknown bytes into a fresh Builder,
    // so calling build() on an unchanged builder returns a message equal to this one.
    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.clipindex = clipindex
        builder.startTimeMs = startTimeMs
        builder.endTimeMs = endTimeMs
        builder.endCutDurationMs = endCutDurationMs
        builder.videoSilent = videoSilent
        builder.useFrameCount = useFrameCount
        builder.audioVolume = audioVolume
        builder.clipAudioMode = clipAudioMode
        builder.exporterTimeScales = exporterTimeScales
        builder.enableAudioDenoise = enableAudioDenoise
        builder.audioDenoiseBgmWeight = audioDenoiseBgmWeight
        builder.audioDenoiseVoiceWeight = audioDenoiseVoiceWeight
        builder.cutsceneInfo = cutsceneInfo
        builder.videoDurationMs = videoDurationMs
        // A new Builder starts with no unknown bytes, so after this call it holds exactly this
        // message's unknown bytes.
        builder.addUnknownFields(unknownFields)
        return builder
    }

    // Two messages are equal only when their unknown bytes and all fourteen fields match. The list
    // is compared element by element in order, so the same time scales in a different order make
    // the messages unequal.
    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is SourceFileClipsInfo) return false
        // Unknown fields are part of equality, so two decoded messages whose inputs differ only in
        // an unrecognised tag are not equal.
        return unknownFields == other.unknownFields &&
                clipindex == other.clipindex &&
                startTimeMs == other.startTimeMs &&
                endTimeMs == other.endTimeMs &&
                endCutDurationMs == other.endCutDurationMs &&
                videoSilent == other.videoSilent &&
                useFrameCount == other.useFrameCount &&
                audioVolume == other.audioVolume &&
                clipAudioMode == other.clipAudioMode &&
                exporterTimeScales == other.exporterTimeScales &&
                enableAudioDenoise == other.enableAudioDenoise &&
                audioDenoiseBgmWeight == other.audioDenoiseBgmWeight &&
                audioDenoiseVoiceWeight == other.audioDenoiseVoiceWeight &&
                cutsceneInfo == other.cutsceneInfo &&
                videoDurationMs == other.videoDurationMs
    }

    // The hash is computed once and stored in the inherited hashCode field, with zero meaning "not
    // yet computed". A message whose hash really comes out as zero is therefore recomputed on
    // every call. Caching is possible because no field can change after construction.
    override fun hashCode(): Int {
        var result = hashCode
        if (result != 0) return result
        result = unknownFields.hashCode()
        // Each step multiplies the running value by 37 before adding the next field's hash, so
        // field order matters. For example, with an unknown-bytes hash h0, clipindex 2 gives
        // h0*37+2 before the doubles are folded in. Int overflow wraps without error.
        result = result * 37 + clipindex.hashCode()
        result = result * 37 + startTimeMs.hashCode()
        result = result * 37 + endTimeMs.hashCode()
        result = result * 37 + endCutDurationMs.hashCode()
        result = result * 37 + videoSilent.hashCode()
        result = result * 37 + useFrameCount.hashCode()
        result = result * 37 + audioVolume.hashCode()
        result = result * 37 + clipAudioMode.hashCode()
        result = result * 37 + exporterTimeScales.hashCode()
        result = result * 37 + (enableAudioDenoise?.hashCode() ?: 0)
        // Null adds 0 here, and 0.0 also hashes to 0, so null and 0.0 give the same contribution.
        // equals still tells them apart.
        result = result * 37 + (audioDenoiseBgmWeight?.hashCode() ?: 0)
        result = result * 37 + (audioDenoiseVoiceWeight?.hashCode() ?: 0)
        result = result * 37 + (cutsceneInfo?.hashCode() ?: 0)
        result = result * 37 + (videoDurationMs?.hashCode() ?: 0)
        hashCode = result
        return result
    }

    // Always lists the eight implicit-presence fields, even at their defaults. The list appears
    // only when it is non-empty, and each nullable field only when it is non-null. Unknown bytes
    // are never shown.
    override fun toString(): String {
        val result = mutableListOf<String>()
        result += "clipindex=$clipindex"
        result += "startTimeMs=$startTimeMs"
        result += "endTimeMs=$endTimeMs"
        result += "endCutDurationMs=$endCutDurationMs"
        result += "videoSilent=$videoSilent"
        result += "useFrameCount=$useFrameCount"
        result += "audioVolume=$audioVolume"
        result += "clipAudioMode=$clipAudioMode"
        if (exporterTimeScales.isNotEmpty()) result += "exporterTimeScales=$exporterTimeScales"
        if (enableAudioDenoise != null) result += "enableAudioDenoise=$enableAudioDenoise"
        if (audioDenoiseBgmWeight != null) result += "audioDenoiseBgmWeight=$audioDenoiseBgmWeight"
        if (audioDenoiseVoiceWeight != null) result += "audioDenoiseVoiceWeight=$audioDenoiseVoiceWeight"
        if (cutsceneInfo != null) result += "cutsceneInfo=$cutsceneInfo"
        if (videoDurationMs != null) result += "videoDurationMs=$videoDurationMs"
        // For example, SourceFileClipsInfo(clipindex = 3) prints SourceFileClipsInfo{clipindex=3,
        // startTimeMs=0.0, endTimeMs=0.0, endCutDurationMs=0.0, videoSilent=false,
        // useFrameCount=0.0, audioVolume=0.0, clipAudioMode=…}, where clipAudioMode uses its own
        // string and nothing follows it.
        return result.joinToString(prefix = "SourceFileClipsInfo{", separator = ", ", postfix = "}")
    }

    // Each argument defaults to the current value, so copy(audioVolume = 0.5) changes only that
    // field. The result goes through the constructor, so the list is copied again, and
    // unknownFields are kept unless they are replaced.
    fun copy(
        clipindex: Int = this.clipindex,
        startTimeMs: Double = this.startTimeMs,
        endTimeMs: Double = this.endTimeMs,
        endCutDurationMs: Double = this.endCutDurationMs,
        videoSilent: Boolean = this.videoSilent,
        useFrameCount: Double = this.useFrameCount,
        audioVolume: Double = this.audioVolume,
        clipAudioMode: ClipAudioMode = this.clipAudioMode,
        exporterTimeScales: List<ExporterTimeScale> = this.exporterTimeScales,
        enableAudioDenoise: Boolean? = this.enableAudioDenoise,
        audioDenoiseBgmWeight: Double? = this.audioDenoiseBgmWeight,
        audioDenoiseVoiceWeight: Double? = this.audioDenoiseVoiceWeight,
        cutsceneInfo: CutsceneInfo? = this.cutsceneInfo,
        videoDurationMs: Double? = this.videoDurationMs,
        unknownFields: ByteString = this.unknownFields
    ): SourceFileClipsInfo = SourceFileClipsInfo(
        clipindex, startTimeMs, endTimeMs, endCutDurationMs, videoSilent, useFrameCount, audioVolume,
        clipAudioMode, exporterTimeScales, enableAudioDenoise, audioDenoiseBgmWeight, audioDenoiseVoiceWeight,
        cutsceneInfo, videoDurationMs, unknownFields
    )

    // A mutable counterpart for assembling a message step by step. Its fields start at the same
    // defaults that the constructor and decode use, and no value is checked until build().
    class Builder : Message.Builder<SourceFileClipsInfo, Builder>() {
        @JvmField
        var clipindex: Int = 0
        @JvmField
        var startTimeMs: Double = 0.0
        @JvmField
        var endTimeMs: Double = 0.0
        @JvmField
        var endCutDurationMs: Double = 0.0
        @JvmField
        var videoSilent: Boolean = false
        @JvmField
        var useFrameCount: Double = 0.0
        @JvmField
        var audioVolume: Double = 0.0
        @JvmField
        var clipAudioMode: ClipAudioMode = ClipAudioMode.kNone
        // The list is stored as given, even a mutable one. build() copies it, so changes made
        // before build() appear in the message and changes made after build() do not.
        @JvmField
        var exporterTimeScales: List<ExporterTimeScale> = emptyList()
        // The four wrapper fields and cutsceneInfo use null for "not set". Assigning false or 0.0
        // instead makes the field present on the wire.
        @JvmField
        var enableAudioDenoise: Boolean? = null
        @JvmField
        var audioDenoiseBgmWeight: Double? = null
        @JvmField
        var audioDenoiseVoiceWeight: Double? = null
        @JvmField
        var cutsceneInfo: CutsceneInfo? = null
        @JvmField
        var videoDurationMs: Double? = null

        // Each call creates a new message from the current field values, so one Builder can
        // produce several messages. buildUnknownFields supplies whatever unknown bytes were added.
        override fun build(): SourceFileClipsInfo = SourceFileClipsInfo(
            clipindex = clipindex,
            startTimeMs = startTimeMs,
            endTimeMs = endTimeMs,
            endCutDurationMs = endCutDurationMs,
            videoSilent = videoSilent,
            useFrameCount = useFrameCount,
            audioVolume = audioVolume,
            clipAudioMode = clipAudioMode,
            exporterTimeScales = exporterTimeScales,
            enableAudioDenoise = enableAudioDenoise,
            audioDenoiseBgmWeight = audioDenoiseBgmWeight,
            audioDenoiseVoiceWeight = audioDenoiseVoiceWeight,
            cutsceneInfo = cutsceneInfo,
            videoDurationMs = videoDurationMs,
            unknownFields = buildUnknownFields()
        )
    }

    companion object {
        /**
         * A fixed serialization version number for the Java Serializable form of the message.
         */
        private const val serialVersionUID: Long = 0L

        /**
         * A single adapter shared by every instance through the superclass constructor.
         * LENGTH_DELIMITED is how this message is framed when it is nested, and the null argument
         * gives the message no identity value.
         */
        @JvmField
        val ADAPTER: ProtoAdapter<SourceFileClipsInfo> =
            object : ProtoAdapter<SourceFileClipsInfo>(
                FieldEncoding.LENGTH_DELIMITED,
                SourceFileClipsInfo::class,
                "type.googleapis.com/insta360.cloud.message.SourceFileClipsInfo",
                Syntax.PROTO_3,
                null,
                "ins_cloud_export_data.proto"
            ) {
                // Doubles are compared with equals() so that -0.0 still counts as set.
                override fun encodedSize(value: SourceFileClipsInfo): Int {
                    // Starts from the length of the unknown bytes, then adds each field's tag key
                    // and payload only under the same test encode uses. For example, clipindex 3,
                    // startTimeMs 1500.0 and videoSilent true, with nothing else set, give 2 + 9 +
                    // 2 = 13 bytes. Each tag below 16 takes one key byte, a varint 3 takes one
                    // byte, a double takes eight and a bool takes one.
                    var size = value.unknownFields.size
                    // As int32 requires, a negative clipindex is sign-extended to ten varint
                    // bytes, so -1 adds 11 bytes here rather than 2.
                    if (value.clipindex != 0) size += ProtoAdapter.INT32.encodedSizeWithTag(1, value.clipindex)
                    if (!value.startTimeMs.equals(0.0)) size += ProtoAdapter.DOUBLE.encodedSizeWithTag(2, value.startTimeMs)
                    if (!value.endTimeMs.equals(0.0)) size += ProtoAdapter.DOUBLE.encodedSizeWithTag(3, value.endTimeMs)
                    if (!value.endCutDurationMs.equals(0.0)) size += ProtoAdapter.DOUBLE.encodedSizeWithTag(4, value.endCutDurationMs)
                    if (value.videoSilent) size += ProtoAdapter.BOOL.encodedSizeWithTag(5, value.videoSilent)
                    if (!value.useFrameCount.equals(0.0)) size += ProtoAdapter.DOUBLE.encodedSizeWithTag(6, value.useFrameCount)
                    if (!value.audioVolume.equals(0.0)) size += ProtoAdapter.DOUBLE.encodedSizeWithTag(7, value.audioVolume)
                    if (value.clipAudioMode != ClipAudioMode.kNone) size += ClipAudioMode.ADAPTER.encodedSizeWithTag(8, value.clipAudioMode)
                    // The repeated size is the sum over the elements, each with its own tag and
                    // length prefix. It is 0 for an empty list, so no emptiness test is needed
                    // here.
                    size += ExporterTimeScale.ADAPTER.asRepeated().encodedSizeWithTag(9, value.exporterTimeScales)
                    // Wrapper fields are tested for null, not for their value, so
                    // enableAudioDenoise = false still costs a tag and a nested message.
                    if (value.enableAudioDenoise != null) size += ProtoAdapter.BOOL_VALUE.encodedSizeWithTag(10, value.enableAudioDenoise)
                    if (value.audioDenoiseBgmWeight != null) size += ProtoAdapter.DOUBLE_VALUE.encodedSizeWithTag(11, value.audioDenoiseBgmWeight)
                    if (value.audioDenoiseVoiceWeight != null) size += ProtoAdapter.DOUBLE_VALUE.encodedSizeWithTag(12, value.audioDenoiseVoiceWeight)
                    if (value.cutsceneInfo != null) size += CutsceneInfo.ADAPTER.encodedSizeWithTag(13, value.cutsceneInfo)
                    if (value.videoDurationMs != null) size += ProtoAdapter.DOUBLE_VALUE.encodedSizeWithTag(14, value.videoDurationMs)
                    return size
                }

                // Writes the fields in ascending tag order, skipping defaults under the same tests
                // as encodedSize. The unknown bytes are appended last, so fields that were decoded
                // but not recognised go back out unchanged.
                override fun encode(writer: ProtoWriter, value: SourceFileClipsInfo) {
                    if (value.clipindex != 0) ProtoAdapter.INT32.encodeWithTag(writer, 1, value.clipindex)
                    if (!value.startTimeMs.equals(0.0)) ProtoAdapter.DOUBLE.encodeWithTag(writer, 2, value.startTimeMs)
                    if (!value.endTimeMs.equals(0.0)) ProtoAdapter.DOUBLE.encodeWithTag(writer, 3, value.endTimeMs)
                    if (!value.endCutDurationMs.equals(0.0)) ProtoAdapter.DOUBLE.encodeWithTag(writer, 4, value.endCutDurationMs)
                    if (value.videoSilent) ProtoAdapter.BOOL.encodeWithTag(writer, 5, value.videoSilent)
                    if (!value.useFrameCount.equals(0.0)) ProtoAdapter.DOUBLE.encodeWithTag(writer, 6, value.useFrameCount)
                    if (!value.audioVolume.equals(0.0)) ProtoAdapter.DOUBLE.encodeWithTag(writer, 7, value.audioVolume)
                    // kNone is never written. Any other constant goes out as its varint number.
                    if (value.clipAudioMode != ClipAudioMode.kNone) ClipAudioMode.ADAPTER.encodeWithTag(writer, 8, value.clipAudioMode)
                    ExporterTimeScale.ADAPTER.asRepeated().encodeWithTag(writer, 9, value.exporterTimeScales)
                    if (value.enableAudioDenoise != null) ProtoAdapter.BOOL_VALUE.encodeWithTag(writer, 10, value.enableAudioDenoise)
                    if (value.audioDenoiseBgmWeight != null) ProtoAdapter.DOUBLE_VALUE.encodeWithTag(writer, 11, value.audioDenoiseBgmWeight)
                    if (value.audioDenoiseVoiceWeight != null) ProtoAdapter.DOUBLE_VALUE.encodeWithTag(writer, 12, value.audioDenoiseVoiceWeight)
                    if (value.cutsceneInfo != null) CutsceneInfo.ADAPTER.encodeWithTag(writer, 13, value.cutsceneInfo)
                    if (value.videoDurationMs != null) ProtoAdapter.DOUBLE_VALUE.encodeWithTag(writer, 14, value.videoDurationMs)
                    writer.writeBytes(value.unknownFields)
                }

                // The reverse writer takes the fields from last to first.
                override fun encode(writer: ReverseProtoWriter, value: SourceFileClipsInfo) {
                    // Unknown bytes go first here because what this writer receives first ends up
                    // last in the output, which matches the byte layout of the forward encode.
                    writer.writeBytes(value.unknownFields)
                    if (value.videoDurationMs != null) ProtoAdapter.DOUBLE_VALUE.encodeWithTag(writer, 14, value.videoDurationMs)
                    if (value.cutsceneInfo != null) CutsceneInfo.ADAPTER.encodeWithTag(writer, 13, value.cutsceneInfo)
                    if (value.audioDenoiseVoiceWeight != null) ProtoAdapter.DOUBLE_VALUE.encodeWithTag(writer, 12, value.audioDenoiseVoiceWeight)
                    if (value.audioDenoiseBgmWeight != null) ProtoAdapter.DOUBLE_VALUE.encodeWithTag(writer, 11, value.audioDenoiseBgmWeight)
                    if (value.enableAudioDenoise != null) ProtoAdapter.BOOL_VALUE.encodeWithTag(writer, 10, value.enableAudioDenoise)
                    // Keep these conditions identical to the forward encode and encodedSize. A
                    // test changed in only one of the three makes the output differ depending on
                    // which encoder runs.
                    ExporterTimeScale.ADAPTER.asRepeated().encodeWithTag(writer, 9, value.exporterTimeScales)
                    if (value.clipAudioMode != ClipAudioMode.kNone) ClipAudioMode.ADAPTER.encodeWithTag(writer, 8, value.clipAudioMode)
                    if (!value.audioVolume.equals(0.0)) ProtoAdapter.DOUBLE.encodeWithTag(writer, 7, value.audioVolume)
                    if (!value.useFrameCount.equals(0.0)) ProtoAdapter.DOUBLE.encodeWithTag(writer, 6, value.useFrameCount)
                    if (value.videoSilent) ProtoAdapter.BOOL.encodeWithTag(writer, 5, value.videoSilent)
                    if (!value.endCutDurationMs.equals(0.0)) ProtoAdapter.DOUBLE.encodeWithTag(writer, 4, value.endCutDurationMs)
                    if (!value.endTimeMs.equals(0.0)) ProtoAdapter.DOUBLE.encodeWithTag(writer, 3, value.endTimeMs)
                    if (!value.startTimeMs.equals(0.0)) ProtoAdapter.DOUBLE.encodeWithTag(writer, 2, value.startTimeMs)
                    if (value.clipindex != 0) ProtoAdapter.INT32.encodeWithTag(writer, 1, value.clipindex)
                }

                // The locals start at the constructor's defaults, so a field missing from the
                // input decodes to its default. An empty input decodes to a message equal to
                // SourceFileClipsInfo().
                override fun decode(reader: ProtoReader): SourceFileClipsInfo {
                    var clipindex = 0
                    var startTimeMs = 0.0
                    var endTimeMs = 0.0
                    var endCutDurationMs = 0.0
                    var videoSilent = false
                    var useFrameCount = 0.0
                    var audioVolume = 0.0
                    var clipAudioMode = ClipAudioMode.kNone
                    val exporterTimeScales = mutableListOf<ExporterTimeScale>()
                    var enableAudioDenoise: Boolean? = null
                    var audioDenoiseBgmWeight: Double? = null
                    var audioDenoiseVoiceWeight: Double? = null
                    var cutsceneInfo: CutsceneInfo? = null
                    var videoDurationMs: Double? = null
                    // The token must be passed back to endMessageAndGetUnknownFields, which closes
                    // this nesting level and returns the unknown bytes gathered for it.
                    val token = reader.beginMessage()
                    while (true) {
                        // nextTag returns -1 once this message's bytes are used up, and that is
                        // the only way this loop returns normally.
                        when (val tag = reader.nextTag()) {
                            -1 -> return SourceFileClipsInfo(
                                clipindex = clipindex,
                                startTimeMs = startTimeMs,
                                endTimeMs = endTimeMs,
                                endCutDurationMs = endCutDurationMs,
                                videoSilent = videoSilent,
                                useFrameCount = useFrameCount,
                                audioVolume = audioVolume,
                                clipAudioMode = clipAudioMode,
                                exporterTimeScales = exporterTimeScales,
                                enableAudioDenoise = enableAudioDenoise,
                                audioDenoiseBgmWeight = audioDenoiseBgmWeight,
                                audioDenoiseVoiceWeight = audioDenoiseVoiceWeight,
                                cutsceneInfo = cutsceneInfo,
                                videoDurationMs = videoDurationMs,
                                unknownFields = reader.endMessageAndGetUnknownFields(token)
                            )
                            // When a scalar tag appears more than once, each read overwrites the
                            // previous one, so the last occurrence wins.
                            1 -> clipindex = ProtoAdapter.INT32.decode(reader)
                            2 -> startTimeMs = ProtoAdapter.DOUBLE.decode(reader)
                            3 -> endTimeMs = ProtoAdapter.DOUBLE.decode(reader)
                            4 -> endCutDurationMs = ProtoAdapter.DOUBLE.decode(reader)
                            5 -> videoSilent = ProtoAdapter.BOOL.decode(reader)
                            6 -> useFrameCount = ProtoAdapter.DOUBLE.decode(reader)
                            7 -> audioVolume = ProtoAdapter.DOUBLE.decode(reader)
                            // An enum number with no matching constant does not fail the decode.
                            // clipAudioMode keeps its previous value (kNone if none came before),
                            // and the raw number is stored as an unknown varint on tag 8. For
                            // example, such a number stays in unknownFields and is written again
                            // after the known fields when the message is re-encoded.
                            8 -> try {
                                clipAudioMode = ClipAudioMode.ADAPTER.decode(reader)
                            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
                                reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
                            }
                            // Every tag-9 entry appends one element in input order, so entries
                            // spread through the input end up in a single list.
                            9 -> exporterTimeScales.add(ExporterTimeScale.ADAPTER.decode(reader))
                            // A wrapper tag found in the input sets the field, so "unset" (null)
                            // and an explicit false or 0.0 stay distinct after decoding.
                            10 -> enableAudioDenoise = ProtoAdapter.BOOL_VALUE.decode(reader)
                            11 -> audioDenoiseBgmWeight = ProtoAdapter.DOUBLE_VALUE.decode(reader)
                            12 -> audioDenoiseVoiceWeight = ProtoAdapter.DOUBLE_VALUE.decode(reader)
                            13 -> cutsceneInfo = CutsceneInfo.ADAPTER.decode(reader)
                            // Any tag not listed above is read and kept by readUnknownField, so it
                            // reappears in unknownFields.
                            14 -> videoDurationMs = ProtoAdapter.DOUBLE_VALUE.decode(reader)
                            else -> reader.readUnknownField(tag)
                        }
                    }
                }

                // Keeps the eight implicit-presence scalars as they are. Passes the list elements
                // and every non-null optional field through the matching adapter's redact, leaves
                // null fields null, and drops all unknown bytes.
                override fun redact(value: SourceFileClipsInfo): SourceFileClipsInfo = value.copy(
                    exporterTimeScales = value.exporterTimeScales.redactElements(ExporterTimeScale.ADAPTER),
                    enableAudioDenoise = value.enableAudioDenoise?.let { ProtoAdapter.BOOL_VALUE.redact(it) },
                    audioDenoiseBgmWeight = value.audioDenoiseBgmWeight?.let { ProtoAdapter.DOUBLE_VALUE.redact(it) },
                    audioDenoiseVoiceWeight = value.audioDenoiseVoiceWeight?.let { ProtoAdapter.DOUBLE_VALUE.redact(it) },
                    cutsceneInfo = value.cutsceneInfo?.let { CutsceneInfo.ADAPTER.redact(it) },
                    videoDurationMs = value.videoDurationMs?.let { ProtoAdapter.DOUBLE_VALUE.redact(it) },
                    unknownFields = ByteString.EMPTY
                )
            }
    }
}
