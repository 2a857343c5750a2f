/*
 * Carries one proto3 enum value reporting a calibration status, and converts it to and from
 * protobuf bytes through the Wire runtime. The companion ADAPTER does all encoding, sizing and
 * decoding. Builder, copy and newBuilder create new immutable instances and carry the retained
 * unknown bytes along. Decoding starts at CALIB_UNKNOWN and replaces it only when tag 1 holds a
 * known number. Unrecognised tags and unknown enum numbers go into unknownFields, so re-encoding
 * writes them back out. Because CALIB_UNKNOWN is the default, it is never written, so a missing
 * field and an explicit 0 decode to the same message.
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

public class NotificationFactory(
  @field:WireField(
    tag = 1,
    adapter = "insta360.messages.NotificationFactory${'$'}CaliModeStatus#ADAPTER",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 0,
  )
  @JvmField
  public val CALISTATUS: CaliModeStatus = CaliModeStatus.CALIB_UNKNOWN,
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<NotificationFactory, NotificationFactory.Builder>(ADAPTER, unknownFields) {
  @Deprecated(
    message = "Shouldn't be used in Kotlin",
    level = DeprecationLevel.HIDDEN,
  )
  /**
   * Kotlin callers cannot see this and use copy instead; from Java it returns a Builder seeded
   * with the status and the retained unknown bytes, so build() gives an equal message.
   */
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.CALISTATUS = CALISTATUS
    builder.addUnknownFields(unknownFields)
    return builder
  }

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is NotificationFactory) return false
    // Two messages with the same status but different retained unknown bytes compare unequal.
    if (unknownFields != other.unknownFields) return false
    return CALISTATUS == other.CALISTATUS
  }

  override fun hashCode(): Int {
    // The base class caches the hash in this field, and 0 means it has not been computed yet; a
    // message whose hash really is 0 recomputes it on every call.
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + CALISTATUS.hashCode()
      hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    // Unknown fields are left out of the text form.
    result += """CALISTATUS=$CALISTATUS"""
    return result.joinToString(prefix = "NotificationFactory{", separator = ", ", postfix = "}")
  }

  public fun copy(CALISTATUS: CaliModeStatus = this.CALISTATUS, unknownFields: ByteString =
      this.unknownFields): NotificationFactory = NotificationFactory(CALISTATUS, unknownFields)

  public class Builder : Message.Builder<NotificationFactory, Builder>() {
    @JvmField
    public var CALISTATUS: CaliModeStatus = CaliModeStatus.CALIB_UNKNOWN

    public fun CALISTATUS(CALISTATUS: CaliModeStatus): Builder {
      this.CALISTATUS = CALISTATUS
      return this
    }

    // buildUnknownFields() attaches whatever addUnknownFields collected, for example the bytes
    // copied in by newBuilder.
    override fun build(): NotificationFactory = NotificationFactory(CALISTATUS, buildUnknownFields())
  }

  public enum class CaliModeStatus(
    override val `value`: Int,
  ) : WireEnum {
    CALIB_UNKNOWN(0),
    CALIB_OK(1),
    CALIB_NG(2),
    ;

    public companion object {
      @JvmField
      public val ADAPTER: ProtoAdapter<CaliModeStatus> = object :
          EnumAdapter<CaliModeStatus>(CaliModeStatus::class, Syntax.PROTO_3, CALIB_UNKNOWN) {
        override fun fromValue(`value`: Int): CaliModeStatus? = CaliModeStatus.fromValue(value)
      }

      @JvmStatic
      public fun fromValue(`value`: Int): CaliModeStatus? = when (value) {
        0 -> CALIB_UNKNOWN
        1 -> CALIB_OK
        2 -> CALIB_NG
        else -> null
      }
    }
  }

  public companion object {
    @JvmField
    public val ADAPTER: ProtoAdapter<NotificationFactory> = object :
        ProtoAdapter<NotificationFactory>(
      FieldEncoding.LENGTH_DELIMITED, 
      NotificationFactory::class, 
      "type.googleapis.com/insta360.messages.NotificationFactory", 
      Syntax.PROTO_3, 
      null, 
      "notifications/factory_status.proto"
    ) {
      override fun encodedSize(`value`: NotificationFactory): Int {
        // Example: CALIB_OK with no unknown bytes adds one key byte for tag 1 and one varint byte
        // for the value 1, so the size is 2; CALIB_UNKNOWN adds nothing.
        var size = value.unknownFields.size
        if (value.CALISTATUS != CaliModeStatus.CALIB_UNKNOWN) size +=
            CaliModeStatus.ADAPTER.encodedSizeWithTag(1, value.CALISTATUS)
        return size
      }

      override fun encode(writer: ProtoWriter, `value`: NotificationFactory) {
        if (value.CALISTATUS != CaliModeStatus.CALIB_UNKNOWN)
            CaliModeStatus.ADAPTER.encodeWithTag(writer, 1, value.CALISTATUS)
        writer.writeBytes(value.unknownFields)
      }

      override fun encode(writer: ReverseProtoWriter, `value`: NotificationFactory) {
        // ReverseProtoWriter fills the buffer from the end, so the unknown bytes are written first
        // to land after field 1, matching the forward encoder's order.
        writer.writeBytes(value.unknownFields)
        if (value.CALISTATUS != CaliModeStatus.CALIB_UNKNOWN)
            CaliModeStatus.ADAPTER.encodeWithTag(writer, 1, value.CALISTATUS)
      }

      override fun decode(reader: ProtoReader): NotificationFactory {
        var CALISTATUS: CaliModeStatus = CaliModeStatus.CALIB_UNKNOWN
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> try {
              // If tag 1 appears more than once, the last known value wins.
              CALISTATUS = CaliModeStatus.ADAPTER.decode(reader)
            } catch (e: EnumConstantNotFoundException) {
              // A number such as 5 that fromValue does not know keeps CALISTATUS at its previous
              // value and is kept as a varint under tag 1, so encoding the message again still
              // emits it.
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            else -> reader.readUnknownField(tag)
          }
        }
        return NotificationFactory(
          CALISTATUS = CALISTATUS,
          unknownFields = unknownFields
        )
      }

      // Redaction drops the retained unknown bytes but keeps the status.
      override fun redact(`value`: NotificationFactory): NotificationFactory = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L

    public inline fun build(body: Builder.() -> Unit): NotificationFactory =
        Builder().apply(body).build()
  }
}
