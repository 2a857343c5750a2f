/*
 * Holds a proto3 message that pairs a CameraLiveStatus enum with an optional nested
 * CameraLiveParams message, and turns it into wire bytes and back through ADAPTER. live_status
 * defaults to IDLE and is skipped when IDLE, while live_push_params is skipped only when null, so
 * a set but empty nested message is still written and decodes back as non-null. Unrecognised tags
 * and enum numbers are kept as unknown fields; redact clears them and redacts the nested
 * parameters through their own adapter.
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
 * live_push_params is nullable, and null stands for an absent field, unlike the scalar fields,
 * whose absence shows only as a default value.
 */
class CameraLiveInfo(
    @field:WireField(
            adapter = "insta360.messages.CameraLiveStatus#ADAPTER",
            jsonName = "liveStatus",
            schemaIndex = 0,
            tag = 1,
            label = WireField.Label.OMIT_IDENTITY
    )
    @JvmField
    val live_status: CameraLiveStatus = CameraLiveStatus.IDLE,
    @field:WireField(
            adapter = "insta360.messages.CameraLiveParams#ADAPTER",
            jsonName = "livePushParams",
            schemaIndex = 1,
            tag = 2,
            label = WireField.Label.OMIT_IDENTITY
    )
    @JvmField
    val live_push_params: CameraLiveParams? = null,
    unknownFields: ByteString = ByteString.EMPTY
) : Message<CameraLiveInfo, CameraLiveInfo.CameraLiveInfoBuilder>(ADAPTER, unknownFields) {
    override fun newBuilder(): CameraLiveInfoBuilder {
        val builder = CameraLiveInfoBuilder()
        builder.liveStatus = live_status
        builder.livePushParams = live_push_params
        builder.addUnknownFields(unknownFields)
        return builder
    }

    /**
     * Kotlin's == on live_push_params is null-safe and calls CameraLiveParams.equals when both
     * sides are set.
     */
    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is CameraLiveInfo) return false
        if (unknownFields != other.unknownFields) return false
        if (live_status != other.live_status) return false
        if (live_push_params != other.live_push_params) return false
        return true
    }

    override fun hashCode(): Int {
        var result = hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + live_status.hashCode()
            // On a null live_push_params this is Kotlin's nullable hashCode extension, which gives
            // 0, so an absent parameter set adds only the multiply by 37.
            result = result * 37 + live_push_params.hashCode()
            hashCode = result
        }
        return result
    }

    override fun toString(): String {
        val result = mutableListOf<String>()
        result += """live_status=$live_status"""
        // Null parameters are left out of the text instead of being printed as null.
        if (live_push_params != null) {
            result += """live_push_params=$live_push_params"""
        }
        return result.joinToString(prefix = "CameraLiveInfo{", separator = ", ", postfix = "}")
    }

    /**
     * The same CameraLiveParams reference is passed to the new message rather than a copy of it.
     */
    fun copy(
        live_status: CameraLiveStatus = this.live_status,
        live_push_params: CameraLiveParams? = this.live_push_params,
        unknownFields: ByteString = this.unknownFields
    ): CameraLiveInfo = CameraLiveInfo(live_status, live_push_params, unknownFields)

    class CameraLiveInfoBuilder : Message.Builder<CameraLiveInfo, CameraLiveInfoBuilder>() {
        @JvmField
        var liveStatus: CameraLiveStatus = CameraLiveStatus.IDLE
        @JvmField
        var livePushParams: CameraLiveParams? = null
        override fun build(): CameraLiveInfo = CameraLiveInfo(liveStatus, livePushParams,
                buildUnknownFields())
    }

    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<CameraLiveInfo> = object : ProtoAdapter<CameraLiveInfo>(
            FieldEncoding.LENGTH_DELIMITED, 
            CameraLiveInfo::class, 
            "type.googleapis.com/insta360.messages.CameraLiveInfo", 
            Syntax.PROTO_3, 
            null, 
            "camera_live_info.proto"
        ) {
            // The nested size from CameraLiveParams.ADAPTER counts the tag, the length prefix and
            // the nested bytes. Both checks mirror the skip conditions in the two encode methods.
            override fun encodedSize(value: CameraLiveInfo): Int {
                var size = value.unknownFields.size
                if (value.live_status != CameraLiveStatus.IDLE) size +=
                        CameraLiveStatus.ADAPTER.encodedSizeWithTag(1, value.live_status)
                if (value.live_push_params != null) size +=
                        CameraLiveParams.ADAPTER.encodedSizeWithTag(2, value.live_push_params)
                return size
            }

            // The reverse writer takes the unknown fields first and the fields from last to first.
            override fun encode(writer: ReverseProtoWriter, value: CameraLiveInfo) {
                writer.writeBytes(value.unknownFields)
                // Written before live_status because the reverse writer lays out fields from last
                // to first.
                if (value.live_push_params != null) {
                    CameraLiveParams.ADAPTER.encodeWithTag(writer, 2, value.live_push_params)
                }
                if (value.live_status != CameraLiveStatus.IDLE) {
                    CameraLiveStatus.ADAPTER.encodeWithTag(writer, 1, value.live_status)
                }
            }

            override fun encode(writer: ProtoWriter, value: CameraLiveInfo) {
                if (value.live_status != CameraLiveStatus.IDLE) {
                    CameraLiveStatus.ADAPTER.encodeWithTag(writer, 1, value.live_status)
                }
                if (value.live_push_params != null) {
                    CameraLiveParams.ADAPTER.encodeWithTag(writer, 2, value.live_push_params)
                }
                writer.writeBytes(value.unknownFields)
            }

            override fun decode(reader: ProtoReader): CameraLiveInfo {
                var liveStatus: CameraLiveStatus = CameraLiveStatus.IDLE
                var livePushParams: CameraLiveParams? = null
                // Must be paired with endMessageAndGetUnknownFields below, which collects the
                // unknown bytes seen for this message.
                val token = reader.beginMessage()
                while (true) {
                    val tag = reader.nextTag()
                    when (tag) {
                        -1 -> break
                        // An unrecognised status number is stored as a varint unknown field under
                        // tag 1, and liveStatus keeps its earlier value.
                        1 -> try {
                            liveStatus = CameraLiveStatus.ADAPTER.decode(reader)
                        } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
                            reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
                        }
                        // When tag 2 appears more than once, the last nested message read is the
                        // one kept.
                        2 -> livePushParams = CameraLiveParams.ADAPTER.decode(reader)
                        else -> reader.readUnknownField(tag)
                    }
                }
                return CameraLiveInfo(liveStatus, livePushParams,
                        reader.endMessageAndGetUnknownFields(token))
            }

            // Removes this message's unknown fields and passes the nested parameters, when
            // present, to their adapter's redact; a null stays null.
            override fun redact(value: CameraLiveInfo): CameraLiveInfo {
                return value.copy(
                        live_push_params = value.live_push_params?.let
                            { CameraLiveParams.ADAPTER.redact(it) },
                        unknownFields = ByteString.EMPTY
                )
            }
        }

        private const val serialVersionUID: Long = 0L
    }
}
