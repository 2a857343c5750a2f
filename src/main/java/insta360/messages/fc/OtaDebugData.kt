/*
 * Wraps an ordered list of per-component debug records in one message and converts it to and from
 * protobuf bytes through its companion ADAPTER, which hands each element to
 * OtaDebugComponentData.ADAPTER. The list keeps the order in which elements were decoded or
 * supplied. Unknown fields at this level are kept across a round trip, as in the element type.
 */
package insta360.messages.fc

import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.WireField
import com.squareup.wire.internal.immutableCopyOf
import com.squareup.wire.internal.redactElements
import com.squareup.wire.FieldEncoding
import com.squareup.wire.ProtoReader
import com.squareup.wire.Syntax
import okio.ByteString

class OtaDebugData(
    component_data: List<OtaDebugComponentData> = emptyList(),
    unknownFields: ByteString = ByteString.EMPTY,
) : Message<OtaDebugData, OtaDebugData.Builder>(ADAPTER, unknownFields) {
    @field:WireField(
        tag = 1,
        adapter = "insta360.messages.fc.OtaDebugComponentData#ADAPTER",
        label = WireField.Label.REPEATED,
        jsonName = "componentData",
        schemaIndex = 0,
    )
    /**
     * The constructor argument is copied into an immutable list, so later changes to the caller's
     * or a Builder's list do not reach the message.
     */
    @JvmField
    val component_data: List<OtaDebugComponentData> = immutableCopyOf("component_data", component_data)

    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.componentData = component_data
        builder.addUnknownFields(unknownFields)
        return builder
    }

    /**
     * List equality compares elements pairwise in order, so the same records in a different order
     * are not equal.
     */
    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is OtaDebugData) return false
        if (unknownFields != other.unknownFields) return false
        if (component_data != other.component_data) return false
        return true
    }

    override fun hashCode(): Int {
        var result = hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + component_data.hashCode()
            hashCode = result
        }
        return result
    }

    override fun toString(): String {
        val result = mutableListOf<String>()
        // An empty list is left out, so a default message prints as OtaDebugData{}.
        if (component_data.isNotEmpty()) result += "component_data=$component_data"
        return result.joinToString(prefix = "OtaDebugData{", separator = ", ", postfix = "}")
    }

    fun copy(
        component_data: List<OtaDebugComponentData> = this.component_data,
        unknownFields: ByteString = this.unknownFields,
    ): OtaDebugData = OtaDebugData(component_data, unknownFields)

    /**
     * build copies componentData again through the constructor, so the Builder's list can keep
     * changing afterwards.
     */
    class Builder : Message.Builder<OtaDebugData, Builder>() {
        @JvmField
        var componentData: List<OtaDebugComponentData> = emptyList()

        override fun build(): OtaDebugData {
            return OtaDebugData(
                component_data = componentData,
                unknownFields = buildUnknownFields()
            )
        }
    }

    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<OtaDebugData> =
            object : ProtoAdapter<OtaDebugData>(
                FieldEncoding.LENGTH_DELIMITED,
                OtaDebugData::class,
                "type.googleapis.com/insta360.messages.fc.OtaDebugData",
                Syntax.PROTO_3,
                null,
                "ota.proto"
            ) {

                override fun decode(reader: ProtoReader): OtaDebugData {
                    val component_data = mutableListOf<OtaDebugComponentData>()
                    val unknownFields = reader.forEachTag { tag ->
                        when (tag) {
                            // Each occurrence of tag 1 is one length-delimited element and is
                            // appended in order; input with no tag 1 leaves the list empty.
                            1 -> component_data.add(OtaDebugComponentData.ADAPTER.decode(reader))
                            else -> reader.readUnknownField(tag)
                        }
                    }
                    return OtaDebugData(
                        component_data = component_data,
                        unknownFields = unknownFields
                    )
                }

                // asRepeated sizes every element as its own tag-1 record made of key, length
                // prefix and body. Two elements, each with a 2-byte body, give 2 × (1 + 1 + 2) = 8
                // bytes; an empty list adds nothing.
                override fun encodedSize(value: OtaDebugData): Int {
                    var size = value.unknownFields.size
                    size += OtaDebugComponentData.ADAPTER.asRepeated().encodedSizeWithTag(
                        1,
                        value.component_data
                    )
                    return size
                }

                // Elements are written in list order, followed by the preserved unknown fields,
                // and encodedSize must match this output byte for byte.
                override fun encode(writer: ProtoWriter, value: OtaDebugData) {
                    OtaDebugComponentData.ADAPTER.asRepeated()
                        .encodeWithTag(writer, 1, value.component_data)
                    writer.writeBytes(value.unknownFields)
                }

                // Unknown fields go in first here so that they end up last in the finished bytes,
                // matching encode.
                override fun encode(writer: ReverseProtoWriter, value: OtaDebugData) {
                    writer.writeBytes(value.unknownFields)
                    OtaDebugComponentData.ADAPTER.asRepeated()
                        .encodeWithTag(writer, 1, value.component_data)
                }

                // Each element is redacted through its own adapter, which drops that element's
                // unknown fields, and this message's unknown fields are dropped too; the elements
                // and their order are kept.
                override fun redact(value: OtaDebugData): OtaDebugData = value.copy(
                    component_data = value.component_data.redactElements(OtaDebugComponentData.ADAPTER),
                    unknownFields = ByteString.EMPTY
                )
            }

        private const val serialVersionUID: Long = 0L
    }
}
