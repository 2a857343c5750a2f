/*
 * Models a proto3 notification that carries one enum outcome code for a camera Wi-Fi start, and
 * converts it to and from wire bytes through the companion ADAPTER. Instances come from the
 * constructor, Builder, copy or the build lambda. decode fills a fresh instance, while encode and
 * encodedSize read its field and the raw unknownFields bytes. The field is left off the wire when
 * it equals SUCCESS. Numbers that ResultCode does not know are kept in unknownFields, so they
 * survive a decode-encode round trip.
 */
package insta360.messages

import com.squareup.wire.EnumAdapter
import com.squareup.wire.FieldEncoding
import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.Syntax.PROTO_3
import com.squareup.wire.WireEnum
import com.squareup.wire.WireField
import okio.ByteString

public class NotificationCamWifiStartResult(
  @field:WireField(
    tag = 1,
    adapter = "insta360.messages.NotificationCamWifiStartResult${'$'}ResultCode#ADAPTER",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "resultCode",
    schemaIndex = 0,
  )
  @JvmField
  public val result_code: ResultCode = ResultCode.SUCCESS,
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<NotificationCamWifiStartResult,
    NotificationCamWifiStartResult.Builder>(ADAPTER, unknownFields) {
  /**
   * Copies both the field and the kept unknown bytes, so build() on the returned Builder gives
   * back an equal message.
   */
  public override fun newBuilder(): Builder = Builder().also {
      it.result_code = result_code
      it.addUnknownFields(unknownFields)
    }

  public override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is NotificationCamWifiStartResult) return false
    // Unknown bytes take part in equality, so two messages with the same result_code but different
    // unrecognised fields are not equal.
    if (unknownFields != other.unknownFields) return false
    return result_code == other.result_code
  }

  public override fun hashCode(): Int {
    // The inherited hashCode field caches the value, with 0 meaning not yet computed; a hash that
    // really comes out as 0 is recomputed on each call.
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + result_code.hashCode()
      hashCode = result
    }
    return result
  }

  public override fun toString(): String {
    val result = mutableListOf<String>()
    result += """result_code=$result_code"""
    return result.joinToString(prefix = "NotificationCamWifiStartResult{", separator = ", ",
        postfix = "}")
  }

  public fun copy(result_code: ResultCode = this.result_code, unknownFields: ByteString =
      this.unknownFields): NotificationCamWifiStartResult =
      NotificationCamWifiStartResult(result_code, unknownFields)

  public class Builder : Message.Builder<NotificationCamWifiStartResult,
      Builder>() {
    @JvmField
    public var result_code: ResultCode = ResultCode.SUCCESS

    public fun result_code(result_code: ResultCode): Builder = apply {
      this.result_code = result_code
    }

    public override fun build(): NotificationCamWifiStartResult =
        NotificationCamWifiStartResult(result_code, buildUnknownFields())
  }

  /**
   * Integer codes as they appear on the wire; SUCCESS (0) is the proto3 default and is never
   * written out.
   */
  public enum class ResultCode(
    override val `value`: Int,
  ) : WireEnum {
    SUCCESS(0),
    WAKE_TIMEOUT(1),
    SESSION_CANCELLED(2),
    OTHER_FAILED(3),
    ;

    public companion object {
      @JvmField
      public val ADAPTER: ProtoAdapter<ResultCode> = object : EnumAdapter<ResultCode>(
          ResultCode::class, PROTO_3, ResultCode.SUCCESS) {
        override fun fromValue(`value`: Int): ResultCode? = ResultCode.fromValue(value)
      }

      @JvmStatic
      public fun fromValue(`value`: Int): ResultCode? = when (value) {
        0 -> SUCCESS
        1 -> WAKE_TIMEOUT
        2 -> SESSION_CANCELLED
        3 -> OTHER_FAILED
        else -> null
      }
    }
  }

  public companion object {
    @JvmField
    public val ADAPTER: ProtoAdapter<NotificationCamWifiStartResult> = object :
        ProtoAdapter<NotificationCamWifiStartResult>(
      FieldEncoding.LENGTH_DELIMITED, 
      NotificationCamWifiStartResult::class, 
      "type.googleapis.com/insta360.messages.NotificationCamWifiStartResult", 
      PROTO_3, 
      null, 
      "notifications/wifi_start_result.proto"
    ) {
      // Counts the key and varint of tag 1 only when result_code is not SUCCESS: WAKE_TIMEOUT (1)
      // adds one key byte plus one value byte, giving 2, while SUCCESS adds 0, leaving just the
      // unknown bytes.
      public override fun encodedSize(`value`: NotificationCamWifiStartResult): Int {
        var size = value.unknownFields.size
        if (value.result_code != ResultCode.SUCCESS) size +=
            ResultCode.ADAPTER.encodedSizeWithTag(1, value.result_code)
        return size
      }

      public override fun encode(writer: ProtoWriter, `value`: NotificationCamWifiStartResult) {
        if (value.result_code != ResultCode.SUCCESS) ResultCode.ADAPTER.encodeWithTag(writer, 1,
            value.result_code)
        writer.writeBytes(value.unknownFields)
      }

      public override fun encode(writer: ReverseProtoWriter, `value`: NotificationCamWifiStartResult) {
        // The reverse writer builds output back to front, so writing the unknown bytes first
        // places them after field 1, matching the byte order of the forward encode.
        writer.writeBytes(value.unknownFields)
        if (value.result_code != ResultCode.SUCCESS) ResultCode.ADAPTER.encodeWithTag(writer, 1,
            value.result_code)
      }

      public override fun decode(reader: ProtoReader): NotificationCamWifiStartResult {
        // Starts at the default so that a message with no tag 1 decodes as SUCCESS; if tag 1
        // repeats, the last recognised value wins.
        var result_code: ResultCode = ResultCode.SUCCESS
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> try {
              result_code = ResultCode.ADAPTER.decode(reader)
            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              // An unrecognised number, e.g. 7, is stored as a varint unknown field under tag 1
              // while result_code keeps its previous value, so re-encoding writes 7 back out.
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            else -> reader.readUnknownField(tag)
          }
        }
        return NotificationCamWifiStartResult(
          result_code = result_code,
          unknownFields = unknownFields
        )
      }

      // Redaction only clears the unknown bytes; result_code is kept unchanged.
      public override fun redact(`value`: NotificationCamWifiStartResult):
          NotificationCamWifiStartResult = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L

    /**
     * Runs the lambda on a fresh Builder, so fields it leaves untouched keep their defaults.
     */
    public fun build(body: Builder.() -> Unit): NotificationCamWifiStartResult =
        Builder().apply(body).build()
  }
}
