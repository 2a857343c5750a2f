/*
 * Holds a proto3 message pairing an AiFeatureType with an AiFeatureSwtich state, plus unrecognised
 * field bytes, and the Wire adapter that sizes, encodes, decodes and redacts it. Each enum field
 * is left off the wire while it holds its default constant (AI_FEATURE_TYPE_NONE or
 * AI_FEATURE_UNKOWN), and decoding restores those defaults for absent tags. Numbers that the enum
 * adapters cannot map are kept as unknown fields instead of failing the decode, so re-encoding
 * writes them back out. Builder, copy and newBuilder all carry the unknown bytes along.
 */
package insta360.messages

import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoAdapter.EnumConstantNotFoundException
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.WireField
import com.squareup.wire.FieldEncoding
import com.squareup.wire.ProtoReader
import com.squareup.wire.Syntax
import okio.ByteString

class AIFeatureSwtichCtrl(
        @field:WireField(
                tag = 1,
                adapter = "insta360.messages.AiFeatureType#ADAPTER",
                label = WireField.Label.OMIT_IDENTITY,
                schemaIndex = 0
        )
        @JvmField
        val type: AiFeatureType = AiFeatureType.AI_FEATURE_TYPE_NONE,

        @field:WireField(
                jsonName = "swtichState",
                tag = 2,
                adapter = "insta360.messages.AiFeatureSwtich#ADAPTER",
                label = WireField.Label.OMIT_IDENTITY,
                schemaIndex = 1
        )
        @JvmField
        val swtich_state: AiFeatureSwtich = AiFeatureSwtich.AI_FEATURE_UNKOWN,

        unknownFields: ByteString = ByteString.EMPTY
) : Message<AIFeatureSwtichCtrl, AIFeatureSwtichCtrl.Builder>(ADAPTER, unknownFields) {

    /**
     * Seeds a Builder with both enum values and the unknown bytes; build() on it returns an equal
     * message.
     */
    override fun newBuilder(): Builder = Builder().also {
        it.type = type
        it.swtichState = swtich_state
        it.addUnknownFields(unknownFields)
    }

    /**
     * Parameters are camelCase while the properties are snake_case. Any argument left out keeps
     * the current value, unknown bytes included.
     */
    fun copy(
            type: AiFeatureType = this.type,
            swtichState: AiFeatureSwtich = this.swtich_state,
            unknownFields: ByteString = this.unknownFields
    ): AIFeatureSwtichCtrl = AIFeatureSwtichCtrl(
        type,
        swtichState,
        unknownFields
    )

    /**
     * Unknown bytes are compared too. A message holding an unmapped enum number among them differs
     * from one without it, even when type and swtich_state match.
     */
    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is AIFeatureSwtichCtrl) return false
        if (unknownFields != other.unknownFields) return false
        if (type != other.type) return false
        if (swtich_state != other.swtich_state) return false
        return true
    }

    /**
     * The hash is cached in the base class field, with 0 meaning not yet computed. It mixes
     * unknown bytes, type and swtich_state with multiplier 37, the same parts that equals
     * compares.
     */
    override fun hashCode(): Int {
        var result = super.hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + type.hashCode()
            result = result * 37 + swtich_state.hashCode()
            super.hashCode = result
        }
        return result
    }

    override fun toString(): String {
        val result = mutableListOf<String>()
        result += """type=$type"""
        result += """swtich_state=$swtich_state"""
        return result.joinToString(prefix = "AIFeatureSwtichCtrl{", separator = ", ", postfix = "}")
    }

    class Builder : Message.Builder<AIFeatureSwtichCtrl, Builder>() {
        @JvmField
        var type: AiFeatureType = AiFeatureType.AI_FEATURE_TYPE_NONE

        @JvmField
        var swtichState: AiFeatureSwtich = AiFeatureSwtich.AI_FEATURE_UNKOWN

        public override fun build(): AIFeatureSwtichCtrl = AIFeatureSwtichCtrl(
                type,
                swtichState,
                buildUnknownFields()
        )
    }

    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<AIFeatureSwtichCtrl> = object : ProtoAdapter<AIFeatureSwtichCtrl>(
                FieldEncoding.LENGTH_DELIMITED,
                AIFeatureSwtichCtrl::class,
                "type.googleapis.com/insta360.messages.AIFeatureSwtichCtrl",
                Syntax.PROTO_3,
                null,
                "ai_feature.proto"
        ) {
            // Default constants add nothing, so a message with both fields at their defaults and
            // no unknown bytes has size 0. The result must match exactly what encode writes.
            override fun encodedSize(value: AIFeatureSwtichCtrl): Int {
                var size = value.unknownFields.size
                if (value.type != AiFeatureType.AI_FEATURE_TYPE_NONE) size += AiFeatureType.ADAPTER.encodedSizeWithTag(1, value.type)
                if (value.swtich_state != AiFeatureSwtich.AI_FEATURE_UNKOWN) size += AiFeatureSwtich.ADAPTER.encodedSizeWithTag(2, value.swtich_state)
                return size
            }

            override fun encode(writer: ProtoWriter, value: AIFeatureSwtichCtrl) {
                if (value.type != AiFeatureType.AI_FEATURE_TYPE_NONE) AiFeatureType.ADAPTER.encodeWithTag(writer, 1, value.type)
                if (value.swtich_state != AiFeatureSwtich.AI_FEATURE_UNKOWN) AiFeatureSwtich.ADAPTER.encodeWithTag(writer, 2, value.swtich_state)
                writer.writeBytes(value.unknownFields)
            }

            // The reverse writer builds from the end. Writing unknown bytes, then tag 2, then tag
            // 1 therefore yields tag 1, tag 2 and the unknown bytes in output order, as the
            // forward encode does.
            override fun encode(writer: ReverseProtoWriter, value: AIFeatureSwtichCtrl) {
                writer.writeBytes(value.unknownFields)
                if (value.swtich_state != AiFeatureSwtich.AI_FEATURE_UNKOWN) AiFeatureSwtich.ADAPTER.encodeWithTag(writer, 2, value.swtich_state)
                if (value.type != AiFeatureType.AI_FEATURE_TYPE_NONE) AiFeatureType.ADAPTER.encodeWithTag(writer, 1, value.type)
            }

            override fun decode(reader: ProtoReader): AIFeatureSwtichCtrl {
                var type: AiFeatureType = AiFeatureType.AI_FEATURE_TYPE_NONE
                var swtichState: AiFeatureSwtich = AiFeatureSwtich.AI_FEATURE_UNKOWN
                val unknownFields = reader.forEachTag { tag ->
                    when (tag) {
                        // An enum number with no matching constant raises
                        // EnumConstantNotFoundException. The number is then recorded as a varint
                        // unknown field under the same tag, and type keeps its previous value. For
                        // example, if tag 1 carries 7 and no constant exists for 7, type stays
                        // AI_FEATURE_TYPE_NONE and field 1 = 7 goes into the returned unknown
                        // bytes.
                        1 -> try {
                            type = AiFeatureType.ADAPTER.decode(reader)
                        } catch (e: EnumConstantNotFoundException) {
                            reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
                        }
                        // The switch state gets the same fallback: an unmapped number goes to the
                        // unknown fields, and swtichState stays at its default or at a value
                        // decoded earlier.
                        2 -> try {
                            swtichState = AiFeatureSwtich.ADAPTER.decode(reader)
                        } catch (e: EnumConstantNotFoundException) {
                            reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
                        }
                        else -> reader.readUnknownField(tag)
                    }
                }
                return AIFeatureSwtichCtrl(
                        type = type,
                        swtich_state = swtichState,
                        unknownFields = unknownFields
                )
            }

            // Only the unknown bytes are removed, which also drops any unmapped enum numbers kept
            // there. Both known enum values stay.
            override fun redact(value: AIFeatureSwtichCtrl): AIFeatureSwtichCtrl = value.copy(
                    unknownFields = ByteString.EMPTY
            )
        }

        private const val serialVersionUID: Long = 0L
    }
}
