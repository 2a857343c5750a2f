/*
 * Defines a proto3 message that holds a single int32 `result` at tag 1, plus a Wire ProtoAdapter
 * that sizes, writes, reads and redacts it. Instances are immutable, so changes go through
 * newBuilder or copy. The adapter is the only path between the object and bytes. A zero result is
 * never written, so a decoded message without tag 1 and one built with result = 0 compare equal.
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

class FindmyAlarmCtrlResp(
    @field:WireField(
        tag = 1,
        adapter = "com.squareup.wire.ProtoAdapter#INT32",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 0,
    )
    @JvmField
    val result: Int = 0,
    unknownFields: ByteString = ByteString.EMPTY,
) : Message<FindmyAlarmCtrlResp, FindmyAlarmCtrlResp.Builder>(ADAPTER, unknownFields) {
    /**
     * The Builder gets the field and any preserved unknown bytes, so calling build() on it gives a
     * message equal to this one.
     */
    override fun newBuilder(): Builder = Builder().also { builder ->
        builder.result = this.result
        builder.addUnknownFields(unknownFields)
    }

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is FindmyAlarmCtrlResp) return false
        // Unknown fields take part in equality, so two messages with the same result but different
        // unrecognised bytes are unequal.
        if (unknownFields != other.unknownFields) return false
        return result == other.result
    }

    override fun hashCode(): Int {
        // super.hashCode is a cache in which 0 means "not yet computed", so a hash that happens to
        // be 0 is recomputed on each call.
        var result = super.hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + this.result.hashCode()
            super.hashCode = result
        }
        return result
    }

    override fun toString(): String {
        val result = mutableListOf<String>()
        // For example, result = 3 gives "FindmyAlarmCtrlResp{result=3}". Unknown fields are never
        // shown.
        result.add("result=" + this.result)
        return result.joinToString(prefix = "FindmyAlarmCtrlResp{", separator = ", ", postfix = "}")
    }

    fun copy(result: Int = this.result, unknownFields: ByteString = this.unknownFields): FindmyAlarmCtrlResp =
        FindmyAlarmCtrlResp(result, unknownFields)

    class Builder : Message.Builder<FindmyAlarmCtrlResp, Builder>() {
        @JvmField
        var result: Int = 0

        override fun build(): FindmyAlarmCtrlResp = FindmyAlarmCtrlResp(result = result, unknownFields = buildUnknownFields())
    }

    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<FindmyAlarmCtrlResp> = object : ProtoAdapter<FindmyAlarmCtrlResp>(
            FieldEncoding.LENGTH_DELIMITED, 
            FindmyAlarmCtrlResp::class, 
            "type.googleapis.com/insta360.messages.fc.FindmyAlarmCtrlResp", 
            Syntax.PROTO_3, 
            null, 
            "commands/findmy_alarm_ctrl.proto"
        ) {
            override fun encodedSize(value: FindmyAlarmCtrlResp): Int {
                var size = value.unknownFields.size
                // Proto3 identity values are skipped. result = 5 costs 1 tag byte plus 1 value
                // byte, 2 in total. A negative int32 is sign-extended to a 10-byte varint, 11 in
                // total.
                if (value.result != 0) {
                    size += ProtoAdapter.INT32.encodedSizeWithTag(1, value.result)
                }
                return size
            }

            override fun encode(writer: ReverseProtoWriter, value: FindmyAlarmCtrlResp) {
                // The reverse writer fills from the end backwards, so unknown bytes written first
                // land after the field. This matches the order of the forward encode below.
                writer.writeBytes(value.unknownFields)
                if (value.result != 0) {
                    ProtoAdapter.INT32.encodeWithTag(writer, 1, value.result)
                }
            }

            override fun encode(writer: ProtoWriter, value: FindmyAlarmCtrlResp) {
                if (value.result != 0) {
                    ProtoAdapter.INT32.encodeWithTag(writer, 1, value.result)
                }
                writer.writeBytes(value.unknownFields)
            }

            override fun decode(reader: ProtoReader): FindmyAlarmCtrlResp {
                var result = 0
                val unknownFields = reader.forEachTag { tag ->
                    when (tag) {
                        // If tag 1 appears more than once, the last value wins. Any other tag is
                        // kept as raw bytes in unknownFields.
                        1 -> result = ProtoAdapter.INT32.decode(reader)
                        else -> reader.readUnknownField(tag)
                    }
                }
                return FindmyAlarmCtrlResp(result = result, unknownFields = unknownFields)
            }

            // No field is marked as redacted, so only the unknown bytes are dropped and result is
            // kept.
            override fun redact(value: FindmyAlarmCtrlResp): FindmyAlarmCtrlResp = value.copy(unknownFields = ByteString.EMPTY)
        }

        private const val serialVersionUID: Long = 0L
    }
}
