/*
 * Carries a proto3 request made of an unsigned 64-bit param_version and a boolean
 * inward_stick_takeoff, and moves it between objects and wire bytes through ADAPTER. decode reads
 * tags until the message ends, storing the known ones and keeping the rest as unknownFields.
 * encodedSize and both encode overloads skip any field at its default, 0 or false, so a default
 * request with no unknown fields encodes to zero bytes. Builder, newBuilder and copy let callers
 * derive changed instances while keeping unknownFields.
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

class TakeOffReq(
    @WireField(
        tag = 1,
        adapter = "com.squareup.wire.ProtoAdapter#UINT64",
        label = WireField.Label.OMIT_IDENTITY,
        jsonName = "paramVersion",
        schemaIndex = 0
    )
    @JvmField
    val param_version: Long = 0L,
    @WireField(
        tag = 2,
        adapter = "com.squareup.wire.ProtoAdapter#BOOL",
        label = WireField.Label.OMIT_IDENTITY,
        jsonName = "inwardStickTakeoff",
        schemaIndex = 1
    )
    @JvmField
    val inward_stick_takeoff: Boolean = false,
    unknownFields: ByteString = ByteString.EMPTY
) : Message<TakeOffReq, TakeOffReq.Builder>(ADAPTER, unknownFields) {
    /**
     * Every value, unknownFields included, goes into the builder, so a later build() without edits
     * reproduces an equal request.
     */
    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.param_version = param_version
        builder.inward_stick_takeoff = inward_stick_takeoff
        builder.addUnknownFields(unknownFields)
        return builder
    }

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is TakeOffReq) return false
        // Because unknownFields are compared, a request decoded from bytes that carry an extra tag
        // differs from one built directly with the same two values.
        if (unknownFields != other.unknownFields) return false
        return param_version == other.param_version && inward_stick_takeoff == other.inward_stick_takeoff
    }

    override fun hashCode(): Int {
        // The result is cached in the inherited hashCode field. A computed result of 0 looks the
        // same as an empty cache, so it is rebuilt on each call.
        var result = hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + param_version.hashCode()
            result = result * 37 + inward_stick_takeoff.hashCode()
            hashCode = result
        }
        return result
    }

    override fun toString(): String {
        val items = mutableListOf<String>()
        items += "param_version=$param_version"
        items += "inward_stick_takeoff=$inward_stick_takeoff"
        return items.joinToString(", ", "TakeOffReq{", "}")
    }

    /**
     * Arguments left out keep this request's values. redact uses this to strip the unread bytes by
     * passing unknownFields = ByteString.EMPTY.
     */
    fun copy(
        param_version: Long = this.param_version,
        inward_stick_takeoff: Boolean = this.inward_stick_takeoff,
        unknownFields: ByteString = this.unknownFields
    ): TakeOffReq = TakeOffReq(param_version, inward_stick_takeoff, unknownFields)

    class Builder : Message.Builder<TakeOffReq, Builder>() {
        @JvmField
        var param_version: Long = 0L

        @JvmField
        var inward_stick_takeoff: Boolean = false

        // buildUnknownFields turns whatever addUnknownFields collected into the ByteString that
        // the new request keeps.
        override fun build(): TakeOffReq {
            return TakeOffReq(
                param_version = param_version,
                inward_stick_takeoff = inward_stick_takeoff,
                unknownFields = buildUnknownFields()
            )
        }
    }

    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<TakeOffReq> = object : ProtoAdapter<TakeOffReq>(
            FieldEncoding.LENGTH_DELIMITED,
            TakeOffReq::class,
            "type.googleapis.com/insta360.messages.fc.TakeOffReq",
            Syntax.PROTO_3,
            null,
            "commands/flight_manager.proto"
        ) {
            override fun encodedSize(value: TakeOffReq): Int {
                var size = value.unknownFields.size
                // param_version is UINT64, so a negative Long counts as a large unsigned value and
                // takes a 10-byte varint plus a 1-byte key. The value 300 takes 3 bytes in all:
                // key 0x08, then 0xAC 0x02.
                if (value.param_version != 0L) size += ProtoAdapter.UINT64.encodedSizeWithTag(1, value.param_version)
                // A true flag adds exactly 2 bytes, key 0x10 for tag 2 and then the value 1; false
                // adds nothing.
                if (value.inward_stick_takeoff) size += ProtoAdapter.BOOL.encodedSizeWithTag(2, value.inward_stick_takeoff)
                return size
            }

            override fun encode(writer: ProtoWriter, value: TakeOffReq) {
                if (value.param_version != 0L) ProtoAdapter.UINT64.encodeWithTag(writer, 1, value.param_version)
                if (value.inward_stick_takeoff) ProtoAdapter.BOOL.encodeWithTag(writer, 2, value.inward_stick_takeoff)
                writer.writeBytes(value.unknownFields)
            }

            // The reverse writer takes the fields last to first.
            override fun encode(writer: ReverseProtoWriter, value: TakeOffReq) {
                // Unknown bytes go in first because this writer builds from the end, which leaves
                // them last in the output, as in the forward encode.
                writer.writeBytes(value.unknownFields)
                if (value.inward_stick_takeoff) ProtoAdapter.BOOL.encodeWithTag(writer, 2, value.inward_stick_takeoff)
                if (value.param_version != 0L) ProtoAdapter.UINT64.encodeWithTag(writer, 1, value.param_version)
            }

            override fun decode(reader: ProtoReader): TakeOffReq {
                val token = reader.beginMessage()
                var paramVersion = 0L
                var inwardStickTakeoff = false
                while (true) {
                    val tag = reader.nextTag()
                    // -1 marks the end of this message's bytes. Tags the reader does not know are
                    // kept as unknown fields and do not stop decoding.
                    if (tag == -1) break
                    when (tag) {
                        1 -> paramVersion = ProtoAdapter.UINT64.decode(reader)
                        2 -> inwardStickTakeoff = ProtoAdapter.BOOL.decode(reader)
                        else -> reader.readUnknownField(tag)
                    }
                }
                // If a tag repeats, the last decoded value is kept; absent tags leave 0 and false.
                return TakeOffReq(paramVersion, inwardStickTakeoff, reader.endMessageAndGetUnknownFields(token))
            }

            override fun redact(value: TakeOffReq): TakeOffReq {
                return value.copy(unknownFields = ByteString.EMPTY)
            }
        }

        private const val serialVersionUID: Long = 0L
    }
}
