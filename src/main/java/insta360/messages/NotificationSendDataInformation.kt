/*
 * Carries a proto3 notification whose one declared field is a repeated list of
 * RequestSendDataInformation messages under tag 1, plus raw bytes for any fields this schema does
 * not recognise. ADAPTER turns instances into protobuf bytes and back, and hands each list element
 * to the element type's own adapter. The fields are read-only, so changed instances come from copy
 * or from newBuilder followed by build. Unknown bytes read by decode are kept and written back on
 * encode, so a message passed through unchanged keeps tags this schema lacks.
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

class NotificationSendDataInformation(
    datainfo: List<insta360.messages.RequestSendDataInformation> = emptyList(),
    unknownFields: ByteString = ByteString.EMPTY
    ) : Message<NotificationSendDataInformation, NotificationSendDataInformation.Builder>(ADAPTER, unknownFields) {
    @field:WireField(
      adapter = "insta360.messages.RequestSendDataInformation#ADAPTER",
      label = WireField.Label.REPEATED,
      schemaIndex = 0,
      tag = 1
    )
    /**
     * The caller's list goes through Wire's immutableCopyOf, so the stored list cannot be changed
     * through this field.
     */
    @JvmField
    val datainfo: List<insta360.messages.RequestSendDataInformation> = immutableCopyOf("datainfo", datainfo)

    override fun newBuilder(): Builder {
      val builder = Builder()
      // The builder gets the same list object. Assigning a new list to builder.datainfo leaves
      // this message as it was.
      builder.datainfo = datainfo
      builder.addUnknownFields(unknownFields)
      return builder
    }

    fun copy(
      datainfo: List<insta360.messages.RequestSendDataInformation> = this.datainfo,
      unknownFields: ByteString = this.unknownFields
    ): NotificationSendDataInformation = NotificationSendDataInformation(datainfo, unknownFields)

    override fun equals(other: Any?): Boolean {
      if (other === this) return true
      if (other !is NotificationSendDataInformation) return false
      // Unknown bytes count toward equality, so two messages with the same list but different
      // unrecognised fields are not equal.
      if (unknownFields != other.unknownFields) return false
      if (datainfo != other.datainfo) return false
      return true
    }

    override fun hashCode(): Int {
      // hashCode is a cache slot in the base Message, and 0 means not yet computed. For example,
      // an unknown-bytes hash of 5 and a list hash of 2 give 5*37+2 = 187, which is stored for
      // later calls. A hash that really comes out as 0 is recomputed on each call.
      var result = hashCode
      if (result == 0) {
        result = unknownFields.hashCode()
        result = result * 37 + datainfo.hashCode()
        hashCode = result
      }
      return result
    }

    override fun toString(): String {
      val result = mutableListOf<String>()
      // An empty list is left out, so a default instance prints as
      // NotificationSendDataInformation{}.
      if (datainfo.isNotEmpty()) result += """datainfo=$datainfo"""
      return result.joinToString(prefix = "NotificationSendDataInformation{", separator = ", ",
          postfix = "}")
    }

    companion object {
      private const val serialVersionUID: Long = 0L

        @JvmField
        val ADAPTER : ProtoAdapter<NotificationSendDataInformation> = object :
            ProtoAdapter<NotificationSendDataInformation>(
            FieldEncoding.LENGTH_DELIMITED, 
            NotificationSendDataInformation::class, 
            "type.googleapis.com/insta360.messages.NotificationSendDataInformation", 
            Syntax.PROTO_3, 
            null, 
            "notifications/data_info_ready.proto"
        ) {
            // An empty list adds 0 bytes, so a default message's size is just the length of its
            // unknown bytes.
            override fun encodedSize(value: NotificationSendDataInformation) = value.unknownFields.size +
                insta360.messages.RequestSendDataInformation.ADAPTER.asRepeated().encodedSizeWithTag(1, value.datainfo)

            override fun encode(writer: ReverseProtoWriter, value: NotificationSendDataInformation) { 
                // Unknown bytes go first here because the reverse writer builds its output from
                // the end. They therefore land after the list, the same layout the forward encode
                // below produces.
                writer.writeBytes(value.unknownFields) 
                insta360.messages.RequestSendDataInformation.ADAPTER.asRepeated().encodeWithTag(writer, 1, value.datainfo) 
            }

            override fun encode(writer: ProtoWriter, value: NotificationSendDataInformation) { 
                insta360.messages.RequestSendDataInformation.ADAPTER.asRepeated().encodeWithTag(writer, 1, value.datainfo)
                writer.writeBytes(value.unknownFields)
            }

            override fun decode(reader: ProtoReader): NotificationSendDataInformation { 
                  val datainfo = mutableListOf<insta360.messages.RequestSendDataInformation>()
                  val token = reader.beginMessage()

                  loop@ while (true) {
                      when (val tag = reader.nextTag()) {
                          // Each tag-1 occurrence decodes one element and appends it, so elements
                          // keep their wire order and duplicates stay.
                          1 -> datainfo += insta360.messages.RequestSendDataInformation.ADAPTER.decode(reader)
                          -1 -> break@loop
                          else -> reader.readUnknownField(tag)
                      }
                  }

                  val unknownFields = reader.endMessageAndGetUnknownFields(token)

                  return NotificationSendDataInformation (
                      datainfo = datainfo,
                      unknownFields = unknownFields
                  )
            }

            // Each element is redacted by its own adapter, and unknown bytes are dropped entirely.
            override fun redact(value: NotificationSendDataInformation): NotificationSendDataInformation = value.copy (
                datainfo = value.datainfo.redactElements(insta360.messages.RequestSendDataInformation.ADAPTER),
                unknownFields = ByteString.EMPTY
             )
        }
    }

    class Builder : Message.Builder<NotificationSendDataInformation, Builder>() {
      @JvmField
      var datainfo: List<insta360.messages.RequestSendDataInformation> = emptyList()

      override fun build(): NotificationSendDataInformation {
        // buildUnknownFields gathers the bytes added through addUnknownFields, such as those
        // newBuilder copied in.
        return NotificationSendDataInformation(datainfo, buildUnknownFields())
      }
    }
}
