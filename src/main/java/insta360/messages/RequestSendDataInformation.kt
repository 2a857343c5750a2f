/*
 * A protobuf message (proto3, built on the Wire library) that describes a block of data being
 * sent: index and chunk counts, an identifier, a source type, a check type and sum, pixel size,
 * byte total and rotation. Instances are immutable. They are made through the constructor, copy()
 * or the mutable Builder. The companion ADAPTER turns them into wire bytes and back. encodedSize
 * and both encode overloads must skip the same default-valued fields, or the size prefix and the
 * written bytes would disagree. Tags the decoder does not recognise are kept in unknownFields, and
 * every encode path writes them back out, so unknown data survives a decode-then-encode round
 * trip.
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
import com.squareup.wire.internal.sanitize
import okio.ByteString

/**
 * Each constructor default equals the proto3 default for that field. A message built with no
 * arguments therefore encodes to zero bytes, apart from any unknownFields passed in.
 */
class RequestSendDataInformation(
  current_data_index: Int = 0,
  chunk_total: Int = 0,
  image_identifier: String = "",
  data_type: DataSourceType = DataSourceType.DATA_SOURCE_TYPE_UNKNOWN,
  data_total_num: Int = 0,
  check_type: PayloadCheckType = PayloadCheckType.PAYLOAD_CHECK_NONE,
  check_total_sum: Int = 0,
  width_px: Int = 0,
  height_px: Int = 0,
  total_bytes: Int = 0,
  rotation_angle: Int = 0,
  unknownFields: ByteString = ByteString.EMPTY
) : Message<RequestSendDataInformation, RequestSendDataInformation.Builder>(ADAPTER, unknownFields) {
  /**
   * OMIT_IDENTITY means a value of 0 is never written and reads back as 0, so "index 0" and "not
   * set" cannot be told apart. UINT32 is held in a signed Int. For example, a wire value of
   * 4294967295 reads back as -1.
   */
  @WireField(tag = 1, label = WireField.Label.OMIT_IDENTITY, adapter = "com.squareup.wire.ProtoAdapter#UINT32",
      jsonName = "currentDataIndex", schemaIndex = 0)
  @JvmField
  val current_data_index: Int =
      current_data_index

  @WireField(tag = 2, label = WireField.Label.OMIT_IDENTITY, adapter = "com.squareup.wire.ProtoAdapter#UINT32",
      jsonName = "chunkTotal", schemaIndex = 1)
  @JvmField
  val chunk_total: Int =
      chunk_total

  /**
   * The empty string is the identity value here. An empty identifier is left off the wire, and a
   * missing tag 3 decodes to "".
   */
  @WireField(tag = 3, label = WireField.Label.OMIT_IDENTITY, adapter = "com.squareup.wire.ProtoAdapter#STRING",
      jsonName = "imageIdentifier", schemaIndex = 2)
  @JvmField
  val image_identifier: String =
      image_identifier

  /**
   * If decode meets an enum number that DataSourceType does not define, this field keeps
   * DATA_SOURCE_TYPE_UNKNOWN. The raw number is moved into unknownFields instead.
   */
  @WireField(tag = 4, label = WireField.Label.OMIT_IDENTITY, adapter = "insta360.messages.DataSourceType#ADAPTER",
      jsonName = "dataType", schemaIndex = 3)
  @JvmField
  val data_type: DataSourceType =
      data_type

  @WireField(tag = 5, label = WireField.Label.OMIT_IDENTITY, adapter = "com.squareup.wire.ProtoAdapter#UINT32",
      jsonName = "dataTotalNum", schemaIndex = 4)
  @JvmField
  val data_total_num: Int =
      data_total_num

  /**
   * The same rule as data_type applies. Unrecognised numbers leave PAYLOAD_CHECK_NONE here and go
   * to unknownFields, so PAYLOAD_CHECK_NONE is also what a missing tag 6 yields.
   */
  @WireField(tag = 6, label = WireField.Label.OMIT_IDENTITY, adapter = "insta360.messages.PayloadCheckType#ADAPTER",
      jsonName = "checkType", schemaIndex = 5)
  @JvmField
  val check_type: PayloadCheckType =
      check_type

  @WireField(tag = 7, label = WireField.Label.OMIT_IDENTITY, adapter = "com.squareup.wire.ProtoAdapter#UINT32",
      jsonName = "checkTotalSum", schemaIndex = 6)
  @JvmField
  val check_total_sum: Int =
      check_total_sum

  @WireField(tag = 8, label = WireField.Label.OMIT_IDENTITY, adapter = "com.squareup.wire.ProtoAdapter#UINT32",
      jsonName = "widthPx", schemaIndex = 7)
  @JvmField
  val width_px: Int =
      width_px

  @WireField(tag = 9, label = WireField.Label.OMIT_IDENTITY, adapter = "com.squareup.wire.ProtoAdapter#UINT32",
      jsonName = "heightPx", schemaIndex = 8)
  @JvmField
  val height_px: Int =
      height_px

  @WireField(tag = 10, label = WireField.Label.OMIT_IDENTITY, adapter = "com.squareup.wire.ProtoAdapter#UINT32",
      jsonName = "totalBytes", schemaIndex = 9)
  @JvmField
  val total_bytes: Int =
      total_bytes

  @WireField(tag = 11, label = WireField.Label.OMIT_IDENTITY, adapter = "com.squareup.wire.ProtoAdapter#UINT32",
      jsonName = "rotationAngle", schemaIndex = 10)
  @JvmField
  val rotation_angle: Int =
      rotation_angle

  /**
   * Every parameter defaults to the current value, so a call such as copy(chunk_total = 4) changes
   * one field and carries the rest, unknownFields included, into a new instance.
   */
  fun copy(
    current_data_index: Int = this.current_data_index,
    chunk_total: Int = this.chunk_total,
    image_identifier: String = this.image_identifier,
    data_type: DataSourceType = this.data_type,
    data_total_num: Int = this.data_total_num,
    check_type: PayloadCheckType = this.check_type,
    check_total_sum: Int = this.check_total_sum,
    width_px: Int = this.width_px,
    height_px: Int = this.height_px,
    total_bytes: Int = this.total_bytes,
    rotation_angle: Int = this.rotation_angle,
    unknownFields: ByteString = this.unknownFields
  ): RequestSendDataInformation = RequestSendDataInformation(current_data_index, chunk_total,
      image_identifier, data_type, data_total_num, check_type, check_total_sum, width_px, height_px,
      total_bytes, rotation_angle, unknownFields)

  /**
   * unknownFields takes part in equality. Two messages with identical named fields but different
   * preserved unknown bytes are not equal.
   */
  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is RequestSendDataInformation) return false
    if (unknownFields != other.unknownFields) return false
    if (current_data_index != other.current_data_index) return false
    if (chunk_total != other.chunk_total) return false
    if (image_identifier != other.image_identifier) return false
    if (data_type != other.data_type) return false
    if (data_total_num != other.data_total_num) return false
    if (check_type != other.check_type) return false
    if (check_total_sum != other.check_total_sum) return false
    if (width_px != other.width_px) return false
    if (height_px != other.height_px) return false
    if (total_bytes != other.total_bytes) return false
    if (rotation_angle != other.rotation_angle) return false
    return true
  }

  /**
   * The result is cached in the base class field. 0 stands for "not yet computed", so a hash that
   * really works out to 0 is recomputed on each call. The cache stays valid because every field is
   * a val.
   */
  override fun hashCode(): Int {
    var result = super.hashCode
    if (result == 0) {
      // The fold starts from unknownFields and multiplies by 37 before each field is added. With
      // an empty unknownFields and current_data_index 2, the second step gives 37 times the empty
      // hash plus 2.
      result = unknownFields.hashCode()
      result = result * 37 + current_data_index.hashCode()
      result = result * 37 + chunk_total.hashCode()
      result = result * 37 + image_identifier.hashCode()
      result = result * 37 + data_type.hashCode()
      result = result * 37 + data_total_num.hashCode()
      result = result * 37 + check_type.hashCode()
      result = result * 37 + check_total_sum.hashCode()
      result = result * 37 + width_px.hashCode()
      result = result * 37 + height_px.hashCode()
      result = result * 37 + total_bytes.hashCode()
      result = result * 37 + rotation_angle.hashCode()
      super.hashCode = result
    }
    return result
  }

  /**
   * Every field is copied, and unknownFields is appended through addUnknownFields, so build() on
   * an unchanged builder returns a message equal to this one.
   */
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.currentDataIndex = current_data_index
    builder.chunkTotal = chunk_total
    builder.imageIdentifier = image_identifier
    builder.dataType = data_type
    builder.dataTotalNum = data_total_num
    builder.checkType = check_type
    builder.checkTotalSum = check_total_sum
    builder.widthPx = width_px
    builder.heightPx = height_px
    builder.totalBytes = total_bytes
    builder.rotationAngle = rotation_angle
    builder.addUnknownFields(unknownFields)
    return builder
  }

  /**
   * unknownFields is left out of the text, so two unequal messages can print the same. Only the
   * string field goes through sanitize. Numbers and enums are printed as they are.
   */
  override fun toString(): String {
    val result = mutableListOf<String>()
    result += """current_data_index=$current_data_index"""
    result += """chunk_total=$chunk_total"""
    result += """image_identifier=${sanitize(image_identifier)}"""
    result += """data_type=$data_type"""
    result += """data_total_num=$data_total_num"""
    result += """check_type=$check_type"""
    result += """check_total_sum=$check_total_sum"""
    result += """width_px=$width_px"""
    result += """height_px=$height_px"""
    result += """total_bytes=$total_bytes"""
    result += """rotation_angle=$rotation_angle"""
    return result.joinToString(prefix = "RequestSendDataInformation{", separator = ", ", postfix =
        "}")
  }

  /**
   * The builder uses camelCase names, while the message uses snake_case names. Its defaults match
   * the constructor defaults, so build() on a fresh builder gives the all-default message.
   */
  class Builder : Message.Builder<RequestSendDataInformation, Builder>() {
    @JvmField
    var currentDataIndex: Int = 0

    @JvmField
    var chunkTotal: Int = 0

    @JvmField
    var imageIdentifier: String = ""

    @JvmField
    var dataType: DataSourceType = DataSourceType.DATA_SOURCE_TYPE_UNKNOWN

    @JvmField
    var dataTotalNum: Int = 0

    @JvmField
    var checkType: PayloadCheckType = PayloadCheckType.PAYLOAD_CHECK_NONE

    @JvmField
    var checkTotalSum: Int = 0

    @JvmField
    var widthPx: Int = 0

    @JvmField
    var heightPx: Int = 0

    @JvmField
    var totalBytes: Int = 0

    @JvmField
    var rotationAngle: Int = 0

    /**
     * Values are passed through as they are, with no range or consistency checks. Unknown fields
     * added to the builder are attached through buildUnknownFields().
     */
    override fun build(): RequestSendDataInformation = RequestSendDataInformation(currentDataIndex,
        chunkTotal, imageIdentifier, dataType, dataTotalNum, checkType, checkTotalSum, widthPx,
        heightPx, totalBytes, rotationAngle, buildUnknownFields())
  }

  companion object {
    /**
     * The single codec shared by every use of this message. LENGTH_DELIMITED is how it is framed
     * when nested inside another message. The type URL and the proto file name identify the
     * schema, and null means there is no identity instance.
     */
    @JvmField
    val ADAPTER: ProtoAdapter<RequestSendDataInformation> = object :
        ProtoAdapter<RequestSendDataInformation>(
      FieldEncoding.LENGTH_DELIMITED, 
      RequestSendDataInformation::class, 
      "type.googleapis.com/insta360.messages.RequestSendDataInformation", 
      Syntax.PROTO_3, 
      null, 
      "data_transport.proto"
    ) {
      // This must agree byte for byte with what encode writes, because writers use it for length
      // prefixes. For example, current_data_index = 300 adds one tag byte plus a two-byte varint,
      // 3 in all. A zero field adds nothing.
      override fun encodedSize(value: RequestSendDataInformation): Int {
        var size = value.unknownFields.size
        if (value.current_data_index != 0) size +=
            ProtoAdapter.UINT32.encodedSizeWithTag(1, value.current_data_index)
        if (value.chunk_total != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(2,
            value.chunk_total)
        if (value.image_identifier != "") size += ProtoAdapter.STRING.encodedSizeWithTag(3,
            value.image_identifier)
        if (value.data_type != DataSourceType.DATA_SOURCE_TYPE_UNKNOWN) size +=
            DataSourceType.ADAPTER.encodedSizeWithTag(4, value.data_type)
        if (value.data_total_num != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(5,
            value.data_total_num)
        if (value.check_type != PayloadCheckType.PAYLOAD_CHECK_NONE) size +=
            PayloadCheckType.ADAPTER.encodedSizeWithTag(6, value.check_type)
        if (value.check_total_sum != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(7,
            value.check_total_sum)
        if (value.width_px != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(8, value.width_px)
        if (value.height_px != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(9, value.height_px)
        if (value.total_bytes != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(10,
            value.total_bytes)
        if (value.rotation_angle != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(11,
            value.rotation_angle)
        return size
      }

      // The reverse writer needs the fields in descending tag order.
      override fun encode(writer: ReverseProtoWriter, value: RequestSendDataInformation) {
        // Writing the unknown bytes first in reverse places them at the end of the output. That
        // matches the forward encode below, so both paths produce the same bytes.
        writer.writeBytes(value.unknownFields)
        if (value.rotation_angle != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 11, value.rotation_angle)
        if (value.total_bytes != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 10, value.total_bytes)
        if (value.height_px != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 9, value.height_px)
        if (value.width_px != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 8, value.width_px)
        if (value.check_total_sum != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 7,
            value.check_total_sum)
        // The enum is skipped when it equals its default constant. This is the same test that
        // encodedSize uses.
        if (value.check_type != PayloadCheckType.PAYLOAD_CHECK_NONE)
            PayloadCheckType.ADAPTER.encodeWithTag(writer, 6, value.check_type)
        if (value.data_total_num != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 5, value.data_total_num)
        if (value.data_type != DataSourceType.DATA_SOURCE_TYPE_UNKNOWN)
            DataSourceType.ADAPTER.encodeWithTag(writer, 4, value.data_type)
        if (value.image_identifier != "") ProtoAdapter.STRING.encodeWithTag(writer, 3,
            value.image_identifier)
        if (value.chunk_total != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 2, value.chunk_total)
        if (value.current_data_index != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 1,
            value.current_data_index)
      }

      // The forward writer emits tags in ascending order and appends the preserved unknown bytes
      // last. Each skip condition mirrors the one in encodedSize.
      override fun encode(writer: ProtoWriter, value: RequestSendDataInformation) {
        if (value.current_data_index != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 1,
            value.current_data_index)
        if (value.chunk_total != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 2, value.chunk_total)
        if (value.image_identifier != "") ProtoAdapter.STRING.encodeWithTag(writer, 3,
            value.image_identifier)
        if (value.data_type != DataSourceType.DATA_SOURCE_TYPE_UNKNOWN)
            DataSourceType.ADAPTER.encodeWithTag(writer, 4, value.data_type)
        if (value.data_total_num != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 5,
            value.data_total_num)
        if (value.check_type != PayloadCheckType.PAYLOAD_CHECK_NONE)
            PayloadCheckType.ADAPTER.encodeWithTag(writer, 6, value.check_type)
        if (value.check_total_sum != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 7,
            value.check_total_sum)
        if (value.width_px != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 8, value.width_px)
        if (value.height_px != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 9, value.height_px)
        if (value.total_bytes != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 10, value.total_bytes)
        if (value.rotation_angle != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 11,
            value.rotation_angle)
        writer.writeBytes(value.unknownFields)
      }

      // Locals start at the proto3 defaults, so any tag absent from the input leaves its default.
      // If a tag repeats, the last occurrence wins because each case simply overwrites its local.
      override fun decode(reader: ProtoReader): RequestSendDataInformation {
        var current_data_index: Int = 0
        var chunk_total: Int = 0
        var image_identifier: String = ""
        var data_type: DataSourceType = DataSourceType.DATA_SOURCE_TYPE_UNKNOWN
        var data_total_num: Int = 0
        var check_type: PayloadCheckType = PayloadCheckType.PAYLOAD_CHECK_NONE
        var check_total_sum: Int = 0
        var width_px: Int = 0
        var height_px: Int = 0
        var total_bytes: Int = 0
        var rotation_angle: Int = 0
        // The token ties this decode to its enclosing length. endMessageAndGetUnknownFields must
        // receive the same token after the loop ends.
        val token = reader.beginMessage()
        while (true) {
          // nextTag() returns -1 once the message's bytes are used up, and that is the only way
          // out of the loop.
          when (val tag = reader.nextTag()) {
            -1 -> break
            1 -> current_data_index = ProtoAdapter.UINT32.decode(reader)
            2 -> chunk_total = ProtoAdapter.UINT32.decode(reader)
            3 -> image_identifier = ProtoAdapter.STRING.decode(reader)
            // An enum number that is not defined throws instead of returning. Catching it keeps
            // decoding going: the number is stored as a VARINT unknown field under tag 4, so
            // re-encoding writes it back even though data_type stays at its default.
            4 -> try {
              data_type = DataSourceType.ADAPTER.decode(reader)
            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            5 -> data_total_num = ProtoAdapter.UINT32.decode(reader)
            // This is the same recovery as tag 4. An undefined check-type number is kept as an
            // unknown VARINT under tag 6.
            6 -> try {
              check_type = PayloadCheckType.ADAPTER.decode(reader)
            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            7 -> check_total_sum = ProtoAdapter.UINT32.decode(reader)
            8 -> width_px = ProtoAdapter.UINT32.decode(reader)
            9 -> height_px = ProtoAdapter.UINT32.decode(reader)
            10 -> total_bytes = ProtoAdapter.UINT32.decode(reader)
            11 -> rotation_angle = ProtoAdapter.UINT32.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        // This returns the bytes gathered by readUnknownField and addUnknownField during the loop,
        // in the order they were met.
        val unknownFields = reader.endMessageAndGetUnknownFields(token)
        return RequestSendDataInformation(
          current_data_index = current_data_index,
          chunk_total = chunk_total,
          image_identifier = image_identifier,
          data_type = data_type,
          data_total_num = data_total_num,
          check_type = check_type,
          check_total_sum = check_total_sum,
          width_px = width_px,
          height_px = height_px,
          total_bytes = total_bytes,
          rotation_angle = rotation_angle,
          unknownFields = unknownFields
        )
      }

      // No field here is marked redacted, so every named value is kept and only the preserved
      // unknown bytes are dropped.
      override fun redact(value: RequestSendDataInformation): RequestSendDataInformation = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    /**
     * A fixed serialization version for the message class, declared inside the companion object.
     */
    private const val serialVersionUID: Long = 0L
  }
}
