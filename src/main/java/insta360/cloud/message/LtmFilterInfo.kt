/*
 * Defines an immutable proto3 message holding a panorama flag and a float strength, plus any
 * unknown field bytes kept from decoding, together with the Wire adapter that converts it to and
 * from bytes. Instances come from the constructor, `copy` or the `Builder`, and `newBuilder` turns
 * a message back into a builder. The adapter writes a field only when it differs from its default,
 * so an all-default message with no unknown fields encodes to zero bytes, and decoding starts from
 * those same defaults. Equality and hashing cover both fields and the unknown bytes.
 */
package insta360.cloud.message

import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.WireField
import java.util.ArrayList
import com.squareup.wire.FieldEncoding
import com.squareup.wire.ProtoReader
import com.squareup.wire.Syntax
import okio.ByteString

class LtmFilterInfo(
   @WireField(adapter = "com.squareup.wire.ProtoAdapter#BOOL", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 0, tag = 1)
   @JvmField
   val isPanorama: Boolean = false,
   @WireField(adapter = "com.squareup.wire.ProtoAdapter#FLOAT", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 1, tag = 2)
   @JvmField
   val strength: Float = 0.0f,
   unknownFields: ByteString = ByteString.EMPTY
) :
   Message<LtmFilterInfo, LtmFilterInfo.Builder>(ADAPTER, unknownFields) {
   /**
    * Unknown fields are copied across so that a message rebuilt from this builder still re-encodes
    * fields this class does not model.
    */
   override fun newBuilder(): Builder {
      val builder = Builder()
      builder.isPanorama = isPanorama
      builder.strength = strength
      builder.addUnknownFields(unknownFields)
      return builder
   }

   override fun equals(other: Any?): Boolean {
      if (other === this) return true
      if (other !is LtmFilterInfo) return false
      if (unknownFields != other.unknownFields) return false
      if (isPanorama != other.isPanorama) return false
      return strength == other.strength
   }

   /**
    * The hash is cached in the inherited `hashCode` field, with 0 meaning not yet computed, so a
    * message whose real hash is 0 is recomputed on every call.
    */
   override fun hashCode(): Int {
      var result = hashCode
      if (result == 0) {
         result = unknownFields.hashCode()
         result = result * 37 + isPanorama.hashCode()
         result = result * 37 + strength.hashCode()
         hashCode = result
      }
      return result
   }

   override fun toString(): String {
      val result = ArrayList<String>()
      result.add("isPanorama=$isPanorama")
      result.add("strength=$strength")
      return result.joinToString(", ", "LtmFilterInfo{", "}")
   }

   fun copy(
      isPanorama: Boolean = this.isPanorama,
      strength: Float = this.strength,
      unknownFields: ByteString = this.unknownFields
   ): LtmFilterInfo = LtmFilterInfo(isPanorama, strength, unknownFields)

   companion object {
      private const val serialVersionUID: Long = 0L

      @JvmField
      val ADAPTER: ProtoAdapter<LtmFilterInfo> = object : ProtoAdapter<LtmFilterInfo>(
         FieldEncoding.LENGTH_DELIMITED,
         LtmFilterInfo::class,
         "type.googleapis.com/insta360.cloud.message.LtmFilterInfo",
         Syntax.PROTO_3,
         null,
         "ins_cloud_export_filter.proto"
      ) {
         // The size must match what `encode` writes. For example, `isPanorama` = true costs a
         // one-byte tag plus a one-byte value, which is 2 bytes. `strength` = 0.5 costs a one-byte
         // tag plus a four-byte float, which is 5 bytes. Together that gives 7 bytes plus the
         // unknown bytes.
         override fun encodedSize(value: LtmFilterInfo): Int = value.unknownFields.size +
            (if (value.isPanorama) ProtoAdapter.BOOL.encodedSizeWithTag(1, value.isPanorama) else 0) +
            (if (value.strength != 0.0f) ProtoAdapter.FLOAT.encodedSizeWithTag(2, value.strength) else 0)

         override fun encode(writer: ProtoWriter, value: LtmFilterInfo) {
            if (value.isPanorama) ProtoAdapter.BOOL.encodeWithTag(writer, 1, value.isPanorama)
            if (value.strength != 0.0f) ProtoAdapter.FLOAT.encodeWithTag(writer, 2, value.strength)
            writer.writeBytes(value.unknownFields)
         }

         // The reverse writer takes unknown fields first, then the fields from the last tag down.
         override fun encode(writer: ReverseProtoWriter, value: LtmFilterInfo) {
            writer.writeBytes(value.unknownFields)
            if (value.strength != 0.0f) ProtoAdapter.FLOAT.encodeWithTag(writer, 2, value.strength)
            if (value.isPanorama) ProtoAdapter.BOOL.encodeWithTag(writer, 1, value.isPanorama)
         }

         // Tags that are absent leave their defaults in place. A repeated tag overwrites the
         // earlier value, so the last one wins. Unrecognised tags are buffered by
         // `readUnknownField` and come back from `endMessageAndGetUnknownFields`.
         override fun decode(reader: ProtoReader): LtmFilterInfo {
            var isPanorama = false
            var strength = 0.0f
            val token = reader.beginMessage()
            while (true) {
               when (val tag = reader.nextTag()) {
                  -1 -> break
                  1 -> isPanorama = ProtoAdapter.BOOL.decode(reader)
                  2 -> strength = ProtoAdapter.FLOAT.decode(reader)
                  else -> reader.readUnknownField(tag)
               }
            }
            return LtmFilterInfo(isPanorama, strength, reader.endMessageAndGetUnknownFields(token))
         }

         // Only the unknown bytes are dropped, because neither known field is marked as redacted.
         override fun redact(value: LtmFilterInfo): LtmFilterInfo = value.copy(unknownFields = ByteString.EMPTY)
      }
   }

   class Builder : Message.Builder<LtmFilterInfo, Builder>() {
      @JvmField
      var isPanorama = false

      @JvmField
      var strength = 0.0f

      /**
       * `buildUnknownFields` supplies any unknown bytes added through `addUnknownFields`, such as
       * those passed in by `newBuilder`.
       */
      override fun build(): LtmFilterInfo = LtmFilterInfo(isPanorama, strength, buildUnknownFields())
   }
}
