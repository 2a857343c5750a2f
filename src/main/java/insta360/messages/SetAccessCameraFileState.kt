/*
 * Models a proto3 command message carrying an AccessState value and an unsigned 32-bit bitmap, and
 * converts it to and from protobuf wire bytes through the companion ADAPTER. Instances are
 * immutable, so changes go through copy() or through newBuilder() and Builder.build(). Both paths
 * carry the unknownFields bytes along, so data from fields this code does not know survives a
 * decode and re-encode. Encoding, size calculation and decoding share one rule: a field equal to
 * its default (UNKNOWN or 0) is neither written nor counted, and a missing field decodes to that
 * default.
 */
package insta360.messages

import com.squareup.wire.EnumAdapter
import com.squareup.wire.FieldEncoding
import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum
import com.squareup.wire.WireField
import okio.ByteString
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

/**
 * Tags 1 and 2 must match the schema the peer uses, because renumbering them makes already encoded
 * bytes decode into the wrong field.
 */
class SetAccessCameraFileState(
    @field:WireField(
        tag = 1,
        adapter = "insta360.messages.SetAccessCameraFileState${'$'}AccessState#ADAPTER",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 0
    )
    @JvmField
    val state: AccessState = AccessState.UNKNOWN,
    @field:WireField(
        tag = 2,
        adapter = "com.squareup.wire.ProtoAdapter#UINT32",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 1
    )
    @JvmField
    val bitmap: Int = 0,
    unknownFields: ByteString = ByteString.EMPTY
) : Message<SetAccessCameraFileState, SetAccessCameraFileState.Builder>(ADAPTER, unknownFields) {
    /**
     * Copies both fields and the retained unknown bytes, so newBuilder().build() yields a message
     * equal to this one.
     */
    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.state = state
        builder.bitmap = bitmap
        builder.addUnknownFields(unknownFields)
        return builder
    }

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is SetAccessCameraFileState) return false
        // Unknown bytes take part in equality, so two messages with the same state and bitmap but
        // different retained unknown fields are not equal.
        if (unknownFields != other.unknownFields) return false
        return state == other.state
                && bitmap == other.bitmap
    }

    /**
     * The result is cached in the inherited hashCode field, with zero meaning not yet computed, so
     * a hash that happens to come out as zero is recomputed on every call; caching is sound
     * because every field is immutable.
     */
    override fun hashCode(): Int {
        var result = hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + state.hashCode()
            result = result * 37 + bitmap.hashCode()
            hashCode = result
        }
        return result
    }

    /**
     * Unknown fields are left out of the text, so two unequal messages can print the same.
     */
    override fun toString(): String {
        val result = mutableListOf<String>()
        result += """state=$state"""
        result += """bitmap=$bitmap"""
        return result.joinToString(prefix = "SetAccessCameraFileState{", separator = ", ", postfix = "}")
    }

    fun copy(
        state: AccessState = this.state,
        bitmap: Int = this.bitmap,
        unknownFields: ByteString = this.unknownFields
    ): SetAccessCameraFileState = SetAccessCameraFileState(state, bitmap, unknownFields)

    /**
     * Mutable counterpart used by newBuilder() and the companion build DSL; it starts from the
     * same defaults as the constructor.
     */
    class Builder : Message.Builder<SetAccessCameraFileState, Builder>() {
        @JvmField
        var state: AccessState = AccessState.UNKNOWN
        @JvmField
        var bitmap: Int = 0
        fun state(state: AccessState): Builder {
            this.state = state
            return this
        }

        fun bitmap(bitmap: Int): Builder {
            this.bitmap = bitmap
            return this
        }

        // buildUnknownFields() gathers the bytes added through addUnknownFields, so they survive a
        // rebuild.
        override fun build(): SetAccessCameraFileState {
            return SetAccessCameraFileState(
                state = state,
                bitmap = bitmap,
                unknownFields = buildUnknownFields()
            )
        }
    }

    /**
     * The value numbers are what goes on the wire, so they must not be renumbered; UNKNOWN (0) is
     * the proto3 default and is never written out.
     */
    enum class AccessState(
        override val `value`: Int
    ) : WireEnum {
        UNKNOWN(0),
        IDLE(1),
        EXPORT(2),
        DOWNLOAD(3),
        PLAYBACK(4),
        LIVE_VIEW(5);

        companion object {
            @JvmField
            val ADAPTER: ProtoAdapter<AccessState> = object : EnumAdapter<AccessState>(
                AccessState::class,
                Syntax.PROTO_3,
                UNKNOWN
            ) {
                override fun fromValue(`value`: Int): AccessState? = AccessState.fromValue(value)
            }

            /**
             * Maps a wire number back to a constant; any number outside 0..5 gives null, which the
             * adapter turns into EnumConstantNotFoundException during decode.
             */
            @JvmStatic
            fun fromValue(`value`: Int): AccessState? = when (value) {
                0 -> UNKNOWN
                1 -> IDLE
                2 -> EXPORT
                3 -> DOWNLOAD
                4 -> PLAYBACK
                5 -> LIVE_VIEW
                else -> null
            }
        }
    }

    companion object {
        private const val serialVersionUID: Long = 0L

        @JvmField
        val ADAPTER: ProtoAdapter<SetAccessCameraFileState> = object :
            ProtoAdapter<SetAccessCameraFileState>(
                FieldEncoding.LENGTH_DELIMITED,
                SetAccessCameraFileState::class,
                "type.googleapis.com/insta360.messages.SetAccessCameraFileState",
                Syntax.PROTO_3,
                null,
                "commands/set_access_camera_file_state.proto"
            ) {
            // Must agree exactly with encode(). For example, state DOWNLOAD and bitmap 5 each cost
            // one key byte plus one value byte, 4 bytes in all, plus the length of unknownFields.
            // A negative bitmap is taken as its unsigned 32-bit value and costs 5 value bytes.
            override fun encodedSize(`value`: SetAccessCameraFileState): Int {
                var size = value.unknownFields.size
                if (value.state != SetAccessCameraFileState.AccessState.UNKNOWN) {
                    size += SetAccessCameraFileState.AccessState.ADAPTER.encodedSizeWithTag(1,
                            value.state)
                }
                if (value.bitmap != 0) {
                    size += ProtoAdapter.UINT32.encodedSizeWithTag(2, value.bitmap)
                }
                return size
            }

            // Writes the fields in tag order and appends the retained unknown bytes last.
            override fun encode(writer: ProtoWriter, `value`: SetAccessCameraFileState) {
                if (value.state != SetAccessCameraFileState.AccessState.UNKNOWN) {
                    SetAccessCameraFileState.AccessState.ADAPTER.encodeWithTag(writer, 1,
                            value.state)
                }
                if (value.bitmap != 0) {
                    ProtoAdapter.UINT32.encodeWithTag(writer, 2, value.bitmap)
                }
                writer.writeBytes(value.unknownFields)
            }

            // The reverse writer builds output back to front, so these steps run opposite to the
            // forward encode to produce the same byte sequence.
            override fun encode(writer: ReverseProtoWriter, `value`: SetAccessCameraFileState) {
                writer.writeBytes(value.unknownFields)
                if (value.bitmap != 0) {
                    ProtoAdapter.UINT32.encodeWithTag(writer, 2, value.bitmap)
                }
                if (value.state != SetAccessCameraFileState.AccessState.UNKNOWN) {
                    SetAccessCameraFileState.AccessState.ADAPTER.encodeWithTag(writer, 1,
                            value.state)
                }
            }

            // Fields absent from the input keep their defaults; if a tag appears more than once,
            // the last value read wins.
            override fun decode(reader: ProtoReader): SetAccessCameraFileState {
                var state: SetAccessCameraFileState.AccessState =
                        SetAccessCameraFileState.AccessState.UNKNOWN
                var bitmap: Int = 0
                val unknownFields = reader.forEachTag { tag ->
                    when (tag) {
                        // The raw number is re-added as a varint under tag 1 while state stays at
                        // its prior value, so a re-encode still writes that number back.
                        1 -> try {
                            state = SetAccessCameraFileState.AccessState.ADAPTER.decode(reader)
                        } catch (e: EnumConstantNotFoundException) {
                            // Unrecognized enum values are kept as unknown fields
                            reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
                        }
                        2 -> bitmap = ProtoAdapter.UINT32.decode(reader)
                        else -> reader.readUnknownField(tag)
                    }
                }
                return SetAccessCameraFileState(
                    state = state,
                    bitmap = bitmap,
                    unknownFields = unknownFields
                )
            }

            // Only the unknown bytes are dropped; state and bitmap pass through unchanged.
            override fun redact(`value`: SetAccessCameraFileState): SetAccessCameraFileState {
                return value.copy(unknownFields = ByteString.EMPTY)
            }
        }

        /**
         * Runs body against a fresh Builder, then calls build() once.
         */
        fun build(body: Builder.() -> Unit): SetAccessCameraFileState {
            val builder = Builder()
            builder.body()
            return builder.build()
        }
    }
}
