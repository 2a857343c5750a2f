/*
 * Models a protocol-buffer message with a uint32 return code, an optional nested OtaDebugData, a
 * uint32 latest-success report id and a repeated list of OtaReport, with the Wire adapter that
 * sizes, encodes, decodes and redacts it. Fields follow proto3 rules: a zero number or a null
 * message is left off the wire, and decode restores those defaults when a tag is absent. Nested
 * values are handled by the OtaDebugData and OtaReport adapters. Unknown tags met in decode are
 * kept in unknownFields and written back after the known fields, and newBuilder and build copy
 * every field so a message can be altered and rebuilt.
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
import com.squareup.wire.internal.immutableCopyOf
import com.squareup.wire.internal.redactElements
import okio.ByteString

/**
 * Both uint32 fields are held in a Kotlin Int, so wire values above 2147483647 appear negative;
 * for example 4294967295 decodes to -1 and encodes back to the same five-byte varint.
 */
class GetOtaDebugDataResponse(
  @WireField(
      tag = 1, 
      adapter = "com.squareup.wire.ProtoAdapter#UINT32", 
      jsonName = "returnCode", 
      schemaIndex = 0, 
      label = WireField.Label.OMIT_IDENTITY
    )
  @JvmField
  public val return_code: Int = 0,
  @WireField(
      tag = 2, 
      adapter = "insta360.messages.fc.OtaDebugData#ADAPTER", 
      jsonName = "debugData", 
      schemaIndex = 1, 
      label = WireField.Label.OMIT_IDENTITY
    )
  @JvmField
  public val debug_data: OtaDebugData? = null,
  @WireField(
      tag = 3, 
      adapter = "com.squareup.wire.ProtoAdapter#UINT32", 
      jsonName = "latestSuccessReportId", 
      schemaIndex = 2, 
      label = WireField.Label.OMIT_IDENTITY
    )
  @JvmField
  public val latest_success_report_id: Int = 0,
  ota_reports: List<OtaReport> = emptyList(),
  unknownFields: ByteString = ByteString.EMPTY
) : Message<GetOtaDebugDataResponse, GetOtaDebugDataResponse.Builder>(ADAPTER, unknownFields) {
  /**
   * Repeated fields are not OMIT_IDENTITY: each element goes out as its own tag-4 record, and an
   * empty list simply writes nothing.
   */
  @WireField(
      tag = 4, 
      adapter = "insta360.messages.fc.OtaReport#ADAPTER", 
      jsonName = "otaReports", 
      schemaIndex = 3, 
      label = WireField.Label.REPEATED
    )
  @JvmField
  public val ota_reports: List<OtaReport> = immutableCopyOf("ota_reports", ota_reports)

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is GetOtaDebugDataResponse) return false
    if (unknownFields != other.unknownFields) return false
    if (return_code != other.return_code) return false
    if (debug_data != other.debug_data) return false
    if (latest_success_report_id != other.latest_success_report_id) return false
    if (ota_reports != other.ota_reports) return false
    return true
  }

  /**
   * The result is cached in the inherited hashCode field, where 0 means not yet computed; all
   * fields are vals, so the cached value stays valid.
   */
  override fun hashCode(): Int {
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + return_code.hashCode()
      result = result * 37 + debug_data.hashCode()
      result = result * 37 + latest_success_report_id.hashCode()
      result = result * 37 + ota_reports.hashCode()
      hashCode = result
    }
    return result
  }

  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.return_code = return_code
    builder.debug_data = debug_data
    builder.latest_success_report_id = latest_success_report_id
    builder.ota_reports = ota_reports
    builder.addUnknownFields(unknownFields)
    return builder
  }

  /**
   * Both numbers are always printed, even at 0, while debug_data and ota_reports appear only when
   * set or non-empty, e.g. GetOtaDebugDataResponse{return_code=0, latest_success_report_id=0} for
   * a default instance.
   */
  override fun toString(): String {
    val result = mutableListOf<String>()
    result += """return_code=${return_code}"""
    if (debug_data != null) result += """debug_data=${debug_data}"""
    result += """latest_success_report_id=${latest_success_report_id}"""
    if (ota_reports.isNotEmpty()) result += """ota_reports=${ota_reports}"""
    return result.joinToString(prefix = "GetOtaDebugDataResponse{", separator = ", ", postfix = "}")
  }

  fun copy(
    return_code: Int = this.return_code,
    debug_data: OtaDebugData? = this.debug_data,
    latest_success_report_id: Int = this.latest_success_report_id,
    ota_reports: List<OtaReport> = this.ota_reports,
    unknownFields: ByteString = this.unknownFields
  ): GetOtaDebugDataResponse = GetOtaDebugDataResponse(return_code, debug_data,
      latest_success_report_id, ota_reports, unknownFields)

  companion object {
    @JvmField
    public val ADAPTER: ProtoAdapter<GetOtaDebugDataResponse> = object : ProtoAdapter<GetOtaDebugDataResponse>(
      FieldEncoding.LENGTH_DELIMITED, 
      GetOtaDebugDataResponse::class,
      "type.googleapis.com/insta360.messages.fc.GetOtaDebugDataResponse", 
      Syntax.PROTO_3, 
      null, 
      "ota.proto"
    ) {
      // Counts tag plus value bytes for each present field: return_code 300 adds 3 (one tag byte,
      // two varint bytes), a zero return_code adds nothing, and the list adds whatever the
      // OtaReport adapter reports for its tag-4 records.
      override fun encodedSize(value: GetOtaDebugDataResponse): Int {
        var size = value.unknownFields.size
        if (value.return_code != 0)
          size += ProtoAdapter.UINT32.encodedSizeWithTag(1, value.return_code)
        if (value.debug_data != null)
          size += OtaDebugData.ADAPTER.encodedSizeWithTag(2, value.debug_data)
        if (value.latest_success_report_id != 0)
          size += ProtoAdapter.UINT32.encodedSizeWithTag(3, value.latest_success_report_id)
        size += OtaReport.ADAPTER.asRepeated().encodedSizeWithTag(4, 
            value.ota_reports)
        return size
      }

      // The reverse writer takes the fields from last to first.
      override fun encode(writer: ReverseProtoWriter, value: GetOtaDebugDataResponse): Unit {
        // The unknown bytes are written first here so that, once the reverse writer's output is
        // read front to back, they sit after all known fields, as in the forward encoder.
        writer.writeBytes(value.unknownFields)
        OtaReport.ADAPTER.asRepeated().encodeWithTag(writer, 4, value.ota_reports)
        if (value.latest_success_report_id != 0)
          ProtoAdapter.UINT32.encodeWithTag(writer, 3, value.latest_success_report_id)
        if (value.debug_data != null)
          OtaDebugData.ADAPTER.encodeWithTag(writer, 2, value.debug_data)
        if (value.return_code != 0)
          ProtoAdapter.UINT32.encodeWithTag(writer, 1, value.return_code)
      }

      // Writes tags in ascending order 1 to 4 and then the unknown bytes, matching the layout the
      // reverse encoder produces.
      override fun encode(writer: ProtoWriter, value: GetOtaDebugDataResponse): Unit {
        if (value.return_code != 0)
          ProtoAdapter.UINT32.encodeWithTag(writer, 1, value.return_code)
        if (value.debug_data != null)
          OtaDebugData.ADAPTER.encodeWithTag(writer, 2, value.debug_data)
        if (value.latest_success_report_id != 0)
          ProtoAdapter.UINT32.encodeWithTag(writer, 3, value.latest_success_report_id)
        OtaReport.ADAPTER.asRepeated().encodeWithTag(writer, 4, value.ota_reports)
        writer.writeBytes(value.unknownFields)
      }

      // The locals start at the proto3 defaults, so any tag missing from the input leaves 0, null
      // or an empty list.
      override fun decode(reader: ProtoReader): GetOtaDebugDataResponse {
        var return_code: Int = 0
        var debug_data: OtaDebugData? = null
        var latest_success_report_id: Int = 0
        val ota_reports = mutableListOf<OtaReport>()
        val unknownFields = reader.beginMessage()
        while (true) {
          val tag = reader.nextTag()
          if (tag == -1) break
          when (tag) {
            1 -> return_code = ProtoAdapter.UINT32.decode(reader)
            // A second tag-2 record replaces the earlier debug_data instead of being combined with
            // it.
            2 -> debug_data = OtaDebugData.ADAPTER.decode(reader)
            3 -> latest_success_report_id = ProtoAdapter.UINT32.decode(reader)
            // Each tag-4 record appends one report, so the list keeps the order of the records on
            // the wire.
            4 -> ota_reports.add(OtaReport.ADAPTER.decode(reader))
            else -> reader.readUnknownField(tag)
          }
        }
        return GetOtaDebugDataResponse(
          return_code = return_code,
          debug_data = debug_data,
          latest_success_report_id = latest_success_report_id,
          ota_reports = ota_reports,
          unknownFields = reader.endMessageAndGetUnknownFields(unknownFields)
        )
      }

      // Keeps both numbers as they are, passes debug_data (when present) and every report through
      // their own adapters' redact, and drops the unknown bytes.
      override fun redact(value: GetOtaDebugDataResponse): GetOtaDebugDataResponse {
        return value.copy(
          debug_data = value.debug_data?.let(OtaDebugData.ADAPTER::redact),
          ota_reports = value.ota_reports.redactElements(OtaReport.ADAPTER),
          unknownFields = ByteString.EMPTY
        )
      }
    }

    private const val serialVersionUID: Long = 0L
  }

  class Builder : Message.Builder<GetOtaDebugDataResponse, Builder>() {
    @JvmField
    public var return_code: Int = 0

    @JvmField
    public var debug_data: OtaDebugData? = null

    @JvmField
    public var latest_success_report_id: Int = 0

    /**
     * Assigning here stores the caller's list as given; it goes through immutableCopyOf only when
     * build constructs the message.
     */
    @JvmField
    public var ota_reports: List<OtaReport> = emptyList()

    override fun build(): GetOtaDebugDataResponse = GetOtaDebugDataResponse(
      return_code = return_code,
      debug_data = debug_data,
      latest_success_report_id = latest_success_report_id,
      ota_reports = ota_reports,
      unknownFields = buildUnknownFields()
    )
  }
}
