/*
 * Holds a proto3 message of one unsigned 64-bit timestamp, eleven float values and one boolean
 * flag, and turns it into protobuf bytes and back using the Wire runtime. The immutable PosVelInfo
 * is built directly, through copy, or through its mutable Builder, and newBuilder and build carry
 * the values and any unknown fields between the two forms. The companion ADAPTER does all the wire
 * work. encodedSize and the two encode methods skip every field that holds its default value, and
 * decode rebuilds an instance while keeping tags it does not know as raw unknown-field bytes.
 */
package insta360.messages.fc.extra

import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.WireField
import com.squareup.wire.FieldEncoding
import com.squareup.wire.ProtoReader
import com.squareup.wire.Syntax
import okio.ByteString

/**
 * Immutable message whose thirteen values all default to 0, 0f or false, which in proto3 is the
 * same as the field being absent. Each WireField annotation binds a property to its tag, its
 * scalar adapter and its JSON name. OMIT_IDENTITY means a field equal to its default is left off
 * the wire. The timestamp is UINT64 on the wire but is held in a signed Long, so values above
 * Long.MAX_VALUE read back as negative numbers.
 */
public class PosVelInfo(
  @field:WireField(
    tag = 1,
    adapter = "com.squareup.wire.ProtoAdapter#UINT64",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 0
  )
  @JvmField
  public val timestamp: Long = 0,
  @field:WireField(
    tag = 2,
    adapter = "com.squareup.wire.ProtoAdapter#FLOAT",
    jsonName = "vbX",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 1
  )
  @JvmField
  public val vb_x: Float = 0f,
  @field:WireField(
    tag = 3,
    adapter = "com.squareup.wire.ProtoAdapter#FLOAT",
    jsonName = "vbY",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 2
  )
  @JvmField
  public val vb_y: Float = 0f,
  @field:WireField(
    tag = 4,
    adapter = "com.squareup.wire.ProtoAdapter#FLOAT",
    jsonName = "vbZ",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 3
  )
  @JvmField
  public val vb_z: Float = 0f,
  @field:WireField(
    tag = 5,
    adapter = "com.squareup.wire.ProtoAdapter#FLOAT",
    jsonName = "quatX",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 4
  )
  @JvmField
  public val quat_x: Float = 0f,
  @field:WireField(
    tag = 6,
    adapter = "com.squareup.wire.ProtoAdapter#FLOAT",
    jsonName = "quatY",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 5
  )
  @JvmField
  public val quat_y: Float = 0f,
  @field:WireField(
    tag = 7,
    adapter = "com.squareup.wire.ProtoAdapter#FLOAT",
    jsonName = "quatZ",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 6
  )
  @JvmField
  public val quat_z: Float = 0f,
  @field:WireField(
    tag = 8,
    adapter = "com.squareup.wire.ProtoAdapter#FLOAT",
    jsonName = "quatW",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 7
  )
  @JvmField
  public val quat_w: Float = 0f,
  @field:WireField(
    tag = 9,
    adapter = "com.squareup.wire.ProtoAdapter#FLOAT",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 8
  )
  @JvmField
  public val height: Float = 0f,
  @field:WireField(
    tag = 10,
    adapter = "com.squareup.wire.ProtoAdapter#BOOL",
    jsonName = "isValid",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 9
  )
  @JvmField
  public val is_valid: Boolean = false,
  @field:WireField(
    tag = 11,
    adapter = "com.squareup.wire.ProtoAdapter#FLOAT",
    jsonName = "nedX",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 10
  )
  @JvmField
  public val ned_x: Float = 0f,
  @field:WireField(
    tag = 12,
    adapter = "com.squareup.wire.ProtoAdapter#FLOAT",
    jsonName = "nedY",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 11
  )
  @JvmField
  public val ned_y: Float = 0f,
  @field:WireField(
    tag = 13,
    adapter = "com.squareup.wire.ProtoAdapter#FLOAT",
    jsonName = "nedZ",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 12
  )
  @JvmField
  public val ned_z: Float = 0f,
  unknownFields: ByteString = ByteString.EMPTY
) : Message<PosVelInfo, PosVelInfo.Builder>(ADAPTER, unknownFields) {
  // Copies every field and the stored unknown-field bytes into a fresh Builder. Calling build on
  // the result without changes gives an instance equal to this one.
  public override fun newBuilder(): Builder {
    val builder = Builder()
    builder.timestamp = timestamp
    builder.vb_x = vb_x
    builder.vb_y = vb_y
    builder.vb_z = vb_z
    builder.quat_x = quat_x
    builder.quat_y = quat_y
    builder.quat_z = quat_z
    builder.quat_w = quat_w
    builder.height = height
    builder.is_valid = is_valid
    builder.ned_x = ned_x
    builder.ned_y = ned_y
    builder.ned_z = ned_z
    // Without this line, a decode, edit and re-encode cycle through the builder would drop tags
    // this class does not know.
    builder.addUnknownFields(unknownFields)
    return builder
  }

  public override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is PosVelInfo) return false
    // Unknown fields are compared first. Two messages with identical known values but different
    // unrecognised bytes are therefore not equal.
    if (unknownFields != other.unknownFields) return false
    if (timestamp != other.timestamp) return false
    if (vb_x != other.vb_x) return false
    if (vb_y != other.vb_y) return false
    if (vb_z != other.vb_z) return false
    if (quat_x != other.quat_x) return false
    if (quat_y != other.quat_y) return false
    if (quat_z != other.quat_z) return false
    if (quat_w != other.quat_w) return false
    if (height != other.height) return false
    if (is_valid != other.is_valid) return false
    if (ned_x != other.ned_x) return false
    if (ned_y != other.ned_y) return false
    if (ned_z != other.ned_z) return false
    return true
  }

  public override fun hashCode(): Int {
    // Reads the hash cached in the Message base class, where 0 means it has not been computed yet.
    // A message whose real hash happens to be 0 is recomputed on each call, but it still returns
    // the same value.
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      // Each step multiplies the running result by 37 and adds the next field's hash, in
      // declaration order. For example, a running result of 2 and a timestamp of 5 give 2 * 37 + 5
      // = 79.
      result = result * 37 + timestamp.hashCode()
      result = result * 37 + vb_x.hashCode()
      result = result * 37 + vb_y.hashCode()
      result = result * 37 + vb_z.hashCode()
      result = result * 37 + quat_x.hashCode()
      result = result * 37 + quat_y.hashCode()
      result = result * 37 + quat_z.hashCode()
      result = result * 37 + quat_w.hashCode()
      result = result * 37 + height.hashCode()
      result = result * 37 + is_valid.hashCode()
      result = result * 37 + ned_x.hashCode()
      result = result * 37 + ned_y.hashCode()
      result = result * 37 + ned_z.hashCode()
      hashCode = result
    }
    return result
  }

  public override fun toString(): String {
    // Lists all thirteen fields, including those at their defaults, and never prints unknown
    // fields. The output looks like "PosVelInfo{timestamp=0, vb_x=0.0, ...}".
    val result = mutableListOf<String>()
    result += "timestamp=$timestamp"
    result += "vb_x=$vb_x"
    result += "vb_y=$vb_y"
    result += "vb_z=$vb_z"
    result += "quat_x=$quat_x"
    result += "quat_y=$quat_y"
    result += "quat_z=$quat_z"
    result += "quat_w=$quat_w"
    result += "height=$height"
    result += "is_valid=$is_valid"
    result += "ned_x=$ned_x"
    result += "ned_y=$ned_y"
    result += "ned_z=$ned_z"
    return result.joinToString(prefix = "PosVelInfo{", separator = ", ", postfix = "}")
  }

  // Each parameter defaults to the current value, so only the named fields change. Unknown fields
  // carry over unless passed explicitly, which is how redact removes them.
  public fun copy(
    timestamp: Long = this.timestamp,
    vb_x: Float = this.vb_x,
    vb_y: Float = this.vb_y,
    vb_z: Float = this.vb_z,
    quat_x: Float = this.quat_x,
    quat_y: Float = this.quat_y,
    quat_z: Float = this.quat_z,
    quat_w: Float = this.quat_w,
    height: Float = this.height,
    is_valid: Boolean = this.is_valid,
    ned_x: Float = this.ned_x,
    ned_y: Float = this.ned_y,
    ned_z: Float = this.ned_z,
    unknownFields: ByteString = this.unknownFields
  ): PosVelInfo = PosVelInfo(timestamp, vb_x, vb_y, vb_z, quat_x, quat_y, quat_z, quat_w, height,
      is_valid, ned_x, ned_y, ned_z, unknownFields)

  // Mutable counterpart used by newBuilder and by Java callers. Its fields start at the same
  // defaults as the message, and it holds no validation, so any combination of values builds.
  public class Builder : Message.Builder<PosVelInfo, Builder>() {
    @JvmField
    public var timestamp: Long = 0

    @JvmField
    public var vb_x: Float = 0f

    @JvmField
    public var vb_y: Float = 0f

    @JvmField
    public var vb_z: Float = 0f

    @JvmField
    public var quat_x: Float = 0f

    @JvmField
    public var quat_y: Float = 0f

    @JvmField
    public var quat_z: Float = 0f

    @JvmField
    public var quat_w: Float = 0f

    @JvmField
    public var height: Float = 0f

    @JvmField
    public var is_valid: Boolean = false

    @JvmField
    public var ned_x: Float = 0f

    @JvmField
    public var ned_y: Float = 0f

    @JvmField
    public var ned_z: Float = 0f

    // Collects unknown fields added through addUnknownFields into the new immutable instance.
    // Later changes to the builder do not affect messages already built.
    public override fun build(): PosVelInfo = PosVelInfo(
      timestamp,
      vb_x,
      vb_y,
      vb_z,
      quat_x,
      quat_y,
      quat_z,
      quat_w,
      height,
      is_valid,
      ned_x,
      ned_y,
      ned_z,
      buildUnknownFields()
    )
  }

  public companion object {
    /**
     * Single shared adapter that is passed to the Message constructor. LENGTH_DELIMITED is how the
     * message is framed when nested in another message. The type URL and "flight_extra.proto"
     * identify the schema, and PROTO_3 selects proto3 default-omission rules.
     */
    @JvmField
    public val ADAPTER: ProtoAdapter<PosVelInfo> = object : ProtoAdapter<PosVelInfo>(
      FieldEncoding.LENGTH_DELIMITED, 
      PosVelInfo::class, 
      "type.googleapis.com/insta360.messages.fc.extra.PosVelInfo", 
      Syntax.PROTO_3, 
      null, 
      "flight_extra.proto"
    ) {
      // Boxed equals, so -0f still counts as a set value.
      public override fun encodedSize(`value`: PosVelInfo): Int {
        // The result must equal exactly the byte count that encode writes, because callers use it
        // as the length prefix. Any condition changed here must change the same way in both encode
        // methods.
        var size = value.unknownFields.size
        // A UINT64 varint takes one byte per 7 bits plus a one-byte key, since every tag here is
        // below 16. So timestamp 300 costs 1 + 2 = 3 bytes, and a negative Long, read as unsigned,
        // costs 1 + 10 = 11.
        if (value.timestamp != 0L) size += ProtoAdapter.UINT64.encodedSizeWithTag(1, value.timestamp)
        // FLOAT is a fixed 32-bit field, so each float that is written costs 5 bytes: a one-byte
        // key and four bytes of data. All eleven floats set to non-zero values therefore add 55
        // bytes.
        if (!value.vb_x.equals(0f)) size += ProtoAdapter.FLOAT.encodedSizeWithTag(2, value.vb_x)
        if (!value.vb_y.equals(0f)) size += ProtoAdapter.FLOAT.encodedSizeWithTag(3, value.vb_y)
        if (!value.vb_z.equals(0f)) size += ProtoAdapter.FLOAT.encodedSizeWithTag(4, value.vb_z)
        if (!value.quat_x.equals(0f)) size += ProtoAdapter.FLOAT.encodedSizeWithTag(5, value.quat_x)
        if (!value.quat_y.equals(0f)) size += ProtoAdapter.FLOAT.encodedSizeWithTag(6, value.quat_y)
        if (!value.quat_z.equals(0f)) size += ProtoAdapter.FLOAT.encodedSizeWithTag(7, value.quat_z)
        if (!value.quat_w.equals(0f)) size += ProtoAdapter.FLOAT.encodedSizeWithTag(8, value.quat_w)
        if (!value.height.equals(0f)) size += ProtoAdapter.FLOAT.encodedSizeWithTag(9, value.height)
        // Only true is written, as a key byte and a value byte, for 2 bytes. false is the default
        // and costs nothing.
        if (value.is_valid) size += ProtoAdapter.BOOL.encodedSizeWithTag(10, value.is_valid)
        if (!value.ned_x.equals(0f)) size += ProtoAdapter.FLOAT.encodedSizeWithTag(11, value.ned_x)
        if (!value.ned_y.equals(0f)) size += ProtoAdapter.FLOAT.encodedSizeWithTag(12, value.ned_y)
        if (!value.ned_z.equals(0f)) size += ProtoAdapter.FLOAT.encodedSizeWithTag(13, value.ned_z)
        return size
      }

      // The reverse writer takes unknown fields first and then the tags from last to first.
      public override fun encode(writer: ReverseProtoWriter, `value`: PosVelInfo) {
        writer.writeBytes(value.unknownFields)
        // Uses the same omission conditions as encodedSize, so the bytes written match the size
        // computed there.
        if (!value.ned_z.equals(0f)) ProtoAdapter.FLOAT.encodeWithTag(writer, 13, value.ned_z)
        if (!value.ned_y.equals(0f)) ProtoAdapter.FLOAT.encodeWithTag(writer, 12, value.ned_y)
        if (!value.ned_x.equals(0f)) ProtoAdapter.FLOAT.encodeWithTag(writer, 11, value.ned_x)
        if (value.is_valid) ProtoAdapter.BOOL.encodeWithTag(writer, 10, value.is_valid)
        if (!value.height.equals(0f)) ProtoAdapter.FLOAT.encodeWithTag(writer, 9, value.height)
        if (!value.quat_w.equals(0f)) ProtoAdapter.FLOAT.encodeWithTag(writer, 8, value.quat_w)
        if (!value.quat_z.equals(0f)) ProtoAdapter.FLOAT.encodeWithTag(writer, 7, value.quat_z)
        if (!value.quat_y.equals(0f)) ProtoAdapter.FLOAT.encodeWithTag(writer, 6, value.quat_y)
        if (!value.quat_x.equals(0f)) ProtoAdapter.FLOAT.encodeWithTag(writer, 5, value.quat_x)
        if (!value.vb_z.equals(0f)) ProtoAdapter.FLOAT.encodeWithTag(writer, 4, value.vb_z)
        if (!value.vb_y.equals(0f)) ProtoAdapter.FLOAT.encodeWithTag(writer, 3, value.vb_y)
        if (!value.vb_x.equals(0f)) ProtoAdapter.FLOAT.encodeWithTag(writer, 2, value.vb_x)
        if (value.timestamp != 0L) ProtoAdapter.UINT64.encodeWithTag(writer, 1, value.timestamp)
      }

      public override fun encode(writer: ProtoWriter, `value`: PosVelInfo) {
        // Forward writer, which emits tags in ascending order 1 to 13. The order matches the
        // reverse writer's final output, so both paths produce the same bytes.
        if (value.timestamp != 0L) ProtoAdapter.UINT64.encodeWithTag(writer, 1, value.timestamp)
        if (!value.vb_x.equals(0f)) ProtoAdapter.FLOAT.encodeWithTag(writer, 2, value.vb_x)
        if (!value.vb_y.equals(0f)) ProtoAdapter.FLOAT.encodeWithTag(writer, 3, value.vb_y)
        if (!value.vb_z.equals(0f)) ProtoAdapter.FLOAT.encodeWithTag(writer, 4, value.vb_z)
        if (!value.quat_x.equals(0f)) ProtoAdapter.FLOAT.encodeWithTag(writer, 5, value.quat_x)
        if (!value.quat_y.equals(0f)) ProtoAdapter.FLOAT.encodeWithTag(writer, 6, value.quat_y)
        if (!value.quat_z.equals(0f)) ProtoAdapter.FLOAT.encodeWithTag(writer, 7, value.quat_z)
        if (!value.quat_w.equals(0f)) ProtoAdapter.FLOAT.encodeWithTag(writer, 8, value.quat_w)
        if (!value.height.equals(0f)) ProtoAdapter.FLOAT.encodeWithTag(writer, 9, value.height)
        if (value.is_valid) ProtoAdapter.BOOL.encodeWithTag(writer, 10, value.is_valid)
        if (!value.ned_x.equals(0f)) ProtoAdapter.FLOAT.encodeWithTag(writer, 11, value.ned_x)
        if (!value.ned_y.equals(0f)) ProtoAdapter.FLOAT.encodeWithTag(writer, 12, value.ned_y)
        if (!value.ned_z.equals(0f)) ProtoAdapter.FLOAT.encodeWithTag(writer, 13, value.ned_z)
        // Unknown fields go last in forward order, mirroring how the reverse writer wrote them
        // first.
        writer.writeBytes(value.unknownFields)
      }

      public override fun decode(reader: ProtoReader): PosVelInfo {
        // Locals start at the proto3 defaults, so a tag missing from the input leaves its field at
        // 0, 0f or false. An empty input yields an all-default message.
        var timestamp: Long = 0
        var vb_x: Float = 0f
        var vb_y: Float = 0f
        var vb_z: Float = 0f
        var quat_x: Float = 0f
        var quat_y: Float = 0f
        var quat_z: Float = 0f
        var quat_w: Float = 0f
        var height: Float = 0f
        var is_valid: Boolean = false
        var ned_x: Float = 0f
        var ned_y: Float = 0f
        var ned_z: Float = 0f
        // The token from beginMessage must be handed back to endMessageAndGetUnknownFields after
        // the loop. It marks where this message ends in a nested stream.
        val token = reader.beginMessage()
        while (true) {
          val tag = reader.nextTag()
          // nextTag returns -1 at the end of this message's bytes, which is the only exit from the
          // loop.
          if (tag == -1) break
          when (tag) {
            // If a tag appears more than once, each later value overwrites the earlier one, so the
            // last occurrence wins.
            1 -> timestamp = ProtoAdapter.UINT64.decode(reader)
            2 -> vb_x = ProtoAdapter.FLOAT.decode(reader)
            3 -> vb_y = ProtoAdapter.FLOAT.decode(reader)
            4 -> vb_z = ProtoAdapter.FLOAT.decode(reader)
            5 -> quat_x = ProtoAdapter.FLOAT.decode(reader)
            6 -> quat_y = ProtoAdapter.FLOAT.decode(reader)
            7 -> quat_z = ProtoAdapter.FLOAT.decode(reader)
            8 -> quat_w = ProtoAdapter.FLOAT.decode(reader)
            9 -> height = ProtoAdapter.FLOAT.decode(reader)
            10 -> is_valid = ProtoAdapter.BOOL.decode(reader)
            11 -> ned_x = ProtoAdapter.FLOAT.decode(reader)
            12 -> ned_y = ProtoAdapter.FLOAT.decode(reader)
            13 -> ned_z = ProtoAdapter.FLOAT.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        // Returns the raw bytes of every tag that went through readUnknownField, so encoding the
        // decoded message again keeps them.
        val unknownFields = reader.endMessageAndGetUnknownFields(token)
        return PosVelInfo(
          timestamp = timestamp,
          vb_x = vb_x,
          vb_y = vb_y,
          vb_z = vb_z,
          quat_x = quat_x,
          quat_y = quat_y,
          quat_z = quat_z,
          quat_w = quat_w,
          height = height,
          is_valid = is_valid,
          ned_x = ned_x,
          ned_y = ned_y,
          ned_z = ned_z,
          unknownFields = unknownFields
        )
      }

      // No field here is marked as redacted, so every known value is kept and only the
      // unknown-field bytes are cleared.
      public override fun redact(`value`: PosVelInfo): PosVelInfo = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    /**
     * Fixed version id for Java serialization of the message object.
     */
    private const val serialVersionUID: Long = 0L
  }
}
