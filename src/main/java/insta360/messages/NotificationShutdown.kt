/*
 * Holds a proto3 shutdown notification, made of an error code and a free-text message, and turns
 * it into protobuf bytes and back through the Wire runtime. The companion ADAPTER does all the
 * byte work. encodedSize and both encode methods skip any field that equals its default, and
 * decode rebuilds an instance while keeping tags it does not recognise in unknownFields. Instances
 * never change after construction, so edits go through newBuilder or copy, and Builder.build
 * gathers the unknown bytes it has buffered. The nested ErrorCode enum has its own adapter, which
 * maps wire integers to constants and returns null for integers it does not list.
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
import com.squareup.wire.internal.sanitize
import okio.ByteString

/**
 * The default arguments are the proto3 defaults, so an instance built with no arguments encodes to
 * zero bytes.
 */
class NotificationShutdown(
    error_code: ErrorCode = ErrorCode.BATTERT_RUNOUT,
    message: String = "",
    unknownFields: ByteString = ByteString.EMPTY,
) : Message<NotificationShutdown, NotificationShutdown.Builder>(ADAPTER, unknownFields) {
    /**
     * OMIT_IDENTITY leaves the field off the wire when it equals BATTERT_RUNOUT, the enum's zero
     * value. The adapter's checks against that same constant depend on this pairing.
     */
    @WireField(
        tag = 1,
        adapter = "insta360.messages.NotificationShutdown${'$'}ErrorCode#ADAPTER",
        jsonName = "errorCode",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 0,
    )
    @JvmField
    val error_code: ErrorCode = error_code

    /**
     * The same omission rule as error_code applies, with the empty string as the identity value.
     */
    @WireField(
        tag = 2,
        adapter = "com.squareup.wire.ProtoAdapter#STRING",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 1,
    )
    @JvmField
    val message: String = message

    /**
     * Carries over the fields and the unknown bytes, so building without changes gives a message
     * equal to this one.
     */
    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.error_code = error_code
        builder.message = message
        builder.addUnknownFields(unknownFields)
        return builder
    }

    /**
     * Unknown fields count toward equality. Two messages with the same known fields but different
     * unrecognised bytes are not equal.
     */
    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is NotificationShutdown) return false
        if (unknownFields != other.unknownFields) return false
        if (error_code != other.error_code) return false
        if (message != other.message) return false
        return true
    }

    /**
     * The result is cached in the inherited hashCode field, where 0 means not yet computed. A hash
     * that truly comes out as 0 is therefore recomputed on every call.
     */
    override fun hashCode(): Int {
        var result = hashCode
        if (result != 0) return result
        result = unknownFields.hashCode()
        result = result * 37 + error_code.hashCode()
        result = result * 37 + message.hashCode()
        hashCode = result
        return result
    }

    /**
     * Example: TEMPERATURE_OVERLIMIT with message "hot" prints
     * NotificationShutdown{error_code=TEMPERATURE_OVERLIMIT, message=hot}. Unknown fields are not
     * shown, and the message is passed through sanitize.
     */
    override fun toString(): String {
        val result = mutableListOf<String>()
        result += """error_code=$error_code"""
        result += """message=${sanitize(message)}"""
        return result.joinToString(prefix = "NotificationShutdown{", separator = ", ", postfix = "}")
    }

    fun copy(
        error_code: ErrorCode = this.error_code,
        message: String = this.message,
        unknownFields: ByteString = this.unknownFields,
    ): NotificationShutdown = NotificationShutdown(error_code, message, unknownFields)

    class Builder : Message.Builder<NotificationShutdown, Builder>() {
        @JvmField
        var error_code: ErrorCode = ErrorCode.BATTERT_RUNOUT

        @JvmField
        var message: String = ""

        fun error_code(error_code: ErrorCode) = apply { this.error_code = error_code }

        fun message(message: String) = apply { this.message = message }

        override fun build() = NotificationShutdown(
            error_code = error_code,
            message = message,
            unknownFields = buildUnknownFields(),
        )
    }

    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<NotificationShutdown> = object : ProtoAdapter<NotificationShutdown>(
            FieldEncoding.LENGTH_DELIMITED,
            NotificationShutdown::class,
            "type.googleapis.com/insta360.messages.NotificationShutdown",
            Syntax.PROTO_3,
            null,
            "notifications/shutdown.proto"
        ) {
            @kotlin.Suppress("DEPRECATION")
            override fun encodedSize(`value`: NotificationShutdown): Int {
                var size = value.unknownFields.size
                if (value.error_code != ErrorCode.BATTERT_RUNOUT) size +=
                    ErrorCode.ADAPTER.encodedSizeWithTag(1, value.error_code)
                if (value.message != "") size += ProtoAdapter.STRING.encodedSizeWithTag(2, value.message)
                return size
            }

            @kotlin.Suppress("DEPRECATION")
            override fun encode(writer: ProtoWriter, `value`: NotificationShutdown) {
                if (value.error_code != ErrorCode.BATTERT_RUNOUT) ErrorCode.ADAPTER.encodeWithTag(writer, 1,
                        value.error_code)
                if (value.message != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.message)
                writer.writeBytes(value.unknownFields)
            }

            @kotlin.Suppress("DEPRECATION")
            override fun encode(writer: ReverseProtoWriter, `value`: NotificationShutdown) {
                writer.writeBytes(value.unknownFields)
                if (value.message != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.message)
                if (value.error_code != ErrorCode.BATTERT_RUNOUT) ErrorCode.ADAPTER.encodeWithTag(writer, 1,
                        value.error_code)
            }

            @kotlin.Suppress("DEPRECATION")
            override fun decode(reader: ProtoReader): NotificationShutdown {
                var error_code: ErrorCode = ErrorCode.BATTERT_RUNOUT
                var message: String = ""
                // forEachTag reads to the end of the message and returns, as one ByteString, every
                // field sent to readUnknownField or addUnknownField. If a tag repeats, the later
                // value overwrites the earlier one, so the last value wins.
                val unknownFields = reader.forEachTag { tag ->
                    when (tag) {
                        // An integer with no ErrorCode constant leaves error_code at its default.
                        // It is stored as an unknown varint under tag 1, so re-encoding keeps the
                        // sender's value.
                        1 -> try {
                            error_code = ErrorCode.ADAPTER.decode(reader)
                        } catch (e: EnumConstantNotFoundException) {
                            reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
                        }
                        2 -> message = ProtoAdapter.STRING.decode(reader)
                        else -> reader.readUnknownField(tag)
                    }
                }
                return NotificationShutdown(
                    error_code = error_code,
                    message = message,
                    unknownFields = unknownFields
                )
            }

            @kotlin.Suppress("DEPRECATION")
            override fun redact(`value`: NotificationShutdown): NotificationShutdown = value.copy(
                unknownFields = ByteString.EMPTY
            )
        }

        private const val serialVersionUID: Long = 0L

        /**
         * A Kotlin shortcut that configures a fresh Builder inside the lambda and then builds it.
         */
        inline fun build(block: (NotificationShutdown.Builder) -> Unit): NotificationShutdown =
            Builder().apply(block).build()
    }

    enum class ErrorCode(
        override val `value`: Int,
    ) : WireEnum {
        BATTERT_RUNOUT(0),
        TEMPERATURE_OVERLIMIT(1),
        SHUTDOWN_CAUSE_QC_DONE(2),
        ;

        companion object {
            @JvmField
            val ADAPTER: ProtoAdapter<ErrorCode> = object : EnumAdapter<ErrorCode>(
                ErrorCode::class, Syntax.PROTO_3, BATTERT_RUNOUT
            ) {
                override fun fromValue(`value`: Int): ErrorCode? = ErrorCode.fromValue(value)
            }

            @JvmStatic
            fun fromValue(`value`: Int): ErrorCode? = when (value) {
                0 -> BATTERT_RUNOUT
                1 -> TEMPERATURE_OVERLIMIT
                2 -> SHUTDOWN_CAUSE_QC_DONE
                else -> null
            }
        }
    }
}
