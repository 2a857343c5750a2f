/*
 * Defines an immutable proto3 message on the Wire runtime, plus its byte codec. The message holds
 * one type enum and up to twenty-four optional nested filter-setting messages. Callers create it
 * directly, through the mutable Builder, through copy, or through the companion build DSL;
 * newBuilder and build move values and unknown fields between the immutable and mutable forms.
 * ADAPTER is the single codec: encodedSize and both encode methods must agree on which fields they
 * emit, decode reverses them tag by tag, and redact reuses copy. Type values and field tags are
 * numbered independently, so neither can be computed from the other.
 */
package insta360.cloud.message

import com.squareup.wire.EnumAdapter
import com.squareup.wire.FieldEncoding
import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum
import com.squareup.wire.WireField
import okio.ByteString

/**
 * Every property is a read-only JvmField, so Java callers read the fields directly. unknownFields
 * goes to the Message base class, which keeps tags this decoder did not recognise so that
 * re-encoding writes them back. Under OMIT_IDENTITY, a type of UNKNOWN and a null nested message
 * both mean absent and are never written. Nothing here ties type to which nested message is set:
 * any mix, including none or several at once, is accepted, encoded and decoded unchanged.
 * schemaIndex runs from 0 in the same order as tags 1 to 25.
 */
class FilterInfo(
    @field:WireField(
        tag = 1,
        adapter = "insta360.cloud.message.FilterInfo${'$'}Type#ADAPTER",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 0
    )
    @JvmField
    val type: FilterInfo.Type = FilterInfo.Type.UNKNOWN,
    @field:WireField(
        tag = 2,
        adapter = "insta360.cloud.message.LtmFilterInfo#ADAPTER",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 1
    )
    @JvmField
    val ltmFilterInfo: LtmFilterInfo? = null,
    @field:WireField(
        tag = 3,
        adapter = "insta360.cloud.message.ColorPlus3FilterInfo#ADAPTER",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 2
    )
    @JvmField
    val colorplus3FilterInfo: ColorPlus3FilterInfo? = null,
    @field:WireField(
        tag = 4,
        adapter = "insta360.cloud.message.CartoonFilterInfo#ADAPTER",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 3
    )
    @JvmField
    val cartoonFilterInfo: CartoonFilterInfo? = null,
    @field:WireField(
        tag = 5,
        adapter = "insta360.cloud.message.LutStyleFilterInfo#ADAPTER",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 4
    )
    @JvmField
    val lutStyleFilterInfo: LutStyleFilterInfo? = null,
    @field:WireField(
        tag = 6,
        adapter = "insta360.cloud.message.UnderwaterColourRestorationFilterInfo#ADAPTER",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 5
    )
    @JvmField
    val underWaterFilterInfo: UnderwaterColourRestorationFilterInfo? = null,
    @field:WireField(
        tag = 7,
        adapter = "insta360.cloud.message.ImageContrastFilterInfo#ADAPTER",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 6
    )
    @JvmField
    val imageContrastFilterInfo: ImageContrastFilterInfo? = null,
    @field:WireField(
        tag = 8,
        adapter = "insta360.cloud.message.ImageSaturationFilterInfo#ADAPTER",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 7
    )
    @JvmField
    val imageSaturationFilterInfo: ImageSaturationFilterInfo? = null,
    @field:WireField(
        tag = 9,
        adapter = "insta360.cloud.message.ImageHighLightFilterInfo#ADAPTER",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 8
    )
    @JvmField
    val imageHighLightFilterInfo: ImageHighLightFilterInfo? = null,
    @field:WireField(
        tag = 10,
        adapter = "insta360.cloud.message.ImageShadowFilterInfo#ADAPTER",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 9
    )
    @JvmField
    val imageShadowFilterInfo: ImageShadowFilterInfo? = null,
    @field:WireField(
        tag = 11,
        adapter = "insta360.cloud.message.ImageColorTemperatureFilterInfo#ADAPTER",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 10
    )
    @JvmField
    val imageColorTemperatureFilterInfo: ImageColorTemperatureFilterInfo? = null,
    @field:WireField(
        tag = 12,
        adapter = "insta360.cloud.message.ImageToneFilterInfo#ADAPTER",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 11
    )
    @JvmField
    val imageToneFilterInfo: ImageToneFilterInfo? = null,
    @field:WireField(
        tag = 13,
        adapter = "insta360.cloud.message.ImageSharpnessFilterInfo#ADAPTER",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 12
    )
    @JvmField
    val imageSharpnessFilterInfo: ImageSharpnessFilterInfo? = null,
    @field:WireField(
        tag = 14,
        adapter = "insta360.cloud.message.ImageExposureFilterInfo#ADAPTER",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 13
    )
    @JvmField
    val imageExposureFilterInfo: ImageExposureFilterInfo? = null,
    @field:WireField(
        tag = 15,
        adapter = "insta360.cloud.message.MeisheBeautyFilterInfo#ADAPTER",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 14
    )
    @JvmField
    val meisheBeautyFilterInfo: MeisheBeautyFilterInfo? = null,
    @field:WireField(
        tag = 16,
        adapter = "insta360.cloud.message.LutFilterInfo#ADAPTER",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 15
    )
    @JvmField
    val lutFilterInfo: LutFilterInfo? = null,
    @field:WireField(
        tag = 17,
        adapter = "insta360.cloud.message.RealSmartMotionBlurFilterInfo#ADAPTER",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 16
    )
    @JvmField
    val realSmartMotionBlurFilterInfo: RealSmartMotionBlurFilterInfo? = null,
    @field:WireField(
        tag = 18,
        adapter = "insta360.cloud.message.Transform3DFilterInfo#ADAPTER",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 17
    )
    @JvmField
    val transform3DFilterInfo: Transform3DFilterInfo? = null,
    @field:WireField(
        tag = 19,
        adapter = "insta360.cloud.message.TiltShiftBlurFilterInfo#ADAPTER",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 18
    )
    @JvmField
    val tiltShiftBlurFilterInfo: TiltShiftBlurFilterInfo? = null,
    @field:WireField(
        tag = 20,
        adapter = "insta360.cloud.message.ColorAdjustFilterInfo#ADAPTER",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 19
    )
    @JvmField
    val colorAdjustFilterInfo: ColorAdjustFilterInfo? = null,
    @field:WireField(
        tag = 21,
        adapter = "insta360.cloud.message.SDRToHDR10FilterInfo#ADAPTER",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 20
    )
    @JvmField
    val sdrToHdr10FilterInfo: SDRToHDR10FilterInfo? = null,
    @field:WireField(
        tag = 22,
        adapter = "insta360.cloud.message.BlurBackgroundFilterInfo#ADAPTER",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 21
    )
    @JvmField
    val blurBackgroundFilterInfo: BlurBackgroundFilterInfo? = null,
    @field:WireField(
        tag = 23,
        adapter = "insta360.cloud.message.NumberPlateFilterInfo#ADAPTER",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 22
    )
    @JvmField
    val numberPlateFilterInfo: NumberPlateFilterInfo? = null,
    @field:WireField(
        tag = 24,
        adapter = "insta360.cloud.message.ColorPlusPostFilterInfo#ADAPTER",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 23
    )
    @JvmField
    val colorPlusPostFilterInfo: ColorPlusPostFilterInfo? = null,
    @field:WireField(
        tag = 25,
        adapter = "insta360.cloud.message.Transform2DFilterInfo#ADAPTER",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 24
    )
    @JvmField
    val transform2DFilterInfo: Transform2DFilterInfo? = null,
    unknownFields: ByteString = ByteString.EMPTY
) : Message<FilterInfo, FilterInfo.Builder>(ADAPTER, unknownFields) {
    // Returns a mutable Builder preloaded with this message's values, so a caller can change a few
    // fields and call build to get a new instance. This message itself is never modified.
    override fun newBuilder(): Builder {
        // A fresh builder starts at the defaults, so every field is assigned below. A field left
        // out here would quietly fall back to its default in anything built from this builder.
        val builder = Builder()
        // Nested messages are assigned by reference, so the builder and this message point at the
        // same nested objects until a setter replaces one.
        builder.type = type
        builder.ltmFilterInfo = ltmFilterInfo
        builder.colorplus3FilterInfo = colorplus3FilterInfo
        builder.cartoonFilterInfo = cartoonFilterInfo
        builder.lutStyleFilterInfo = lutStyleFilterInfo
        builder.underWaterFilterInfo = underWaterFilterInfo
        builder.imageContrastFilterInfo = imageContrastFilterInfo
        builder.imageSaturationFilterInfo = imageSaturationFilterInfo
        builder.imageHighLightFilterInfo = imageHighLightFilterInfo
        builder.imageShadowFilterInfo = imageShadowFilterInfo
        builder.imageColorTemperatureFilterInfo = imageColorTemperatureFilterInfo
        builder.imageToneFilterInfo = imageToneFilterInfo
        builder.imageSharpnessFilterInfo = imageSharpnessFilterInfo
        builder.imageExposureFilterInfo = imageExposureFilterInfo
        builder.meisheBeautyFilterInfo = meisheBeautyFilterInfo
        builder.lutFilterInfo = lutFilterInfo
        builder.realSmartMotionBlurFilterInfo = realSmartMotionBlurFilterInfo
        builder.transform3DFilterInfo = transform3DFilterInfo
        builder.tiltShiftBlurFilterInfo = tiltShiftBlurFilterInfo
        builder.colorAdjustFilterInfo = colorAdjustFilterInfo
        builder.sdrToHdr10FilterInfo = sdrToHdr10FilterInfo
        builder.blurBackgroundFilterInfo = blurBackgroundFilterInfo
        builder.numberPlateFilterInfo = numberPlateFilterInfo
        builder.colorPlusPostFilterInfo = colorPlusPostFilterInfo
        builder.transform2DFilterInfo = transform2DFilterInfo
        // Unknown fields must be carried over too. Otherwise a message decoded from bytes holding
        // unrecognised tags would lose them when rebuilt and re-encoded.
        builder.addUnknownFields(unknownFields)
        return builder
    }

    // Value equality over all twenty-five fields plus the raw unknown-field bytes. Two messages
    // decoded from inputs that differ only in unrecognised tags therefore compare unequal.
    override fun equals(other: Any?): Boolean {
        // Identity shortcut; the answer would be the same without it, but this skips the field
        // walk.
        if (other === this) return true
        // Rejects null and every other class, including FilterInfo.Builder, so a message never
        // equals a builder holding the same values.
        if (other !is FilterInfo) return false
        // Unknown bytes are checked first. The order of these checks affects only how soon a
        // mismatch is found, not the result, because every check must pass.
        if (unknownFields != other.unknownFields) return false
        // type is an enum, so != compares constants; a message carrying UNKNOWN equals one where
        // tag 1 was absent on the wire.
        if (type != other.type) return false
        // Nested messages compare with their own equals, so equality is deep. Two nulls are equal,
        // and null differs from any non-null nested message, even one with no fields set.
        if (ltmFilterInfo != other.ltmFilterInfo) return false
        if (colorplus3FilterInfo != other.colorplus3FilterInfo) return false
        if (cartoonFilterInfo != other.cartoonFilterInfo) return false
        if (lutStyleFilterInfo != other.lutStyleFilterInfo) return false
        if (underWaterFilterInfo != other.underWaterFilterInfo) return false
        if (imageContrastFilterInfo != other.imageContrastFilterInfo) return false
        if (imageSaturationFilterInfo != other.imageSaturationFilterInfo) return false
        if (imageHighLightFilterInfo != other.imageHighLightFilterInfo) return false
        if (imageShadowFilterInfo != other.imageShadowFilterInfo) return false
        if (imageColorTemperatureFilterInfo != other.imageColorTemperatureFilterInfo) return false
        if (imageToneFilterInfo != other.imageToneFilterInfo) return false
        if (imageSharpnessFilterInfo != other.imageSharpnessFilterInfo) return false
        if (imageExposureFilterInfo != other.imageExposureFilterInfo) return false
        if (meisheBeautyFilterInfo != other.meisheBeautyFilterInfo) return false
        if (lutFilterInfo != other.lutFilterInfo) return false
        if (realSmartMotionBlurFilterInfo != other.realSmartMotionBlurFilterInfo) return false
        if (transform3DFilterInfo != other.transform3DFilterInfo) return false
        if (tiltShiftBlurFilterInfo != other.tiltShiftBlurFilterInfo) return false
        if (colorAdjustFilterInfo != other.colorAdjustFilterInfo) return false
        if (sdrToHdr10FilterInfo != other.sdrToHdr10FilterInfo) return false
        if (blurBackgroundFilterInfo != other.blurBackgroundFilterInfo) return false
        if (numberPlateFilterInfo != other.numberPlateFilterInfo) return false
        if (colorPlusPostFilterInfo != other.colorPlusPostFilterInfo) return false
        if (transform2DFilterInfo != other.transform2DFilterInfo) return false
        // Reached only when all twenty-five fields and the unknown bytes matched.
        return true
    }

    // Computes the hash once and caches it in the base class's hashCode slot, where 0 means the
    // hash has not been computed yet.
    override fun hashCode(): Int {
        var result = super.hashCode
        // If the computed hash happens to be exactly 0, it is recomputed on every call, because 0
        // cannot be told apart from the empty cache; the returned value is still correct.
        if (result == 0) {
            // Unknown bytes seed the hash, consistent with equals, which also compares them.
            result = unknownFields.hashCode()
            // Each step multiplies by 37 and adds the next field's hash, wrapping on Int overflow;
            // for example, a running value of 2 followed by a null field gives 2 * 37 + 0 = 74.
            // type uses the enum's identity-based hashCode, which can differ between JVM runs, so
            // this hash is not a stable value to persist.
            result = result * 37 + type.hashCode()
            // A null nested message contributes 0. This can collide with a nested message whose
            // own hash is 0, which is allowed because equal hashes need not mean equal objects.
            result = result * 37 + (ltmFilterInfo?.hashCode() ?: 0)
            result = result * 37 + (colorplus3FilterInfo?.hashCode() ?: 0)
            result = result * 37 + (cartoonFilterInfo?.hashCode() ?: 0)
            result = result * 37 + (lutStyleFilterInfo?.hashCode() ?: 0)
            result = result * 37 + (underWaterFilterInfo?.hashCode() ?: 0)
            result = result * 37 + (imageContrastFilterInfo?.hashCode() ?: 0)
            result = result * 37 + (imageSaturationFilterInfo?.hashCode() ?: 0)
            result = result * 37 + (imageHighLightFilterInfo?.hashCode() ?: 0)
            result = result * 37 + (imageShadowFilterInfo?.hashCode() ?: 0)
            result = result * 37 + (imageColorTemperatureFilterInfo?.hashCode() ?: 0)
            result = result * 37 + (imageToneFilterInfo?.hashCode() ?: 0)
            result = result * 37 + (imageSharpnessFilterInfo?.hashCode() ?: 0)
            result = result * 37 + (imageExposureFilterInfo?.hashCode() ?: 0)
            result = result * 37 + (meisheBeautyFilterInfo?.hashCode() ?: 0)
            result = result * 37 + (lutFilterInfo?.hashCode() ?: 0)
            result = result * 37 + (realSmartMotionBlurFilterInfo?.hashCode() ?: 0)
            result = result * 37 + (transform3DFilterInfo?.hashCode() ?: 0)
            result = result * 37 + (tiltShiftBlurFilterInfo?.hashCode() ?: 0)
            result = result * 37 + (colorAdjustFilterInfo?.hashCode() ?: 0)
            result = result * 37 + (sdrToHdr10FilterInfo?.hashCode() ?: 0)
            result = result * 37 + (blurBackgroundFilterInfo?.hashCode() ?: 0)
            result = result * 37 + (numberPlateFilterInfo?.hashCode() ?: 0)
            result = result * 37 + (colorPlusPostFilterInfo?.hashCode() ?: 0)
            // A field added to equals should also get a term here. Leaving it out keeps hashes
            // consistent with equals but makes collisions more likely.
            result = result * 37 + (transform2DFilterInfo?.hashCode() ?: 0)
            // Stores the result so later calls skip the loop. This message's own fields are vals,
            // so none of them can change after construction.
            super.hashCode = result
        }
        return result
    }

    // Builds a debugging string listing type and only the nested messages that are set, each shown
    // through its own toString. Unknown fields are never shown. A default instance prints
    // FilterInfo{type=UNKNOWN}.
    override fun toString(): String {
        // Name=value pieces are collected first, so separators end up only between entries that
        // are present.
        val result = mutableListOf<String>()
        // type is always included, even at its UNKNOWN default, so the list is never empty and the
        // output is never a bare FilterInfo{}.
        result += """type=$type"""
        // Nested messages are appended only when non-null, in tag order, so a null field leaves no
        // trace in the text.
        if (ltmFilterInfo != null) result += """ltmFilterInfo=$ltmFilterInfo"""
        if (colorplus3FilterInfo != null) result += """colorplus3FilterInfo=$colorplus3FilterInfo"""
        if (cartoonFilterInfo != null) result += """cartoonFilterInfo=$cartoonFilterInfo"""
        if (lutStyleFilterInfo != null) result += """lutStyleFilterInfo=$lutStyleFilterInfo"""
        if (underWaterFilterInfo != null) result += """underWaterFilterInfo=$underWaterFilterInfo"""
        if (imageContrastFilterInfo != null) result += """imageContrastFilterInfo=$imageContrastFilterInfo"""
        if (imageSaturationFilterInfo != null) result += """imageSaturationFilterInfo=$imageSaturationFilterInfo"""
        if (imageHighLightFilterInfo != null) result += """imageHighLightFilterInfo=$imageHighLightFilterInfo"""
        if (imageShadowFilterInfo != null) result += """imageShadowFilterInfo=$imageShadowFilterInfo"""
        if (imageColorTemperatureFilterInfo != null) result += """imageColorTemperatureFilterInfo=$imageColorTemperatureFilterInfo"""
        if (imageToneFilterInfo != null) result += """imageToneFilterInfo=$imageToneFilterInfo"""
        if (imageSharpnessFilterInfo != null) result += """imageSharpnessFilterInfo=$imageSharpnessFilterInfo"""
        if (imageExposureFilterInfo != null) result += """imageExposureFilterInfo=$imageExposureFilterInfo"""
        if (meisheBeautyFilterInfo != null) result += """meisheBeautyFilterInfo=$meisheBeautyFilterInfo"""
        if (lutFilterInfo != null) result += """lutFilterInfo=$lutFilterInfo"""
        if (realSmartMotionBlurFilterInfo != null) result += """realSmartMotionBlurFilterInfo=$realSmartMotionBlurFilterInfo"""
        if (transform3DFilterInfo != null) result += """transform3DFilterInfo=$transform3DFilterInfo"""
        if (tiltShiftBlurFilterInfo != null) result += """tiltShiftBlurFilterInfo=$tiltShiftBlurFilterInfo"""
        if (colorAdjustFilterInfo != null) result += """colorAdjustFilterInfo=$colorAdjustFilterInfo"""
        if (sdrToHdr10FilterInfo != null) result += """sdrToHdr10FilterInfo=$sdrToHdr10FilterInfo"""
        if (blurBackgroundFilterInfo != null) result += """blurBackgroundFilterInfo=$blurBackgroundFilterInfo"""
        if (numberPlateFilterInfo != null) result += """numberPlateFilterInfo=$numberPlateFilterInfo"""
        if (colorPlusPostFilterInfo != null) result += """colorPlusPostFilterInfo=$colorPlusPostFilterInfo"""
        if (transform2DFilterInfo != null) result += """transform2DFilterInfo=$transform2DFilterInfo"""
        // Joins the pieces with a comma and a space inside FilterInfo{ and }; for example, type
        // plus one set field gives FilterInfo{type=LUT, lutFilterInfo=...}.
        return result.joinToString(prefix = "FilterInfo{", separator = ", ", postfix = "}")
    }

    // Returns a new message in which any named arguments replace fields and every other field
    // comes from this one, including unknownFields unless one is passed. Passing null for a nested
    // message clears it. ADAPTER.redact relies on this to replace all the nested messages and drop
    // the unknown bytes in a single call.
    fun copy(
        type: FilterInfo.Type = this.type,
        ltmFilterInfo: LtmFilterInfo? = this.ltmFilterInfo,
        colorplus3FilterInfo: ColorPlus3FilterInfo? = this.colorplus3FilterInfo,
        cartoonFilterInfo: CartoonFilterInfo? = this.cartoonFilterInfo,
        lutStyleFilterInfo: LutStyleFilterInfo? = this.lutStyleFilterInfo,
        underWaterFilterInfo: UnderwaterColourRestorationFilterInfo? = this.underWaterFilterInfo,
        imageContrastFilterInfo: ImageContrastFilterInfo? = this.imageContrastFilterInfo,
        imageSaturationFilterInfo: ImageSaturationFilterInfo? = this.imageSaturationFilterInfo,
        imageHighLightFilterInfo: ImageHighLightFilterInfo? = this.imageHighLightFilterInfo,
        imageShadowFilterInfo: ImageShadowFilterInfo? = this.imageShadowFilterInfo,
        imageColorTemperatureFilterInfo: ImageColorTemperatureFilterInfo? = this.imageColorTemperatureFilterInfo,
        imageToneFilterInfo: ImageToneFilterInfo? = this.imageToneFilterInfo,
        imageSharpnessFilterInfo: ImageSharpnessFilterInfo? = this.imageSharpnessFilterInfo,
        imageExposureFilterInfo: ImageExposureFilterInfo? = this.imageExposureFilterInfo,
        meisheBeautyFilterInfo: MeisheBeautyFilterInfo? = this.meisheBeautyFilterInfo,
        lutFilterInfo: LutFilterInfo? = this.lutFilterInfo,
        realSmartMotionBlurFilterInfo: RealSmartMotionBlurFilterInfo? = this.realSmartMotionBlurFilterInfo,
        transform3DFilterInfo: Transform3DFilterInfo? = this.transform3DFilterInfo,
        tiltShiftBlurFilterInfo: TiltShiftBlurFilterInfo? = this.tiltShiftBlurFilterInfo,
        colorAdjustFilterInfo: ColorAdjustFilterInfo? = this.colorAdjustFilterInfo,
        sdrToHdr10FilterInfo: SDRToHDR10FilterInfo? = this.sdrToHdr10FilterInfo,
        blurBackgroundFilterInfo: BlurBackgroundFilterInfo? = this.blurBackgroundFilterInfo,
        numberPlateFilterInfo: NumberPlateFilterInfo? = this.numberPlateFilterInfo,
        colorPlusPostFilterInfo: ColorPlusPostFilterInfo? = this.colorPlusPostFilterInfo,
        transform2DFilterInfo: Transform2DFilterInfo? = this.transform2DFilterInfo,
        unknownFields: ByteString = this.unknownFields
    ): FilterInfo = FilterInfo(type, ltmFilterInfo, colorplus3FilterInfo, cartoonFilterInfo, lutStyleFilterInfo, underWaterFilterInfo, imageContrastFilterInfo, imageSaturationFilterInfo, imageHighLightFilterInfo, imageShadowFilterInfo, imageColorTemperatureFilterInfo, imageToneFilterInfo, imageSharpnessFilterInfo, imageExposureFilterInfo, meisheBeautyFilterInfo, lutFilterInfo, realSmartMotionBlurFilterInfo, transform3DFilterInfo, tiltShiftBlurFilterInfo, colorAdjustFilterInfo, sdrToHdr10FilterInfo, blurBackgroundFilterInfo, numberPlateFilterInfo, colorPlusPostFilterInfo, transform2DFilterInfo, unknownFields)

    // Selects a filter kind; value is the number written on the wire under tag 1. The numbers do
    // not follow field tag order: LTM is 13 while ltmFilterInfo uses tag 2, and TRANSFORM3D is 16
    // while transform3DFilterInfo uses tag 18. Any correspondence between the two must be written
    // out, not computed.
    enum class Type(
        override val value: Int
    ) : WireEnum {
        // UNKNOWN at 0 is the default for the constructor and the Builder. It is omitted when
        // encoding, and an absent tag 1 decodes back to it, so sending UNKNOWN and sending nothing
        // produce the same bytes.
        UNKNOWN(0),
        COLOR_PLUS_3(1),
        CARTOON(2),
        LUT_STYLE(3),
        UNDERWATER_COLOUR_RESTORATION(4),
        IMAGE_CONTRAST(5),
        IMAGE_SATURATION(6),
        IMAGE_HIGHLIGHT(7),
        IMAGE_SHADOW(8),
        IMAGE_COLORTEMPERATURE(9),
        IMAGE_TONE(10),
        IMAGE_SHARPNESS(11),
        IMAGE_EXPOSURE(12),
        LTM(13),
        LUT(14),
        MOTION_BLUR(15),
        TRANSFORM3D(16),
        TILT_SHIFT_BLUR(17),
        MEISHE_BEAUTY(18),
        COLOR_ADJUST(19),
        SDR_TO_HDR10(20),
        BLUR_BACKGROUND(21),
        NUMBER_PLATE(22),
        COLOR_PLUS_POST(23),
        TRANSFORM2D(24);

        // Holds the enum's codec and its number-to-constant lookup, both reachable from Java as
        // static members.
        companion object {
            /**
             * EnumAdapter writes value as a varint and is given UNKNOWN as its identity value.
             * When fromValue returns null during decoding, EnumAdapter throws
             * ProtoAdapter.EnumConstantNotFoundException; the message decoder catches it.
             */
            @JvmField
            val ADAPTER: ProtoAdapter<Type> = object : EnumAdapter<Type>(
                Type::class,
                Syntax.PROTO_3,
                Type.UNKNOWN
            ) {
                // Delegates to the static lookup, so the adapter and Java callers share one
                // mapping. A new constant needs a matching branch in fromValue, or incoming bytes
                // will never decode to it.
                override fun fromValue(value: Int): Type? = Type.fromValue(value)
            }

            /**
             * Maps a wire number to its constant and returns null for any number outside 0 to 24,
             * including negative ones. For example, 12 gives IMAGE_EXPOSURE and 25 gives null.
             */
            @JvmStatic
            fun fromValue(value: Int): Type? = when (value) {
                // Each branch repeats the number in its constant's declaration; the two lists are
                // kept in step by hand, so change both together.
                0 -> UNKNOWN
                1 -> COLOR_PLUS_3
                2 -> CARTOON
                3 -> LUT_STYLE
                4 -> UNDERWATER_COLOUR_RESTORATION
                5 -> IMAGE_CONTRAST
                6 -> IMAGE_SATURATION
                7 -> IMAGE_HIGHLIGHT
                8 -> IMAGE_SHADOW
                9 -> IMAGE_COLORTEMPERATURE
                10 -> IMAGE_TONE
                11 -> IMAGE_SHARPNESS
                12 -> IMAGE_EXPOSURE
                // 13 maps to LTM, although the message field ltmFilterInfo is tag 2; enum numbers
                // and field tags are unrelated.
                13 -> LTM
                14 -> LUT
                15 -> MOTION_BLUR
                16 -> TRANSFORM3D
                17 -> TILT_SHIFT_BLUR
                18 -> MEISHE_BEAUTY
                19 -> COLOR_ADJUST
                20 -> SDR_TO_HDR10
                21 -> BLUR_BACKGROUND
                22 -> NUMBER_PLATE
                23 -> COLOR_PLUS_POST
                // 24 is the highest number known here. The else branch turns every other value
                // into null, which sends the message decoder into its unknown-field path.
                24 -> TRANSFORM2D
                else -> null
            }
        }
    }

    // Mutable counterpart of the message. Fields start at the same defaults as the constructor and
    // can be set directly or through chained setters, and build copies them into a new FilterInfo.
    // The base Message.Builder holds the unknown-field buffer that newBuilder fills.
    class Builder : Message.Builder<FilterInfo, Builder>() {
        /**
         * Non-null, so a builder always has a type; left untouched it is UNKNOWN, which is then
         * omitted on the wire.
         */
        @JvmField
        var type: FilterInfo.Type = FilterInfo.Type.UNKNOWN

        /**
         * Each nested field starts null, meaning absent; only fields given a non-null value are
         * encoded.
         */
        @JvmField
        var ltmFilterInfo: LtmFilterInfo? = null

        @JvmField
        var colorplus3FilterInfo: ColorPlus3FilterInfo? = null

        @JvmField
        var cartoonFilterInfo: CartoonFilterInfo? = null

        @JvmField
        var lutStyleFilterInfo: LutStyleFilterInfo? = null

        /**
         * The property name underWaterFilterInfo differs from its type name
         * UnderwaterColourRestorationFilterInfo; the constructor parameter, setter and tag 6 all
         * use the property name.
         */
        @JvmField
        var underWaterFilterInfo: UnderwaterColourRestorationFilterInfo? = null

        @JvmField
        var imageContrastFilterInfo: ImageContrastFilterInfo? = null

        @JvmField
        var imageSaturationFilterInfo: ImageSaturationFilterInfo? = null

        @JvmField
        var imageHighLightFilterInfo: ImageHighLightFilterInfo? = null

        @JvmField
        var imageShadowFilterInfo: ImageShadowFilterInfo? = null

        @JvmField
        var imageColorTemperatureFilterInfo: ImageColorTemperatureFilterInfo? = null

        @JvmField
        var imageToneFilterInfo: ImageToneFilterInfo? = null

        @JvmField
        var imageSharpnessFilterInfo: ImageSharpnessFilterInfo? = null

        @JvmField
        var imageExposureFilterInfo: ImageExposureFilterInfo? = null

        @JvmField
        var meisheBeautyFilterInfo: MeisheBeautyFilterInfo? = null

        @JvmField
        var lutFilterInfo: LutFilterInfo? = null

        @JvmField
        var realSmartMotionBlurFilterInfo: RealSmartMotionBlurFilterInfo? = null

        @JvmField
        var transform3DFilterInfo: Transform3DFilterInfo? = null

        @JvmField
        var tiltShiftBlurFilterInfo: TiltShiftBlurFilterInfo? = null

        @JvmField
        var colorAdjustFilterInfo: ColorAdjustFilterInfo? = null

        @JvmField
        var sdrToHdr10FilterInfo: SDRToHDR10FilterInfo? = null

        @JvmField
        var blurBackgroundFilterInfo: BlurBackgroundFilterInfo? = null

        @JvmField
        var numberPlateFilterInfo: NumberPlateFilterInfo? = null

        @JvmField
        var colorPlusPostFilterInfo: ColorPlusPostFilterInfo? = null

        @JvmField
        var transform2DFilterInfo: Transform2DFilterInfo? = null

        /**
         * Each setter stores its argument and returns this same builder so calls can be chained,
         * for example Builder().type(FilterInfo.Type.LUT).lutFilterInfo(info).build().
         */
        fun type(type: FilterInfo.Type): Builder {
            this.type = type
            return this
        }

        /**
         * Nested setters accept null, which clears a value that newBuilder copied in.
         */
        fun ltmFilterInfo(ltmFilterInfo: LtmFilterInfo?): Builder {
            this.ltmFilterInfo = ltmFilterInfo
            return this
        }

        fun colorplus3FilterInfo(colorplus3FilterInfo: ColorPlus3FilterInfo?): Builder {
            this.colorplus3FilterInfo = colorplus3FilterInfo
            return this
        }

        fun cartoonFilterInfo(cartoonFilterInfo: CartoonFilterInfo?): Builder {
            this.cartoonFilterInfo = cartoonFilterInfo
            return this
        }

        fun lutStyleFilterInfo(lutStyleFilterInfo: LutStyleFilterInfo?): Builder {
            this.lutStyleFilterInfo = lutStyleFilterInfo
            return this
        }

        /**
         * Takes an UnderwaterColourRestorationFilterInfo, the nested type written under tag 6.
         */
        fun underWaterFilterInfo(underWaterFilterInfo: UnderwaterColourRestorationFilterInfo?): Builder {
            this.underWaterFilterInfo = underWaterFilterInfo
            return this
        }

        fun imageContrastFilterInfo(imageContrastFilterInfo: ImageContrastFilterInfo?): Builder {
            this.imageContrastFilterInfo = imageContrastFilterInfo
            return this
        }

        fun imageSaturationFilterInfo(imageSaturationFilterInfo: ImageSaturationFilterInfo?): Builder {
            this.imageSaturationFilterInfo = imageSaturationFilterInfo
            return this
        }

        fun imageHighLightFilterInfo(imageHighLightFilterInfo: ImageHighLightFilterInfo?): Builder {
            this.imageHighLightFilterInfo = imageHighLightFilterInfo
            return this
        }

        fun imageShadowFilterInfo(imageShadowFilterInfo: ImageShadowFilterInfo?): Builder {
            this.imageShadowFilterInfo = imageShadowFilterInfo
            return this
        }

        fun imageColorTemperatureFilterInfo(imageColorTemperatureFilterInfo: ImageColorTemperatureFilterInfo?): Builder {
            this.imageColorTemperatureFilterInfo = imageColorTemperatureFilterInfo
            return this
        }

        fun imageToneFilterInfo(imageToneFilterInfo: ImageToneFilterInfo?): Builder {
            this.imageToneFilterInfo = imageToneFilterInfo
            return this
        }

        fun imageSharpnessFilterInfo(imageSharpnessFilterInfo: ImageSharpnessFilterInfo?): Builder {
            this.imageSharpnessFilterInfo = imageSharpnessFilterInfo
            return this
        }

        fun imageExposureFilterInfo(imageExposureFilterInfo: ImageExposureFilterInfo?): Builder {
            this.imageExposureFilterInfo = imageExposureFilterInfo
            return this
        }

        fun meisheBeautyFilterInfo(meisheBeautyFilterInfo: MeisheBeautyFilterInfo?): Builder {
            this.meisheBeautyFilterInfo = meisheBeautyFilterInfo
            return this
        }

        /**
         * lutFilterInfo (tag 16) and lutStyleFilterInfo (tag 5) are separate fields; setting one
         * leaves the other as it was.
         */
        fun lutFilterInfo(lutFilterInfo: LutFilterInfo?): Builder {
            this.lutFilterInfo = lutFilterInfo
            return this
        }

        fun realSmartMotionBlurFilterInfo(realSmartMotionBlurFilterInfo: RealSmartMotionBlurFilterInfo?): Builder {
            this.realSmartMotionBlurFilterInfo = realSmartMotionBlurFilterInfo
            return this
        }

        fun transform3DFilterInfo(transform3DFilterInfo: Transform3DFilterInfo?): Builder {
            this.transform3DFilterInfo = transform3DFilterInfo
            return this
        }

        fun tiltShiftBlurFilterInfo(tiltShiftBlurFilterInfo: TiltShiftBlurFilterInfo?): Builder {
            this.tiltShiftBlurFilterInfo = tiltShiftBlurFilterInfo
            return this
        }

        fun colorAdjustFilterInfo(colorAdjustFilterInfo: ColorAdjustFilterInfo?): Builder {
            this.colorAdjustFilterInfo = colorAdjustFilterInfo
            return this
        }

        /**
         * The property is sdrToHdr10FilterInfo, while its type is spelled SDRToHDR10FilterInfo; it
         * is encoded under tag 21.
         */
        fun sdrToHdr10FilterInfo(sdrToHdr10FilterInfo: SDRToHDR10FilterInfo?): Builder {
            this.sdrToHdr10FilterInfo = sdrToHdr10FilterInfo
            return this
        }

        fun blurBackgroundFilterInfo(blurBackgroundFilterInfo: BlurBackgroundFilterInfo?): Builder {
            this.blurBackgroundFilterInfo = blurBackgroundFilterInfo
            return this
        }

        fun numberPlateFilterInfo(numberPlateFilterInfo: NumberPlateFilterInfo?): Builder {
            this.numberPlateFilterInfo = numberPlateFilterInfo
            return this
        }

        fun colorPlusPostFilterInfo(colorPlusPostFilterInfo: ColorPlusPostFilterInfo?): Builder {
            this.colorPlusPostFilterInfo = colorPlusPostFilterInfo
            return this
        }

        /**
         * Setter for tag 25, the highest tag this message declares.
         */
        fun transform2DFilterInfo(transform2DFilterInfo: Transform2DFilterInfo?): Builder {
            this.transform2DFilterInfo = transform2DFilterInfo
            return this
        }

        /**
         * Creates the message from the current fields plus buildUnknownFields from the base
         * builder. The new message holds its own references, so later setter calls on this builder
         * do not change a message that was already built.
         */
        override fun build(): FilterInfo = FilterInfo(type, ltmFilterInfo, colorplus3FilterInfo, cartoonFilterInfo, lutStyleFilterInfo, underWaterFilterInfo, imageContrastFilterInfo, imageSaturationFilterInfo, imageHighLightFilterInfo, imageShadowFilterInfo, imageColorTemperatureFilterInfo, imageToneFilterInfo, imageSharpnessFilterInfo, imageExposureFilterInfo, meisheBeautyFilterInfo, lutFilterInfo, realSmartMotionBlurFilterInfo, transform3DFilterInfo, tiltShiftBlurFilterInfo, colorAdjustFilterInfo, sdrToHdr10FilterInfo, blurBackgroundFilterInfo, numberPlateFilterInfo, colorPlusPostFilterInfo, transform2DFilterInfo, buildUnknownFields())
    }

    companion object {
        /**
         * Serialization version identifier for this class, fixed at 0.
         */
        private const val serialVersionUID: Long = 0L

        /**
         * Codec for the whole message. LENGTH_DELIMITED because a parent embeds it as a
         * length-prefixed field; the type URL names it when packed into Any; identity is null
         * because a message has no default value to omit; the last argument records the schema
         * source file.
         */
        @JvmField
        val ADAPTER: ProtoAdapter<FilterInfo> = object : ProtoAdapter<FilterInfo>(
            FieldEncoding.LENGTH_DELIMITED,
            FilterInfo::class,
            "type.googleapis.com/insta360.cloud.message.FilterInfo",
            Syntax.PROTO_3,
            null,
            "ins_cloud_export_filter.proto"
        ) {
            // Returns the exact number of bytes encode will write, so a parent can write the
            // length prefix before the body. Each condition here must match the one in both encode
            // methods, or the prefix and body would disagree. Example: with only type set to
            // CARTOON and no unknown fields, 1 key byte plus 1 varint byte for 2 gives 2 bytes.
            override fun encodedSize(value: FilterInfo): Int {
                // Unknown bytes are counted as they are, because both encoders copy them raw
                // without adding tags.
                var size = value.unknownFields.size
                // The UNKNOWN check mirrors OMIT_IDENTITY, so the default type adds nothing.
                if (value.type != FilterInfo.Type.UNKNOWN) size += FilterInfo.Type.ADAPTER.encodedSizeWithTag(1, value.type)
                // Nested sizes include the key and length prefix. A non-null nested message whose
                // own body is 0 bytes still costs 2 bytes here (key 2 << 3 | 2 = 18, then length
                // 0), whereas null costs nothing.
                if (value.ltmFilterInfo != null) size += LtmFilterInfo.ADAPTER.encodedSizeWithTag(2, value.ltmFilterInfo)
                if (value.colorplus3FilterInfo != null) size += ColorPlus3FilterInfo.ADAPTER.encodedSizeWithTag(3, value.colorplus3FilterInfo)
                if (value.cartoonFilterInfo != null) size += CartoonFilterInfo.ADAPTER.encodedSizeWithTag(4, value.cartoonFilterInfo)
                if (value.lutStyleFilterInfo != null) size += LutStyleFilterInfo.ADAPTER.encodedSizeWithTag(5, value.lutStyleFilterInfo)
                if (value.underWaterFilterInfo != null) size += UnderwaterColourRestorationFilterInfo.ADAPTER.encodedSizeWithTag(6, value.underWaterFilterInfo)
                if (value.imageContrastFilterInfo != null) size += ImageContrastFilterInfo.ADAPTER.encodedSizeWithTag(7, value.imageContrastFilterInfo)
                if (value.imageSaturationFilterInfo != null) size += ImageSaturationFilterInfo.ADAPTER.encodedSizeWithTag(8, value.imageSaturationFilterInfo)
                if (value.imageHighLightFilterInfo != null) size += ImageHighLightFilterInfo.ADAPTER.encodedSizeWithTag(9, value.imageHighLightFilterInfo)
                if (value.imageShadowFilterInfo != null) size += ImageShadowFilterInfo.ADAPTER.encodedSizeWithTag(10, value.imageShadowFilterInfo)
                if (value.imageColorTemperatureFilterInfo != null) size += ImageColorTemperatureFilterInfo.ADAPTER.encodedSizeWithTag(11, value.imageColorTemperatureFilterInfo)
                if (value.imageToneFilterInfo != null) size += ImageToneFilterInfo.ADAPTER.encodedSizeWithTag(12, value.imageToneFilterInfo)
                if (value.imageSharpnessFilterInfo != null) size += ImageSharpnessFilterInfo.ADAPTER.encodedSizeWithTag(13, value.imageSharpnessFilterInfo)
                if (value.imageExposureFilterInfo != null) size += ImageExposureFilterInfo.ADAPTER.encodedSizeWithTag(14, value.imageExposureFilterInfo)
                if (value.meisheBeautyFilterInfo != null) size += MeisheBeautyFilterInfo.ADAPTER.encodedSizeWithTag(15, value.meisheBeautyFilterInfo)
                // From tag 16 on, the key (16 << 3 | 2 = 130) no longer fits in one varint byte,
                // so each of these fields costs one more byte than the same body under tags 2 to
                // 15.
                if (value.lutFilterInfo != null) size += LutFilterInfo.ADAPTER.encodedSizeWithTag(16, value.lutFilterInfo)
                if (value.realSmartMotionBlurFilterInfo != null) size += RealSmartMotionBlurFilterInfo.ADAPTER.encodedSizeWithTag(17, value.realSmartMotionBlurFilterInfo)
                if (value.transform3DFilterInfo != null) size += Transform3DFilterInfo.ADAPTER.encodedSizeWithTag(18, value.transform3DFilterInfo)
                if (value.tiltShiftBlurFilterInfo != null) size += TiltShiftBlurFilterInfo.ADAPTER.encodedSizeWithTag(19, value.tiltShiftBlurFilterInfo)
                if (value.colorAdjustFilterInfo != null) size += ColorAdjustFilterInfo.ADAPTER.encodedSizeWithTag(20, value.colorAdjustFilterInfo)
                if (value.sdrToHdr10FilterInfo != null) size += SDRToHDR10FilterInfo.ADAPTER.encodedSizeWithTag(21, value.sdrToHdr10FilterInfo)
                if (value.blurBackgroundFilterInfo != null) size += BlurBackgroundFilterInfo.ADAPTER.encodedSizeWithTag(22, value.blurBackgroundFilterInfo)
                if (value.numberPlateFilterInfo != null) size += NumberPlateFilterInfo.ADAPTER.encodedSizeWithTag(23, value.numberPlateFilterInfo)
                if (value.colorPlusPostFilterInfo != null) size += ColorPlusPostFilterInfo.ADAPTER.encodedSizeWithTag(24, value.colorPlusPostFilterInfo)
                // Tag 25 is the highest known tag; a higher tag from other senders survives only
                // inside unknownFields.
                if (value.transform2DFilterInfo != null) size += Transform2DFilterInfo.ADAPTER.encodedSizeWithTag(25, value.transform2DFilterInfo)
                return size
            }

            // Writes the present fields in ascending tag order and appends the unknown bytes last.
            // A decoded and re-encoded message keeps its unrecognised tags, but they move after
            // the known fields.
            override fun encode(writer: ProtoWriter, value: FilterInfo) {
                // Skipping UNKNOWN here is why it cannot be told apart from an absent field after
                // a round trip.
                if (value.type != FilterInfo.Type.UNKNOWN) FilterInfo.Type.ADAPTER.encodeWithTag(writer, 1, value.type)
                // Each nested message goes through its own adapter, which writes the key, the
                // length prefix and the body.
                if (value.ltmFilterInfo != null) LtmFilterInfo.ADAPTER.encodeWithTag(writer, 2, value.ltmFilterInfo)
                if (value.colorplus3FilterInfo != null) ColorPlus3FilterInfo.ADAPTER.encodeWithTag(writer, 3, value.colorplus3FilterInfo)
                if (value.cartoonFilterInfo != null) CartoonFilterInfo.ADAPTER.encodeWithTag(writer, 4, value.cartoonFilterInfo)
                if (value.lutStyleFilterInfo != null) LutStyleFilterInfo.ADAPTER.encodeWithTag(writer, 5, value.lutStyleFilterInfo)
                if (value.underWaterFilterInfo != null) UnderwaterColourRestorationFilterInfo.ADAPTER.encodeWithTag(writer, 6, value.underWaterFilterInfo)
                if (value.imageContrastFilterInfo != null) ImageContrastFilterInfo.ADAPTER.encodeWithTag(writer, 7, value.imageContrastFilterInfo)
                if (value.imageSaturationFilterInfo != null) ImageSaturationFilterInfo.ADAPTER.encodeWithTag(writer, 8, value.imageSaturationFilterInfo)
                if (value.imageHighLightFilterInfo != null) ImageHighLightFilterInfo.ADAPTER.encodeWithTag(writer, 9, value.imageHighLightFilterInfo)
                if (value.imageShadowFilterInfo != null) ImageShadowFilterInfo.ADAPTER.encodeWithTag(writer, 10, value.imageShadowFilterInfo)
                if (value.imageColorTemperatureFilterInfo != null) ImageColorTemperatureFilterInfo.ADAPTER.encodeWithTag(writer, 11, value.imageColorTemperatureFilterInfo)
                if (value.imageToneFilterInfo != null) ImageToneFilterInfo.ADAPTER.encodeWithTag(writer, 12, value.imageToneFilterInfo)
                if (value.imageSharpnessFilterInfo != null) ImageSharpnessFilterInfo.ADAPTER.encodeWithTag(writer, 13, value.imageSharpnessFilterInfo)
                if (value.imageExposureFilterInfo != null) ImageExposureFilterInfo.ADAPTER.encodeWithTag(writer, 14, value.imageExposureFilterInfo)
                if (value.meisheBeautyFilterInfo != null) MeisheBeautyFilterInfo.ADAPTER.encodeWithTag(writer, 15, value.meisheBeautyFilterInfo)
                if (value.lutFilterInfo != null) LutFilterInfo.ADAPTER.encodeWithTag(writer, 16, value.lutFilterInfo)
                if (value.realSmartMotionBlurFilterInfo != null) RealSmartMotionBlurFilterInfo.ADAPTER.encodeWithTag(writer, 17, value.realSmartMotionBlurFilterInfo)
                if (value.transform3DFilterInfo != null) Transform3DFilterInfo.ADAPTER.encodeWithTag(writer, 18, value.transform3DFilterInfo)
                if (value.tiltShiftBlurFilterInfo != null) TiltShiftBlurFilterInfo.ADAPTER.encodeWithTag(writer, 19, value.tiltShiftBlurFilterInfo)
                if (value.colorAdjustFilterInfo != null) ColorAdjustFilterInfo.ADAPTER.encodeWithTag(writer, 20, value.colorAdjustFilterInfo)
                if (value.sdrToHdr10FilterInfo != null) SDRToHDR10FilterInfo.ADAPTER.encodeWithTag(writer, 21, value.sdrToHdr10FilterInfo)
                if (value.blurBackgroundFilterInfo != null) BlurBackgroundFilterInfo.ADAPTER.encodeWithTag(writer, 22, value.blurBackgroundFilterInfo)
                if (value.numberPlateFilterInfo != null) NumberPlateFilterInfo.ADAPTER.encodeWithTag(writer, 23, value.numberPlateFilterInfo)
                if (value.colorPlusPostFilterInfo != null) ColorPlusPostFilterInfo.ADAPTER.encodeWithTag(writer, 24, value.colorPlusPostFilterInfo)
                if (value.transform2DFilterInfo != null) Transform2DFilterInfo.ADAPTER.encodeWithTag(writer, 25, value.transform2DFilterInfo)
                // Unknown bytes go out as they are, already carrying their own tags from decoding.
                writer.writeBytes(value.unknownFields)
            }

            // Produces the same bytes as the forward encoder, for a writer that fills its buffer
            // from the end. Fields are therefore visited in the opposite order, unknown bytes
            // first and tag 1 last, so the finished output reads tag 1 first and unknown bytes
            // last. Reordering a line here without mirroring it in the forward encoder makes the
            // two writers disagree.
            override fun encode(writer: ReverseProtoWriter, value: FilterInfo) {
                // Written first so it ends up last, after tag 25, just as in the forward encoder.
                writer.writeBytes(value.unknownFields)
                if (value.transform2DFilterInfo != null) Transform2DFilterInfo.ADAPTER.encodeWithTag(writer, 25, value.transform2DFilterInfo)
                if (value.colorPlusPostFilterInfo != null) ColorPlusPostFilterInfo.ADAPTER.encodeWithTag(writer, 24, value.colorPlusPostFilterInfo)
                if (value.numberPlateFilterInfo != null) NumberPlateFilterInfo.ADAPTER.encodeWithTag(writer, 23, value.numberPlateFilterInfo)
                if (value.blurBackgroundFilterInfo != null) BlurBackgroundFilterInfo.ADAPTER.encodeWithTag(writer, 22, value.blurBackgroundFilterInfo)
                if (value.sdrToHdr10FilterInfo != null) SDRToHDR10FilterInfo.ADAPTER.encodeWithTag(writer, 21, value.sdrToHdr10FilterInfo)
                if (value.colorAdjustFilterInfo != null) ColorAdjustFilterInfo.ADAPTER.encodeWithTag(writer, 20, value.colorAdjustFilterInfo)
                if (value.tiltShiftBlurFilterInfo != null) TiltShiftBlurFilterInfo.ADAPTER.encodeWithTag(writer, 19, value.tiltShiftBlurFilterInfo)
                if (value.transform3DFilterInfo != null) Transform3DFilterInfo.ADAPTER.encodeWithTag(writer, 18, value.transform3DFilterInfo)
                if (value.realSmartMotionBlurFilterInfo != null) RealSmartMotionBlurFilterInfo.ADAPTER.encodeWithTag(writer, 17, value.realSmartMotionBlurFilterInfo)
                if (value.lutFilterInfo != null) LutFilterInfo.ADAPTER.encodeWithTag(writer, 16, value.lutFilterInfo)
                if (value.meisheBeautyFilterInfo != null) MeisheBeautyFilterInfo.ADAPTER.encodeWithTag(writer, 15, value.meisheBeautyFilterInfo)
                if (value.imageExposureFilterInfo != null) ImageExposureFilterInfo.ADAPTER.encodeWithTag(writer, 14, value.imageExposureFilterInfo)
                if (value.imageSharpnessFilterInfo != null) ImageSharpnessFilterInfo.ADAPTER.encodeWithTag(writer, 13, value.imageSharpnessFilterInfo)
                if (value.imageToneFilterInfo != null) ImageToneFilterInfo.ADAPTER.encodeWithTag(writer, 12, value.imageToneFilterInfo)
                if (value.imageColorTemperatureFilterInfo != null) ImageColorTemperatureFilterInfo.ADAPTER.encodeWithTag(writer, 11, value.imageColorTemperatureFilterInfo)
                if (value.imageShadowFilterInfo != null) ImageShadowFilterInfo.ADAPTER.encodeWithTag(writer, 10, value.imageShadowFilterInfo)
                if (value.imageHighLightFilterInfo != null) ImageHighLightFilterInfo.ADAPTER.encodeWithTag(writer, 9, value.imageHighLightFilterInfo)
                if (value.imageSaturationFilterInfo != null) ImageSaturationFilterInfo.ADAPTER.encodeWithTag(writer, 8, value.imageSaturationFilterInfo)
                if (value.imageContrastFilterInfo != null) ImageContrastFilterInfo.ADAPTER.encodeWithTag(writer, 7, value.imageContrastFilterInfo)
                if (value.underWaterFilterInfo != null) UnderwaterColourRestorationFilterInfo.ADAPTER.encodeWithTag(writer, 6, value.underWaterFilterInfo)
                if (value.lutStyleFilterInfo != null) LutStyleFilterInfo.ADAPTER.encodeWithTag(writer, 5, value.lutStyleFilterInfo)
                if (value.cartoonFilterInfo != null) CartoonFilterInfo.ADAPTER.encodeWithTag(writer, 4, value.cartoonFilterInfo)
                if (value.colorplus3FilterInfo != null) ColorPlus3FilterInfo.ADAPTER.encodeWithTag(writer, 3, value.colorplus3FilterInfo)
                if (value.ltmFilterInfo != null) LtmFilterInfo.ADAPTER.encodeWithTag(writer, 2, value.ltmFilterInfo)
                // Written last so it lands first in the output; the UNKNOWN check matches
                // encodedSize.
                if (value.type != FilterInfo.Type.UNKNOWN) FilterInfo.Type.ADAPTER.encodeWithTag(writer, 1, value.type)
            }

            // Reads tags until the message ends, keeping the last value seen for each field, then
            // builds the message in one constructor call.
            override fun decode(reader: ProtoReader): FilterInfo {
                // Locals start at the constructor defaults, so any field missing from the input
                // ends up as UNKNOWN or null.
                var type: FilterInfo.Type = FilterInfo.Type.UNKNOWN
                var ltmFilterInfo: LtmFilterInfo? = null
                var colorplus3FilterInfo: ColorPlus3FilterInfo? = null
                var cartoonFilterInfo: CartoonFilterInfo? = null
                var lutStyleFilterInfo: LutStyleFilterInfo? = null
                var underWaterFilterInfo: UnderwaterColourRestorationFilterInfo? = null
                var imageContrastFilterInfo: ImageContrastFilterInfo? = null
                var imageSaturationFilterInfo: ImageSaturationFilterInfo? = null
                var imageHighLightFilterInfo: ImageHighLightFilterInfo? = null
                var imageShadowFilterInfo: ImageShadowFilterInfo? = null
                var imageColorTemperatureFilterInfo: ImageColorTemperatureFilterInfo? = null
                var imageToneFilterInfo: ImageToneFilterInfo? = null
                var imageSharpnessFilterInfo: ImageSharpnessFilterInfo? = null
                var imageExposureFilterInfo: ImageExposureFilterInfo? = null
                var meisheBeautyFilterInfo: MeisheBeautyFilterInfo? = null
                var lutFilterInfo: LutFilterInfo? = null
                var realSmartMotionBlurFilterInfo: RealSmartMotionBlurFilterInfo? = null
                var transform3DFilterInfo: Transform3DFilterInfo? = null
                var tiltShiftBlurFilterInfo: TiltShiftBlurFilterInfo? = null
                var colorAdjustFilterInfo: ColorAdjustFilterInfo? = null
                var sdrToHdr10FilterInfo: SDRToHDR10FilterInfo? = null
                var blurBackgroundFilterInfo: BlurBackgroundFilterInfo? = null
                var numberPlateFilterInfo: NumberPlateFilterInfo? = null
                var colorPlusPostFilterInfo: ColorPlusPostFilterInfo? = null
                var transform2DFilterInfo: Transform2DFilterInfo? = null
                // forEachTag reads within this message's length-delimited frame. It returns the
                // bytes of every field passed to readUnknownField or addUnknownField, and those
                // bytes become the message's unknownFields.
                val unknownFields = reader.forEachTag { tag ->
                    when (tag) {
                        // Decoding type throws when the number has no constant; the catch keeps
                        // the raw number instead of failing the whole message.
                        1 -> try {
                            type = FilterInfo.Type.ADAPTER.decode(reader)
                        } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
                            // Records the number as an unknown varint under tag 1 and leaves type
                            // at its previous value. For example, an incoming 40 leaves type at
                            // UNKNOWN, and re-encoding writes 40 back among the unknown bytes.
                            reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
                        }
                        // If a tag repeats, the later nested message replaces the earlier one
                        // entirely; the two occurrences are not merged here.
                        2 -> ltmFilterInfo = LtmFilterInfo.ADAPTER.decode(reader)
                        3 -> colorplus3FilterInfo = ColorPlus3FilterInfo.ADAPTER.decode(reader)
                        4 -> cartoonFilterInfo = CartoonFilterInfo.ADAPTER.decode(reader)
                        5 -> lutStyleFilterInfo = LutStyleFilterInfo.ADAPTER.decode(reader)
                        6 -> underWaterFilterInfo = UnderwaterColourRestorationFilterInfo.ADAPTER.decode(reader)
                        7 -> imageContrastFilterInfo = ImageContrastFilterInfo.ADAPTER.decode(reader)
                        8 -> imageSaturationFilterInfo = ImageSaturationFilterInfo.ADAPTER.decode(reader)
                        9 -> imageHighLightFilterInfo = ImageHighLightFilterInfo.ADAPTER.decode(reader)
                        10 -> imageShadowFilterInfo = ImageShadowFilterInfo.ADAPTER.decode(reader)
                        11 -> imageColorTemperatureFilterInfo = ImageColorTemperatureFilterInfo.ADAPTER.decode(reader)
                        12 -> imageToneFilterInfo = ImageToneFilterInfo.ADAPTER.decode(reader)
                        13 -> imageSharpnessFilterInfo = ImageSharpnessFilterInfo.ADAPTER.decode(reader)
                        14 -> imageExposureFilterInfo = ImageExposureFilterInfo.ADAPTER.decode(reader)
                        15 -> meisheBeautyFilterInfo = MeisheBeautyFilterInfo.ADAPTER.decode(reader)
                        16 -> lutFilterInfo = LutFilterInfo.ADAPTER.decode(reader)
                        17 -> realSmartMotionBlurFilterInfo = RealSmartMotionBlurFilterInfo.ADAPTER.decode(reader)
                        18 -> transform3DFilterInfo = Transform3DFilterInfo.ADAPTER.decode(reader)
                        19 -> tiltShiftBlurFilterInfo = TiltShiftBlurFilterInfo.ADAPTER.decode(reader)
                        20 -> colorAdjustFilterInfo = ColorAdjustFilterInfo.ADAPTER.decode(reader)
                        21 -> sdrToHdr10FilterInfo = SDRToHDR10FilterInfo.ADAPTER.decode(reader)
                        22 -> blurBackgroundFilterInfo = BlurBackgroundFilterInfo.ADAPTER.decode(reader)
                        23 -> numberPlateFilterInfo = NumberPlateFilterInfo.ADAPTER.decode(reader)
                        24 -> colorPlusPostFilterInfo = ColorPlusPostFilterInfo.ADAPTER.decode(reader)
                        // Tag 25 is the last known case; every other tag, including numbers
                        // skipped by the schema, falls to readUnknownField and is preserved.
                        25 -> transform2DFilterInfo = Transform2DFilterInfo.ADAPTER.decode(reader)
                        else -> reader.readUnknownField(tag)
                    }
                }
                // Named arguments tie each local to its parameter, so the long list cannot shift
                // out of position.
                return FilterInfo(
                    type = type,
                    ltmFilterInfo = ltmFilterInfo,
                    colorplus3FilterInfo = colorplus3FilterInfo,
                    cartoonFilterInfo = cartoonFilterInfo,
                    lutStyleFilterInfo = lutStyleFilterInfo,
                    underWaterFilterInfo = underWaterFilterInfo,
                    imageContrastFilterInfo = imageContrastFilterInfo,
                    imageSaturationFilterInfo = imageSaturationFilterInfo,
                    imageHighLightFilterInfo = imageHighLightFilterInfo,
                    imageShadowFilterInfo = imageShadowFilterInfo,
                    imageColorTemperatureFilterInfo = imageColorTemperatureFilterInfo,
                    imageToneFilterInfo = imageToneFilterInfo,
                    imageSharpnessFilterInfo = imageSharpnessFilterInfo,
                    imageExposureFilterInfo = imageExposureFilterInfo,
                    meisheBeautyFilterInfo = meisheBeautyFilterInfo,
                    lutFilterInfo = lutFilterInfo,
                    realSmartMotionBlurFilterInfo = realSmartMotionBlurFilterInfo,
                    transform3DFilterInfo = transform3DFilterInfo,
                    tiltShiftBlurFilterInfo = tiltShiftBlurFilterInfo,
                    colorAdjustFilterInfo = colorAdjustFilterInfo,
                    sdrToHdr10FilterInfo = sdrToHdr10FilterInfo,
                    blurBackgroundFilterInfo = blurBackgroundFilterInfo,
                    numberPlateFilterInfo = numberPlateFilterInfo,
                    colorPlusPostFilterInfo = colorPlusPostFilterInfo,
                    transform2DFilterInfo = transform2DFilterInfo,
                    unknownFields = unknownFields
                )
            }

            // Returns a copy in which every present nested message has passed through its own
            // adapter's redact, type is unchanged, null fields stay null, and unknown fields are
            // replaced with empty bytes because this code cannot tell what they hold. No field of
            // this message is itself marked for removal, so any removal inside the nested messages
            // is done by their adapters.
            override fun redact(value: FilterInfo): FilterInfo = value.copy(
                ltmFilterInfo = value.ltmFilterInfo?.let(LtmFilterInfo.ADAPTER::redact),
                colorplus3FilterInfo = value.colorplus3FilterInfo?.let(ColorPlus3FilterInfo.ADAPTER::redact),
                cartoonFilterInfo = value.cartoonFilterInfo?.let(CartoonFilterInfo.ADAPTER::redact),
                lutStyleFilterInfo = value.lutStyleFilterInfo?.let(LutStyleFilterInfo.ADAPTER::redact),
                underWaterFilterInfo = value.underWaterFilterInfo?.let(UnderwaterColourRestorationFilterInfo.ADAPTER::redact),
                imageContrastFilterInfo = value.imageContrastFilterInfo?.let(ImageContrastFilterInfo.ADAPTER::redact),
                imageSaturationFilterInfo = value.imageSaturationFilterInfo?.let(ImageSaturationFilterInfo.ADAPTER::redact),
                imageHighLightFilterInfo = value.imageHighLightFilterInfo?.let(ImageHighLightFilterInfo.ADAPTER::redact),
                imageShadowFilterInfo = value.imageShadowFilterInfo?.let(ImageShadowFilterInfo.ADAPTER::redact),
                imageColorTemperatureFilterInfo = value.imageColorTemperatureFilterInfo?.let(ImageColorTemperatureFilterInfo.ADAPTER::redact),
                imageToneFilterInfo = value.imageToneFilterInfo?.let(ImageToneFilterInfo.ADAPTER::redact),
                imageSharpnessFilterInfo = value.imageSharpnessFilterInfo?.let(ImageSharpnessFilterInfo.ADAPTER::redact),
                imageExposureFilterInfo = value.imageExposureFilterInfo?.let(ImageExposureFilterInfo.ADAPTER::redact),
                meisheBeautyFilterInfo = value.meisheBeautyFilterInfo?.let(MeisheBeautyFilterInfo.ADAPTER::redact),
                lutFilterInfo = value.lutFilterInfo?.let(LutFilterInfo.ADAPTER::redact),
                realSmartMotionBlurFilterInfo = value.realSmartMotionBlurFilterInfo?.let(RealSmartMotionBlurFilterInfo.ADAPTER::redact),
                transform3DFilterInfo = value.transform3DFilterInfo?.let(Transform3DFilterInfo.ADAPTER::redact),
                tiltShiftBlurFilterInfo = value.tiltShiftBlurFilterInfo?.let(TiltShiftBlurFilterInfo.ADAPTER::redact),
                colorAdjustFilterInfo = value.colorAdjustFilterInfo?.let(ColorAdjustFilterInfo.ADAPTER::redact),
                sdrToHdr10FilterInfo = value.sdrToHdr10FilterInfo?.let(SDRToHDR10FilterInfo.ADAPTER::redact),
                blurBackgroundFilterInfo = value.blurBackgroundFilterInfo?.let(BlurBackgroundFilterInfo.ADAPTER::redact),
                numberPlateFilterInfo = value.numberPlateFilterInfo?.let(NumberPlateFilterInfo.ADAPTER::redact),
                colorPlusPostFilterInfo = value.colorPlusPostFilterInfo?.let(ColorPlusPostFilterInfo.ADAPTER::redact),
                transform2DFilterInfo = value.transform2DFilterInfo?.let(Transform2DFilterInfo.ADAPTER::redact),
                unknownFields = ByteString.EMPTY
            )
        }

        /**
         * DSL entry point: creates a Builder, runs body with the builder as receiver, then builds.
         * For example, FilterInfo.build { type = FilterInfo.Type.LTM } yields a message with only
         * type set. Because the function is inline, the lambda is expanded at each call site.
         */
        inline fun build(body: Builder.() -> Unit): FilterInfo = Builder().apply(body).build()
    }
}
