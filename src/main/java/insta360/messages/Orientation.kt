/*
 * Defines a proto3 message holding four signed 32-bit integers x, y, z and w, and the Wire adapter
 * that turns it into bytes and back. Instances come from the constructor, copy or Builder.
 * ADAPTER's encode methods skip each zero field and append any unknown fields kept from an earlier
 * decode. decode restores absent fields as zero, and encodedSize has to agree with what encode
 * writes.
 */
package insta360.messages

import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.WireField
import com.squareup.wire.FieldEncoding
import com.squareup.wire.ProtoReader
import com.squareup.wire.Syntax
import okio.ByteString

class Orientation(
  @field:WireField(
    tag = 1,
    schemaIndex = 0,
    adapter = "com.squareup.wire.ProtoAdapter#INT32",
    label = WireField.Label.OMIT_IDENTITY
  )
  @JvmField
  var x: Int = 0,
  @field:WireField(
    tag = 2,
    schemaIndex = 1,
    adapter = "com.squareup.wire.ProtoAdapter#INT32",
    label = WireField.Label.OMIT_IDENTITY
  )
  @JvmField
  var y: Int = 0,
  @field:WireField(
    tag = 3,
    schemaIndex = 2,
    adapter = "com.squareup.wire.ProtoAdapter#INT32",
    label = WireField.Label.OMIT_IDENTITY
  )
  @JvmField
  var z: Int = 0,
  @field:WireField(
    tag = 4,
    schemaIndex = 3,
    adapter = "com.squareup.wire.ProtoAdapter#INT32",
    label = WireField.Label.OMIT_IDENTITY
  )
  @JvmField
  var w: Int = 0,
  unknownFields: ByteString = ByteString.EMPTY
) : Message<Orientation, Orientation.Builder>(ADAPTER, unknownFields) {
  /**
   * Two messages are equal only if all four ints and the unknown-field bytes match.
   */
  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is Orientation) return false
    if (unknownFields != other.unknownFields) return false
    if (x != other.x) return false
    if (y != other.y) return false
    if (z != other.z) return false
    if (w != other.w) return false
    return true
  }

  /**
   * The fields are mutable, so the hash is recomputed on every call.
   */
  override fun hashCode(): Int {
    // Worked example: if unknownFields hashes to h and x=1, y=2, z=0, w=0, the result is
    // (((h*37+1)*37+2)*37)*37, since an Int hashes to itself.
    var result = 0
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + x.hashCode()
      result = result * 37 + y.hashCode()
      result = result * 37 + z.hashCode()
      result = result * 37 + w.hashCode()
      // The value is also stored in the inherited hashCode field.
      hashCode = result
    }
    return result
  }

  /**
   * The Builder receives the same four values and the unknown fields, so build() without changes
   * gives an equal message.
   */
  override fun newBuilder() = Builder().also {
    it.x = x
    it.y = y
    it.z = z
    it.w = w
    it.addUnknownFields(unknownFields)
  }

  /**
   * Prints all four values including zeros, for example Orientation{x=1, y=0, z=0, w=-1}; unknown
   * fields are left out.
   */
  override fun toString(): String {
    val result = mutableListOf<String>()
    result.add("x=$x")
    result.add("y=$y")
    result.add("z=$z")
    result.add("w=$w")
    return result.joinToString(prefix = "Orientation{", separator = ", ", postfix = "}")
  }

  fun copy(
    x: Int = this.x,
    y: Int = this.y,
    z: Int = this.z,
    w: Int = this.w,
    unknownFields: ByteString = this.unknownFields
  ): Orientation = Orientation(x, y, z, w, unknownFields)

  class Builder : Message.Builder<Orientation, Builder>() {
    @JvmField
    var x: Int = 0

    @JvmField
    var y: Int = 0

    @JvmField
    var z: Int = 0

    @JvmField
    var w: Int = 0

    override fun build() = Orientation(
      x = x,
      y = y,
      z = z,
      w = w,
      unknownFields = buildUnknownFields()
    )
  }

  companion object {
    /**
     * Adapter passed to Message's constructor, with media.proto as its source file and no identity
     * value.
     */
    @JvmField
    val ADAPTER: ProtoAdapter<Orientation> = object : ProtoAdapter<Orientation>(
      FieldEncoding.LENGTH_DELIMITED, 
      Orientation::class, 
      "type.googleapis.com/insta360.messages.Orientation",
      Syntax.PROTO_3,
      null,
      "media.proto"
    ) {
      // INT32 writes a negative value as a 10-byte sign-extended varint. So x=1 and y=-1 cost 2 +
      // 11 = 13 bytes before unknown fields are added, and zero fields cost nothing.
      override fun encodedSize(value: Orientation): Int {
        var size = value.unknownFields.size
        if (value.x != 0) size += ProtoAdapter.INT32.encodedSizeWithTag(1, value.x)
        if (value.y != 0) size += ProtoAdapter.INT32.encodedSizeWithTag(2, value.y)
        if (value.z != 0) size += ProtoAdapter.INT32.encodedSizeWithTag(3, value.z)
        if (value.w != 0) size += ProtoAdapter.INT32.encodedSizeWithTag(4, value.w)
        return size
      }

      // Writes the tags in ascending order, followed by the raw unknown-field bytes; encodedSize
      // must count exactly these bytes.
      override fun encode(writer: ProtoWriter, value: Orientation) {
        if (value.x != 0) ProtoAdapter.INT32.encodeWithTag(writer, 1, value.x)
        if (value.y != 0) ProtoAdapter.INT32.encodeWithTag(writer, 2, value.y)
        if (value.z != 0) ProtoAdapter.INT32.encodeWithTag(writer, 3, value.z)
        if (value.w != 0) ProtoAdapter.INT32.encodeWithTag(writer, 4, value.w)
        writer.writeBytes(value.unknownFields)
      }

      // The reverse writer is filled back to front: unknown fields first, then tags in descending order.
      override fun encode(writer: ReverseProtoWriter, value: Orientation) {
        writer.writeBytes(value.unknownFields)
        if (value.w != 0) ProtoAdapter.INT32.encodeWithTag(writer, 4, value.w)
        if (value.z != 0) ProtoAdapter.INT32.encodeWithTag(writer, 3, value.z)
        if (value.y != 0) ProtoAdapter.INT32.encodeWithTag(writer, 2, value.y)
        if (value.x != 0) ProtoAdapter.INT32.encodeWithTag(writer, 1, value.x)
      }

      // Fields missing from the input stay 0, a repeated tag keeps the last value read, and
      // unrecognized tags are saved for unknownFields.
      override fun decode(reader: ProtoReader): Orientation {
        var x = 0
        var y = 0
        var z = 0
        var w = 0
        val token = reader.beginMessage()
        while (true) {
          val tag = reader.nextTag()
          if (tag == -1) break
          when (tag) {
            1 -> x = ProtoAdapter.INT32.decode(reader)
            2 -> y = ProtoAdapter.INT32.decode(reader)
            3 -> z = ProtoAdapter.INT32.decode(reader)
            4 -> w = ProtoAdapter.INT32.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        // Closes the message opened with token and returns the bytes that readUnknownField saved.
        val unknownFields = reader.endMessageAndGetUnknownFields(token)
        return Orientation(
          x = x, 
          y = y, 
          z = z, 
          w = w, 
          unknownFields = unknownFields
        )
      }

      // Keeps x, y, z and w and drops only the unknown fields.
      override fun redact(value: Orientation) = value.copy(unknownFields = ByteString.EMPTY)
    }

    private const val serialVersionUID: Long = 0L
  }
}
