/*
 * Models a proto3 message, read and written through the Wire library, that carries one enum result
 * at field tag 1 and keeps any bytes it does not model. ADAPTER converts between the message and
 * its wire form. Builder, newBuilder and copy produce new instances, and equals and hashCode
 * compare both the result and the kept bytes. A NONE result is never written, so the encoded form
 * can be empty. An unrecognized number at tag 1 is kept as an unknown varint field, so it survives
 * a decode and re-encode.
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
import java.io.EOFException
import okio.ByteString

/**
 * res defaults to NONE, the enum's zero value. unknownFields holds the raw bytes of fields this
 * class does not model.
 */
class DeleteWifiConnectListResp(
     @field:WireField(tag = 1, adapter = "insta360.messages.DeleteWifiConnectListResp${'$'}Result#ADAPTER", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 0)
     @JvmField
     val res: Result = Result.NONE,
    unknownFields: ByteString = ByteString.EMPTY,
) : Message<DeleteWifiConnectListResp, DeleteWifiConnectListResp.Builder>(ADAPTER, unknownFields) {

    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.res = res
        builder.addUnknownFields(unknownFields)
        return builder
    }

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is DeleteWifiConnectListResp) return false
        if (unknownFields != other.unknownFields) return false
        return res == other.res
    }

    /**
     * The value is cached in the inherited hashCode field, with 0 meaning not yet computed. A
     * message whose hash really is 0 is therefore recomputed on every call.
     */
    override fun hashCode(): Int {
        var result = hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + res.hashCode()
            hashCode = result
        }
        return result
    }

    override fun toString(): String {
        val result = mutableListOf<String>()
        result += """res=$res"""
        return result.joinToString(prefix = "DeleteWifiConnectListResp{", separator = ", ", postfix = "}")
    }

    fun copy(res: Result = this.res, unknownFields: ByteString = this.unknownFields) =
            DeleteWifiConnectListResp(res, unknownFields)

    /**
     * The Builder is a mutable holder whose res field starts at NONE, like the constructor
     * default. Unknown fields come from the base builder through buildUnknownFields.
     */
    class Builder : Message.Builder<DeleteWifiConnectListResp, Builder>() {
        @JvmField
        var res: Result = Result.NONE

        fun res(res: Result): Builder {
            this.res = res
            return this
        }

        @Throws(EOFException::class)
        override fun build(): DeleteWifiConnectListResp = DeleteWifiConnectListResp(
                res,
                buildUnknownFields()
            )
    }

    enum class Result(override val value: Int) : WireEnum {
        NONE(0),
        SUCCESS(1),
        SSID_NOT_FOUND(2),
        ;

        companion object {
            @JvmField
            val ADAPTER: ProtoAdapter<Result> = object : EnumAdapter<Result>(Result::class, Syntax.PROTO_3, NONE) {
                override fun fromValue(value: Int) = Result.fromValue(value)
            }

            @JvmStatic
            fun fromValue(value: Int): Result? = when (value) {
                0 -> NONE
                1 -> SUCCESS
                2 -> SSID_NOT_FOUND
                else -> null
            }
        }
    }

    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<DeleteWifiConnectListResp> = object : ProtoAdapter<DeleteWifiConnectListResp>(
            FieldEncoding.LENGTH_DELIMITED,
            DeleteWifiConnectListResp::class,
            "type.googleapis.com/insta360.messages.DeleteWifiConnectListResp",
            Syntax.PROTO_3,
            null,
            "commands/set_wifi_connect_list.proto"
        ) {
            // For res = SUCCESS the size is 2 bytes, one for the key of field 1 and one for the
            // varint 1, plus the unknown-field bytes. A NONE result adds nothing.
            override fun encodedSize(value: DeleteWifiConnectListResp): Int {
                var size = value.unknownFields.size
                if (value.res != Result.NONE) size += Result.ADAPTER.encodedSizeWithTag(1, value.res)
                return size
            }

            override fun encode(writer: ProtoWriter, value: DeleteWifiConnectListResp) {
                if (value.res != Result.NONE) Result.ADAPTER.encodeWithTag(writer, 1, value.res)
                writer.writeBytes(value.unknownFields)
            }

            // ReverseProtoWriter builds output from the end backward. Writing the unknown fields
            // first therefore places them after res, the same order the forward encode produces.
            override fun encode(writer: ReverseProtoWriter, value: DeleteWifiConnectListResp) {
                writer.writeBytes(value.unknownFields)
                if (value.res != Result.NONE) Result.ADAPTER.encodeWithTag(writer, 1, value.res)
            }

            // If tag 1 appears more than once, the last value wins. An unknown number such as 5
            // leaves res at NONE and is stored as an unknown field instead.
            override fun decode(reader: ProtoReader): DeleteWifiConnectListResp {
                var res: Result = Result.NONE
                val unknownFields = reader.forEachTag { tag ->
                    when (tag) {
                         1 -> try {
                            res = Result.ADAPTER.decode(reader)
                        } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
                            // Unknown enum values are kept as unknown fields
                            reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
                        }
                        else -> reader.readUnknownField(tag)
                    }
                }
                return DeleteWifiConnectListResp(
                    res = res,
                    unknownFields = unknownFields
                )
            }

            // Only the unknown fields are dropped. res is kept as it is.
            override fun redact(value: DeleteWifiConnectListResp): DeleteWifiConnectListResp = value.copy(
                unknownFields = ByteString.EMPTY
            )
        }

        private const val serialVersionUID: Long = 0L

        /**
         * Runs body on a fresh Builder and then builds it, so any field that body does not set
         * keeps its default.
         */
        inline fun build(body: Builder.() -> Unit): DeleteWifiConnectListResp = Builder().apply(body).build()
    }
}
