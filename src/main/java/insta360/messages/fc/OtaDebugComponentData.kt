/*
 * Holds one component's debug record, made of an OtaComponentType and two uint32 counters, as an
 * immutable proto3 message, and converts it to and from protobuf bytes through its companion
 * ADAPTER. Decoding fills tags 1 to 3 from the input. Encoding writes only the fields that differ
 * from their defaults (CAMERA and 0), then appends any unknown field bytes kept from decoding, so
 * unrecognised data survives a round trip. Since fields cannot change after construction, the
 * Builder and copy are the ways to get altered versions.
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

/**
 * debug data for ota
 */
class OtaDebugComponentData(
    @field:WireField(
        tag = 1,
        adapter = "insta360.messages.fc.OtaComponentType#ADAPTER",
        label = WireField.Label.OMIT_IDENTITY,
        jsonName = "componentType",
        schemaIndex = 0
    )
    @JvmField
    val component_type: OtaComponentType = OtaComponentType.OTA_COMPONENT_TYPE_CAMERA,
    @field:WireField(
        tag = 2,
        adapter = "com.squareup.wire.ProtoAdapter#UINT32",
        label = WireField.Label.OMIT_IDENTITY,
        jsonName = "totoalSuccessCount",
        schemaIndex = 1
    )
    @JvmField
    val totoal_success_count: Int = 0,
    @field:WireField(
        tag = 3,
        adapter = "com.squareup.wire.ProtoAdapter#UINT32",
        label = WireField.Label.OMIT_IDENTITY,
        jsonName = "totoalFailedCount",
        schemaIndex = 2
    )
    @JvmField
    val totoal_failed_count: Int = 0,
    unknownFields: ByteString = ByteString.EMPTY,
) : Message<OtaDebugComponentData, OtaDebugComponentData.Builder>(ADAPTER, unknownFields) {
    /**
     * The Builder's property names differ from the message's (componentType versus
     * component_type), so each field is mapped by hand; carrying unknownFields over keeps them
     * when the Builder is built again.
     */
    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.componentType = component_type
        builder.totalSuccessCount = totoal_success_count
        builder.totalFailedCount = totoal_failed_count
        builder.addUnknownFields(unknownFields)
        return builder
    }

    /**
     * Unknown fields take part in the comparison, so two messages with equal typed fields but
     * different preserved unknown bytes are not equal.
     */
    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is OtaDebugComponentData) return false
        if (unknownFields != other.unknownFields) return false
        if (component_type != other.component_type) return false
        if (totoal_success_count != other.totoal_success_count) return false
        if (totoal_failed_count != other.totoal_failed_count) return false
        return true
    }

    /**
     * The inherited hashCode field caches the result, with 0 meaning not yet computed, so a hash
     * that comes out as 0 is recomputed on each call. Multiplying by 37 before adding each field
     * makes field order affect the result.
     */
    override fun hashCode(): Int {
        var result = hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + component_type.hashCode()
            result = result * 37 + totoal_success_count.hashCode()
            result = result * 37 + totoal_failed_count.hashCode()
            hashCode = result
        }
        return result
    }

    /**
     * Lists all three fields even when they hold defaults, unlike the encoders, which skip
     * defaults.
     */
    override fun toString(): String {
        val result = mutableListOf<String>()
        result += "component_type=$component_type"
        result += "totoal_success_count=$totoal_success_count"
        result += "totoal_failed_count=$totoal_failed_count"
        return result.joinToString(prefix = "OtaDebugComponentData{", separator = ", ", postfix = "}")
    }

    fun copy(
        component_type: OtaComponentType = this.component_type,
        totoal_success_count: Int = this.totoal_success_count,
        totoal_failed_count: Int = this.totoal_failed_count,
        unknownFields: ByteString = this.unknownFields,
    ): OtaDebugComponentData = OtaDebugComponentData(
        component_type,
        totoal_success_count,
        totoal_failed_count,
        unknownFields
    )

    /**
     * Its defaults match the constructor's and decode's, so building an untouched Builder gives a
     * message equal to OtaDebugComponentData().
     */
    class Builder : Message.Builder<OtaDebugComponentData, Builder>() {
        @JvmField
        var componentType: OtaComponentType = OtaComponentType.OTA_COMPONENT_TYPE_CAMERA

        @JvmField
        var totalSuccessCount: Int = 0

        @JvmField
        var totalFailedCount: Int = 0

        override fun build(): OtaDebugComponentData {
            return OtaDebugComponentData(
                component_type = componentType,
                totoal_success_count = totalSuccessCount,
                totoal_failed_count = totalFailedCount,
                unknownFields = buildUnknownFields()
            )
        }
    }

    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<OtaDebugComponentData> =
            object : ProtoAdapter<OtaDebugComponentData>(
                FieldEncoding.LENGTH_DELIMITED,
                OtaDebugComponentData::class,
                "type.googleapis.com/insta360.messages.fc.OtaDebugComponentData",
                Syntax.PROTO_3,
                null,
                "ota.proto"
            ) {

                // Starts from the defaults, so fields absent from the input keep CAMERA and 0,
                // which proto3 omits when encoding. A tag seen more than once keeps its last
                // value, and forEachTag stores any other tag as an unknown field.
                override fun decode(reader: ProtoReader): OtaDebugComponentData {
                    var component_type = OtaComponentType.OTA_COMPONENT_TYPE_CAMERA
                    var totoal_success_count = 0
                    var totoal_failed_count = 0
                    val unknownFields = reader.forEachTag { tag ->
                        when (tag) {
                            // An enum number that OtaComponentType does not know is stored as an
                            // unknown varint under tag 1 instead of failing. component_type keeps
                            // its previous value, which is CAMERA if no earlier tag 1 was read,
                            // and re-encoding writes the number back out from the unknown fields.
                            1 -> try {
                                component_type = OtaComponentType.ADAPTER.decode(reader)
                            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
                                // unknown enum values are kept as unknown fields
                                reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
                            }
                            // A uint32 lands in a signed Int, so a count above Int.MAX_VALUE, such
                            // as 3000000000, reads as a negative number.
                            2 -> totoal_success_count = ProtoAdapter.UINT32.decode(reader)
                            3 -> totoal_failed_count = ProtoAdapter.UINT32.decode(reader)
                            else -> reader.readUnknownField(tag)
                        }
                    }
                    return OtaDebugComponentData(
                        component_type = component_type,
                        totoal_success_count = totoal_success_count,
                        totoal_failed_count = totoal_failed_count,
                        unknownFields = unknownFields
                    )
                }

                // Must equal exactly what encode writes, because a parent message uses this number
                // as the length prefix, and the same default checks keep the two in step. For
                // example, type CAMERA, success 5 and failed 0 with no unknown fields give 2
                // bytes: key 0x10 and value 0x05.
                override fun encodedSize(value: OtaDebugComponentData): Int {
                    var size = value.unknownFields.size
                    if (value.component_type != OtaComponentType.OTA_COMPONENT_TYPE_CAMERA) size += OtaComponentType.ADAPTER.encodedSizeWithTag(
                        1,
                        value.component_type
                    )
                    if (value.totoal_success_count != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(
                        2,
                        value.totoal_success_count
                    )
                    if (value.totoal_failed_count != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(
                        3,
                        value.totoal_failed_count
                    )
                    return size
                }

                // Fields go out in tag order and are skipped at their proto3 defaults, so a
                // message holding only defaults and no unknown fields encodes to zero bytes.
                override fun encode(writer: ProtoWriter, value: OtaDebugComponentData) {
                    if (value.component_type != OtaComponentType.OTA_COMPONENT_TYPE_CAMERA) OtaComponentType.ADAPTER.encodeWithTag(
                        writer,
                        1,
                        value.component_type
                    )
                    if (value.totoal_success_count != 0) ProtoAdapter.UINT32.encodeWithTag(
                        writer,
                        2,
                        value.totoal_success_count
                    )
                    if (value.totoal_failed_count != 0) ProtoAdapter.UINT32.encodeWithTag(
                        writer,
                        3,
                        value.totoal_failed_count
                    )
                    writer.writeBytes(value.unknownFields)
                }

                // ReverseProtoWriter fills its output from the end backwards, so these steps run
                // opposite to encode to yield the same bytes: fields 1, 2, 3, then unknown fields.
                override fun encode(writer: ReverseProtoWriter, value: OtaDebugComponentData) {
                    writer.writeBytes(value.unknownFields)
                    if (value.totoal_failed_count != 0) ProtoAdapter.UINT32.encodeWithTag(
                        writer,
                        3,
                        value.totoal_failed_count
                    )
                    if (value.totoal_success_count != 0) ProtoAdapter.UINT32.encodeWithTag(
                        writer,
                        2,
                        value.totoal_success_count
                    )
                    if (value.component_type != OtaComponentType.OTA_COMPONENT_TYPE_CAMERA) OtaComponentType.ADAPTER.encodeWithTag(
                        writer,
                        1,
                        value.component_type
                    )
                }

                // Only the unknown fields are dropped; the type and both counts are kept, since
                // none is marked for redaction.
                override fun redact(value: OtaDebugComponentData): OtaDebugComponentData = value.copy(
                    unknownFields = ByteString.EMPTY
                )
            }

        private const val serialVersionUID: Long = 0L
    }
}
