/*
 * Carries the integer result code of a beacon firmware install as a proto3 message, and the
 * companion ADAPTER turns it into wire bytes and back through the Wire runtime. The adapter holds
 * all sizing, encoding and decoding. The class supplies value equality, a lazily cached hash,
 * toString and a Builder for newBuilder and build round trips. Unrecognised tags read during
 * decode are kept in unknownFields and emitted again on encode.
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

class BeaconFirmwareInstallRsp(
   @field:WireField(
      tag = 1,
      adapter = "com.squareup.wire.ProtoAdapter#INT32",
      schemaIndex = 0,
      jsonName = "retCode",
      label = WireField.Label.OMIT_IDENTITY
   )
   @JvmField
   val ret_code: Int = 0,
   unknownFields: ByteString = ByteString.EMPTY
): Message<BeaconFirmwareInstallRsp, BeaconFirmwareInstallRsp.Builder>(ADAPTER, unknownFields) {
   companion object {
      @JvmField
      val ADAPTER: ProtoAdapter<BeaconFirmwareInstallRsp> = object : ProtoAdapter<BeaconFirmwareInstallRsp>(FieldEncoding.LENGTH_DELIMITED, BeaconFirmwareInstallRsp::class, "type.googleapis.com/insta360.messages.fc.BeaconFirmwareInstallRsp", Syntax.PROTO_3, null, "ota.proto") {
         override fun encodedSize(value: BeaconFirmwareInstallRsp): Int {
            var size = value.unknownFields.size
            // A code of 0 is left out. Any other code costs a 1-byte key plus a varint: 5 takes 2
            // bytes, while a negative code is sign-extended to a 10-byte varint, 11 bytes in all.
            if (value.ret_code != 0) size += ProtoAdapter.INT32.encodedSizeWithTag(1, value.ret_code)
            return size
         }

         override fun encode(writer: ProtoWriter, value: BeaconFirmwareInstallRsp) {
            if (value.ret_code != 0) ProtoAdapter.INT32.encodeWithTag(writer, 1, value.ret_code)
            writer.writeBytes(value.unknownFields)
         }

         // The reverse writer prepends, so writing the unknown bytes before field 1 leaves the
         // final order the same as the forward encode.
         override fun encode(writer: ReverseProtoWriter, value: BeaconFirmwareInstallRsp) {
            writer.writeBytes(value.unknownFields)
            if (value.ret_code != 0) ProtoAdapter.INT32.encodeWithTag(writer, 1, value.ret_code)
         }

         override fun decode(reader: ProtoReader): BeaconFirmwareInstallRsp {
            val token = reader.beginMessage()
            // Starting at 0 means a message without tag 1 decodes to the default code.
            var ret_code: Int = 0
            while (true) {
               val tag = reader.nextTag()
               // -1 marks the end of the message
               if (tag == -1) break
               when (tag) {
                  // A repeated tag 1 overwrites the earlier value, so the last one read wins.
                  1 -> ret_code = ProtoAdapter.INT32.decode(reader)
                  else -> reader.readUnknownField(tag)
               }
            }
            // Gathers the bytes of every skipped tag, so a re-encode keeps them.
            val unknownFields = reader.endMessageAndGetUnknownFields(token)
            return BeaconFirmwareInstallRsp(			
               ret_code = ret_code,
               unknownFields = unknownFields
            )
         }

         // ret_code is kept, and only the unknown bytes are cleared.
         override fun redact(value: BeaconFirmwareInstallRsp): BeaconFirmwareInstallRsp = value.copy(
            unknownFields = ByteString.EMPTY
         )
      }

      private const val serialVersionUID = 0L
   }

   fun copy(ret_code: Int = this.ret_code, unknownFields: ByteString = this.unknownFields): BeaconFirmwareInstallRsp = BeaconFirmwareInstallRsp(ret_code, unknownFields)

   override fun equals(other: Any?): Boolean {
      if (other === this) return true
      if (other !is BeaconFirmwareInstallRsp) return false
      // Two messages with the same code but different unknown bytes are not equal.
      if (unknownFields != other.unknownFields) return false
      if (ret_code != other.ret_code) return false
      return true
   }

   override fun hashCode(): Int {
      var result = super.hashCode
      // A cached value of 0 means not yet computed. The hash mixes unknownFields and ret_code with
      // multiplier 37 and is then stored for later calls.
      if (result == 0) {
         result = unknownFields.hashCode()
         result = result * 37 + ret_code.hashCode()
         super.hashCode = result
      }
      return result
   }

   override fun toString(): String {
      val result = mutableListOf<String>()
      result += """ret_code=${ret_code}"""
      return result.joinToString(prefix = "BeaconFirmwareInstallRsp{", separator = ", ", postfix = "}")
   }

   override fun newBuilder(): Builder {
      val builder = Builder()
      // Unknown bytes are carried into the builder, so build() reproduces them.
      builder.retCode = ret_code
      builder.addUnknownFields(unknownFields)
      return builder
   }

   class Builder : Message.Builder<BeaconFirmwareInstallRsp, Builder>() {
      @JvmField
      var retCode: Int = 0

      override fun build(): BeaconFirmwareInstallRsp {
         return BeaconFirmwareInstallRsp(retCode, buildUnknownFields())
      }
   }
}
