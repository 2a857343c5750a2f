/*
 * Models a proto3 response that carries a status enum at tag 1 and an unsigned 32-bit index at tag
 * 2, serialized by the Wire library through the companion ADAPTER. Instances come from the
 * constructor, Builder, copy or ADAPTER.decode. Encoding skips any field that holds its default
 * (SUCCESS or 0), and decoding restores those defaults when a field is absent. Field data the
 * decoder does not recognise is kept in unknownFields and written back on encode, so it survives a
 * decode/encode round trip.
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

class PlayBackResp(
    code: ErrorCode = ErrorCode.SUCCESS,
    index: Int = 0,
    unknownFields: ByteString = ByteString.EMPTY
) : Message<PlayBackResp, PlayBackResp.Builder>(ADAPTER, unknownFields) {
    /**
     * OMIT_IDENTITY means SUCCESS is never put on the wire, so a sender cannot tell an explicit
     * SUCCESS from an absent field.
     */
    @WireField(
        tag = 1,
        adapter = "insta360.messages.PlayBackResp${'$'}ErrorCode#ADAPTER",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 0
    )
    @JvmField
    val code: PlayBackResp.ErrorCode = code

    /**
     * The value is read as UINT32 but stored in a signed Int, so wire values above 2147483647
     * appear negative; for example, 4294967295 decodes as -1.
     */
    @WireField(
        tag = 2,
        adapter = "com.squareup.wire.ProtoAdapter#UINT32",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 1
    )
    @JvmField
    val index: Int = index

    /**
     * Unknown fields are copied as well, so build() on the result yields a message equal to this
     * one.
     */
    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.code = code
        builder.index = index
        builder.addUnknownFields(unknownFields)
        return builder
    }

    /**
     * unknownFields takes part in equality, so two messages that differ only in unrecognised data
     * are not equal.
     */
    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is PlayBackResp) return false
        return unknownFields == other.unknownFields &&
            code == other.code &&
            index == other.index
    }

    /**
     * The hash is cached in the inherited hashCode field, with 0 meaning not yet computed. A hash
     * that really works out to 0 is therefore recomputed on each call.
     */
    override fun hashCode(): Int {
        var result = hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + code.hashCode()
            result = result * 37 + index.hashCode()
            hashCode = result
        }
        return result
    }

    /**
     * unknownFields is left out of the text.
     */
    override fun toString(): String {
        val result = mutableListOf<String>()
        result += "code=$code"
        result += "index=$index"
        return result.joinToString(", ", "PlayBackResp{", "}")
    }

    fun copy(
        code: PlayBackResp.ErrorCode = this.code,
        index: Int = this.index,
        unknownFields: ByteString = this.unknownFields
    ) = PlayBackResp(code, index, unknownFields)

    class Builder : Message.Builder<PlayBackResp, Builder>() {
        @JvmField
        var code: PlayBackResp.ErrorCode = ErrorCode.SUCCESS

        @JvmField
        var index: Int = 0

        fun code(code: PlayBackResp.ErrorCode) = apply { this.code = code }

        fun index(index: Int) = apply { this.index = index }

        // Unknown fields added through the inherited addUnknownFields are attached here.
        override fun build() = PlayBackResp(code, index, buildUnknownFields())
    }

    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<PlayBackResp> = object : ProtoAdapter<PlayBackResp>(
            FieldEncoding.LENGTH_DELIMITED,
            PlayBackResp::class,
            "type.googleapis.com/insta360.messages.PlayBackResp",
            Syntax.PROTO_3,
            null,
            "playback.proto"
        ) {
            // This must agree byte for byte with encode and skip the same defaults. For example,
            // code NOFILE with index 0 gives a one-byte key plus a one-byte varint, so 2 bytes
            // plus any unknown fields.
            override fun encodedSize(`value`: PlayBackResp): Int {
                var result = value.unknownFields.size
                if (value.code != ErrorCode.SUCCESS) result += PlayBackResp.ErrorCode.ADAPTER.encodedSizeWithTag(1, value.code)
                if (value.index != 0) result += ProtoAdapter.UINT32.encodedSizeWithTag(2, value.index)
                return result
            }

            override fun encode(writer: ProtoWriter, `value`: PlayBackResp) {
                if (value.code != ErrorCode.SUCCESS) PlayBackResp.ErrorCode.ADAPTER.encodeWithTag(writer, 1, value.code)
                if (value.index != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 2, value.index)
                writer.writeBytes(value.unknownFields)
            }

            // A ReverseProtoWriter fills its buffer back to front, so writing in reverse order
            // (unknown fields, then tag 2, then tag 1) produces the same bytes as the forward
            // encode.
            override fun encode(writer: ReverseProtoWriter, `value`: PlayBackResp) {
                writer.writeBytes(value.unknownFields)
                if (value.index != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 2, value.index)
                if (value.code != ErrorCode.SUCCESS) PlayBackResp.ErrorCode.ADAPTER.encodeWithTag(writer, 1, value.code)
            }

            override fun decode(reader: ProtoReader): PlayBackResp {
                var code: PlayBackResp.ErrorCode = ErrorCode.SUCCESS
                var index: Int = 0
                val token = reader.beginMessage()
                while (true) {
                    // nextTag returns -1 at the end of the message, and any tag other than 1 or 2
                    // is kept through readUnknownField.
                    when (val tag = reader.nextTag()) {
                        -1 -> break
                        1 -> try {
                            code = PlayBackResp.ErrorCode.ADAPTER.decode(reader)
                        } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
                            // A number outside ErrorCode, such as 7, is kept as an unknown varint
                            // at tag 1 instead of failing the decode, and code keeps its earlier
                            // value.
                            reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
                        }
                        2 -> index = ProtoAdapter.UINT32.decode(reader)
                        else -> reader.readUnknownField(tag)
                    }
                }
                return PlayBackResp(
                    code = code,
                    index = index,
                    unknownFields = reader.endMessageAndGetUnknownFields(token)
                )
            }

            // Only the unknown fields are dropped; code and index are kept as they are.
            override fun redact(`value`: PlayBackResp): PlayBackResp = value.copy(
                unknownFields = ByteString.EMPTY
            )
        }

        /**
         * Runs body on a fresh Builder, so any field the body does not set keeps its default.
         */
        inline fun build(body: Builder.() -> Unit): PlayBackResp = Builder().apply(body).build()
    }

    /**
     * Each constant's value is the number written on the wire.
     */
    enum class ErrorCode(
        override val value: Int
    ) : WireEnum {
        SUCCESS(0),
        NOFILE(1),
        NOLRVFILE(2),
        BADFILE(3);

        companion object {
            @JvmField
            val ADAPTER: ProtoAdapter<PlayBackResp.ErrorCode> = object : EnumAdapter<PlayBackResp.ErrorCode>(
                PlayBackResp.ErrorCode::class,
                Syntax.PROTO_3,
                SUCCESS
            ) {
                override fun fromValue(`value`: Int): PlayBackResp.ErrorCode? = PlayBackResp.ErrorCode.fromValue(value)
            }

            @JvmStatic
            fun fromValue(`value`: Int): PlayBackResp.ErrorCode? = when (value) {
                0 -> SUCCESS
                1 -> NOFILE
                2 -> NOLRVFILE
                3 -> BADFILE
                else -> null
            }
        }
    }
}
