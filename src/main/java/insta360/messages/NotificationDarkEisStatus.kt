/*
 * Wraps one proto3 enum field, a dark EIS status, as a Wire message and converts it to and from
 * protobuf bytes through the companion ADAPTER. Decoding fills a local status and gathers
 * unrecognised tags into unknownFields, which are stored and written back on encode, so bytes this
 * code does not understand survive a round trip. The value DARKEIS_ENABLE_SHOW (0) is the default
 * and is never written to the wire.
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

class NotificationDarkEisStatus(
    @field:WireField(tag = 1, adapter = "insta360.messages.NotificationDarkEisStatus${'$'}DarkEisStatus#ADAPTER", label = WireField.Label.OMIT_IDENTITY, jsonName = "darkeisStatus")
    @JvmField
    val darkeis_status: DarkEisStatus = DarkEisStatus.DARKEIS_ENABLE_SHOW,
    unknownFields: ByteString = ByteString.EMPTY,
) : Message<NotificationDarkEisStatus, NotificationDarkEisStatus.Builder>(ADAPTER, unknownFields) {
    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.darkeis_status = darkeis_status
        // Carrying the unknown fields over lets build() reproduce the retained bytes along with
        // the status.
        builder.addUnknownFields(unknownFields)
        return builder
    }

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is NotificationDarkEisStatus) return false
        // Equality includes the retained unknown bytes, so two messages with the same status but
        // different unknown fields are unequal.
        if (unknownFields != other.unknownFields) return false
        return darkeis_status == other.darkeis_status
    }

    override fun hashCode(): Int {
        // The inherited hashCode field caches the result, with 0 meaning not yet computed; a hash
        // that happens to be 0 is recomputed on every call.
        var result = hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            // The enum's hashCode is its identity hash, so this value can differ between runs and
            // should not be persisted.
            result = result * 37 + darkeis_status.hashCode()
            hashCode = result
        }
        return result
    }

    override fun toString(): String {
        val result = mutableListOf<String>()
        result += """darkeis_status=$darkeis_status"""
        return result.joinToString(prefix = "NotificationDarkEisStatus{", separator = ", ", postfix = "}")
    }

    fun copy(darkeis_status: DarkEisStatus = this.darkeis_status, unknownFields: ByteString = this.unknownFields): NotificationDarkEisStatus = NotificationDarkEisStatus(darkeis_status, unknownFields)

    class Builder : Message.Builder<NotificationDarkEisStatus, Builder>() {
        @JvmField
        var darkeis_status: DarkEisStatus = DarkEisStatus.DARKEIS_ENABLE_SHOW

        fun darkeis_status(darkeis_status: DarkEisStatus): Builder {
            this.darkeis_status = darkeis_status
            return this
        }

        override fun build(): NotificationDarkEisStatus {
            return NotificationDarkEisStatus(darkeis_status, buildUnknownFields())
        }
    }

    enum class DarkEisStatus(
        override val value: Int,
    ) : WireEnum {
        DARKEIS_ENABLE_SHOW(0x0),
        DARKEIS_ENABLE_HIDE(0x1),
        DARKEIS_DISABLE_SHOW(0x2),
        DARKEIS_DISABLE_HIDE(0x3),
        DARKEIS_DARKEIS_NUM(0x4),
        ;

        companion object {
            @JvmField
            val ADAPTER: ProtoAdapter<DarkEisStatus> = object : EnumAdapter<DarkEisStatus>(DarkEisStatus::class, syntax = Syntax.PROTO_3, DARKEIS_ENABLE_SHOW) {
                override fun fromValue(value: Int): DarkEisStatus? = DarkEisStatus.fromValue(value)
            }

            @JvmStatic
            fun fromValue(value: Int): DarkEisStatus? = when (value) {
                0x0 -> DARKEIS_ENABLE_SHOW
                0x1 -> DARKEIS_ENABLE_HIDE
                0x2 -> DARKEIS_DISABLE_SHOW
                0x3 -> DARKEIS_DISABLE_HIDE
                0x4 -> DARKEIS_DARKEIS_NUM
                else -> null
            }
        }
    }

    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<NotificationDarkEisStatus> = object : ProtoAdapter<NotificationDarkEisStatus>(
            FieldEncoding.LENGTH_DELIMITED, 
            NotificationDarkEisStatus::class, 
            "type.googleapis.com/insta360.messages.NotificationDarkEisStatus",
            Syntax.PROTO_3, 
            null, 
            "notifications/darkeis_status.proto"
        ) {
            override fun encodedSize(value: NotificationDarkEisStatus): Int {
                var size = value.unknownFields.size
                // A non-default status costs one tag byte plus one varint byte:
                // DARKEIS_DISABLE_SHOW (2) is written as 0x08 0x02, so the size grows by 2.
                if (value.darkeis_status != DarkEisStatus.DARKEIS_ENABLE_SHOW) size += DarkEisStatus.ADAPTER.encodedSizeWithTag(1, value.darkeis_status)
                return size
            }

            override fun encode(writer: ProtoWriter, value: NotificationDarkEisStatus) {
                if (value.darkeis_status != DarkEisStatus.DARKEIS_ENABLE_SHOW) DarkEisStatus.ADAPTER.encodeWithTag(writer, 1, value.darkeis_status)
                writer.writeBytes(value.unknownFields)
            }

            // The reverse writer fills its buffer from the end, so writing unknown fields first
            // places them after field 1, matching the forward encoder's order.
            override fun encode(writer: ReverseProtoWriter, value: NotificationDarkEisStatus) {
                writer.writeBytes(value.unknownFields)
                if (value.darkeis_status != DarkEisStatus.DARKEIS_ENABLE_SHOW) DarkEisStatus.ADAPTER.encodeWithTag(writer, 1, value.darkeis_status)
            }

            override fun decode(reader: ProtoReader): NotificationDarkEisStatus {
                var darkeis_status: DarkEisStatus = DarkEisStatus.DARKEIS_ENABLE_SHOW
                val unknownFields = reader.forEachTag { tag ->
                    when (tag) {
                        // A recognised status replaces the default; if tag 1 repeats, the last
                        // value read wins.
                        1 -> try {
                            darkeis_status = DarkEisStatus.ADAPTER.decode(reader)
                        } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
                            // An unrecognised enum number is kept as a varint unknown field so
                            // that re-encoding preserves it, while the status stays at its
                            // default.
                            reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
                        }
                        else -> reader.readUnknownField(tag)
                    }
                }
                // forEachTag returns the unknown fields collected through readUnknownField and
                // addUnknownField during the loop.
                return NotificationDarkEisStatus(darkeis_status, unknownFields)
            }

            // Redaction drops only the retained unknown bytes and keeps the status unchanged.
            override fun redact(value: NotificationDarkEisStatus): NotificationDarkEisStatus = value.copy(unknownFields = ByteString.EMPTY)
        }

        private const val serialVersionUID: Long = 0L

        @JvmSynthetic
        inline fun build(body: Builder.() -> Unit): NotificationDarkEisStatus = Builder().apply(body).build()
    }
}
