/*
 * Holds a protocol-buffers message that pairs a LUT style filter choice with a float intensity,
 * and converts it to and from the proto3 wire format through the Wire library. The nested Type
 * enum maps each filter's wire number to a constant, and its adapter handles field 1, while field
 * 2 uses Wire's built-in FLOAT adapter. Fields equal to their proto3 default (Unknown, 0.0f) are
 * left out on encode and come back from decode's starting values. Bytes for unrecognised tags or
 * enum numbers are kept in unknownFields, so they survive a decode and re-encode. All fields are
 * read-only, so changed instances come from copy, newBuilder or Builder.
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
 * Both fields use OMIT_IDENTITY, so a value equal to the proto3 default is not written. The
 * adapter strings tell Wire's reflection which ProtoAdapter reads each field.
 */
class LutStyleFilterInfo(
    @field:WireField(
        tag = 1,
        adapter = "insta360.cloud.message.LutStyleFilterInfo\$Type#ADAPTER",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 0
    )
    @JvmField
    val type: LutStyleFilterInfo.Type = Type.Unknown,

    @field:WireField(
        tag = 2,
        adapter = "com.squareup.wire.ProtoAdapter#FLOAT",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 1
    )
    @JvmField
    val intensity: Float = 0.0f,
unknownFields: ByteString = ByteString.EMPTY
) : Message<LutStyleFilterInfo, LutStyleFilterInfo.Builder>(ADAPTER, unknownFields) {

    /**
     * Carries unknownFields into the builder, so build() reproduces any unrecognised bytes the
     * message was decoded with.
     */
    override fun newBuilder(): LutStyleFilterInfo.Builder = Builder().also { builder ->
        builder.type = this.type
        builder.intensity = this.intensity
        builder.addUnknownFields(unknownFields)
    }

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is LutStyleFilterInfo) return false
        // unknownFields are part of equality, so two messages with the same type and intensity but
        // different preserved bytes are not equal.
        if (unknownFields != other.unknownFields) return false
        if (type != other.type) return false
        if (intensity != other.intensity) return false
        return true
    }

    override fun hashCode(): Int {
        // hashCode is the cache field inherited from Message, where 0 means not computed yet. A
        // result that itself works out to 0 is therefore recomputed on every call.
        var result = hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            // Folds each field in with the usual multiply-by-37 step, in the same order as equals
            // compares them.
            result = result * 37 + type.hashCode()
            result = result * 37 + intensity.hashCode()
            hashCode = result
        }
        return result
    }

    override fun toString(): String {
        val result = mutableListOf<String>()
        // unknownFields are left out of the text, so two strings can match even when equals
        // returns false.
        result += "type=$type"
        result += "intensity=$intensity"
        return result.joinToString(prefix = "LutStyleFilterInfo{", separator = ", ", postfix = "}")
    }

    /**
     * Unlike newBuilder, this calls the constructor directly and keeps the current unknownFields
     * unless a new value is passed.
     */
    fun copy(
        type: LutStyleFilterInfo.Type = this.type,
        intensity: Float = this.intensity,
        unknownFields: ByteString = this.unknownFields
    ): LutStyleFilterInfo = LutStyleFilterInfo(type, intensity, unknownFields)

    /**
     * Mutable counterpart of the message. Its defaults match the constructor's, so a builder that
     * was never set builds a message equal to the default one.
     */
    class Builder : Message.Builder<LutStyleFilterInfo, LutStyleFilterInfo.Builder>() {
        @JvmField
        var type: LutStyleFilterInfo.Type = Type.Unknown

        @JvmField
        var intensity: Float = 0.0f

        fun type(type: LutStyleFilterInfo.Type): Builder = apply { this.type = type }

        fun intensity(intensity: Float): Builder = apply { this.intensity = intensity }

        // buildUnknownFields collects whatever was passed to addUnknownFields, for example by
        // newBuilder.
        override fun build(): LutStyleFilterInfo = LutStyleFilterInfo(type, intensity, buildUnknownFields())
    }

    /**
     * Wire numbers come in blocks of hundreds per group, for example 900 to 906 for the Night set,
     * and the blocks leave gaps. Unknown(0) is the proto3 zero value, and it is also what an unset
     * field decodes to.
     */
    enum class Type(override val value: Int) : WireEnum {
        Unknown(0),
        SportSurfing(1),
        SportS1(2),
        SportS2(3),
        SportS3(4),
        SportOutdoor(5),
        SportC1(100),
        SportC2(101),
        SportC3(102),
        SportD1(200),
        SportD2(201),
        CityS1(300),
        CityS2(301),
        CityS3(302),
        CityS4(303),
        CityC1(400),
        CityC2(401),
        CityC3(402),
        NatureCloudy(500),
        NatureDusk(501),
        NatureF1(600),
        NatureF2(601),
        NatureF3(602),
        NatureF4(603),
        NatureC1(700),
        NatureC2(701),
        NatureM1(800),
        NatureM2(801),
        NightN1(900),
        NightN2(901),
        NightN3(902),
        NightN4(903),
        NightN5(904),
        NightN6(905),
        NightN7(906),
        FilmF1(1000),
        FilmF2(1001),
        FilmF3(1002),
        FilmF4(1003),
        FilmF5(1004),
        FilmF6(1005),
        FilmF7(1006),
        FilmF8(1007),
        PortraitPS1(1100),
        PortraitPS2(1101),
        PortraitPS3(1102),
        PortraitPS4(1103),
        PortraitP1(1200),
        PortraitP2(1201),
        PortraitP3(1202),
        PortraitP4(1203),
        PortraitP5(1204),
        MonoM1(1300),
        MonoM2(1301),
        MonoM3(1302),
        MonoM4(1303),
        MonoM5(1304),
        MonoM6(1305),
        IndoorIndoorI1(1400),
        IndoorIndoorI2(1401),
        IndoorIndoorI3(1402),
        IndoorIndoor(1403),
        ColdCT1(1500),
        ColdCT2(1501),
        WarmWT1(1600),
        WarmWT2(1601),
        WarmWT3(1602),
        StyleSTL01(1700),
        StyleSTL02(1701),
        StyleSTL03(1702),
        StyleSTL04(1703),
        StyleSTL05(1704),
        FoodFD01(1800),
        FoodFD02(1801),
        FoodFD03(1802),
        FoodFD04(1803);

        /**
         * Numbers must stay in step with the when table in fromValue, because the adapter resolves
         * values only through that table.
         */
        companion object {
            @JvmField
            val ADAPTER: ProtoAdapter<Type> = object : EnumAdapter<Type>(Type::class, Syntax.PROTO_3,
                    Unknown) {
                // When this returns null, EnumAdapter.decode throws EnumConstantNotFoundException,
                // which the message decoder catches.
                override fun fromValue(value: Int): Type? = Type.fromValue(value)
            }

            @JvmStatic
            fun fromValue(value: Int): Type? = when (value) {
                0 -> Unknown
                1 -> SportSurfing
                2 -> SportS1
                3 -> SportS2
                4 -> SportS3
                5 -> SportOutdoor
                100 -> SportC1
                101 -> SportC2
                102 -> SportC3
                200 -> SportD1
                201 -> SportD2
                300 -> CityS1
                301 -> CityS2
                302 -> CityS3
                303 -> CityS4
                400 -> CityC1
                401 -> CityC2
                402 -> CityC3
                500 -> NatureCloudy
                501 -> NatureDusk
                600 -> NatureF1
                601 -> NatureF2
                602 -> NatureF3
                603 -> NatureF4
                700 -> NatureC1
                701 -> NatureC2
                800 -> NatureM1
                801 -> NatureM2
                900 -> NightN1
                901 -> NightN2
                902 -> NightN3
                903 -> NightN4
                904 -> NightN5
                905 -> NightN6
                906 -> NightN7
                1000 -> FilmF1
                1001 -> FilmF2
                1002 -> FilmF3
                1003 -> FilmF4
                1004 -> FilmF5
                1005 -> FilmF6
                1006 -> FilmF7
                1007 -> FilmF8
                1100 -> PortraitPS1
                1101 -> PortraitPS2
                1102 -> PortraitPS3
                1103 -> PortraitPS4
                1200 -> PortraitP1
                1201 -> PortraitP2
                1202 -> PortraitP3
                1203 -> PortraitP4
                1204 -> PortraitP5
                1300 -> MonoM1
                1301 -> MonoM2
                1302 -> MonoM3
                1303 -> MonoM4
                1304 -> MonoM5
                1305 -> MonoM6
                1400 -> IndoorIndoorI1
                1401 -> IndoorIndoorI2
                1402 -> IndoorIndoorI3
                1403 -> IndoorIndoor
                1500 -> ColdCT1
                1501 -> ColdCT2
                1600 -> WarmWT1
                1601 -> WarmWT2
                1602 -> WarmWT3
                1700 -> StyleSTL01
                1701 -> StyleSTL02
                1702 -> StyleSTL03
                1703 -> StyleSTL04
                1704 -> StyleSTL05
                1800 -> FoodFD01
                1801 -> FoodFD02
                1802 -> FoodFD03
                1803 -> FoodFD04
                else -> null
            }
        }
    }

    companion object {
        /**
         * The type URL is the name used when this message is packed into google.protobuf.Any. The
         * null argument is the identity, so the message as a whole has no default to omit.
         */
        @JvmField
        val ADAPTER: ProtoAdapter<LutStyleFilterInfo> = object : ProtoAdapter<LutStyleFilterInfo>(
            FieldEncoding.LENGTH_DELIMITED, 
            LutStyleFilterInfo::class, 
            "type.googleapis.com/insta360.cloud.message.LutStyleFilterInfo", 
            Syntax.PROTO_3, 
            null, 
            "ins_cloud_export_filter.proto"
        ) {
            // Boxed equality: -0.0f is not treated as the default and is still written.
            override fun encodedSize(value: LutStyleFilterInfo): Int {
                // Worked sizes with no unknown fields: FilmF1 (1000) takes a one-byte tag plus a
                // two-byte varint, so 3 bytes. Intensity 0.5f takes a one-byte tag plus four fixed
                // bytes, so 5 bytes. The total is 8.
                var size = value.unknownFields.size
                if (value.type != LutStyleFilterInfo.Type.Unknown) size += LutStyleFilterInfo.Type.ADAPTER.encodedSizeWithTag(1, value.type)
                if (!value.intensity.equals(0.0f)) size += ProtoAdapter.FLOAT.encodedSizeWithTag(2, value.intensity)
                return size
            }

            override fun encode(writer: ProtoWriter, value: LutStyleFilterInfo) {
                // The order here is field 1, then field 2, then the preserved unknown bytes. The
                // reverse writer below must produce the same layout.
                if (value.type != LutStyleFilterInfo.Type.Unknown) LutStyleFilterInfo.Type.ADAPTER.encodeWithTag(writer, 1, value.type)
                if (!value.intensity.equals(0.0f)) ProtoAdapter.FLOAT.encodeWithTag(writer, 2, value.intensity)
                writer.writeBytes(value.unknownFields)
            }

            // ReverseProtoWriter fills its buffer from the end. Writing unknownFields first, then
            // field 2, then field 1 therefore produces the same byte order as the forward encode.
            override fun encode(writer: ReverseProtoWriter, value: LutStyleFilterInfo) {
                writer.writeBytes(value.unknownFields)
                if (!value.intensity.equals(0.0f)) ProtoAdapter.FLOAT.encodeWithTag(writer, 2, value.intensity)
                if (value.type != LutStyleFilterInfo.Type.Unknown) LutStyleFilterInfo.Type.ADAPTER.encodeWithTag(writer, 1, value.type)
            }

            override fun decode(reader: ProtoReader): LutStyleFilterInfo {
                // These start at the proto3 defaults, because the encoder omits default-valued
                // fields and they never appear on the wire.
                var type: LutStyleFilterInfo.Type = LutStyleFilterInfo.Type.Unknown
                var intensity: Float = 0.0f
                // forEachTag returns the bytes of every field passed to addUnknownField or
                // readUnknownField. If a tag is repeated, the later value overwrites the earlier
                // one.
                val unknownFields = reader.forEachTag { tag ->
                    when (tag) {
                        // Example: tag 1 carrying 6 has no constant, so type keeps its earlier
                        // value and the raw 6 is stored as a VARINT unknown field. On re-encode,
                        // that 6 is written back from unknownFields.
                        1 -> try {
                            type = LutStyleFilterInfo.Type.ADAPTER.decode(reader)
                        } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
                            reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
                        }
                        2 -> intensity = ProtoAdapter.FLOAT.decode(reader)
                        else -> reader.readUnknownField(tag)
                    }
                }
                return LutStyleFilterInfo(
                    type = type,
                    intensity = intensity,
                    unknownFields = unknownFields
                )
            }

            // Neither field is marked redacted, so only the preserved unknown bytes are dropped,
            // while type and intensity stay.
            override fun redact(value: LutStyleFilterInfo): LutStyleFilterInfo = value.copy(
                unknownFields = ByteString.EMPTY
            )
        }

        private const val serialVersionUID: Long = 0L

        /**
         * Builder-block shortcut, for example build { type = Type.FilmF1; intensity = 0.5f }.
         * Properties left unset keep the builder defaults.
         */
        fun build(body: Builder.() -> Unit): LutStyleFilterInfo = Builder().apply(body).build()
    }
}
