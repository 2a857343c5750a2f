/*
 * Holds a protobuf message with two proto3 scalar fields, an ActionType and an unsigned 32-bit
 * preset id, and converts it to and from wire bytes through the Wire runtime. Instances are made
 * directly, by copy(), or through Builder, whose build() attaches the buffered unknown fields;
 * newBuilder() goes the other way. All serialization runs through the companion ADAPTER, which the
 * Message base receives in the constructor, so encodedSize and both encode methods must skip the
 * same default-valued fields. Tags and enum numbers this code does not recognise survive a
 * decode-then-encode round trip as unknownFields.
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
 * preset_id is decoded as UINT32 into a signed Int, so a wire value above 2147483647 appears
 * negative here while its bit pattern is kept for re-encoding.
 */
class QButtonCustomActionInfo(
        @WireField(tag = 1, adapter = "insta360.messages.ActionType#ADAPTER", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 0)
        @JvmField
        val type: ActionType = ActionType.ACTION_TYPE_SWITCH_MODE,
        @WireField(tag = 2, adapter = "com.squareup.wire.ProtoAdapter#UINT32", jsonName = "presetId", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 1)
        @JvmField
        val preset_id: Int = 0,
        unknownFields: ByteString = ByteString.EMPTY
) : Message<QButtonCustomActionInfo, QButtonCustomActionInfo.Builder>(ADAPTER, unknownFields) {
    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.type = type;
        builder.preset_id = preset_id;
        builder.addUnknownFields(unknownFields)
        return builder
    }

    /**
     * Equality includes unknownFields, so two messages with the same type and preset_id but
     * different unknown bytes kept from a decode are not equal.
     */
    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is QButtonCustomActionInfo) return false
        if (unknownFields != other.unknownFields) return false
        if (type != other.type) return false
        if (preset_id != other.preset_id) return false
        return true
    }

    /**
     * Folds the hash codes u, t and p of unknownFields, type and preset_id as (u*37 + t)*37 + p,
     * and stores the value in the base class's hashCode field.
     */
    override fun hashCode(): Int {
        // The fields are mutable, so the hash is recomputed on every call.
        var result = 0
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + type.hashCode()
            result = result * 37 + preset_id.hashCode()
            super.hashCode = result
        }
        return result
    }

    override fun toString() = "QButtonCustomActionInfo{${mutableListOf<String>().apply {
        add("type=$type")
        add("preset_id=$preset_id")
    }.joinToString(separator = ", ")}}"

    fun copy(
            type: ActionType = this.type,
            preset_id: Int = this.preset_id,
            unknownFields: ByteString = this.unknownFields
    ): QButtonCustomActionInfo = QButtonCustomActionInfo(type, preset_id, unknownFields)

    class Builder : Message.Builder<QButtonCustomActionInfo, Builder>() {
        @JvmField
        var type: ActionType = ActionType.ACTION_TYPE_SWITCH_MODE

        @JvmField
        var preset_id: Int = 0

        override fun build() = QButtonCustomActionInfo(
                type = type,
                preset_id = preset_id,
                unknownFields = buildUnknownFields()
        )
    }

    companion object {
        @JvmField
        var ADAPTER: ProtoAdapter<QButtonCustomActionInfo> = object : ProtoAdapter<QButtonCustomActionInfo>(
            FieldEncoding.LENGTH_DELIMITED, 
            QButtonCustomActionInfo::class, 
            "type.googleapis.com/insta360.messages.QButtonCustomActionInfo", 
            Syntax.PROTO_3, 
            null, 
            "q_action_info.proto"
        ) {
            // Must skip exactly the fields encode skips: preset_id = 5 adds 2 bytes (one key byte
            // for tag 2 and one varint value byte), while preset_id = 0 adds nothing.
            override fun encodedSize(value: QButtonCustomActionInfo): Int {
                var size = value.unknownFields.size
                if (value.type != ActionType.ACTION_TYPE_SWITCH_MODE) size += ActionType.ADAPTER.encodedSizeWithTag(1, value.type)
                if (value.preset_id != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(2, value.preset_id)
                return size
            }

            override fun encode(writer: ProtoWriter, value: QButtonCustomActionInfo) {
                if (value.type != ActionType.ACTION_TYPE_SWITCH_MODE) ActionType.ADAPTER.encodeWithTag(writer, 1, value.type)
                if (value.preset_id != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 2, value.preset_id)
                writer.writeBytes(value.unknownFields)
            }

            // ReverseProtoWriter fills its buffer from the end, so writing unknown fields, then
            // tag 2, then tag 1 yields the same byte order as the forward encode: tag 1, tag 2,
            // unknown fields.
            override fun encode(writer: ReverseProtoWriter, value: QButtonCustomActionInfo) {
                writer.writeBytes(value.unknownFields)
                if (value.preset_id != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 2, value.preset_id)
                if (value.type != ActionType.ACTION_TYPE_SWITCH_MODE) ActionType.ADAPTER.encodeWithTag(writer, 1, value.type)
            }

            // Fields start at their proto3 defaults, so an absent tag leaves the default, and a
            // tag that appears twice keeps the last value read.
            override fun decode(reader: ProtoReader): QButtonCustomActionInfo {
                var type: ActionType = ActionType.ACTION_TYPE_SWITCH_MODE
                var preset_id: Int = 0
                val unknownFields = reader.forEachTag { tag ->
                    when (tag) {
                        // An enum number that ActionType does not know is not treated as an error.
                        // It is stored as an unknown VARINT field under tag 1, so type stays at
                        // its default and the number is written back on re-encode.
                        1 -> try { type = ActionType.ADAPTER.decode(reader) } catch (e: ProtoAdapter.EnumConstantNotFoundException) { reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong()) }
                        2 -> preset_id = ProtoAdapter.UINT32.decode(reader)
                        else -> reader.readUnknownField(tag)
                    }
                }
                return QButtonCustomActionInfo(type = type, preset_id = preset_id, unknownFields = unknownFields)
            }

            // Redaction only drops the kept unknown bytes; type and preset_id are returned
            // unchanged.
            override fun redact(value: QButtonCustomActionInfo) = value.copy(unknownFields = ByteString.EMPTY)
        }

        private const val serialVersionUID: Long = 0
    }
}
