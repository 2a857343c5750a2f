/*
 * Defines a proto3 message that carries an operation code, a uint32 max time and an optional
 * nested ExtraMetadata, along with the Wire code that builds, copies, compares and serializes it.
 * Values come from the constructor, copy, the Builder or the build DSL, and ADAPTER turns them
 * into bytes and back. Fields at their defaults (OPERATE_UNKNOWN, 0 or null) are never written.
 * The decoder keeps tags it does not recognize in unknownFields, so a decode followed by a
 * re-encode preserves them.
 */
package insta360.messages

import com.squareup.wire.EnumAdapter
import com.squareup.wire.FieldEncoding
import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum
import com.squareup.wire.WireField
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic
import okio.ByteString

/**
 * Every property is a val, so changes go through copy or newBuilder. The constructor defaults
 * match the proto3 defaults that the adapter skips when writing.
 */
class CtrlPreRecord(
  @field:WireField(
    tag = 1,
    adapter = "insta360.messages.CtrlPreRecord${'$'}CtrlOperate#ADAPTER",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "ctrlOperate",
    schemaIndex = 0,
  )
  @JvmField
  val ctrl_operate: CtrlOperate = CtrlOperate.OPERATE_UNKNOWN,
  @field:WireField(
    tag = 2,
    adapter = "com.squareup.wire.ProtoAdapter#UINT32",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "preRecordMaxTime",
    schemaIndex = 1,
  )
  @JvmField
  val pre_record_max_time: Int = 0,
  @field:WireField(
    tag = 3,
    adapter = "insta360.messages.ExtraMetadata#ADAPTER",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "extraMetadata",
    schemaIndex = 2,
  )
  @JvmField
  val extra_metadata: ExtraMetadata? = null,
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<CtrlPreRecord, CtrlPreRecord.Builder>(ADAPTER, unknownFields) {
  /**
   * Copies all three fields and the unknown-field bytes into a fresh Builder, so calling build()
   * with no edits gives an equal message.
   */
  public override fun newBuilder(): Builder {
    val builder = Builder()
    builder.ctrl_operate = ctrl_operate
    builder.pre_record_max_time = pre_record_max_time
    builder.extra_metadata = extra_metadata
    builder.addUnknownFields(unknownFields)
    return builder
  }

  /**
   * Equality includes unknownFields, so two messages with the same three fields but different
   * unrecognized bytes are not equal.
   */
  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is CtrlPreRecord) return false
    if (unknownFields != other.unknownFields) return false
    if (ctrl_operate != other.ctrl_operate) return false
    if (pre_record_max_time != other.pre_record_max_time) return false
    if (extra_metadata != other.extra_metadata) return false
    return true
  }

  override fun hashCode(): Int {
    var result = super.hashCode
    // super.hashCode caches the result, and 0 means it has not been computed yet, so a hash that
    // really comes out as 0 is recomputed on every call. A null extra_metadata contributes 0 to
    // the multiply-by-37 chain.
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + ctrl_operate.hashCode()
      result = result * 37 + pre_record_max_time.hashCode()
      result = result * 37 + (extra_metadata?.hashCode() ?: 0)
      super.hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    result += "ctrl_operate=$ctrl_operate"
    result += "pre_record_max_time=$pre_record_max_time"
    // ctrl_operate and the max time are always printed, even at their defaults, while
    // extra_metadata appears only when set and unknownFields are never shown.
    if (extra_metadata != null) result += "extra_metadata=$extra_metadata"
    return result.joinToString(prefix = "CtrlPreRecord{", separator = ", ", postfix = "}")
  }

  /**
   * Any argument left out keeps this message's value, and passing extra_metadata = null clears the
   * metadata.
   */
  fun copy(
    ctrl_operate: CtrlOperate = this.ctrl_operate,
    pre_record_max_time: Int = this.pre_record_max_time,
    extra_metadata: ExtraMetadata? = this.extra_metadata,
    unknownFields: ByteString = this.unknownFields,
  ): CtrlPreRecord = CtrlPreRecord(ctrl_operate, pre_record_max_time, extra_metadata, unknownFields)

  class Builder : Message.Builder<CtrlPreRecord, Builder>() {
    @JvmField
    var ctrl_operate: CtrlOperate = CtrlOperate.OPERATE_UNKNOWN

    @JvmField
    var pre_record_max_time: Int = 0

    @JvmField
    var extra_metadata: ExtraMetadata? = null

    fun ctrl_operate(ctrl_operate: CtrlOperate): Builder {
      this.ctrl_operate = ctrl_operate
      return this
    }

    fun pre_record_max_time(pre_record_max_time: Int): Builder {
      this.pre_record_max_time = pre_record_max_time
      return this
    }

    fun extra_metadata(extra_metadata: ExtraMetadata?): Builder {
      this.extra_metadata = extra_metadata
      return this
    }

    // buildUnknownFields returns the bytes gathered by addUnknownFields, such as those newBuilder
    // copied in.
    override fun build(): CtrlPreRecord = CtrlPreRecord(
      ctrl_operate = ctrl_operate,
      pre_record_max_time = pre_record_max_time,
      extra_metadata = extra_metadata,
      unknownFields = buildUnknownFields()
    )
  }

  /**
   * Each constant's wire value is its constructor argument, not its ordinal.
   */
  enum class CtrlOperate(
    override val value: Int,
  ) : WireEnum {
    OPERATE_UNKNOWN(0),
    OPERATE_START(1),
    OPERATE_CANCLE(2),
    ;

    companion object {
      @JvmField
      val ADAPTER: ProtoAdapter<CtrlOperate> = object : EnumAdapter<CtrlOperate>(
          CtrlOperate::class,
          Syntax.PROTO_3,
          OPERATE_UNKNOWN
      ) {
        // A null from fromValue makes EnumAdapter's decode throw EnumConstantNotFoundException,
        // which CtrlPreRecord's decode catches.
        override fun fromValue(value: Int): CtrlOperate? = CtrlOperate.fromValue(value)
      }

      @JvmStatic
      fun fromValue(value: Int): CtrlOperate? = when (value) {
        0 -> OPERATE_UNKNOWN
        1 -> OPERATE_START
        2 -> OPERATE_CANCLE
        else -> null
      }
    }
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<CtrlPreRecord> = object : ProtoAdapter<CtrlPreRecord>(
        FieldEncoding.LENGTH_DELIMITED, 
        CtrlPreRecord::class, 
        "type.googleapis.com/insta360.messages.CtrlPreRecord", 
        Syntax.PROTO_3, 
        null, 
        "commands/ctrl_pre_record.proto"
      ) {
      // Must count exactly the bytes that encode writes, since Wire uses this size for length
      // prefixes when the message is nested. For example, OPERATE_START alone gives 1 tag byte
      // plus 1 varint byte, so 2 bytes plus the size of unknownFields.
      override fun encodedSize(value: CtrlPreRecord): Int {
        var size = value.unknownFields.size
        if (value.ctrl_operate != CtrlOperate.OPERATE_UNKNOWN) size += CtrlOperate.ADAPTER.encodedSizeWithTag(1, value.ctrl_operate)
        if (value.pre_record_max_time != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(2, value.pre_record_max_time)
        if (value.extra_metadata != null) size += ExtraMetadata.ADAPTER.encodedSizeWithTag(3, value.extra_metadata)
        return size
      }

      override fun encode(writer: ProtoWriter, value: CtrlPreRecord) {
        // Each field is written only when it is not at its default, matching OMIT_IDENTITY, and
        // the unknown fields go last.
        if (value.ctrl_operate != CtrlOperate.OPERATE_UNKNOWN) CtrlOperate.ADAPTER.encodeWithTag(writer, 1, value.ctrl_operate)
        if (value.pre_record_max_time != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 2, value.pre_record_max_time)
        if (value.extra_metadata != null) ExtraMetadata.ADAPTER.encodeWithTag(writer, 3, value.extra_metadata)
        writer.writeBytes(value.unknownFields)
      }

      // ReverseProtoWriter fills its output from the end backwards, so these steps run in reverse
      // order to leave tag 1 first and the unknown fields last, the same as the forward encode.
      override fun encode(writer: ReverseProtoWriter, value: CtrlPreRecord) {
        writer.writeBytes(value.unknownFields)
        if (value.extra_metadata != null) ExtraMetadata.ADAPTER.encodeWithTag(writer, 3, value.extra_metadata)
        if (value.pre_record_max_time != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 2, value.pre_record_max_time)
        if (value.ctrl_operate != CtrlOperate.OPERATE_UNKNOWN) CtrlOperate.ADAPTER.encodeWithTag(writer, 1, value.ctrl_operate)
      }

      override fun decode(reader: ProtoReader): CtrlPreRecord {
        // The locals start at the proto3 defaults, so a tag missing from the input keeps its
        // default. If a tag repeats, the last value read wins, and a repeated tag 3 replaces the
        // earlier metadata rather than merging with it.
        var ctrl_operate: CtrlOperate = CtrlOperate.OPERATE_UNKNOWN
        var pre_record_max_time: Int = 0
        var extra_metadata: ExtraMetadata? = null
        // forEachTag visits every field in the input and returns the bytes recorded by
        // readUnknownField or addUnknownField.
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            // An operate value outside 0..2, such as 7, leaves ctrl_operate at OPERATE_UNKNOWN and
            // stores 7 as a varint unknown field under tag 1, so re-encoding writes it back.
            1 -> try { ctrl_operate = CtrlOperate.ADAPTER.decode(reader) }
            catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            // UINT32 decodes into a Kotlin Int, so wire values above 2147483647 appear here as
            // negative numbers.
            2 -> pre_record_max_time = ProtoAdapter.UINT32.decode(reader)
            3 -> extra_metadata = ExtraMetadata.ADAPTER.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return CtrlPreRecord(
          ctrl_operate = ctrl_operate,
          pre_record_max_time = pre_record_max_time,
          extra_metadata = extra_metadata,
          unknownFields = unknownFields
        )
      }

      // Keeps ctrl_operate and the max time unchanged, runs the nested metadata through its own
      // redact and drops every unknown field.
      override fun redact(value: CtrlPreRecord): CtrlPreRecord = value.copy(
        extra_metadata = value.extra_metadata?.let(ExtraMetadata.ADAPTER::redact),
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L

    /**
     * For example, build { ctrl_operate = CtrlOperate.OPERATE_START; pre_record_max_time = 10 }
     * applies the block to a fresh Builder and then builds the message.
     */
    fun build(body: Builder.() -> Unit): CtrlPreRecord = Builder().apply(body).build()
  }
}
