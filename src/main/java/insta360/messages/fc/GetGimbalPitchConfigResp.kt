/*
 * Holds the reply to a gimbal pitch configuration query as an immutable proto3 message with a
 * status code, an optional nested GimbalPitchControlConfig and an unsigned 64-bit version, and
 * turns it into protobuf bytes and back. Callers build it with the constructor, copy or Builder,
 * and the companion ADAPTER does all sizing, encoding, decoding and redaction. A scalar is written
 * only when it is non-zero and the config only when it is non-null, so a field at its default and
 * an absent field read back the same. Tags other than 1 to 3 are kept in unknownFields and written
 * back on encode.
 */
package insta360.messages.fc

import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.WireField
import com.squareup.wire.FieldEncoding
import com.squareup.wire.ProtoReader
import com.squareup.wire.Syntax
import okio.ByteString

class GetGimbalPitchConfigResp(
    @field:WireField(
        adapter = "com.squareup.wire.ProtoAdapter#INT32",
        tag = 1,
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 0
    )
    @JvmField
    val status: Int = 0,

    @field:WireField(
        adapter = "insta360.messages.fc.GimbalPitchControlConfig#ADAPTER",
        tag = 2,
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 1
    )
    @JvmField
    val config: GimbalPitchControlConfig? = null,

    @field:WireField(
        adapter = "com.squareup.wire.ProtoAdapter#UINT64",
        tag = 3,
        label = WireField.Label.OMIT_IDENTITY,
        jsonName = "configVersion",
        schemaIndex = 2
    )
    @JvmField
    val config_version: Long = 0L,

    unknownFields: ByteString = ByteString.EMPTY
) : Message<GetGimbalPitchConfigResp, GetGimbalPitchConfigResp.Builder>(ADAPTER, unknownFields) {

    /**
     * Copies every known field and the kept unknown bytes into a fresh Builder, so calling build()
     * on it unchanged gives a message equal to this one; the Builder's configVersion carries
     * config_version.
     */
    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.status = status
        builder.config = config
        builder.configVersion = config_version
        builder.addUnknownFields(unknownFields)
        return builder
    }

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is GetGimbalPitchConfigResp) return false
        // Unknown bytes take part in equality, so two replies with the same status, config and
        // version but different unrecognised fields are not equal.
        return unknownFields == other.unknownFields
            && status == other.status
            && config == other.config
            && config_version == other.config_version
    }

    override fun hashCode(): Int {
        // The inherited hashCode field caches the result and 0 means not yet computed, so a hash
        // that happens to come out as 0 is worked out again on every call.
        var result = hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + status.hashCode()
            result = result * 37 + (config?.hashCode() ?: 0)
            result = result * 37 + config_version.hashCode()
            hashCode = result
        }
        return result
    }

    override fun toString(): String {
        val result = mutableListOf<String>()
        result += "status=$status"
        // Scalars are always printed but a null config is left out, so a default reply reads
        // GetGimbalPitchConfigResp{status=0, config_version=0}.
        if (config != null) result += "config=$config"
        result += "config_version=$config_version"
        return result.joinToString(prefix = "GetGimbalPitchConfigResp{", separator = ", ", postfix = "}")
    }

    fun copy(
        status: Int = this.status,
        config: GimbalPitchControlConfig? = this.config,
        config_version: Long = this.config_version,
        unknownFields: ByteString = this.unknownFields
    ): GetGimbalPitchConfigResp = GetGimbalPitchConfigResp(status, config, config_version, unknownFields)

    class Builder : Message.Builder<GetGimbalPitchConfigResp, Builder>() {
        @JvmField
        var status: Int = 0
        @JvmField
        var config: GimbalPitchControlConfig? = null
        @JvmField
        var configVersion: Long = 0L

        override fun build(): GetGimbalPitchConfigResp = GetGimbalPitchConfigResp(
            status = status,
            config = config,
            config_version = configVersion,
            unknownFields = buildUnknownFields()
        )
    }

    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<GetGimbalPitchConfigResp> = object : ProtoAdapter<GetGimbalPitchConfigResp>(
            FieldEncoding.LENGTH_DELIMITED,
            GetGimbalPitchConfigResp::class,
            "type.googleapis.com/insta360.messages.fc.GetGimbalPitchConfigResp",
            Syntax.PROTO_3,
            null,
            "commands/gimbal_pitch_config.proto"
        ) {
            override fun encodedSize(value: GetGimbalPitchConfigResp): Int {
                var size = 0
                size += value.unknownFields.size
                // The conditions here must match encode exactly; INT32 writes negatives as a
                // sign-extended 10-byte varint, so status 5 costs 2 bytes (key plus value) while
                // status -1 costs 11.
                if (value.status != 0) size += ProtoAdapter.INT32.encodedSizeWithTag(1, value.status)
                if (value.config != null) size += GimbalPitchControlConfig.ADAPTER.encodedSizeWithTag(2, value.config)
                // UINT64 treats the Long as unsigned, so config_version 300 costs 1 key byte plus
                // 2 value bytes, and any negative Long takes the full 10-byte varint.
                if (value.config_version != 0L) size += ProtoAdapter.UINT64.encodedSizeWithTag(3, value.config_version)
                return size
            }

            override fun encode(writer: ProtoWriter, value: GetGimbalPitchConfigResp) {
                if (value.status != 0) ProtoAdapter.INT32.encodeWithTag(writer, 1, value.status)
                if (value.config != null) GimbalPitchControlConfig.ADAPTER.encodeWithTag(writer, 2, value.config)
                if (value.config_version != 0L) ProtoAdapter.UINT64.encodeWithTag(writer, 3, value.config_version)
                writer.writeBytes(value.unknownFields)
            }

            // The reverse writer takes the fields from last to first.
            override fun encode(writer: ReverseProtoWriter, value: GetGimbalPitchConfigResp) {
                // Unknown bytes are written first here so that they land after all known fields,
                // giving the same byte order as the forward encode.
                writer.writeBytes(value.unknownFields)
                if (value.config_version != 0L) ProtoAdapter.UINT64.encodeWithTag(writer, 3, value.config_version)
                if (value.config != null) GimbalPitchControlConfig.ADAPTER.encodeWithTag(writer, 2, value.config)
                if (value.status != 0) ProtoAdapter.INT32.encodeWithTag(writer, 1, value.status)
            }

            override fun decode(reader: ProtoReader): GetGimbalPitchConfigResp {
                var status = 0
                var config: GimbalPitchControlConfig? = null
                var configVersion = 0L
                // The token is handed to endMessageAndGetUnknownFields at the end, which returns
                // the bytes that readUnknownField kept for unrecognised tags.
                val token = reader.beginMessage()
                while (true) {
                    val tag = reader.nextTag()
                    // nextTag gives -1 once this message's bytes are used up; a repeated known tag
                    // overwrites the earlier value, so the last one wins.
                    if (tag == -1) break
                    when (tag) {
                        1 -> status = ProtoAdapter.INT32.decode(reader)
                        2 -> config = GimbalPitchControlConfig.ADAPTER.decode(reader)
                        3 -> configVersion = ProtoAdapter.UINT64.decode(reader)
                        else -> reader.readUnknownField(tag)
                    }
                }
                return GetGimbalPitchConfigResp(
                    status = status,
                    config = config,
                    config_version = configVersion,
                    unknownFields = reader.endMessageAndGetUnknownFields(token)
                )
            }

            // No field here is marked for redaction, so status and version stay; only the nested
            // config goes through its own adapter's redact, and unknown bytes are dropped.
            override fun redact(value: GetGimbalPitchConfigResp): GetGimbalPitchConfigResp = value.copy(
                config = value.config?.let { GimbalPitchControlConfig.ADAPTER.redact(it) },
                unknownFields = ByteString.EMPTY
            )
        }

        private const val serialVersionUID: Long = 0L
    }
}
