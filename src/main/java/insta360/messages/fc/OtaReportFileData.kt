/*
 * Holds one OTA report file as a proto3 message: the id of the latest successful report, a list of
 * reports, optional debug data, and any unknown fields read from the wire. The companion adapter
 * converts between this object and protobuf bytes, and the Builder builds it field by field.
 * Decoding collects the fields and then calls the constructor, which makes its own copy of the
 * report list. Encoding writes only fields that differ from their defaults, then the unknown
 * bytes, so a decoded message can be re-encoded without losing tags this class does not know.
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
 * The id is a uint32 held in a Kotlin Int, so wire values above Int.MAX_VALUE read back as
 * negative numbers; for example, 4294967295 becomes -1.
 */
class OtaReportFileData(
  @field:WireField(
      tag = 1,
      adapter = "com.squareup.wire.ProtoAdapter#UINT32",
      label = WireField.Label.OMIT_IDENTITY,
      jsonName = "latestSuccessReportId",
      schemaIndex = 0
  )
  @JvmField
  val latest_success_report_id: Int = 0,
  reports: List<OtaReport> = listOf(),
  @field:WireField(
      tag = 3,
      adapter = "insta360.messages.fc.OtaDebugData#ADAPTER",
      label = WireField.Label.OMIT_IDENTITY,
      jsonName = "debugData",
      schemaIndex = 2
  )
  @JvmField
  val debug_data: OtaDebugData? = null,
  unknownFields: ByteString = ByteString.EMPTY
) : Message<OtaReportFileData, OtaReportFileData.Builder>(ADAPTER, unknownFields) {
  @field:WireField(
      tag = 2,
      adapter = "insta360.messages.fc.OtaReport#ADAPTER",
      label = WireField.Label.REPEATED,
      schemaIndex = 1
  )
  /**
   * The constructor copies the list it is given, so later changes to the caller's list do not
   * reach this message.
   */
  @JvmField
  val reports: List<OtaReport> = immutableCopyOf("reports", reports)

  /**
   * The builder gets the already-copied immutable list, and build() copies it again.
   */
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.latestSuccessReportId = latest_success_report_id
    builder.reports = reports
    builder.debugData = debug_data
    builder.addUnknownFields(unknownFields)
    return builder
  }

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is OtaReportFileData) return false
    // Unknown fields count toward equality, so two messages with the same known fields but
    // different unknown bytes are not equal.
    if (unknownFields != other.unknownFields) return false
    if (latest_success_report_id != other.latest_success_report_id) return false
    if (reports != other.reports) return false
    if (debug_data != other.debug_data) return false
    return true
  }

  override fun hashCode(): Int {
    var result = hashCode
    // Zero marks "not yet computed", so a hash that really comes out as zero is recomputed on each
    // call.
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + latest_success_report_id.hashCode()
      result = result * 37 + reports.hashCode()
      result = result * 37 + (debug_data?.hashCode() ?: 0)
      hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    // The id is always printed, even when it is zero, while empty reports and null debug data are
    // left out.
    result += """latest_success_report_id=$latest_success_report_id"""
    if (reports.isNotEmpty()) result += """reports=$reports"""
    if (debug_data != null) result += """debug_data=$debug_data"""
    return result.joinToString(prefix = "OtaReportFileData{", separator = ", ", postfix = "}")
  }

  /**
   * Omitted arguments keep the current values, including the unknown fields.
   */
  fun copy(
    latest_success_report_id: Int = this.latest_success_report_id,
    reports: List<OtaReport> = this.reports,
    debug_data: OtaDebugData? = this.debug_data,
    unknownFields: ByteString = this.unknownFields
  ): OtaReportFileData = OtaReportFileData(latest_success_report_id, reports, debug_data,
      unknownFields)

  class Builder : Message.Builder<OtaReportFileData, Builder>() {
    @JvmField
    var latestSuccessReportId: Int = 0

    @JvmField
    var reports: List<OtaReport> = listOf()

    @JvmField
    var debugData: OtaDebugData? = null

    // Unknown fields gathered through the builder become part of the new message.
    override fun build(): OtaReportFileData = OtaReportFileData(
      latest_success_report_id = latestSuccessReportId,
      reports = reports,
      debug_data = debugData,
      unknownFields = buildUnknownFields()
    )
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<OtaReportFileData> = object : ProtoAdapter<OtaReportFileData>(
      FieldEncoding.LENGTH_DELIMITED, 
      OtaReportFileData::class, 
      "type.googleapis.com/insta360.messages.fc.OtaReportFileData", 
      Syntax.PROTO_3, 
      null, 
      "ota.proto"
    ) {
      // Must agree byte for byte with both encode methods, since the writer uses this size to
      // prefix nested messages.
      override fun encodedSize(`value`: OtaReportFileData): Int {
        var size = value.unknownFields.size
        if (value.latest_success_report_id != 0) size += UINT32.encodedSizeWithTag(1,
            value.latest_success_report_id)
        // An empty list adds nothing, so no tag-2 entry appears.
        size += OtaReport.ADAPTER.asRepeated().encodedSizeWithTag(2, value.reports)
        if (value.debug_data != null) size += OtaDebugData.ADAPTER.encodedSizeWithTag(3,
            value.debug_data)
        return size
      }

      override fun encode(writer: ProtoWriter, `value`: OtaReportFileData) {
        // A zero id is not written, which follows the proto3 rule that default values are omitted.
        if (value.latest_success_report_id != 0) UINT32.encodeWithTag(writer, 1,
            value.latest_success_report_id)
        OtaReport.ADAPTER.asRepeated().encodeWithTag(writer, 2, value.reports)
        if (value.debug_data != null) OtaDebugData.ADAPTER.encodeWithTag(writer, 3,
            value.debug_data)
        writer.writeBytes(value.unknownFields)
      }

      // The reverse writer takes the fields from last to first.
      override fun encode(writer: ReverseProtoWriter, `value`: OtaReportFileData) {
        // Written first so that, once the output is reversed, the unknown bytes end up last, as in
        // the forward encoder.
        writer.writeBytes(value.unknownFields)
        if (value.debug_data != null) OtaDebugData.ADAPTER.encodeWithTag(writer, 3,
            value.debug_data)
        OtaReport.ADAPTER.asRepeated().encodeWithTag(writer, 2, value.reports)
        if (value.latest_success_report_id != 0) UINT32.encodeWithTag(writer, 1,
            value.latest_success_report_id)
      }

      override fun decode(reader: ProtoReader): OtaReportFileData {
        var latestSuccessReportId: Int = 0
        val reports = mutableListOf<OtaReport>()
        var debugData: OtaDebugData? = null
        // The returned token must be passed to endMessageAndGetUnknownFields so the skipped fields
        // are gathered for this message.
        val unknownFields = reader.beginMessage()
        while (true) {
          val tag = reader.nextTag()
          if (tag == -1) break
          when (tag) {
            // If a tag appears twice, the later value replaces the earlier one. Tag 3 behaves the
            // same way.
            1 -> latestSuccessReportId = UINT32.decode(reader)
            // Every tag-2 entry appends one report, in wire order.
            2 -> reports.add(OtaReport.ADAPTER.decode(reader))
            3 -> debugData = OtaDebugData.ADAPTER.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return OtaReportFileData(
          latest_success_report_id = latestSuccessReportId,
          reports = reports,
          debug_data = debugData,
          unknownFields = reader.endMessageAndGetUnknownFields(unknownFields)
        )
      }

      // Drops all unknown fields and redacts each report and the debug data, but keeps the id.
      override fun redact(`value`: OtaReportFileData): OtaReportFileData = value.copy(
        reports = value.reports.redactElements(OtaReport.ADAPTER),
        debug_data = value.debug_data?.let(OtaDebugData.ADAPTER::redact),
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
