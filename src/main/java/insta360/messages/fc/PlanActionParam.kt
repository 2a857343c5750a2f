/*
 * Holds one proto3 string, custom_line, and converts it to and from protobuf bytes through the
 * Wire runtime. ADAPTER does all the byte work: decode builds an instance from a ProtoReader,
 * while encodedSize and the two encode methods write it back and leave the field out while it is
 * empty. Builder, newBuilder and copy make changed instances. Unknown tags are kept in
 * unknownFields, so a decode-then-encode round trip keeps them.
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
import com.squareup.wire.internal.sanitize
import okio.ByteString

/**
 * 计划动作参数消息（commands/flight_manager.proto）。
 */
class PlanActionParam(
    @WireField(tag = 1, adapter = "com.squareup.wire.ProtoAdapter#STRING", label = WireField.Label.OMIT_IDENTITY, jsonName = "customLine", schemaIndex = 0)
    @JvmField
    val custom_line: String = "",
    unknownFields: ByteString = ByteString.EMPTY
) : Message<PlanActionParam, PlanActionParam.Builder>(ADAPTER, unknownFields) {

    /**
     * Copies the field and the kept unknown bytes, so build() on an untouched builder gives a
     * message equal to this one.
     */
    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.customLine = custom_line
        builder.addUnknownFields(unknownFields)
        return builder
    }

    /**
     * Unknown bytes count too: two messages with the same custom_line but different unrecognized
     * tags are not equal.
     */
    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is PlanActionParam) return false
        return unknownFields == other.unknownFields
                && custom_line == other.custom_line
    }

    override fun hashCode(): Int {
        var result = hashCode
        // The inherited hashCode field caches the result, and 0 means not yet computed, so a hash
        // that works out to exactly 0 is recomputed on every call.
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + custom_line.hashCode()
            hashCode = result
        }
        return result
    }

    override fun toString(): String {
        val result = mutableListOf<String>()
        result += """custom_line=${sanitize(custom_line)}"""
        return result.joinToString(prefix = "PlanActionParam{", separator = ", ", postfix = "}")
    }

    /**
     * Keeps unknownFields unless a new value is passed; redact below relies on this to drop only
     * those bytes.
     */
    fun copy(custom_line: String = this.custom_line, unknownFields: ByteString = this.unknownFields): PlanActionParam =
        PlanActionParam(custom_line, unknownFields)

    class Builder : Message.Builder<PlanActionParam, Builder>() {
        @JvmField
        var customLine: String = ""

        override fun build(): PlanActionParam {
            return PlanActionParam(
                custom_line = customLine,
                unknownFields = buildUnknownFields()
            )
        }
    }

    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<PlanActionParam> =
            object : ProtoAdapter<PlanActionParam>(
                FieldEncoding.LENGTH_DELIMITED,
                PlanActionParam::class,
                "type.googleapis.com/insta360.messages.fc.PlanActionParam",
                Syntax.PROTO_3,
                null,
                "commands/flight_manager.proto"
            ) {
                // Must match what encode writes: custom_line "abc" costs 1 tag byte + 1 length
                // byte + 3 UTF-8 bytes = 5, plus any unknown bytes, and an empty string costs
                // nothing.
                override fun encodedSize(value: PlanActionParam): Int {
                    var size = value.unknownFields.size
                    if (value.custom_line != "") size += ProtoAdapter.STRING.encodedSizeWithTag(1, value.custom_line)
                    return size
                }

                override fun encode(writer: ProtoWriter, value: PlanActionParam) {
                    if (value.custom_line != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.custom_line)
                    writer.writeBytes(value.unknownFields)
                }

                // 反向写入：先写未知字段，再按标签倒序写字段
                override fun encode(writer: ReverseProtoWriter, value: PlanActionParam) {
                    // The reverse writer fills its buffer from the end, so bytes written first
                    // land last, giving the same layout as the forward encode.
                    writer.writeBytes(value.unknownFields)
                    if (value.custom_line != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.custom_line)
                }

                override fun decode(reader: ProtoReader): PlanActionParam {
                    var customLine = ""
                    // forEachTag reads to the end of the message and returns the unrecognized
                    // fields as bytes; if tag 1 appears more than once, the last value wins.
                    val unknownFields = reader.forEachTag { tag ->
                        when (tag) {
                            1 -> customLine = ProtoAdapter.STRING.decode(reader)
                            else -> reader.readUnknownField(tag)
                        }
                    }
                    return PlanActionParam(
                        custom_line = customLine,
                        unknownFields = unknownFields
                    )
                }

                // Only unknown bytes are removed; custom_line is kept as is.
                override fun redact(value: PlanActionParam): PlanActionParam {
                    return value.copy(
                        unknownFields = ByteString.EMPTY
                    )
                }
            }

        private const val serialVersionUID: Long = 0L
    }
}
