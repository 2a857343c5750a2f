/*
 * Holds three float settings for a 2D transform filter as an immutable proto3 message and converts
 * it to and from protobuf bytes through the Wire runtime. Reading goes through ADAPTER.decode,
 * which collects fields by tag and keeps any unrecognized tags in unknownFields so they are
 * written back unchanged. Writing goes through the two encode overloads, with encodedSize giving
 * the byte count. Builder and copy always produce new instances instead of changing one, and
 * hashCode caches its result in the Message base class.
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
 * Tags 1 to 3 are fixed by these annotations. OMIT_IDENTITY means a value of exactly 0.0f is never
 * written, so a field set to zero and a field never set decode the same way.
 */
public class Transform2DFilterInfo(
    @field:WireField(
        tag = 1,
        adapter = "com.squareup.wire.ProtoAdapter#FLOAT",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 0,
    )
    @JvmField
    public val contentAspect: Float = 0.0f,
    @field:WireField(
        tag = 2,
        adapter = "com.squareup.wire.ProtoAdapter#FLOAT",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 1,
    )
    @JvmField
    public val rollDegree: Float = 0.0f,
    @field:WireField(
        tag = 3,
        adapter = "com.squareup.wire.ProtoAdapter#FLOAT",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 2,
    )
    @JvmField
    public val scaleRate: Float = 0.0f,
    unknownFields: ByteString = ByteString.EMPTY,
) : Message<Transform2DFilterInfo, Transform2DFilterInfo.Builder>(ADAPTER, unknownFields) {
    /**
     * Copies the values and the unknown bytes into a fresh Builder, so edits to the builder leave
     * this message untouched until build() creates a new one.
     */
    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.contentAspect = contentAspect
        builder.rollDegree = rollDegree
        builder.scaleRate = scaleRate
        builder.addUnknownFields(unknownFields)
        return builder
    }

    /**
     * The floats are compared with IEEE rules because they are statically typed Float. A message
     * holding NaN is therefore unequal to every other instance, even one with identical bits; only
     * the identity check returns true for it.
     */
    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is Transform2DFilterInfo) return false
        if (unknownFields != other.unknownFields) return false
        if (contentAspect != other.contentAspect) return false
        if (rollDegree != other.rollDegree) return false
        if (scaleRate != other.scaleRate) return false
        return true
    }

    /**
     * A cached value of 0 means the hash has not been computed yet. If the combined hash itself
     * comes out as 0, it is recomputed on every call.
     */
    override fun hashCode(): Int {
        var result = super.hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + contentAspect.hashCode()
            result = result * 37 + rollDegree.hashCode()
            result = result * 37 + scaleRate.hashCode()
            super.hashCode = result
        }
        return result
    }

    /**
     * The ?.let runs on a non-null Float, so every field is listed even at its default, e.g.
     * "Transform2DFilterInfo{contentAspect=0.0, rollDegree=0.0, scaleRate=0.0}".
     */
    override fun toString(): String {
        val result = mutableListOf<String>()
        this.contentAspect?.let { result += """contentAspect=$contentAspect""" }
        this.rollDegree?.let { result += """rollDegree=$rollDegree""" }
        this.scaleRate?.let { result += """scaleRate=$scaleRate""" }
        return result.joinToString(prefix = "Transform2DFilterInfo{", separator = ", ", postfix = "}")
    }

    public fun copy(
        contentAspect: Float = this.contentAspect,
        rollDegree: Float = this.rollDegree,
        scaleRate: Float = this.scaleRate,
        unknownFields: ByteString = this.unknownFields,
    ): Transform2DFilterInfo = Transform2DFilterInfo(contentAspect, rollDegree, scaleRate, unknownFields)

    /**
     * The fields start at 0.0f to match the message defaults. build() attaches whatever unknown
     * bytes were added through addUnknownFields.
     */
    public class Builder : Message.Builder<Transform2DFilterInfo, Builder>() {
        @JvmField
        public var contentAspect: Float = 0.0f

        @JvmField
        public var rollDegree: Float = 0.0f

        @JvmField
        public var scaleRate: Float = 0.0f

        override fun build(): Transform2DFilterInfo = Transform2DFilterInfo(
            contentAspect = contentAspect,
            rollDegree = rollDegree,
            scaleRate = scaleRate,
            unknownFields = buildUnknownFields()
        )
    }

    public companion object {
        @JvmField
        public val ADAPTER: ProtoAdapter<Transform2DFilterInfo> = object : ProtoAdapter<Transform2DFilterInfo>(
            FieldEncoding.LENGTH_DELIMITED,
            Transform2DFilterInfo::class,
            "type.googleapis.com/insta360.cloud.message.Transform2DFilterInfo",
            Syntax.PROTO_3,
            null,
            "ins_cloud_export_filter.proto"
        ) {
            // This must skip exactly the fields that encode skips, or the reported length would
            // not match the bytes written. Float.equals compares bit patterns, so -0.0f counts as
            // non-zero and is written. Each written float costs one tag byte plus four value
            // bytes; for example, rollDegree = 90f alone with no unknowns gives 5.
            override fun encodedSize(`value`: Transform2DFilterInfo): Int {
                var size = value.unknownFields.size
                if (!value.contentAspect.equals(0.0f)) size += ProtoAdapter.FLOAT.encodedSizeWithTag(1, value.contentAspect)
                if (!value.rollDegree.equals(0.0f)) size += ProtoAdapter.FLOAT.encodedSizeWithTag(2, value.rollDegree)
                if (!value.scaleRate.equals(0.0f)) size += ProtoAdapter.FLOAT.encodedSizeWithTag(3, value.scaleRate)
                return size
            }

            // Known fields are written in ascending tag order, and the preserved unknown bytes
            // follow after them.
            override fun encode(writer: ProtoWriter, `value`: Transform2DFilterInfo) {
                if (!value.contentAspect.equals(0.0f)) ProtoAdapter.FLOAT.encodeWithTag(writer, 1, value.contentAspect)
                if (!value.rollDegree.equals(0.0f)) ProtoAdapter.FLOAT.encodeWithTag(writer, 2, value.rollDegree)
                if (!value.scaleRate.equals(0.0f)) ProtoAdapter.FLOAT.encodeWithTag(writer, 3, value.scaleRate)
                writer.writeBytes(value.unknownFields)
            }

            // ReverseProtoWriter fills its buffer from the end, so the steps run backwards:
            // unknown bytes first, then tags 3, 2, 1. This yields the same layout as the forward
            // encode.
            override fun encode(writer: ReverseProtoWriter, `value`: Transform2DFilterInfo) {
                writer.writeBytes(value.unknownFields)
                if (!value.scaleRate.equals(0.0f)) ProtoAdapter.FLOAT.encodeWithTag(writer, 3, value.scaleRate)
                if (!value.rollDegree.equals(0.0f)) ProtoAdapter.FLOAT.encodeWithTag(writer, 2, value.rollDegree)
                if (!value.contentAspect.equals(0.0f)) ProtoAdapter.FLOAT.encodeWithTag(writer, 1, value.contentAspect)
            }

            // The locals start at the defaults, so omitted fields read as 0.0f. If a tag repeats,
            // the last value wins. forEachTag returns the bytes that readUnknownField collected
            // for other tags.
            override fun decode(reader: ProtoReader): Transform2DFilterInfo {
                var contentAspect: Float = 0.0f
                var rollDegree: Float = 0.0f
                var scaleRate: Float = 0.0f
                val unknownFields = reader.forEachTag { tag ->
                    when (tag) {
                        1 -> contentAspect = ProtoAdapter.FLOAT.decode(reader)
                        2 -> rollDegree = ProtoAdapter.FLOAT.decode(reader)
                        3 -> scaleRate = ProtoAdapter.FLOAT.decode(reader)
                        else -> reader.readUnknownField(tag)
                    }
                }
                return Transform2DFilterInfo(
                  contentAspect = contentAspect,
                  rollDegree = rollDegree,
                  scaleRate = scaleRate,
                  unknownFields = unknownFields
                )
            }

            // Only the unknown bytes are dropped; the three floats are kept as they are.
            override fun redact(`value`: Transform2DFilterInfo): Transform2DFilterInfo = value.copy(
              unknownFields = ByteString.EMPTY
            )
        }

        private const val serialVersionUID: Long = 0L
    }
}
