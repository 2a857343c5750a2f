/*
 * Defines a message with no declared fields, so its entire content is whatever bytes arrive in
 * unknownFields. Every adapter method reduces to handling those bytes: it sizes them, writes them
 * verbatim and reads them back, and redaction empties them. A newly built instance therefore
 * encodes to zero bytes, and two instances are equal exactly when their unknown bytes match.
 */
package insta360.messages

import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.FieldEncoding
import com.squareup.wire.ProtoReader
import com.squareup.wire.Syntax
import okio.ByteString

class GetWifiConnectList(
  unknownFields: ByteString = ByteString.EMPTY
) : Message<GetWifiConnectList, GetWifiConnectList.Builder>(ADAPTER, unknownFields) {

  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.addUnknownFields(unknownFields)
    return builder
  }

  override fun equals(other: Any?) = when {
    other === this -> true
    other !is GetWifiConnectList -> false
    unknownFields != other.unknownFields -> false
    else -> true
  }

  /**
   * The hash depends only on the unknown bytes, which keeps it consistent with equals.
   */
  override fun hashCode(): Int = unknownFields.hashCode()

  /**
   * With no fields to add, this always yields GetWifiConnectList{}, whatever unknown bytes are
   * held.
   */
  override fun toString(): String = mutableListOf<String>().apply {
  }
      .joinToString(prefix = "GetWifiConnectList{", separator = ", ", postfix = "}")

  fun copy(unknownFields: ByteString = this.unknownFields): GetWifiConnectList =
      GetWifiConnectList(unknownFields)

  class Builder : Message.Builder<GetWifiConnectList, Builder>() {
    override fun build(): GetWifiConnectList = GetWifiConnectList(buildUnknownFields())
  }

  companion object {
    private const val serialVersionUID: Long = 0L

    @JvmField
    var ADAPTER: ProtoAdapter<GetWifiConnectList> = object :
        ProtoAdapter<GetWifiConnectList>(
        FieldEncoding.LENGTH_DELIMITED,
        GetWifiConnectList::class,
        "type.googleapis.com/insta360.messages.GetWifiConnectList",
        Syntax.PROTO_3,
        null,
        "commands/get_wifi_connect_list.proto"
    ) {
      override fun encodedSize(value: GetWifiConnectList): Int {
        var size = value.unknownFields.size
        return size
      }

      override fun encode(writer: ProtoWriter, value: GetWifiConnectList) {
        writer.writeBytes(value.unknownFields)
      }

      // With only one chunk to write, the forward and reverse writers produce identical output.
      override fun encode(writer: ReverseProtoWriter, value: GetWifiConnectList) {
        writer.writeBytes(value.unknownFields)
      }

      // Every tag, whatever its number, goes to readUnknownField, so all input bytes are kept and
      // returned as unknownFields.
      override fun decode(reader: ProtoReader): GetWifiConnectList {
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            else -> reader.readUnknownField(tag)
          }
        }
        return GetWifiConnectList(
            unknownFields = unknownFields
        )
      }

      // The redacted copy is indistinguishable from a newly built instance and encodes to zero
      // bytes.
      override fun redact(value: GetWifiConnectList): GetWifiConnectList = value.copy(
          unknownFields = ByteString.EMPTY
      )
    }
  }
}
