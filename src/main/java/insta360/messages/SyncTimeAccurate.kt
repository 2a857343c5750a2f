/*
 * Holds an optional nested TimeAccurate_Info and an unsigned 32-bit sync_count as an immutable
 * proto3 message, with a Wire adapter that converts it to and from protobuf bytes. Decoding
 * collects tags into locals and then calls the constructor. Encoding writes only fields that
 * differ from their defaults, plus any unrecognised bytes. Builder, copy and redact all create new
 * instances through the same constructor.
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

/**
 * Tags 1 and 2 are left off the wire when they are null or zero, so an explicit zero count and a
 * missing count decode to the same value.
 */
class SyncTimeAccurate(
   @field:WireField(
      tag = 1,
      adapter = "insta360.messages.TimeAccurate_Info#ADAPTER",
      jsonName = "timeaccurateInfo",
      schemaIndex = 0,
      label = WireField.Label.OMIT_IDENTITY
   )
   @JvmField
   val timeaccurate_info: TimeAccurate_Info? = null,
   @field:WireField(
      tag = 2,
      adapter = "com.squareup.wire.ProtoAdapter#UINT32",
      jsonName = "syncCount",
      schemaIndex = 1,
      label = WireField.Label.OMIT_IDENTITY
   )
   @JvmField
   val sync_count: Int = 0,
   unknownFields: ByteString = ByteString.EMPTY
) : Message<SyncTimeAccurate, SyncTimeAccurate.Builder>(ADAPTER, unknownFields) {
   /**
    * Carries every field and the retained unknown bytes into a fresh Builder, so editing and
    * building it produces a new message and leaves this one unchanged.
    */
   override fun newBuilder(): Builder {
      val builder = Builder()
      builder.timeaccurateInfo = this.timeaccurate_info
      builder.syncCount = this.sync_count
      builder.addUnknownFields(this.unknownFields)
      return builder
   }

   override fun equals(other: Any?): Boolean {
      if (other === this) return true
      if (other !is SyncTimeAccurate) return false
      if (this.unknownFields != other.unknownFields) return false
      if (this.timeaccurate_info != other.timeaccurate_info) return false
      if (this.sync_count != other.sync_count) return false
      return true
   }

   override fun hashCode(): Int {
      // The hash is cached in the base class field, where 0 means not yet computed, so a hash that
      // really is 0 is recomputed on every call. Fields are folded in with multiplier 37, covering
      // the same fields that equals compares.
      var result = this.hashCode
      if (result == 0) {
         result = this.unknownFields.hashCode()
         result = result * 37 + (this.timeaccurate_info?.hashCode() ?: 0)
         result = result * 37 + this.sync_count.hashCode()
         super.hashCode = result
      }
      return result
   }

   override fun toString(): String {
      val result = mutableListOf<String>()
      // Only the nested info is skipped when null; the count always prints, e.g.
      // SyncTimeAccurate{sync_count=0}.
      if (this.timeaccurate_info != null) result += """timeaccurate_info=$timeaccurate_info"""
      result += """sync_count=$sync_count"""
      return result.joinToString(prefix = "SyncTimeAccurate{", separator = ", ", postfix = "}")
   }

   fun copy(
      timeaccurate_info: TimeAccurate_Info? = this.timeaccurate_info,
      sync_count: Int = this.sync_count,
      unknownFields: ByteString = this.unknownFields
   ): SyncTimeAccurate = SyncTimeAccurate(timeaccurate_info, sync_count, unknownFields)

   class Builder : Message.Builder<SyncTimeAccurate, Builder>() {
      @JvmField
      var timeaccurateInfo: TimeAccurate_Info? = null

      @JvmField
      var syncCount: Int = 0

      override fun build(): SyncTimeAccurate = SyncTimeAccurate(
         this.timeaccurateInfo,
         this.syncCount,
         buildUnknownFields()
      )
   }

   companion object {
      @JvmField
      val ADAPTER: ProtoAdapter<SyncTimeAccurate> = object : ProtoAdapter<SyncTimeAccurate>(
         FieldEncoding.LENGTH_DELIMITED,
         SyncTimeAccurate::class,
         "type.googleapis.com/insta360.messages.SyncTimeAccurate",
         Syntax.PROTO_3,
         null,
         "commands/synctime_accurate.proto"
      ) {
         override fun encodedSize(`value`: SyncTimeAccurate): Int {
            // Each present field adds its tag plus its encoded body. For example sync_count = 300
            // adds 1 tag byte and a 2-byte varint, 3 in all, while 0 adds nothing, matching
            // encode.
            var result = value.unknownFields.size
            if (value.timeaccurate_info != null) result += TimeAccurate_Info.ADAPTER.encodedSizeWithTag(1, value.timeaccurate_info)
            if (value.sync_count != 0) result += ProtoAdapter.UINT32.encodedSizeWithTag(2, value.sync_count)
            return result
         }

         // The reverse writer fills its buffer from the end, so fields go in last to first and the
         // bytes come out in the same order as the forward encoder.
         override fun encode(writer: ReverseProtoWriter, `value`: SyncTimeAccurate) {
            writer.writeBytes(value.unknownFields)
            if (value.sync_count != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 2, value.sync_count)
            if (value.timeaccurate_info != null) TimeAccurate_Info.ADAPTER.encodeWithTag(writer, 1, value.timeaccurate_info)
         }

         override fun encode(writer: ProtoWriter, `value`: SyncTimeAccurate) {
            if (value.timeaccurate_info != null) TimeAccurate_Info.ADAPTER.encodeWithTag(writer, 1, value.timeaccurate_info)
            if (value.sync_count != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 2, value.sync_count)
            writer.writeBytes(value.unknownFields)
         }

         override fun decode(reader: ProtoReader): SyncTimeAccurate {
            var timeaccurate_info: TimeAccurate_Info? = null
            var sync_count: Int = 0
            // Absent tags keep the defaults null and 0, a repeated tag overwrites the earlier
            // value, and unrecognised tags are gathered into the ByteString that forEachTag
            // returns.
            val unknownFields = reader.forEachTag { tag -> when (tag) {
               1 -> timeaccurate_info = TimeAccurate_Info.ADAPTER.decode(reader)
               // An unsigned value above 2147483647 is held in this Int as a negative number.
               2 -> sync_count = ProtoAdapter.UINT32.decode(reader)
               else -> reader.readUnknownField(tag)
            } }
            return SyncTimeAccurate(
               timeaccurate_info = timeaccurate_info,
               sync_count = sync_count,
               unknownFields = unknownFields
            )
         }

         // The nested info is redacted by its own adapter, and the retained unknown bytes are
         // dropped.
         override fun redact(`value`: SyncTimeAccurate): SyncTimeAccurate = value.copy(
            timeaccurate_info = value.timeaccurate_info?.let(TimeAccurate_Info.ADAPTER::redact),
            unknownFields = ByteString.EMPTY
         )
      }

      private const val serialVersionUID: Long = 0L
   }
}
