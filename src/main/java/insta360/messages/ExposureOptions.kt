/*
 * Holds one proto3 exposure setting made of a Program mode, an ISO value and a shutter speed, and
 * converts it to and from protobuf bytes. Instances are immutable: changes go through copy or
 * through newBuilder, the Builder setters and build. The companion ADAPTER leaves out any field
 * still at its default (AUTO, 0, 0.0) when sizing and encoding. When decoding, it keeps bytes it
 * does not recognise in unknownFields, so they are written back out on the next encode. Program is
 * turned into wire numbers and back by its own EnumAdapter.
 */
package insta360.messages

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
 * Because every field is OMIT_IDENTITY, a value equal to its default is never written, so after
 * decoding an explicit AUTO, 0 or 0.0 cannot be told apart from an absent field.
 */
class ExposureOptions(
    @field:WireField(
        tag = 1,
        adapter = "insta360.messages.ExposureOptions${'$'}Program#ADAPTER",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 0,
    )
    @JvmField
    val program: ExposureOptions.Program = ExposureOptions.Program.AUTO,
    @field:WireField(
        tag = 2,
        adapter = "com.squareup.wire.ProtoAdapter#UINT32",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 1,
    )
    @JvmField
    val iso: Int = 0,
    @field:WireField(
        tag = 3,
        adapter = "com.squareup.wire.ProtoAdapter#DOUBLE",
        jsonName = "shutterSpeed",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 2,
    )
    @JvmField
    val shutter_speed: Double = 0.0,
    unknownFields: ByteString = ByteString.EMPTY,
) : Message<ExposureOptions, ExposureOptions.Builder>(ADAPTER, unknownFields) {
    /**
     * The unknown fields are copied along with the three known fields, so calling build() on an
     * unchanged builder gives a message equal to this one.
     */
    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.program = program
        builder.iso = iso
        builder.shutter_speed = shutter_speed
        builder.addUnknownFields(unknownFields)
        return builder
    }

    /**
     * The unknown bytes take part in equality, so two messages with the same program, iso and
     * shutter_speed but different unknown fields are not equal.
     */
    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is ExposureOptions) return false
        if (unknownFields != other.unknownFields) return false
        if (program != other.program) return false
        if (iso != other.iso) return false
        return shutter_speed == other.shutter_speed
    }

    /**
     * The hash is cached in super.hashCode, where 0 means not yet computed; a hash that really
     * works out to 0 is therefore recomputed on every call.
     */
    override fun hashCode(): Int {
        var result = super.hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + program.hashCode()
            result = result * 37 + iso.hashCode()
            result = result * 37 + shutter_speed.hashCode()
            super.hashCode = result
        }
        return result
    }

    /**
     * All three known fields are printed even when they are at their defaults, and the unknown
     * bytes are not printed at all.
     */
    override fun toString(): String {
        val result = mutableListOf<String>()
        result += "program=$program"
        result += "iso=$iso"
        result += "shutter_speed=$shutter_speed"
        return result.joinToString(prefix = "ExposureOptions{", separator = ", ", postfix = "}")
    }

    fun copy(
        program: ExposureOptions.Program = this.program,
        iso: Int = this.iso,
        shutter_speed: Double = this.shutter_speed,
        unknownFields: ByteString = this.unknownFields,
    ): ExposureOptions = ExposureOptions(program, iso, shutter_speed, unknownFields)

    /**
     * A mutable accumulator whose starting values match the constructor defaults, so any setter
     * left uncalled yields the proto3 default.
     */
    class Builder : Message.Builder<ExposureOptions, Builder>() {
        @JvmField
        var program: ExposureOptions.Program = ExposureOptions.Program.AUTO

        @JvmField
        var iso: Int = 0

        @JvmField
        var shutter_speed: Double = 0.0

        fun program(program: ExposureOptions.Program): Builder {
            this.program = program
            return this
        }

        fun iso(iso: Int): Builder {
            this.iso = iso
            return this
        }

        fun shutter_speed(shutter_speed: Double): Builder {
            this.shutter_speed = shutter_speed
            return this
        }

        // buildUnknownFields returns whatever was passed to addUnknownFields, for example the
        // bytes carried over by newBuilder.
        override fun build(): ExposureOptions =
            ExposureOptions(
                program = program,
                iso = iso,
                shutter_speed = shutter_speed,
                unknownFields = buildUnknownFields(),
            )
    }

    /**
     * Each value is the number written on the wire, and AUTO is 0 so that it matches the proto3
     * default that is skipped when encoding.
     */
    enum class Program(override val value: Int) : WireEnum {
        AUTO(0),
        ISO_PRIORITY(1),
        SHUTTER_PRIORITY(2),
        MANUAL(3),
        ADAPTIVE(4),
        FULL_AUTO(5),
        ;

        companion object {
            /**
             * AUTO is the identity value here, and fromValue returning null for a number it does
             * not know makes decoding of that number throw EnumConstantNotFoundException.
             */
            @JvmField
            val ADAPTER: ProtoAdapter<Program> =
                object : EnumAdapter<Program>(
                    Program::class,
                    Syntax.PROTO_3,
                    AUTO,
                ) {
                    override fun fromValue(value: Int): Program? = Program.fromValue(value)
                }

            /**
             * For example, 3 gives MANUAL, while 6 or -1 give null.
             */
            @JvmStatic
            fun fromValue(value: Int): Program? =
                when (value) {
                    0 -> AUTO
                    1 -> ISO_PRIORITY
                    2 -> SHUTTER_PRIORITY
                    3 -> MANUAL
                    4 -> ADAPTIVE
                    5 -> FULL_AUTO
                    else -> null
                }
        }
    }

    companion object {
        /**
         * A fixed Java serialization version for this class.
         */
        private const val serialVersionUID: Long = 0L

        @JvmField
        val ADAPTER: ProtoAdapter<ExposureOptions> =
            object : ProtoAdapter<ExposureOptions>(
                FieldEncoding.LENGTH_DELIMITED,
                ExposureOptions::class,
                "type.googleapis.com/insta360.messages.ExposureOptions",
                Syntax.PROTO_3,
                null,
                "exposure.proto",
            ) {
                // This must skip exactly the fields that encode skips. For example, iso = 100
                // costs 1 tag byte plus 1 varint byte, 2 bytes in all, and a nonzero shutter_speed
                // costs 1 tag byte plus 8 bytes, 9 in all.
                override fun encodedSize(value: ExposureOptions): Int {
                    var size = value.unknownFields.size
                    if (value.program != ExposureOptions.Program.AUTO) size += ExposureOptions.Program.ADAPTER.encodedSizeWithTag(1, value.program)
                    if (value.iso != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(2, value.iso)
                    // Double.equals treats -0.0 as different from 0.0, so a shutter speed of -0.0
                    // is sized and written here; encode uses the same test.
                    if (!value.shutter_speed.equals(0.0)) size += ProtoAdapter.DOUBLE.encodedSizeWithTag(3, value.shutter_speed)
                    return size
                }

                // Fields are written in ascending tag order, and the retained unknown bytes are
                // appended after them.
                override fun encode(writer: ProtoWriter, value: ExposureOptions) {
                    if (value.program != ExposureOptions.Program.AUTO) ExposureOptions.Program.ADAPTER.encodeWithTag(writer, 1, value.program)
                    if (value.iso != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 2, value.iso)
                    if (!value.shutter_speed.equals(0.0)) ProtoAdapter.DOUBLE.encodeWithTag(writer, 3, value.shutter_speed)
                    writer.writeBytes(value.unknownFields)
                }

                // ReverseProtoWriter builds its output from the end backwards, so these steps run
                // in the opposite order to give the same bytes as the forward encode.
                override fun encode(writer: ReverseProtoWriter, value: ExposureOptions) {
                    writer.writeBytes(value.unknownFields)
                    if (!value.shutter_speed.equals(0.0)) ProtoAdapter.DOUBLE.encodeWithTag(writer, 3, value.shutter_speed)
                    if (value.iso != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 2, value.iso)
                    if (value.program != ExposureOptions.Program.AUTO) ExposureOptions.Program.ADAPTER.encodeWithTag(writer, 1, value.program)
                }

                // Each local starts at its default, so a tag that never appears leaves that
                // default in place. If a tag appears more than once, the last value read wins.
                override fun decode(reader: ProtoReader): ExposureOptions {
                    var program: ExposureOptions.Program = ExposureOptions.Program.AUTO
                    var iso: Int = 0
                    var shutter_speed: Double = 0.0
                    val unknownFields = reader.forEachTag { tag ->
                        when (tag) {
                            1 -> try {
                                program = ExposureOptions.Program.ADAPTER.decode(reader)
                            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
                                // A program number with no constant is kept as a varint unknown
                                // field, so re-encoding still carries it, and program keeps its
                                // previous value.
                                reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
                            }
                            2 -> iso = ProtoAdapter.UINT32.decode(reader)
                            3 -> shutter_speed = ProtoAdapter.DOUBLE.decode(reader)
                            else -> reader.readUnknownField(tag)
                        }
                    }
                    return ExposureOptions(
                        program = program,
                        iso = iso,
                        shutter_speed = shutter_speed,
                        unknownFields = unknownFields,
                    )
                }

                // Only the unknown bytes are dropped; program, iso and shutter_speed are kept as
                // they are.
                override fun redact(value: ExposureOptions): ExposureOptions = value.copy(
                    unknownFields = ByteString.EMPTY,
                )
            }

        /**
         * Lets a caller write ExposureOptions.build { iso = 200 } and get a message with ISO 200
         * and every other field at its default.
         */
        inline fun build(body: Builder.() -> Unit): ExposureOptions = Builder().apply(body).build()
    }
}
