/*
 * Carries two unsigned 32-bit counters, tags 1 and 2, read and written as proto3 UINT32 varints
 * through the companion ADAPTER, plus any unrecognized fields. Decoding starts both at 0 and
 * overwrites each as its tag arrives, so an absent tag leaves 0. The encoders and encodedSize skip
 * any counter equal to 0, so 0 and absent look the same on the wire. The Builder holds the same
 * two values under its own property names, and newBuilder and build map between the two sets.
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

@Suppress(
  "Deprecation",
  "EXPERIMENTAL_API_USAGE",
  "INAPPLICABLE_JVM_NAME",
  "PropertyName",
  "EXPERIMENTAL_IS_NOT_ENABLED"
)
public class StorageEncRemainInfo(
  @WireField(
    schemaIndex = 0,
    tag = 1,
    adapter = "com.squareup.wire.ProtoAdapter#UINT32",
    jsonName = "uRemainingReTime",
    label = WireField.Label.OMIT_IDENTITY
  )
  @JvmField
  public var uRemaining_ReTime: Int = 0,
  @WireField(
    schemaIndex = 1,
    tag = 2,
    adapter = "com.squareup.wire.ProtoAdapter#UINT32",
    jsonName = "uRemainingPicNum",
    label = WireField.Label.OMIT_IDENTITY
  )
  @JvmField
  public var uRemaining_PicNum: Int = 0,
  unknownFields: ByteString = ByteString.EMPTY
) : Message<StorageEncRemainInfo, StorageEncRemainInfo.Builder>(ADAPTER, unknownFields) {
  public override fun newBuilder(): Builder {
    val builder = Builder()
    // Builder properties use different names from the message properties; this block and build()
    // must map them in step when either side changes.
    builder.remainingReTime = uRemaining_ReTime
    builder.remainingPicNum = uRemaining_PicNum
    builder.addUnknownFields(unknownFields)
    return builder
  }

  public override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is StorageEncRemainInfo) return false
    if (unknownFields != other.unknownFields) return false
    if (uRemaining_ReTime != other.uRemaining_ReTime) return false
    if (uRemaining_PicNum != other.uRemaining_PicNum) return false
    return true
  }

  public override fun hashCode(): Int {
    // The fields are mutable, so the hash is recomputed on every call.
    var result = 0
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + uRemaining_ReTime.hashCode()
      result = result * 37 + uRemaining_PicNum.hashCode()
      hashCode = result
    }
    return result
  }

  public override fun toString(): String {
    val result = mutableListOf<String>()
    // Both counters are printed unconditionally, including 0, because they are non-null Ints.
    result += """uRemaining_ReTime=$uRemaining_ReTime"""
    result += """uRemaining_PicNum=$uRemaining_PicNum"""
    return result.joinToString(prefix = "StorageEncRemainInfo{", separator = ", ", postfix = "}")
  }

  /**
   * Parameter names differ from the property names, so callers using named arguments must write
   * u_remaining_ReTime and u_remaining_PicNum.
   */
  public fun copy(
    u_remaining_ReTime: Int = this.uRemaining_ReTime,
    u_remaining_PicNum: Int = this.uRemaining_PicNum,
    unknownFields: ByteString = this.unknownFields
  ): StorageEncRemainInfo = StorageEncRemainInfo(u_remaining_ReTime, u_remaining_PicNum,
      unknownFields)

  public class Builder : Message.Builder<StorageEncRemainInfo, Builder>() {
    @JvmField
    public var remainingReTime: Int = 0

    @JvmField
    public var remainingPicNum: Int = 0

    public override fun build(): StorageEncRemainInfo = StorageEncRemainInfo(
      uRemaining_ReTime = remainingReTime,
      uRemaining_PicNum = remainingPicNum,
      unknownFields = buildUnknownFields()
    )
  }

  public companion object {
    @JvmField
    public var ADAPTER: ProtoAdapter<StorageEncRemainInfo> = object :
        ProtoAdapter<StorageEncRemainInfo>(
      FieldEncoding.LENGTH_DELIMITED, 
      StorageEncRemainInfo::class, 
      "type.googleapis.com/insta360.messages.StorageEncRemainInfo", 
      Syntax.PROTO_3, 
      null, 
      "notifications/storageEncRemainInfo.proto"
    ) {
      public override fun encodedSize(`value`: StorageEncRemainInfo): Int {
        var size = value.unknownFields.size
        // Example: ReTime 300 and PicNum 5 add 1 key byte plus 2 varint bytes for 300, then 1 key
        // byte plus 1 varint byte for 5, so 5 bytes beyond the unknown fields; with both at 0,
        // only the unknown bytes count.
        if (value.uRemaining_ReTime != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(1,
            value.uRemaining_ReTime)
        if (value.uRemaining_PicNum != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(2,
            value.uRemaining_PicNum)
        return size
      }

      public override fun encode(writer: ReverseProtoWriter, `value`: StorageEncRemainInfo) {
        // Written first so the unknown bytes end up after both counters, matching the forward
        // encoder.
        writer.writeBytes(value.unknownFields)
        // The reverse writer fills back to front, so fields go in descending tag order.
        if (value.uRemaining_PicNum != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 2,
            value.uRemaining_PicNum)
        if (value.uRemaining_ReTime != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 1,
            value.uRemaining_ReTime)
      }

      public override fun encode(writer: ProtoWriter, `value`: StorageEncRemainInfo) {
        if (value.uRemaining_ReTime != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 1,
            value.uRemaining_ReTime)
        if (value.uRemaining_PicNum != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 2,
            value.uRemaining_PicNum)
        // Forward order is tag 1, tag 2, then the unknown bytes, the same layout the reverse
        // encoder produces.
        writer.writeBytes(value.unknownFields)
      }

      public override fun decode(reader: ProtoReader): StorageEncRemainInfo {
        var uRemaining_ReTime: Int = 0
        var uRemaining_PicNum: Int = 0
        var hasNext0 = true
        val token = reader.beginMessage()
        while (hasNext0) {
          val tag = reader.nextTag()
          when (tag) {
            -1 -> hasNext0 = false
            // If a tag repeats, the last value read wins.
            1 -> uRemaining_ReTime = ProtoAdapter.UINT32.decode(reader)
            2 -> uRemaining_PicNum = ProtoAdapter.UINT32.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return StorageEncRemainInfo(
          uRemaining_ReTime = uRemaining_ReTime,
          uRemaining_PicNum = uRemaining_PicNum,
          unknownFields = reader.endMessageAndGetUnknownFields(token)
        )
      }

      // Neither counter is cleared: redaction keeps both values and removes only the unknown
      // bytes.
      public override fun redact(`value`: StorageEncRemainInfo): StorageEncRemainInfo =
          value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: kotlin.Long = 0L
  }
}
