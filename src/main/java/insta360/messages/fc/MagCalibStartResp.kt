/*
 * Represents a proto3 response with an unsigned 64-bit microsecond timestamp under tag 1 and a
 * CalibStartError status under tag 2, along with unknown fields. Bytes move only through the
 * ADAPTER. Encoding skips a field at its default (0 or CALIB_START_OK), encodedSize mirrors those
 * checks, and decoding begins from the same defaults so skipped fields come back unchanged.
 * newBuilder, Builder and copy carry all three values, and equals and hashCode compare all three,
 * with the hash memoized after first use.
 */
package insta360.messages.fc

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
 * The UINT64 adapter decodes into a signed Long, so wire values past Long.MAX_VALUE become
 * negative. Only an exact 0 is treated as the default and omitted.
 */
class MagCalibStartResp(
    @field:WireField(
        tag = 1,
        adapter = "com.squareup.wire.ProtoAdapter#UINT64",
        label = WireField.Label.OMIT_IDENTITY,
        jsonName = "timestampUs",
        schemaIndex = 0,
    )
    @JvmField
    val timestamp_us: Long = 0L,
    @field:WireField(
        tag = 2,
        adapter = "insta360.messages.fc.CalibStartError#ADAPTER",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 1,
    )
    @JvmField
    val error: CalibStartError = CalibStartError.CALIB_START_OK,
    unknownFields: ByteString = ByteString.EMPTY,
) : Message<MagCalibStartResp, MagCalibStartResp.Builder>(ADAPTER, unknownFields) {
    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.timestamp_us = timestamp_us
        builder.error = error
        builder.addUnknownFields(unknownFields)
        return builder
    }

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is MagCalibStartResp) return false
        if (unknownFields != other.unknownFields) return false
        if (timestamp_us != other.timestamp_us) return false
        if (error != other.error) return false
        return true
    }

    /**
     * The result is memoized in super.hashCode, where 0 marks "not computed", so a message whose
     * hash really is 0 is rehashed on each call. Memoizing holds because the fields are immutable
     * vals.
     */
    override fun hashCode(): Int {
        var result = super.hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + timestamp_us.hashCode()
            result = result * 37 + error.hashCode()
            super.hashCode = result
        }
        return result
    }

    override fun toString(): String {
        val result = mutableListOf<String>()
        result += """timestamp_us=$timestamp_us"""
        result += """error=$error"""
        return result.joinToString(prefix = "MagCalibStartResp{", separator = ", ", postfix = "}")
    }

    fun copy(
        timestamp_us: Long = this.timestamp_us,
        error: CalibStartError = this.error,
        unknownFields: ByteString = this.unknownFields,
    ): MagCalibStartResp = MagCalibStartResp(timestamp_us, error, unknownFields)

    /**
     * Defaults match the constructor's, so building without setting anything yields a message with
     * no declared-field bytes on the wire.
     */
    class Builder : Message.Builder<MagCalibStartResp, Builder>() {
        @JvmField
        var timestamp_us: Long = 0L

        @JvmField
        var error: CalibStartError = CalibStartError.CALIB_START_OK

        override fun build(): MagCalibStartResp {
            return MagCalibStartResp(
                timestamp_us = timestamp_us,
                error = error,
                unknownFields = buildUnknownFields(),
            )
        }
    }

    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<MagCalibStartResp> = object : ProtoAdapter<MagCalibStartResp>(
            FieldEncoding.LENGTH_DELIMITED,
            MagCalibStartResp::class,
            "type.googleapis.com/insta360.messages.fc.MagCalibStartResp",
            Syntax.PROTO_3,
            null,
            "commands/flight_manager.proto"
        ) {
            // Has to match both encode methods by counting a field only under the same non-default
            // test. Example: timestamp_us = 1 with error CALIB_START_OK gives one key byte plus a
            // one-byte varint, so 2 bytes plus unknown bytes.
            override fun encodedSize(value: MagCalibStartResp): Int {
                var size = value.unknownFields.size
                if (value.timestamp_us != 0L) size += ProtoAdapter.UINT64.encodedSizeWithTag(1, value.timestamp_us)
                if (value.error != CalibStartError.CALIB_START_OK) size += CalibStartError.ADAPTER.encodedSizeWithTag(2, value.error)
                return size
            }

            override fun encode(writer: ProtoWriter, value: MagCalibStartResp) {
                if (value.timestamp_us != 0L) ProtoAdapter.UINT64.encodeWithTag(writer, 1, value.timestamp_us)
                if (value.error != CalibStartError.CALIB_START_OK) CalibStartError.ADAPTER.encodeWithTag(writer, 2, value.error)
                writer.writeBytes(value.unknownFields)
            }

            // Writing proceeds from the buffer's end, so fields go in reverse. The resulting bytes
            // read forward as tag 1, tag 2, then unknown fields, the same order as the ProtoWriter
            // overload.
            override fun encode(writer: ReverseProtoWriter, value: MagCalibStartResp) {
                writer.writeBytes(value.unknownFields)
                if (value.error != CalibStartError.CALIB_START_OK) CalibStartError.ADAPTER.encodeWithTag(writer, 2, value.error)
                if (value.timestamp_us != 0L) ProtoAdapter.UINT64.encodeWithTag(writer, 1, value.timestamp_us)
            }

            // Starting from defaults covers fields the sender omitted because they held default
            // values. A repeated tag overwrites the earlier value.
            override fun decode(reader: ProtoReader): MagCalibStartResp {
                var timestamp_us: Long = 0L
                var error: CalibStartError = CalibStartError.CALIB_START_OK
                val token = reader.beginMessage()
                while (true) {
                    val tag = reader.nextTag()
                    when (tag) {
                        -1 -> break
                        1 -> timestamp_us = ProtoAdapter.UINT64.decode(reader)
                        // An unrecognised status number is saved as a varint unknown field under
                        // tag 2 instead of aborting the decode. error then stays CALIB_START_OK,
                        // while re-encoding still emits the original number.
                        2 -> try {
                            error = CalibStartError.ADAPTER.decode(reader)
                        } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
                            reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
                        }
                        else -> reader.readUnknownField(tag)
                    }
                }
                return MagCalibStartResp(
                    timestamp_us = timestamp_us,
                    error = error,
                    unknownFields = reader.endMessageAndGetUnknownFields(token)
                )
            }

            // Only unknown bytes are removed; timestamp_us and error pass through unchanged
            // because neither is flagged as redacted.
            override fun redact(value: MagCalibStartResp): MagCalibStartResp = value.copy(
                unknownFields = ByteString.EMPTY
            )
        }

        private const val serialVersionUID: Long = 0L
    }
}
