/*
 * Holds a proto3 message with an AiIntentType enum at tag 1 and an int32 at tag 2, and converts it
 * to and from bytes through the ADAPTER in the companion object. Fields left at their defaults are
 * skipped when writing, so an all-default message encodes to just its unknown bytes. Decoding
 * rebuilds an instance and keeps unrecognised tags and unrecognised enum numbers in unknownFields,
 * so they are written back out unchanged. Builder and copy both produce new immutable instances,
 * and newBuilder seeds a Builder from an existing one.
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
 * value_ maps to the schema field named value through declaredName; only the Kotlin property
 * carries the trailing underscore, and the Builder calls the same field value.
 */
class AiIntentCtrl(
    @field:WireField(
        tag = 1,
        adapter = "insta360.messages.AiIntentType#ADAPTER",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 0,
    )
    @JvmField
    val type: AiIntentType = AiIntentType.AI_INTENT_UNKNOWN,
    @field:WireField(
        tag = 2,
        adapter = "com.squareup.wire.ProtoAdapter#INT32",
        schemaIndex = 1,
        declaredName = "value",
        label = WireField.Label.OMIT_IDENTITY,
    )
    @JvmField
    val value_: Int = 0,
    unknownFields: ByteString = ByteString.EMPTY,
) : Message<AiIntentCtrl, AiIntentCtrl.Builder>(ADAPTER, unknownFields) {
    /**
     * Copies both fields and the retained unknown bytes, so building the returned Builder
     * unchanged yields a message equal to this one.
     */
    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.type = type
        builder.value = value_
        builder.addUnknownFields(unknownFields)
        return builder
    }

    /**
     * Unknown bytes take part in equality, so two messages with the same type and value_ differ if
     * one of them carried extra fields from the wire.
     */
    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is AiIntentCtrl) return false
        if (unknownFields != other.unknownFields) return false
        if (type != other.type) return false
        if (value_ != other.value_) return false
        return true
    }

    /**
     * The hash is cached in the inherited hashCode field, and 0 there means not yet computed; a
     * message whose hash happens to be 0 is recomputed on every call.
     */
    override fun hashCode(): Int {
        var result = hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + type.hashCode()
            result = result * 37 + value_.hashCode()
            hashCode = result
        }
        return result
    }

    override fun toString(): String {
        val result = mutableListOf<String>()
        result += "type=$type"
        result += "value_=$value_"
        return result.joinToString(prefix = "AiIntentCtrl{", separator = ", ", postfix = "}")
    }

    fun copy(
        type: AiIntentType = this.type,
        value_: Int = this.value_,
        unknownFields: ByteString = this.unknownFields,
    ): AiIntentCtrl = AiIntentCtrl(type, value_, unknownFields)

    class Builder : Message.Builder<AiIntentCtrl, Builder>() {
        @JvmField
        var type: AiIntentType = AiIntentType.AI_INTENT_UNKNOWN

        @JvmField
        var value: Int = 0

        override fun build(): AiIntentCtrl {
            return AiIntentCtrl(
                type = type,
                value_ = value,
                unknownFields = buildUnknownFields(),
            )
        }
    }

    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<AiIntentCtrl> = object : ProtoAdapter<AiIntentCtrl>(
            FieldEncoding.LENGTH_DELIMITED,
            AiIntentCtrl::class,
            "type.googleapis.com/insta360.messages.AiIntentCtrl",
            Syntax.PROTO_3,
            null,
            "ai_feature.proto"
        ) {
            // Must agree byte for byte with encode, counting a field only when it is not its
            // default. For example, value_ = 5 adds one tag byte and one varint byte, 2 in all,
            // while a negative value_ takes a 10-byte varint plus the tag, 11 bytes.
            override fun encodedSize(value: AiIntentCtrl): Int {
                var size = value.unknownFields.size
                if (value.type != AiIntentType.AI_INTENT_UNKNOWN) {
                    size += AiIntentType.ADAPTER.encodedSizeWithTag(1, value.type)
                }
                if (value.value_ != 0) {
                    size += ProtoAdapter.INT32.encodedSizeWithTag(2, value.value_)
                }
                return size
            }

            override fun encode(writer: ProtoWriter, value: AiIntentCtrl) {
                if (value.type != AiIntentType.AI_INTENT_UNKNOWN) {
                    AiIntentType.ADAPTER.encodeWithTag(writer, 1, value.type)
                }
                if (value.value_ != 0) {
                    ProtoAdapter.INT32.encodeWithTag(writer, 2, value.value_)
                }
                writer.writeBytes(value.unknownFields)
            }

            // The reverse writer prepends, so the steps run opposite to the forward encode:
            // unknown bytes, then tag 2, then tag 1, which gives the same final byte order.
            override fun encode(writer: ReverseProtoWriter, value: AiIntentCtrl) {
                writer.writeBytes(value.unknownFields)
                if (value.value_ != 0) {
                    ProtoAdapter.INT32.encodeWithTag(writer, 2, value.value_)
                }
                if (value.type != AiIntentType.AI_INTENT_UNKNOWN) {
                    AiIntentType.ADAPTER.encodeWithTag(writer, 1, value.type)
                }
            }

            // Reads tags until nextTag returns -1 at the end of this message; when a tag appears
            // twice, the later value replaces the earlier one.
            override fun decode(reader: ProtoReader): AiIntentCtrl {
                var type: AiIntentType = AiIntentType.AI_INTENT_UNKNOWN
                val token = reader.beginMessage()
                var value_: Int = 0
                while (true) {
                    val tag = reader.nextTag()
                    if (tag == -1) break
                    when (tag) {
                        1 -> try {
                            type = AiIntentType.ADAPTER.decode(reader)
                        } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
                            // An enum value this build does not know is kept as an unknown field
                            reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
                        }
                        2 -> value_ = ProtoAdapter.INT32.decode(reader)
                        else -> reader.readUnknownField(tag)
                    }
                }
                // Must follow the loop, because it closes the message opened by beginMessage with
                // the same token and returns the bytes of every field passed to readUnknownField
                // or addUnknownField.
                val unknownFields = reader.endMessageAndGetUnknownFields(token)
                return AiIntentCtrl(
                    type = type,
                    value_ = value_,
                    unknownFields = unknownFields,
                )
            }

            // Only the unknown bytes are dropped; both fields are kept as they are.
            override fun redact(value: AiIntentCtrl): AiIntentCtrl = value.copy(
                unknownFields = ByteString.EMPTY,
            )
        }

        private const val serialVersionUID: Long = 0L
    }
}
