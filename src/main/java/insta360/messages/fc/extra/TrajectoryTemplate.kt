/*
 * Holds a proto3 message made of four unsigned 64-bit numbers, an optional nested parameter
 * message, a result enum and three strings, along with the enums it uses and the adapters that
 * turn it into wire bytes and back. Instances cannot be changed, so edits go through copy() or
 * through a Builder from newBuilder(), whose build() makes a new instance. Each ADAPTER skips a
 * field that holds its default value when it sizes and writes the message. Decode starts from
 * those same defaults, so an absent field and a default field read back the same. Tags the decoder
 * does not model, and enum numbers it does not recognise, are kept in unknownFields and written
 * out again after the known fields.
 */
package insta360.messages.fc.extra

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
import com.squareup.wire.internal.sanitize
import insta360.messages.fc.extra.TrajectoryTemplate.ExecuteResult.SUCCESS
import insta360.messages.fc.extra.TrajectoryTemplate.HeightMode.HEIGHT_NONE
import okio.ByteString

/**
 * Each constructor property maps to the wire tag in its annotation. The UINT64 fields are held in
 * a signed Long, so a value above Long.MAX_VALUE reads back as negative but still encodes as the
 * same ten-byte varint. OMIT_IDENTITY means a field equal to its default (0, empty string, SUCCESS
 * or null) is left off the wire. unknownFields holds the bytes of tags this class does not model,
 * and it takes part in equals and hashCode.
 */
class TrajectoryTemplate(
  @field:WireField(
    tag = 1,
    adapter = "com.squareup.wire.ProtoAdapter#UINT64",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 0,
  )
  @JvmField
  val timestamp: Long = 0L,
  @field:WireField(
    tag = 2,
    jsonName = "trajectoryStartTime",
    adapter = "com.squareup.wire.ProtoAdapter#UINT64",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 1,
  )
  @JvmField
  val trajectory_start_time: Long = 0L,
  @field:WireField(
    tag = 3,
    jsonName = "trajectoryId",
    adapter = "com.squareup.wire.ProtoAdapter#UINT64",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 2,
  )
  @JvmField
  val trajectory_id: Long = 0L,
  @field:WireField(
    tag = 4,
    jsonName = "trajectorySegmentCount",
    adapter = "com.squareup.wire.ProtoAdapter#UINT64",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 3,
  )
  @JvmField
  val trajectory_segment_count: Long = 0L,
  @field:WireField(
    tag = 5,
    jsonName = "trajectoryParam",
    adapter = "insta360.messages.fc.extra.TrajectoryTemplate\$TrajectoryParam#ADAPTER",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 4,
  )
  @JvmField
  val trajectory_param: TrajectoryParam? = null,
  @field:WireField(
    tag = 6,
    jsonName = "executeResult",
    adapter = "insta360.messages.fc.extra.TrajectoryTemplate\$ExecuteResult#ADAPTER",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 5,
  )
  @JvmField
  val execute_result: ExecuteResult = SUCCESS,
  @field:WireField(
    tag = 7,
    jsonName = "trajectoryName",
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 6,
  )
  @JvmField
  val trajectory_name: String = "",
  @field:WireField(
    tag = 8,
    jsonName = "trajectoryDescription",
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 7,
  )
  @JvmField
  val trajectory_description: String = "",
  @field:WireField(
    tag = 9,
    jsonName = "editDescription",
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 8,
  )
  @JvmField
  val edit_description: String = "",
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<TrajectoryTemplate, TrajectoryTemplate.Builder>(ADAPTER, unknownFields) {
  // Copies every field, unknownFields included, into a fresh Builder. So newBuilder().build()
  // gives an equal message, and edits on the builder never reach this instance.
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.timestamp = timestamp
    builder.trajectory_start_time = trajectory_start_time
    builder.trajectory_id = trajectory_id
    builder.trajectory_segment_count = trajectory_segment_count
    builder.trajectory_param = trajectory_param
    builder.execute_result = execute_result
    builder.trajectory_name = trajectory_name
    builder.trajectory_description = trajectory_description
    builder.edit_description = edit_description
    builder.addUnknownFields(unknownFields)
    return builder
  }

  // unknownFields are compared first. Two messages with the same known fields but different kept
  // unknown bytes are therefore not equal. trajectory_param is compared through its own equals,
  // and two nulls count as equal.
  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is TrajectoryTemplate) return false
    if (unknownFields != other.unknownFields) return false
    if (timestamp != other.timestamp) return false
    if (trajectory_start_time != other.trajectory_start_time) return false
    if (trajectory_id != other.trajectory_id) return false
    if (trajectory_segment_count != other.trajectory_segment_count) return false
    if (trajectory_param != other.trajectory_param) return false
    if (execute_result != other.execute_result) return false
    if (trajectory_name != other.trajectory_name) return false
    if (trajectory_description != other.trajectory_description) return false
    if (edit_description != other.edit_description) return false
    return true
  }

  override fun hashCode(): Int {
    // The cache lives in the inherited hashCode field, where 0 means not yet computed. A message
    // whose hash really comes out as 0 is recomputed on every call.
    var result = hashCode
    if (result != 0) return result
    // Folds the fields in declaration order with multiplier 37, and a null trajectory_param adds
    // 0. Any field added to equals must also be folded in here, or equal messages could hash
    // differently.
    result = unknownFields.hashCode()
    result = result * 37 + timestamp.hashCode()
    result = result * 37 + trajectory_start_time.hashCode()
    result = result * 37 + trajectory_id.hashCode()
    result = result * 37 + trajectory_segment_count.hashCode()
    result = result * 37 + (trajectory_param?.hashCode() ?: 0)
    result = result * 37 + execute_result.hashCode()
    result = result * 37 + trajectory_name.hashCode()
    result = result * 37 + trajectory_description.hashCode()
    result = result * 37 + edit_description.hashCode()
    hashCode = result
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    result += """timestamp=$timestamp"""
    result += """trajectory_start_time=$trajectory_start_time"""
    result += """trajectory_id=$trajectory_id"""
    result += """trajectory_segment_count=$trajectory_segment_count"""
    // trajectory_param is listed only when present, so null and an all-default TrajectoryParam
    // print differently. The three strings pass through sanitize, while numbers and enums are
    // printed as they are.
    if (trajectory_param != null) result += """trajectory_param=$trajectory_param"""
    result += """execute_result=$execute_result"""
    result += """trajectory_name=${sanitize(trajectory_name)}"""
    result += """trajectory_description=${sanitize(trajectory_description)}"""
    result += """edit_description=${sanitize(edit_description)}"""
    return result.joinToString(prefix = "TrajectoryTemplate{", separator = ", ", postfix = "}")
  }

  // Every argument defaults to this instance's value, so copy(trajectory_id = 5) changes one field
  // and keeps the rest, unknownFields included. The result is a new instance and this one stays
  // unchanged.
  fun copy(
    timestamp: Long = this.timestamp,
    trajectory_start_time: Long = this.trajectory_start_time,
    trajectory_id: Long = this.trajectory_id,
    trajectory_segment_count: Long = this.trajectory_segment_count,
    trajectory_param: TrajectoryParam? = this.trajectory_param,
    execute_result: ExecuteResult = this.execute_result,
    trajectory_name: String = this.trajectory_name,
    trajectory_description: String = this.trajectory_description,
    edit_description: String = this.edit_description,
    unknownFields: ByteString = this.unknownFields,
  ): TrajectoryTemplate =
      TrajectoryTemplate(timestamp, trajectory_start_time, trajectory_id, trajectory_segment_count,
      trajectory_param, execute_result, trajectory_name, trajectory_description, edit_description,
      unknownFields)

  // A mutable holder for each field, with the same defaults as the constructor and no checks on
  // the values. The setter methods return this so calls can be chained, and the public fields can
  // also be assigned directly.
  class Builder : Message.Builder<TrajectoryTemplate, Builder>() {
    @JvmField
    var timestamp: Long = 0L

    @JvmField
    var trajectory_start_time: Long = 0L

    @JvmField
    var trajectory_id: Long = 0L

    @JvmField
    var trajectory_segment_count: Long = 0L

    // If this is left null, the built message leaves out tag 5 entirely. If it is set to any
    // TrajectoryParam, even an all-default one, tag 5 is written.
    @JvmField
    var trajectory_param: TrajectoryParam? = null

    @JvmField
    var execute_result: ExecuteResult = SUCCESS

    @JvmField
    var trajectory_name: String = ""

    @JvmField
    var trajectory_description: String = ""

    @JvmField
    var edit_description: String = ""

    fun timestamp(timestamp: Long): Builder {
      this.timestamp = timestamp
      return this
    }

    fun trajectory_start_time(trajectory_start_time: Long): Builder {
      this.trajectory_start_time = trajectory_start_time
      return this
    }

    fun trajectory_id(trajectory_id: Long): Builder {
      this.trajectory_id = trajectory_id
      return this
    }

    fun trajectory_segment_count(trajectory_segment_count: Long): Builder {
      this.trajectory_segment_count = trajectory_segment_count
      return this
    }

    fun trajectory_param(trajectory_param: TrajectoryParam?): Builder {
      this.trajectory_param = trajectory_param
      return this
    }

    fun execute_result(execute_result: ExecuteResult): Builder {
      this.execute_result = execute_result
      return this
    }

    fun trajectory_name(trajectory_name: String): Builder {
      this.trajectory_name = trajectory_name
      return this
    }

    fun trajectory_description(trajectory_description: String): Builder {
      this.trajectory_description = trajectory_description
      return this
    }

    fun edit_description(edit_description: String): Builder {
      this.edit_description = edit_description
      return this
    }

    // Passes the current field values and the unknown fields gathered through addUnknownFields
    // into a new message. The builder can still be edited afterwards, and those edits do not
    // affect messages already built.
    override fun build(): TrajectoryTemplate = TrajectoryTemplate(
      timestamp,
      trajectory_start_time,
      trajectory_id,
      trajectory_segment_count,
      trajectory_param,
      execute_result,
      trajectory_name,
      trajectory_description,
      edit_description,
      buildUnknownFields())
  }

  // Wire numbers 0 to 4 for the nested message's height_mode. HEIGHT_NONE at 0 is the identity
  // value, so the adapters never write it.
  enum class HeightMode(
    override val value: Int,
  ) : WireEnum {
    HEIGHT_NONE(0),
    HEIGHT_LEVEL(1),
    HEIGHT_LOW(2),
    HEIGHT_HIGH(3),
    HEIGHT_ASCENDING(4),
    ;

    companion object {
      @JvmField
      val ADAPTER: ProtoAdapter<HeightMode> = object : EnumAdapter<HeightMode>(
          HeightMode::class,
          PROTO_3,
          HEIGHT_NONE
      ) {
        // Lets EnumAdapter map a decoded varint to a constant. A null result makes the adapter
        // throw EnumConstantNotFoundException, which both message decoders below catch.
        override fun fromValue(value: Int): HeightMode? = HeightMode.fromValue(value)
      }

      /**
       * Returns null for any number outside 0..4 instead of throwing; for example, fromValue(7) is
       * null.
       */
      @JvmStatic
      fun fromValue(value: Int): HeightMode? = when (value) {
        0 -> HEIGHT_NONE
        1 -> HEIGHT_LEVEL
        2 -> HEIGHT_LOW
        3 -> HEIGHT_HIGH
        4 -> HEIGHT_ASCENDING
        else -> null
      }
    }
  }

  // Wire numbers 0 to 3, with NONE at 0 as the identity value that this enum's adapter treats as
  // the default.
  enum class TrajectoryType(
    override val value: Int,
  ) : WireEnum {
    NONE(0),
    BASIC_TEMPLATE(1),
    COMBINE_TEMPLATE(2),
    CREATIVE_TEMPLATE(3),
    ;

    companion object {
      @JvmField
      val ADAPTER: ProtoAdapter<TrajectoryType> = object : EnumAdapter<TrajectoryType>(
          TrajectoryType::class,
          PROTO_3,
          NONE
      ) {
        override fun fromValue(value: Int): TrajectoryType? = TrajectoryType.fromValue(value)
      }

      @JvmStatic
      fun fromValue(value: Int): TrajectoryType? = when (value) {
        0 -> NONE
        1 -> BASIC_TEMPLATE
        2 -> COMBINE_TEMPLATE
        3 -> CREATIVE_TEMPLATE
        else -> null
      }
    }
  }

  // Result code carried in tag 6. SUCCESS is 0, so a successful result costs no bytes on the wire,
  // and a message without tag 6 decodes as SUCCESS.
  enum class ExecuteResult(
    override val value: Int,
  ) : WireEnum {
    SUCCESS(0),
    FAIL_UNKNOWN(1),
    FAIL_USER_STOPPED(2),
    FAIL_OBSTACLE(3),
    ;

    companion object {
      @JvmField
      val ADAPTER: ProtoAdapter<ExecuteResult> = object : EnumAdapter<ExecuteResult>(
          ExecuteResult::class,
          PROTO_3,
          SUCCESS
      ) {
        override fun fromValue(value: Int): ExecuteResult? = ExecuteResult.fromValue(value)
      }

      @JvmStatic
      fun fromValue(value: Int): ExecuteResult? = when (value) {
        0 -> SUCCESS
        1 -> FAIL_UNKNOWN
        2 -> FAIL_USER_STOPPED
        3 -> FAIL_OBSTACLE
        else -> null
      }
    }
  }

  // A nested proto3 message carried in tag 5 of the outer message, holding an enum, a float and a
  // bool. Each is left off the wire when it holds its default. It has the same builder, copy,
  // equality, hash cache and adapter structure as the outer class.
  class TrajectoryParam(
    @field:WireField(
      tag = 1,
      jsonName = "heightMode",
      adapter = "insta360.messages.fc.extra.TrajectoryTemplate\$HeightMode#ADAPTER",
      label = WireField.Label.OMIT_IDENTITY,
      schemaIndex = 0,
    )
    @JvmField
    val height_mode: HeightMode = HEIGHT_NONE,
    @field:WireField(
      tag = 2,
      adapter = "com.squareup.wire.ProtoAdapter#FLOAT",
      label = WireField.Label.OMIT_IDENTITY,
      schemaIndex = 1,
    )
    @JvmField
    val distance: Float = 0.0f,
    @field:WireField(
      tag = 3,
      jsonName = "isRotate",
      adapter = "com.squareup.wire.ProtoAdapter#BOOL",
      label = WireField.Label.OMIT_IDENTITY,
      schemaIndex = 2,
    )
    @JvmField
    val is_rotate: Boolean = false,
    unknownFields: ByteString = ByteString.EMPTY,
  ) : Message<TrajectoryParam, TrajectoryParam.Builder>(ADAPTER, unknownFields) {
    /**
     * Carries the unknown fields over as well, so a builder round trip keeps bytes this class does
     * not model.
     */
    override fun newBuilder(): Builder {
      val builder = Builder()
      builder.height_mode = height_mode
      builder.distance = distance
      builder.is_rotate = is_rotate
      builder.addUnknownFields(unknownFields)
      return builder
    }

    override fun equals(other: Any?): Boolean {
      if (other === this) return true
      if (other !is TrajectoryParam) return false
      if (unknownFields != other.unknownFields) return false
      if (height_mode != other.height_mode) return false
      if (distance != other.distance) return false
      if (is_rotate != other.is_rotate) return false
      return true
    }

    /**
     * Same cache as the outer class: 0 means not yet computed, and the three fields are folded
     * with multiplier 37 after unknownFields.
     */
    override fun hashCode(): Int {
      var result = hashCode
      if (result != 0) return result
      result = unknownFields.hashCode()
      result = result * 37 + height_mode.hashCode()
      result = result * 37 + distance.hashCode()
      result = result * 37 + is_rotate.hashCode()
      hashCode = result
      return result
    }

    /**
     * Unlike the outer toString, all three fields are always listed, defaults included.
     */
    override fun toString(): String {
      val result = mutableListOf<String>()
      result += """height_mode=$height_mode"""
      result += """distance=$distance"""
      result += """is_rotate=$is_rotate"""
      return result.joinToString(prefix = "TrajectoryParam{", separator = ", ", postfix = "}")
    }

    /**
     * Any argument left out keeps this instance's value, unknownFields included.
     */
    fun copy(
      height_mode: HeightMode = this.height_mode,
      distance: Float = this.distance,
      is_rotate: Boolean = this.is_rotate,
      unknownFields: ByteString = this.unknownFields,
    ): TrajectoryParam = TrajectoryParam(height_mode, distance, is_rotate, unknownFields)

    class Builder : Message.Builder<TrajectoryParam, Builder>() {
      @JvmField
      var height_mode: HeightMode = HEIGHT_NONE

      @JvmField
      var distance: Float = 0.0f

      @JvmField
      var is_rotate: Boolean = false

      fun height_mode(height_mode: HeightMode): Builder {
        this.height_mode = height_mode
        return this
      }

      fun distance(distance: Float): Builder {
        this.distance = distance
        return this
      }

      fun is_rotate(is_rotate: Boolean): Builder {
        this.is_rotate = is_rotate
        return this
      }

      // Builds a new instance from the current values and the unknown fields gathered so far, so
      // later edits to the builder do not change it.
      override fun build(): TrajectoryParam = TrajectoryParam(height_mode, distance, is_rotate,
          buildUnknownFields())
    }

    companion object {
      /**
       * Reads and writes TrajectoryParam as a length-delimited message. The outer adapter calls it
       * for tag 5 and uses its encodedSize as the length prefix there.
       */
      @JvmField
      val ADAPTER: ProtoAdapter<TrajectoryParam> = object : ProtoAdapter<TrajectoryParam>(
          FieldEncoding.LENGTH_DELIMITED, 
          TrajectoryParam::class, 
          "type.googleapis.com/insta360.messages.fc.extra.TrajectoryTemplate.TrajectoryParam", 
          PROTO_3, 
          null, 
          "flight_extra.proto"
        ) {
        // equals() rather than != so that -0.0f still counts as a set value
        override fun encodedSize(value: TrajectoryParam): Int {
          // Must count exactly the fields that encode writes, because the outer adapter writes
          // this number as tag 5's length before the body. Example: HEIGHT_LOW, distance 1.5f and
          // is_rotate true gives 2 + 5 + 2 = 9 bytes: a key and varint 2, a key and four fixed
          // bytes, then a key and one byte.
          var size = value.unknownFields.size
          if (value.height_mode != HeightMode.HEIGHT_NONE) size +=
              HeightMode.ADAPTER.encodedSizeWithTag(1, value.height_mode)
          // A NaN distance is also unequal to 0.0f under equals(), so it is counted and written
          // too.
          if (!value.distance.equals(0.0f)) size += ProtoAdapter.FLOAT.encodedSizeWithTag(2,
              value.distance)
          if (value.is_rotate) size += ProtoAdapter.BOOL.encodedSizeWithTag(3, value.is_rotate)
          return size
        }

        // Writes the tags in ascending order, then appends the kept unknown bytes exactly as they
        // were read.
        override fun encode(writer: ProtoWriter, value: TrajectoryParam) {
          if (value.height_mode != HeightMode.HEIGHT_NONE) HeightMode.ADAPTER.encodeWithTag(writer,
              1, value.height_mode)
          if (!value.distance.equals(0.0f)) ProtoAdapter.FLOAT.encodeWithTag(writer, 2, value.distance)
          if (value.is_rotate) ProtoAdapter.BOOL.encodeWithTag(writer, 3, value.is_rotate)
          writer.writeBytes(value.unknownFields)
        }

        // ReverseProtoWriter builds its output from the end backwards, so these steps run in the
        // opposite order to the forward encode. The finished bytes come out in the same order:
        // tags 1, 2, 3, then the unknown fields.
        override fun encode(writer: ReverseProtoWriter, value: TrajectoryParam) {
          writer.writeBytes(value.unknownFields)
          if (value.is_rotate) ProtoAdapter.BOOL.encodeWithTag(writer, 3, value.is_rotate)
          if (!value.distance.equals(0.0f)) ProtoAdapter.FLOAT.encodeWithTag(writer, 2, value.distance)
          if (value.height_mode != HeightMode.HEIGHT_NONE) HeightMode.ADAPTER.encodeWithTag(writer,
              1, value.height_mode)
        }

        // Starts from the proto3 defaults so that absent tags keep them. A tag that appears twice
        // overwrites the earlier value.
        override fun decode(reader: ProtoReader): TrajectoryParam {
          var height_mode: HeightMode = HeightMode.HEIGHT_NONE
          var distance: Float = 0.0f
          var is_rotate: Boolean = false
          // forEachTag reads field keys until the message ends. It returns the collected bytes of
          // every field handed to readUnknownField or addUnknownField.
          val unknownFields = reader.forEachTag { tag ->
            when (tag) {
              // An unrecognised height number such as 9 leaves height_mode at HEIGHT_NONE and is
              // stored as an unknown varint on tag 1, so encoding again still sends 9 after the
              // known fields.
              1 -> try {
                height_mode = HeightMode.ADAPTER.decode(reader)
              } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
                reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
              }
              2 -> distance = ProtoAdapter.FLOAT.decode(reader)
              3 -> is_rotate = ProtoAdapter.BOOL.decode(reader)
              else -> reader.readUnknownField(tag)
            }
          }
          return TrajectoryParam(
            height_mode = height_mode,
            distance = distance,
            is_rotate = is_rotate,
            unknownFields = unknownFields
          )
        }

        // No field is marked for redaction, so redact only drops unknownFields and keeps every
        // known value.
        override fun redact(value: TrajectoryParam): TrajectoryParam = value.copy(
          unknownFields = ByteString.EMPTY
        )
      }

      /**
       * Runs the block on a fresh Builder and then builds it; for example, build { distance = 2f }
       * gives distance 2f with the other fields at their defaults.
       */
      inline fun build(block: Builder.() -> Unit): TrajectoryParam = Builder().apply(block).build()

      private const val serialVersionUID: Long = 0L
    }
  }

  companion object {
    /**
     * The only codec for this message. Sizing, both write paths and decoding all test the same
     * default condition for each field. If one condition changes, the same change is needed in all
     * four places, or the sizes and bytes drift apart.
     */
    @JvmField
    val ADAPTER: ProtoAdapter<TrajectoryTemplate> = object : ProtoAdapter<TrajectoryTemplate>(
        FieldEncoding.LENGTH_DELIMITED, 
        TrajectoryTemplate::class, 
        "type.googleapis.com/insta360.messages.fc.extra.TrajectoryTemplate", 
        PROTO_3, 
        null, 
        "flight_extra.proto"
      ) {
      // Example: timestamp 300 and trajectory_name "abc", with every other field at its default.
      // Tag 1 costs a key byte plus two varint bytes (3), and tag 7 costs a key, a length byte and
      // three UTF-8 bytes (5). That makes 8 in total, plus any unknown bytes.
      override fun encodedSize(value: TrajectoryTemplate): Int {
        var size = value.unknownFields.size
        if (value.timestamp != 0L) size += ProtoAdapter.UINT64.encodedSizeWithTag(1,
            value.timestamp)
        if (value.trajectory_start_time != 0L) size += ProtoAdapter.UINT64.encodedSizeWithTag(2,
            value.trajectory_start_time)
        if (value.trajectory_id != 0L) size += ProtoAdapter.UINT64.encodedSizeWithTag(3,
            value.trajectory_id)
        if (value.trajectory_segment_count != 0L) size +=
            ProtoAdapter.UINT64.encodedSizeWithTag(4, value.trajectory_segment_count)
        // A present but all-default trajectory_param still costs 2 bytes, a key and a zero length,
        // so its presence survives a round trip.
        if (value.trajectory_param != null) size +=
            TrajectoryParam.ADAPTER.encodedSizeWithTag(5, value.trajectory_param)
        if (value.execute_result != ExecuteResult.SUCCESS) size +=
            ExecuteResult.ADAPTER.encodedSizeWithTag(6, value.execute_result)
        if (value.trajectory_name != "") size += ProtoAdapter.STRING.encodedSizeWithTag(7,
            value.trajectory_name)
        if (value.trajectory_description != "") size +=
            ProtoAdapter.STRING.encodedSizeWithTag(8, value.trajectory_description)
        if (value.edit_description != "") size += ProtoAdapter.STRING.encodedSizeWithTag(9,
            value.edit_description)
        return size
      }

      // Writes the known fields in ascending tag order, then all unknown bytes at the end. Unknown
      // tags that arrived between known ones therefore come out in a different position after a
      // round trip.
      override fun encode(writer: ProtoWriter, value: TrajectoryTemplate) {
        if (value.timestamp != 0L) ProtoAdapter.UINT64.encodeWithTag(writer, 1, value.timestamp)
        if (value.trajectory_start_time != 0L) ProtoAdapter.UINT64.encodeWithTag(writer, 2,
            value.trajectory_start_time)
        if (value.trajectory_id != 0L) ProtoAdapter.UINT64.encodeWithTag(writer, 3,
            value.trajectory_id)
        if (value.trajectory_segment_count != 0L) ProtoAdapter.UINT64.encodeWithTag(writer, 4,
            value.trajectory_segment_count)
        if (value.trajectory_param != null) TrajectoryParam.ADAPTER.encodeWithTag(writer, 5,
            value.trajectory_param)
        if (value.execute_result != ExecuteResult.SUCCESS) ExecuteResult.ADAPTER.encodeWithTag(writer,
            6, value.execute_result)
        if (value.trajectory_name != "") ProtoAdapter.STRING.encodeWithTag(writer, 7,
            value.trajectory_name)
        if (value.trajectory_description != "") ProtoAdapter.STRING.encodeWithTag(writer, 8,
            value.trajectory_description)
        if (value.edit_description != "") ProtoAdapter.STRING.encodeWithTag(writer, 9,
            value.edit_description)
        writer.writeBytes(value.unknownFields)
      }

      // Mirrors the forward encode step by step in reverse, so both writers give identical bytes.
      // Reordering one without the other would make the two paths disagree.
      override fun encode(writer: ReverseProtoWriter, value: TrajectoryTemplate) {
        writer.writeBytes(value.unknownFields)
        if (value.edit_description != "") ProtoAdapter.STRING.encodeWithTag(writer, 9,
            value.edit_description)
        if (value.trajectory_description != "") ProtoAdapter.STRING.encodeWithTag(writer, 8,
            value.trajectory_description)
        if (value.trajectory_name != "") ProtoAdapter.STRING.encodeWithTag(writer, 7,
            value.trajectory_name)
        if (value.execute_result != ExecuteResult.SUCCESS) ExecuteResult.ADAPTER.encodeWithTag(writer,
            6, value.execute_result)
        if (value.trajectory_param != null) TrajectoryParam.ADAPTER.encodeWithTag(writer, 5,
            value.trajectory_param)
        if (value.trajectory_segment_count != 0L) ProtoAdapter.UINT64.encodeWithTag(writer, 4,
            value.trajectory_segment_count)
        if (value.trajectory_id != 0L) ProtoAdapter.UINT64.encodeWithTag(writer, 3,
            value.trajectory_id)
        if (value.trajectory_start_time != 0L) ProtoAdapter.UINT64.encodeWithTag(writer, 2,
            value.trajectory_start_time)
        if (value.timestamp != 0L) ProtoAdapter.UINT64.encodeWithTag(writer, 1, value.timestamp)
      }

      // Each local starts at the same default that the encoders skip, so an absent tag and a
      // default value produce the same field.
      override fun decode(reader: ProtoReader): TrajectoryTemplate {
        var timestamp: Long = 0L
        var trajectory_start_time: Long = 0L
        var trajectory_id: Long = 0L
        var trajectory_segment_count: Long = 0L
        var trajectory_param: TrajectoryParam? = null
        var execute_result: ExecuteResult = ExecuteResult.SUCCESS
        var trajectory_name: String = ""
        var trajectory_description: String = ""
        var edit_description: String = ""
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> timestamp = ProtoAdapter.UINT64.decode(reader)
            2 -> trajectory_start_time = ProtoAdapter.UINT64.decode(reader)
            3 -> trajectory_id = ProtoAdapter.UINT64.decode(reader)
            4 -> trajectory_segment_count = ProtoAdapter.UINT64.decode(reader)
            // A second tag 5 replaces the earlier nested message rather than combining the two.
            5 -> trajectory_param = TrajectoryParam.ADAPTER.decode(reader)
            // An unrecognised number such as 5 leaves execute_result at SUCCESS and keeps 5 as an
            // unknown varint on tag 6. Callers therefore see SUCCESS, while encoding again still
            // sends 5.
            6 -> try {
              execute_result = ExecuteResult.ADAPTER.decode(reader)
            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            7 -> trajectory_name = ProtoAdapter.STRING.decode(reader)
            8 -> trajectory_description = ProtoAdapter.STRING.decode(reader)
            9 -> edit_description = ProtoAdapter.STRING.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return TrajectoryTemplate(
          timestamp = timestamp,
          trajectory_start_time = trajectory_start_time,
          trajectory_id = trajectory_id,
          trajectory_segment_count = trajectory_segment_count,
          trajectory_param = trajectory_param,
          execute_result = execute_result,
          trajectory_name = trajectory_name,
          trajectory_description = trajectory_description,
          edit_description = edit_description,
          unknownFields = unknownFields
        )
      }

      // Redacts the nested message through its own adapter and drops this level's unknownFields.
      // Every known number, enum and string is kept as it is.
      override fun redact(value: TrajectoryTemplate): TrajectoryTemplate = value.copy(
        trajectory_param = value.trajectory_param?.let(TrajectoryParam.ADAPTER::redact),
        unknownFields = ByteString.EMPTY
      )
    }

    /**
     * Applies the block to a fresh Builder and builds it; for example, build { trajectory_id = 7 }
     * leaves every other field at its default.
     */
    inline fun build(block: Builder.() -> Unit): TrajectoryTemplate =
        Builder().apply(block).build()

    private const val serialVersionUID: Long = 0L
  }
}
