/*
 * Defines a proto3 message on the Wire runtime that carries live-broadcast options: resolution,
 * bitrate switch and preferred bitrates, video and audio encoder, target platform, stream address,
 * a jump-from type, and a repeated list of close parameters. Instances come from the constructor,
 * copy, the nested Builder or the build DSL, and newBuilder followed by build carries every field
 * plus the unknown fields across. The companion ADAPTER converts instances to and from wire bytes.
 * It skips each singular field that equals its default on encode, and decode starts from those
 * same defaults. Enum numbers the decoder does not recognise are kept as unknown fields, so
 * encoding the message again writes them back.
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
import com.squareup.wire.internal.checkElementsNotNull
import com.squareup.wire.internal.immutableCopyOf
import com.squareup.wire.internal.redactElements
import com.squareup.wire.internal.sanitize
import okio.ByteString

/**
 * Immutable message value. The nine singular fields use OMIT_IDENTITY, so a field holding its
 * default is never written. close_params (tag 10) is repeated and is declared in the body.
 * unknownFields holds the bytes for tags this class does not model and is handed to Message so
 * they survive when the message is encoded again.
 */
class LiveOptionCtrlInfo(
  @field:WireField(
    tag = 1,
    adapter = "insta360.messages.VideoResolution#ADAPTER",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "liveRes",
    schemaIndex = 0
  )
  @JvmField
  val live_res: VideoResolution = VideoResolution.RES_3840_1920P30,
  @field:WireField(
    tag = 2,
    adapter = "insta360.messages.LiveAutoBitrateSwitch#ADAPTER",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "liveAutoBitrateSwitch",
    schemaIndex = 1
  )
  @JvmField
  val live_auto_bitrate_switch: LiveAutoBitrateSwitch = LiveAutoBitrateSwitch.LIVE_AUTO_BITRATE_UNKNOWN,
  @field:WireField(
    tag = 3,
    adapter = "com.squareup.wire.ProtoAdapter#UINT32",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "livePreferVideoBitrate",
    schemaIndex = 2
  )
  @JvmField
  val live_prefer_video_bitrate: Int = 0,
  @field:WireField(
    tag = 4,
    adapter = "com.squareup.wire.ProtoAdapter#UINT32",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "livePreferAudioBitrate",
    schemaIndex = 3
  )
  @JvmField
  val live_prefer_audio_bitrate: Int = 0,
  @field:WireField(
    tag = 5,
    adapter = "insta360.messages.LiveOptionCtrlInfo${'$'}LiveVideoEncoderType#ADAPTER",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "liveVideoEncoder",
    schemaIndex = 4
  )
  @JvmField
  val live_video_encoder: LiveVideoEncoderType = LiveVideoEncoderType.VIDEO_DEFAULT,
  @field:WireField(
    tag = 6,
    adapter = "insta360.messages.LiveOptionCtrlInfo${'$'}LiveAudioEncoderType#ADAPTER",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "liveAudioEncoder",
    schemaIndex = 5
  )
  @JvmField
  val live_audio_encoder: LiveAudioEncoderType = LiveAudioEncoderType.AUDIO_DEFAULT,
  @field:WireField(
    tag = 7,
    adapter = "insta360.messages.LiveOptionCtrlInfo${'$'}LivePlatformType#ADAPTER",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "livePlatform",
    schemaIndex = 6
  )
  @JvmField
  val live_platform: LivePlatformType = LivePlatformType.LIVE_PLATFORM_NONE,
  @field:WireField(
    tag = 8,
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "liveRtmpAddress",
    schemaIndex = 7
  )
  @JvmField
  val live_rtmp_address: String = "",
  @field:WireField(
    tag = 9,
    adapter = "insta360.messages.LiveOptionCtrlInfo${'$'}Jump_From_Type#ADAPTER",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "liveJumpType",
    schemaIndex = 8
  )
  @JvmField
  val live_jump_type: Jump_From_Type = Jump_From_Type.JUMP_FROM_TYPE_THIRD_APP,
  close_params: List<LiveBroadCastCloseParams> = emptyList(),
  unknownFields: ByteString = ByteString.EMPTY
) : Message<LiveOptionCtrlInfo, LiveOptionCtrlInfo.Builder>(ADAPTER, unknownFields) {
  // Declared in the body rather than as a constructor property so the constructor argument first
  // passes through immutableCopyOf under the field's name. Because the label is REPEATED, each
  // list element is written as its own tag-10 entry.
  @field:WireField(
    tag = 10,
    adapter = "insta360.messages.LiveBroadCastCloseParams#ADAPTER",
    label = WireField.Label.REPEATED,
    jsonName = "closeParams",
    schemaIndex = 9
  )
  @JvmField
  val close_params: List<LiveBroadCastCloseParams> = immutableCopyOf("close_params", close_params)

  // Copies every field and the unknown fields into a fresh Builder. Calling build() on an
  // unchanged builder therefore yields a message equal to this one.
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.live_res = live_res
    builder.live_auto_bitrate_switch = live_auto_bitrate_switch
    builder.live_prefer_video_bitrate = live_prefer_video_bitrate
    builder.live_prefer_audio_bitrate = live_prefer_audio_bitrate
    builder.live_video_encoder = live_video_encoder
    builder.live_audio_encoder = live_audio_encoder
    builder.live_platform = live_platform
    builder.live_rtmp_address = live_rtmp_address
    builder.live_jump_type = live_jump_type
    builder.close_params = close_params
    builder.addUnknownFields(unknownFields)
    return builder
  }

  // Compares unknownFields first and then each field in declaration order. Two messages that
  // differ only in unrecognised bytes are not equal. close_params uses list equality, so element
  // order matters.
  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is LiveOptionCtrlInfo) return false
    if (unknownFields != other.unknownFields) return false
    if (live_res != other.live_res) return false
    if (live_auto_bitrate_switch != other.live_auto_bitrate_switch) return false
    if (live_prefer_video_bitrate != other.live_prefer_video_bitrate) return false
    if (live_prefer_audio_bitrate != other.live_prefer_audio_bitrate) return false
    if (live_video_encoder != other.live_video_encoder) return false
    if (live_audio_encoder != other.live_audio_encoder) return false
    if (live_platform != other.live_platform) return false
    if (live_rtmp_address != other.live_rtmp_address) return false
    if (live_jump_type != other.live_jump_type) return false
    if (close_params != other.close_params) return false
    return true
  }

  // Caches the hash in the inherited hashCode field, where 0 means not yet computed; a message
  // whose hash really comes out as 0 is recomputed on every call. Each step multiplies by 37 and
  // adds the next field's hash, in the same order as equals, and Int overflow simply wraps.
  override fun hashCode(): Int {
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + live_res.hashCode()
      result = result * 37 + live_auto_bitrate_switch.hashCode()
      result = result * 37 + live_prefer_video_bitrate.hashCode()
      result = result * 37 + live_prefer_audio_bitrate.hashCode()
      result = result * 37 + live_video_encoder.hashCode()
      result = result * 37 + live_audio_encoder.hashCode()
      result = result * 37 + live_platform.hashCode()
      result = result * 37 + live_rtmp_address.hashCode()
      result = result * 37 + live_jump_type.hashCode()
      result = result * 37 + close_params.hashCode()
      hashCode = result
    }
    return result
  }

  // Always lists all nine singular fields, even when they hold defaults, but adds close_params
  // only when the list is non-empty. The address goes through sanitize before printing, and
  // unknown fields are not shown.
  override fun toString(): String {
    val result = mutableListOf<String>()
    result += """live_res=$live_res"""
    result += """live_auto_bitrate_switch=$live_auto_bitrate_switch"""
    result += """live_prefer_video_bitrate=$live_prefer_video_bitrate"""
    result += """live_prefer_audio_bitrate=$live_prefer_audio_bitrate"""
    result += """live_video_encoder=$live_video_encoder"""
    result += """live_audio_encoder=$live_audio_encoder"""
    result += """live_platform=$live_platform"""
    result += """live_rtmp_address=${sanitize(live_rtmp_address)}"""
    result += """live_jump_type=$live_jump_type"""
    if (close_params.isNotEmpty()) result += """close_params=$close_params"""
    return result.joinToString(prefix = "LiveOptionCtrlInfo{", separator = ", ", postfix = "}")
  }

  // Each parameter defaults to the current value, so copy(live_platform = X) changes only that
  // field. The result is built through the constructor again, so close_params passes through
  // immutableCopyOf just as it does on first construction.
  fun copy(
    live_res: VideoResolution = this.live_res,
    live_auto_bitrate_switch: LiveAutoBitrateSwitch = this.live_auto_bitrate_switch,
    live_prefer_video_bitrate: Int = this.live_prefer_video_bitrate,
    live_prefer_audio_bitrate: Int = this.live_prefer_audio_bitrate,
    live_video_encoder: LiveVideoEncoderType = this.live_video_encoder,
    live_audio_encoder: LiveAudioEncoderType = this.live_audio_encoder,
    live_platform: LivePlatformType = this.live_platform,
    live_rtmp_address: String = this.live_rtmp_address,
    live_jump_type: Jump_From_Type = this.live_jump_type,
    close_params: List<LiveBroadCastCloseParams> = this.close_params,
    unknownFields: ByteString = this.unknownFields
  ): LiveOptionCtrlInfo = LiveOptionCtrlInfo(live_res, live_auto_bitrate_switch, live_prefer_video_bitrate, live_prefer_audio_bitrate, live_video_encoder, live_audio_encoder, live_platform, live_rtmp_address, live_jump_type, close_params, unknownFields)

  // Mutable counterpart that uses the same defaults as the constructor. Fields can be assigned
  // directly, since they are @JvmField, or through the chained setters. build() creates a new
  // message from them, and changing the builder afterwards does not alter a message already built.
  class Builder : Message.Builder<LiveOptionCtrlInfo, Builder>() {
    @JvmField
    var live_res: VideoResolution = VideoResolution.RES_3840_1920P30

    @JvmField
    var live_auto_bitrate_switch: LiveAutoBitrateSwitch = LiveAutoBitrateSwitch.LIVE_AUTO_BITRATE_UNKNOWN

    @JvmField
    var live_prefer_video_bitrate: Int = 0

    @JvmField
    var live_prefer_audio_bitrate: Int = 0

    @JvmField
    var live_video_encoder: LiveVideoEncoderType = LiveVideoEncoderType.VIDEO_DEFAULT

    @JvmField
    var live_audio_encoder: LiveAudioEncoderType = LiveAudioEncoderType.AUDIO_DEFAULT

    @JvmField
    var live_platform: LivePlatformType = LivePlatformType.LIVE_PLATFORM_NONE

    @JvmField
    var live_rtmp_address: String = ""

    @JvmField
    var live_jump_type: Jump_From_Type = Jump_From_Type.JUMP_FROM_TYPE_THIRD_APP

    // Assigning this field directly skips the checkElementsNotNull call that the close_params
    // setter makes.
    @JvmField
    var close_params: List<LiveBroadCastCloseParams> = emptyList()

    // The singular setters return the builder via apply for chaining and do no validation, unlike
    // close_params.
    fun live_res(live_res: VideoResolution) = apply {
      this.live_res = live_res
    }

    fun live_auto_bitrate_switch(live_auto_bitrate_switch: LiveAutoBitrateSwitch) = apply {
      this.live_auto_bitrate_switch = live_auto_bitrate_switch
    }

    fun live_prefer_video_bitrate(live_prefer_video_bitrate: Int) = apply {
      this.live_prefer_video_bitrate = live_prefer_video_bitrate
    }

    fun live_prefer_audio_bitrate(live_prefer_audio_bitrate: Int) = apply {
      this.live_prefer_audio_bitrate = live_prefer_audio_bitrate
    }

    fun live_video_encoder(live_video_encoder: LiveVideoEncoderType) = apply {
      this.live_video_encoder = live_video_encoder
    }

    fun live_audio_encoder(live_audio_encoder: LiveAudioEncoderType) = apply {
      this.live_audio_encoder = live_audio_encoder
    }

    fun live_platform(live_platform: LivePlatformType) = apply {
      this.live_platform = live_platform
    }

    fun live_rtmp_address(live_rtmp_address: String) = apply {
      this.live_rtmp_address = live_rtmp_address
    }

    fun live_jump_type(live_jump_type: Jump_From_Type) = apply {
      this.live_jump_type = live_jump_type
    }

    // Rejects a list containing null elements before storing it. The list is stored as given and
    // reaches immutableCopyOf only when build() calls the constructor.
    fun close_params(close_params: List<LiveBroadCastCloseParams>) = apply {
      checkElementsNotNull(close_params)
      this.close_params = close_params
    }

    // Passes every field to the constructor and attaches the unknown fields collected through
    // addUnknownFields, such as those that newBuilder copied in.
    override fun build(): LiveOptionCtrlInfo = LiveOptionCtrlInfo(
      live_res = live_res,
      live_auto_bitrate_switch = live_auto_bitrate_switch,
      live_prefer_video_bitrate = live_prefer_video_bitrate,
      live_prefer_audio_bitrate = live_prefer_audio_bitrate,
      live_video_encoder = live_video_encoder,
      live_audio_encoder = live_audio_encoder,
      live_platform = live_platform,
      live_rtmp_address = live_rtmp_address,
      live_jump_type = live_jump_type,
      close_params = close_params,
      unknownFields = buildUnknownFields()
    )
  }

  // Wire numbers 0 to 3. VIDEO_DEFAULT (0) is the default, so a message holding it omits tag 5
  // entirely.
  enum class LiveVideoEncoderType(
    override val `value`: Int
  ) : WireEnum {
    VIDEO_DEFAULT(0),

    VIDEO_H264(1),

    VIDEO_H265(2),

    VIDEO_RAW(3);

    companion object {
      /**
       * EnumAdapter receives the proto3 syntax and VIDEO_DEFAULT as its identity, the value
       * treated as the field's default.
       */
      @JvmField
      val ADAPTER: ProtoAdapter<LiveVideoEncoderType> = object : EnumAdapter<LiveVideoEncoderType>(
        LiveVideoEncoderType::class,
        Syntax.PROTO_3,
        VIDEO_DEFAULT
      ) {
        // Delegates to the companion lookup below. A null result makes decoding throw
        // EnumConstantNotFoundException, which the message adapter's decode catches.
        override fun fromValue(`value`: Int): LiveVideoEncoderType? = LiveVideoEncoderType.fromValue(value)
      }

      @JvmStatic
      fun fromValue(`value`: Int): LiveVideoEncoderType? = when (value) {
        0 -> VIDEO_DEFAULT
        1 -> VIDEO_H264
        2 -> VIDEO_H265
        3 -> VIDEO_RAW
        else -> null
      }
    }
  }

  // Only 0 and 1 are known. A decoded value of 2 for tag 6 leaves live_audio_encoder at its
  // previous value (AUDIO_DEFAULT if none) and keeps 2 among the unknown fields.
  enum class LiveAudioEncoderType(
    override val `value`: Int
  ) : WireEnum {
    AUDIO_DEFAULT(0),

    AUDIO_AAC(1);

    companion object {
      @JvmField
      val ADAPTER: ProtoAdapter<LiveAudioEncoderType> = object :
          EnumAdapter<LiveAudioEncoderType>(
        LiveAudioEncoderType::class,
        Syntax.PROTO_3,
        AUDIO_DEFAULT
      ) {
        // Same delegation as the video encoder adapter, so an unlisted number ends up in the
        // message's unknown fields instead of a constant.
        override fun fromValue(`value`: Int): LiveAudioEncoderType? = LiveAudioEncoderType.fromValue(value)
      }

      /**
       * Also callable from Java as a static method. For example, fromValue(1) is AUDIO_AAC and
       * fromValue(5) is null.
       */
      @JvmStatic
      fun fromValue(`value`: Int): LiveAudioEncoderType? = when (value) {
        0 -> AUDIO_DEFAULT
        1 -> AUDIO_AAC
        else -> null
      }
    }
  }

  // Sixteen constants numbered 0 through 15 with no gaps. LIVE_PLATFORM_NONE (0) is the default
  // and is never written for tag 7.
  enum class LivePlatformType(
    override val `value`: Int
  ) : WireEnum {
    LIVE_PLATFORM_NONE(0),

    LIVE_PLATFORM_FACEBOOK(1),

    LIVE_PLATFORM_WECHAT(2),

    LIVE_PLATFORM_WEIBO(3),

    LIVE_PLATFORM_GOOGLE_STREET_VIEW(4),

    LIVE_PLATFORM_QZONE(5),

    LIVE_PLATFORM_YOUTUBE(6),

    LIVE_PLATFORM_KAKAOTALK(7),

    LIVE_PLATFORM_TWITTER(8),

    LIVE_PLATFORM_QQ(9),

    LIVE_PLATFORM_VEER(10),

    LIVE_PLATFORM_KUAISHOU(11),

    LIVE_PLATFORM_DOUYIN(12),

    LIVE_PLATFORM_BILIBILI(13),

    LIVE_PLATFORM_DOUYU(14),

    LIVE_PLATFORM_HUYA(15);

    companion object {
      @JvmField
      val ADAPTER: ProtoAdapter<LivePlatformType> = object : EnumAdapter<LivePlatformType>(
        LivePlatformType::class,
        Syntax.PROTO_3,
        LIVE_PLATFORM_NONE
      ) {
        override fun fromValue(`value`: Int): LivePlatformType? = LivePlatformType.fromValue(value)
      }

      @JvmStatic
      fun fromValue(`value`: Int): LivePlatformType? = when (value) {
        0 -> LIVE_PLATFORM_NONE
        1 -> LIVE_PLATFORM_FACEBOOK
        2 -> LIVE_PLATFORM_WECHAT
        3 -> LIVE_PLATFORM_WEIBO
        4 -> LIVE_PLATFORM_GOOGLE_STREET_VIEW
        5 -> LIVE_PLATFORM_QZONE
        6 -> LIVE_PLATFORM_YOUTUBE
        7 -> LIVE_PLATFORM_KAKAOTALK
        8 -> LIVE_PLATFORM_TWITTER
        9 -> LIVE_PLATFORM_QQ
        10 -> LIVE_PLATFORM_VEER
        11 -> LIVE_PLATFORM_KUAISHOU
        12 -> LIVE_PLATFORM_DOUYIN
        13 -> LIVE_PLATFORM_BILIBILI
        14 -> LIVE_PLATFORM_DOUYU
        15 -> LIVE_PLATFORM_HUYA
        else -> null
      }
    }
  }

  // Two values. JUMP_FROM_TYPE_THIRD_APP (0) is the default, so JUMP_FROM_TYPE_SELF_APP is the
  // only value ever put on the wire for tag 9.
  enum class Jump_From_Type(
    override val `value`: Int
  ) : WireEnum {
    JUMP_FROM_TYPE_THIRD_APP(0),

    JUMP_FROM_TYPE_SELF_APP(1);

    companion object {
      @JvmField
      val ADAPTER: ProtoAdapter<Jump_From_Type> = object :
          EnumAdapter<Jump_From_Type>(
        Jump_From_Type::class,
        Syntax.PROTO_3,
        JUMP_FROM_TYPE_THIRD_APP
      ) {
        override fun fromValue(`value`: Int): Jump_From_Type? = Jump_From_Type.fromValue(value)
      }

      /**
       * For example, fromValue(1) is JUMP_FROM_TYPE_SELF_APP; 2 and above, or negatives, give
       * null.
       */
      @JvmStatic
      fun fromValue(`value`: Int): Jump_From_Type? = when (value) {
        0 -> JUMP_FROM_TYPE_THIRD_APP
        1 -> JUMP_FROM_TYPE_SELF_APP
        else -> null
      }
    }
  }

  companion object {
    /**
     * Length-delimited adapter for the proto3 message. The type URL and the .proto file name are
     * metadata passed to ProtoAdapter, and the null argument is the identity, since a message type
     * has no default instance here.
     */
    @JvmField
    val ADAPTER: ProtoAdapter<LiveOptionCtrlInfo> = object : ProtoAdapter<LiveOptionCtrlInfo>(
      FieldEncoding.LENGTH_DELIMITED, 
      LiveOptionCtrlInfo::class, 
      "type.googleapis.com/insta360.messages.LiveOptionCtrlInfo", 
      Syntax.PROTO_3, 
      null, 
      "live_broadcast_option.proto"
    ) {
      // Must count exactly the bytes that encode writes. It starts from the unknown bytes, and
      // each singular field adds its tagged size only when it differs from its default. For
      // example, a message with only live_prefer_video_bitrate = 300 has size 3: one tag byte plus
      // a two-byte varint.
      override fun encodedSize(`value`: LiveOptionCtrlInfo): Int {
        var size = value.unknownFields.size
        // The omit check compares against the same constant used as the constructor default and as
        // decode's starting value. These three must stay in step, or a value skipped on encode
        // would decode as a different one.
        if (value.live_res != VideoResolution.RES_3840_1920P30) size += VideoResolution.ADAPTER.encodedSizeWithTag(1, value.live_res)
        if (value.live_auto_bitrate_switch != LiveAutoBitrateSwitch.LIVE_AUTO_BITRATE_UNKNOWN) size += LiveAutoBitrateSwitch.ADAPTER.encodedSizeWithTag(2, value.live_auto_bitrate_switch)
        if (value.live_prefer_video_bitrate != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(3, value.live_prefer_video_bitrate)
        if (value.live_prefer_audio_bitrate != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(4, value.live_prefer_audio_bitrate)
        if (value.live_video_encoder != LiveOptionCtrlInfo.LiveVideoEncoderType.VIDEO_DEFAULT) size += LiveOptionCtrlInfo.LiveVideoEncoderType.ADAPTER.encodedSizeWithTag(5, value.live_video_encoder)
        if (value.live_audio_encoder != LiveOptionCtrlInfo.LiveAudioEncoderType.AUDIO_DEFAULT) size += LiveOptionCtrlInfo.LiveAudioEncoderType.ADAPTER.encodedSizeWithTag(6, value.live_audio_encoder)
        if (value.live_platform != LiveOptionCtrlInfo.LivePlatformType.LIVE_PLATFORM_NONE) size += LiveOptionCtrlInfo.LivePlatformType.ADAPTER.encodedSizeWithTag(7, value.live_platform)
        if (value.live_rtmp_address != "") size += ProtoAdapter.STRING.encodedSizeWithTag(8, value.live_rtmp_address)
        if (value.live_jump_type != LiveOptionCtrlInfo.Jump_From_Type.JUMP_FROM_TYPE_THIRD_APP) size += LiveOptionCtrlInfo.Jump_From_Type.ADAPTER.encodedSizeWithTag(9, value.live_jump_type)
        // No default check here. The repeated adapter sums one tagged entry per element, so an
        // empty list adds 0.
        size += LiveBroadCastCloseParams.ADAPTER.asRepeated().encodedSizeWithTag(10, value.close_params)
        return size
      }

      // Writes fields in ascending tag order and then appends the unknown fields. Decoding does
      // not depend on this order, but the byte total must match encodedSize.
      override fun encode(writer: ProtoWriter, `value`: LiveOptionCtrlInfo) {
        if (value.live_res != VideoResolution.RES_3840_1920P30) VideoResolution.ADAPTER.encodeWithTag(writer, 1, value.live_res)
        if (value.live_auto_bitrate_switch != LiveAutoBitrateSwitch.LIVE_AUTO_BITRATE_UNKNOWN) LiveAutoBitrateSwitch.ADAPTER.encodeWithTag(writer, 2, value.live_auto_bitrate_switch)
        if (value.live_prefer_video_bitrate != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 3, value.live_prefer_video_bitrate)
        if (value.live_prefer_audio_bitrate != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 4, value.live_prefer_audio_bitrate)
        if (value.live_video_encoder != LiveOptionCtrlInfo.LiveVideoEncoderType.VIDEO_DEFAULT) LiveOptionCtrlInfo.LiveVideoEncoderType.ADAPTER.encodeWithTag(writer, 5, value.live_video_encoder)
        if (value.live_audio_encoder != LiveOptionCtrlInfo.LiveAudioEncoderType.AUDIO_DEFAULT) LiveOptionCtrlInfo.LiveAudioEncoderType.ADAPTER.encodeWithTag(writer, 6, value.live_audio_encoder)
        if (value.live_platform != LiveOptionCtrlInfo.LivePlatformType.LIVE_PLATFORM_NONE) LiveOptionCtrlInfo.LivePlatformType.ADAPTER.encodeWithTag(writer, 7, value.live_platform)
        if (value.live_rtmp_address != "") ProtoAdapter.STRING.encodeWithTag(writer, 8, value.live_rtmp_address)
        if (value.live_jump_type != LiveOptionCtrlInfo.Jump_From_Type.JUMP_FROM_TYPE_THIRD_APP) LiveOptionCtrlInfo.Jump_From_Type.ADAPTER.encodeWithTag(writer, 9, value.live_jump_type)
        LiveBroadCastCloseParams.ADAPTER.asRepeated().encodeWithTag(writer, 10, value.close_params)
        // Unknown fields go after all known ones, matching the size already counted for them in
        // encodedSize.
        writer.writeBytes(value.unknownFields)
      }

      // ReverseProtoWriter fills its output from the end, so the steps run in the opposite order:
      // unknown fields first and tag 1 last. This yields the same byte layout as the forward
      // encode above.
      override fun encode(writer: ReverseProtoWriter, value: LiveOptionCtrlInfo) {
        writer.writeBytes(value.unknownFields)
        LiveBroadCastCloseParams.ADAPTER.asRepeated().encodeWithTag(writer, 10, value.close_params)
        if (value.live_jump_type != LiveOptionCtrlInfo.Jump_From_Type.JUMP_FROM_TYPE_THIRD_APP) LiveOptionCtrlInfo.Jump_From_Type.ADAPTER.encodeWithTag(writer, 9, value.live_jump_type)
        if (value.live_rtmp_address != "") ProtoAdapter.STRING.encodeWithTag(writer, 8, value.live_rtmp_address)
        if (value.live_platform != LiveOptionCtrlInfo.LivePlatformType.LIVE_PLATFORM_NONE) LiveOptionCtrlInfo.LivePlatformType.ADAPTER.encodeWithTag(writer, 7, value.live_platform)
        if (value.live_audio_encoder != LiveOptionCtrlInfo.LiveAudioEncoderType.AUDIO_DEFAULT) LiveOptionCtrlInfo.LiveAudioEncoderType.ADAPTER.encodeWithTag(writer, 6, value.live_audio_encoder)
        if (value.live_video_encoder != LiveOptionCtrlInfo.LiveVideoEncoderType.VIDEO_DEFAULT) LiveOptionCtrlInfo.LiveVideoEncoderType.ADAPTER.encodeWithTag(writer, 5, value.live_video_encoder)
        if (value.live_prefer_audio_bitrate != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 4, value.live_prefer_audio_bitrate)
        if (value.live_prefer_video_bitrate != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 3, value.live_prefer_video_bitrate)
        if (value.live_auto_bitrate_switch != LiveAutoBitrateSwitch.LIVE_AUTO_BITRATE_UNKNOWN) LiveAutoBitrateSwitch.ADAPTER.encodeWithTag(writer, 2, value.live_auto_bitrate_switch)
        if (value.live_res != VideoResolution.RES_3840_1920P30) VideoResolution.ADAPTER.encodeWithTag(writer, 1, value.live_res)
      }

      // Starts every field at its default, reads tags until nextTag returns -1 at the end of this
      // message, and builds the message once at the end. A singular field that appears twice keeps
      // the last value read, while close_params collects every occurrence.
      override fun decode(reader: ProtoReader): LiveOptionCtrlInfo {
        var live_res: VideoResolution = VideoResolution.RES_3840_1920P30
        var live_auto_bitrate_switch: LiveAutoBitrateSwitch = LiveAutoBitrateSwitch.LIVE_AUTO_BITRATE_UNKNOWN
        var live_prefer_video_bitrate: Int = 0
        var live_prefer_audio_bitrate: Int = 0
        var live_video_encoder: LiveOptionCtrlInfo.LiveVideoEncoderType = LiveOptionCtrlInfo.LiveVideoEncoderType.VIDEO_DEFAULT
        var live_audio_encoder: LiveOptionCtrlInfo.LiveAudioEncoderType = LiveOptionCtrlInfo.LiveAudioEncoderType.AUDIO_DEFAULT
        var live_platform: LiveOptionCtrlInfo.LivePlatformType = LiveOptionCtrlInfo.LivePlatformType.LIVE_PLATFORM_NONE
        var live_rtmp_address: String = ""
        var live_jump_type: LiveOptionCtrlInfo.Jump_From_Type = LiveOptionCtrlInfo.Jump_From_Type.JUMP_FROM_TYPE_THIRD_APP
        val close_params = mutableListOf<LiveBroadCastCloseParams>()
        // The token pairs with endMessageAndGetUnknownFields below, which returns the unknown
        // fields gathered while this message was read.
        val token = reader.beginMessage()
        while (true) {
          val tag = reader.nextTag()
          if (tag == -1) break
          when (tag) {
            // If the number is not in VideoResolution's table, EnumConstantNotFoundException is
            // thrown. The field keeps its current value, and the raw number is stored as a varint
            // unknown field under the same tag, so encoding the message again writes it back.
            1 -> try {
              live_res = VideoResolution.ADAPTER.decode(reader)
            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            2 -> try {
              live_auto_bitrate_switch = LiveAutoBitrateSwitch.ADAPTER.decode(reader)
            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            // The decoded 32-bit value is accepted without any range check.
            3 -> live_prefer_video_bitrate = ProtoAdapter.UINT32.decode(reader)
            4 -> live_prefer_audio_bitrate = ProtoAdapter.UINT32.decode(reader)
            // Same fallback as tag 1. For example, a value of 7 leaves live_video_encoder at
            // VIDEO_DEFAULT, or at an earlier decoded value, and records 7 under tag 5.
            5 -> try {
              live_video_encoder = LiveOptionCtrlInfo.LiveVideoEncoderType.ADAPTER.decode(reader)
            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            6 -> try {
              live_audio_encoder = LiveOptionCtrlInfo.LiveAudioEncoderType.ADAPTER.decode(reader)
            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            7 -> try {
              live_platform = LiveOptionCtrlInfo.LivePlatformType.ADAPTER.decode(reader)
            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            8 -> live_rtmp_address = ProtoAdapter.STRING.decode(reader)
            9 -> try {
              live_jump_type = LiveOptionCtrlInfo.Jump_From_Type.ADAPTER.decode(reader)
            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            // Each tag-10 occurrence decodes one nested message and appends it, so the list order
            // follows the wire order.
            10 -> close_params.add(LiveBroadCastCloseParams.ADAPTER.decode(reader))
            else -> reader.readUnknownField(tag)
          }
        }
        // unknownFields comes from the token, so everything captured above by addUnknownField or
        // readUnknownField ends up in the message.
        return LiveOptionCtrlInfo(
          live_res = live_res,
          live_auto_bitrate_switch = live_auto_bitrate_switch,
          live_prefer_video_bitrate = live_prefer_video_bitrate,
          live_prefer_audio_bitrate = live_prefer_audio_bitrate,
          live_video_encoder = live_video_encoder,
          live_audio_encoder = live_audio_encoder,
          live_platform = live_platform,
          live_rtmp_address = live_rtmp_address,
          live_jump_type = live_jump_type,
          close_params = close_params,
          unknownFields = reader.endMessageAndGetUnknownFields(token)
        )
      }

      // Only close_params and the unknown fields change. Each element goes through
      // LiveBroadCastCloseParams' adapter for redaction, the unknown fields are emptied, and copy
      // carries the singular fields over unchanged.
      override fun redact(`value`: LiveOptionCtrlInfo): LiveOptionCtrlInfo = value.copy(
        close_params = value.close_params.redactElements(LiveBroadCastCloseParams.ADAPTER),
        unknownFields = ByteString.EMPTY
      )
    }

    /**
     * Fixed version number for Java serialization of the message class.
     */
    private const val serialVersionUID: Long = 0L

    /**
     * Runs the lambda against a fresh Builder and returns its build() result, with unset fields
     * left at their defaults. For example, build { live_prefer_audio_bitrate = 128 } sets one
     * field only.
     */
    fun build(body: Builder.() -> Unit): LiveOptionCtrlInfo = Builder().apply(body).build()
  }
}
