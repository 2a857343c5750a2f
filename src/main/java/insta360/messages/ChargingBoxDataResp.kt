/*
 * Holds one proto3 bytes field as an immutable Wire message and converts it to and from protobuf
 * bytes. The companion ADAPTER reads field 1 from a ProtoReader and keeps any other tag as unknown
 * fields. It writes back through either the forward or the reverse writer, and encodedSize has to
 * agree byte for byte with what encode writes. Builder and newBuilder give a mutable path for
 * changing a value, while copy builds a changed instance directly. Unknown fields take part in
 * equals, hashCode and encoding, so unrecognised bytes survive a decode and re-encode.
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

class ChargingBoxDataResp(
   @field:WireField(
      adapter = "com.squareup.wire.ProtoAdapter#BYTES",
      label = WireField.Label.OMIT_IDENTITY,
      schemaIndex = 0,
      tag = 1
   )
   @JvmField
   val chargingboxdata: ByteString = ByteString.EMPTY,
   unknownFields: ByteString = ByteString.EMPTY
) : Message<ChargingBoxDataResp, ChargingBoxDataResp.Builder>(ChargingBoxDataResp.ADAPTER, unknownFields) {
   fun copy(chargingboxdata: ByteString = this.chargingboxdata, unknownFields: ByteString = this
      .unknownFields): ChargingBoxDataResp {
      return ChargingBoxDataResp(chargingboxdata, unknownFields)
   }

   override fun equals(other: Any?): Boolean {
      if (other === this) {
         return true
      }
      if (other !is ChargingBoxDataResp) {
         return false
      }
      // Unknown fields are compared first, so two messages with the same payload but different
      // unrecognised bytes are not equal.
      if (this.unknownFields != other.unknownFields) {
         return false
      }
      if (this.chargingboxdata != other.chargingboxdata) {
         return false
      }
      return true
   }

   override fun hashCode(): Int {
      // The hash is cached in the inherited hashCode field, where 0 means not yet computed; a
      // message whose hash really is 0 is recomputed on every call and gets the same answer.
      var result = this.hashCode
      if (result == 0) {
         val __this__chargingboxdata = this.chargingboxdata.hashCode()
         result = unknownFields.hashCode() * 37 + __this__chargingboxdata
         this.hashCode = result
      }
      return result
   }

   override fun newBuilder(): Builder {
      val builder = Builder()
      builder.chargingboxdata = this.chargingboxdata
      builder.addUnknownFields(this.unknownFields)
      return builder
   }

   override fun toString(): String {
      val result = ArrayList<String>()
      result.add("chargingboxdata=$chargingboxdata")
      return result.joinToString(", ", "ChargingBoxDataResp{", "}")
   }

   class Builder : Message.Builder<ChargingBoxDataResp, Builder>() {
      @JvmField
      var chargingboxdata: ByteString = ByteString.EMPTY
      override fun build(): ChargingBoxDataResp {
         return ChargingBoxDataResp(this.chargingboxdata, buildUnknownFields())
      }
   }

   companion object {
      @JvmField
      val ADAPTER: ProtoAdapter<ChargingBoxDataResp> = object :
         ProtoAdapter<ChargingBoxDataResp>(FieldEncoding.LENGTH_DELIMITED,
            ChargingBoxDataResp::class, "type.googleapis.com/insta360.messages.ChargingBoxDataResp",
            Syntax.PROTO_3, null, "commands/set_chargingbox_factorydata.proto") {
         override  fun decode(reader: ProtoReader): ChargingBoxDataResp {
            val token = reader.beginMessage()
            var chargingboxdata = ByteString.EMPTY
            while (true) {
               val field = reader.nextTag()
               if (field == -1) {
                  break
               }
               when (field) {
                  // If tag 1 appears more than once, the last value wins because each read
                  // overwrites the local.
                  1 -> chargingboxdata = ProtoAdapter.BYTES.decode(reader)
                  else -> reader.readUnknownField(field)
               }
            }
            return ChargingBoxDataResp(chargingboxdata, reader.endMessageAndGetUnknownFields(token))
         }

         override  fun encode(writer: ProtoWriter, value: ChargingBoxDataResp) {
            // Proto3 omits the default, so an empty payload writes nothing and decodes back as
            // ByteString.EMPTY. A 5-byte payload writes one key byte, one length byte and the 5
            // bytes, 7 in all.
            if (value.chargingboxdata != ByteString.EMPTY) {
               ProtoAdapter.BYTES.encodeWithTag(writer, 1, value.chargingboxdata)
            }
            writer.writeBytes(value.unknownFields)
         }

         override  fun encode(writer: ReverseProtoWriter, value: ChargingBoxDataResp) {
            // Unknown fields come first here because the reverse writer prepends, so they still
            // end up after field 1, as in the forward encode.
            writer.writeBytes(value.unknownFields)
            if (value.chargingboxdata != ByteString.EMPTY) {
               ProtoAdapter.BYTES.encodeWithTag(writer, 1, value.chargingboxdata)
            }
         }

         override  fun encodedSize(value: ChargingBoxDataResp): Int {
            var size:Int = value.unknownFields.size
            if (value.chargingboxdata != ByteString.EMPTY) {
               size += ProtoAdapter.BYTES.encodedSizeWithTag(1, value.chargingboxdata)
            }
            return size
         }

         override  fun redact(value: ChargingBoxDataResp): ChargingBoxDataResp {
            // Only the unknown fields are dropped; the payload is kept.
            return value.copy(unknownFields = ByteString.EMPTY)
         }
      }

      private const val serialVersionUID:Long = 0L
   }
}
