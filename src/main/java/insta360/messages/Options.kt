package insta360.messages

import com.squareup.wire.FieldEncoding
import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.Syntax
import okio.ByteString
import com.squareup.wire.EnumAdapter
import com.squareup.wire.WireEnum

/**
 * Camera option values, exchanged by GetOptionsResp, SetOptions and StaWifiInfo.
 * No file of the tree reads or sets a field of it, so it declares none: whatever fields it carries
 * are kept as unknown bytes, take part in equality, and are written back unchanged.
 */
class Options(
  unknownFields: ByteString = ByteString.EMPTY
) : Message<Options, Options.Builder>(ADAPTER, unknownFields) {
  override fun newBuilder(): Builder = Builder().apply { addUnknownFields(unknownFields) }

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is Options) return false
    return unknownFields == other.unknownFields
  }

  override fun hashCode(): Int = unknownFields.hashCode()

  override fun toString(): String = "Options{}"

  fun copy(unknownFields: ByteString = this.unknownFields): Options = Options(unknownFields)

  /**
   * Wi-Fi settings as one option value (StaWifiInfo carries it).
   * No file of the tree reads or sets a field of it, so it declares none: whatever fields it carries
   * are kept as unknown bytes, take part in equality, and are written back unchanged.
   */
  class WifiInfo(
    unknownFields: ByteString = ByteString.EMPTY
  ) : Message<WifiInfo, WifiInfo.Builder>(ADAPTER, unknownFields) {
    override fun newBuilder(): Builder = Builder().apply { addUnknownFields(unknownFields) }

    override fun equals(other: Any?): Boolean {
      if (other === this) return true
      if (other !is WifiInfo) return false
      return unknownFields == other.unknownFields
    }

    override fun hashCode(): Int = unknownFields.hashCode()

    override fun toString(): String = "WifiInfo{}"

    fun copy(unknownFields: ByteString = this.unknownFields): WifiInfo = WifiInfo(unknownFields)

    class Builder : Message.Builder<WifiInfo, Builder>() {
      override fun build(): WifiInfo = WifiInfo(buildUnknownFields())
    }

    companion object {
      @JvmField
      val ADAPTER: ProtoAdapter<WifiInfo> = object : ProtoAdapter<WifiInfo>(
        FieldEncoding.LENGTH_DELIMITED,
        WifiInfo::class,
        "type.googleapis.com/insta360.messages.Options.WifiInfo",
        Syntax.PROTO_3,
        null,
        null
      ) {
        override fun encodedSize(value: WifiInfo): Int = value.unknownFields.size

        override fun encode(writer: ProtoWriter, value: WifiInfo) {
          writer.writeBytes(value.unknownFields)
        }

        override fun encode(writer: ReverseProtoWriter, value: WifiInfo) {
          writer.writeBytes(value.unknownFields)
        }

        override fun decode(reader: ProtoReader): WifiInfo {
          val token = reader.beginMessage()
          while (true) {
            val tag = reader.nextTag()
            if (tag == -1) break
            reader.readUnknownField(tag)
          }
          return WifiInfo(reader.endMessageAndGetUnknownFields(token))
        }

        override fun redact(value: WifiInfo): WifiInfo = value.copy(unknownFields = ByteString.EMPTY)
      }

      private const val serialVersionUID: Long = 0L
    }
  }

  /**
   * Video codec of a stream; ENCODE_H264 is the proto3 default (LiveStreamParamsUpdate).
   */
  enum class VideoEncodeType(
    override val value: Int
  ) : WireEnum {
    ENCODE_H264(0),
    ;

    companion object {
      @JvmField
      val ADAPTER: ProtoAdapter<VideoEncodeType> = object : EnumAdapter<VideoEncodeType>(
        VideoEncodeType::class,
        Syntax.PROTO_3,
        VideoEncodeType.ENCODE_H264
      ) {
        override fun fromValue(value: Int): VideoEncodeType? = VideoEncodeType.fromValue(value)
      }

      @JvmStatic
      fun fromValue(value: Int): VideoEncodeType? = entries.firstOrNull { it.value == value }
    }
  }

  class Builder : Message.Builder<Options, Builder>() {
    override fun build(): Options = Options(buildUnknownFields())
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<Options> = object : ProtoAdapter<Options>(
      FieldEncoding.LENGTH_DELIMITED,
      Options::class,
      "type.googleapis.com/insta360.messages.Options",
      Syntax.PROTO_3,
      null,
      null
    ) {
      override fun encodedSize(value: Options): Int = value.unknownFields.size

      override fun encode(writer: ProtoWriter, value: Options) {
        writer.writeBytes(value.unknownFields)
      }

      override fun encode(writer: ReverseProtoWriter, value: Options) {
        writer.writeBytes(value.unknownFields)
      }

      override fun decode(reader: ProtoReader): Options {
        val token = reader.beginMessage()
        while (true) {
          val tag = reader.nextTag()
          if (tag == -1) break
          reader.readUnknownField(tag)
        }
        return Options(reader.endMessageAndGetUnknownFields(token))
      }

      override fun redact(value: Options): Options = value.copy(unknownFields = ByteString.EMPTY)
    }

    private const val serialVersionUID: Long = 0L
  }
}
