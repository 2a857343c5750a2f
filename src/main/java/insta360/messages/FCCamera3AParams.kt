/*
 * Holds two camera settings, an autofocus mode and a zoom ratio, as an immutable proto3 message
 * that Wire encodes, decodes and compares. The companion ADAPTER does all the wire work:
 * encodedSize and both encode overloads skip fields still at their defaults, decode rebuilds an
 * instance from tags 1 and 2, and redact drops the unknown fields. Bytes the decoder does not
 * understand travel in unknownFields and are written back out by both encoders, so a decode then
 * encode keeps them. copy, newBuilder and Builder.build all hand the same three values to the
 * constructor.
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
 * Both fields use OMIT_IDENTITY, so AF_MODE_UNKNOWN and 0f are never put on the wire, and an
 * absent tag decodes back to those same values.
 */
class FCCamera3AParams(
    @WireField(
        tag = 1,
        adapter = "insta360.messages.FCCameraAfMode#ADAPTER",
        label = WireField.Label.OMIT_IDENTITY,
        jsonName = "afMode",
        schemaIndex = 0)
    @JvmField
    val af_mode: FCCameraAfMode = FCCameraAfMode.AF_MODE_UNKNOWN,
    @WireField(
        tag = 2,
        adapter = "com.squareup.wire.ProtoAdapter#FLOAT",
        label = WireField.Label.OMIT_IDENTITY,
        jsonName = "currentZoomRatio",
        schemaIndex = 1)
    @JvmField
    val current_zoom_ratio: Float = 0f,
    unknownFields: ByteString = ByteString.EMPTY
) : Message<FCCamera3AParams, FCCamera3AParams.Builder>(ADAPTER, unknownFields) {
    companion object {
        /**
         * The type URL identifies the message when it is packed into an Any, and LENGTH_DELIMITED
         * makes an enclosing message write it as a length-prefixed field.
         */
        @JvmField
        val ADAPTER: ProtoAdapter<FCCamera3AParams> = object : ProtoAdapter<FCCamera3AParams>(
            FieldEncoding.LENGTH_DELIMITED, 
            FCCamera3AParams::class, 
            "type.googleapis.com/insta360.messages.FCCamera3AParams", 
            Syntax.PROTO_3, 
            null, 
            "camera_state_info.proto"
        ) {
            override fun encodedSize(value: FCCamera3AParams): Int {
                // Float.equals tells -0f from 0f, so only positive zero is skipped. Any other
                // zoom, for example 1.5f, adds 5 bytes: one key byte for tag 2 plus four fixed32
                // bytes.
                var size = value.unknownFields.size + (value.current_zoom_ratio.takeIf { !it.equals(0f) }?.let { FLOAT.encodedSizeWithTag(2, it) } ?: 0)
                size += value.af_mode.takeIf { it != FCCameraAfMode.AF_MODE_UNKNOWN }?.let { FCCameraAfMode.ADAPTER.encodedSizeWithTag(1, it) } ?: 0
                return size
            }

            override fun encode(writer: ProtoWriter, value: FCCamera3AParams) {
                value.af_mode.takeIf { it != FCCameraAfMode.AF_MODE_UNKNOWN }?.let { FCCameraAfMode.ADAPTER.encodeWithTag(writer, 1, it) }
                value.current_zoom_ratio.takeIf { !it.equals(0f) }?.let { FLOAT.encodeWithTag(writer, 2, it) }
                writer.writeBytes(value.unknownFields)
            }

            // The reverse writer fills its buffer from the end, so the steps run backwards
            // (unknown fields, tag 2, tag 1) to give the same byte order as the forward encode
            // above.
            override fun encode(writer: ReverseProtoWriter, value: FCCamera3AParams): Unit = with(writer) {
                writeBytes(value.unknownFields)
                value.current_zoom_ratio.takeIf { !it.equals(0f) }?.let { FLOAT.encodeWithTag(this, 2, it) }
                value.af_mode.takeIf { it != FCCameraAfMode.AF_MODE_UNKNOWN }?.let { FCCameraAfMode.ADAPTER.encodeWithTag(this, 1, it) }
            }

            override fun decode(reader: ProtoReader): FCCamera3AParams {
                var af_mode: FCCameraAfMode = FCCameraAfMode.AF_MODE_UNKNOWN
                var current_zoom_ratio: Float = 0f
                val token = reader.beginMessage()
                while (true) {
                    // nextTag returns -1 once the message's bytes are used up. If a tag appears
                    // twice, the later value is the one kept.
                    val tag = reader.nextTag()
                    if (tag == -1) break
                    when (tag) {
                        // an unrecognised enum value is kept as an unknown field
                        1 -> try { af_mode = FCCameraAfMode.ADAPTER.decode(reader) } catch (e: ProtoAdapter.EnumConstantNotFoundException) { reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong()) }
                        2 -> current_zoom_ratio = FLOAT.decode(reader)
                        else -> reader.readUnknownField(tag)
                    }
                }
                // Tags other than 1 and 2, and enum numbers caught above, come back here as bytes
                // for the new instance. When its number was unknown, af_mode keeps its previous
                // value, by default AF_MODE_UNKNOWN.
                val unknownFields = reader.endMessageAndGetUnknownFields(token)
                return FCCamera3AParams(af_mode, current_zoom_ratio, unknownFields)
            }
            override fun redact(value: FCCamera3AParams) = value.copy(unknownFields = ByteString.EMPTY)
        }
        private const val serialVersionUID: Long = 0L
    }

    fun copy(af_mode: FCCameraAfMode = this.af_mode, current_zoom_ratio: Float = this.current_zoom_ratio, unknownFields: ByteString = this.unknownFields): FCCamera3AParams {
        return FCCamera3AParams(af_mode, current_zoom_ratio, unknownFields)
    }

    override fun newBuilder() = Builder().also {
        it.af_mode = af_mode
        it.current_zoom_ratio = current_zoom_ratio
        it.addUnknownFields(unknownFields)
    }

    class Builder : Message.Builder<FCCamera3AParams, Builder>() {
        @JvmField var af_mode: FCCameraAfMode = FCCameraAfMode.AF_MODE_UNKNOWN
        @JvmField var current_zoom_ratio: Float = 0f
        override fun build() = FCCamera3AParams(af_mode, current_zoom_ratio, buildUnknownFields())
    }

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        // Unknown fields are part of the comparison, so two instances with equal settings but
        // different retained bytes are not equal.
        if (other !is FCCamera3AParams || unknownFields != other.unknownFields || af_mode != other.af_mode || current_zoom_ratio != other.current_zoom_ratio) return false
        return true
    }

    override fun hashCode(): Int {
        // The result is cached in the inherited hashCode field, where 0 means not yet computed, so
        // a hash that truly works out to 0 is recomputed on every call. The form is (u * 37 + a) *
        // 37 + z over the unknown fields, af_mode and the zoom.
        return hashCode.takeIf { it != 0 } ?: ((unknownFields.hashCode() * 37 + af_mode.hashCode()) * 37 + current_zoom_ratio.hashCode()).also { hashCode = it }
    }

    override fun toString() = mutableListOf<String>().apply {
        add("af_mode=$af_mode")
        add("current_zoom_ratio=$current_zoom_ratio")
    }.joinToString(", ", "FCCamera3AParams{", "}")
}
