/*
 * Holds a proto3 message with an optional nested Rect2d at tag 1 and an unsigned 64-bit value at
 * tag 2, plus a Wire ProtoAdapter that sizes, encodes, decodes and redacts it. Values enter
 * through decode, the constructor or the Builder, and leave through either encode overload. Both
 * encode overloads skip a field that holds its default (null or 0), so encodedSize must test the
 * same conditions to stay in step. Tags the reader does not know are kept as raw bytes in
 * unknownFields and are written back out.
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

class BeginTrackingReq(
    @field:WireField(
        adapter = "insta360.messages.fc.Rect2d#ADAPTER",
        jsonName = "trackingRect",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 0,
        tag = 1
    )
    @JvmField
    val tracking_rect: Rect2d? = null,

    @field:WireField(
        adapter = "com.squareup.wire.ProtoAdapter#UINT64",
        jsonName = "camFrameSofNs",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 1,
        tag = 2
    )
    @JvmField
    val cam_frame_sof_ns: Long = 0L,

    unknownFields: ByteString = ByteString.EMPTY
) : Message<BeginTrackingReq, BeginTrackingReq.Builder>(ADAPTER, unknownFields) {

    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<BeginTrackingReq> =
            object : ProtoAdapter<BeginTrackingReq>(
                FieldEncoding.LENGTH_DELIMITED,
                BeginTrackingReq::class,
                "type.googleapis.com/insta360.messages.fc.BeginTrackingReq",
                Syntax.PROTO_3,
                null,
                "commands/flight_manager.proto"
            ) {

                // Adds the tagged size of each field that encode will actually write to the raw
                // unknown bytes; for example, cam_frame_sof_ns = 1 with no rect and no unknown
                // fields gives 1 tag byte plus 1 varint byte, so 2.
                override fun encodedSize(value: BeginTrackingReq): Int {
                    var size = value.unknownFields.size
                    if (value.tracking_rect != null) {
                        size += Rect2d.ADAPTER.encodedSizeWithTag(1, value.tracking_rect)
                    }
                    if (value.cam_frame_sof_ns != 0L) {
                        size += ProtoAdapter.UINT64.encodedSizeWithTag(2, value.cam_frame_sof_ns)
                    }
                    return size
                }

                // The reverse writer takes fields from last to first.
                override fun encode(writer: ReverseProtoWriter, value: BeginTrackingReq) {
                    // Written first so that, once the output is in order, the unknown bytes follow
                    // tags 1 and 2, just as in the forward encode.
                    writer.writeBytes(value.unknownFields)
                    if (value.cam_frame_sof_ns != 0L) {
                        ProtoAdapter.UINT64.encodeWithTag(writer, 2, value.cam_frame_sof_ns)
                    }
                    if (value.tracking_rect != null) {
                        Rect2d.ADAPTER.encodeWithTag(writer, 1, value.tracking_rect)
                    }
                }

                // A null rect and a zero value emit nothing, so a default message with no unknown
                // fields encodes to zero bytes.
                override fun encode(writer: ProtoWriter, value: BeginTrackingReq) {
                    if (value.tracking_rect != null) {
                        Rect2d.ADAPTER.encodeWithTag(writer, 1, value.tracking_rect)
                    }
                    if (value.cam_frame_sof_ns != 0L) {
                        ProtoAdapter.UINT64.encodeWithTag(writer, 2, value.cam_frame_sof_ns)
                    }
                    writer.writeBytes(value.unknownFields)
                }

                override fun decode(reader: ProtoReader): BeginTrackingReq {
                    // The token from beginMessage must be passed back to
                    // endMessageAndGetUnknownFields; fields missing from the input keep these
                    // proto3 defaults.
                    val token = reader.beginMessage()
                    var tracking_rect: Rect2d? = null
                    var cam_frame_sof_ns = 0L
                    while (true) {
                        val tag = reader.nextTag()
                        // -1 marks the end of this message; if a tag appears twice, the later
                        // value replaces the earlier one.
                        if (tag == -1) break
                        when (tag) {
                            1 -> tracking_rect = Rect2d.ADAPTER.decode(reader)
                            // UINT64 is read into a signed Long, so values of 2^63 or more appear
                            // negative, and the != 0L checks still write them back out.
                            2 -> cam_frame_sof_ns = ProtoAdapter.UINT64.decode(reader)
                            else -> reader.readUnknownField(tag)
                        }
                    }
                    val unknownFields = reader.endMessageAndGetUnknownFields(token)
                    return BeginTrackingReq(tracking_rect, cam_frame_sof_ns, unknownFields)
                }

                // The nested rect goes through Rect2d's own redact and the unknown bytes are
                // dropped, while cam_frame_sof_ns is kept unchanged.
                override fun redact(value: BeginTrackingReq): BeginTrackingReq = value.copy(
                    tracking_rect = value.tracking_rect?.let { Rect2d.ADAPTER.redact(it) },
                    unknownFields = ByteString.EMPTY
                )
            }

        private const val serialVersionUID: Long = 0L
    }

    override fun newBuilder(): Builder = Builder().also {
        it.tracking_rect = tracking_rect
        it.cam_frame_sof_ns = cam_frame_sof_ns
        it.addUnknownFields(unknownFields)
    }

    /**
     * Unknown fields take part in equality, so messages with equal known fields but different
     * unrecognised bytes are not equal.
     */
    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is BeginTrackingReq) return false
        return unknownFields == other.unknownFields &&
               tracking_rect == other.tracking_rect &&
               cam_frame_sof_ns == other.cam_frame_sof_ns
    }

    /**
     * Caches the hash in the inherited hashCode field, with 0 meaning not yet computed, so a hash
     * that really is 0 is recomputed on every call; each field is folded in as result * 37 + its
     * hash, and a null rect counts as 0.
     */
    override fun hashCode(): Int {
        var result = hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + (tracking_rect?.hashCode() ?: 0)
            result = result * 37 + cam_frame_sof_ns.hashCode()
            hashCode = result
        }
        return result
    }

    override fun toString(): String {
        val props = ArrayList<String>()
        // tracking_rect is listed only when set, but cam_frame_sof_ns is always shown, even when
        // it is 0.
        tracking_rect?.let { props.add("tracking_rect=$it") }
        props.add("cam_frame_sof_ns=$cam_frame_sof_ns")
        return props.joinToString(prefix = "BeginTrackingReq{", separator = ", ", postfix = "}")
    }

    fun copy(
        tracking_rect: Rect2d? = this.tracking_rect,
        cam_frame_sof_ns: Long = this.cam_frame_sof_ns,
        unknownFields: ByteString = this.unknownFields
    ): BeginTrackingReq = BeginTrackingReq(tracking_rect, cam_frame_sof_ns, unknownFields)

    class Builder : Message.Builder<BeginTrackingReq, Builder>() {
        @JvmField
        var tracking_rect: Rect2d? = null
        @JvmField
        var cam_frame_sof_ns: Long = 0L

        override fun build(): BeginTrackingReq = BeginTrackingReq(
            tracking_rect = tracking_rect,
            cam_frame_sof_ns = cam_frame_sof_ns,
            unknownFields = buildUnknownFields()
        )
    }
}
