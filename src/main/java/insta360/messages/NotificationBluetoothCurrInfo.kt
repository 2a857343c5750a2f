/*
 * Wraps an optional CameraBluetoothCurrInfo at tag 1 in an immutable proto3 message, carrying any
 * unrecognised tags along as unknownFields. Values come from the constructor, copy, or
 * Builder.build. The companion ADAPTER serialises them, reads them back from a ProtoReader, and
 * produces redacted copies. It passes the nested value to CameraBluetoothCurrInfo.ADAPTER at each
 * step. The cached hash in the base class assumes instances are never modified.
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

public class NotificationBluetoothCurrInfo(
    @field:WireField(
        tag = 1,
        adapter = "insta360.messages.CameraBluetoothCurrInfo#ADAPTER",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 0,
    )
    @JvmField
    public val currinfo: CameraBluetoothCurrInfo? = null,
    unknownFields: ByteString = ByteString.EMPTY,
) : Message<NotificationBluetoothCurrInfo, NotificationBluetoothCurrInfo.Builder>(ADAPTER, unknownFields) {
    /**
     * newBuilder and build form a round trip. The builder receives both currinfo and the unknown
     * bytes, so nothing read from the wire is lost.
     */
    public override fun newBuilder(): Builder {
        val builder = Builder()
        builder.currinfo = currinfo
        builder.addUnknownFields(unknownFields)
        return builder
    }

    public override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is NotificationBluetoothCurrInfo) return false
        // Two messages are equal only if their unknown bytes and their currinfo both match.
        // Identity is checked first as a shortcut.
        if (unknownFields != other.unknownFields) return false
        if (currinfo != other.currinfo) return false
        return true
    }

    public override fun hashCode(): Int {
        // Computed once and stored in the inherited field, with zero meaning not yet computed.
        // With currinfo null, the value is the unknownFields hash times 37.
        var result = super.hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + (currinfo?.hashCode() ?: 0)
            super.hashCode = result
        }
        return result
    }

    public override fun toString(): String {
        val result = mutableListOf<String>()
        // A null currinfo is skipped, so an empty message prints as
        // NotificationBluetoothCurrInfo{}.
        if (currinfo != null) result += """currinfo=$currinfo"""
        return result.joinToString(prefix = "NotificationBluetoothCurrInfo{", separator = ", ", postfix = "}")
    }

    /**
     * Defaults come from this instance. copy() with no arguments yields an equal but separate
     * message.
     */
    public fun copy(currinfo: CameraBluetoothCurrInfo? = this.currinfo, unknownFields: ByteString =
            this.unknownFields): NotificationBluetoothCurrInfo = NotificationBluetoothCurrInfo(currinfo,
            unknownFields)

    public class Builder : Message.Builder<NotificationBluetoothCurrInfo, Builder>() {
        // Starts as null, so a builder that is never set builds a message with no currinfo.
        @JvmField
        public var currinfo: CameraBluetoothCurrInfo? = null

        public override fun build(): NotificationBluetoothCurrInfo = NotificationBluetoothCurrInfo(
            currinfo = currinfo,
            unknownFields = buildUnknownFields()
        )
    }

    public companion object {
        @JvmField
        public val ADAPTER: ProtoAdapter<NotificationBluetoothCurrInfo> = object :
                ProtoAdapter<NotificationBluetoothCurrInfo>(
            FieldEncoding.LENGTH_DELIMITED, 
            NotificationBluetoothCurrInfo::class, 
            "type.googleapis.com/insta360.messages.NotificationBluetoothCurrInfo", 
            Syntax.PROTO_3, 
            null, 
            "notifications/bluetooth_status.proto"
        ) {
            // This must agree byte for byte with what encode writes. A null currinfo adds 0 here
            // and writes nothing there.
            public override fun encodedSize(value: NotificationBluetoothCurrInfo): Int {
                var size = value.unknownFields.size
                size += CameraBluetoothCurrInfo.ADAPTER.encodedSizeWithTag(1, value.currinfo)
                return size
            }

            public override fun encode(writer: ProtoWriter, value: NotificationBluetoothCurrInfo) {
                // The forward encoder emits the preserved unknown bytes first and then tag 1.
                writer.writeBytes(value.unknownFields)
                CameraBluetoothCurrInfo.ADAPTER.encodeWithTag(writer, 1, value.currinfo)
            }

            public override fun encode(writer: ReverseProtoWriter,
                    value: NotificationBluetoothCurrInfo) {
                // Because the reverse writer prepends, writing tag 1 before the unknown bytes
                // still leaves the unknown bytes first in the finished output.
                CameraBluetoothCurrInfo.ADAPTER.encodeWithTag(writer, 1, value.currinfo)
                writer.writeBytes(value.unknownFields)
            }

            public override fun decode(reader: ProtoReader): NotificationBluetoothCurrInfo {
                var currinfo: CameraBluetoothCurrInfo? = null
                // Reads tags until this message ends. Tag 1 becomes currinfo, with a repeated tag
                // 1 keeping the last one read, and all other tags are collected into the returned
                // unknown bytes.
                val unknownFields = reader.forEachTag { tag ->
                when (tag) {
                  1 -> currinfo = CameraBluetoothCurrInfo.ADAPTER.decode(reader)
                  else -> reader.readUnknownField(tag)
                }
                }
                return NotificationBluetoothCurrInfo(
                  currinfo = currinfo,
                  unknownFields = unknownFields
                )
            }

            // Delegates redaction of currinfo to its own adapter and clears unknownFields. A null
            // currinfo stays null.
            public override fun redact(value: NotificationBluetoothCurrInfo):
                    NotificationBluetoothCurrInfo = value.copy(
                currinfo = value.currinfo?.let(CameraBluetoothCurrInfo.ADAPTER::redact),
                unknownFields = ByteString.EMPTY
            )
        }

        /**
         * Constant version id for Java serialization of this message type.
         */
        private const val serialVersionUID: Long = 0L
    }
}
