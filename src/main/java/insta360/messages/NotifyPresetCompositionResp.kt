/*
 * Wraps one optional nested TrackRect as a protobuf message and moves it to and from bytes through
 * the companion ADAPTER. Absence is modelled as null rather than as an identity value: encode and
 * encodedSize skip tag 1 when rect is null, decode leaves it null when the tag never appears, and
 * toString omits it. The nested rectangle's own bytes, hashing and redaction are delegated to
 * TrackRect and its adapter.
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
 * unknownFields keeps unmodelled tags so they are written back out unchanged.
 */
class NotifyPresetCompositionResp(
    rect: TrackRect? = null,
    unknownFields: ByteString = ByteString.EMPTY
) : Message<NotifyPresetCompositionResp, NotifyPresetCompositionResp.Builder>(ADAPTER, unknownFields) {
    @WireField(
        tag = 1,
        adapter = "insta360.messages.TrackRect#ADAPTER",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 0,
    )
    @JvmField
    val rect: TrackRect? = rect

    fun copy(rect: TrackRect? = this.rect, unknownFields: ByteString = this.unknownFields): NotifyPresetCompositionResp =
        NotifyPresetCompositionResp(rect, unknownFields)

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is NotifyPresetCompositionResp) return false
        if (unknownFields != other.unknownFields) return false
        // The rect comparison relies on TrackRect's own equals.
        if (rect != other.rect) return false
        return true
    }

    override fun hashCode(): Int {
        var result = hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            // A null rect adds 0, so the hash of a message without rect is the hash of its unknown
            // bytes times 37.
            result = result * 37 + (rect?.hashCode() ?: 0)
            hashCode = result
        }
        return result
    }

    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.rect = rect
        builder.addUnknownFields(unknownFields)
        return builder
    }

    override fun toString(): String {
        val result = mutableListOf<String>()
        // An absent rect is left out, so an empty message prints as NotifyPresetCompositionResp{}.
        if (rect != null) result += """rect=$rect"""
        return result.joinToString(prefix = "NotifyPresetCompositionResp{", separator = ", ", postfix = "}")
    }

    class Builder : Message.Builder<NotifyPresetCompositionResp, Builder>() {
        @JvmField
        var rect: TrackRect? = null

        override fun build(): NotifyPresetCompositionResp = NotifyPresetCompositionResp(
            rect,
            buildUnknownFields()
        )
    }

    companion object {
        private val serialVersionUID: Long = 0L

        @JvmField
        val ADAPTER: ProtoAdapter<NotifyPresetCompositionResp> = object : ProtoAdapter<NotifyPresetCompositionResp>(
            FieldEncoding.LENGTH_DELIMITED,
            NotifyPresetCompositionResp::class,
            "type.googleapis.com/insta360.messages.NotifyPresetCompositionResp",
            Syntax.PROTO_3,
            null,
            "notifications/notify_preset_composition.proto"
        ) {
            override fun encodedSize(value: NotifyPresetCompositionResp): Int {
                var size = value.unknownFields.size
                // For a message field, encodedSizeWithTag counts the tag, the length prefix and
                // the nested bytes.
                if (value.rect != null) size += TrackRect.ADAPTER.encodedSizeWithTag(1, value.rect)
                return size
            }

            override fun encode(writer: ReverseProtoWriter, value: NotifyPresetCompositionResp) {
                // Unknown bytes go in first because the reverse writer prepends, which places them
                // after tag 1 in the final output.
                writer.writeBytes(value.unknownFields)
                if (value.rect != null) TrackRect.ADAPTER.encodeWithTag(writer, 1, value.rect)
            }

            override fun encode(
                writer: ProtoWriter,
                value: NotifyPresetCompositionResp,
            ) {
                // Forward order is tag 1 first, then the unknown bytes.
                if (value.rect != null) TrackRect.ADAPTER.encodeWithTag(writer, 1, value.rect)
                writer.writeBytes(value.unknownFields)
            }

            override fun decode(reader: ProtoReader): NotifyPresetCompositionResp {
                var rect: TrackRect? = null
                val unknownFields = reader.beginMessage()
                while (true) {
                    val tag = reader.nextTag()
                    if (tag == -1) break
                    when (tag) {
                        // If tag 1 appears more than once, the last decoded rect is the one kept.
                        1 -> rect = TrackRect.ADAPTER.decode(reader)
                        else -> reader.readUnknownField(tag)
                    }
                }
                return NotifyPresetCompositionResp(
                    rect = rect,
                    unknownFields = reader.endMessageAndGetUnknownFields(unknownFields)
                )
            }

            // Redaction runs the nested rect through TrackRect's own redact, keeps null as null
            // and clears the unknown bytes.
            override fun redact(value: NotifyPresetCompositionResp): NotifyPresetCompositionResp = value.copy(
                rect = value.rect?.let(TrackRect.ADAPTER::redact),
                unknownFields = ByteString.EMPTY
            )
        }
    }
}
