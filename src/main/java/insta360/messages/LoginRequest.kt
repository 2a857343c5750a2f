/*
 * Carries one AiFeatureType value, business_type, and converts it to and from protobuf bytes
 * through the Wire adapter in the companion object. The value defaults to AI_FEATURE_TYPE_NONE,
 * which the adapter never writes and which decode restores when tag 1 is absent, so a default
 * request encodes only its unknown bytes. Builder, copy and newBuilder move the same field plus
 * unknown bytes between forms, and decode keeps unrecognised tags so encode writes them back.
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

class LoginRequest(
    @WireField(
        tag = 1,
        adapter = "insta360.messages.AiFeatureType#ADAPTER",
        label = WireField.Label.OMIT_IDENTITY,
        jsonName = "businessType",
        schemaIndex = 0
    )
    @JvmField
    var business_type: AiFeatureType = AiFeatureType.AI_FEATURE_TYPE_NONE,
    unknownFields: ByteString = ByteString.EMPTY
) : Message<LoginRequest, LoginRequest.Builder>(ADAPTER, unknownFields) {
    /**
     * Hands the field and unknown bytes to a new Builder, whose build turns them back into a
     * request.
     */
    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.businessType = business_type
        builder.addUnknownFields(unknownFields)
        return builder
    }

    /**
     * Two requests are equal only when both their unknown bytes and their business type match.
     */
    override fun equals(other: Any?): Boolean = when {
        other === this -> true
        other !is LoginRequest -> false
        unknownFields != other.unknownFields -> false
        business_type != other.business_type -> false
        else -> true
    }

    /**
     * The fields are mutable, so the hash is recomputed on every call.
     */
    override fun hashCode(): Int {
        // Folds the unknown-bytes hash with the business type hash at factor 37 and stores the
        // result in the field inherited from Message.
        var result = 0
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + business_type.hashCode()
            hashCode = result
        }
        return result
    }

    /**
     * business_type is always printed, even when it is the default.
     */
    override fun toString(): String {
        val arrayList = ArrayList<String>()
        arrayList.add("business_type=${business_type}")
        return arrayList.joinToString(
            separator = ", ",
            prefix = "LoginRequest{",
            postfix = "}"
        )
    }

    fun copy(
        business_type: AiFeatureType = this.business_type,
        unknownFields: ByteString = this.unknownFields
    ): LoginRequest = LoginRequest(business_type, unknownFields)

    class Builder : Message.Builder<LoginRequest, Builder>() {
        @JvmField
        var businessType: AiFeatureType = AiFeatureType.AI_FEATURE_TYPE_NONE
        override fun build(): LoginRequest = LoginRequest(businessType, buildUnknownFields())
    }

    companion object {
        @JvmField
        var ADAPTER: ProtoAdapter<LoginRequest>

        init {
            val protoAdapter =
                object : ProtoAdapter<LoginRequest>(
                    FieldEncoding.LENGTH_DELIMITED,
                    LoginRequest::class,
                    "type.googleapis.com/insta360.messages.LoginRequest",
                    Syntax.PROTO_3,
                    null,
                    "ai_retouch.proto"
                ) {
                    // Only the unknown bytes are dropped; business_type is kept as it is.
                    override fun redact(value: LoginRequest): LoginRequest =
                        value.copy(unknownFields = ByteString.EMPTY)

                    // Unknown bytes are written before the field so that the reversed output
                    // places them after it, as the forward encode does.
                    override fun encode(writer: ReverseProtoWriter, value: LoginRequest) {
                        writer.writeBytes(value.unknownFields)
                        if (value.business_type != AiFeatureType.AI_FEATURE_TYPE_NONE) {
                            AiFeatureType.ADAPTER.encodeWithTag(
                                writer,
                                1,
                                value.business_type
                            )
                        }
                    }

                    // Must match what encode writes: only the unknown bytes when the type is the
                    // default, otherwise those plus a one-byte key for tag 1 and the varint of the
                    // enum number.
                    override fun encodedSize(value: LoginRequest): Int {
                        var size = value.unknownFields.size
                        return if (value.business_type != AiFeatureType.AI_FEATURE_TYPE_NONE) {
                            size + AiFeatureType.ADAPTER.encodedSizeWithTag(
                                1,
                                value.business_type
                            )
                        } else {
                            size
                        }
                    }

                    // Leaves the loop by returning at tag -1. An enum number with no matching
                    // constant keeps the field at NONE or its earlier value and is stored as a
                    // varint unknown field, and any other tag is read into the unknown bytes.
                    override fun decode(reader: ProtoReader): LoginRequest {
                        val decoder = reader.beginMessage()
                        var aiFeatureType = AiFeatureType.AI_FEATURE_TYPE_NONE
                        while (true) {
                            when (val tag = reader.nextTag()) {
                                -1 -> return LoginRequest(
                                    aiFeatureType,
                                    reader.endMessageAndGetUnknownFields(decoder)
                                )
                                1 ->
                                    try {
                                        aiFeatureType = AiFeatureType.ADAPTER.decode(reader)
                                    } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
                                        reader.addUnknownField(
                                            tag,
                                            FieldEncoding.VARINT,
                                            e.value.toLong()
                                        )
                                    }
                                else -> reader.readUnknownField(tag)
                            }
                        }
                    }

                    // Uses the same default-skipping rule as the reverse encode, but writes
                    // forward, with the unknown bytes last.
                    override fun encode(writer: ProtoWriter, value: LoginRequest) {
                        if (value.business_type != AiFeatureType.AI_FEATURE_TYPE_NONE) {
                            AiFeatureType.ADAPTER.encodeWithTag(
                                writer,
                                1,
                                value.business_type
                            )
                        }
                        writer.writeBytes(value.unknownFields)
                    }
                }
            ADAPTER = protoAdapter
        }

        private const val serialVersionUID = 0L
    }
}
