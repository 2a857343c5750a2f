/*
 * Defines a proto3 message, built on the Wire library, that carries a report id, a version string
 * and eight tagged fields in all: besides those two, one camera upgrade error code and five codes
 * of the MCU error type. The companion ADAPTER turns instances into bytes and back. On encode it
 * skips any field that still holds its default (0, "" or the SUCCESS constant). On decode it
 * starts every field at that default and overwrites it from the tags it finds. Builder, newBuilder
 * and copy each make a new instance with some values changed. Every field is a public var, so
 * equals, hashCode and encoding all use whatever values the fields hold at the time of the call.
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
import com.squareup.wire.internal.sanitize
import com.squareup.wire.`internal`.sanitize

/**
 * Report of OTA upgrade error codes.
 */
class OtaReport(
    reportId: Int = 0,
    version: String = "",
    cameraUpgradeErrorCode: OtaCameraErrorCode = OtaCameraErrorCode.OTA_CAMERA_CODE_SUCCESS,
    fcsUpgradeErrorCode: OtaMcuErrorCode = OtaMcuErrorCode.OTA_ERROR_CODE_SUCCESS,
    escUpgradeErrorCode: OtaMcuErrorCode = OtaMcuErrorCode.OTA_ERROR_CODE_SUCCESS,
    ymcuUpgradeErrorCode: OtaMcuErrorCode = OtaMcuErrorCode.OTA_ERROR_CODE_SUCCESS,
    bmsUpgradeErrorCode: OtaMcuErrorCode = OtaMcuErrorCode.OTA_ERROR_CODE_SUCCESS,
    beaconUpgradeErrorCode: OtaMcuErrorCode = OtaMcuErrorCode.OTA_ERROR_CODE_SUCCESS,
    unknownFields: ByteString = ByteString.EMPTY
) : Message<OtaReport, OtaReport.Builder>(ADAPTER, unknownFields) {
    /**
     * Tag 1 is read and written with the UINT32 adapter but stored in a Kotlin Int, so a wire
     * value above 2147483647 shows up here as a negative number. Zero is the identity value and is
     * never encoded.
     */
    @WireField(
        tag = 1,
        adapter = "com.squareup.wire.ProtoAdapter#UINT32",
        label = WireField.Label.OMIT_IDENTITY,
        jsonName = "reportId",
        schemaIndex = 0
    )
    /**
     * Exposed to Java as a plain public field with no getter or setter. It can be reassigned after
     * construction, which changes the result of equals and hashCode.
     */
    @JvmField
    var report_id: Int = reportId

    /**
     * An empty string is the identity value, so an empty version is left out of the encoding and
     * decodes back as "".
     */
    @WireField(
        tag = 2,
        adapter = "com.squareup.wire.ProtoAdapter#STRING",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 1
    )
    @JvmField
    var version: String = version

    /**
     * Camera upgrade error code.
     */
    @WireField(
        tag = 3,
        adapter = "insta360.messages.fc.OtaCameraErrorCode#ADAPTER",
        label = WireField.Label.OMIT_IDENTITY,
        jsonName = "cameraUpgradeErrorCode",
        schemaIndex = 2
    )
    /**
     * Public mutable field. OTA_CAMERA_CODE_SUCCESS is its default, and a report holding that
     * value writes nothing for tag 3.
     */
    @JvmField
    var camera_upgrade_error_code: OtaCameraErrorCode = cameraUpgradeErrorCode

    /**
     * FCS upgrade error code.
     */
    @WireField(
        tag = 4,
        adapter = "insta360.messages.fc.OtaMcuErrorCode#ADAPTER",
        label = WireField.Label.OMIT_IDENTITY,
        jsonName = "fcsUpgradeErrorCode",
        schemaIndex = 3
    )
    /**
     * Tags 4 to 8 share the OtaMcuErrorCode adapter and the default OTA_ERROR_CODE_SUCCESS, and
     * each one is omitted from the encoding while it holds that default.
     */
    @JvmField
    var fcs_upgrade_error_code: OtaMcuErrorCode = fcsUpgradeErrorCode

    /**
     * ESC upgrade error code.
     */
    @WireField(
        tag = 5,
        adapter = "insta360.messages.fc.OtaMcuErrorCode#ADAPTER",
        label = WireField.Label.OMIT_IDENTITY,
        jsonName = "escUpgradeErrorCode",
        schemaIndex = 4
    )
    @JvmField
    var esc_upgrade_error_code: OtaMcuErrorCode = escUpgradeErrorCode

    /*
     * Y MCU upgrade error code.
     */
    @WireField(
        tag = 6,
        adapter = "insta360.messages.fc.OtaMcuErrorCode#ADAPTER",
        label = WireField.Label.OMIT_IDENTITY,
        jsonName = "ymcuUpgradeErrorCode",
        schemaIndex = 5
    )
    @JvmField
    var ymcu_upgrade_error_code: OtaMcuErrorCode = ymcuUpgradeErrorCode

    /*
     * BMS upgrade error code.
     */
    @WireField(
        tag = 7,
        adapter = "insta360.messages.fc.OtaMcuErrorCode#ADAPTER",
        label = WireField.Label.OMIT_IDENTITY,
        jsonName = "bmsUpgradeErrorCode",
        schemaIndex = 6
    )
    @JvmField
    var bms_upgrade_error_code: OtaMcuErrorCode = bmsUpgradeErrorCode

    /*
     * Beacon upgrade error code.
     */
    @WireField(
        tag = 8,
        adapter = "insta360.messages.fc.OtaMcuErrorCode#ADAPTER",
        label = WireField.Label.OMIT_IDENTITY,
        jsonName = "beaconUpgradeErrorCode",
        schemaIndex = 7
    )
    @JvmField
    var beacon_upgrade_error_code: OtaMcuErrorCode = beaconUpgradeErrorCode

    /**
     * Copies each field and the unknown-field bytes into a fresh Builder. Later changes to the
     * builder do not reassign fields of this instance.
     */
    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.reportId = report_id
        builder.version = version
        builder.cameraUpgradeErrorCode = camera_upgrade_error_code
        builder.fcsUpgradeErrorCode = fcs_upgrade_error_code
        builder.escUpgradeErrorCode = esc_upgrade_error_code
        builder.ymcuUpgradeErrorCode = ymcu_upgrade_error_code
        builder.bmsUpgradeErrorCode = bms_upgrade_error_code
        builder.beaconUpgradeErrorCode = beacon_upgrade_error_code
        builder.addUnknownFields(unknownFields)
        return builder
    }

    /**
     * Every parameter defaults to the current value, so a caller names only the fields to change.
     * For example, copy(reportId = 7) keeps all other fields and the unknown bytes. redact below
     * relies on this to clear just the unknown fields.
     */
    fun copy(
        reportId: Int = report_id,
        version: String = this.version,
        cameraUpgradeErrorCode: OtaCameraErrorCode = camera_upgrade_error_code,
        fcsUpgradeErrorCode: OtaMcuErrorCode = fcs_upgrade_error_code,
        escUpgradeErrorCode: OtaMcuErrorCode = esc_upgrade_error_code,
        ymcuUpgradeErrorCode: OtaMcuErrorCode = ymcu_upgrade_error_code,
        bmsUpgradeErrorCode: OtaMcuErrorCode = bms_upgrade_error_code,
        beaconUpgradeErrorCode: OtaMcuErrorCode = beacon_upgrade_error_code,
        unknownFields: ByteString = this.unknownFields
    ): OtaReport = OtaReport(
        reportId, version,
        cameraUpgradeErrorCode, fcsUpgradeErrorCode, escUpgradeErrorCode,
        ymcuUpgradeErrorCode, bmsUpgradeErrorCode, beaconUpgradeErrorCode,
        unknownFields
    )

    /**
     * Two reports with the same known fields but different unknown-field bytes compare as unequal,
     * because unknownFields is compared first.
     */
    override fun equals(
        other: Any?
    ) : Boolean {
        if (other === this) return true
        if (other !is OtaReport) return false
        if (unknownFields != other.unknownFields) return false
        if (report_id != other.report_id) return false
        if (version != other.version) return false
        if (camera_upgrade_error_code != other.camera_upgrade_error_code) return false
        if (fcs_upgrade_error_code != other.fcs_upgrade_error_code) return false
        if (esc_upgrade_error_code != other.esc_upgrade_error_code) return false
        if (ymcu_upgrade_error_code != other.ymcu_upgrade_error_code) return false
        if (bms_upgrade_error_code != other.bms_upgrade_error_code) return false
        if (beacon_upgrade_error_code != other.beacon_upgrade_error_code) return false
        return true
    }

    /**
     * The fields are mutable, so the hash is recomputed on every call.
     */
    override fun hashCode(): Int {
        // Each step multiplies the running value by 37 and adds the next field's hash, so the
        // order of the lines changes the result. The final value is also stored in the base
        // class's hashCode property.
        var result = 0
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + report_id.hashCode()
            result = result * 37 + version.hashCode()
            result = result * 37 + camera_upgrade_error_code.hashCode()
            result = result * 37 + fcs_upgrade_error_code.hashCode()
            result = result * 37 + esc_upgrade_error_code.hashCode()
            result = result * 37 + ymcu_upgrade_error_code.hashCode()
            result = result * 37 + bms_upgrade_error_code.hashCode()
            result = result * 37 + beacon_upgrade_error_code.hashCode()
            super.hashCode = result
        }
        return result
    }

    /**
     * The version string goes through Wire's sanitize helper, and the enum fields print through
     * their own toString. Unknown fields are not shown. The output has the form
     * OtaReport{report_id=5, version=..., camera_upgrade_error_code=...}.
     */
    override fun toString(): String {
        val result = mutableListOf<String>()
        result += "report_id=${report_id}"
        result += "version=${sanitize(version)}"
        result += "camera_upgrade_error_code=${camera_upgrade_error_code}"
        result += "fcs_upgrade_error_code=${fcs_upgrade_error_code}"
        result += "esc_upgrade_error_code=${esc_upgrade_error_code}"
        result += "ymcu_upgrade_error_code=${ymcu_upgrade_error_code}"
        result += "bms_upgrade_error_code=${bms_upgrade_error_code}"
        result += "beacon_upgrade_error_code=${beacon_upgrade_error_code}"
        return result.joinToString(prefix = "OtaReport{", separator = ", ", postfix = "}")
    }

    /**
     * A mutable staging object whose fields start at the same defaults as the constructor. Each
     * build() call creates a new OtaReport from the values the builder holds at that moment.
     */
    class Builder : Message.Builder<OtaReport, Builder>() {
        @JvmField
        var reportId: Int = 0

        @JvmField
        var version: kotlin.String = ""

        @JvmField
        var cameraUpgradeErrorCode: OtaCameraErrorCode = OtaCameraErrorCode.OTA_CAMERA_CODE_SUCCESS

        @JvmField
        var fcsUpgradeErrorCode: OtaMcuErrorCode = OtaMcuErrorCode.OTA_ERROR_CODE_SUCCESS

        @JvmField
        var escUpgradeErrorCode: OtaMcuErrorCode = OtaMcuErrorCode.OTA_ERROR_CODE_SUCCESS

        @JvmField
        var ymcuUpgradeErrorCode: OtaMcuErrorCode = OtaMcuErrorCode.OTA_ERROR_CODE_SUCCESS

        @JvmField
        var bmsUpgradeErrorCode: OtaMcuErrorCode = OtaMcuErrorCode.OTA_ERROR_CODE_SUCCESS

        @JvmField
        var beaconUpgradeErrorCode: OtaMcuErrorCode = OtaMcuErrorCode.OTA_ERROR_CODE_SUCCESS

        /**
         * Unknown fields come from buildUnknownFields, so bytes added through addUnknownFields (as
         * newBuilder does) are carried into the new message.
         */
        override fun build(): OtaReport = OtaReport(
            reportId = reportId,
            version = version,
            cameraUpgradeErrorCode = cameraUpgradeErrorCode,
            fcsUpgradeErrorCode = fcsUpgradeErrorCode,
            escUpgradeErrorCode = escUpgradeErrorCode,
            ymcuUpgradeErrorCode = ymcuUpgradeErrorCode,
            bmsUpgradeErrorCode = bmsUpgradeErrorCode,
            beaconUpgradeErrorCode = beaconUpgradeErrorCode,
            unknownFields = buildUnknownFields()
        )
    }

    companion object {
        /**
         * LENGTH_DELIMITED is the encoding used when this message is nested inside another. The
         * type URL is the name used when it is packed into a google.protobuf.Any. Syntax PROTO_3
         * and the source file name are recorded as metadata.
         */
        @JvmField
        val ADAPTER: ProtoAdapter<OtaReport> = object : ProtoAdapter<OtaReport>(
            FieldEncoding.LENGTH_DELIMITED,
            OtaReport::class,
            "type.googleapis.com/insta360.messages.fc.OtaReport",
            Syntax.PROTO_3,
            null,
            "ota.proto"
        ) {
            // Sums the unknown bytes and the tagged size of each field that differs from its
            // default. The skip conditions must match both encode methods exactly. Example: with
            // only report_id = 5, the size is 1 key byte (tag 1, varint) plus 1 value byte, so 2.
            override fun encodedSize(
                value: OtaReport
            ): Int {
                var size = value.unknownFields.size
                if (value.report_id != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(1,
                        value.report_id)
                // A version of "v1" adds 4 bytes here: 1 key byte, 1 length byte and 2 bytes of
                // UTF-8.
                if (value.version != "") size += ProtoAdapter.STRING.encodedSizeWithTag(2,
                        value.version)
                // Each error-code field adds its size only when it is not the SUCCESS constant,
                // the same test the encoders use.
                if (value.camera_upgrade_error_code != OtaCameraErrorCode.OTA_CAMERA_CODE_SUCCESS)
                    size += OtaCameraErrorCode.ADAPTER.encodedSizeWithTag(3, value.camera_upgrade_error_code)
                if (value.fcs_upgrade_error_code != OtaMcuErrorCode.OTA_ERROR_CODE_SUCCESS)
                    size += OtaMcuErrorCode.ADAPTER.encodedSizeWithTag(4, value.fcs_upgrade_error_code)
                if (value.esc_upgrade_error_code != OtaMcuErrorCode.OTA_ERROR_CODE_SUCCESS)
                    size += OtaMcuErrorCode.ADAPTER.encodedSizeWithTag(5, value.esc_upgrade_error_code)
                if (value.ymcu_upgrade_error_code != OtaMcuErrorCode.OTA_ERROR_CODE_SUCCESS)
                    size += OtaMcuErrorCode.ADAPTER.encodedSizeWithTag(6, value.ymcu_upgrade_error_code)
                if (value.bms_upgrade_error_code != OtaMcuErrorCode.OTA_ERROR_CODE_SUCCESS)
                    size += OtaMcuErrorCode.ADAPTER.encodedSizeWithTag(7, value.bms_upgrade_error_code)
                if (value.beacon_upgrade_error_code != OtaMcuErrorCode.OTA_ERROR_CODE_SUCCESS)
                    size += OtaMcuErrorCode.ADAPTER.encodedSizeWithTag(8, value.beacon_upgrade_error_code)
                return size
            }

            // A ReverseProtoWriter places each write in front of the previous ones. Unknown fields
            // are therefore written first and tags 8 down to 1 after them, so the final bytes read
            // tags 1 to 8 followed by the unknown fields. That is the same order the forward
            // encoder produces.
            override fun encode(
                writer: ReverseProtoWriter,
                value: OtaReport
            ) {
                // Written first so that, after the reversal, the unknown fields end up last.
                writer.writeBytes(value.unknownFields)
                if (value.beacon_upgrade_error_code != OtaMcuErrorCode.OTA_ERROR_CODE_SUCCESS)
                    OtaMcuErrorCode.ADAPTER.encodeWithTag(writer, 8, value.beacon_upgrade_error_code)
                if (value.bms_upgrade_error_code != OtaMcuErrorCode.OTA_ERROR_CODE_SUCCESS)
                    OtaMcuErrorCode.ADAPTER.encodeWithTag(writer, 7, value.bms_upgrade_error_code)
                if (value.ymcu_upgrade_error_code != OtaMcuErrorCode.OTA_ERROR_CODE_SUCCESS)
                    OtaMcuErrorCode.ADAPTER.encodeWithTag(writer, 6, value.ymcu_upgrade_error_code)
                if (value.esc_upgrade_error_code != OtaMcuErrorCode.OTA_ERROR_CODE_SUCCESS)
                    OtaMcuErrorCode.ADAPTER.encodeWithTag(writer, 5, value.esc_upgrade_error_code)
                if (value.fcs_upgrade_error_code != OtaMcuErrorCode.OTA_ERROR_CODE_SUCCESS)
                    OtaMcuErrorCode.ADAPTER.encodeWithTag(writer, 4, value.fcs_upgrade_error_code)
                if (value.camera_upgrade_error_code != OtaCameraErrorCode.OTA_CAMERA_CODE_SUCCESS)
                    OtaCameraErrorCode.ADAPTER.encodeWithTag(writer, 3, value.camera_upgrade_error_code)
                if (value.version != "") ProtoAdapter.STRING.encodeWithTag(writer, 2,
                    value.version)
                if (value.report_id != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 1,
                    value.report_id)
            }

            // Forward encoder: writes the non-default fields in ascending tag order and appends
            // the unknown-field bytes last. It gives the same byte layout as the reverse encoder
            // above.
            override fun encode(
                writer: ProtoWriter,
                value: OtaReport
            ) {
                if (value.report_id != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 1,
                    value.report_id)
                if (value.version != "") ProtoAdapter.STRING.encodeWithTag(writer, 2,
                    value.version)
                if (value.camera_upgrade_error_code != OtaCameraErrorCode.OTA_CAMERA_CODE_SUCCESS)
                    OtaCameraErrorCode.ADAPTER.encodeWithTag(writer, 3,
                        value.camera_upgrade_error_code)
                if (value.fcs_upgrade_error_code != OtaMcuErrorCode.OTA_ERROR_CODE_SUCCESS)
                    OtaMcuErrorCode.ADAPTER.encodeWithTag(writer, 4, value.fcs_upgrade_error_code)
                if (value.esc_upgrade_error_code != OtaMcuErrorCode.OTA_ERROR_CODE_SUCCESS)
                    OtaMcuErrorCode.ADAPTER.encodeWithTag(writer, 5, value.esc_upgrade_error_code)
                if (value.ymcu_upgrade_error_code != OtaMcuErrorCode.OTA_ERROR_CODE_SUCCESS)
                    OtaMcuErrorCode.ADAPTER.encodeWithTag(writer, 6, value.ymcu_upgrade_error_code)
                if (value.bms_upgrade_error_code != OtaMcuErrorCode.OTA_ERROR_CODE_SUCCESS)
                    OtaMcuErrorCode.ADAPTER.encodeWithTag(writer, 7, value.bms_upgrade_error_code)
                if (value.beacon_upgrade_error_code != OtaMcuErrorCode.OTA_ERROR_CODE_SUCCESS)
                    OtaMcuErrorCode.ADAPTER.encodeWithTag(writer, 8, value.beacon_upgrade_error_code)
                writer.writeBytes(value.unknownFields)
            }

            // The locals start at the defaults, so a field missing from the input keeps its
            // identity value. If a tag appears more than once, the last value read wins.
            override fun decode(
                reader: ProtoReader
            ): OtaReport {
                var reportId: Int = 0
                var version: String = ""
                var cameraUpgradeErrorCode: OtaCameraErrorCode = OtaCameraErrorCode.OTA_CAMERA_CODE_SUCCESS
                var fcsUpgradeErrorCode: OtaMcuErrorCode = OtaMcuErrorCode.OTA_ERROR_CODE_SUCCESS
                var escUpgradeErrorCode: OtaMcuErrorCode = OtaMcuErrorCode.OTA_ERROR_CODE_SUCCESS
                var ymcuUpgradeErrorCode: OtaMcuErrorCode = OtaMcuErrorCode.OTA_ERROR_CODE_SUCCESS
                var bmsUpgradeErrorCode: OtaMcuErrorCode = OtaMcuErrorCode.OTA_ERROR_CODE_SUCCESS
                var beaconUpgradeErrorCode: OtaMcuErrorCode = OtaMcuErrorCode.OTA_ERROR_CODE_SUCCESS
                // beginMessage returns a token that must be passed to
                // endMessageAndGetUnknownFields below, which closes this message's bounds.
                val unknownFields = reader.beginMessage()
                while (true) {
                    // nextTag returns -1 once the message's bytes are used up. Any tag other than
                    // 1 to 8 goes to readUnknownField and is kept as unknown bytes.
                    val tag = reader.nextTag()
                    when (tag) {
                        -1 -> break
                        // The value is decoded as UINT32 into an Int, as described for the field.
                        1 -> reportId = ProtoAdapter.UINT32.decode(reader)
                        2 -> version = ProtoAdapter.STRING.decode(reader)
                        // If the number on the wire has no matching enum constant, the field keeps
                        // its default and the raw number is saved as an unknown varint under the
                        // same tag. For example, tag 3 with value 99 leaves the camera code at
                        // SUCCESS and stores 99 in unknownFields, so re-encoding writes it back
                        // after the known fields.
                        3 -> try {
                            cameraUpgradeErrorCode = OtaCameraErrorCode.ADAPTER.decode(reader)
                        } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
                            reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
                        }
                        // Tags 4 to 8 follow the same pattern as tag 3: an unrecognized number
                        // becomes an unknown varint field, and the field keeps
                        // OTA_ERROR_CODE_SUCCESS.
                        4 -> try {
                            fcsUpgradeErrorCode = OtaMcuErrorCode.ADAPTER.decode(reader)
                        } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
                            reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
                        }
                        5 -> try {
                            escUpgradeErrorCode = OtaMcuErrorCode.ADAPTER.decode(reader)
                        } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
                            reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
                        }
                        6 -> try {
                            ymcuUpgradeErrorCode = OtaMcuErrorCode.ADAPTER.decode(reader)
                        } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
                            reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
                        }
                        7 -> try {
                            bmsUpgradeErrorCode = OtaMcuErrorCode.ADAPTER.decode(reader)
                        } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
                            reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
                        }
                        8 -> try {
                            beaconUpgradeErrorCode = OtaMcuErrorCode.ADAPTER.decode(reader)
                        } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
                            reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
                        }
                        else -> reader.readUnknownField(tag)
                    }
                }
                // endMessageAndGetUnknownFields returns the bytes of every skipped tag and every
                // unmatched enum value collected while reading this message.
                return OtaReport(
                    reportId, version, cameraUpgradeErrorCode,
                    fcsUpgradeErrorCode, escUpgradeErrorCode, ymcuUpgradeErrorCode,
                    bmsUpgradeErrorCode, beaconUpgradeErrorCode,
                    reader.endMessageAndGetUnknownFields(unknownFields))
            }

            // Only the unknown-field bytes are dropped. All known fields, including version, are
            // kept as they are.
            override fun redact(value: OtaReport)
                : OtaReport = value.copy(unknownFields = ByteString.EMPTY)
        }

        /**
         * A fixed serial version for Java serialization of this class.
         */
        private const val serialVersionUID: Long = 0L
    }
}
