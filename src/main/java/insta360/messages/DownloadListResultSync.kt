/*
 * Holds a proto3 result message reporting the outcome of adding a list of files: an outcome enum,
 * an error enum, a clear-list flag, and counts of succeeded and failed files. Wire's Message base
 * serializes it through the companion ADAPTER. The adapter writes only fields that differ from
 * their default and keeps unrecognized tags in unknownFields, so those tags survive a
 * decode/encode round trip. Builder and copy create new immutable instances, and newBuilder seeds
 * a Builder from an existing one. The nested enums map wire integers to constants; numbers they do
 * not list become unknown fields on decode instead of errors.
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
import com.squareup.wire.WireField.Label
import okio.ByteString

/**
 * Immutable value; every default equals the proto3 zero value, so an all-default instance encodes
 * to nothing but its unknownFields bytes.
 */
class DownloadListResultSync(
  @field:WireField(
      tag = 1,
      adapter = "insta360.messages.DownloadListResultSync${'$'}AddListResult#ADAPTER",
      label = Label.OMIT_IDENTITY,
      jsonName = "addListResult",
      schemaIndex = 0
  )
  @JvmField
  val add_list_result: AddListResult = AddListResult.UNKNOW,
  @field:WireField(
      tag = 2,
      adapter = "insta360.messages.DownloadListResultSync${'$'}DownloadError#ADAPTER",
      label = Label.OMIT_IDENTITY,
      schemaIndex = 1
  )
  @JvmField
  val error: DownloadError = DownloadError.ERR_NONE,
  @field:WireField(
      tag = 3,
      adapter = "com.squareup.wire.ProtoAdapter#BOOL",
      label = Label.OMIT_IDENTITY,
      jsonName = "isClearList",
      schemaIndex = 2
  )
  @JvmField
  val is_clear_list: Boolean = false,
  @field:WireField(
      tag = 4,
      adapter = "com.squareup.wire.ProtoAdapter#UINT64",
      label = Label.OMIT_IDENTITY,
      jsonName = "successFileNum",
      schemaIndex = 3
  )
  @JvmField
  val success_file_num: Long = 0L,
  @field:WireField(
      tag = 5,
      adapter = "com.squareup.wire.ProtoAdapter#UINT64",
      label = Label.OMIT_IDENTITY,
      jsonName = "errorFileNum",
      schemaIndex = 4
  )
  @JvmField
  val error_file_num: Long = 0L,
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<DownloadListResultSync, DownloadListResultSync.Builder>(ADAPTER, unknownFields) {
  /**
   * Carries the fields and the preserved unknown bytes over, so calling build() on the returned
   * Builder yields a message equal to this one.
   */
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.add_list_result = add_list_result
    builder.error = error
    builder.is_clear_list = is_clear_list
    builder.success_file_num = success_file_num
    builder.error_file_num = error_file_num
    builder.addUnknownFields(unknownFields)
    return builder
  }

  /**
   * unknownFields take part in equality, so two messages with identical known fields but different
   * preserved unknown tags compare unequal.
   */
  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is DownloadListResultSync) return false
    if (unknownFields != other.unknownFields) return false
    if (add_list_result != other.add_list_result) return false
    if (error != other.error) return false
    if (is_clear_list != other.is_clear_list) return false
    if (success_file_num != other.success_file_num) return false
    if (error_file_num != other.error_file_num) return false
    return true
  }

  /**
   * Caches the result in the inherited hashCode field with 0 meaning "not yet computed"; a message
   * whose real hash is 0 is recomputed on every call, which costs time but gives the same answer
   * since all fields are immutable.
   */
  override fun hashCode(): Int {
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + add_list_result.hashCode()
      result = result * 37 + error.hashCode()
      result = result * 37 + is_clear_list.hashCode()
      result = result * 37 + success_file_num.hashCode()
      result = result * 37 + error_file_num.hashCode()
      hashCode = result
    }
    return result
  }

  /**
   * Lists the known fields only; unknownFields are left out even though equals compares them.
   */
  override fun toString(): String {
    val result = mutableListOf<String>()
    result += """add_list_result=$add_list_result"""
    result += """error=$error"""
    result += """is_clear_list=$is_clear_list"""
    result += """success_file_num=$success_file_num"""
    result += """error_file_num=$error_file_num"""
    return result.joinToString(prefix = "DownloadListResultSync{", separator = ", ", postfix = "}")
  }

  /**
   * Any argument left out keeps this instance's value; redact relies on this to replace only
   * unknownFields.
   */
  fun copy(
    add_list_result: AddListResult = this.add_list_result,
    error: DownloadError = this.error,
    is_clear_list: Boolean = this.is_clear_list,
    success_file_num: Long = this.success_file_num,
    error_file_num: Long = this.error_file_num,
    unknownFields: ByteString = this.unknownFields,
  ): DownloadListResultSync = DownloadListResultSync(add_list_result, error, is_clear_list,
      success_file_num, error_file_num, unknownFields)

  /**
   * Outcome of adding the list; UNKNOW(0) is the proto3 default and is never written by the
   * encoders below.
   */
  enum class AddListResult(
    override val value: Int,
  ) : WireEnum {
    UNKNOW(0),
    ALL_SUCCESS(1),
    FAIL(2),
    PARTIALLY_SUCCESS(3);

    companion object {
      /**
       * Uses UNKNOW as the identity value; when fromValue returns null, decoding throws
       * EnumConstantNotFoundException, which the message decoder catches.
       */
      @JvmField
      val ADAPTER: ProtoAdapter<AddListResult> = object :
          EnumAdapter<AddListResult>(AddListResult::class, Syntax.PROTO_3, UNKNOW) {
        override fun fromValue(value: Int): AddListResult? = AddListResult.fromValue(value)
      }

      /**
       * Returns null for any number outside 0–3, e.g. 7 gives null.
       */
      @JvmStatic
      fun fromValue(value: Int): AddListResult? = when (value) {
        0 -> UNKNOW
        1 -> ALL_SUCCESS
        2 -> FAIL
        3 -> PARTIALLY_SUCCESS
        else -> null
      }
    }
  }

  /**
   * Error reported with the result; ERR_NONE(0) is the default and is omitted when encoding.
   */
  enum class DownloadError(
    override val value: Int,
  ) : WireEnum {
    ERR_NONE(0),
    ERR_UNKNOW(1),
    ERR_NO_SPACE(2),
    ERR_NOT_SUPPORT_FILE(3),
    ERR_NO_PERMISSION(4),
    ERR_SAME_FILES(5);

    companion object {
      @JvmField
      val ADAPTER: ProtoAdapter<DownloadError> = object :
          EnumAdapter<DownloadError>(DownloadError::class, Syntax.PROTO_3, ERR_NONE) {
        override fun fromValue(value: Int): DownloadError? = DownloadError.fromValue(value)
      }

      /**
       * Maps 0–5 to constants; any other number, e.g. 9, gives null and is then kept as an unknown
       * field by the message decoder.
       */
      @JvmStatic
      fun fromValue(value: Int): DownloadError? = when (value) {
        0 -> ERR_NONE
        1 -> ERR_UNKNOW
        2 -> ERR_NO_SPACE
        3 -> ERR_NOT_SUPPORT_FILE
        4 -> ERR_NO_PERMISSION
        5 -> ERR_SAME_FILES
        else -> null
      }
    }
  }

  /**
   * Mutable counterpart whose fields start at the same defaults as the message; each setter
   * returns this Builder so calls can be chained.
   */
  class Builder : Message.Builder<DownloadListResultSync, Builder>() {
    @JvmField
    var add_list_result: AddListResult = AddListResult.UNKNOW

    @JvmField
    var error: DownloadError = DownloadError.ERR_NONE

    @JvmField
    var is_clear_list: Boolean = false

    @JvmField
    var success_file_num: Long = 0L

    @JvmField
    var error_file_num: Long = 0L

    fun add_list_result(add_list_result: AddListResult) = apply {
      this.add_list_result = add_list_result
    }

    fun error(error: DownloadError) = apply {
      this.error = error
    }

    fun is_clear_list(is_clear_list: Boolean) = apply {
      this.is_clear_list = is_clear_list
    }

    fun success_file_num(success_file_num: Long) = apply {
      this.success_file_num = success_file_num
    }

    fun error_file_num(error_file_num: Long) = apply {
      this.error_file_num = error_file_num
    }

    /**
     * buildUnknownFields returns whatever was added through addUnknownFields, e.g. by newBuilder,
     * so those bytes carry into the new message.
     */
    override fun build(): DownloadListResultSync = DownloadListResultSync(
      add_list_result = add_list_result,
      error = error,
      is_clear_list = is_clear_list,
      success_file_num = success_file_num,
      error_file_num = error_file_num,
      unknownFields = buildUnknownFields()
    )
  }

  companion object {
    /**
     * LENGTH_DELIMITED because a nested message is written as a length-prefixed field; the type
     * URL and .proto path identify the schema.
     */
    @JvmField
    val ADAPTER: ProtoAdapter<DownloadListResultSync> = object :
        ProtoAdapter<DownloadListResultSync>(
      FieldEncoding.LENGTH_DELIMITED, 
      DownloadListResultSync::class, 
      "type.googleapis.com/insta360.messages.DownloadListResultSync", 
      Syntax.PROTO_3, 
      null, 
      "commands/download_info.proto"
    ) {
      // Must stay in step with both encode methods: it counts tag plus value bytes only for
      // non-default fields, then adds the raw unknown bytes. Example: only success_file_num = 3
      // set gives 1 key byte plus 1 varint byte, so 2 plus unknownFields.size.
      override fun encodedSize(`value`: DownloadListResultSync): Int {
        var size = value.unknownFields.size
        if (value.add_list_result != AddListResult.UNKNOW) size +=
            AddListResult.ADAPTER.encodedSizeWithTag(1, value.add_list_result)
        if (value.error != DownloadError.ERR_NONE) size +=
            DownloadError.ADAPTER.encodedSizeWithTag(2, value.error)
        if (value.is_clear_list != false) size += ProtoAdapter.BOOL.encodedSizeWithTag(3,
            value.is_clear_list)
        if (value.success_file_num != 0L) size +=
            ProtoAdapter.UINT64.encodedSizeWithTag(4, value.success_file_num)
        if (value.error_file_num != 0L) size +=
            ProtoAdapter.UINT64.encodedSizeWithTag(5, value.error_file_num)
        return size
      }

      // Writes fields in ascending tag order with the same default checks as encodedSize, then
      // appends the preserved unknown bytes unchanged.
      override fun encode(writer: ProtoWriter, `value`: DownloadListResultSync) {
        if (value.add_list_result != AddListResult.UNKNOW) AddListResult.ADAPTER.encodeWithTag(writer,
            1, value.add_list_result)
        if (value.error != DownloadError.ERR_NONE) DownloadError.ADAPTER.encodeWithTag(writer, 2,
            value.error)
        if (value.is_clear_list != false) ProtoAdapter.BOOL.encodeWithTag(writer, 3,
            value.is_clear_list)
        if (value.success_file_num != 0L) ProtoAdapter.UINT64.encodeWithTag(writer, 4,
            value.success_file_num)
        if (value.error_file_num != 0L) ProtoAdapter.UINT64.encodeWithTag(writer, 5,
            value.error_file_num)
        writer.writeBytes(value.unknownFields)
      }

      // ReverseProtoWriter fills its output from back to front, so the steps run in the opposite
      // order. That way the bytes come out laid out exactly as in the forward encode, with tag 1
      // first and the unknown bytes last.
      override fun encode(writer: ReverseProtoWriter, `value`: DownloadListResultSync) {
        writer.writeBytes(value.unknownFields)
        if (value.error_file_num != 0L) ProtoAdapter.UINT64.encodeWithTag(writer, 5,
            value.error_file_num)
        if (value.success_file_num != 0L) ProtoAdapter.UINT64.encodeWithTag(writer, 4,
            value.success_file_num)
        if (value.is_clear_list != false) ProtoAdapter.BOOL.encodeWithTag(writer, 3,
            value.is_clear_list)
        if (value.error != DownloadError.ERR_NONE) DownloadError.ADAPTER.encodeWithTag(writer, 2,
            value.error)
        if (value.add_list_result != AddListResult.UNKNOW) AddListResult.ADAPTER.encodeWithTag(writer,
            1, value.add_list_result)
      }

      // Locals start at the defaults so any absent field keeps its proto3 zero value; if a tag
      // appears twice, the later value overwrites the earlier one.
      override fun decode(reader: ProtoReader): DownloadListResultSync {
        var add_list_result: AddListResult = AddListResult.UNKNOW
        var error: DownloadError = DownloadError.ERR_NONE
        var is_clear_list: Boolean = false
        var success_file_num: Long = 0L
        var error_file_num: Long = 0L
        // forEachTag reads until the end of this message and returns the bytes gathered by
        // readUnknownField and addUnknownField.
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            // An enum number this code does not list, e.g. 9, is stored as a varint unknown field
            // instead of failing the decode, and add_list_result stays UNKNOW.
            1 -> try {
              add_list_result = AddListResult.ADAPTER.decode(reader)
            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            // Same handling for error numbers outside 0–5; error stays ERR_NONE.
            2 -> try {
              error = DownloadError.ADAPTER.decode(reader)
            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            3 -> is_clear_list = ProtoAdapter.BOOL.decode(reader)
            // UINT64 arrives in a signed Long, so counts above Long.MAX_VALUE show up as negative
            // numbers.
            4 -> success_file_num = ProtoAdapter.UINT64.decode(reader)
            5 -> error_file_num = ProtoAdapter.UINT64.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return DownloadListResultSync(
          add_list_result = add_list_result,
          error = error,
          is_clear_list = is_clear_list,
          success_file_num = success_file_num,
          error_file_num = error_file_num,
          unknownFields = unknownFields
        )
      }

      // Removes only the preserved unknown bytes; no field here is marked as redacted, so all
      // known values are kept.
      override fun redact(`value`: DownloadListResultSync): DownloadListResultSync = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L

    /**
     * Kotlin builder entry point: runs body on a fresh Builder and builds it, e.g. build {
     * error_file_num = 2 } leaves every other field at its default.
     */
    fun build(body: Builder.() -> Unit): DownloadListResultSync {
      val builder = Builder()
      builder.body()
      return builder.build()
    }
  }
}
