/*
 * Holds a proto3 message with a single AiPhotoQaStatus enum at tag 1 and converts it to and from
 * bytes through the companion ADAPTER. When status is AI_PHOTO_QA_STATUS_UNKNOWN, nothing is
 * written for it, so a default message encodes to only its unknown bytes and decoding empty input
 * yields that default. Status numbers the local enum lacks are kept in unknownFields during decode
 * and emitted again on encode.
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
 * Reading an absent status and reading an explicit AI_PHOTO_QA_STATUS_UNKNOWN give equal objects,
 * because that constant is the default and encode skips it.
 */
class AiPhotoQaCtrl(
    @field:WireField(
        tag = 1,
        adapter = "insta360.messages.AiPhotoQaStatus#ADAPTER",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 0,
    )
    @JvmField
    val status: AiPhotoQaStatus = AiPhotoQaStatus.AI_PHOTO_QA_STATUS_UNKNOWN,
    unknownFields: ByteString = ByteString.EMPTY,
) : Message<AiPhotoQaCtrl, AiPhotoQaCtrl.Builder>(ADAPTER, unknownFields) {
    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.status = status
        builder.addUnknownFields(unknownFields)
        return builder
    }

    /**
     * Retained unknown bytes count, so a message holding an unrecognised status number is not
     * equal to a default one, even though both report AI_PHOTO_QA_STATUS_UNKNOWN.
     */
    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is AiPhotoQaCtrl) return false
        if (unknownFields != other.unknownFields) return false
        if (status != other.status) return false
        return true
    }

    /**
     * Computed on the first call and kept in the inherited hashCode field; a result of zero looks
     * the same as the unset state and is computed again.
     */
    override fun hashCode(): Int {
        var result = hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + status.hashCode()
            hashCode = result
        }
        return result
    }

    override fun toString(): String {
        val result = mutableListOf<String>()
        result += "status=$status"
        return result.joinToString(prefix = "AiPhotoQaCtrl{", separator = ", ", postfix = "}")
    }

    fun copy(
        status: AiPhotoQaStatus = this.status,
        unknownFields: ByteString = this.unknownFields,
    ): AiPhotoQaCtrl = AiPhotoQaCtrl(status, unknownFields)

    class Builder : Message.Builder<AiPhotoQaCtrl, Builder>() {
        @JvmField
        var status: AiPhotoQaStatus = AiPhotoQaStatus.AI_PHOTO_QA_STATUS_UNKNOWN

        override fun build(): AiPhotoQaCtrl {
            return AiPhotoQaCtrl(
                status = status,
                unknownFields = buildUnknownFields(),
            )
        }
    }

    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<AiPhotoQaCtrl> = object : ProtoAdapter<AiPhotoQaCtrl>(
            FieldEncoding.LENGTH_DELIMITED,
            AiPhotoQaCtrl::class,
            "type.googleapis.com/insta360.messages.AiPhotoQaCtrl",
            Syntax.PROTO_3,
            null,
            "ai_feature.proto"
        ) {
            // Adds the tag and the enum's encoded number only when status is set, plus the unknown
            // bytes, and must match what encode writes.
            override fun encodedSize(value: AiPhotoQaCtrl): Int {
                var size = value.unknownFields.size
                if (value.status != AiPhotoQaStatus.AI_PHOTO_QA_STATUS_UNKNOWN) {
                    size += AiPhotoQaStatus.ADAPTER.encodedSizeWithTag(1, value.status)
                }
                return size
            }

            override fun encode(writer: ProtoWriter, value: AiPhotoQaCtrl) {
                if (value.status != AiPhotoQaStatus.AI_PHOTO_QA_STATUS_UNKNOWN) {
                    AiPhotoQaStatus.ADAPTER.encodeWithTag(writer, 1, value.status)
                }
                writer.writeBytes(value.unknownFields)
            }

            // With one field, the order only matters between status and the unknown bytes: the
            // unknown bytes are prepended first, so they end up after status.
            override fun encode(writer: ReverseProtoWriter, value: AiPhotoQaCtrl) {
                writer.writeBytes(value.unknownFields)
                if (value.status != AiPhotoQaStatus.AI_PHOTO_QA_STATUS_UNKNOWN) {
                    AiPhotoQaStatus.ADAPTER.encodeWithTag(writer, 1, value.status)
                }
            }

            // Any tag other than 1 is stored through readUnknownField, and when tag 1 repeats, the
            // last readable status wins.
            override fun decode(reader: ProtoReader): AiPhotoQaCtrl {
                var status: AiPhotoQaStatus = AiPhotoQaStatus.AI_PHOTO_QA_STATUS_UNKNOWN
                val token = reader.beginMessage()
                while (true) {
                    val tag = reader.nextTag()
                    if (tag == -1) break
                    when (tag) {
                        1 -> try {
                            status = AiPhotoQaStatus.ADAPTER.decode(reader)
                        } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
                            // An enum value this build does not know is kept as an unknown field
                            reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
                        }
                        else -> reader.readUnknownField(tag)
                    }
                }
                // Must run after the loop, using the token returned by beginMessage.
                val unknownFields = reader.endMessageAndGetUnknownFields(token)
                return AiPhotoQaCtrl(
                    status = status,
                    unknownFields = unknownFields,
                )
            }

            // Keeps status unchanged and clears only the unknown bytes, which also drops any
            // unrecognised status number saved there.
            override fun redact(value: AiPhotoQaCtrl): AiPhotoQaCtrl = value.copy(
                unknownFields = ByteString.EMPTY,
            )
        }

        private const val serialVersionUID: Long = 0L
    }
}
