/*
 * Defines a proto3 message that carries three fields: the result of preparing an OTA upload path,
 * the path string and an integer error code. All encoding and decoding goes through the companion
 * ADAPTER, which treats each field's default as absent on the wire and keeps unrecognised bytes in
 * unknownFields. Builder and copy rebuild instances from the same field set, so a round trip
 * preserves unknown data. The nested enum maps wire integers to result constants, and its adapter
 * feeds decode.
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
import com.squareup.wire.internal.sanitize

/**
 * Immutable value whose defaults (SUCCESS, empty path, 0) are exactly the values the adapter
 * leaves off the wire, so a default-constructed instance encodes to zero bytes plus any
 * unknownFields.
 */
class NotificationOtaUploadPath(
        @field:WireField(
                tag = 1,
                adapter = "insta360.messages.NotificationOtaUploadPath\$OtaPreparePathResult#ADAPTER",
                label = WireField.Label.OMIT_IDENTITY,
                jsonName = "otaPreparePathResult",
                schemaIndex = 0
        )
        @JvmField
        val ota_prepare_path_result: OtaPreparePathResult = OtaPreparePathResult.OTA_PREPARE_PATH_SUCCESS,
        @field:WireField(
                tag = 2,
                adapter = "com.squareup.wire.ProtoAdapter#STRING",
                label = WireField.Label.OMIT_IDENTITY,
                jsonName = "uploadPath",
                schemaIndex = 1
        )
        @JvmField
        val upload_path: String = "",
        @field:WireField(
                tag = 3,
                adapter = "com.squareup.wire.ProtoAdapter#INT32",
                label = WireField.Label.OMIT_IDENTITY,
                jsonName = "insErrorCode",
                schemaIndex = 2
        )
        @JvmField
        val ins_error_code: Int = 0,
        unknownFields: ByteString = ByteString.EMPTY
) : Message<NotificationOtaUploadPath, NotificationOtaUploadPath.Builder>(ADAPTER, unknownFields) {
        /**
         * Copies every field and the raw unknown bytes, so build() on the returned builder yields
         * an instance equal to this one.
         */
        override fun newBuilder(): Builder = Builder().also { builder ->
                builder.ota_prepare_path_result = ota_prepare_path_result
                builder.upload_path = upload_path
                builder.ins_error_code = ins_error_code
                builder.addUnknownFields(unknownFields)
        }

        /**
         * unknownFields take part in equality, so two messages with identical fields but different
         * unrecognised bytes compare unequal.
         */
        override fun equals(other: Any?): Boolean {
                if (other === this) return true
                if (other !is NotificationOtaUploadPath) return false
                if (unknownFields != other.unknownFields) return false
                if (ota_prepare_path_result != other.ota_prepare_path_result) return false
                if (upload_path != other.upload_path) return false
                if (ins_error_code != other.ins_error_code) return false
                return true
        }

        /**
         * The result is cached in the inherited hashCode field with 0 meaning not yet computed, so
         * a hash that happens to be 0 is recomputed on every call.
         */
        override fun hashCode(): Int {
                var result = hashCode
                if (result == 0) {
                        result = unknownFields.hashCode()
                        result = result * 37 + ota_prepare_path_result.hashCode()
                        result = result * 37 + upload_path.hashCode()
                        result = result * 37 + ins_error_code.hashCode()
                        hashCode = result
                }
                return result
        }

        /**
         * upload_path goes through Wire's sanitize helper while the enum and the int are printed
         * as they are, and unknownFields are left out of the text.
         */
        override fun toString(): String {
                val result = mutableListOf<String>()
                result += """ota_prepare_path_result=$ota_prepare_path_result"""
                result += """upload_path=${sanitize(upload_path)}"""
                result += """ins_error_code=$ins_error_code"""
                return result.joinToString(prefix = "NotificationOtaUploadPath{", separator = ", ", postfix = "}")
        }

        /**
         * Any argument not passed keeps this instance's value, including unknownFields, which
         * redact overrides.
         */
        fun copy(
                ota_prepare_path_result: OtaPreparePathResult = this.ota_prepare_path_result,
                upload_path: String = this.upload_path,
                ins_error_code: Int = this.ins_error_code,
                unknownFields: ByteString = this.unknownFields
        ): NotificationOtaUploadPath = NotificationOtaUploadPath(ota_prepare_path_result, upload_path, ins_error_code, unknownFields)

        /**
         * Mutable counterpart whose field defaults match the constructor's, so an untouched
         * builder builds the default message.
         */
        class Builder : Message.Builder<NotificationOtaUploadPath, Builder>() {
                @JvmField
                var ota_prepare_path_result: OtaPreparePathResult = OtaPreparePathResult.OTA_PREPARE_PATH_SUCCESS

                @JvmField
                var upload_path: String = ""

                @JvmField
                var ins_error_code: Int = 0

                fun ota_prepare_path_result(ota_prepare_path_result: OtaPreparePathResult) = apply { this.ota_prepare_path_result = ota_prepare_path_result }

                fun upload_path(upload_path: String) = apply { this.upload_path = upload_path }

                fun ins_error_code(ins_error_code: Int) = apply { this.ins_error_code = ins_error_code }

                // buildUnknownFields() supplies whatever was added through addUnknownFields, such
                // as the bytes copied in newBuilder.
                override fun build(): NotificationOtaUploadPath = NotificationOtaUploadPath(
                        ota_prepare_path_result = ota_prepare_path_result,
                        upload_path = upload_path,
                        ins_error_code = ins_error_code,
                        unknownFields = buildUnknownFields()
                )
        }

        /**
         * Wire integers 0 to 2, with 0 as the proto3 default that is never written.
         */
        enum class OtaPreparePathResult(
                override val value: Int
        ) : WireEnum {
                OTA_PREPARE_PATH_SUCCESS(0),
                OTA_PREPARE_PATH_INSUFFICIENT_SPACE(1),
                OTA_PREPARE_PATH_SPACE_CHECK_ERROR(2),
                ;

                companion object {
                        @JvmField
                        val ADAPTER: ProtoAdapter<OtaPreparePathResult> = object : EnumAdapter<OtaPreparePathResult>(
                                OtaPreparePathResult::class,
                                Syntax.PROTO_3,
                                OtaPreparePathResult.OTA_PREPARE_PATH_SUCCESS
                        ) {
                                // Delegates to the companion lookup, so the null it returns for an
                                // unlisted number is what lets decode detect an unknown constant.
                                override fun fromValue(value: Int): OtaPreparePathResult? = OtaPreparePathResult.fromValue(value)
                        }

                        @JvmStatic
                        fun fromValue(value: Int): OtaPreparePathResult? = when (value) {
                                0 -> OtaPreparePathResult.OTA_PREPARE_PATH_SUCCESS
                                1 -> OtaPreparePathResult.OTA_PREPARE_PATH_INSUFFICIENT_SPACE
                                2 -> OtaPreparePathResult.OTA_PREPARE_PATH_SPACE_CHECK_ERROR
                                else -> null
                        }
                }
        }

        companion object {
                private const val serialVersionUID: Long = 0L

                /**
                 * Single codec for this message, registered with its type URL and source proto
                 * path, and used by Message's own encode and decode methods through the
                 * constructor argument.
                 */
                @JvmField
                val ADAPTER: ProtoAdapter<NotificationOtaUploadPath> = object : ProtoAdapter<NotificationOtaUploadPath>(
                        FieldEncoding.LENGTH_DELIMITED,
                        NotificationOtaUploadPath::class,
                        "type.googleapis.com/insta360.messages.NotificationOtaUploadPath",
                        Syntax.PROTO_3,
                        null,
                        "notifications/ota_upload_path.proto"
                ) {
                        // Must add exactly what encode writes. For example, ins_error_code = 5
                        // adds a one-byte tag (3 shl 3 = 24) and a one-byte varint, giving 2
                        // bytes. A negative code such as -1 is written as a ten-byte varint,
                        // giving 11.
                        override fun encodedSize(value: NotificationOtaUploadPath): Int {
                                var size = value.unknownFields.size
                                if (value.ota_prepare_path_result != OtaPreparePathResult.OTA_PREPARE_PATH_SUCCESS) size += OtaPreparePathResult.ADAPTER.encodedSizeWithTag(1, value.ota_prepare_path_result)
                                if (value.upload_path != "") size += ProtoAdapter.STRING.encodedSizeWithTag(2, value.upload_path)
                                if (value.ins_error_code != 0) size += ProtoAdapter.INT32.encodedSizeWithTag(3, value.ins_error_code)
                                return size
                        }

                        // Writes fields in tag order 1, 2, 3, skipping defaults, then appends the
                        // preserved unknown bytes last.
                        override fun encode(writer: ProtoWriter, value: NotificationOtaUploadPath) {
                                if (value.ota_prepare_path_result != OtaPreparePathResult.OTA_PREPARE_PATH_SUCCESS) OtaPreparePathResult.ADAPTER.encodeWithTag(writer, 1, value.ota_prepare_path_result)
                                if (value.upload_path != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.upload_path)
                                if (value.ins_error_code != 0) ProtoAdapter.INT32.encodeWithTag(writer, 3, value.ins_error_code)
                                writer.writeBytes(value.unknownFields)
                        }

                        // The reverse writer builds its output from the end, so the steps run in
                        // the opposite order to make the final bytes match the forward encode.
                        override fun encode(writer: ReverseProtoWriter, value: NotificationOtaUploadPath) {
                                writer.writeBytes(value.unknownFields)
                                if (value.ins_error_code != 0) ProtoAdapter.INT32.encodeWithTag(writer, 3, value.ins_error_code)
                                if (value.upload_path != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.upload_path)
                                if (value.ota_prepare_path_result != OtaPreparePathResult.OTA_PREPARE_PATH_SUCCESS) OtaPreparePathResult.ADAPTER.encodeWithTag(writer, 1, value.ota_prepare_path_result)
                        }

                        // Fields start at their defaults, so a tag missing from the input leaves
                        // the default in place. A tag repeated in the input overwrites the earlier
                        // value, so the last occurrence wins.
                        override fun decode(reader: ProtoReader): NotificationOtaUploadPath {
                                var ota_prepare_path_result: OtaPreparePathResult = NotificationOtaUploadPath.OtaPreparePathResult.OTA_PREPARE_PATH_SUCCESS
                                var upload_path = ""
                                var ins_error_code = 0
                                val unknownFields = reader.forEachTag { tag ->
                                        when (tag) {
                                                // An enum number this code does not list, such as 7,
                                                // leaves the field at SUCCESS and is stored as a
                                                // varint unknown field under tag 1, so re-encoding
                                                // still emits it.
                                                1 -> try {
                                                        ota_prepare_path_result = OtaPreparePathResult.ADAPTER.decode(reader)
                                                } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
                                                        reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
                                                }
                                                // Tags outside 1..3 are read into the unknownFields
                                                // that forEachTag returns.
                                                2 -> upload_path = ProtoAdapter.STRING.decode(reader)
                                                3 -> ins_error_code = ProtoAdapter.INT32.decode(reader)
                                                else -> reader.readUnknownField(tag)
                                        }
                                }
                                return NotificationOtaUploadPath(
                                        ota_prepare_path_result = ota_prepare_path_result,
                                        upload_path = upload_path,
                                        ins_error_code = ins_error_code,
                                        unknownFields = unknownFields
                                )
                        }

                        // Only unknownFields are cleared, and upload_path and the error code pass
                        // through unchanged.
                        override fun redact(value: NotificationOtaUploadPath): NotificationOtaUploadPath = value.copy(
                                unknownFields = ByteString.EMPTY
                        )
                }

                /**
                 * Kotlin-only shortcut that applies the lambda to a fresh Builder and builds it,
                 * hidden from Java callers.
                 */
                @JvmSynthetic
                inline fun build(body: Builder.() -> Unit): NotificationOtaUploadPath = Builder().apply(body).build()
        }
}
