/*
 * Defines a proto3 message that carries a single cloud-upload status enum. It has three parts: an
 * immutable message class, a mutable Builder, and a ProtoAdapter that converts between them and
 * the binary wire format. Instances come from the constructor, copy, Builder.build or the build
 * DSL, and newBuilder turns an instance back into an editable Builder together with its unknown
 * fields. Encoding leaves out the field when it holds CLOUD_UPLOAD_UNKNOWN, and decoding starts
 * from that same constant, so an absent field and an explicit zero read back identically. Enum
 * numbers that CloudUploadStatus does not know are kept as unknown fields rather than dropped.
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
 * Transfer the cloudUpload status directly
 */
public class NotificationCloudUploadStatus(
  @WireField(
    tag = 1,
    adapter = "insta360.messages.NotificationCloudUploadStatus${'$'}CloudUploadStatus#ADAPTER",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "clouduploadStatus",
    schemaIndex = 0,
  )
  public val cloudupload_status: CloudUploadStatus = CloudUploadStatus.CLOUD_UPLOAD_UNKNOWN,
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<NotificationCloudUploadStatus, NotificationCloudUploadStatus.Builder>(ADAPTER,
    unknownFields) {
  /**
   * Copies the status and any preserved unknown fields into a fresh Builder, so calling build() on
   * it without changes yields an equal message.
   */
  public override fun newBuilder(): Builder {
    val builder = Builder()
    builder.cloudupload_status = cloudupload_status
    builder.addUnknownFields(unknownFields)
    return builder
  }

  public override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is NotificationCloudUploadStatus) return false
    // Unknown fields take part in equality, so two messages with the same status but different
    // preserved bytes, such as an unrecognised enum number, are not equal.
    if (unknownFields != other.unknownFields) return false
    return cloudupload_status == other.cloudupload_status
  }

  public override fun hashCode(): Int {
    var result = hashCode
    // The inherited hashCode field caches the result and uses 0 to mean "not yet computed", so a
    // hash that happens to come out as 0 is recomputed on every call.
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + cloudupload_status.hashCode()
      hashCode = result
    }
    return result
  }

  public override fun toString(): String {
    val result = mutableListOf<String>()
    result += """cloudupload_status=$cloudupload_status"""
    return result.joinToString(prefix = "NotificationCloudUploadStatus{", separator = ", ", postfix
        = "}")
  }

  /**
   * The unknownFields parameter defaults to the current bytes, so copy keeps preserved data unless
   * a caller replaces it explicitly.
   */
  public fun copy(cloudupload_status: CloudUploadStatus = this.cloudupload_status,
      unknownFields: ByteString = this.unknownFields): NotificationCloudUploadStatus =
      NotificationCloudUploadStatus(cloudupload_status, unknownFields)

  public class Builder : Message.Builder<NotificationCloudUploadStatus, Builder>() {
    @JvmField
    public var cloudupload_status: CloudUploadStatus = CloudUploadStatus.CLOUD_UPLOAD_UNKNOWN

    public fun cloudupload_status(cloudupload_status: CloudUploadStatus): Builder = apply {
      this.cloudupload_status = cloudupload_status
    }

    public override fun build(): NotificationCloudUploadStatus =
        NotificationCloudUploadStatus(cloudupload_status, buildUnknownFields())
  }

  public enum class CloudUploadStatus(
    override val `value`: Int,
  ) : WireEnum {
    CLOUD_UPLOAD_UNKNOWN(0),
    CLOUD_UPLOAD_PRE(1),
    CLOUD_UPLOAD_INTERRUPT(2),
    ;

    public companion object {
      @JvmField
      public val ADAPTER: ProtoAdapter<CloudUploadStatus> = object :
          EnumAdapter<CloudUploadStatus>(
          CloudUploadStatus::class,
          Syntax.PROTO_3,
          CLOUD_UPLOAD_UNKNOWN
      ) {
        // Delegates to fromValue below; a null result makes EnumAdapter throw
        // EnumConstantNotFoundException, which the message adapter's decode catches.
        override fun fromValue(`value`: Int): CloudUploadStatus? = CloudUploadStatus.fromValue(value)
      }

      /**
       * Maps wire numbers back to constants, so 2 gives CLOUD_UPLOAD_INTERRUPT and any number
       * outside 0..2, for example 7, gives null.
       */
      @JvmStatic
      public fun fromValue(`value`: Int): CloudUploadStatus? = when (value) {
        0 -> CLOUD_UPLOAD_UNKNOWN
        1 -> CLOUD_UPLOAD_PRE
        2 -> CLOUD_UPLOAD_INTERRUPT
        else -> null
      }
    }
  }

  public companion object {
    @JvmField
    public val ADAPTER: ProtoAdapter<NotificationCloudUploadStatus> = object :
        ProtoAdapter<NotificationCloudUploadStatus>(
      FieldEncoding.LENGTH_DELIMITED, 
      NotificationCloudUploadStatus::class, 
      "type.googleapis.com/insta360.messages.NotificationCloudUploadStatus", 
      Syntax.PROTO_3, 
      null, 
      "notifications/cloud_upload_status.proto"
    ) {
      public override fun encodedSize(value: NotificationCloudUploadStatus): Int {
        var size = value.unknownFields.size
        // CLOUD_UPLOAD_UNKNOWN adds nothing, while any other status adds one key byte (0x08 for
        // field 1 as a varint) plus one value byte, so CLOUD_UPLOAD_PRE with no unknown fields
        // sizes to 2.
        if (value.cloudupload_status != CloudUploadStatus.CLOUD_UPLOAD_UNKNOWN) size +=
            CloudUploadStatus.ADAPTER.encodedSizeWithTag(1, value.cloudupload_status)
        return size
      }

      public override fun encode(writer: ProtoWriter, `value`: NotificationCloudUploadStatus) {
        // This uses the same default check as encodedSize, because the bytes written must match
        // the size reported for any length prefix.
        if (value.cloudupload_status != CloudUploadStatus.CLOUD_UPLOAD_UNKNOWN)
            CloudUploadStatus.ADAPTER.encodeWithTag(writer, 1, value.cloudupload_status)
        writer.writeBytes(value.unknownFields)
      }

      public override fun encode(writer: ReverseProtoWriter, `value`: NotificationCloudUploadStatus) {
        // ReverseProtoWriter fills its buffer from the end, so writing the unknown fields first
        // places them after field 1, giving the same byte order as the forward encode.
        writer.writeBytes(value.unknownFields)
        if (value.cloudupload_status != CloudUploadStatus.CLOUD_UPLOAD_UNKNOWN)
            CloudUploadStatus.ADAPTER.encodeWithTag(writer, 1, value.cloudupload_status)
      }

      public override fun decode(reader: ProtoReader): NotificationCloudUploadStatus {
        var cloudupload_status: CloudUploadStatus = CloudUploadStatus.CLOUD_UPLOAD_UNKNOWN
        // forEachTag reads tags until the message ends and returns the bytes gathered by
        // readUnknownField and addUnknownField; if tag 1 appears more than once, the last valid
        // value wins.
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            // A number outside 0..2, for example 5, leaves the status at its prior value and is
            // stored as an unknown varint on tag 1, so re-encoding the message writes the 5 back
            // out.
            1 -> try {
              cloudupload_status = CloudUploadStatus.ADAPTER.decode(reader)
            } catch (e: EnumConstantNotFoundException) {
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            else -> reader.readUnknownField(tag)
          }
        }
        return NotificationCloudUploadStatus(
          cloudupload_status = cloudupload_status,
          unknownFields = unknownFields
        )
      }

      // Redaction keeps the status unchanged and drops only the preserved unknown bytes.
      public override fun redact(`value`: NotificationCloudUploadStatus): NotificationCloudUploadStatus = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L

    /**
     * Lets Kotlin callers set Builder fields inside a lambda, for example build {
     * cloudupload_status = CloudUploadStatus.CLOUD_UPLOAD_PRE }.
     */
    public fun build(body: Builder.() -> Unit): NotificationCloudUploadStatus =
        Builder().apply(body).build()
  }
}
