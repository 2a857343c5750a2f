/*
 * Represents an immutable proto3 Sensor message with two repeated string fields and a Type enum,
 * plus the Wire adapter that serializes it. Instances are built directly, through copy, or through
 * Builder, and the constructor takes its own immutable copies of the lists. ADAPTER computes sizes
 * and writes fields in tag order, leaving out type when it is PANO_577. Its decode path keeps
 * unrecognised tags and unknown enum numbers in unknownFields, so they survive a re-encode.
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
import com.squareup.wire.internal.sanitize
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic
import okio.ByteString

public class Sensor(
  serials: List<String> = emptyList(),
  @field:WireField(
    tag = 2,
    adapter = "insta360.messages.Sensor${'$'}Type#ADAPTER",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 1,
  )
  @JvmField
  public val type: Type = Type.PANO_577,
  id: List<String> = emptyList(),
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<Sensor, Sensor.Builder>(ADAPTER, unknownFields) {
  @field:WireField(
    tag = 1,
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    label = WireField.Label.REPEATED,
    schemaIndex = 0,
  )
  @JvmField
  public val serials: List<String> = immutableCopyOf("serials", serials)

  @field:WireField(
    tag = 3,
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    label = WireField.Label.REPEATED,
    schemaIndex = 2,
  )
  @JvmField
  public val id: List<String> = immutableCopyOf("id", id)

  public override fun newBuilder(): Builder {
    val builder = Builder()
    builder.serials = serials
    builder.type = type
    builder.id = id
    builder.addUnknownFields(unknownFields)
    return builder
  }

  /**
   * Unknown fields take part, so two messages with the same known fields but different preserved
   * bytes are unequal.
   */
  public override fun equals(other: Any?): Boolean {
    if (other === this) {
      return true
    }
    if (other !is Sensor) {
      return false
    }
    if (unknownFields != other.unknownFields) {
      return false
    }
    if (serials != other.serials) {
      return false
    }
    if (type != other.type) {
      return false
    }
    if (id != other.id) {
      return false
    }
    return true
  }

  public override fun hashCode(): Int {
    // A cached value of 0 means not yet computed, so a message whose hash works out to 0
    // recomputes it on each call.
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + serials.hashCode()
      result = result * 37 + type.hashCode()
      result = result * 37 + id.hashCode()
      hashCode = result
    }
    return result
  }

  public override fun toString(): String {
    val result = mutableListOf<String>()
    // Empty lists are left out of the text, while type is always shown, even at its default.
    if (serials.isNotEmpty()) {result += """serials=${sanitize(serials)}"""}
    result += """type=$type"""
    if (id.isNotEmpty()) {result += """id=${sanitize(id)}"""}
    return result.joinToString(prefix = "Sensor{", separator = ", ", postfix = "}")
  }

  public fun copy(
    serials: List<String> = this.serials,
    type: Type = this.type,
    id: List<String> = this.id,
    unknownFields: ByteString = this.unknownFields,
  ): Sensor = Sensor(serials, type, id, unknownFields)

  public enum class Type(
    public override val `value`: Int,
  ) : WireEnum {
    PANO_577(0),
    WIDE_577(1),
    WIDE_283(2),
    WIDE_586(3),
    AF_586(4),
    PANO_283(5),
    PANO_586(6),
    ACTION_577(7),
    ;

    public companion object {
      @JvmField
      public val ADAPTER: ProtoAdapter<Type> = object : EnumAdapter<Type>(
        Type::class,
        Syntax.PROTO_3,
        PANO_577
      ) {
        protected override fun fromValue(`value`: Int): Type? = Type.fromValue(value)
      }

      @JvmStatic
      public fun fromValue(`value`: Int): Type? = when (value) {
        0 -> PANO_577
        1 -> WIDE_577
        2 -> WIDE_283
        3 -> WIDE_586
        4 -> AF_586
        5 -> PANO_283
        6 -> PANO_586
        7 -> ACTION_577
        else -> null
      }
    }
  }

  public class Builder : Message.Builder<Sensor, Builder>() {
    @JvmField
    public var serials: List<String> = emptyList()

    @JvmField
    public var type: Type = Type.PANO_577

    @JvmField
    public var id: List<String> = emptyList()

    public fun serials(serials: List<String>): Builder {
      // Rejects lists holding null elements, which matters for callers from Java.
      checkElementsNotNull(serials)
      this.serials = serials
      return this
    }

    public fun type(type: Type): Builder {
      this.type = type
      return this
    }

    public fun id(id: List<String>): Builder {
      checkElementsNotNull(id)
      this.id = id
      return this
    }

    /**
     * The constructor copies the lists, so reusing this builder after build does not change the
     * built message.
     */
    public override fun build(): Sensor = Sensor(
      serials = serials,
      type = type,
      id = id,
      unknownFields = buildUnknownFields()
    )
  }

  public companion object {
    @JvmField
    public val ADAPTER: ProtoAdapter<Sensor> = object : ProtoAdapter<Sensor>(
      FieldEncoding.LENGTH_DELIMITED, 
      Sensor::class, 
      "type.googleapis.com/insta360.messages.Sensor", 
      Syntax.PROTO_3, 
      null, 
      "sensor.proto"
    ) {
      public override fun encodedSize(`value`: Sensor): Int {
        var size = value.unknownFields.size
        size += ProtoAdapter.STRING.asRepeated().encodedSizeWithTag(1, value.serials)
        // Example: serials ["ab"] and type WIDE_577 give 4 bytes for tag 1 (key, length, two
        // chars) plus 2 for tag 2 (key, varint 1), so 6 plus any unknown bytes; PANO_577 adds
        // nothing.
        if (value.type != Type.PANO_577) size += Type.ADAPTER.encodedSizeWithTag(2, value.type)
        size += ProtoAdapter.STRING.asRepeated().encodedSizeWithTag(3, value.id)
        return size
      }

      public override fun encode(writer: ProtoWriter, `value`: Sensor) {
        ProtoAdapter.STRING.asRepeated().encodeWithTag(writer, 1, value.serials)
        if (value.type != Type.PANO_577) Type.ADAPTER.encodeWithTag(writer, 2, value.type)
        ProtoAdapter.STRING.asRepeated().encodeWithTag(writer, 3, value.id)
        writer.writeBytes(value.unknownFields)
      }

      // The reverse writer fills its buffer from the end, so fields go in descending order here to
      // come out in the same order as the forward encode.
      public override fun encode(writer: ReverseProtoWriter, `value`: Sensor) {
        writer.writeBytes(value.unknownFields)
        ProtoAdapter.STRING.asRepeated().encodeWithTag(writer, 3, value.id)
        if (value.type != Type.PANO_577) Type.ADAPTER.encodeWithTag(writer, 2, value.type)
        ProtoAdapter.STRING.asRepeated().encodeWithTag(writer, 1, value.serials)
      }

      public override fun decode(reader: ProtoReader): Sensor {
        val serials = mutableListOf<String>()
        var type: Type = Type.PANO_577
        val id = mutableListOf<String>()
        // forEachTag returns the bytes of every field passed to readUnknownField or
        // addUnknownField.
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            // Each occurrence of tag 1 appends one string, keeping wire order.
            1 -> serials.add(ProtoAdapter.STRING.decode(reader))
            2 ->             try {
              // A repeated tag 2 overwrites the earlier value, so the last one read wins.
              type = Type.ADAPTER.decode(reader)
            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              // An enum number outside 0..7 is kept as a raw varint under tag 2 rather than
              // failing the decode, and type stays at its default.
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            3 -> id.add(ProtoAdapter.STRING.decode(reader))
            else -> reader.readUnknownField(tag)
          }
        }
        return Sensor(
          serials = serials,
          type = type,
          id = id,
          unknownFields = unknownFields
        )
      }

      // Only unknown fields are dropped; serials, type and id are kept.
      public override fun redact(`value`: Sensor): Sensor = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L

    /**
     * Runs body on a fresh Builder, so unset fields keep their defaults (empty lists, PANO_577).
     */
    public inline fun build(body: Builder.() -> Unit): Sensor = Builder().apply(body).build()
  }
}
