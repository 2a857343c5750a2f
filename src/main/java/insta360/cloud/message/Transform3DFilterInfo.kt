/*
 * Wraps a list of floats for a 3D transform filter as an immutable proto3 message, encoded through
 * the Wire runtime as one packed repeated field under tag 1. ADAPTER.decode gathers each float
 * reported under tag 1 into a single list and keeps other tags as unknownFields. The encode
 * overloads write the list back packed, with the unknown bytes around it. Builder and copy create
 * new instances from a list and unknown bytes.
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
import com.squareup.wire.internal.immutableCopyOf
import okio.ByteString

public class Transform3DFilterInfo(
    transform: List<Float> = emptyList(),
    unknownFields: ByteString = ByteString.EMPTY,
) : Message<Transform3DFilterInfo, Transform3DFilterInfo.Builder>(ADAPTER, unknownFields) {
    /**
     * PACKED puts all floats into one length-delimited field. For example, three floats take one
     * tag byte, one length byte and 12 value bytes, 14 bytes in all.
     */
    @field:WireField(
        tag = 1,
        adapter = "com.squareup.wire.ProtoAdapter#FLOAT",
        label = WireField.Label.PACKED,
        schemaIndex = 0,
    )
    @JvmField
    public val transform: List<Float> = immutableCopyOf("transform", transform)

    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.transform = transform
        builder.addUnknownFields(unknownFields)
        return builder
    }

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is Transform3DFilterInfo) return false
        if (unknownFields != other.unknownFields) return false
        // List equality compares the boxed elements with equals. Unlike the scalar float messages,
        // NaN elements therefore match each other, while 0.0f and -0.0f do not.
        if (transform != other.transform) return false
        return true
    }

    override fun hashCode(): Int {
        var result = super.hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + transform.hashCode()
            super.hashCode = result
        }
        return result
    }

    override fun toString(): String {
        val result = mutableListOf<String>()
        // An empty list is omitted, which gives "Transform3DFilterInfo{}".
        if (transform.isNotEmpty()) result += """transform=$transform"""
        return result.joinToString(prefix = "Transform3DFilterInfo{", separator = ", ", postfix = "}")
    }

    public fun copy(transform: List<Float> = this.transform,
                    unknownFields: ByteString = this.unknownFields): Transform3DFilterInfo =
            Transform3DFilterInfo(transform, unknownFields)

    /**
     * The list defaults to empty and is handed to the constructor unchanged by build().
     */
    public class Builder : Message.Builder<Transform3DFilterInfo, Builder>() {
        @JvmField
        public var transform: List<Float> = emptyList()

        override fun build(): Transform3DFilterInfo = Transform3DFilterInfo(
            transform = transform,
            unknownFields = buildUnknownFields()
        )
    }

    public companion object {
        @JvmField
        public val ADAPTER: ProtoAdapter<Transform3DFilterInfo> = object :
                ProtoAdapter<Transform3DFilterInfo>(
            FieldEncoding.LENGTH_DELIMITED, 
            Transform3DFilterInfo::class, 
            "type.googleapis.com/insta360.cloud.message.Transform3DFilterInfo", 
            Syntax.PROTO_3, 
            null, 
            "ins_cloud_export_filter.proto"
        ) {
            override fun encodedSize(`value`: Transform3DFilterInfo): Int {
                var size = value.unknownFields.size
                // This is called with no emptiness check, like encode; the packed adapter alone
                // decides what an empty list contributes.
                size += ProtoAdapter.FLOAT.asPacked().encodedSizeWithTag(1, value.transform)
                return size
            }

            override fun encode(writer: ProtoWriter, `value`: Transform3DFilterInfo) {
                ProtoAdapter.FLOAT.asPacked().encodeWithTag(writer, 1, value.transform)
                writer.writeBytes(value.unknownFields)
            }

            // Unknown bytes go first because the reverse writer prepends, so they end up after the
            // packed field.
            override fun encode(writer: ReverseProtoWriter, `value`: Transform3DFilterInfo) {
                writer.writeBytes(value.unknownFields)
                ProtoAdapter.FLOAT.asPacked().encodeWithTag(writer, 1, value.transform)
            }

            // The list stays null until the first tag 1 arrives, so a message with no floats
            // decodes to an empty list via orEmpty.
            override fun decode(reader: ProtoReader): Transform3DFilterInfo {
                var transform: MutableList<Float>? = null
                val unknownFields = reader.forEachTag { tag ->
                    when (tag) {
                        // The list is created only once, so several tag-1 fields append in arrival
                        // order instead of replacing each other. For example, a 12-byte run gives
                        // a starting capacity of 3, and the coerce keeps the Long within Int range
                        // before toInt.
                        1 -> {
                            // Each packed float takes at least 4 bytes, which bounds the initial capacity.
                            transform = transform ?:
                                    ArrayList<Float>((
                                            reader.nextFieldMinLengthInBytes() / 4).coerceAtMost(2147483647L).toInt()
                                            )
                            // Each callback decodes one float. The !! cannot fail because the line
                            // above has just assigned the list.
                            ProtoAdapter.FLOAT.decode(reader).let { transform!!.add(it) }
                        }
                        else -> reader.readUnknownField(tag)
                    }
                }
                return Transform3DFilterInfo(transform.orEmpty(), unknownFields)
            }

            // Only the unknown bytes are dropped; the float list is kept.
            override fun redact(`value`: Transform3DFilterInfo): Transform3DFilterInfo = value.copy(
                unknownFields = ByteString.EMPTY
            )
        }

        private const val serialVersionUID: Long = 0L
    }
}
