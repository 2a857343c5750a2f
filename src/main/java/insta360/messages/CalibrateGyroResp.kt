/*
 * Defines a proto3 message, declared in commands/calibrate_gyro.proto, that carries an unsigned
 * count and a status enum, and converts it to and from the wire format with the Wire library.
 * Instances are created through the constructor, copy, the Builder or the build DSL, and are
 * serialized and parsed by the companion ADAPTER. Fields that hold their default value are left
 * out when writing. Tags the decoder does not recognise, and enum numbers it cannot map, are kept
 * in unknownFields so that they are written back out again.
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
 * gyro_count holds a uint32 in a signed Int, so wire values above Int.MAX_VALUE show up as
 * negative numbers; unknownFields keeps raw bytes that the decoder did not map to a field.
 */
class CalibrateGyroResp(
    @field:WireField(
            tag = 1,
            adapter = "com.squareup.wire.ProtoAdapter#UINT32",
            label = WireField.Label.OMIT_IDENTITY,
            jsonName = "gyroCount",
            schemaIndex = 0
    )
    @JvmField
    val gyro_count: Int = 0,
    @field:WireField(
            tag = 2,
            adapter = "insta360.messages.CalibrateGyroResp${'$'}ErrorType#ADAPTER",
            label = WireField.Label.OMIT_IDENTITY,
            schemaIndex = 1
    )
    @JvmField
    val ERR: ErrorType = ErrorType.GYRO_CALIB_SUCCESS,
    unknownFields: ByteString = ByteString.EMPTY
) : Message<CalibrateGyroResp, CalibrateGyroResp.Builder>(ADAPTER, unknownFields) {

    /**
     * Copies the unknown fields as well as the two declared fields, so build() on the returned
     * builder gives a message equal to this one.
     */
    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.gyro_count = gyro_count
        builder.ERR = ERR
        builder.addUnknownFields(unknownFields)
        return builder
    }

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is CalibrateGyroResp) return false
        // unknownFields are part of equality, so two messages that differ only in unrecognised
        // tags are not equal.
        return unknownFields == other.unknownFields &&
                gyro_count == other.gyro_count &&
                ERR == other.ERR
    }

    override fun hashCode(): Int {
        // The hash is cached in the base class field, where 0 means not yet computed; a hash that
        // really works out to 0 is therefore recomputed on every call.
        var hash = hashCode
        if (hash == 0) {
            hash = unknownFields.hashCode()
            hash = hash * 37 + gyro_count.hashCode()
            hash = hash * 37 + ERR.hashCode()
            hashCode = hash
        }
        return hash
    }

    override fun toString(): String {
        val parts = mutableListOf<String>()
        parts += "gyro_count=$gyro_count"
        parts += "ERR=$ERR"
        // Unknown fields are left out, e.g. "CalibrateGyroResp{gyro_count=3,
        // ERR=GYRO_CALIB_SUCCESS}".
        return parts.joinToString(separator = ", ", prefix = "CalibrateGyroResp{", postfix = "}")
    }

    /**
     * Unknown fields are kept unless replaced; redact relies on this to drop only them.
     */
    fun copy(
        gyro_count: Int = this.gyro_count,
        ERR: ErrorType = this.ERR,
        unknownFields: ByteString = this.unknownFields
    ): CalibrateGyroResp = CalibrateGyroResp(gyro_count, ERR, unknownFields)

    /**
     * The builder defaults match the proto3 identity values, so build() on a fresh builder gives a
     * message that encodes to zero bytes.
     */
    class Builder : Message.Builder<CalibrateGyroResp, Builder>() {
        @JvmField
        var gyro_count: Int = 0

        @JvmField
        var ERR: ErrorType = ErrorType.GYRO_CALIB_SUCCESS

        fun gyro_count(gyro_count: Int): Builder {
            this.gyro_count = gyro_count
            return this
        }

        fun ERR(ERR: ErrorType): Builder {
            this.ERR = ERR
            return this
        }

        override fun build(): CalibrateGyroResp {
            return CalibrateGyroResp(
                gyro_count = gyro_count,
                ERR = ERR,
                unknownFields = buildUnknownFields()
            )
        }
    }

    /**
     * value is the number written on the wire, and 0 is the proto3 default that is never written.
     */
    enum class ErrorType(override val value: Int) : WireEnum {
        GYRO_CALIB_SUCCESS(0),
        ACC_VALUE_TOO_LARGE(1),
        ACC_VALUE_TOO_LITTLE(2),
        ACC_VALUE_ALL_ZERO(3),
        GYRO_VALUE_TOO_LARGE(4),
        GYRO_VALUE_TOO_LITTLE(5),
        GYRO_VALUE_ALL_ZERO(6);

        companion object {
            @JvmField
            val ADAPTER: ProtoAdapter<ErrorType> =
                object : EnumAdapter<ErrorType>(ErrorType::class, Syntax.PROTO_3, GYRO_CALIB_SUCCESS) {
                    override fun fromValue(value: Int): ErrorType? = ErrorType.fromValue(value)
                }

            @JvmStatic
            fun fromValue(value: Int): ErrorType? = when (value) {
                0 -> GYRO_CALIB_SUCCESS
                1 -> ACC_VALUE_TOO_LARGE
                2 -> ACC_VALUE_TOO_LITTLE
                3 -> ACC_VALUE_ALL_ZERO
                4 -> GYRO_VALUE_TOO_LARGE
                5 -> GYRO_VALUE_TOO_LITTLE
                6 -> GYRO_VALUE_ALL_ZERO
                else -> null
            }
        }
    }

    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<CalibrateGyroResp> =
            object : ProtoAdapter<CalibrateGyroResp>(
                FieldEncoding.LENGTH_DELIMITED,
                CalibrateGyroResp::class,
                "type.googleapis.com/insta360.messages.CalibrateGyroResp",
                Syntax.PROTO_3,
                null,
                "commands/calibrate_gyro.proto"
            ) {
                override fun encodedSize(value: CalibrateGyroResp): Int {
                    // Starts from the length of the kept unknown bytes. Example: gyro_count=3 with
                    // ERR at success gives 2, one key byte for tag 1 and one varint byte for the
                    // value.
                    var size = value.unknownFields.size
                    // Identity values are skipped here and in both encode methods, so size and
                    // output stay consistent with each other.
                    if (value.gyro_count != 0) {
                        size += ProtoAdapter.UINT32.encodedSizeWithTag(1, value.gyro_count)
                    }
                    if (value.ERR != ErrorType.GYRO_CALIB_SUCCESS) {
                        size += ErrorType.ADAPTER.encodedSizeWithTag(2, value.ERR)
                    }
                    return size
                }

                override fun encode(writer: ProtoWriter, value: CalibrateGyroResp) {
                    if (value.gyro_count != 0) {
                        ProtoAdapter.UINT32.encodeWithTag(writer, 1, value.gyro_count)
                    }
                    if (value.ERR != ErrorType.GYRO_CALIB_SUCCESS) {
                        ErrorType.ADAPTER.encodeWithTag(writer, 2, value.ERR)
                    }
                    writer.writeBytes(value.unknownFields)
                }

                // A reverse writer fills its buffer from the end, so the fields are written in the
                // opposite order to get the same bytes as the forward encode: field 1, then field
                // 2, then unknown bytes.
                override fun encode(writer: ReverseProtoWriter, value: CalibrateGyroResp) {
                    writer.writeBytes(value.unknownFields)
                    if (value.ERR != ErrorType.GYRO_CALIB_SUCCESS) {
                        ErrorType.ADAPTER.encodeWithTag(writer, 2, value.ERR)
                    }
                    if (value.gyro_count != 0) {
                        ProtoAdapter.UINT32.encodeWithTag(writer, 1, value.gyro_count)
                    }
                }

                override fun decode(reader: ProtoReader): CalibrateGyroResp {
                    // Starting from the defaults means tags that are absent decode to their
                    // identity values; if a tag is repeated, its last occurrence wins.
                    var gyro_count = 0
                    var ERR = ErrorType.GYRO_CALIB_SUCCESS
                    val token = reader.beginMessage()
                    while (true) {
                        val tag = reader.nextTag()
                        // nextTag returns -1 once the message's bytes are used up.
                        if (tag == -1) break
                        when (tag) {
                            1 -> gyro_count = ProtoAdapter.UINT32.decode(reader).toInt()
                            2 -> {
                                try {
                                    ERR = ErrorType.ADAPTER.decode(reader)
                                } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
                                    // An enum number with no matching constant is kept as a varint
                                    // unknown field, so re-encoding keeps it, while ERR keeps its
                                    // previous value.
                                    reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
                                }
                            }
                            else -> reader.readUnknownField(tag)
                        }
                    }
                    return CalibrateGyroResp(
                        gyro_count = gyro_count,
                        ERR = ERR,
                        unknownFields = reader.endMessageAndGetUnknownFields(token)
                    )
                }

                // No field is marked as redacted, so only the unknown bytes are removed.
                override fun redact(value: CalibrateGyroResp): CalibrateGyroResp {
                    return value.copy(unknownFields = ByteString.EMPTY)
                }
            }

        @JvmSynthetic
        inline fun build(body: Builder.() -> Unit): CalibrateGyroResp = Builder().apply(body).build()
    }
}
