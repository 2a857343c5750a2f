/*
 * Models a data-transport request as an immutable proto3 Wire message, serialized through the
 * companion ADAPTER. It has a direction enum at tag 1 and two repeated nested messages, rxdatainfo
 * at tag 2 and txdatainfo at tag 3. Each nested list is encoded and decoded element by element
 * through the element type's own ADAPTER, and the direction goes through DataTransPortDir.ADAPTER.
 * Decoding appends elements to mutable lists in arrival order and keeps unrecognised tags and
 * unrecognised direction numbers in unknownFields. The message constructor then runs both lists
 * through immutableCopyOf. Builders and copy carry all three fields plus unknownFields, and redact
 * recurses into both lists.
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
import com.squareup.wire.internal.immutableCopyOf
import com.squareup.wire.internal.redactElements
import okio.ByteString

class RequestData(
  @field:WireField(
    tag = 1,
    adapter = "insta360.messages.DataTransPortDir#ADAPTER",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 0,
  )
  @JvmField
  val dir: DataTransPortDir = DataTransPortDir.DATATRANSPORTDIR_UNKNOWN,
  rxdatainfo: List<RequestReceiveDataInformation> = emptyList(),
  txdatainfo: List<RequestSendDataInformation> = emptyList(),
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<RequestData, RequestData.RequestDataBuilder>(ADAPTER, unknownFields) {
  /**
   * These fields are declared in the class body, so each stored list is the result of
   * immutableCopyOf applied to the constructor parameter of the same name. The call is labelled
   * with the field name.
   */
  @field:WireField(
    tag = 2,
    adapter = "insta360.messages.RequestReceiveDataInformation#ADAPTER",
    label = WireField.Label.REPEATED,
    schemaIndex = 1,
  )
  @JvmField
  val rxdatainfo: List<RequestReceiveDataInformation> = immutableCopyOf("rxdatainfo", rxdatainfo)

  @field:WireField(
    tag = 3,
    adapter = "insta360.messages.RequestSendDataInformation#ADAPTER",
    label = WireField.Label.REPEATED,
    schemaIndex = 2,
  )
  @JvmField
  val txdatainfo: List<RequestSendDataInformation> = immutableCopyOf("txdatainfo", txdatainfo)

  override fun newBuilder(): RequestDataBuilder {
    val builder = RequestDataBuilder()
    builder.dir = dir
    // The builder receives this message's own list references. Assigning a new list to a builder
    // field leaves this message unchanged.
    builder.rxdatainfo = rxdatainfo
    builder.txdatainfo = txdatainfo
    builder.addUnknownFields(unknownFields)
    return builder
  }

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is RequestData) return false
    if (unknownFields != other.unknownFields) return false
    // Unknown fields are compared first, then the declared fields. List equality is element-wise
    // and in order, so the same entries in a different order make the messages unequal.
    if (dir != other.dir) return false
    if (rxdatainfo != other.rxdatainfo) return false
    if (txdatainfo != other.txdatainfo) return false
    return true
  }

  override fun hashCode(): Int {
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + dir.hashCode()
      result = result * 37 + rxdatainfo.hashCode()
      result = result * 37 + txdatainfo.hashCode()
      hashCode = result
    }
    return result
  }

  override fun toString(): String = ArrayList<String>().apply {
    add("dir=$dir")
    // Empty lists are left out of the text, while dir is always printed. RequestData() therefore
    // shows as RequestData{dir=DATATRANSPORTDIR_UNKNOWN}.
    if (!rxdatainfo.isEmpty()) add("rxdatainfo=$rxdatainfo")
    if (!txdatainfo.isEmpty()) add("txdatainfo=$txdatainfo")
  }.joinToString(prefix = "RequestData{", separator = ", ", postfix = "}")

  fun copy(
    dir: DataTransPortDir = this.dir,
    rxdatainfo: List<RequestReceiveDataInformation> = this.rxdatainfo,
    txdatainfo: List<RequestSendDataInformation> = this.txdatainfo,
    unknownFields: ByteString = this.unknownFields,
  ): RequestData = RequestData(dir, rxdatainfo, txdatainfo, unknownFields)

  class RequestDataBuilder : Message.Builder<RequestData, RequestDataBuilder>() {
    @JvmField
    var dir: DataTransPortDir = DataTransPortDir.DATATRANSPORTDIR_UNKNOWN

    @JvmField
    var rxdatainfo: List<RequestReceiveDataInformation> = emptyList()

    @JvmField
    var txdatainfo: List<RequestSendDataInformation> = emptyList()

    // build passes the current lists to the constructor, together with whatever unknown fields
    // were added to this builder.
    override fun build(): RequestData = RequestData(
      dir = dir,
      rxdatainfo = rxdatainfo,
      txdatainfo = txdatainfo,
      unknownFields = buildUnknownFields()
    )
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<RequestData> = object : ProtoAdapter<RequestData>(
      FieldEncoding.LENGTH_DELIMITED, 
      RequestData::class, 
      "type.googleapis.com/insta360.messages.RequestData",
      Syntax.PROTO_3, 
      null, 
      "commands/request_data_transport.proto"
    ) {
      override fun encodedSize(value: RequestData): Int {
        var size = value.unknownFields.size
        if (value.dir != DataTransPortDir.DATATRANSPORTDIR_UNKNOWN) size +=
            DataTransPortDir.ADAPTER.encodedSizeWithTag(1, value.dir)
        // A repeated message field is written as one tagged, length-delimited record per element.
        // An empty list adds 0 bytes, and unlike dir there is no identity check.
        size += RequestReceiveDataInformation.ADAPTER.asRepeated().encodedSizeWithTag(2, value.rxdatainfo)
        size += RequestSendDataInformation.ADAPTER.asRepeated().encodedSizeWithTag(3, value.txdatainfo)
        return size
      }

      override fun encode(writer: ProtoWriter, value: RequestData) {
        if (value.dir != DataTransPortDir.DATATRANSPORTDIR_UNKNOWN)
            DataTransPortDir.ADAPTER.encodeWithTag(writer, 1, value.dir)
        RequestReceiveDataInformation.ADAPTER.asRepeated().encodeWithTag(writer, 2, value.rxdatainfo)
        RequestSendDataInformation.ADAPTER.asRepeated().encodeWithTag(writer, 3, value.txdatainfo)
        writer.writeBytes(value.unknownFields)
      }

      // Written back to front: unknown fields first, then fields by descending tag.
      override fun encode(writer: ReverseProtoWriter, value: RequestData) {
        writer.writeBytes(value.unknownFields)
        RequestSendDataInformation.ADAPTER.asRepeated().encodeWithTag(writer, 3, value.txdatainfo)
        RequestReceiveDataInformation.ADAPTER.asRepeated().encodeWithTag(writer, 2, value.rxdatainfo)
        if (value.dir != DataTransPortDir.DATATRANSPORTDIR_UNKNOWN)
            DataTransPortDir.ADAPTER.encodeWithTag(writer, 1, value.dir)
      }

      override fun decode(reader: ProtoReader): RequestData {
        var dir: DataTransPortDir = DataTransPortDir.DATATRANSPORTDIR_UNKNOWN
        val rxdatainfo = mutableListOf<RequestReceiveDataInformation>()
        val txdatainfo = mutableListOf<RequestSendDataInformation>()
        val unknownFields = reader.beginMessage().let { token ->
          while (true) {
            when (val tag = reader.nextTag()) {
              -1 -> break
              // An unrecognised direction number is kept as a VARINT unknown field under tag 1,
              // and dir stays at its previous value.
              1 -> try {
                dir = DataTransPortDir.ADAPTER.decode(reader)
              } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
                reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
              }
              // Tags 2 and 3 may arrive interleaved or repeated. Each occurrence decodes one
              // nested message and appends it, so arrival order is preserved within each list.
              2 -> rxdatainfo.add(RequestReceiveDataInformation.ADAPTER.decode(reader))
              3 -> txdatainfo.add(RequestSendDataInformation.ADAPTER.decode(reader))
              else -> reader.readUnknownField(tag)
            }
          }
          reader.endMessageAndGetUnknownFields(token)
        }
        return RequestData(
          dir = dir,
          rxdatainfo = rxdatainfo,
          txdatainfo = txdatainfo,
          unknownFields = unknownFields
        )
      }

      // Unlike dir, the nested lists are rebuilt by applying each element type's redact to every
      // entry. Redaction therefore reaches fields inside RequestReceiveDataInformation and
      // RequestSendDataInformation, as far as those adapters define it.
      override fun redact(value: RequestData): RequestData = RequestData(
        dir = value.dir,
        rxdatainfo = value.rxdatainfo.redactElements(RequestReceiveDataInformation.ADAPTER),
        txdatainfo = value.txdatainfo.redactElements(RequestSendDataInformation.ADAPTER),
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
