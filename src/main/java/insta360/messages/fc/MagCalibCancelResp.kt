/*
 * Represents a proto3 response holding an unsigned 64-bit timestamp in microseconds under tag 1
 * and a CalibCancelError status under tag 2, plus any unknown fields. The ADAPTER is the path to
 * and from bytes. Encode omits a field that holds its default (0 or CALIB_CANCEL_OK), encodedSize
 * applies the same checks so both agree, and decode starts from those defaults so omitted fields
 * read back unchanged. Builder, copy and newBuilder move the same three values, while equals and
 * hashCode cover all three and the hash is cached after first use.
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
 * timestamp_us is a signed Long but uses the UINT64 adapter, so a wire value above Long.MAX_VALUE
 * arrives as a negative number. The adapter's zero checks still omit only an exact 0.
 */
class MagCalibCancelResp(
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
        adapter = "insta360.messages.fc.CalibCancelError#ADAPTER",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 1,
    )
    @JvmField
    val error: CalibCancelError = CalibCancelError.CALIB_CANCEL_OK,
    unknownFields: ByteString = ByteString.EMPTY,
) : Message<MagCalibCancelResp, MagCalibCancelResp.Builder>(ADAPTER, unknownFields) {
    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.timestamp_us = timestamp_us
        builder.error = error
        builder.addUnknownFields(unknownFields)
        return builder
    }

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is MagCalibCancelResp) return false
        if (unknownFields != other.unknownFields) return false
        if (timestamp_us != other.timestamp_us) return false
        if (error != other.error) return false
        return true
    }

    /**
     * super.hashCode holds the cached result, with 0 meaning not yet computed, so a message whose
     * hash really is 0 is recomputed on each call. Caching holds because every field is a val.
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
        return result.joinToString(prefix = "MagCalibCancelResp{", separator = ", ", postfix = "}")
    }

    fun copy(
        timestamp_us: Long = this.timestamp_us,
        error: CalibCancelError = this.error,
        unknownFields: ByteString = this.unknownFields,
    ): MagCalibCancelResp = MagCalibCancelResp(timestamp_us, error, unknownFields)

    /**
     * Builder fields start at the constructor's defaults, so an untouched Builder builds a message
     * that encodes to no declared-field bytes.
     */
    class Builder : Message.Builder<MagCalibCancelResp, Builder>() {
        @JvmField
        var timestamp_us: Long = 0L

        @JvmField
        var error: CalibCancelError = CalibCancelError.CALIB_CANCEL_OK

        override fun build(): MagCalibCancelResp {
            return MagCalibCancelResp(
                timestamp_us = timestamp_us,
                error = error,
                unknownFields = buildUnknownFields(),
            )
        }
    }

    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<MagCalibCancelResp> = object : ProtoAdapter<MagCalibCancelResp>(
            FieldEncoding.LENGTH_DELIMITED,
            MagCalibCancelResp::class,
            "type.googleapis.com/insta360.messages.fc.MagCalibCancelResp",
            Syntax.PROTO_3,
            null,
            "commands/flight_manager.proto"
        ) {
            // Must stay in step with both encode methods, adding each field's tagged size only
            // under the same non-default check. Example: timestamp_us = 300 with error
            // CALIB_CANCEL_OK gives one key byte plus a two-byte varint, so 3 bytes plus any
            // unknown bytes.
            override fun encodedSize(value: MagCalibCancelResp): Int {
                var size = value.unknownFields.size
                if (value.timestamp_us != 0L) size += ProtoAdapter.UINT64.encodedSizeWithTag(1, value.timestamp_us)
                if (value.error != CalibCancelError.CALIB_CANCEL_OK) size += CalibCancelError.ADAPTER.encodedSizeWithTag(2, value.error)
                return size
            }

            override fun encode(writer: ProtoWriter, value: MagCalibCancelResp) {
                if (value.timestamp_us != 0L) ProtoAdapter.UINT64.encodeWithTag(writer, 1, value.timestamp_us)
                if (value.error != CalibCancelError.CALIB_CANCEL_OK) CalibCancelError.ADAPTER.encodeWithTag(writer, 2, value.error)
                writer.writeBytes(value.unknownFields)
            }

            // ReverseProtoWriter fills its buffer from the end, so fields are written in reverse
            // order. The bytes then read forward as tag 1, tag 2, then unknown fields, matching
            // the ProtoWriter overload.
            override fun encode(writer: ReverseProtoWriter, value: MagCalibCancelResp) {
                writer.writeBytes(value.unknownFields)
                if (value.error != CalibCancelError.CALIB_CANCEL_OK) CalibCancelError.ADAPTER.encodeWithTag(writer, 2, value.error)
                if (value.timestamp_us != 0L) ProtoAdapter.UINT64.encodeWithTag(writer, 1, value.timestamp_us)
            }

            // Locals start at the proto3 defaults because a sender omits default-valued fields. If
            // a tag repeats, the last value read wins.
            override fun decode(reader: ProtoReader): MagCalibCancelResp {
                var timestamp_us: Long = 0L
                var error: CalibCancelError = CalibCancelError.CALIB_CANCEL_OK
                val token = reader.beginMessage()
                while (true) {
                    val tag = reader.nextTag()
                    when (tag) {
                        -1 -> break
                        1 -> timestamp_us = ProtoAdapter.UINT64.decode(reader)
                        // A status number the CalibCancelError adapter does not know is kept as a
                        // raw varint unknown field under tag 2 rather than failing the decode.
                        // error stays CALIB_CANCEL_OK, but the original number is written back on
                        // re-encode.
                        2 -> try {
                            error = CalibCancelError.ADAPTER.decode(reader)
                        } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
                            reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
                        }
                        else -> reader.readUnknownField(tag)
                    }
                }
                return MagCalibCancelResp(
                    timestamp_us = timestamp_us,
                    error = error,
                    unknownFields = reader.endMessageAndGetUnknownFields(token)
                )
            }

            // Clears only the unknown bytes, keeping timestamp_us and error as they are, since
            // neither field is marked for redaction.
            override fun redact(value: MagCalibCancelResp): MagCalibCancelResp = value.copy(
                unknownFields = ByteString.EMPTY
            )
        }

        private const val serialVersionUID: Long = 0L
    }
}
