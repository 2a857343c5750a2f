/*
 * Holds two proto3 float fields and carries the Wire adapter that sizes, writes, reads and redacts
 * them. All encoding goes through ADAPTER. encodedSize and both encode overloads skip a field
 * whose value equals 0f, then add the unknown-field bytes kept from an earlier decode. decode
 * rebuilds an instance from tags 1 and 2 and keeps every other tag as raw bytes. Instances are
 * immutable, so changes go through copy or through newBuilder and Builder.build, and both carry
 * the unknown fields along so that a decode-then-encode pass keeps tags this class does not model.
 */
package insta360.cloud.message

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
 * Both fields default to 0f, which is also the value left off the wire, so a decoded message with
 * neither tag 1 nor tag 2 equals one built with no arguments.
 */
class ChromaDenoiseParam(
    @field:WireField(adapter = "com.squareup.wire.ProtoAdapter#FLOAT", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 0, tag = 1)
    @JvmField
    val applyISOValue: Float = 0f,
    @field:WireField(adapter = "com.squareup.wire.ProtoAdapter#FLOAT", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 1, tag = 2)
    @JvmField
    val exitISOValue: Float = 0f,
    unknownFields: ByteString = ByteString.EMPTY
) : Message<ChromaDenoiseParam, ChromaDenoiseParam.Builder>(
    ADAPTER, unknownFields
) {

    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<ChromaDenoiseParam> = object : ProtoAdapter<ChromaDenoiseParam>(
            FieldEncoding.LENGTH_DELIMITED,
            ChromaDenoiseParam::class,
            "type.googleapis.com/insta360.cloud.message.ChromaDenoiseParam",
            Syntax.PROTO_3,
            null,
            "ins_export_information.proto"
        ) {
            // equals() compares bit patterns, so -0.0 is not treated as the default value
            override fun encodedSize(value: ChromaDenoiseParam): Int {
                // Each written float costs a one-byte key plus four fixed bytes, so with both
                // values non-zero and no unknown fields the result is 10. This sum must match
                // exactly what encode writes, because it is used to size the length prefix when
                // this message is nested in another.
                var size = value.unknownFields.size
                if (!value.applyISOValue.equals(0f)) size += ProtoAdapter.FLOAT.encodedSizeWithTag(1, value.applyISOValue)
                if (!value.exitISOValue.equals(0f)) size += ProtoAdapter.FLOAT.encodedSizeWithTag(2, value.exitISOValue)
                return size
            }

            // Writes tag 1 before tag 2 and then the preserved unknown bytes; the conditions here
            // must stay identical to those in encodedSize.
            override fun encode(writer: ProtoWriter, value: ChromaDenoiseParam) {
                if (!value.applyISOValue.equals(0f)) ProtoAdapter.FLOAT.encodeWithTag(writer, 1, value.applyISOValue)
                if (!value.exitISOValue.equals(0f)) ProtoAdapter.FLOAT.encodeWithTag(writer, 2, value.exitISOValue)
                writer.writeBytes(value.unknownFields)
            }

            // ReverseProtoWriter fills its buffer from the end, so writing the unknown bytes first
            // and tag 2 before tag 1 yields the same byte order as the forward overload.
            override fun encode(writer: ReverseProtoWriter, value: ChromaDenoiseParam) {
                writer.writeBytes(value.unknownFields)
                if (!value.exitISOValue.equals(0f)) ProtoAdapter.FLOAT.encodeWithTag(writer, 2, value.exitISOValue)
                if (!value.applyISOValue.equals(0f)) ProtoAdapter.FLOAT.encodeWithTag(writer, 1, value.applyISOValue)
            }

            // Locals start at the defaults, so a tag absent from the input stays 0f, and if a tag
            // appears twice the later value replaces the earlier one.
            override fun decode(reader: ProtoReader): ChromaDenoiseParam {
                val token = reader.beginMessage()
                var applyISOValue = 0f
                var exitISOValue = 0f
                while (true) {
                    val tag = reader.nextTag()
                    when (tag) {
                        -1 -> break
                        1 -> applyISOValue = ProtoAdapter.FLOAT.decode(
                            reader
                        ).toFloat()
                        2 -> exitISOValue = ProtoAdapter.FLOAT.decode(
                            reader
                        ).toFloat()
                        else -> reader.readUnknownField(tag)
                    }
                }
                // endMessageAndGetUnknownFields closes the scope opened by beginMessage and
                // returns the bytes of every tag passed to readUnknownField.
                return ChromaDenoiseParam(applyISOValue, exitISOValue, reader.endMessageAndGetUnknownFields(token))
            }

            // Neither float is marked for redaction, so only the preserved unknown bytes are
            // dropped and both values are kept.
            override fun redact(value: ChromaDenoiseParam): ChromaDenoiseParam = value.copy(
                unknownFields = ByteString.EMPTY
            )
        }
        private const val serialVersionUID: Long = 0L
    }
    /**
     * Seeds a fresh Builder with the current values and unknown bytes, so calling build() without
     * changes gives an equal message.
     */
    override fun newBuilder() = Builder().apply {
        this.applyISOValue = this@ChromaDenoiseParam.applyISOValue
        this.exitISOValue = this@ChromaDenoiseParam.exitISOValue
        this.addUnknownFields(this@ChromaDenoiseParam.unknownFields)
    }

    class Builder : Message.Builder<ChromaDenoiseParam, Builder>() {
        @JvmField
        var applyISOValue: Float = 0f

        @JvmField
        var exitISOValue: Float = 0f

        override fun build(): ChromaDenoiseParam = ChromaDenoiseParam(
            applyISOValue, exitISOValue, this.buildUnknownFields()
        )
    }

    fun copy(
        applyISOValue: Float = this.applyISOValue,
        exitISOValue: Float = this.exitISOValue,
        unknownFields: ByteString = this.unknownFields
    ): ChromaDenoiseParam = ChromaDenoiseParam(applyISOValue, exitISOValue, unknownFields)

    /**
     * Unknown bytes are compared first, so two messages with the same floats but different
     * preserved tags are not equal.
     */
    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is ChromaDenoiseParam) return false
        if (this.unknownFields != other.unknownFields) return false
        return applyISOValue == other.applyISOValue && exitISOValue == other.exitISOValue
    }

    /**
     * The result is cached in the base class's hashCode field. A computed value of 0 cannot be
     * told apart from "not yet computed", so in that case it is recomputed on every call.
     */
    override fun hashCode(): Int {
        var result = hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + applyISOValue.hashCode()
            result = result * 37 + exitISOValue.hashCode()
            hashCode = result
        }
        return result
    }

    /**
     * Both floats are printed even when they are 0f, and unknown fields are never shown.
     */
    override fun toString(): String = ArrayList<String>().apply {
        add("applyISOValue=$applyISOValue")
        add("exitISOValue=$exitISOValue")
    }.joinToString(", ", "ChromaDenoiseParam{", "}")
}
