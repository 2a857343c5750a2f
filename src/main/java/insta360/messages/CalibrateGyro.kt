/*
 * Wraps a single proto3 unsigned count as a Wire message and serializes it through the companion
 * ADAPTER, which omits the count when it is 0, so a zero-count message encodes to only its
 * unknown-field bytes. Decoding reads tag 1 and keeps every other tag as unknown fields, which
 * equals, hashCode and re-encoding all carry along.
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
 * Command message for calibrating the gyroscope.
 */
class CalibrateGyro(
    @WireField(
        tag = 1,
        adapter = "com.squareup.wire.ProtoAdapter#UINT32",
        jsonName = "gyroCount",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 0
    )
    val gyro_count: Int = 0,
    unknownFields: ByteString = ByteString.EMPTY
) : Message<CalibrateGyro, CalibrateGyro.Builder>(ADAPTER, unknownFields) {
    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.gyroCount = gyro_count
        builder.addUnknownFields(unknownFields)
        return builder
    }

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is CalibrateGyro) return false
        if (unknownFields != other.unknownFields) return false
        return gyro_count == other.gyro_count
    }

    override fun hashCode(): Int {
        // Cached in super.hashCode, where 0 is treated as not yet computed.
        var result = super.hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + gyro_count.hashCode()
            super.hashCode = result
        }
        return result
    }

    override fun toString(): String {
        val result = mutableListOf<String>()
        result += "gyro_count=$gyro_count"
        return result.joinToString(prefix = "CalibrateGyro{", separator = ", ", postfix = "}")
    }

    /**
     * Keeps unknownFields unless overridden, which redact uses to clear them.
     */
    fun copy(gyro_count: Int = this.gyro_count, unknownFields: ByteString = this.unknownFields): CalibrateGyro =
        CalibrateGyro(gyro_count = gyro_count, unknownFields = unknownFields)

    class Builder : Message.Builder<CalibrateGyro, Builder>() {
        @JvmField
        var gyroCount: Int = 0

        // Passes gyroCount and the builder's accumulated unknown fields, so a builder from
        // newBuilder carries over the source message's unknown bytes.
        override fun build(): CalibrateGyro = CalibrateGyro(gyroCount, buildUnknownFields())
    }

    companion object {
        private const val serialVersionUID: Long = 0L

        @JvmField val ADAPTER: ProtoAdapter<CalibrateGyro> = object : ProtoAdapter<CalibrateGyro>(
            FieldEncoding.LENGTH_DELIMITED,
            CalibrateGyro::class, 
            "type.googleapis.com/insta360.messages.CalibrateGyro", 
            Syntax.PROTO_3, 
            null, 
            "commands/calibrate_gyro.proto"
        ) {
            // For gyro_count 5 with no unknown fields: one tag byte plus one varint byte = 2; for
            // 0 the result is just the unknown-field size.
            override fun encodedSize(calibrate_gyro: CalibrateGyro): Int {
                var size = calibrate_gyro.unknownFields.size
                if (calibrate_gyro.gyro_count != 0)
                    size += ProtoAdapter.UINT32.encodedSizeWithTag(1, calibrate_gyro.gyro_count)
                return size
            }

            override fun encode(writer: ProtoWriter, calibrate_gyro: CalibrateGyro) {
                if (calibrate_gyro.gyro_count != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 1, calibrate_gyro.gyro_count)
                writer.writeBytes(calibrate_gyro.unknownFields)
            }

            // Unknown bytes go first because the reverse writer prepends, which leaves them after
            // tag 1, as in the forward encode.
            override fun encode(writer: ReverseProtoWriter, calibrate_gyro: CalibrateGyro) {
                writer.writeBytes(calibrate_gyro.unknownFields)
                if (calibrate_gyro.gyro_count != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 1, calibrate_gyro.gyro_count)
            }

            override fun decode(reader: ProtoReader): CalibrateGyro {
                var gyro_count = 0
                val token = reader.beginMessage()
                while (true) {
                    val tag = reader.nextTag()
                    if (tag == -1) break
                    when (tag) {
                        // A repeated tag 1 overwrites the earlier value, so the last one read
                        // wins.
                        1 -> gyro_count = ProtoAdapter.UINT32.decode(reader)
                        else -> reader.readUnknownField(tag)
                    }
                }
                // The token from beginMessage must be passed back here to close the message and
                // collect the skipped tags.
                return CalibrateGyro(gyro_count = gyro_count, unknownFields = reader.endMessageAndGetUnknownFields(token))
            }

            // Drops only the unknown fields; gyro_count is kept.
            override fun redact(calibrate_gyro: CalibrateGyro): CalibrateGyro = calibrate_gyro.copy(
                unknownFields = ByteString.EMPTY
            )
        }
    }
}
