/*
 * Holds a boolean, a float and an unsigned 32-bit count as an immutable proto3 Wire message,
 * converted to and from protobuf bytes by the companion ADAPTER. The encodedSize and encode paths
 * skip every field still at its default, so a default instance encodes to its unknown bytes alone.
 * Decode rebuilds an instance by starting from those same defaults. Tags the adapter does not
 * recognize are kept as raw bytes in unknownFields and written back after the known fields. The
 * message has no setters, so newBuilder, Builder.build and copy are the ways to get changed
 * instances.
 */
package insta360.cloud.message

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
 * Each annotation records the field's wire tag, scalar adapter and schema position; OMIT_IDENTITY
 * marks proto3 fields left off the wire while they hold their default.
 */
class ColorPlus3FilterInfo(
    @field:WireField(
        adapter = "com.squareup.wire.ProtoAdapter#BOOL",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 0,
        tag = 1
    )
    @JvmField
    val isPanorama: Boolean = false,
    @field:WireField(
        adapter = "com.squareup.wire.ProtoAdapter#FLOAT",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 1,
        tag = 2
    )
    @JvmField
    val intensity: Float = 0f,
    @field:WireField(
        adapter = "com.squareup.wire.ProtoAdapter#UINT32",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 2,
        tag = 3
    )
    @JvmField
    val frameInterval: Int = 0,
    unknownFields: ByteString = ByteString.EMPTY
) : Message<ColorPlus3FilterInfo, ColorPlus3FilterInfo.Builder>(ADAPTER, unknownFields) {
    /**
     * Copies every declared field and the retained unknown bytes into a fresh Builder, so build()
     * on an untouched builder gives an instance equal to this one.
     */
    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.isPanorama = isPanorama
        builder.intensity = intensity
        builder.frameInterval = frameInterval
        return builder.apply { addUnknownFields(unknownFields) }
    }

    /**
     * Compares unknown bytes and all three fields; intensity uses Float ==, so 0f and -0f count as
     * equal, while two distinct instances holding NaN do not.
     */
    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is ColorPlus3FilterInfo) return false
        return (unknownFields == other.unknownFields
                && isPanorama == other.isPanorama
                && intensity == other.intensity
                && frameInterval == other.frameInterval
                )
    }

    /**
     * The hash is cached in the base class's hashCode slot, with 0 meaning not yet computed, so a
     * combination that comes out as 0 is recomputed on every call; each step multiplies the
     * running value by 37 before adding the next field's hash.
     */
    override fun hashCode(): Int {
        var result = super.hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            result = (result * 37 + isPanorama.hashCode())
            result = (result * 37 + intensity.hashCode())
            result = (result * 37 + frameInterval.hashCode())
            super.hashCode = result
        }
        return result
    }

    /**
     * Lists all three fields in declaration order, defaults included; unknown bytes are not shown.
     */
    override fun toString(): String {
        val result = ArrayList<String>()
        result.add("isPanorama=$isPanorama")
        result.add("intensity=$intensity")
        result.add("frameInterval=$frameInterval")
        return result.joinToString(", ", "ColorPlus3FilterInfo{", "}")
    }

    /**
     * Any argument left out keeps this instance's value; redact relies on this to replace only
     * unknownFields.
     */
    fun copy(
        isPanorama: Boolean = this.isPanorama,
        intensity: Float = this.intensity,
        frameInterval: Int = this.frameInterval,
        unknownFields: ByteString = this.unknownFields
    ): ColorPlus3FilterInfo = ColorPlus3FilterInfo(isPanorama, intensity, frameInterval, unknownFields)

    /**
     * Its fields start at the same proto3 defaults as the constructor, and build() attaches
     * whatever unknown bytes were added through the base Builder.
     */
    class Builder : Message.Builder<ColorPlus3FilterInfo, Builder>() {
        @JvmField
        var isPanorama: Boolean = false

        @JvmField
        var intensity: Float = 0f

        @JvmField
        var frameInterval: Int = 0
        override fun build(): ColorPlus3FilterInfo {
            return ColorPlus3FilterInfo(
                isPanorama,
                intensity,
                frameInterval,
                buildUnknownFields()
            )
        }
    }

    companion object {
        /**
         * Fixed version number for Java serialization of the message.
         */
        private const val serialVersionUID: Long = 0L

        /**
         * LENGTH_DELIMITED is the framing used when this message is embedded in another; the type
         * URL, PROTO_3 syntax and file name identify its schema.
         */
        @JvmField
        val ADAPTER: ProtoAdapter<ColorPlus3FilterInfo> =
            object : ProtoAdapter<ColorPlus3FilterInfo>(
                FieldEncoding.LENGTH_DELIMITED,
                ColorPlus3FilterInfo::class,
                "type.googleapis.com/insta360.cloud.message.ColorPlus3FilterInfo",
                Syntax.PROTO_3,
                null,
                "ins_cloud_export_filter.proto"
            ) {
                // Must apply exactly the same skip tests as encode, because the returned size
                // becomes the length prefix when this message is nested; intensity.equals(0f)
                // follows Float.equals rather than ==, so -0f is counted and written while 0f is
                // not.
                override fun encodedSize(value: ColorPlus3FilterInfo): Int {
                    var size = value.unknownFields.size
                    if (value.isPanorama) size += ProtoAdapter.BOOL.encodedSizeWithTag(1, value.isPanorama)
                    if (!value.intensity.equals(0f)) size += ProtoAdapter.FLOAT.encodedSizeWithTag(2, value.intensity)
                    if (value.frameInterval != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(3, value.frameInterval)
                    return size
                }

                // Writes tags in ascending order 1, 2, 3, then the unknown bytes unchanged.
                override fun encode(writer: ProtoWriter, value: ColorPlus3FilterInfo) {
                    if (value.isPanorama) ProtoAdapter.BOOL.encodeWithTag(writer, 1, value.isPanorama)
                    if (!value.intensity.equals(0f)) ProtoAdapter.FLOAT.encodeWithTag(writer, 2, value.intensity)
                    if (value.frameInterval != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 3, value.frameInterval)
                    writer.writeBytes(value.unknownFields)
                }

                // ReverseProtoWriter prepends each write, so the steps run back to front: unknown
                // bytes first, then tags 3, 2, 1. This yields the same byte order as the forward
                // overload.
                override fun encode(writer: ReverseProtoWriter, value: ColorPlus3FilterInfo) {
                    writer.writeBytes(value.unknownFields)
                    if (value.frameInterval != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 3, value.frameInterval)
                    if (!value.intensity.equals(0f)) ProtoAdapter.FLOAT.encodeWithTag(writer, 2, value.intensity)
                    if (value.isPanorama) ProtoAdapter.BOOL.encodeWithTag(writer, 1, value.isPanorama)
                }

                // A tag that never arrives keeps its default, and a tag seen twice keeps the later
                // value; nextTag returns -1 at the end of the message, and
                // endMessageAndGetUnknownFields returns the bytes collected by readUnknownField.
                override fun decode(reader: ProtoReader): ColorPlus3FilterInfo {
                    var isPanorama = false
                    var intensity = 0f
                    var frameInterval = 0
                    val token = reader.beginMessage()
                    while (true) {
                        val tag = reader.nextTag()
                        if (tag == -1) break
                        when (tag) {
                            1 -> isPanorama = ProtoAdapter.BOOL.decode(reader)
                            2 -> intensity = ProtoAdapter.FLOAT.decode(reader)
                            3 -> frameInterval = ProtoAdapter.UINT32.decode(reader)
                            else -> reader.readUnknownField(tag)
                        }
                    }
                    return ColorPlus3FilterInfo(
                        isPanorama,
                        intensity,
                        frameInterval,
                        reader.endMessageAndGetUnknownFields(token)
                    )
                }

                // Keeps all three declared fields and drops only the unknown bytes.
                override fun redact(value: ColorPlus3FilterInfo): ColorPlus3FilterInfo {
                    return value.copy(unknownFields = ByteString.EMPTY)
                }
            }
    }
}
