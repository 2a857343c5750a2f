/*
 * Holds one firmware file name for a beacon install request and turns it into proto3 wire bytes
 * and back through the Wire runtime. The companion ADAPTER does all sizing, encoding and decoding.
 * The class adds value equality, a cached hash, a printable form and a Builder that round-trips
 * through newBuilder and build. Tags the decoder does not recognise are kept as unknownFields and
 * written out again on encode, so a message passes through unchanged.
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
import com.squareup.wire.internal.sanitize
import okio.ByteString

class BeaconFirmwareInstallReq(
   @field:WireField(
      tag = 1,
      adapter = "com.squareup.wire.ProtoAdapter#STRING",
      schemaIndex = 0,
      jsonName = "fwName",
      label = WireField.Label.OMIT_IDENTITY
   )
   @JvmField
   val fw_name: String = "",
   unknownFields: ByteString = ByteString.EMPTY
): Message<BeaconFirmwareInstallReq, BeaconFirmwareInstallReq.Builder>(ADAPTER, unknownFields) {
   companion object {
      @JvmField
      val ADAPTER: ProtoAdapter<BeaconFirmwareInstallReq> = object : ProtoAdapter<BeaconFirmwareInstallReq>(FieldEncoding.LENGTH_DELIMITED, BeaconFirmwareInstallReq::class, "type.googleapis.com/insta360.messages.fc.BeaconFirmwareInstallReq", Syntax.PROTO_3, null, "ota.proto") {
         override fun encodedSize(value: BeaconFirmwareInstallReq): Int {
            var size = value.unknownFields.size
            // An empty name is left out entirely, as proto3 omits default values. For fw_name "ab"
            // this adds a 1-byte key, a 1-byte length and 2 payload bytes, 4 in all, on top of any
            // unknown bytes.
            if (value.fw_name != "") size += ProtoAdapter.STRING.encodedSizeWithTag(1, value.fw_name)
            return size
         }

         override fun encode(writer: ProtoWriter, value: BeaconFirmwareInstallReq) {
            if (value.fw_name != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.fw_name)
            writer.writeBytes(value.unknownFields)
         }

         // ReverseProtoWriter fills its buffer from the end, so these steps run in the opposite
         // order to the forward encode. Writing the unknown bytes first keeps them after field 1
         // in the final output.
         override fun encode(writer: ReverseProtoWriter, value: BeaconFirmwareInstallReq) {
            writer.writeBytes(value.unknownFields)
            if (value.fw_name != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.fw_name)
         }

         override fun decode(reader: ProtoReader): BeaconFirmwareInstallReq {
            val token = reader.beginMessage()
            // Starting from the empty string means a message with no tag 1 decodes to the default
            // name.
            var fw_name: String = ""
            while (true) {
               val tag = reader.nextTag()
               // -1 marks the end of the message
               if (tag == -1) break
               when (tag) {
                  // If tag 1 appears more than once, each read overwrites the last, so the final
                  // value wins.
                  1 -> fw_name = ProtoAdapter.STRING.decode(reader)
                  else -> reader.readUnknownField(tag)
               }
            }
            // Gathers the bytes of every tag skipped above, so re-encoding keeps them.
            val unknownFields = reader.endMessageAndGetUnknownFields(token)
            return BeaconFirmwareInstallReq(			
               fw_name = fw_name,
               unknownFields = unknownFields
            )
         }

         // Only the unknown bytes are dropped, and fw_name is kept as it is.
         override fun redact(value: BeaconFirmwareInstallReq): BeaconFirmwareInstallReq = value.copy(
            unknownFields = ByteString.EMPTY
         )
      }

      private const val serialVersionUID = 0L
   }

   fun copy(fw_name: String = this.fw_name, unknownFields: ByteString = this.unknownFields): BeaconFirmwareInstallReq = BeaconFirmwareInstallReq(fw_name, unknownFields)

   override fun equals(other: Any?): Boolean {
      if (other === this) return true
      if (other !is BeaconFirmwareInstallReq) return false
      if (unknownFields != other.unknownFields) return false
      if (fw_name != other.fw_name) return false
      return true
   }

   override fun hashCode(): Int {
      // super.hashCode caches the result, and 0 there means it has not been computed yet.
      var result = super.hashCode
      if (result == 0) {
         result = unknownFields.hashCode()
         result = result * 37 + fw_name.hashCode()
         super.hashCode = result
      }
      return result
   }

   override fun toString(): String {
      val result = mutableListOf<String>()
      result += """fw_name=${sanitize(fw_name)}"""
      return result.joinToString(prefix = "BeaconFirmwareInstallReq{", separator = ", ", postfix = "}")
   }

   override fun newBuilder(): Builder {
      val builder = Builder()
      // Unknown bytes are copied into the builder too, so build() on an untouched builder gives an
      // equal message.
      builder.fwName = fw_name
      builder.addUnknownFields(unknownFields)
      return builder
   }

   class Builder : Message.Builder<BeaconFirmwareInstallReq, Builder>() {
      @JvmField
      var fwName: String = ""

      override fun build(): BeaconFirmwareInstallReq {
         return BeaconFirmwareInstallReq(fwName, buildUnknownFields())
      }
   }
}
