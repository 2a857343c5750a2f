/*
 * Defines a protocol-buffer message that starts a live stream with sixteen scalar or enum
 * settings, together with its Wire adapter, a builder and two nested enums. Values enter through
 * the constructor, the Builder, copy or the adapter's decode, and leave through the adapter's
 * encode, with encodedSize giving their length. The constructor, the Builder and decode start from
 * the same defaults, and both encoders skip a field whose value equals its default. Bytes the
 * decoder does not recognise, including enum numbers that have no constant, are kept in
 * unknownFields and written back after the known fields, so a decode followed by an encode keeps
 * them.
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

class StartLiveStream(
  @field:WireField(
    tag = 1,
    adapter = "com.squareup.wire.ProtoAdapter#BOOL",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 0
  )
  @JvmField
  var enableAudio: Boolean = false,
  @field:WireField(
    tag = 2,
    adapter = "com.squareup.wire.ProtoAdapter#BOOL",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 1
  )
  @JvmField
  var enableVideo: Boolean = false,
  @field:WireField(
    tag = 3,
    adapter = "insta360.messages.AACBSType#ADAPTER",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 2
  )
  @JvmField
  var audioType: AACBSType = AACBSType.RAW,
  @field:WireField(
    tag = 4,
    adapter = "com.squareup.wire.ProtoAdapter#UINT32",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 3
  )
  @JvmField
  var audioSampleRate: Int = 0,
  @field:WireField(
    tag = 5,
    adapter = "com.squareup.wire.ProtoAdapter#UINT32",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 4
  )
  @JvmField
  var audioBitrate: Int = 0,
  @field:WireField(
    tag = 6,
    adapter = "com.squareup.wire.ProtoAdapter#UINT32",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 5
  )
  @JvmField
  var videoBitrate: Int = 0,
  @field:WireField(
    tag = 7,
    adapter = "insta360.messages.VideoResolution#ADAPTER",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 6
  )
  @JvmField
  var resolution: VideoResolution = VideoResolution.RES_3840_1920P30,
  @field:WireField(
    tag = 8,
    adapter = "com.squareup.wire.ProtoAdapter#BOOL",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 7
  )
  @JvmField
  var enableGyro: Boolean = false,
  @field:WireField(
    tag = 9,
    adapter = "com.squareup.wire.ProtoAdapter#UINT32",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 8
  )
  @JvmField
  var videoBitrate1: Int = 0,
  @field:WireField(
    tag = 10,
    adapter = "insta360.messages.VideoResolution#ADAPTER",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 9
  )
  @JvmField
  var resolution1: VideoResolution = VideoResolution.RES_3840_1920P30,
  @field:WireField(
    tag = 11,
    adapter = "com.squareup.wire.ProtoAdapter#UINT32",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 10
  )
  @JvmField
  var previewStreamNum: Int = 0,
  @field:WireField(
    tag = 12,
    adapter = "com.squareup.wire.ProtoAdapter#BOOL",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 11
  )
  @JvmField
  var enableRotate: Boolean = false,
  @field:WireField(
    tag = 13,
    adapter = "com.squareup.wire.ProtoAdapter#BOOL",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 12
  )
  @JvmField
  var isForLive: Boolean = false,
  @field:WireField(
    tag = 14,
    adapter = "insta360.messages.StartLiveStream${'$'}startLiveViewSource#ADAPTER",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 13
  )
  @JvmField
  var source: startLiveViewSource = startLiveViewSource.Start_LiveViewSource_NULL,
  @field:WireField(
    tag = 15,
    adapter = "com.squareup.wire.ProtoAdapter#BOOL",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 14
  )
  @JvmField
  var enablePtz: Boolean = false,
  @field:WireField(
    tag = 16,
    adapter = "insta360.messages.StartLiveStream${'$'}ClientType#ADAPTER",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "clientType",
    schemaIndex = 15
  )
  @JvmField
  var client_type: ClientType = ClientType.UNKNOWN,
  unknownFields: ByteString = ByteString.EMPTY
) : Message<StartLiveStream, StartLiveStream.Builder>(ADAPTER, unknownFields) {
  // Copies every current field into a fresh Builder, so calling build() on an untouched result
  // gives a message equal to this one. The fields are Booleans, Ints and enum constants, so later
  // changes to the Builder do not reach this message.
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.enableAudio = enableAudio
    builder.enableVideo = enableVideo
    builder.audioType = audioType
    builder.audioSampleRate = audioSampleRate
    builder.audioBitrate = audioBitrate
    builder.videoBitrate = videoBitrate
    builder.resolution = resolution
    builder.enableGyro = enableGyro
    builder.videoBitrate1 = videoBitrate1
    builder.resolution1 = resolution1
    builder.previewStreamNum = previewStreamNum
    builder.enableRotate = enableRotate
    builder.isForLive = isForLive
    builder.source = source
    builder.enablePtz = enablePtz
    builder.client_type = client_type
    // The new Builder holds no unknown bytes yet, so after this call it carries exactly this
    // message's unknown bytes.
    builder.addUnknownFields(unknownFields)
    return builder
  }

  // Compares unknownFields first and then each field in declaration order. Two messages with
  // identical settings are unequal when one of them carries unrecognised bytes, for instance an
  // enum number that had no constant when it was decoded.
  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is StartLiveStream) return false
    if (unknownFields != other.unknownFields) return false
    if (enableAudio != other.enableAudio) return false
    if (enableVideo != other.enableVideo) return false
    if (audioType != other.audioType) return false
    if (audioSampleRate != other.audioSampleRate) return false
    if (audioBitrate != other.audioBitrate) return false
    if (videoBitrate != other.videoBitrate) return false
    if (resolution != other.resolution) return false
    if (enableGyro != other.enableGyro) return false
    if (videoBitrate1 != other.videoBitrate1) return false
    if (resolution1 != other.resolution1) return false
    if (previewStreamNum != other.previewStreamNum) return false
    if (enableRotate != other.enableRotate) return false
    if (isForLive != other.isForLive) return false
    if (source != other.source) return false
    if (enablePtz != other.enablePtz) return false
    if (client_type != other.client_type) return false
    return true
  }

  // The fields are mutable, so the hash is recomputed on every call.
  override fun hashCode(): Int {
    // Because the hash follows the current field values, a message that is changed after being put
    // in a hash-based set or map is no longer found in its old slot.
    var result = 0
    if (result == 0) {
      result = unknownFields.hashCode()
      // Each step multiplies by 37 and adds the next field's hash, so field order affects the
      // result; Int overflow wraps without error.
      result = result * 37 + enableAudio.hashCode()
      result = result * 37 + enableVideo.hashCode()
      result = result * 37 + audioType.hashCode()
      result = result * 37 + audioSampleRate.hashCode()
      result = result * 37 + audioBitrate.hashCode()
      result = result * 37 + videoBitrate.hashCode()
      result = result * 37 + resolution.hashCode()
      result = result * 37 + enableGyro.hashCode()
      result = result * 37 + videoBitrate1.hashCode()
      result = result * 37 + resolution1.hashCode()
      result = result * 37 + previewStreamNum.hashCode()
      result = result * 37 + enableRotate.hashCode()
      result = result * 37 + isForLive.hashCode()
      result = result * 37 + source.hashCode()
      result = result * 37 + enablePtz.hashCode()
      result = result * 37 + client_type.hashCode()
      hashCode = result
    }
    return result
  }

  // Lists every field as name=value in declaration order, defaults included. For example, a
  // default message starts StartLiveStream{enableAudio=false, enableVideo=false, audioType=RAW.
  // unknownFields are left out, so two unequal messages can print the same text.
  override fun toString(): String {
    val result = mutableListOf<String>()
    result += "enableAudio=$enableAudio"
    result += "enableVideo=$enableVideo"
    result += "audioType=$audioType"
    result += "audioSampleRate=$audioSampleRate"
    result += "audioBitrate=$audioBitrate"
    result += "videoBitrate=$videoBitrate"
    result += "resolution=$resolution"
    result += "enableGyro=$enableGyro"
    result += "videoBitrate1=$videoBitrate1"
    result += "resolution1=$resolution1"
    result += "previewStreamNum=$previewStreamNum"
    result += "enableRotate=$enableRotate"
    result += "isForLive=$isForLive"
    result += "source=$source"
    result += "enablePtz=$enablePtz"
    result += "client_type=$client_type"
    return result.joinToString(prefix = "StartLiveStream{", separator = ", ", postfix = "}")
  }

  // Builds a new message that takes each given argument in place of the matching current field.
  // Omitted arguments keep this message's values, including unknownFields; redact relies on this
  // to drop only the unknown bytes.
  fun copy(
    enableAudio: Boolean = this.enableAudio,
    enableVideo: Boolean = this.enableVideo,
    audioType: AACBSType = this.audioType,
    audioSampleRate: Int = this.audioSampleRate,
    audioBitrate: Int = this.audioBitrate,
    videoBitrate: Int = this.videoBitrate,
    resolution: VideoResolution = this.resolution,
    enableGyro: Boolean = this.enableGyro,
    videoBitrate1: Int = this.videoBitrate1,
    resolution1: VideoResolution = this.resolution1,
    previewStreamNum: Int = this.previewStreamNum,
    enableRotate: Boolean = this.enableRotate,
    isForLive: Boolean = this.isForLive,
    source: startLiveViewSource = this.source,
    enablePtz: Boolean = this.enablePtz,
    client_type: ClientType = this.client_type,
    unknownFields: ByteString = this.unknownFields
  ): StartLiveStream = StartLiveStream(enableAudio, enableVideo, audioType, audioSampleRate,
      audioBitrate, videoBitrate, resolution, enableGyro, videoBitrate1, resolution1,
      previewStreamNum, enableRotate, isForLive, source, enablePtz, client_type, unknownFields)

  // A mutable staging object whose fields start at the same defaults as the constructor. build()
  // takes a snapshot of the values, together with any unknown bytes added through the base class,
  // so the Builder can be reused afterwards.
  class Builder : Message.Builder<StartLiveStream, Builder>() {
    @JvmField
    var enableAudio: Boolean = false

    @JvmField
    var enableVideo: Boolean = false

    @JvmField
    var audioType: AACBSType = AACBSType.RAW

    @JvmField
    var audioSampleRate: Int = 0

    @JvmField
    var audioBitrate: Int = 0

    @JvmField
    var videoBitrate: Int = 0

    @JvmField
    var resolution: VideoResolution = VideoResolution.RES_3840_1920P30

    @JvmField
    var enableGyro: Boolean = false

    @JvmField
    var videoBitrate1: Int = 0

    @JvmField
    var resolution1: VideoResolution = VideoResolution.RES_3840_1920P30

    @JvmField
    var previewStreamNum: Int = 0

    @JvmField
    var enableRotate: Boolean = false

    @JvmField
    var isForLive: Boolean = false

    @JvmField
    var source: startLiveViewSource = startLiveViewSource.Start_LiveViewSource_NULL

    @JvmField
    var enablePtz: Boolean = false

    @JvmField
    var client_type: ClientType = ClientType.UNKNOWN

    // Every setter below only assigns its argument and returns this for chaining; none of them
    // checks a range.
    fun enableAudio(enableAudio: Boolean): Builder {
      this.enableAudio = enableAudio
      return this
    }

    fun enableVideo(enableVideo: Boolean): Builder {
      this.enableVideo = enableVideo
      return this
    }

    fun audioType(audioType: AACBSType): Builder {
      this.audioType = audioType
      return this
    }

    // Any Int is accepted and later written as an unsigned 32-bit varint, so a negative value is
    // sent as a large unsigned number taking 5 bytes.
    fun audioSampleRate(audioSampleRate: Int): Builder {
      this.audioSampleRate = audioSampleRate
      return this
    }

    fun audioBitrate(audioBitrate: Int): Builder {
      this.audioBitrate = audioBitrate
      return this
    }

    fun videoBitrate(videoBitrate: Int): Builder {
      this.videoBitrate = videoBitrate
      return this
    }

    fun resolution(resolution: VideoResolution): Builder {
      this.resolution = resolution
      return this
    }

    fun enableGyro(enableGyro: Boolean): Builder {
      this.enableGyro = enableGyro
      return this
    }

    fun videoBitrate1(videoBitrate1: Int): Builder {
      this.videoBitrate1 = videoBitrate1
      return this
    }

    fun resolution1(resolution1: VideoResolution): Builder {
      this.resolution1 = resolution1
      return this
    }

    fun previewStreamNum(previewStreamNum: Int): Builder {
      this.previewStreamNum = previewStreamNum
      return this
    }

    fun enableRotate(enableRotate: Boolean): Builder {
      this.enableRotate = enableRotate
      return this
    }

    fun isForLive(isForLive: Boolean): Builder {
      this.isForLive = isForLive
      return this
    }

    fun source(source: startLiveViewSource): Builder {
      this.source = source
      return this
    }

    fun enablePtz(enablePtz: Boolean): Builder {
      this.enablePtz = enablePtz
      return this
    }

    fun client_type(client_type: ClientType): Builder {
      this.client_type = client_type
      return this
    }

    // Passes the fields by position in constructor order, so adding or reordering a property
    // requires matching this list. buildUnknownFields() supplies the bytes added through
    // addUnknownFields, or an empty value when none were added.
    override fun build(): StartLiveStream = StartLiveStream(
      enableAudio,
      enableVideo,
      audioType,
      audioSampleRate,
      audioBitrate,
      videoBitrate,
      resolution,
      enableGyro,
      videoBitrate1,
      resolution1,
      previewStreamNum,
      enableRotate,
      isForLive,
      source,
      enablePtz,
      client_type,
      buildUnknownFields()
    )
  }

  // Enum carried in field 14, where each constant's value is its number on the wire.
  // Start_LiveViewSource_NULL (0) is the identity value, so a message whose source is NULL writes
  // no tag 14 at all.
  enum class startLiveViewSource(
    override val `value`: Int
  ) : WireEnum {
    Start_LiveViewSource_NULL(0),
    Start_LiveViewSource_USB(1),
    Start_LiveViewSource_WIFI(2),
    Start_LiveViewSource_BT(3);

    companion object {
      /**
       * Decoding goes through fromValue below. A number with no constant yields null, which the
       * EnumAdapter reports as EnumConstantNotFoundException; the message decoder catches that
       * exception for tag 14.
       */
      @JvmField
      var ADAPTER: ProtoAdapter<startLiveViewSource> = object :
          EnumAdapter<startLiveViewSource>(startLiveViewSource::class, Syntax.PROTO_3,
          Start_LiveViewSource_NULL) {
        override fun fromValue(`value`: Int): startLiveViewSource? = startLiveViewSource.fromValue(value)
      }

      @JvmStatic
      fun fromValue(`value`: Int): startLiveViewSource? = when (value) {
        0 -> Start_LiveViewSource_NULL
        1 -> Start_LiveViewSource_USB
        2 -> Start_LiveViewSource_WIFI
        3 -> Start_LiveViewSource_BT
        else -> null
      }
    }
  }

  // Enum carried in field 16, with UNKNOWN (0) as the identity value, so a message whose
  // client_type is UNKNOWN writes nothing for that field.
  enum class ClientType(
    override val `value`: Int
  ) : WireEnum {
    UNKNOWN(0),
    IOS(1),
    CLIENT_ANDROID(2),
    BEACON(3),
    BEACON_GLASSES(4);

    companion object {
      @JvmField
      var ADAPTER: ProtoAdapter<ClientType> = object : EnumAdapter<ClientType>(ClientType::class,
          Syntax.PROTO_3, UNKNOWN) {
        override fun fromValue(`value`: Int): ClientType? = ClientType.fromValue(value)
      }

      @JvmStatic
      fun fromValue(`value`: Int): ClientType? = when (value) {
        0 -> UNKNOWN
        1 -> IOS
        2 -> CLIENT_ANDROID
        3 -> BEACON
        4 -> BEACON_GLASSES
        else -> null
      }
    }
  }

  companion object {
    /**
     * Fixed version id for Java serialization of this message class.
     */
    private const val serialVersionUID: Long = 0L

    /**
     * A single adapter that the Message base class uses to encode, decode and size this message.
     * LENGTH_DELIMITED means that, when this message is nested in another, it is written as a byte
     * length followed by its bytes, with encodedSize supplying that length.
     */
    @JvmField
    var ADAPTER: ProtoAdapter<StartLiveStream> = object : ProtoAdapter<StartLiveStream>(
      FieldEncoding.LENGTH_DELIMITED, 
      StartLiveStream::class, 
      "type.googleapis.com/insta360.messages.StartLiveStream", 
      Syntax.PROTO_3, 
      null, 
      "commands/start_live_stream.proto"
    ) {
      // Adds the size of the unknown bytes to the size of each non-default field, tag key
      // included. The conditions must match encode exactly, or a length prefix would disagree with
      // the bytes that follow it. Example: enableAudio=true costs 2 bytes (key 0x08, value 0x01).
      // audioSampleRate=48000 costs 1 key byte plus 3 varint bytes, because 16384 <= 48000 <
      // 2097152, so these two fields alone total 6.
      override fun encodedSize(value: StartLiveStream): Int {
        var size = value.unknownFields.size
        if (value.enableAudio != false) size += ProtoAdapter.BOOL.encodedSizeWithTag(1,
            value.enableAudio)
        if (value.enableVideo != false) size += ProtoAdapter.BOOL.encodedSizeWithTag(2,
            value.enableVideo)
        if (value.audioType != AACBSType.RAW) size +=
            AACBSType.ADAPTER.encodedSizeWithTag(3, value.audioType)
        // UINT32 fields hold Int values, and anything other than 0 is counted; a negative Int
        // counts as 5 varint bytes.
        if (value.audioSampleRate != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(4,
            value.audioSampleRate)
        if (value.audioBitrate != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(5,
            value.audioBitrate)
        if (value.videoBitrate != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(6,
            value.videoBitrate)
        // resolution and resolution1 share the identity value RES_3840_1920P30, so each is counted
        // only when it is set to another constant.
        if (value.resolution != VideoResolution.RES_3840_1920P30) size +=
            VideoResolution.ADAPTER.encodedSizeWithTag(7, value.resolution)
        if (value.enableGyro != false) size += ProtoAdapter.BOOL.encodedSizeWithTag(8,
            value.enableGyro)
        if (value.videoBitrate1 != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(9,
            value.videoBitrate1)
        if (value.resolution1 != VideoResolution.RES_3840_1920P30) size +=
            VideoResolution.ADAPTER.encodedSizeWithTag(10, value.resolution1)
        if (value.previewStreamNum != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(11,
            value.previewStreamNum)
        if (value.enableRotate != false) size += ProtoAdapter.BOOL.encodedSizeWithTag(12,
            value.enableRotate)
        if (value.isForLive != false) size += ProtoAdapter.BOOL.encodedSizeWithTag(13,
            value.isForLive)
        if (value.source != startLiveViewSource.Start_LiveViewSource_NULL) size +=
            startLiveViewSource.ADAPTER.encodedSizeWithTag(14, value.source)
        if (value.enablePtz != false) size += ProtoAdapter.BOOL.encodedSizeWithTag(15,
            value.enablePtz)
        // Tag 16 is the first tag whose key (16 shl 3 = 128) needs two varint bytes, so a
        // client_type of IOS adds 3 bytes rather than 2.
        if (value.client_type != ClientType.UNKNOWN) size += ClientType.ADAPTER.encodedSizeWithTag(16,
            value.client_type)
        return size
      }

      // Writes the non-default fields in ascending tag order and then the retained unknown bytes.
      // A field equal to its identity value produces no bytes, so a fully default message with no
      // unknown bytes encodes to an empty buffer.
      override fun encode(writer: ProtoWriter, value: StartLiveStream) {
        if (value.enableAudio != false) ProtoAdapter.BOOL.encodeWithTag(writer, 1,
            value.enableAudio)
        if (value.enableVideo != false) ProtoAdapter.BOOL.encodeWithTag(writer, 2,
            value.enableVideo)
        if (value.audioType != AACBSType.RAW) AACBSType.ADAPTER.encodeWithTag(writer, 3,
            value.audioType)
        if (value.audioSampleRate != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 4,
            value.audioSampleRate)
        if (value.audioBitrate != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 5,
            value.audioBitrate)
        if (value.videoBitrate != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 6,
            value.videoBitrate)
        if (value.resolution != VideoResolution.RES_3840_1920P30) VideoResolution.ADAPTER.encodeWithTag(writer,
            7, value.resolution)
        if (value.enableGyro != false) ProtoAdapter.BOOL.encodeWithTag(writer, 8,
            value.enableGyro)
        if (value.videoBitrate1 != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 9,
            value.videoBitrate1)
        if (value.resolution1 != VideoResolution.RES_3840_1920P30) VideoResolution.ADAPTER.encodeWithTag(writer,
            10, value.resolution1)
        if (value.previewStreamNum != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 11,
            value.previewStreamNum)
        if (value.enableRotate != false) ProtoAdapter.BOOL.encodeWithTag(writer, 12,
            value.enableRotate)
        if (value.isForLive != false) ProtoAdapter.BOOL.encodeWithTag(writer, 13, value.isForLive)
        if (value.source != startLiveViewSource.Start_LiveViewSource_NULL)
            startLiveViewSource.ADAPTER.encodeWithTag(writer, 14, value.source)
        if (value.enablePtz != false) ProtoAdapter.BOOL.encodeWithTag(writer, 15, value.enablePtz)
        if (value.client_type != ClientType.UNKNOWN) ClientType.ADAPTER.encodeWithTag(writer, 16,
            value.client_type)
        writer.writeBytes(value.unknownFields)
      }

      // This variant is for Wire's ReverseProtoWriter, which fills its buffer from the end. The
      // calls therefore run from unknownFields down to tag 1, so the final bytes come out in the
      // same order as the forward encode: tags 1 to 16 followed by the unknown bytes. Any new
      // field has to be added here in the mirrored position.
      override fun encode(writer: ReverseProtoWriter, value: StartLiveStream) {
        writer.writeBytes(value.unknownFields)
        if (value.client_type != ClientType.UNKNOWN) ClientType.ADAPTER.encodeWithTag(writer, 16,
            value.client_type)
        if (value.enablePtz != false) ProtoAdapter.BOOL.encodeWithTag(writer, 15, value.enablePtz)
        if (value.source != startLiveViewSource.Start_LiveViewSource_NULL)
            startLiveViewSource.ADAPTER.encodeWithTag(writer, 14, value.source)
        if (value.isForLive != false) ProtoAdapter.BOOL.encodeWithTag(writer, 13, value.isForLive)
        if (value.enableRotate != false) ProtoAdapter.BOOL.encodeWithTag(writer, 12,
            value.enableRotate)
        if (value.previewStreamNum != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 11,
            value.previewStreamNum)
        if (value.resolution1 != VideoResolution.RES_3840_1920P30) VideoResolution.ADAPTER.encodeWithTag(writer,
            10, value.resolution1)
        if (value.videoBitrate1 != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 9,
            value.videoBitrate1)
        if (value.enableGyro != false) ProtoAdapter.BOOL.encodeWithTag(writer, 8,
            value.enableGyro)
        if (value.resolution != VideoResolution.RES_3840_1920P30) VideoResolution.ADAPTER.encodeWithTag(writer,
            7, value.resolution)
        if (value.videoBitrate != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 6,
            value.videoBitrate)
        if (value.audioBitrate != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 5,
            value.audioBitrate)
        if (value.audioSampleRate != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 4,
            value.audioSampleRate)
        if (value.audioType != AACBSType.RAW) AACBSType.ADAPTER.encodeWithTag(writer, 3,
            value.audioType)
        if (value.enableVideo != false) ProtoAdapter.BOOL.encodeWithTag(writer, 2, value.enableVideo)
        if (value.enableAudio != false) ProtoAdapter.BOOL.encodeWithTag(writer, 1, value.enableAudio)
      }

      // Starts every local at its identity value, so a field absent from the input keeps its
      // default, and then walks each tag in turn. A tag that appears twice simply overwrites the
      // earlier value, so the last occurrence wins.
      override fun decode(reader: ProtoReader): StartLiveStream {
        var enableAudio: Boolean = false
        var enableVideo: Boolean = false
        var audioType: AACBSType = AACBSType.RAW
        var audioSampleRate: Int = 0
        var audioBitrate: Int = 0
        var videoBitrate: Int = 0
        var resolution: VideoResolution = VideoResolution.RES_3840_1920P30
        var enableGyro: Boolean = false
        var videoBitrate1: Int = 0
        var resolution1: VideoResolution = VideoResolution.RES_3840_1920P30
        var previewStreamNum: Int = 0
        var enableRotate: Boolean = false
        var isForLive: Boolean = false
        var source: startLiveViewSource = startLiveViewSource.Start_LiveViewSource_NULL
        var enablePtz: Boolean = false
        var client_type: ClientType = ClientType.UNKNOWN
        // forEachTag collects the bytes passed to readUnknownField or addUnknownField and returns
        // them, so tags outside 1 to 16 are kept whatever their wire type.
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> enableAudio = ProtoAdapter.BOOL.decode(reader)
            2 -> enableVideo = ProtoAdapter.BOOL.decode(reader)
            // An enum number with no constant leaves audioType at RAW and is stored as a varint
            // under tag 3 among the unknown fields, so a later encode still writes it.
            3 -> try {
              audioType = AACBSType.ADAPTER.decode(reader)
            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            // Reads a varint into an Int, so a wire value above Int.MAX_VALUE comes out negative:
            // for example, 3000000000 becomes -1294967296.
            4 -> audioSampleRate = ProtoAdapter.UINT32.decode(reader)
            5 -> audioBitrate = ProtoAdapter.UINT32.decode(reader)
            6 -> videoBitrate = ProtoAdapter.UINT32.decode(reader)
            // Same handling as tag 3: an unknown number leaves resolution at RES_3840_1920P30 and
            // is kept under tag 7.
            7 -> try {
              resolution = VideoResolution.ADAPTER.decode(reader)
            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            8 -> enableGyro = ProtoAdapter.BOOL.decode(reader)
            9 -> videoBitrate1 = ProtoAdapter.UINT32.decode(reader)
            // resolution1 is decoded independently of resolution, and an unknown number here is
            // kept under tag 10, not tag 7.
            10 -> try {
              resolution1 = VideoResolution.ADAPTER.decode(reader)
            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            11 -> previewStreamNum = ProtoAdapter.UINT32.decode(reader)
            12 -> enableRotate = ProtoAdapter.BOOL.decode(reader)
            13 -> isForLive = ProtoAdapter.BOOL.decode(reader)
            // An unknown source number leaves source at Start_LiveViewSource_NULL and is kept
            // under tag 14.
            14 -> try {
              source = startLiveViewSource.ADAPTER.decode(reader)
            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            15 -> enablePtz = ProtoAdapter.BOOL.decode(reader)
            // A number outside 0..4 leaves client_type at UNKNOWN and is kept under tag 16.
            16 -> try {
              client_type = ClientType.ADAPTER.decode(reader)
            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            else -> reader.readUnknownField(tag)
          }
        }
        // Named arguments keep this call independent of the constructor's parameter order.
        return StartLiveStream(
          enableAudio = enableAudio,
          enableVideo = enableVideo,
          audioType = audioType,
          audioSampleRate = audioSampleRate,
          audioBitrate = audioBitrate,
          videoBitrate = videoBitrate,
          resolution = resolution,
          enableGyro = enableGyro,
          videoBitrate1 = videoBitrate1,
          resolution1 = resolution1,
          previewStreamNum = previewStreamNum,
          enableRotate = enableRotate,
          isForLive = isForLive,
          source = source,
          enablePtz = enablePtz,
          client_type = client_type,
          unknownFields = unknownFields
        )
      }

      // No field is marked for redaction, so every setting is kept and only the unknown bytes are
      // dropped.
      override fun redact(value: StartLiveStream): StartLiveStream = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    /**
     * Supports construction such as StartLiveStream.build { enableVideo = true; videoBitrate =
     * 8000000 }, which applies the block to a new Builder and returns the result of its build().
     */
    inline fun build(body: Builder.() -> Unit): StartLiveStream = Builder().apply(body).build()
  }
}
