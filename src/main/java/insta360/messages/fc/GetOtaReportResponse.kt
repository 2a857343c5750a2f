/*
 * Holds a proto3 response made of a return code, a list of OtaReport entries and a latest success
 * report id, and converts it to and from protobuf bytes through the companion ADAPTER handed to
 * the Message constructor. Decoding gathers tags into locals and then constructs one instance,
 * while Builder and copy each produce new instances instead of changing an existing one. Scalar
 * fields are written only when nonzero, so proto3 defaults never appear on the wire. Tags the
 * adapter does not recognise are kept as unknownFields bytes and written back after the known
 * fields.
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
import com.squareup.wire.`internal`.immutableCopyOf
import com.squareup.wire.`internal`.redactElements

/**
 * return_code and latest_success_report_id are UINT32 on the wire but stored in a Kotlin Int, with
 * 0 serving as the proto3 default that encoding skips.
 */
class GetOtaReportResponse(
    @field:WireField(
        tag = 1,
        adapter = "com.squareup.wire.ProtoAdapter#UINT32",
        label = WireField.Label.OMIT_IDENTITY,
        jsonName = "returnCode",
        schemaIndex = 0
    )
    @JvmField
    val return_code: Int = 0,
    ota_reports: List<OtaReport> = emptyList(),
    @field:WireField(
        tag = 3,
        adapter = "com.squareup.wire.ProtoAdapter#UINT32",
        label = WireField.Label.OMIT_IDENTITY,
        jsonName = "latestSuccessReportId",
        schemaIndex = 2
    )
    @JvmField
    val latest_success_report_id: Int = 0,
    unknownFields: ByteString = ByteString.EMPTY
) : Message<GetOtaReportResponse, GetOtaReportResponse.Builder>(ADAPTER, unknownFields) {
    /**
     * Declared in the body rather than the constructor so that the stored list is whatever
     * immutableCopyOf returns for the constructor argument, not the caller's reference.
     */
    @field:WireField(
        tag = 2,
        adapter = "insta360.messages.fc.OtaReport#ADAPTER",
        label = WireField.Label.REPEATED,
        jsonName = "otaReports",
        schemaIndex = 1
    )
    @JvmField
    val ota_reports: List<OtaReport> = immutableCopyOf("ota_reports", ota_reports)

    /**
     * The Builder receives the same list reference, and build passes it through the constructor
     * and immutableCopyOf again.
     */
    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.return_code = return_code
        builder.ota_reports = ota_reports
        builder.latest_success_report_id = latest_success_report_id
        builder.addUnknownFields(unknownFields)
        return builder
    }
    /**
     * unknownFields take part in equality, so two responses with identical known fields but
     * different unrecognised bytes are unequal.
     */
    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is GetOtaReportResponse) return false
        if (unknownFields != other.unknownFields) return false
        if (return_code != other.return_code) return false
        if (ota_reports != other.ota_reports) return false
        if (latest_success_report_id != other.latest_success_report_id) return false
        return true
    }
    /**
     * The hash is cached in super.hashCode, and 0 means "not yet computed", so a message whose
     * hash happens to fold to 0 is recomputed on every call; each field is folded in with a
     * multiplier of 37.
     */
    override fun hashCode(): Int {
        var result = super.hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + return_code.hashCode()
            result = result * 37 + ota_reports.hashCode()
            result = result * 37 + latest_success_report_id.hashCode()
            super.hashCode = result
        }
        return result
    }
    /**
     * An empty ota_reports list is left out of the text, but both scalars are printed even when
     * they are 0, e.g. "GetOtaReportResponse{return_code=0, latest_success_report_id=0}".
     */
    override fun toString(): String {
        val result = ArrayList<String>()
        result += ("return_code=$return_code")
        if (ota_reports.isNotEmpty()) result += ("ota_reports=$ota_reports")
        result += ("latest_success_report_id=$latest_success_report_id")
        return result.joinToString(
            prefix = "GetOtaReportResponse{",
            separator = ", ",
            postfix = "}"
        )
    }

    fun copy(
        return_code: Int = this.return_code,
        ota_reports: List<OtaReport> = this.ota_reports,
        latest_success_report_id: Int = this.latest_success_report_id,
        unknownFields: ByteString = this.unknownFields
    ): GetOtaReportResponse = GetOtaReportResponse(
        return_code = return_code,
        ota_reports = ota_reports,
        latest_success_report_id = latest_success_report_id,
        unknownFields = unknownFields
    )
    /**
     * Mutable staging fields start at the same defaults as the constructor; build attaches any
     * unknown fields added through addUnknownFields.
     */
    class Builder : Message.Builder<GetOtaReportResponse, Builder>() {
        @JvmField
        var return_code: Int = 0
        @JvmField
        var ota_reports: List<OtaReport> = emptyList()
        @JvmField
        var latest_success_report_id: Int = 0
        override fun build(): GetOtaReportResponse = GetOtaReportResponse(
            return_code = return_code,
            ota_reports = ota_reports,
            latest_success_report_id = latest_success_report_id,
            unknownFields = buildUnknownFields()
        )
    }
    companion object {
        /**
         * The type URL, proto3 syntax and source file ota.proto describe this message to Wire.
         */
        @JvmField
        val ADAPTER: ProtoAdapter<GetOtaReportResponse> = object :
            ProtoAdapter<GetOtaReportResponse>(
            FieldEncoding.LENGTH_DELIMITED, 
            GetOtaReportResponse::class, 
            "type.googleapis.com/insta360.messages.fc.GetOtaReportResponse", 
            Syntax.PROTO_3, 
            null, 
            "ota.proto"
        ) {
            // Must agree byte for byte with encode. For example, return_code = 5 adds 2 bytes (one
            // key byte and one varint byte), and latest_success_report_id = 300 adds 3 bytes
            // because 300 needs a two-byte varint.
            override fun encodedSize(value: GetOtaReportResponse): Int {
                var size = value.unknownFields.size
                if (value.return_code != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(1, value.return_code)
                size += OtaReport.ADAPTER.asRepeated().encodedSizeWithTag(2, value.ota_reports)
                if (value.latest_success_report_id != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(3, value.latest_success_report_id)
                return size
            }
            // Forward writing emits tags in ascending order 1, 2, 3 and appends the unknown bytes
            // last.
            override fun encode(writer: ProtoWriter, value: GetOtaReportResponse) {
                if (value.return_code != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 1, value.return_code)
                OtaReport.ADAPTER.asRepeated().encodeWithTag(writer, 2, value.ota_reports)
                if (value.latest_success_report_id != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 3, value.latest_success_report_id)
                writer.writeBytes(value.unknownFields)
            }
            // ReverseProtoWriter fills its buffer from the end, so the calls run in the opposite
            // order to produce the same layout as the forward encode.
            override fun encode(writer: ReverseProtoWriter, value: GetOtaReportResponse) {
                writer.writeBytes(value.unknownFields)
                if (value.latest_success_report_id != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 3, value.latest_success_report_id)
                OtaReport.ADAPTER.asRepeated().encodeWithTag(writer, 2, value.ota_reports)
                if (value.return_code != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 1, value.return_code)
            }
            // Each tag-2 occurrence appends one decoded OtaReport, while a repeated tag 1 or tag 3
            // overwrites the earlier value, so the last value wins. Unrecognised tags are captured
            // by readUnknownField and returned by forEachTag.
            override fun decode(reader: ProtoReader): GetOtaReportResponse {
                var return_code: Int = 0
                val ota_reports: MutableList<OtaReport> = mutableListOf()
                var latest_success_report_id: Int = 0
                val unknownFields = reader.forEachTag { tag ->
                    when (tag) {
                        1 -> return_code = ProtoAdapter.UINT32.decode(reader)
                        2 -> ota_reports.add(OtaReport.ADAPTER.decode(reader))
                        3 -> latest_success_report_id = ProtoAdapter.UINT32.decode(reader)
                        else -> reader.readUnknownField(tag)
                    }
                }
                return GetOtaReportResponse(
                    return_code = return_code,
                    ota_reports = ota_reports,
                    latest_success_report_id = latest_success_report_id,
                    unknownFields = unknownFields
                )
            }
            // Each report is redacted through OtaReport's own adapter, and unknown bytes are
            // dropped. The two scalars are kept as they are.
            override fun redact(value: GetOtaReportResponse): GetOtaReportResponse = value.copy(
                ota_reports = value.ota_reports.redactElements(OtaReport.ADAPTER),
                unknownFields = ByteString.EMPTY
            )
        }
        private const val serialVersionUID: Long = 0L
    }
}
