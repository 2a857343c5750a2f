/*
 * Holds the outcome of adding files to a fast-download list, with counts of files that succeeded
 * and failed, and converts it to and from protobuf bytes. The companion ADAPTER handles both
 * directions. Encoding writes only fields that differ from their defaults. Decoding starts from
 * those defaults and overwrites them tag by tag. Tags this class does not handle, and enum numbers
 * the nested enums cannot map, are kept in unknownFields, and encode writes them back out. Every
 * property is a val, so a changed instance comes from Builder, newBuilder or copy.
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
import okio.ByteString

/**
 * Each property has the proto default that applies when its tag is absent. OMIT_IDENTITY means a
 * property equal to that default is never written. No property uses tag 3, so a tag 3 on the wire
 * ends up in unknownFields.
 */
class FastDownloadResultSync(
  @field:WireField(
    tag = 1,
    adapter = "insta360.messages.FastDownloadResultSync${'$'}AddListResult#ADAPTER",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "addListResult",
    schemaIndex = 0,
  )
  @JvmField
  public val add_list_result: FastDownloadResultSync.AddListResult = AddListResult.UNKNOW,
  @field:WireField(
    tag = 2,
    adapter = "insta360.messages.FastDownloadResultSync${'$'}DownloadError#ADAPTER",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 1,
  )
  @JvmField
  public val error: FastDownloadResultSync.DownloadError = DownloadError.ERR_NONE,
  @field:WireField(
    tag = 4,
    adapter = "com.squareup.wire.ProtoAdapter#UINT64",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "successFileNum",
    schemaIndex = 2,
  )
  @JvmField
  public val success_file_num: Long = 0L,
  @field:WireField(
    tag = 5,
    adapter = "com.squareup.wire.ProtoAdapter#UINT64",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "errorFileNum",
    schemaIndex = 3,
  )
  @JvmField
  public val error_file_num: Long = 0L,
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<FastDownloadResultSync, FastDownloadResultSync.Builder>(ADAPTER, unknownFields) {
  /**
   * UNKNOW(0) is both the default and the value the encoder skips.
   */
  public enum class AddListResult(
    public override val `value`: Int,
  ) : WireEnum {
    UNKNOW(0),
    /**
     * add list 成功
     */
    ALL_SUCCESS(1),
    FAIL(2),
    PARTIALLY_SUCCESS(3),
    ;

    public companion object {
      @JvmField
      public val ADAPTER: ProtoAdapter<AddListResult> = object :
          EnumAdapter<AddListResult>(
          AddListResult::class,
          Syntax.PROTO_3,
          UNKNOW
      ) {
        protected override fun fromValue(`value`: Int): AddListResult? = AddListResult.fromValue(value)
      }

      @JvmStatic
      public fun fromValue(`value`: Int): AddListResult? = when (value) {
        0 -> UNKNOW
        1 -> ALL_SUCCESS
        2 -> FAIL
        3 -> PARTIALLY_SUCCESS
        else -> null
      }
    }
  }

  /**
   * ERR_NONE(0) is the default, so a message with no error carries no tag 2 bytes at all.
   */
  public enum class DownloadError(
    public override val `value`: Int,
  ) : WireEnum {
    ERR_NONE(0),
    ERR_UNKNOW(1),
    ERR_NO_SPACE(2),
    ERR_NOT_SUPPORT_FILE(3),
    ERR_NO_PERMISSION(4),
    ;

    public companion object {
      @JvmField
      public val ADAPTER: ProtoAdapter<DownloadError> = object :
          EnumAdapter<DownloadError>(
          DownloadError::class,
          Syntax.PROTO_3,
          ERR_NONE
      ) {
        protected override fun fromValue(`value`: Int): DownloadError? = DownloadError.fromValue(value)
      }

      @JvmStatic
      public fun fromValue(`value`: Int): DownloadError? = when (value) {
        0 -> ERR_NONE
        1 -> ERR_UNKNOW
        2 -> ERR_NO_SPACE
        3 -> ERR_NOT_SUPPORT_FILE
        4 -> ERR_NO_PERMISSION
        else -> null
      }
    }
  }

  /**
   * Copies all four properties and the unknown bytes, so build() on an unchanged builder gives an
   * instance equal to this one.
   */
  public override fun newBuilder(): Builder {
    val builder = Builder()
    builder.add_list_result = add_list_result
    builder.error = error
    builder.success_file_num = success_file_num
    builder.error_file_num = error_file_num
    builder.addUnknownFields(unknownFields)
    return builder
  }

  /**
   * Unknown bytes count toward equality. Two messages with the same four properties differ if only
   * one of them kept an unrecognised tag or enum number.
   */
  public override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is FastDownloadResultSync) return false
    if (unknownFields != other.unknownFields) return false
    if (add_list_result != other.add_list_result) return false
    if (error != other.error) return false
    if (success_file_num != other.success_file_num) return false
    if (error_file_num != other.error_file_num) return false
    return true
  }

  /**
   * The result is cached in the inherited hashCode field, where 0 means not yet computed. A hash
   * that really works out to 0 is recomputed on every call, but it gives the same value each time.
   */
  public override fun hashCode(): Int {
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + add_list_result.hashCode()
      result = result * 37 + error.hashCode()
      result = result * 37 + success_file_num.hashCode()
      result = result * 37 + error_file_num.hashCode()
      hashCode = result
    }
    return result
  }

  public override fun toString(): String {
    val result = mutableListOf<String>()
    result += """add_list_result=$add_list_result"""
    result += """error=$error"""
    result += """success_file_num=$success_file_num"""
    result += """error_file_num=$error_file_num"""
    return result.joinToString(prefix = "FastDownloadResultSync{", separator = ", ", postfix = "}")
  }

  /**
   * Each argument defaults to the current value, so copy(error_file_num = 2) changes only that
   * count and keeps the unknown bytes.
   */
  public fun copy(
    add_list_result: FastDownloadResultSync.AddListResult = this.add_list_result,
    error: FastDownloadResultSync.DownloadError = this.error,
    success_file_num: Long = this.success_file_num,
    error_file_num: Long = this.error_file_num,
    unknownFields: ByteString = this.unknownFields,
  ): FastDownloadResultSync = FastDownloadResultSync(add_list_result, error, success_file_num,
      error_file_num, unknownFields)

  /**
   * Has the same defaults as the constructor. The setters return the builder so calls can chain,
   * and build() takes a snapshot of the current values.
   */
  public class Builder : Message.Builder<FastDownloadResultSync, Builder>() {
    @JvmField
    public var add_list_result: FastDownloadResultSync.AddListResult = AddListResult.UNKNOW

    @JvmField
    public var error: FastDownloadResultSync.DownloadError = DownloadError.ERR_NONE

    @JvmField
    public var success_file_num: Long = 0L

    @JvmField
    public var error_file_num: Long = 0L

    public fun add_list_result(add_list_result: FastDownloadResultSync.AddListResult):
        Builder = apply {
      this.add_list_result = add_list_result
    }

    public fun error(error: FastDownloadResultSync.DownloadError): Builder = apply {
      this.error = error
    }

    public fun success_file_num(success_file_num: Long): Builder = apply {
      this.success_file_num = success_file_num
    }

    public fun error_file_num(error_file_num: Long): Builder = apply {
      this.error_file_num = error_file_num
    }

    public override fun build(): FastDownloadResultSync = FastDownloadResultSync(add_list_result,
        error, success_file_num, error_file_num, buildUnknownFields())
  }

  public companion object {
    @JvmField
    public val ADAPTER: ProtoAdapter<FastDownloadResultSync> = object :
        ProtoAdapter<FastDownloadResultSync>(
      FieldEncoding.LENGTH_DELIMITED, 
      FastDownloadResultSync::class, 
      "type.googleapis.com/insta360.messages.FastDownloadResultSync", 
      Syntax.PROTO_3, 
      null, 
      "commands/fast_download_ctrl.proto"
    ) {
      // Skips the same default fields that encode skips, so the size matches the bytes written.
      // Example: success_file_num = 200 with everything else at its default gives one key byte for
      // tag 4 plus a two-byte varint, 3 in all. With every field at its default and no unknown
      // bytes, the size is 0.
      public override fun encodedSize(`value`: FastDownloadResultSync): Int {
        var size = value.unknownFields.size
        if (value.add_list_result != AddListResult.UNKNOW) size +=
            AddListResult.ADAPTER.encodedSizeWithTag(1, value.add_list_result)
        if (value.error != DownloadError.ERR_NONE) size += 
            DownloadError.ADAPTER.encodedSizeWithTag(2, value.error)
        if (value.success_file_num != 0L) size += ProtoAdapter.UINT64.encodedSizeWithTag(4,
            value.success_file_num)
        if (value.error_file_num != 0L) size += ProtoAdapter.UINT64.encodedSizeWithTag(5,
            value.error_file_num)
        return size
      }

      // Writes fields in ascending tag order, with the preserved unknown bytes last.
      public override fun encode(writer: ProtoWriter, `value`: FastDownloadResultSync): Unit  {
        if (value.add_list_result != AddListResult.UNKNOW) AddListResult.ADAPTER.encodeWithTag(writer, 1, value.add_list_result)
        if (value.error != DownloadError.ERR_NONE) DownloadError.ADAPTER.encodeWithTag(writer, 2, value.error)
        if (value.success_file_num != 0L) ProtoAdapter.UINT64.encodeWithTag(writer, 4,
            value.success_file_num)
        if (value.error_file_num != 0L) ProtoAdapter.UINT64.encodeWithTag(writer, 5,
            value.error_file_num)
        writer.writeBytes(value.unknownFields)
      }

      // The reverse writer fills from the end, so these steps run in the opposite order to the
      // forward encode. The resulting bytes still come out as tags 1, 2, 4, 5, then the unknown
      // bytes.
      public override fun encode(writer: ReverseProtoWriter, `value`: FastDownloadResultSync): Unit  {
        writer.writeBytes(value.unknownFields)
        if (value.error_file_num != 0L) ProtoAdapter.UINT64.encodeWithTag(writer, 5,
            value.error_file_num)
        if (value.success_file_num != 0L) ProtoAdapter.UINT64.encodeWithTag(writer, 4,
            value.success_file_num)
        if (value.error != DownloadError.ERR_NONE) DownloadError.ADAPTER.encodeWithTag(writer, 2, value.error)
        if (value.add_list_result != AddListResult.UNKNOW) AddListResult.ADAPTER.encodeWithTag(writer, 1, value.add_list_result)
      }

      // The locals start at the defaults, so any absent tag leaves its default. If a tag appears
      // twice, the later value wins.
      public override fun decode(reader: ProtoReader): FastDownloadResultSync {
        var add_list_result: FastDownloadResultSync.AddListResult = AddListResult.UNKNOW
        var error: FastDownloadResultSync.DownloadError = DownloadError.ERR_NONE
        var success_file_num: Long = 0L
        var error_file_num: Long = 0L
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            // Example: a tag 1 varint of 7 has no constant. add_list_result stays UNKNOW, and 7 is
            // stored as an unknown varint under tag 1.
            1 -> try {
              add_list_result = AddListResult.ADAPTER.decode(reader)
            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            2 -> try {
              error = DownloadError.ADAPTER.decode(reader)
            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            // The unsigned 64-bit count is read into a signed Long, so values above Long.MAX_VALUE
            // show up as negative numbers.
            4 -> success_file_num = ProtoAdapter.UINT64.decode(reader)
            5 -> error_file_num = ProtoAdapter.UINT64.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return FastDownloadResultSync(
          add_list_result = add_list_result,
          error = error,
          success_file_num = success_file_num,
          error_file_num = error_file_num,
          unknownFields = unknownFields
        )
      }

      // No property is marked redacted, so redaction drops only the unknown bytes and keeps all
      // four values.
      public override fun redact(`value`: FastDownloadResultSync): FastDownloadResultSync =
          value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L

    /**
     * For example, build { error = DownloadError.ERR_NO_SPACE } leaves the other three properties
     * at their defaults.
     */
    public inline fun build(body: Builder.() -> Unit): FastDownloadResultSync =
        Builder().apply(body).build()
  }
}
