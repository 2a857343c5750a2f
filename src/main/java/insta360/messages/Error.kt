/*
 * Models the error notification as an immutable Wire proto3 message with an enum code (tag 1), a
 * text message (tag 2) and kept unknown fields. Instances come from the constructor, from copy, or
 * from Builder, whose build gathers unknown fields. The companion ADAPTER sizes, encodes, decodes
 * and redacts them. Both fields omit identity values: UNKNOWN_ERROR and the empty string are never
 * written and are the defaults restored on decode, so a default Error encodes to only its
 * unknown-field bytes.
 */
package insta360.messages

import com.squareup.wire.FieldEncoding
import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum
import com.squareup.wire.WireField
import com.squareup.wire.EnumAdapter
import okio.ByteString
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic
import com.squareup.wire.internal.sanitize

/**
 * System error notification, code and message
 * are defined as below:
 * 0. Unknown error
 * 1. Unknown message code
 * 2. Unknown message payload
 * 3. Execute error
 * 4. Over file number limit
 * 5. System busy
 */
public class Error(
    @field:WireField(
        tag = 1,
        adapter = "insta360.messages.Error${'$'}ErrorCode#ADAPTER",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 0
    )
    @JvmField
    public val code: ErrorCode = ErrorCode.UNKNOWN_ERROR,
    message: String = "",
    unknownFields: ByteString = ByteString.EMPTY,
) : Message<Error, Error.Builder>(ADAPTER, unknownFields) {
    /**
     * With OMIT_IDENTITY the empty string counts as absent, so "" and a missing tag 2 decode the
     * same way.
     */
    @field:WireField(
        tag = 2,
        adapter = "com.squareup.wire.ProtoAdapter#STRING",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 1
    )
    @JvmField
    public val message: String = message

    /**
     * Copies both fields and the raw unknown-field bytes into a fresh Builder, so building it
     * unchanged yields an Error equal to this one.
     */
    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.code = code
        builder.message = message
        builder.addUnknownFields(unknownFields)
        return builder
    }

    /**
     * Value equality over unknown fields, code and message, so two errors that differ only in
     * their unknown bytes are not equal.
     */
    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is Error) return false
        if (unknownFields != other.unknownFields) return false
        if (code != other.code) return false
        if (message != other.message) return false
        return true
    }

    /**
     * Caches the hash in the Message base field, with 0 meaning "not yet computed". A hash that
     * really works out to 0 is therefore recomputed on every call.
     */
    override fun hashCode(): Int {
        var result = super.hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + code.hashCode()
            result = result * 37 + message.hashCode()
            super.hashCode = result
        }
        return result
    }

    override fun toString(): String {
        val result = mutableListOf<String>()
        result += """code=$code"""
        // Only the message text passes through sanitize; code prints as its constant name, giving
        // for example Error{code=SYSTEM_BUSY, message=...}.
        result += """message=${sanitize(message)}"""
        return result.joinToString(prefix = "Error{", separator = ", ", postfix = "}")
    }

    /**
     * Any argument left out keeps this instance's value; redact relies on this to replace only the
     * unknown fields.
     */
    public fun copy(
        code: ErrorCode = this.code,
        message: String = this.message,
        unknownFields: ByteString = this.unknownFields,
    ): Error = Error(code, message, unknownFields)

    /**
     * System error notification, code and message
     * are defined as below:
     * 0. Unknown error
     * 1. Unknown message code
     * 2. Unknown message payload
     * 3. Execute error
     * 4. Over file number limit
     * 5. System busy
     */
    public enum class ErrorCode(
        override val value: Int,
    ) : WireEnum {
        // Codes 0–5 and 1000–1036 form two separate ranges. The number in parentheses, not the
        // ordinal, is what goes on the wire.
        UNKNOWN_ERROR(0),
        UNKNOWN_MSG_CODE(1),
        UNKNOWN_MSG_PAYLOAD(2),
        EXECUTE_ERROR(3),
        OVER_FILE_NUMBER_LIMIT(4),
        SYSTEM_BUSY(5),
        FC_STATUS_SUCCESS(1000),
        FC_START_INDEX_OUT_OF_RANGE(1001),
        FC_INVALID_LIMIT_ZERO(1002),
        FC_INVALID_MEDIA_TYPE(1003),
        FC_FILE_NOT_FOUND(1004),
        FC_NOT_DCIM_FILE(1005),
        FC_STORAGE_UNAVAILABLE(1006),
        FC_FILE_STATUS_BUSY(1007),
        FC_FILE_SYSTEM_ERROR(1008),
        FC_NOT_FULL_MODE(1009),
        FC_CAMERA_NOT_RUNNING(1010),
        FC_CAMERA_STATUS_ERROR(1011),
        FC_PREVIEW_STREAM_STATUS_ERROR(1012),
        FC_PREVIEW_CREATE_FAILED(1013),
        FC_SYSTEM_RESOURCE(1014),
        FC_CAPTURE_STREAM_ERROR(1015),
        FC_CAPTURE_TIMEOUT(1016),
        FC_CAPTURE_ERROR(1017),
        FC_STORAGE_INSUFFICIENT(1018),
        FC_CAPTURE_FILE_SAVE_FAILED(1019),
        FC_RECORD_STREAM_ERROR(1020),
        FC_SYSTEM_OVERHEAT(1021),
        FC_CAMERA_HARDWARE_FAILED(1022),
        FC_CAMERA_RESOURCE_RELEASE_FAILED(1023),
        FC_OPTION_SET_FAILED(1024),
        FC_OPTION_NOT_IMPLEMENTED(1025),
        FC_OPTION_INVALID(1026),
        FC_OPTION_GET_FAILED(1027),
        FC_FILE_EXTRA_ERROR(1028),
        FC_RECORD_TIME_CALC_ERROR(1029),
        FC_SUB_RECORD_STREAM_ERROR(1030),
        FC_INVALID_MATERIAL_INDEX(1031),
        FC_INVALID_FAVORITE_FLAG(1032),
        FC_INVALID_MATERIAL_URL(1033),
        FC_TRACKING_STREAM_ERROR(1034),
        FC_IN_FLIGHT_MODE(1035),
        FC_CONFIG_FILE_DELETE_FAILED(1036),
        ;

        public companion object {
            /**
             * UNKNOWN_ERROR is the identity value handed to EnumAdapter. A number missing from
             * fromValue makes this adapter throw EnumConstantNotFoundException, which Error's
             * decode catches.
             */
            @JvmField
            public val ADAPTER: ProtoAdapter<ErrorCode> = object : EnumAdapter<ErrorCode>(
                ErrorCode::class,
                Syntax.PROTO_3,
                UNKNOWN_ERROR
            ) {
                override fun fromValue(`value`: kotlin.Int): ErrorCode? =
                    ErrorCode.fromValue(value)
            }

            /**
             * Explicit table mirroring the constructor values; gaps such as 6..999 and anything
             * above 1036 return null.
             */
            @JvmStatic
            public fun fromValue(`value`: kotlin.Int): ErrorCode? = when (value) {
                0 -> UNKNOWN_ERROR
                1 -> UNKNOWN_MSG_CODE
                2 -> UNKNOWN_MSG_PAYLOAD
                3 -> EXECUTE_ERROR
                4 -> OVER_FILE_NUMBER_LIMIT
                5 -> SYSTEM_BUSY
                1000 -> FC_STATUS_SUCCESS
                1001 -> FC_START_INDEX_OUT_OF_RANGE
                1002 -> FC_INVALID_LIMIT_ZERO
                1003 -> FC_INVALID_MEDIA_TYPE
                1004 -> FC_FILE_NOT_FOUND
                1005 -> FC_NOT_DCIM_FILE
                1006 -> FC_STORAGE_UNAVAILABLE
                1007 -> FC_FILE_STATUS_BUSY
                1008 -> FC_FILE_SYSTEM_ERROR
                1009 -> FC_NOT_FULL_MODE
                1010 -> FC_CAMERA_NOT_RUNNING
                1011 -> FC_CAMERA_STATUS_ERROR
                1012 -> FC_PREVIEW_STREAM_STATUS_ERROR
                1013 -> FC_PREVIEW_CREATE_FAILED
                1014 -> FC_SYSTEM_RESOURCE
                1015 -> FC_CAPTURE_STREAM_ERROR
                1016 -> FC_CAPTURE_TIMEOUT
                1017 -> FC_CAPTURE_ERROR
                1018 -> FC_STORAGE_INSUFFICIENT
                1019 -> FC_CAPTURE_FILE_SAVE_FAILED
                1020 -> FC_RECORD_STREAM_ERROR
                1021 -> FC_SYSTEM_OVERHEAT
                1022 -> FC_CAMERA_HARDWARE_FAILED
                1023 -> FC_CAMERA_RESOURCE_RELEASE_FAILED
                1024 -> FC_OPTION_SET_FAILED
                1025 -> FC_OPTION_NOT_IMPLEMENTED
                1026 -> FC_OPTION_INVALID
                1027 -> FC_OPTION_GET_FAILED
                1028 -> FC_FILE_EXTRA_ERROR
                1029 -> FC_RECORD_TIME_CALC_ERROR
                1030 -> FC_SUB_RECORD_STREAM_ERROR
                1031 -> FC_INVALID_MATERIAL_INDEX
                1032 -> FC_INVALID_FAVORITE_FLAG
                1033 -> FC_INVALID_MATERIAL_URL
                1034 -> FC_TRACKING_STREAM_ERROR
                1035 -> FC_IN_FLIGHT_MODE
                1036 -> FC_CONFIG_FILE_DELETE_FAILED
                else -> null
            }
        }
    }

    /**
     * Mutable counterpart with the constructor's defaults. Setters return this for chaining, and
     * unknown fields added through newBuilder are carried into build.
     */
    public class Builder : Message.Builder<Error, Builder>() {
        @JvmField
        public var code: ErrorCode = ErrorCode.UNKNOWN_ERROR

        @JvmField
        public var message: String = ""

        public fun code(code: ErrorCode): Builder {
            this.code = code
            return this
        }

        public fun message(message: String): Builder {
            this.message = message
            return this
        }

        override fun build(): Error = Error(
            code = code,
            message = message,
            unknownFields = buildUnknownFields()
        )
    }

    public companion object {
        /**
         * One shared adapter for every Error: length-delimited when nested inside another message,
         * identified by the type URL given here and attributed to error.proto.
         */
        @JvmField
        public val ADAPTER: ProtoAdapter<Error> = object : ProtoAdapter<Error>(
            FieldEncoding.LENGTH_DELIMITED, 
            Error::class, 
            "type.googleapis.com/insta360.messages.Error", 
            Syntax.PROTO_3, 
            null, 
            "error.proto"
        ) {
            // Must match what encode writes, byte for byte. Example: code SYSTEM_BUSY and message
            // "busy" take 2 bytes for tag 1 (key plus varint 5) and 6 bytes for tag 2 (key, length
            // 4, four bytes), 8 in all. Code 1000 needs a two-byte varint, so its tag 1 takes 3
            // bytes.
            override fun encodedSize(`value`: Error): Int {
                var size = value.unknownFields.size
                if (value.code != ErrorCode.UNKNOWN_ERROR) size +=
                        ErrorCode.ADAPTER.encodedSizeWithTag(1, value.code)
                if (value.message != "") size += ProtoAdapter.STRING.encodedSizeWithTag(2,
                        value.message)
                return size
            }

            override fun encode(writer: ProtoWriter, `value`: Error) {
                // The forward writer emits tag 1, then tag 2, then the unknown fields verbatim,
                // skipping identity values just as encodedSize does.
                if (value.code != ErrorCode.UNKNOWN_ERROR) ErrorCode.ADAPTER.encodeWithTag(writer, 1,
                        value.code)
                if (value.message != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.message)
                writer.writeBytes(value.unknownFields)
            }

            // The reverse writer fills its buffer back to front, so fields go in the opposite
            // order to give the same byte layout as the forward encode.
            override fun encode(writer: ReverseProtoWriter, `value`: Error) {
                writer.writeBytes(value.unknownFields)
                if (value.message != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.message)
                if (value.code != ErrorCode.UNKNOWN_ERROR)
                        ErrorCode.ADAPTER.encodeWithTag(writer, 1, value.code)
            }

            // Starts from the identity defaults, so omitted fields decode to UNKNOWN_ERROR and "".
            // When a tag repeats, the last occurrence wins because each one overwrites the
            // variable.
            override fun decode(reader: ProtoReader): Error {
                var code: ErrorCode = ErrorCode.UNKNOWN_ERROR
                var message: String = ""
                val unknownFields = reader.forEachTag { tag ->
                    when (tag) {
                        // A code number not in the table, such as 2000, is not lost. It is stored
                        // as a varint unknown field under tag 1 while code stays UNKNOWN_ERROR, so
                        // re-encoding writes the original number back through unknownFields.
                        1 -> try {
                            code = ErrorCode.ADAPTER.decode(reader)
                        } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
                            reader.addUnknownField(tag, FieldEncoding.VARINT,
                                    e.value.toLong())
                        }
                        2 -> message = ProtoAdapter.STRING.decode(reader)
                        else -> reader.readUnknownField(tag)
                    }
                }
                return Error(
                    code = code,
                    message = message,
                    unknownFields = unknownFields
                )
            }

            // Redaction strips only the unknown fields and keeps code and message unchanged.
            override fun redact(`value`: Error): Error = value.copy(
                unknownFields = ByteString.EMPTY
            )
        }

        private const val serialVersionUID: Long = 0L

        /**
         * Runs block on a fresh Builder and builds it; for example, Error.build { code =
         * ErrorCode.SYSTEM_BUSY } leaves message as "".
         */
        public inline fun build(block: Builder.() -> Unit): Error = Builder().apply(block).build()
    }
}
