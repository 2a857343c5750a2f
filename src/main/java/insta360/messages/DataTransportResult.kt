/*
 * Holds one protobuf message of five scalar fields and converts it to and from proto3 wire bytes
 * through the companion ADAPTER. A message comes from the constructor, from copy or from
 * Builder.build, and newBuilder moves every field plus the unknown bytes back into a Builder so
 * that nothing is lost on a round trip. The adapter's encodedSize and both encode methods must
 * skip exactly the same default values, because a caller sizes a buffer or length prefix with one
 * and then writes with the other. Decoding keeps tags it does not recognise as unknown bytes,
 * which are written back after the declared fields.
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
import com.squareup.wire.internal.sanitize
import com.squareup.wire.`internal`.sanitize

class DataTransportResult(
  @WireField(
    tag = 1,
    adapter = "com.squareup.wire.ProtoAdapter#UINT32",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "currentDataIndex",
    schemaIndex = 0
  )
  @JvmField
  val current_data_index: Int = 0,
  @WireField(
    tag = 2,
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "imageIdentifier",
    schemaIndex = 1
  )
  @JvmField
  val image_identifier: String = "",
  @WireField(
    tag = 3,
    adapter = "com.squareup.wire.ProtoAdapter#UINT32",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "chunkIndex",
    schemaIndex = 2
  )
  @JvmField
  val chunk_index: Int = 0,
  @WireField(
    tag = 4,
    adapter = "com.squareup.wire.ProtoAdapter#UINT32",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "chunkTotal",
    schemaIndex = 3
  )
  @JvmField
  val chunk_total: Int = 0,
  @WireField(
    tag = 5,
    adapter = "insta360.messages.DataRetransmitErrorType#ADAPTER",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "errorType",
    schemaIndex = 4
  )
  @JvmField
  val error_type: DataRetransmitErrorType =
      DataRetransmitErrorType.DATA_RETRANSMIT_ERROR_UNKNOWN,
  unknownFields: ByteString = ByteString.EMPTY
) : Message<DataTransportResult, DataTransportResult.Builder>(ADAPTER, unknownFields) {
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.current_data_index = current_data_index
    builder.image_identifier = image_identifier
    builder.chunk_index = chunk_index
    builder.chunk_total = chunk_total
    builder.error_type = error_type
    builder.addUnknownFields(unknownFields)
    return builder
  }

  /**
   * Unknown bytes take part in equality, so two messages with identical declared fields but
   * different unrecognised tags are not equal.
   */
  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is DataTransportResult) return false
    if (unknownFields != other.unknownFields) return false
    if (current_data_index != other.current_data_index) return false
    if (image_identifier != other.image_identifier) return false
    if (chunk_index != other.chunk_index) return false
    if (chunk_total != other.chunk_total) return false
    if (error_type != other.error_type) return false
    return true
  }

  override fun hashCode(): Int {
    // The result is cached in the inherited hashCode field, where 0 means not yet computed, so a
    // message whose hash really comes out as 0 is recomputed on every call.
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + current_data_index.hashCode()
      result = result * 37 + image_identifier.hashCode()
      result = result * 37 + chunk_index.hashCode()
      result = result * 37 + chunk_total.hashCode()
      result = result * 37 + error_type.hashCode()
      hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    result += """current_data_index=$current_data_index"""
    result += """image_identifier=${sanitize(image_identifier)}"""
    result += """chunk_index=$chunk_index"""
    result += """chunk_total=$chunk_total"""
    result += """error_type=$error_type"""
    return result.joinToString(prefix = "DataTransportResult{", separator = ", ", postfix = "}")
  }

  /**
   * Any argument left out keeps this message's value, so copy(chunk_index = 3) changes only that
   * field and keeps the unknown bytes.
   */
  fun copy(
    current_data_index: Int = this.current_data_index,
    image_identifier: String = this.image_identifier,
    chunk_index: Int = this.chunk_index,
    chunk_total: Int = this.chunk_total,
    error_type: DataRetransmitErrorType = this.error_type,
    unknownFields: ByteString = this.unknownFields
  ): DataTransportResult = DataTransportResult(current_data_index, image_identifier, chunk_index,
      chunk_total, error_type, unknownFields)

  /**
   * Its defaults match the constructor's, so Builder().build() equals DataTransportResult() when
   * no unknown fields were added.
   */
  class Builder : Message.Builder<DataTransportResult, Builder>() {
    @JvmField
    var current_data_index: Int = 0

    @JvmField
    var image_identifier: String = ""

    @JvmField
    var chunk_index: Int = 0

    @JvmField
    var chunk_total: Int = 0

    @JvmField
    var error_type: DataRetransmitErrorType =
        DataRetransmitErrorType.DATA_RETRANSMIT_ERROR_UNKNOWN

    override fun build(): DataTransportResult = DataTransportResult(
      current_data_index = current_data_index,
      image_identifier = image_identifier,
      chunk_index = chunk_index,
      chunk_total = chunk_total,
      error_type = error_type,
      unknownFields = buildUnknownFields()
    )
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<DataTransportResult> = object :
        ProtoAdapter<DataTransportResult>(
      FieldEncoding.LENGTH_DELIMITED, 
      DataTransportResult::class, 
      "type.googleapis.com/insta360.messages.DataTransportResult", 
      Syntax.PROTO_3, 
      null, 
      "data_transport.proto"
    ) {
      // Fields equal to 0, the empty string or DATA_RETRANSMIT_ERROR_UNKNOWN add nothing, since
      // proto3 does not write default values. For example chunk_index = 3 and chunk_total = 10
      // with all else default gives 2 + 2 = 4 bytes, one tag byte and one varint byte for each.
      override fun encodedSize(value: DataTransportResult): Int {
        var size = value.unknownFields.size
        // UINT32 takes an Int, so a negative value is written as its unsigned 32-bit form; -1
        // costs a 5-byte varint plus 1 tag byte.
        if (value.current_data_index != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(1,
            value.current_data_index)
        if (value.image_identifier != "") size += ProtoAdapter.STRING.encodedSizeWithTag(2,
            value.image_identifier)
        if (value.chunk_index != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(3,
            value.chunk_index)
        if (value.chunk_total != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(4,
            value.chunk_total)
        if (value.error_type != DataRetransmitErrorType.DATA_RETRANSMIT_ERROR_UNKNOWN) size +=
            DataRetransmitErrorType.ADAPTER.encodedSizeWithTag(5, value.error_type)
        return size
      }

      override fun encode(writer: ProtoWriter, value: DataTransportResult) {
        if (value.current_data_index != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 1,
            value.current_data_index)
        if (value.image_identifier != "") ProtoAdapter.STRING.encodeWithTag(writer, 2,
            value.image_identifier)
        if (value.chunk_index != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 3, value.chunk_index)
        if (value.chunk_total != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 4, value.chunk_total)
        if (value.error_type !=
            DataRetransmitErrorType.DATA_RETRANSMIT_ERROR_UNKNOWN) DataRetransmitErrorType.ADAPTER.encodeWithTag(writer, 5, value.error_type)
        writer.writeBytes(value.unknownFields)
      }

      // The reverse writer takes the fields from last to first.
      override fun encode(writer: ReverseProtoWriter, value: DataTransportResult) {
        // Unknown bytes go first here because this writer fills its buffer backwards, so the
        // finished bytes come out in the same order as the forward encode above.
        writer.writeBytes(value.unknownFields)
        if (value.error_type !=
            DataRetransmitErrorType.DATA_RETRANSMIT_ERROR_UNKNOWN) DataRetransmitErrorType.ADAPTER.encodeWithTag(writer, 5, value.error_type)
        if (value.chunk_total != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 4, value.chunk_total)
        if (value.chunk_index != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 3, value.chunk_index)
        if (value.image_identifier != "") ProtoAdapter.STRING.encodeWithTag(writer, 2,
            value.image_identifier)
        if (value.current_data_index != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 1,
            value.current_data_index)
      }

      // Locals start at the defaults, so a tag absent from the input leaves its field at 0, empty
      // or UNKNOWN; if a tag repeats, the last value read wins.
      override fun decode(reader: ProtoReader): DataTransportResult {
        var current_data_index: Int = 0
        var image_identifier: String = ""
        var chunk_index: Int = 0
        var chunk_total: Int = 0
        var error_type: DataRetransmitErrorType =
            DataRetransmitErrorType.DATA_RETRANSMIT_ERROR_UNKNOWN
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            // A uint32 above Int.MAX_VALUE arrives as a negative Int; 4294967295 decodes as -1.
            1 -> current_data_index = ProtoAdapter.UINT32.decode(reader)
            2 -> image_identifier = ProtoAdapter.STRING.decode(reader)
            3 -> chunk_index = ProtoAdapter.UINT32.decode(reader)
            4 -> chunk_total = ProtoAdapter.UINT32.decode(reader)
            // An enum number that DataRetransmitErrorType does not know does not fail decoding:
            // error_type stays at its default and the raw number is kept as an unknown varint on
            // tag 5, so it is written back out on re-encoding.
            5 -> try {
              error_type = DataRetransmitErrorType.ADAPTER.decode(reader)
            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            else -> reader.readUnknownField(tag)
          }
        }
        return DataTransportResult(
          current_data_index = current_data_index,
          image_identifier = image_identifier,
          chunk_index = chunk_index,
          chunk_total = chunk_total,
          error_type = error_type,
          unknownFields = unknownFields
        )
      }

      // No declared field is marked for redaction, so redacting only drops the unknown bytes and
      // keeps every declared field.
      override fun redact(value: DataTransportResult): DataTransportResult = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
