/*
 * Holds one snapshot of a cloud upload's progress and settings as an immutable proto3 message, and
 * converts it to and from bytes with the Wire library. The companion ADAPTER does all
 * serialization. encodedSize, the forward encode and the reverse encode must skip exactly the same
 * default-valued fields so that the computed size matches the bytes written. decode rebuilds an
 * instance from a reader. Builder is the mutable way to create an instance, while newBuilder and
 * copy derive changed instances from an existing one. The two nested enums map wire integers to
 * constants, and their adapters are used by the message adapter for tags 1 and 8.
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
import kotlin.jvm.JvmStatic
import okio.ByteString
import com.squareup.wire.internal.sanitize

/**
 * Every field uses OMIT_IDENTITY, so a field equal to its default (NONE, 0, 0.0, empty string,
 * UPLOAD_RESULT_NONE) is never written and reads back as that default. The UINT32 fields are held
 * in a signed Int, so a wire value of 4294967295 surfaces as -1. unknownFields keeps the bytes of
 * tags this class does not know, and of enum numbers it cannot map, so they survive a decode
 * followed by a re-encode.
 */
public class CloudStorageUploadParams(
  @field:WireField(
    tag = 1,
    adapter = "insta360.messages.CloudStorageUploadParams${'$'}CloudUploadStatus#ADAPTER",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "uploadStatus",
    schemaIndex = 0,
  )
  @JvmField
  public val upload_status: CloudUploadStatus = CloudUploadStatus.NONE,
  @field:WireField(
    tag = 2,
    adapter = "com.squareup.wire.ProtoAdapter#UINT32",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "totalNum",
    schemaIndex = 1,
  )
  @JvmField
  public val total_num: Int = 0,
  @field:WireField(
    tag = 3,
    adapter = "com.squareup.wire.ProtoAdapter#UINT32",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "currentNum",
    schemaIndex = 2,
  )
  @JvmField
  public val current_num: Int = 0,
  @field:WireField(
    tag = 4,
    adapter = "com.squareup.wire.ProtoAdapter#UINT32",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "isAutoUploadFlag",
    schemaIndex = 3,
  )
  @JvmField
  public val is_auto_upload_flag: Int = 0,
  @field:WireField(
    tag = 5,
    adapter = "com.squareup.wire.ProtoAdapter#UINT32",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "isDeleteAfterUploadFlag",
    schemaIndex = 4,
  )
  @JvmField
  public val is_delete_after_upload_flag: Int = 0,
  @field:WireField(
    tag = 6,
    adapter = "com.squareup.wire.ProtoAdapter#DOUBLE",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "uploadSize",
    schemaIndex = 5,
  )
  @JvmField
  public val upload_size: Double = 0.0,
  @field:WireField(
    tag = 7,
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "uploadSessionId",
    schemaIndex = 6,
  )
  @JvmField
  public val upload_session_id: String = "",
  @field:WireField(
    tag = 8,
    adapter = "insta360.messages.CloudStorageUploadParams${'$'}CloudUploadResult#ADAPTER",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "uploadResult",
    schemaIndex = 7,
  )
  @JvmField
  public val upload_result: CloudUploadResult = CloudUploadResult.UPLOAD_RESULT_NONE,
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<CloudStorageUploadParams, CloudStorageUploadParams.Builder>(ADAPTER, unknownFields) {
  // Copies every field plus the unknown field bytes into a fresh Builder, so calling build() on an
  // untouched builder yields an instance equal to this one.
  public override fun newBuilder(): Builder {
    val builder = Builder()
    builder.upload_status = upload_status
    builder.total_num = total_num
    builder.current_num = current_num
    builder.is_auto_upload_flag = is_auto_upload_flag
    builder.is_delete_after_upload_flag = is_delete_after_upload_flag
    builder.upload_size = upload_size
    builder.upload_session_id = upload_session_id
    builder.upload_result = upload_result
    builder.addUnknownFields(unknownFields)
    return builder
  }

  // Checks unknownFields before the declared fields, so two messages that differ only in preserved
  // unknown bytes are not equal.
  public override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is CloudStorageUploadParams) return false
    if (unknownFields != other.unknownFields) return false
    if (upload_status != other.upload_status) return false
    if (total_num != other.total_num) return false
    if (current_num != other.current_num) return false
    if (is_auto_upload_flag != other.is_auto_upload_flag) return false
    if (is_delete_after_upload_flag != other.is_delete_after_upload_flag) return false
    if (upload_size != other.upload_size) return false
    if (upload_session_id != other.upload_session_id) return false
    if (upload_result != other.upload_result) return false
    return true
  }

  // The result is cached in the inherited hashCode field, where 0 means not yet computed; if the
  // mix happens to come out as 0, it is recomputed on every call. Each step multiplies the running
  // value by 37 before adding the next field's hash, so swapping two field values usually changes
  // the result.
  public override fun hashCode(): Int {
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + upload_status.hashCode()
      result = result * 37 + total_num.hashCode()
      result = result * 37 + current_num.hashCode()
      result = result * 37 + is_auto_upload_flag.hashCode()
      result = result * 37 + is_delete_after_upload_flag.hashCode()
      result = result * 37 + upload_size.hashCode()
      result = result * 37 + upload_session_id.hashCode()
      result = result * 37 + upload_result.hashCode()
      hashCode = result
    }
    return result
  }

  // Prints every field, defaults included, for example
  // CloudStorageUploadParams{upload_status=NONE, total_num=0, ...}; unknownFields are not shown.
  public override fun toString(): String {
    val result = mutableListOf<String>()
    result += """upload_status=$upload_status"""
    result += """total_num=$total_num"""
    result += """current_num=$current_num"""
    result += """is_auto_upload_flag=$is_auto_upload_flag"""
    result += """is_delete_after_upload_flag=$is_delete_after_upload_flag"""
    result += """upload_size=$upload_size"""
    // Only the free-text field goes through sanitize, because it alone could contain the comma and
    // brace characters used to join and wrap the list.
    result += """upload_session_id=${sanitize(upload_session_id)}"""
    result += """upload_result=$upload_result"""
    return result.joinToString(prefix = "CloudStorageUploadParams{", separator = ", ", postfix = "}")
  }

  // Each parameter defaults to the current value, so copy(current_num = 5) changes one field and
  // keeps the rest, including unknownFields.
  public fun copy(
    upload_status: CloudUploadStatus = this.upload_status,
    total_num: Int = this.total_num,
    current_num: Int = this.current_num,
    is_auto_upload_flag: Int = this.is_auto_upload_flag,
    is_delete_after_upload_flag: Int = this.is_delete_after_upload_flag,
    upload_size: Double = this.upload_size,
    upload_session_id: String = this.upload_session_id,
    upload_result: CloudUploadResult = this.upload_result,
    unknownFields: ByteString = this.unknownFields,
  ): CloudStorageUploadParams = CloudStorageUploadParams(upload_status, total_num, current_num,
      is_auto_upload_flag, is_delete_after_upload_flag, upload_size, upload_session_id,
      upload_result, unknownFields)

  // Mutable counterpart of the message, with the same defaults as the constructor. Each setter
  // assigns a field and returns this same Builder so calls can be chained, and build() can be
  // called again after further changes to produce another instance.
  public class Builder : Message.Builder<CloudStorageUploadParams, Builder>() {
    @JvmField
    public var upload_status: CloudUploadStatus = CloudUploadStatus.NONE

    @JvmField
    public var total_num: Int = 0

    @JvmField
    public var current_num: Int = 0

    @JvmField
    public var is_auto_upload_flag: Int = 0

    @JvmField
    public var is_delete_after_upload_flag: Int = 0

    @JvmField
    public var upload_size: Double = 0.0

    @JvmField
    public var upload_session_id: String = ""

    @JvmField
    public var upload_result: CloudUploadResult = CloudUploadResult.UPLOAD_RESULT_NONE

    public fun upload_status(upload_status: CloudUploadStatus): Builder {
      this.upload_status = upload_status
      return this
    }

    public fun total_num(total_num: Int): Builder {
      this.total_num = total_num
      return this
    }

    public fun current_num(current_num: Int): Builder {
      this.current_num = current_num
      return this
    }

    public fun is_auto_upload_flag(is_auto_upload_flag: Int): Builder {
      this.is_auto_upload_flag = is_auto_upload_flag
      return this
    }

    public fun is_delete_after_upload_flag(is_delete_after_upload_flag: Int): Builder {
      this.is_delete_after_upload_flag = is_delete_after_upload_flag
      return this
    }

    public fun upload_size(upload_size: Double): Builder {
      this.upload_size = upload_size
      return this
    }

    public fun upload_session_id(upload_session_id: String): Builder {
      this.upload_session_id = upload_session_id
      return this
    }

    public fun upload_result(upload_result: CloudUploadResult): Builder {
      this.upload_result = upload_result
      return this
    }

    // Passes buildUnknownFields() so that bytes added through addUnknownFields, as newBuilder
    // does, reach the new instance.
    public override fun build(): CloudStorageUploadParams = CloudStorageUploadParams(
      upload_status = upload_status,
      total_num = total_num,
      current_num = current_num,
      is_auto_upload_flag = is_auto_upload_flag,
      is_delete_after_upload_flag = is_delete_after_upload_flag,
      upload_size = upload_size,
      upload_session_id = upload_session_id,
      upload_result = upload_result,
      unknownFields = buildUnknownFields()
    )
  }

  // Maps the wire integers 0 to 4 of tag 1 to constants; value is the number that gets written.
  public enum class CloudUploadStatus(
    override val `value`: Int,
  ) : WireEnum {
    NONE(0),
    UPLOADING(1),
    IDLE(2),
    PAUSE(3),
    FORCE_UPLOADING(4),
    ;

    public companion object {
      /**
       * NONE is given as the identity constant for this proto3 enum, matching the default that the
       * message adapter compares against before writing tag 1.
       */
      @JvmField
      public val ADAPTER: ProtoAdapter<CloudUploadStatus> = object :
          EnumAdapter<CloudUploadStatus>(
        CloudUploadStatus::class,
        Syntax.PROTO_3,
        NONE
      ) {
        // Delegates to the companion's fromValue, so the adapter and direct callers share one
        // mapping.
        public override fun fromValue(`value`: Int): CloudUploadStatus? = CloudUploadStatus.fromValue(value)
      }

      /**
       * Returns null for any number outside 0..4. The adapter treats that null as an unknown
       * constant and throws EnumConstantNotFoundException, which decode catches.
       */
      @JvmStatic
      public fun fromValue(`value`: Int): CloudUploadStatus? = when (value) {
        0 -> NONE
        1 -> UPLOADING
        2 -> IDLE
        3 -> PAUSE
        4 -> FORCE_UPLOADING
        else -> null
      }
    }
  }

  // Same pattern for tag 8, with numbers 0 to 2 and UPLOAD_RESULT_NONE as the default.
  public enum class CloudUploadResult(
    override val `value`: Int,
  ) : WireEnum {
    UPLOAD_RESULT_NONE(0),
    UPLOAD_RESULT_SUCCESS(1),
    UPLOAD_RESULT_FAIL(2),
    ;

    public companion object {
      @JvmField
      public val ADAPTER: ProtoAdapter<CloudUploadResult> = object : EnumAdapter<CloudUploadResult>(
        CloudUploadResult::class,
        Syntax.PROTO_3,
        UPLOAD_RESULT_NONE
      ) {
        public override fun fromValue(`value`: Int): CloudUploadResult? = CloudUploadResult.fromValue(value)
      }

      /**
       * A value such as 3 returns null, which decode then turns into an unknown field rather than
       * a failure.
       */
      @JvmStatic
      public fun fromValue(`value`: Int): CloudUploadResult? = when (value) {
        0 -> UPLOAD_RESULT_NONE
        1 -> UPLOAD_RESULT_SUCCESS
        2 -> UPLOAD_RESULT_FAIL
        else -> null
      }
    }
  }

  public companion object {
    /**
     * Marks the message as length-delimited when nested inside another message, and records its
     * type URL and the cloud_storage.proto source name as metadata for the Wire runtime.
     */
    @JvmField
    public val ADAPTER: ProtoAdapter<CloudStorageUploadParams> = object :
        ProtoAdapter<CloudStorageUploadParams>(
      FieldEncoding.LENGTH_DELIMITED, 
      CloudStorageUploadParams::class, 
      "type.googleapis.com/insta360.messages.CloudStorageUploadParams", 
      Syntax.PROTO_3, 
      null, 
      "cloud_storage.proto"
    ) {
      // Must use the very same skip conditions as both encode methods; if any condition here
      // differs, the reported size no longer matches the bytes written. Starts from the raw length
      // of unknownFields because those bytes are copied verbatim.
      public override fun encodedSize(`value`: CloudStorageUploadParams): Int {
        var size = value.unknownFields.size
        if (value.upload_status != CloudUploadStatus.NONE) size +=
            CloudUploadStatus.ADAPTER.encodedSizeWithTag(1, value.upload_status)
        if (value.total_num != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(2, value.total_num)
        if (value.current_num != 0) size +=
            ProtoAdapter.UINT32.encodedSizeWithTag(3, value.current_num)
        if (value.is_auto_upload_flag != 0) size +=
            ProtoAdapter.UINT32.encodedSizeWithTag(4, value.is_auto_upload_flag)
        if (value.is_delete_after_upload_flag != 0) size +=
            ProtoAdapter.UINT32.encodedSizeWithTag(5, value.is_delete_after_upload_flag)
        // Uses boxed equals rather than ==, so -0.0 counts as different from 0.0 and is written.
        // It costs 9 bytes (one tag byte plus eight), which keeps the sign through a round trip;
        // NaN is also written.
        if (!value.upload_size.equals(0.0)) size += ProtoAdapter.DOUBLE.encodedSizeWithTag(6,
            value.upload_size)
        // An empty string is omitted, while "abc" costs one tag byte, one length byte and three
        // data bytes, 5 in total.
        if (value.upload_session_id != "") size +=
            ProtoAdapter.STRING.encodedSizeWithTag(7, value.upload_session_id)
        if (value.upload_result != CloudUploadResult.UPLOAD_RESULT_NONE) size +=
            CloudUploadResult.ADAPTER.encodedSizeWithTag(8, value.upload_result)
        return size
      }

      // Writes tags in ascending order and appends the unknown bytes last, so a message that is
      // decoded and then re-encoded keeps its unknown fields, but after all the known ones.
      public override fun encode(writer: ProtoWriter, `value`: CloudStorageUploadParams) {
        if (value.upload_status != CloudUploadStatus.NONE) CloudUploadStatus.ADAPTER.encodeWithTag(writer, 1, value.upload_status)
        if (value.total_num != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 2, value.total_num)
        if (value.current_num != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 3, value.current_num)
        if (value.is_auto_upload_flag != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 4,
            value.is_auto_upload_flag)
        if (value.is_delete_after_upload_flag != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 5,
            value.is_delete_after_upload_flag)
        if (!value.upload_size.equals(0.0)) ProtoAdapter.DOUBLE.encodeWithTag(writer, 6, value.upload_size)
        if (value.upload_session_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 7,
            value.upload_session_id)
        if (value.upload_result != CloudUploadResult.UPLOAD_RESULT_NONE)
            CloudUploadResult.ADAPTER.encodeWithTag(writer, 8, value.upload_result)
        writer.writeBytes(value.unknownFields)
      }

      // ReverseProtoWriter fills its buffer from the end toward the start, so this method writes
      // everything in the opposite order: unknown bytes first, then tag 8 down to tag 1. The
      // finished bytes then come out in the same order as the forward encode.
      public override fun encode(writer: ReverseProtoWriter, `value`: CloudStorageUploadParams) {
        writer.writeBytes(value.unknownFields)
        if (value.upload_result != CloudUploadResult.UPLOAD_RESULT_NONE)
            CloudUploadResult.ADAPTER.encodeWithTag(writer, 8, value.upload_result)
        if (value.upload_session_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 7,
            value.upload_session_id)
        if (!value.upload_size.equals(0.0)) ProtoAdapter.DOUBLE.encodeWithTag(writer, 6, value.upload_size)
        if (value.is_delete_after_upload_flag != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 5,
            value.is_delete_after_upload_flag)
        if (value.is_auto_upload_flag != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 4,
            value.is_auto_upload_flag)
        if (value.current_num != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 3, value.current_num)
        if (value.total_num != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 2, value.total_num)
        if (value.upload_status != CloudUploadStatus.NONE) CloudUploadStatus.ADAPTER.encodeWithTag(writer, 1, value.upload_status)
      }

      // Starts every local at its default, so a field missing from the input stays at that
      // default. If a tag appears twice, the later value overwrites the earlier one.
      public override fun decode(reader: ProtoReader): CloudStorageUploadParams {
        var upload_status: CloudUploadStatus = CloudUploadStatus.NONE
        var total_num: Int = 0
        var current_num: Int = 0
        var is_auto_upload_flag: Int = 0
        var is_delete_after_upload_flag: Int = 0
        var upload_size: Double = 0.0
        var upload_session_id: String = ""
        var upload_result: CloudUploadResult = CloudUploadResult.UPLOAD_RESULT_NONE
        // forEachTag visits each tag in the input. Tags outside 1..8 go to readUnknownField, and
        // forEachTag returns all bytes gathered that way and through addUnknownField, which become
        // the new instance's unknownFields.
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> try {
              upload_status = CloudUploadStatus.ADAPTER.decode(reader)
            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              // An enum number with no constant, for example 9 for tag 1, leaves upload_status at
              // NONE and keeps 9 as a varint unknown field, so a later encode still emits it.
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            2 -> total_num = ProtoAdapter.UINT32.decode(reader)
            3 -> current_num = ProtoAdapter.UINT32.decode(reader)
            4 -> is_auto_upload_flag = ProtoAdapter.UINT32.decode(reader)
            5 -> is_delete_after_upload_flag = ProtoAdapter.UINT32.decode(reader)
            6 -> upload_size = ProtoAdapter.DOUBLE.decode(reader)
            7 -> upload_session_id = ProtoAdapter.STRING.decode(reader)
            8 -> try {
              upload_result = CloudUploadResult.ADAPTER.decode(reader)
            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              // Same recovery for tag 8: for example, 5 leaves upload_result at UPLOAD_RESULT_NONE
              // and is stored as an unknown varint.
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            else -> reader.readUnknownField(tag)
          }
        }
        return CloudStorageUploadParams(
          upload_status = upload_status,
          total_num = total_num,
          current_num = current_num,
          is_auto_upload_flag = is_auto_upload_flag,
          is_delete_after_upload_flag = is_delete_after_upload_flag,
          upload_size = upload_size,
          upload_session_id = upload_session_id,
          upload_result = upload_result,
          unknownFields = unknownFields
        )
      }

      // Redaction here only drops unknownFields; every declared field, including
      // upload_session_id, is kept as it is, since none of them is marked redacted.
      public override fun redact(`value`: CloudStorageUploadParams): CloudStorageUploadParams =
          value.copy(unknownFields = ByteString.EMPTY)
    }

    /**
     * Kotlin builder shortcut: build { total_num = 3; current_num = 1 } creates a Builder, runs
     * the block on it and returns the built message.
     */
    public inline fun build(block: Builder.() -> Unit): CloudStorageUploadParams =
        Builder().apply(block).build()
  }
}
