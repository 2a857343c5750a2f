/*
 * Holds a proto3 message that pairs an authorization outcome with the operation it concerns, using
 * the Wire runtime for binary encoding. Bytes enter through ADAPTER.decode and become an immutable
 * instance. newBuilder, Builder and copy produce altered instances, and ADAPTER.encode writes them
 * back out. Fields still at their defaults (SUCCESS and BLE_CONNECT) are left off the wire and
 * restored on decode, so a message with both defaults encodes to nothing but its unknown fields.
 * Unknown tags and unrecognised enum numbers are kept in unknownFields, so a decode followed by an
 * encode does not lose them.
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
 * Both fields are non-null and default to their zero-value constants, which is what OMIT_IDENTITY
 * relies on to skip them when encoding.
 */
public class NotificationAuthorizationResult(
    @field:WireField(
        tag = 1,
        adapter =
            "insta360.messages.NotificationAuthorizationResult${'$'}AuthorizationResult" +
                "#ADAPTER",
        label = WireField.Label.OMIT_IDENTITY,
        jsonName = "authorizationResult",
        schemaIndex = 0,
    )
    public val authorization_result: AuthorizationResult = AuthorizationResult.SUCCESS,
    @field:WireField(
        tag = 2,
        adapter = "insta360.messages.AuthorizationOperationType#ADAPTER",
        label = WireField.Label.OMIT_IDENTITY,
        jsonName = "authorizationOperationType",
        schemaIndex = 1,
    )
    public val authorization_operation_type: AuthorizationOperationType =
        AuthorizationOperationType.BLE_CONNECT,
    unknownFields: ByteString = ByteString.EMPTY,
) : Message<NotificationAuthorizationResult, NotificationAuthorizationResult.Builder>(ADAPTER,
    unknownFields) {
    /**
     * Copies both fields and the retained unknown bytes into a fresh Builder, so calling build
     * without changes yields an instance equal to this one.
     */
    public override fun newBuilder(): Builder {
        val builder = Builder()
        builder.authorization_result = authorization_result
        builder.authorization_operation_type = authorization_operation_type
        builder.addUnknownFields(unknownFields)
        return builder
    }

    /**
     * unknownFields takes part in equality, so two messages with the same known fields still
     * differ if one kept extra unrecognised bytes from decoding.
     */
    public override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is NotificationAuthorizationResult) return false
        if (unknownFields != other.unknownFields) return false
        if (authorization_result != other.authorization_result) return false
        if (authorization_operation_type != other.authorization_operation_type) return false
        return true
    }

    /**
     * The result is cached in the inherited hashCode field, with 0 meaning not yet computed. A
     * hash that really is 0 is therefore recomputed on every call, which is harmless because the
     * instance is immutable.
     */
    public override fun hashCode(): Int {
        var result = hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + authorization_result.hashCode()
            result = result * 37 + authorization_operation_type.hashCode()
            hashCode = result
        }
        return result
    }

    public override fun toString(): String {
        val result = mutableListOf<String>()
        result += """authorization_result=$authorization_result"""
        result += """authorization_operation_type=$authorization_operation_type"""
        return result.joinToString(prefix = "NotificationAuthorizationResult{", separator = ", ",
            postfix = "}")
    }

    /**
     * Any argument left out keeps this instance's value, including unknownFields. To drop
     * unrecognised data, pass ByteString.EMPTY, which is what redact does.
     */
    public fun copy(
        authorization_result: AuthorizationResult = this.authorization_result,
        authorization_operation_type: AuthorizationOperationType =
            this.authorization_operation_type,
        unknownFields: ByteString = this.unknownFields,
    ): NotificationAuthorizationResult = NotificationAuthorizationResult(authorization_result,
        authorization_operation_type, unknownFields)

    /**
     * Each constant carries its wire number. SUCCESS(0) is the proto3 default and is never written
     * out by the message adapter.
     */
    public enum class AuthorizationResult(
        public override val `value`: Int,
    ) : WireEnum {
        SUCCESS(0),
        REJECT(1),
        TIMEOUT(2),
        SYSTEM_BUSY(3),
        PENDING(4),
        ;

        public companion object {
            /**
             * Uses SUCCESS as the identity value for PROTO_3, and resolves numbers through
             * fromValue below.
             */
            @JvmField
            public val ADAPTER: ProtoAdapter<AuthorizationResult> = object :
                EnumAdapter<AuthorizationResult>(
                AuthorizationResult::class,
                Syntax.PROTO_3,
                SUCCESS
            ) {
                override fun fromValue(`value`: Int): AuthorizationResult? =
                    AuthorizationResult.fromValue(value)
            }

            @JvmStatic
            public fun fromValue(`value`: Int): AuthorizationResult? = when (value) {
                0 -> SUCCESS
                1 -> REJECT
                2 -> TIMEOUT
                3 -> SYSTEM_BUSY
                4 -> PENDING
                else -> null
            }
        }
    }

    /**
     * Mutable and not thread-safe. Its fields start at the same defaults as the message
     * constructor, so an untouched Builder builds the all-default message.
     */
    public class Builder : Message.Builder<NotificationAuthorizationResult, Builder>() {
        @JvmField
        public var authorization_result: AuthorizationResult = AuthorizationResult.SUCCESS

        @JvmField
        public var authorization_operation_type: AuthorizationOperationType =
            AuthorizationOperationType.BLE_CONNECT

        public fun authorization_result(authorization_result: AuthorizationResult): Builder = apply {
            this.authorization_result = authorization_result
        }

        public fun authorization_operation_type(authorization_operation_type:
                AuthorizationOperationType): Builder = apply {
            this.authorization_operation_type = authorization_operation_type
        }

        /**
         * Attaches whatever unknown fields were added through addUnknownFields, such as those
         * copied in by newBuilder.
         */
        public override fun build(): NotificationAuthorizationResult =
            NotificationAuthorizationResult(
            authorization_result = authorization_result,
            authorization_operation_type = authorization_operation_type,
            unknownFields = buildUnknownFields(),
        )
    }

    public companion object {
        /**
         * Encodes the message as a length-delimited field when it is nested. The type URL and the
         * proto path identify it in Any payloads and reflection.
         */
        @JvmField
        public val ADAPTER: ProtoAdapter<NotificationAuthorizationResult> = object : ProtoAdapter<NotificationAuthorizationResult>(
            FieldEncoding.LENGTH_DELIMITED,
            NotificationAuthorizationResult::class,
            "type.googleapis.com/insta360.messages.NotificationAuthorizationResult",
            Syntax.PROTO_3,
            null,
            "notifications/authorization_result.proto"
        ) {
            // Must skip the same defaults that encode skips, or the size would not match the bytes
            // written. For example, REJECT with BLE_CONNECT gives the unknown bytes plus 2 (one
            // key byte for tag 1 and one varint byte for the value 1).
            public override fun encodedSize(`value`: NotificationAuthorizationResult): Int {
                var size = value.unknownFields.size
                if (value.authorization_result != AuthorizationResult.SUCCESS) size +=
                        AuthorizationResult.ADAPTER.encodedSizeWithTag(1, value.authorization_result)
                if (value.authorization_operation_type != AuthorizationOperationType.BLE_CONNECT) size +=
                        AuthorizationOperationType.ADAPTER.encodedSizeWithTag(2,
                        value.authorization_operation_type)
                return size
            }

            // Forward writer: tag 1, then tag 2, then the retained unknown bytes.
            public override fun encode(writer: ProtoWriter, `value`: NotificationAuthorizationResult) {
                if (value.authorization_result != AuthorizationResult.SUCCESS)
                        AuthorizationResult.ADAPTER.encodeWithTag(writer, 1,
                        value.authorization_result)
                if (value.authorization_operation_type != AuthorizationOperationType.BLE_CONNECT)
                        AuthorizationOperationType.ADAPTER.encodeWithTag(writer, 2,
                        value.authorization_operation_type)
                writer.writeBytes(value.unknownFields)
            }

            // ReverseProtoWriter fills its buffer from the end, so the steps run backwards
            // (unknown bytes, then tag 2, then tag 1). This gives the same byte order as the
            // forward encode.
            public override fun encode(writer: ReverseProtoWriter,
                    `value`: NotificationAuthorizationResult) {
                writer.writeBytes(value.unknownFields)
                if (value.authorization_operation_type != AuthorizationOperationType.BLE_CONNECT)
                        AuthorizationOperationType.ADAPTER.encodeWithTag(writer, 2,
                        value.authorization_operation_type)
                if (value.authorization_result != AuthorizationResult.SUCCESS)
                        AuthorizationResult.ADAPTER.encodeWithTag(writer, 1,
                        value.authorization_result)
            }

            // Locals start at the defaults because a proto3 encoder omits default values, so an
            // absent tag means SUCCESS or BLE_CONNECT.
            public override fun decode(reader: ProtoReader): NotificationAuthorizationResult {
                var authorization_result: AuthorizationResult = AuthorizationResult.SUCCESS
                var authorization_operation_type: AuthorizationOperationType =
                        AuthorizationOperationType.BLE_CONNECT
                val unknownFields = reader.forEachTag { tag ->
                    when (tag) {
                        // If a tag repeats, the last value read wins.
                        1 -> try {
                            authorization_result = AuthorizationResult.ADAPTER.decode(reader)
                        } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
                            // An unrecognised number, such as 9 on tag 1, leaves the field at
                            // SUCCESS. The raw 9 is stored as a varint unknown field so that
                            // re-encoding writes it back unchanged.
                            reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
                        }
                        2 -> try {
                            authorization_operation_type =
                                    AuthorizationOperationType.ADAPTER.decode(reader)
                        } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
                            reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
                        }
                        else -> reader.readUnknownField(tag)
                    }
                }
                return NotificationAuthorizationResult(
                    authorization_result = authorization_result,
                    authorization_operation_type = authorization_operation_type,
                    unknownFields = unknownFields
                )
            }

            // Neither field is marked redacted, so only the unknown bytes are cleared.
            public override
                    fun redact(`value`: NotificationAuthorizationResult): NotificationAuthorizationResult = value.copy(
                unknownFields = ByteString.EMPTY
            )
        }

        /**
         * A fixed value, so serialized forms stay compatible as long as this value does not
         * change.
         */
        private const val serialVersionUID: Long = 0L

        /**
         * Builder DSL: the body sets the Builder's fields, and build runs once the body returns.
         */
        public inline fun build(body: Builder.() -> Unit): NotificationAuthorizationResult =
            Builder().apply(body).build()
    }
}
