/*
 * Holds one SupportTakephoto status and turns it into protobuf bytes and back with the Wire
 * runtime. The companion ADAPTER writes the status only when it differs from Nosupport. During
 * decode it keeps every unrecognised tag, and every unlisted status integer, in unknownFields so
 * that they survive a round trip. Instances never change after construction: newBuilder, copy and
 * the inline build helper all produce new objects, and Builder.build attaches the unknown bytes
 * collected on the builder. The nested enum's adapter converts integers through fromValue.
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
 * With the default status there is no known field to write, so the encoding holds only the unknown
 * bytes, which is often zero bytes.
 */
class NotificationSupportTakePhotoInREC(
    status: SupportTakephoto = SupportTakephoto.Nosupport,
    unknownFields: ByteString = ByteString.EMPTY,
) : Message<NotificationSupportTakePhotoInREC, NotificationSupportTakePhotoInREC.Builder>(ADAPTER, unknownFields) {
    /**
     * OMIT_IDENTITY drops the field when status is Nosupport (value 0). The adapter checks the
     * same constant, so the two must agree for values to round-trip.
     */
    @WireField(
        tag = 1,
        adapter = "insta360.messages.NotificationSupportTakePhotoInREC${'$'}SupportTakephoto#ADAPTER",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 0,
    )
    @JvmField
    val status: SupportTakephoto = status

    /**
     * Copies the status and the unknown bytes, so an unchanged builder rebuilds an equal message.
     */
    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.status = status
        builder.addUnknownFields(unknownFields)
        return builder
    }

    /**
     * Equality compares unknownFields as well as status.
     */
    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is NotificationSupportTakePhotoInREC) return false
        if (unknownFields != other.unknownFields) return false
        if (status != other.status) return false
        return true
    }

    /**
     * The result is cached in the inherited hashCode field, with 0 meaning not yet computed.
     */
    override fun hashCode(): Int {
        var result = hashCode
        if (result != 0) return result
        result = unknownFields.hashCode()
        result = result * 37 + status.hashCode()
        hashCode = result
        return result
    }

    /**
     * Example: status Support prints NotificationSupportTakePhotoInREC{status=Support}. Unknown
     * fields are not printed.
     */
    override fun toString(): String {
        val result = mutableListOf<String>()
        result += """status=$status"""
        return result.joinToString(prefix = "NotificationSupportTakePhotoInREC{", separator = ", ", postfix = "}")
    }

    /**
     * Keeps the unknown bytes unless told otherwise. redact calls this with an empty ByteString.
     */
    fun copy(status: SupportTakephoto = this.status,
            unknownFields: ByteString = this.unknownFields): NotificationSupportTakePhotoInREC =
            NotificationSupportTakePhotoInREC(status, unknownFields)

    class Builder : Message.Builder<NotificationSupportTakePhotoInREC, Builder>() {
        @JvmField
        var status: SupportTakephoto = SupportTakephoto.Nosupport

        fun status(status: SupportTakephoto) = apply { this.status = status }

        override fun build() = NotificationSupportTakePhotoInREC(
            status = status,
            unknownFields = buildUnknownFields(),
        )
    }

    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<NotificationSupportTakePhotoInREC> = object : ProtoAdapter<NotificationSupportTakePhotoInREC>(
            FieldEncoding.LENGTH_DELIMITED,
            NotificationSupportTakePhotoInREC::class,
            "type.googleapis.com/insta360.messages.NotificationSupportTakePhotoInREC",
            Syntax.PROTO_3,
            null,
            "notifications/support_take_photo_on_rec.proto"
        ) {
            @kotlin.Suppress("DEPRECATION")
            override fun encodedSize(`value`: NotificationSupportTakePhotoInREC): Int {
                var size = value.unknownFields.size
                if (value.status != SupportTakephoto.Nosupport) size +=
                    SupportTakephoto.ADAPTER.encodedSizeWithTag(1, value.status)
                return size
            }

            @kotlin.Suppress("DEPRECATION")
            override fun encode(writer: ProtoWriter, `value`: NotificationSupportTakePhotoInREC) {
                if (value.status != SupportTakephoto.Nosupport) SupportTakephoto.ADAPTER.encodeWithTag(writer, 1, value.status)
                writer.writeBytes(value.unknownFields)
            }

            @kotlin.Suppress("DEPRECATION")
            override fun encode(writer: ReverseProtoWriter, `value`: NotificationSupportTakePhotoInREC) {
                writer.writeBytes(value.unknownFields)
                if (value.status != SupportTakephoto.Nosupport) SupportTakephoto.ADAPTER.encodeWithTag(writer, 1, value.status)
            }

            @kotlin.Suppress("DEPRECATION")
            override fun decode(reader: ProtoReader): NotificationSupportTakePhotoInREC {
                var status: SupportTakephoto = SupportTakephoto.Nosupport
                val unknownFields = reader.forEachTag { tag ->
                    when (tag) {
                        // A value outside 0 and 1, such as 5, makes the enum adapter throw. status
                        // then stays Nosupport, and 5 is kept as an unknown varint under tag 1 so
                        // that it survives re-encoding.
                        1 -> try {
                            status = SupportTakephoto.ADAPTER.decode(reader)
                        } catch (e: EnumConstantNotFoundException) {
                            reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
                        }
                        else -> reader.readUnknownField(tag)
                    }
                }
                return NotificationSupportTakePhotoInREC(
                    status = status,
                    unknownFields = unknownFields
                )
            }

            @kotlin.Suppress("DEPRECATION")
            override fun redact(`value`: NotificationSupportTakePhotoInREC): NotificationSupportTakePhotoInREC = value.copy(
                unknownFields = ByteString.EMPTY
            )
        }

        private const val serialVersionUID: Long = 0L

        /**
         * A Kotlin shortcut that applies the lambda to a new Builder and returns the built
         * message.
         */
        inline fun build(block: (NotificationSupportTakePhotoInREC.Builder) -> Unit): NotificationSupportTakePhotoInREC =
            Builder().apply(block).build()
    }

    enum class SupportTakephoto(
        override val `value`: Int,
    ) : WireEnum {
        Nosupport(0),
        Support(1),
        ;

        companion object {
            @JvmField
            val ADAPTER: ProtoAdapter<SupportTakephoto> = object : EnumAdapter<SupportTakephoto>(
                SupportTakephoto::class, Syntax.PROTO_3, Nosupport
            ) {
                override fun fromValue(`value`: Int): SupportTakephoto? = SupportTakephoto.fromValue(value)
            }

            @JvmStatic
            fun fromValue(`value`: Int): SupportTakephoto? = when (value) {
                0 -> Nosupport
                1 -> Support
                else -> null
            }
        }
    }
}
