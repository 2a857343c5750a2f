/*
 * Defines an immutable protobuf message for export settings on top of the Wire runtime. It has
 * five scalar fields (three booleans, an ExMatColorType enum and a double) and eight optional
 * nested messages, each bound to a fixed tag from 1 to 13. ADAPTER is the path between bytes and
 * objects. Its decode reads tags into locals and then calls the constructor. Both encode overloads
 * and encodedSize skip any field still at its proto3 default. Builder, newBuilder and copy move
 * the same thirteen values plus unknownFields between objects. A field added in one place must
 * therefore be added to all of them, and also to equals, hashCode, toString and every adapter
 * method.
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
import okio.ByteString

/**
 * The constructor defaults equal the proto3 defaults that the adapter leaves out on write, so a
 * message built with no arguments encodes to only its unknown bytes. The unknown parameter holds
 * bytes for tags this class does not model. They are written back out unchanged, which keeps them
 * across a decode and re-encode.
 */
class ExportInformation(
        isTurnBack :Boolean = false,
        enableX264Decoder :Boolean = false,
        convertType :ExMatColorType = ExMatColorType.RGBA,
        isProject :Boolean = false,
        outputAudioAfadeOutDuration :Double = 0.0,
        videoEncodeOption :ExportInfoVideoEncodeOption? = null,
        audioEncodeOption :ExportInfoAudioEncodeOption? = null,
        denoiseSettings :ExportInfoDenoiseSettings? = null,
        waterMark :ExportInfoWaterMark? = null,
        logo :ExportInfoLogoInfo? = null,
        edgeInfo :ExportInfoEdgeInfo? = null,
        clearColor :ExportInfoClearColor? = null,
        otherInfoOption :ExportInfoOtherInfoOption? = null,
        unknown :ByteString = ByteString.EMPTY

) :Message<ExportInformation, ExportInformation.Builder>(ADAPTER, unknown){
    /**
     * OMIT_IDENTITY marks proto3 implicit presence: a value equal to its default (false here) is
     * not written. A decoded false therefore cannot be told apart from an absent tag 1.
     * schemaIndex is the field's position in declaration order, counted from 0.
     */
    @WireField(
            tag = 1,
            adapter = "com.squareup.wire.ProtoAdapter#BOOL",
            schemaIndex = 0,
            label = WireField.Label.OMIT_IDENTITY
    )
    @JvmField
    val isTurnBack :Boolean = isTurnBack

    @WireField(
            tag = 2,
            adapter = "com.squareup.wire.ProtoAdapter#BOOL",
            schemaIndex = 1,
            label = WireField.Label.OMIT_IDENTITY
    )
    @JvmField
    val enableX264Decoder :Boolean = enableX264Decoder

    /**
     * The enum default is RGBA, so RGBA is never put on the wire, and a payload without tag 3
     * decodes back to RGBA.
     */
    @WireField(
            tag = 3,
            adapter = "insta360.cloud.message.ExMatColorType#ADAPTER",
            schemaIndex = 2,
            label = WireField.Label.OMIT_IDENTITY
    )
    @JvmField
    val convertType :ExMatColorType = convertType

    @WireField(
            tag = 4,
            adapter = "com.squareup.wire.ProtoAdapter#BOOL",
            schemaIndex = 3,
            label = WireField.Label.OMIT_IDENTITY
    )
    @JvmField
    val isProject :Boolean = isProject

    /**
     * The adapter compares this value with 0.0 using equals, and writes tag 5 only when that check
     * fails.
     */
    @WireField(
            tag = 5,
            adapter = "com.squareup.wire.ProtoAdapter#DOUBLE",
            schemaIndex = 4,
            label = WireField.Label.OMIT_IDENTITY
    )
    @JvmField
    val outputAudioAfadeOutDuration :Double = outputAudioAfadeOutDuration

    /**
     * For the eight nested message fields, null is the identity value: null means absent and is
     * skipped on encode. A non-null nested message is always written with its tag and length, even
     * if all of its own fields are at their defaults.
     */
    @WireField(
            tag = 6,
            adapter = "insta360.cloud.message.ExportInfoVideoEncodeOption#ADAPTER",
            schemaIndex = 5,
            label = WireField.Label.OMIT_IDENTITY
    )
    @JvmField
    val videoEncodeOption :ExportInfoVideoEncodeOption? = videoEncodeOption

    @WireField(
            tag = 7,
            adapter = "insta360.cloud.message.ExportInfoAudioEncodeOption#ADAPTER",
            schemaIndex = 6,
            label = WireField.Label.OMIT_IDENTITY
    )
    @JvmField
    val audioEncodeOption :ExportInfoAudioEncodeOption? = audioEncodeOption

    @WireField(
            tag = 8,
            adapter = "insta360.cloud.message.ExportInfoDenoiseSettings#ADAPTER",
            schemaIndex = 7,
            label = WireField.Label.OMIT_IDENTITY
    )
    @JvmField
    val denoiseSettings :ExportInfoDenoiseSettings? = denoiseSettings

    @WireField(
            tag = 9,
            adapter = "insta360.cloud.message.ExportInfoWaterMark#ADAPTER",
            schemaIndex = 8,
            label = WireField.Label.OMIT_IDENTITY
    )
    @JvmField
    val waterMark :ExportInfoWaterMark? = waterMark

    @WireField(
            tag = 10,
            adapter = "insta360.cloud.message.ExportInfoLogoInfo#ADAPTER",
            schemaIndex = 9,
            label = WireField.Label.OMIT_IDENTITY
    )
    @JvmField
    val logo :ExportInfoLogoInfo? = logo

    @WireField(
            tag = 11,
            adapter = "insta360.cloud.message.ExportInfoEdgeInfo#ADAPTER",
            schemaIndex = 10,
            label = WireField.Label.OMIT_IDENTITY
    )
    @JvmField
    val edgeInfo :ExportInfoEdgeInfo? = edgeInfo

    @WireField(
            tag = 12,
            adapter = "insta360.cloud.message.ExportInfoClearColor#ADAPTER",
            schemaIndex = 11,
            label = WireField.Label.OMIT_IDENTITY
    )
    @JvmField
    val clearColor :ExportInfoClearColor? = clearColor

    @WireField(
            tag = 13,
            adapter = "insta360.cloud.message.ExportInfoOtherInfoOption#ADAPTER",
            schemaIndex = 12,
            label = WireField.Label.OMIT_IDENTITY
    )
    @JvmField
    val otherInfoOption :ExportInfoOtherInfoOption? = otherInfoOption


    /**
     * Unknown fields take part in equality, so two messages with the same modeled values but
     * different unrecognized bytes are unequal. Nested messages are compared through their own
     * equals.
     */
    override fun equals(other :Any?) :Boolean {
        if (other === this) return true
        if (other !is ExportInformation) return false
        if (unknownFields != other.unknownFields) return false
        if (isTurnBack != other.isTurnBack) return false
        if (enableX264Decoder != other.enableX264Decoder) return false
        if (convertType != other.convertType) return false
        if (isProject != other.isProject) return false
        if (outputAudioAfadeOutDuration != other.outputAudioAfadeOutDuration) return false
        if (videoEncodeOption != other.videoEncodeOption) return false
        if (audioEncodeOption != other.audioEncodeOption) return false
        if (denoiseSettings != other.denoiseSettings) return false
        if (waterMark != other.waterMark) return false
        if (logo != other.logo) return false
        if (edgeInfo != other.edgeInfo) return false
        if (clearColor != other.clearColor) return false
        if (otherInfoOption != other.otherInfoOption) return false
        return true
    }

    /**
     * The hash is cached in the base-class field, where 0 means not yet computed. Each step
     * multiplies the running value by 37 and adds the next field's hash, with null nested fields
     * counting as 0. For example, with isTurnBack true, the second step gives h*37 + 1231, where h
     * is the hash of the unknown bytes. A total that happens to be 0 is recomputed on each call
     * and gives the same value.
     */
    override fun hashCode() :Int {
        var result = super.hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + isTurnBack.hashCode()
            result = result * 37 + enableX264Decoder.hashCode()
            result = result * 37 + convertType.hashCode()
            result = result * 37 + isProject.hashCode()
            result = result * 37 + outputAudioAfadeOutDuration.hashCode()
            result = result * 37 + (videoEncodeOption?.hashCode() ?: 0)
            result = result * 37 + (audioEncodeOption?.hashCode() ?: 0)
            result = result * 37 + (denoiseSettings?.hashCode() ?: 0)
            result = result * 37 + (waterMark?.hashCode() ?: 0)
            result = result * 37 + (logo?.hashCode() ?: 0)
            result = result * 37 + (edgeInfo?.hashCode() ?: 0)
            result = result * 37 + (clearColor?.hashCode() ?: 0)
            result = result * 37 + (otherInfoOption?.hashCode() ?: 0)
            // Every field of this class is a val, so the stored hash stays correct for the life of
            // the object.
            super.hashCode = result
        }
        return result
    }

    /**
     * Copies every field and the unknown bytes into a fresh mutable Builder. Later changes to that
     * builder leave this message untouched, and calling build() on an unchanged builder yields an
     * equal message.
     */
    override fun newBuilder() :Builder {
        val builder = Builder()
        builder.isTurnBack = isTurnBack
        builder.enableX264Decoder = enableX264Decoder
        builder.convertType = convertType
        builder.isProject = isProject
        builder.outputAudioAfadeOutDuration = outputAudioAfadeOutDuration
        builder.videoEncodeOption = videoEncodeOption
        builder.audioEncodeOption = audioEncodeOption
        builder.denoiseSettings = denoiseSettings
        builder.waterMark = waterMark
        builder.logo = logo
        builder.edgeInfo = edgeInfo
        builder.clearColor = clearColor
        builder.otherInfoOption = otherInfoOption
        builder.addUnknownFields(unknownFields)
        return builder
    }

    /**
     * Each scalar field is listed even at its default value, while a nested message appears only
     * when it is non-null. The unknown bytes are never included in the text.
     */
    override fun toString() :String {
        val result = mutableListOf<String>()
        result.add("isTurnBack=${isTurnBack}")
        result.add("enableX264Decoder=${enableX264Decoder}")
        result.add("convertType=${convertType}")
        result.add("isProject=${isProject}")
        result.add("outputAudioAfadeOutDuration=${outputAudioAfadeOutDuration}")
        if (videoEncodeOption != null) result.add("videoEncodeOption=${videoEncodeOption}")
        if (audioEncodeOption != null) result.add("audioEncodeOption=${audioEncodeOption}")
        if (denoiseSettings != null) result.add("denoiseSettings=${denoiseSettings}")
        if (waterMark != null) result.add("waterMark=${waterMark}")
        if (logo != null) result.add("logo=${logo}")
        if (edgeInfo != null) result.add("edgeInfo=${edgeInfo}")
        if (clearColor != null) result.add("clearColor=${clearColor}")
        if (otherInfoOption != null) result.add("otherInfoOption=${otherInfoOption}")
        return result.joinToString(
                prefix = "ExportInformation{",
                separator = ", ",
                postfix = "}"
        )
    }

    /**
     * Every parameter defaults to the current value, so naming only the fields to change yields a
     * new message with the rest kept. Passing unknownFields = ByteString.EMPTY drops the preserved
     * unknown bytes, which is how redact uses it.
     */
    fun copy(
            isTurnBack :Boolean = this.isTurnBack,
            enableX264Decoder :Boolean = this.enableX264Decoder,
            convertType :ExMatColorType = this.convertType,
            isProject :Boolean = this.isProject,
            outputAudioAfadeOutDuration :Double = this.outputAudioAfadeOutDuration,
            videoEncodeOption :ExportInfoVideoEncodeOption? = this.videoEncodeOption,
            audioEncodeOption :ExportInfoAudioEncodeOption? = this.audioEncodeOption,
            denoiseSettings :ExportInfoDenoiseSettings? = this.denoiseSettings,
            waterMark :ExportInfoWaterMark? = this.waterMark,
            logo :ExportInfoLogoInfo? = this.logo,
            edgeInfo :ExportInfoEdgeInfo? = this.edgeInfo,
            clearColor :ExportInfoClearColor? = this.clearColor,
            otherInfoOption :ExportInfoOtherInfoOption? = this.otherInfoOption,
            unknownFields :ByteString = this.unknownFields
    ) :ExportInformation = ExportInformation(
            isTurnBack,
            enableX264Decoder,
            convertType,
            isProject,
            outputAudioAfadeOutDuration,
            videoEncodeOption,
            audioEncodeOption,
            denoiseSettings,
            waterMark,
            logo,
            edgeInfo,
            clearColor,
            otherInfoOption,
            unknownFields
    )

    /**
     * Mutable counterpart used by newBuilder and by callers that set fields one at a time. Its
     * defaults match the constructor's, and unknown bytes collected through the base class are
     * attached only in build().
     */
    class Builder() :Message.Builder<ExportInformation, Builder>() {
        @JvmField
        var isTurnBack :Boolean = false
        @JvmField
        var enableX264Decoder :Boolean = false
        @JvmField
        var convertType :ExMatColorType = ExMatColorType.RGBA
        @JvmField
        var isProject :Boolean = false
        @JvmField
        var outputAudioAfadeOutDuration :Double = 0.0
        @JvmField
        var videoEncodeOption :ExportInfoVideoEncodeOption? = null
        @JvmField
        var audioEncodeOption :ExportInfoAudioEncodeOption? = null
        @JvmField
        var denoiseSettings :ExportInfoDenoiseSettings? = null
        @JvmField
        var waterMark :ExportInfoWaterMark? = null
        @JvmField
        var logo :ExportInfoLogoInfo? = null
        @JvmField
        var edgeInfo :ExportInfoEdgeInfo? = null
        @JvmField
        var clearColor :ExportInfoClearColor? = null
        @JvmField
        var otherInfoOption :ExportInfoOtherInfoOption? = null

        // Passes the fields by position in the constructor's order. Reordering either list would
        // silently swap values of the same type, such as isTurnBack, enableX264Decoder and
        // isProject.
        override fun build() :ExportInformation {
            return ExportInformation(
                    isTurnBack,
                    enableX264Decoder,
                    convertType,
                    isProject,
                    outputAudioAfadeOutDuration,
                    videoEncodeOption,
                    audioEncodeOption,
                    denoiseSettings,
                    waterMark,
                    logo,
                    edgeInfo,
                    clearColor,
                    otherInfoOption,
                    buildUnknownFields()
            )
        }

    }

    companion object {
        /**
         * Fixed value used by Java serialization, which the Wire Message base class supports.
         */
        private const val serialVersionUID :Long = 0L

        /**
         * This is the adapter handed to the Message base constructor. It is created with
         * length-delimited encoding, the message's type URL, proto3 syntax, no identity value and
         * the name of its .proto source file.
         */
        @JvmField
        val ADAPTER = object :ProtoAdapter<ExportInformation>(
                FieldEncoding. LENGTH_DELIMITED, ExportInformation::class, "type.googleapis.com/insta360.cloud.message.ExportInformation", Syntax.PROTO_3, null, "ins_export_information.proto"
        ) {
            // Returns a copy in which each non-null nested message is replaced by its own
            // adapter's redacted form and the unknown bytes are dropped. The five scalar fields
            // are copied unchanged.
            override fun redact(value :ExportInformation) :ExportInformation = value.copy(
                    videoEncodeOption = value.videoEncodeOption?.let(ExportInfoVideoEncodeOption.ADAPTER::redact),
                    audioEncodeOption = value.audioEncodeOption?.let(ExportInfoAudioEncodeOption.ADAPTER::redact),
                    denoiseSettings = value.denoiseSettings?.let(ExportInfoDenoiseSettings.ADAPTER::redact),
                    waterMark = value.waterMark?.let(ExportInfoWaterMark.ADAPTER::redact),
                    logo = value.logo?.let(ExportInfoLogoInfo.ADAPTER::redact),
                    edgeInfo = value.edgeInfo?.let(ExportInfoEdgeInfo.ADAPTER::redact),
                    clearColor = value.clearColor?.let(ExportInfoClearColor.ADAPTER::redact),
                    otherInfoOption = value.otherInfoOption?.let(ExportInfoOtherInfoOption.ADAPTER::redact),
                    unknownFields = ByteString.EMPTY
            )


            // Starts every field at its proto3 default, then overwrites a field each time its tag
            // appears. A repeated tag replaces the earlier value, including nested messages, so
            // the last occurrence wins. Tags outside 1 to 13 go to readUnknownField, which
            // collects them for the result's unknownFields.
            override fun decode(reader :ProtoReader) :ExportInformation {
                var isTurnBack :Boolean = false
                var enableX264Decoder :Boolean = false
                var convertType :ExMatColorType = ExMatColorType.RGBA
                var isProject :Boolean = false
                var outputAudioAfadeOutDuration :Double = 0.0
                var videoEncodeOption :ExportInfoVideoEncodeOption? = null
                var audioEncodeOption :ExportInfoAudioEncodeOption? = null
                var denoiseSettings :ExportInfoDenoiseSettings? = null
                var waterMark :ExportInfoWaterMark? = null
                var logo :ExportInfoLogoInfo? = null
                var edgeInfo :ExportInfoEdgeInfo? = null
                var clearColor :ExportInfoClearColor? = null
                var otherInfoOption :ExportInfoOtherInfoOption? = null
                val reader1 = reader
                // The token returned by beginMessage must be passed back to
                // endMessageAndGetUnknownFields. That call closes this message's byte range and
                // returns the unknown bytes gathered while reading.
                val token = reader1.beginMessage()
                while (true) {
                    // nextTag returns -1 once this message's bytes are used up. Each branch must
                    // consume exactly one value for its tag so that the next call lands on the
                    // following key.
                    val tag = reader1.nextTag()
                    when (tag) {
                        -1 -> return ExportInformation(
                                isTurnBack,
                                enableX264Decoder,
                                convertType,
                                isProject,
                                outputAudioAfadeOutDuration,
                                videoEncodeOption,
                                audioEncodeOption,
                                denoiseSettings,
                                waterMark,
                                logo,
                                edgeInfo,
                                clearColor,
                                otherInfoOption,
                                reader1.endMessageAndGetUnknownFields(token)
                        )
                        1 -> isTurnBack = ProtoAdapter.BOOL.decode(reader1)
                        2 -> enableX264Decoder = ProtoAdapter.BOOL.decode(reader1)
                        // An enum number that ExMatColorType does not define throws
                        // EnumConstantNotFoundException. The raw number is then kept as an unknown
                        // varint under tag 3, and convertType keeps its earlier value. The number
                        // is therefore still written back on re-encode, after the known fields.
                        3 -> try {
                            convertType = ExMatColorType.ADAPTER.decode(reader1)
                        } catch (e :ProtoAdapter.EnumConstantNotFoundException) {
                            reader1.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
                        }
                        4 -> isProject = ProtoAdapter.BOOL.decode(reader1)
                        5 -> outputAudioAfadeOutDuration = ProtoAdapter.DOUBLE.decode(reader1)
                        6 -> videoEncodeOption = ExportInfoVideoEncodeOption.ADAPTER.decode(reader1)
                        7 -> audioEncodeOption = ExportInfoAudioEncodeOption.ADAPTER.decode(reader1)
                        8 -> denoiseSettings = ExportInfoDenoiseSettings.ADAPTER.decode(reader1)
                        9 -> waterMark = ExportInfoWaterMark.ADAPTER.decode(reader1)
                        10 -> logo = ExportInfoLogoInfo.ADAPTER.decode(reader1)
                        11 -> edgeInfo = ExportInfoEdgeInfo.ADAPTER.decode(reader1)
                        12 -> clearColor = ExportInfoClearColor.ADAPTER.decode(reader1)
                        13 -> otherInfoOption = ExportInfoOtherInfoOption.ADAPTER.decode(reader1)
                        else -> reader1.readUnknownField(tag)
                    }
                }
            }

            // The forward writer emits fields in ascending tag order, each guarded by the same
            // default check used in encodedSize, and then appends the unknown bytes.
            override fun encode(writer :ProtoWriter, value :ExportInformation) {
                if (value.isTurnBack) ProtoAdapter.BOOL.encodeWithTag(writer, 1, value.isTurnBack)
                if (value.enableX264Decoder) ProtoAdapter.BOOL.encodeWithTag(writer, 2, value.enableX264Decoder)
                // RGBA is skipped because it is the field's default. Any other enum value is
                // written as a varint under tag 3.
                if (value.convertType != ExMatColorType.RGBA) ExMatColorType.ADAPTER.encodeWithTag(writer, 3, value.convertType)
                if (value.isProject) ProtoAdapter.BOOL.encodeWithTag(writer, 4, value.isProject)
                if (!value.outputAudioAfadeOutDuration.equals(0.0)) ProtoAdapter.DOUBLE.encodeWithTag(writer, 5, value.outputAudioAfadeOutDuration)
                if (value.videoEncodeOption != null) ExportInfoVideoEncodeOption.ADAPTER.encodeWithTag(writer, 6, value.videoEncodeOption)
                if (value.audioEncodeOption != null) ExportInfoAudioEncodeOption.ADAPTER.encodeWithTag(writer, 7, value.audioEncodeOption)
                if (value.denoiseSettings != null) ExportInfoDenoiseSettings.ADAPTER.encodeWithTag(writer, 8, value.denoiseSettings)
                if (value.waterMark != null) ExportInfoWaterMark.ADAPTER.encodeWithTag(writer, 9, value.waterMark)
                if (value.logo != null) ExportInfoLogoInfo.ADAPTER.encodeWithTag(writer, 10, value.logo)
                if (value.edgeInfo != null) ExportInfoEdgeInfo.ADAPTER.encodeWithTag(writer, 11, value.edgeInfo)
                if (value.clearColor != null) ExportInfoClearColor.ADAPTER.encodeWithTag(writer, 12, value.clearColor)
                if (value.otherInfoOption != null) ExportInfoOtherInfoOption.ADAPTER.encodeWithTag(writer, 13, value.otherInfoOption)
                // The unknown bytes are already complete tag and value pairs, so they are copied
                // as they are after the modeled fields.
                writer.writeBytes(value.unknownFields)
            }

            // ReverseProtoWriter builds output from the end backwards, so fields are handled in
            // descending tag order with the unknown bytes first. The resulting layout matches the
            // forward encode: tags 1 to 13 first and unknown bytes last.
            override fun encode(writer :ReverseProtoWriter, value :ExportInformation) {
                writer.writeBytes(value.unknownFields)
                if (value.otherInfoOption != null) ExportInfoOtherInfoOption.ADAPTER.encodeWithTag(writer, 13, value.otherInfoOption)
                if (value.clearColor != null) ExportInfoClearColor.ADAPTER.encodeWithTag(writer, 12, value.clearColor)
                if (value.edgeInfo != null) ExportInfoEdgeInfo.ADAPTER.encodeWithTag(writer, 11, value.edgeInfo)
                if (value.logo != null) ExportInfoLogoInfo.ADAPTER.encodeWithTag(writer, 10, value.logo)
                if (value.waterMark != null) ExportInfoWaterMark.ADAPTER.encodeWithTag(writer, 9, value.waterMark)
                if (value.denoiseSettings != null) ExportInfoDenoiseSettings.ADAPTER.encodeWithTag(writer, 8, value.denoiseSettings)
                if (value.audioEncodeOption != null) ExportInfoAudioEncodeOption.ADAPTER.encodeWithTag(writer, 7, value.audioEncodeOption)
                if (value.videoEncodeOption != null) ExportInfoVideoEncodeOption.ADAPTER.encodeWithTag(writer, 6, value.videoEncodeOption)
                if (!value.outputAudioAfadeOutDuration.equals(0.0)) ProtoAdapter.DOUBLE.encodeWithTag(writer, 5, value.outputAudioAfadeOutDuration)
                if (value.isProject) ProtoAdapter.BOOL.encodeWithTag(writer, 4, value.isProject)
                if (value.convertType != ExMatColorType.RGBA) ExMatColorType.ADAPTER.encodeWithTag(writer, 3, value.convertType)
                if (value.enableX264Decoder) ProtoAdapter.BOOL.encodeWithTag(writer, 2, value.enableX264Decoder)
                if (value.isTurnBack) ProtoAdapter.BOOL.encodeWithTag(writer, 1, value.isTurnBack)
            }

            // The skip conditions here must match both encode methods exactly, because Wire uses
            // this size for length prefixes and buffer sizing. For example, a message with only
            // isTurnBack true and no unknown bytes gives 2: one byte for the key of tag 1 and one
            // byte for the varint value 1.
            override fun encodedSize(value :ExportInformation) :Int {
                var size = value.unknownFields.size
                if (value.isTurnBack) size += ProtoAdapter.BOOL.encodedSizeWithTag(1, value.isTurnBack)
                if (value.enableX264Decoder) size += ProtoAdapter.BOOL.encodedSizeWithTag(2, value.enableX264Decoder)
                if (value.convertType != ExMatColorType.RGBA) size += ExMatColorType.ADAPTER.encodedSizeWithTag(3, value.convertType)
                if (value.isProject) size += ProtoAdapter.BOOL.encodedSizeWithTag(4, value.isProject)
                if (!value.outputAudioAfadeOutDuration.equals(0.0)) size += ProtoAdapter.DOUBLE.encodedSizeWithTag(5, value.outputAudioAfadeOutDuration)
                if (value.videoEncodeOption != null) size += ExportInfoVideoEncodeOption.ADAPTER.encodedSizeWithTag(6, value.videoEncodeOption)
                if (value.audioEncodeOption != null) size += ExportInfoAudioEncodeOption.ADAPTER.encodedSizeWithTag(7, value.audioEncodeOption)
                if (value.denoiseSettings != null) size += ExportInfoDenoiseSettings.ADAPTER.encodedSizeWithTag(8, value.denoiseSettings)
                if (value.waterMark != null) size += ExportInfoWaterMark.ADAPTER.encodedSizeWithTag(9, value.waterMark)
                if (value.logo != null) size += ExportInfoLogoInfo.ADAPTER.encodedSizeWithTag(10, value.logo)
                if (value.edgeInfo != null) size += ExportInfoEdgeInfo.ADAPTER.encodedSizeWithTag(11, value.edgeInfo)
                if (value.clearColor != null) size += ExportInfoClearColor.ADAPTER.encodedSizeWithTag(12, value.clearColor)
                if (value.otherInfoOption != null) size += ExportInfoOtherInfoOption.ADAPTER.encodedSizeWithTag(13, value.otherInfoOption)
                return size
            }
        }
    }

}
