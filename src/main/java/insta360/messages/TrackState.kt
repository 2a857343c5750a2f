/*
 * Carries six proto3 fields: two TrackStatus values, two TransferStatus values, a FileType and a
 * uri string. It converts them to and from protobuf bytes with Wire. Messages are built through
 * the constructor, the Builder or ADAPTER.decode. Encoding goes through ADAPTER, whose encodedSize
 * and two encode paths all skip any field still at its default constant and then add the unknown
 * bytes kept from decoding. Decode tolerates enum numbers it does not recognise by keeping them as
 * unknown bytes under the same tag, so a later encode writes them back out.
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
import com.squareup.wire.internal.sanitize
import okio.ByteString

class TrackState(
        @field:WireField(
                tag = 1,
                adapter = "insta360.messages.TrackStatus#ADAPTER",
                jsonName = "trackState",
                label = WireField.Label.OMIT_IDENTITY,
                schemaIndex = 0
        )
        @JvmField
        val track_state: TrackStatus = TrackStatus.Track_IDLE,
        @field:WireField(
                tag = 2,
                adapter = "insta360.messages.TrackStatus#ADAPTER",
                jsonName = "logState",
                label = WireField.Label.OMIT_IDENTITY,
                schemaIndex = 1
        )
        @JvmField
        val log_state: TrackStatus = TrackStatus.Track_IDLE,
        @field:WireField(
                tag = 3,
                adapter = "insta360.messages.TransferStatus#ADAPTER",
                jsonName = "exportStatus",
                label = WireField.Label.OMIT_IDENTITY,
                schemaIndex = 2
        )
        @JvmField
        val export_status: TransferStatus = TransferStatus.TransferUnknown,
        @field:WireField(
                tag = 4,
                adapter = "insta360.messages.TransferStatus#ADAPTER",
                jsonName = "downloadStatus",
                label = WireField.Label.OMIT_IDENTITY,
                schemaIndex = 3
        )
        @JvmField
        val download_status: TransferStatus = TransferStatus.TransferUnknown,
        @field:WireField(
                tag = 5,
                adapter = "insta360.messages.FileType#ADAPTER",
                jsonName = "fileType",
                label = WireField.Label.OMIT_IDENTITY,
                schemaIndex = 4
        )
        @JvmField
        val file_type: FileType = FileType.UNKNOWN_FILE,
        @field:WireField(
                tag = 6,
                adapter = "com.squareup.wire.ProtoAdapter#STRING",
                label = WireField.Label.OMIT_IDENTITY,
                schemaIndex = 5
        )
        @JvmField
        val uri: String = "",
        unknownFields: ByteString = ByteString.EMPTY
) : Message<TrackState, TrackState.Builder>(ADAPTER, unknownFields) {
    // Property names change from snake_case here to the Builder's camelCase, for example
    // track_state becomes trackState. Unknown bytes are carried over so build() gives back an
    // equal message.
    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.trackState = track_state
        builder.logState = log_state
        builder.exportStatus = export_status
        builder.downloadStatus = download_status
        builder.fileType = file_type
        builder.uri = uri
        builder.addUnknownFields(unknownFields)
        return builder
    }

    // Two instances are equal when their unknown bytes and all six fields match, and the unknown
    // bytes are checked first.
    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is TrackState) return false
        if (unknownFields != other.unknownFields) return false
        if (track_state != other.track_state) return false
        if (log_state != other.log_state) return false
        if (export_status != other.export_status) return false
        if (download_status != other.download_status) return false
        if (file_type != other.file_type) return false
        if (uri != other.uri) return false
        return true
    }

    // Cached in the hashCode field inherited from Message, with 0 meaning not computed yet. The
    // seed is the unknown bytes' hash, and each of the six fields is folded in with a factor of 37
    // in declaration order.
    override fun hashCode(): Int {
        var result = hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + track_state.hashCode()
            result = result * 37 + log_state.hashCode()
            result = result * 37 + export_status.hashCode()
            result = result * 37 + download_status.hashCode()
            result = result * 37 + file_type.hashCode()
            result = result * 37 + uri.hashCode()
            hashCode = result
        }
        return result
    }

    override fun toString(): String {
        val result = mutableListOf<String>()
        result += """track_state=$track_state"""
        result += """log_state=$log_state"""
        result += """export_status=$export_status"""
        result += """download_status=$download_status"""
        result += """file_type=$file_type"""
        // sanitize is Wire's helper for string values in toString. It is applied only to uri, the
        // one free-text field; the other five are printed through their own toString.
        result += """uri=${sanitize(uri)}"""
        return result.joinToString(prefix = "TrackState{", separator = ", ", postfix = "}")
    }

    /**
     * @return [TrackState]
     */
    fun copy(
            track_state: TrackStatus = this.track_state,
            log_state: TrackStatus = this.log_state,
            export_status: TransferStatus = this.export_status,
            download_status: TransferStatus = this.download_status,
            file_type: FileType = this.file_type,
            uri: String = this.uri,
            unknownFields: ByteString = this.unknownFields
    ): TrackState = TrackState(track_state, log_state, export_status, download_status, file_type,
            uri, unknownFields)

    // Defaults match the constructor's, so Builder().build() equals TrackState(), with every field
    // at its default value and no unknown bytes.
    class Builder : Message.Builder<TrackState, Builder>() {
        @JvmField
        var trackState: TrackStatus = TrackStatus.Track_IDLE

        @JvmField
        var logState: TrackStatus = TrackStatus.Track_IDLE

        @JvmField
        var exportStatus: TransferStatus = TransferStatus.TransferUnknown

        @JvmField
        var downloadStatus: TransferStatus = TransferStatus.TransferUnknown

        @JvmField
        var fileType: FileType = FileType.UNKNOWN_FILE

        @JvmField
        var uri: String = ""

        // Passes buildUnknownFields(), so bytes added through the inherited addUnknownFields reach
        // the built message.
        override fun build(): TrackState = TrackState(trackState, logState, exportStatus,
                downloadStatus, fileType, uri, buildUnknownFields())
    }

    companion object {
        /**
         * Built with PROTO_3 syntax and a type URL under type.googleapis.com, which Wire uses when
         * this message is packed into an Any. The last argument names the .proto file the message
         * is declared in.
         */
        @JvmField
        val ADAPTER: ProtoAdapter<TrackState> = object : ProtoAdapter<TrackState>(
                FieldEncoding.LENGTH_DELIMITED,
                TrackState::class,
                "type.googleapis.com/insta360.messages.TrackState",
                Syntax.PROTO_3,
                null,
                "notifications/track.proto"
        ) {
            // Counts each field only when it differs from its default constant, matching encode
            // byte for byte. Enum fields are varints, so with track_state non-default and
            // everything else default the size is the unknown bytes plus one tag byte plus the
            // varint of that constant's value. The uri adds its tag, a length varint and its UTF-8
            // bytes.
            override fun encodedSize(value: TrackState): Int {
                var size = value.unknownFields.size
                if (value.track_state != TrackStatus.Track_IDLE)
                    size += TrackStatus.ADAPTER.encodedSizeWithTag(1, value.track_state)
                if (value.log_state != TrackStatus.Track_IDLE)
                    size += TrackStatus.ADAPTER.encodedSizeWithTag(2, value.log_state)
                if (value.export_status != TransferStatus.TransferUnknown)
                    size += TransferStatus.ADAPTER.encodedSizeWithTag(3, value.export_status)
                if (value.download_status != TransferStatus.TransferUnknown)
                    size += TransferStatus.ADAPTER.encodedSizeWithTag(4, value.download_status)
                if (value.file_type != FileType.UNKNOWN_FILE)
                    size += FileType.ADAPTER.encodedSizeWithTag(5, value.file_type)
                if (value.uri != "") size += ProtoAdapter.STRING.encodedSizeWithTag(6, value.uri)
                return size
            }

            // The forward writer writes tags 1 to 6 in order, then the unknown bytes unchanged. A
            // field at its default, such as log_state at Track_IDLE or an empty uri, produces no
            // bytes and decodes back to that same default.
            override fun encode(writer: ProtoWriter, value: TrackState) {
                if (value.track_state != TrackStatus.Track_IDLE)
                    TrackStatus.ADAPTER.encodeWithTag(writer, 1, value.track_state)
                if (value.log_state != TrackStatus.Track_IDLE)
                    TrackStatus.ADAPTER.encodeWithTag(writer, 2, value.log_state)
                if (value.export_status != TransferStatus.TransferUnknown)
                    TransferStatus.ADAPTER.encodeWithTag(writer, 3, value.export_status)
                if (value.download_status != TransferStatus.TransferUnknown)
                    TransferStatus.ADAPTER.encodeWithTag(writer, 4, value.download_status)
                if (value.file_type != FileType.UNKNOWN_FILE)
                    FileType.ADAPTER.encodeWithTag(writer, 5, value.file_type)
                if (value.uri != "") ProtoAdapter.STRING.encodeWithTag(writer, 6, value.uri)
                writer.writeBytes(value.unknownFields)
            }

            // The reverse writer takes unknown fields first, then fields from the last tag to the first.
            override fun encode(writer: ReverseProtoWriter, value: TrackState) {
                writer.writeBytes(value.unknownFields)
                if (value.uri != "") ProtoAdapter.STRING.encodeWithTag(writer, 6, value.uri)
                if (value.file_type != FileType.UNKNOWN_FILE)
                    FileType.ADAPTER.encodeWithTag(writer, 5, value.file_type)
                if (value.download_status != TransferStatus.TransferUnknown)
                    TransferStatus.ADAPTER.encodeWithTag(writer, 4, value.download_status)
                if (value.export_status != TransferStatus.TransferUnknown)
                    TransferStatus.ADAPTER.encodeWithTag(writer, 3, value.export_status)
                if (value.log_state != TrackStatus.Track_IDLE)
                    TrackStatus.ADAPTER.encodeWithTag(writer, 2, value.log_state)
                if (value.track_state != TrackStatus.Track_IDLE)
                    TrackStatus.ADAPTER.encodeWithTag(writer, 1, value.track_state)
            }

            // Every local starts at the default that encode leaves out, so any tag missing from
            // the input leaves its field at that default.
            override fun decode(reader: ProtoReader): TrackState {
                var track_state: TrackStatus = TrackStatus.Track_IDLE
                var log_state: TrackStatus = TrackStatus.Track_IDLE
                var export_status: TransferStatus = TransferStatus.TransferUnknown
                var download_status: TransferStatus = TransferStatus.TransferUnknown
                var file_type: FileType = FileType.UNKNOWN_FILE
                var uri: String = ""
                // forEachTag visits each tag until the message ends. It returns the unknown bytes
                // collected by readUnknownField and addUnknownField.
                val unknownFields = reader.forEachTag { tag ->
                    when (tag) {
                        // An enum number with no matching constant makes the adapter throw
                        // EnumConstantNotFoundException. The catch stores the raw number as a
                        // VARINT unknown field under the same tag and leaves the field at its
                        // default. Example: if tag 3 carries 99 and TransferStatus has no constant
                        // for 99, export_status stays TransferUnknown and 99 is kept in
                        // unknownFields, so re-encoding writes tag 3 with 99 again.
                        1 -> try {
                            track_state = TrackStatus.ADAPTER.decode(reader)
                        } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
                            reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
                        }
                        2 -> try {
                            log_state = TrackStatus.ADAPTER.decode(reader)
                        } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
                            reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
                        }
                        3 -> try {
                            export_status = TransferStatus.ADAPTER.decode(reader)
                        } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
                            reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
                        }
                        4 -> try {
                            download_status = TransferStatus.ADAPTER.decode(reader)
                        } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
                            reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
                        }
                        5 -> try {
                            file_type = FileType.ADAPTER.decode(reader)
                        } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
                            reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
                        }
                        // uri needs no catch because a string decodes without an enum lookup; a
                        // later tag 6 overwrites an earlier one.
                        6 -> uri = ProtoAdapter.STRING.decode(reader)
                        else -> reader.readUnknownField(tag)
                    }
                }
                return TrackState(
                        track_state = track_state,
                        log_state = log_state,
                        export_status = export_status,
                        download_status = download_status,
                        file_type = file_type,
                        uri = uri,
                        unknownFields = unknownFields
                )
            }

            // Removes only the unknown bytes, including any enum numbers that decode stored there.
            // The six known fields are copied unchanged because none of them is marked redacted.
            override fun redact(value: TrackState): TrackState = value.copy(
                    unknownFields = ByteString.EMPTY
            )
        }
    }
}
