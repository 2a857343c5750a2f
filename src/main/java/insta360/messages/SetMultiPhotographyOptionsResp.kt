/*
 * Reply message holding a single repeated enum list, success_types, under tag 1, with conversion
 * to and from protobuf bytes. It follows the same pattern as the request: an unmodifiable message,
 * a Builder for edits, and a companion ADAPTER. The adapter writes nothing for an empty list,
 * keeps unrecognised tags and enum numbers as unknownFields, and drops them on redact.
 */
package insta360.messages

import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.WireField
import com.squareup.wire.FieldEncoding
import com.squareup.wire.ProtoReader
import com.squareup.wire.Syntax.PROTO_3
import okio.ByteString
import com.squareup.wire.`internal`.immutableCopyOf

/**
 * 设置多重拍摄参数回复指令
 */
class SetMultiPhotographyOptionsResp(
    success_types: List<MultiPhotographyOptionsType> = emptyList(),
    unknownFields: ByteString = ByteString.EMPTY,
) : Message<SetMultiPhotographyOptionsResp, SetMultiPhotographyOptionsResp.Builder>(ADAPTER, unknownFields) {
    /**
     * The list is copied unmodifiable from the constructor argument. It is empty by default, and
     * an empty list encodes as no bytes.
     */
    @field:WireField(
        tag = 1,
        adapter = "insta360.messages.MultiPhotographyOptionsType#ADAPTER",
        label = WireField.Label.REPEATED,
        jsonName = "successTypes",
        schemaIndex = 0,
    )
    @JvmField
    val success_types: List<MultiPhotographyOptionsType> = immutableCopyOf("success_types", success_types)

    /**
     * The list is shared with the Builder because it cannot change. The unknown fields are added
     * so a rebuild keeps them.
     */
    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.successTypes = success_types
        builder.addUnknownFields(unknownFields)
        return builder
    }

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is SetMultiPhotographyOptionsResp) return false
        if (unknownFields != other.unknownFields) return false
        if (success_types != other.success_types) return false
        return true
    }

    /**
     * The hash is cached as in the request, with 0 meaning "not yet computed": the unknownFields
     * hash times 37, plus the list's hash.
     */
    override fun hashCode(): Int {
        // 缓存计算结果，0 表示尚未计算
        var result = super.hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + success_types.hashCode()
            super.hashCode = result
        }
        return result
    }

    /**
     * With an empty list, this prints SetMultiPhotographyOptionsResp{} with no fields listed.
     */
    override fun toString(): String {
        val result = mutableListOf<String>()
        if (success_types.isNotEmpty()) result += "success_types=$success_types"
        return result.joinToString(", ", prefix = "SetMultiPhotographyOptionsResp{", postfix = "}")
    }

    fun copy(
        success_types: List<MultiPhotographyOptionsType> = this.success_types,
        unknownFields: ByteString = this.unknownFields,
    ) = SetMultiPhotographyOptionsResp(success_types, unknownFields)

    /**
     * Only successTypes can be set. build() sends it through the constructor, which applies
     * immutableCopyOf.
     */
    class Builder : Message.Builder<SetMultiPhotographyOptionsResp, Builder>() {
        @JvmField
        var successTypes: List<MultiPhotographyOptionsType> = emptyList()

        override fun build() = SetMultiPhotographyOptionsResp(successTypes, buildUnknownFields())
    }

    companion object {
        private const val serialVersionUID = 0L

        @JvmField
        val ADAPTER: ProtoAdapter<SetMultiPhotographyOptionsResp> = object : ProtoAdapter<SetMultiPhotographyOptionsResp>(
            FieldEncoding.LENGTH_DELIMITED,
            SetMultiPhotographyOptionsResp::class,
            "type.googleapis.com/insta360.messages.SetMultiPhotographyOptionsResp",
            PROTO_3,
            null,
            "commands/set_multi_photography_options.proto",
        ) {
            // With an empty list and no unknown fields the size is 0. Each element adds a one-byte
            // key, (1 << 3) | 0 = 8, plus its number as a varint.
            override fun encodedSize(value: SetMultiPhotographyOptionsResp): Int {
                var size = value.unknownFields.size + MultiPhotographyOptionsType.ADAPTER.asRepeated().encodedSizeWithTag(1, value.success_types)
                return size
            }

            override fun encode(writer: ProtoWriter, value: SetMultiPhotographyOptionsResp) {
                MultiPhotographyOptionsType.ADAPTER.asRepeated().encodeWithTag(writer, 1, value.success_types)
                writer.writeBytes(value.unknownFields)
            }

            // Unknown fields come first here because the reverse writer fills its buffer from the
            // end, giving the same byte order as the forward encode.
            override fun encode(writer: ReverseProtoWriter, value: SetMultiPhotographyOptionsResp) {
                writer.writeBytes(value.unknownFields)
                MultiPhotographyOptionsType.ADAPTER.asRepeated().encodeWithTag(writer, 1, value.success_types)
            }

            override fun decode(reader: ProtoReader): SetMultiPhotographyOptionsResp {
                val successTypes = mutableListOf<MultiPhotographyOptionsType>()
                val unknownFields = reader.forEachTag { tag ->
                    when (tag) {
                        // Each tag-1 value is appended. An enum number with no matching constant
                        // is stored as an unknown varint under tag 1 instead of ending the decode.
                        1 -> try { MultiPhotographyOptionsType.ADAPTER.tryDecode(reader, successTypes) } catch (e: ProtoAdapter.EnumConstantNotFoundException) { reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong()) }
                        else -> reader.readUnknownField(tag)
                    }
                }
                return SetMultiPhotographyOptionsResp(successTypes, unknownFields)
            }

            // Only unknown fields are removed, and the list stays as it is.
            override fun redact(value: SetMultiPhotographyOptionsResp): SetMultiPhotographyOptionsResp {
                return value.copy(unknownFields = ByteString.EMPTY)
            }
        }
    }
}
