/*
 * Models a proto3 notification with one field: whether the app's live view is running. It pairs an
 * immutable message with a Builder and a ProtoAdapter for the binary format. Builder.build, copy
 * and the build DSL create instances, and newBuilder returns an editable Builder that carries the
 * unknown fields along. The adapter's encodedSize and both encode methods omit the field when it
 * is CONNECT_APP_LIVEVIEW_STOP, and decode falls back to that same constant, so a stop status and
 * an empty body read the same. Enum numbers the code does not know survive a decode and re-encode
 * as unknown fields.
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
 * the notification message between the device and the mobile APP
 * When the value of connect_app is 1, it means that the mobile app has started the live view.
 *         0 means that the live view stops.
 */
public class NotificationConnectStatus(
  @WireField(
    tag = 1,
    adapter = "insta360.messages.NotificationConnectStatus${'$'}AppLiveViewStatus#ADAPTER",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "connectApp",
    schemaIndex = 0,
  )
  public val connect_app: AppLiveViewStatus = AppLiveViewStatus.CONNECT_APP_LIVEVIEW_STOP,
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<NotificationConnectStatus, NotificationConnectStatus.Builder>(ADAPTER, unknownFields) {
  /**
   * The Builder starts with the same status and unknown bytes, so building it unchanged gives back
   * an equal message.
   */
  public override fun newBuilder(): Builder {
    val builder = Builder()
    builder.connect_app = connect_app
    builder.addUnknownFields(unknownFields)
    return builder
  }

  public override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is NotificationConnectStatus) return false
    // Because unknownFields are compared first, a message decoded from bytes with an unrecognised
    // connect_app number differs from a plain stop message, even though connect_app reads STOP in
    // both.
    if (unknownFields != other.unknownFields) return false
    return connect_app == other.connect_app
  }

  public override fun hashCode(): Int {
    var result = hashCode
    // A cached value of 0 means the hash has not been computed yet, so it is worked out here once
    // and stored for later calls.
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + connect_app.hashCode()
      hashCode = result
    }
    return result
  }

  public override fun toString(): String {
    val result = mutableListOf<String>()
    // Only connect_app appears in the text and unknown fields are left out, so two unequal
    // messages can print identically.
    result += """connect_app=$connect_app"""
    return result.joinToString(prefix = "NotificationConnectStatus{", separator = ", ", postfix =
        "}")
  }

  public fun copy(connect_app: AppLiveViewStatus = this.connect_app, unknownFields: ByteString =
      this.unknownFields): NotificationConnectStatus = NotificationConnectStatus(connect_app, unknownFields)

  public class Builder : Message.Builder<NotificationConnectStatus, Builder>() {
    @JvmField
    public var connect_app: AppLiveViewStatus = AppLiveViewStatus.CONNECT_APP_LIVEVIEW_STOP

    // Returns the Builder itself so that calls can be chained before build().
    public fun connect_app(connect_app: AppLiveViewStatus): Builder = apply {
      this.connect_app = connect_app
    }

    public override fun build(): NotificationConnectStatus =
        NotificationConnectStatus(connect_app, buildUnknownFields())
  }

  public enum class AppLiveViewStatus(
    override val `value`: Int,
  ) : WireEnum {
    CONNECT_APP_LIVEVIEW_STOP(0),
    CONNECT_APP_LIVEVIEW_START(1),
    ;

    public companion object {
      @JvmField
      public val ADAPTER: ProtoAdapter<AppLiveViewStatus> = object :
          EnumAdapter<AppLiveViewStatus>(
          AppLiveViewStatus::class,
          Syntax.PROTO_3,
          CONNECT_APP_LIVEVIEW_STOP
      ) {
        // A null from fromValue makes EnumAdapter report the number through
        // EnumConstantNotFoundException instead of returning a constant.
        override fun fromValue(`value`: Int): AppLiveViewStatus? = AppLiveViewStatus.fromValue(value)
      }

      /**
       * Only 0 and 1 map to constants: 1 gives CONNECT_APP_LIVEVIEW_START, while 2 or any other
       * number gives null.
       */
      @JvmStatic
      public fun fromValue(`value`: Int): AppLiveViewStatus? = when (value) {
        0 -> CONNECT_APP_LIVEVIEW_STOP
        1 -> CONNECT_APP_LIVEVIEW_START
        else -> null
      }
    }
  }

  public companion object {
    @JvmField
    public val ADAPTER: ProtoAdapter<NotificationConnectStatus> = object :
        ProtoAdapter<NotificationConnectStatus>(
      FieldEncoding.LENGTH_DELIMITED, 
      NotificationConnectStatus::class, 
      "type.googleapis.com/insta360.messages.NotificationConnectStatus", 
      Syntax.PROTO_3, 
      null, 
      "notifications/external_connect_status.proto"
    ) {
      public override fun encodedSize(value: NotificationConnectStatus): Int {
        var size = value.unknownFields.size
        // For START this adds key byte 0x08 (field 1 as a varint) plus value byte 0x01, so a START
        // message with no unknown fields is 2 bytes; STOP adds nothing.
        if (value.connect_app != AppLiveViewStatus.CONNECT_APP_LIVEVIEW_STOP) size +=
            AppLiveViewStatus.ADAPTER.encodedSizeWithTag(1, value.connect_app)
        return size
      }

      public override fun encode(writer: ProtoWriter, `value`: NotificationConnectStatus) {
        if (value.connect_app != AppLiveViewStatus.CONNECT_APP_LIVEVIEW_STOP)
            AppLiveViewStatus.ADAPTER.encodeWithTag(writer, 1, value.connect_app)
        writer.writeBytes(value.unknownFields)
      }

      public override fun encode(writer: ReverseProtoWriter, `value`: NotificationConnectStatus) {
        // The reverse writer builds the output from the end, so writing the unknown bytes first
        // leaves them after field 1, matching the forward encoder's order.
        writer.writeBytes(value.unknownFields)
        if (value.connect_app != AppLiveViewStatus.CONNECT_APP_LIVEVIEW_STOP)
            AppLiveViewStatus.ADAPTER.encodeWithTag(writer, 1, value.connect_app)
      }

      public override fun decode(reader: ProtoReader): NotificationConnectStatus {
        var connect_app: AppLiveViewStatus = AppLiveViewStatus.CONNECT_APP_LIVEVIEW_STOP
        // Any tag other than 1 is read into the unknown-field buffer that forEachTag returns when
        // the input ends.
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            // An unrecognised number, for example 3, is caught and saved under tag 1 as a varint
            // unknown field while connect_app keeps its earlier value, so nothing is lost when the
            // message is encoded again.
            1 -> try {
              connect_app = AppLiveViewStatus.ADAPTER.decode(reader)
            } catch (e: EnumConstantNotFoundException) {
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            else -> reader.readUnknownField(tag)
          }
        }
        return NotificationConnectStatus(
          connect_app = connect_app,
          unknownFields = unknownFields
        )
      }

      // Redaction keeps connect_app as it is and clears only the unknown bytes.
      public override fun redact(`value`: NotificationConnectStatus): NotificationConnectStatus = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L

    /**
     * Lets Kotlin callers configure a Builder in a lambda and get the built message back in one
     * expression.
     */
    public fun build(body: Builder.() -> Unit): NotificationConnectStatus =
        Builder().apply(body).build()
  }
}
