/*
 * Defines a Wire protobuf message with a single enum field holding an LCD color, using proto3
 * rules in which the zero value LCD_COLOR_DUMMY is never written to the wire. Instances are
 * immutable. Callers change them through copy or through a Builder from newBuilder, which starts
 * from the current values. The companion ADAPTER sizes, encodes, decodes and redacts messages, and
 * hands the field itself to Lcd_Color.ADAPTER. Unrecognized bytes read during decoding are kept in
 * unknownFields and written out again, so they survive a round trip.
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

class SetFactoryLcdColor(
  @field:WireField(
          tag = 1,
          adapter = "insta360.messages.SetFactoryLcdColor\u0024Lcd_Color#ADAPTER",
          label = WireField.Label.OMIT_IDENTITY,
          jsonName = "lcdColor",
          schemaIndex = 0,
      )
  @JvmField
  val lcd_color: Lcd_Color = Lcd_Color.LCD_COLOR_DUMMY,
  unknownFields: ByteString = ByteString.EMPTY
) : Message<SetFactoryLcdColor, SetFactoryLcdColor.Builder>(ADAPTER, unknownFields) {
  fun copy(lcd_color: Lcd_Color = this.lcd_color, unknownFields: ByteString = this.unknownFields):
      SetFactoryLcdColor = SetFactoryLcdColor(lcd_color, unknownFields)

  public override fun newBuilder(): Builder {
    val builder = Builder()
    builder.lcd_color = lcd_color
    // Passing the retained unknown bytes to the builder means build() returns them unchanged.
    builder.addUnknownFields(unknownFields)
    return builder
  }

  public override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if ((other as? SetFactoryLcdColor) == null) return false
    // Two messages with the same color but different retained unknown bytes are not equal.
    if (unknownFields != other.unknownFields) return false
    if (lcd_color != other.lcd_color) return false
    return true
  }

  public override fun hashCode(): Int {
    // The hash is cached in the base class field, and 0 means not computed yet, so a hash that
    // works out to exactly 0 is recomputed on every call.
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + lcd_color.hashCode()
      hashCode = result
    }
    return result
  }

  public override fun toString(): String {
    val result = mutableListOf<String>()
    result += """lcd_color=$lcd_color"""
    return result.joinToString(prefix = "SetFactoryLcdColor{", separator = ", ", postfix = "}")
  }

  class Builder : Message.Builder<SetFactoryLcdColor, Builder>() {
    @JvmField
    var lcd_color: Lcd_Color = Lcd_Color.LCD_COLOR_DUMMY

    fun lcd_color(lcd_color: Lcd_Color): Builder = apply {
      this.lcd_color = lcd_color
    }

    public override fun build(): SetFactoryLcdColor = SetFactoryLcdColor(lcd_color,
        buildUnknownFields())
  }

  enum class Lcd_Color(
    override val `value`: Int
  ) : WireEnum {
    LCD_COLOR_DUMMY(0),
    LCD_COLOR_RED(1),
    LCD_COLOR_GREEN(2),
    LCD_COLOR_BLUE(3),
    LCD_COLOR_WHITE(4),
    LCD_COLOR_GRAY(5),
    LCD_COLOR_BLACK(6),
    ;

    companion object {
      @JvmField
      val ADAPTER: ProtoAdapter<Lcd_Color> = object : EnumAdapter<Lcd_Color>(
        Lcd_Color::class,
        Syntax.PROTO_3,
        LCD_COLOR_DUMMY) {
        // A null result makes EnumAdapter throw EnumConstantNotFoundException, which decode below
        // catches.
        override fun fromValue(`value`: Int): Lcd_Color? = Lcd_Color.fromValue(value)
      }

      @JvmStatic
      fun fromValue(`value`: Int): Lcd_Color? = when (value) {
        0 -> LCD_COLOR_DUMMY
        1 -> LCD_COLOR_RED
        2 -> LCD_COLOR_GREEN
        3 -> LCD_COLOR_BLUE
        4 -> LCD_COLOR_WHITE
        5 -> LCD_COLOR_GRAY
        6 -> LCD_COLOR_BLACK
        else -> null
      }
    }
  }

  companion object {
    @JvmField
    public val ADAPTER: ProtoAdapter<SetFactoryLcdColor> = object :
        ProtoAdapter<SetFactoryLcdColor>(
      FieldEncoding.LENGTH_DELIMITED, 
      SetFactoryLcdColor::class, 
      "type.googleapis.com/insta360.messages.SetFactoryLcdColor", 
      Syntax.PROTO_3, 
      null, 
      "commands/set_factory_lcd_color.proto"
    ) {

      public override fun encodedSize(`value`: SetFactoryLcdColor): Int {
        // Size starts with the retained unknown bytes. LCD_COLOR_RED then adds one tag byte (field
        // 1, varint) plus one value byte, for 2 in total.
        var size = value.unknownFields.size
        if (value.lcd_color != Lcd_Color.LCD_COLOR_DUMMY) size +=
            Lcd_Color.ADAPTER.encodedSizeWithTag(1, value.lcd_color)
        return size
      }

      public override fun encode(writer: ProtoWriter, `value`: SetFactoryLcdColor) {
        // Omitting DUMMY is safe because decode defaults to DUMMY when tag 1 is absent, so an
        // empty payload round-trips to the same value.
        if (value.lcd_color != Lcd_Color.LCD_COLOR_DUMMY) Lcd_Color.ADAPTER.encodeWithTag(writer, 1,
            value.lcd_color)
        writer.writeBytes(value.unknownFields)
      }

      public override fun encode(writer: ReverseProtoWriter, `value`: SetFactoryLcdColor) {
        // The reverse writer fills from the end, so writing the unknown bytes first places them
        // after field 1, giving the same byte order as the forward encode.
        writer.writeBytes(value.unknownFields)
        if (value.lcd_color != Lcd_Color.LCD_COLOR_DUMMY) Lcd_Color.ADAPTER.encodeWithTag(writer, 1,
            value.lcd_color)
      }

      public override fun decode(reader: ProtoReader): SetFactoryLcdColor {
        // This default holds when tag 1 never appears. If tag 1 appears more than once, the last
        // readable value wins.
        var lcd_color: Lcd_Color = Lcd_Color.LCD_COLOR_DUMMY
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            // On an unrecognized number, lcd_color keeps whatever it held before: DUMMY, or an
            // earlier tag 1 value.
            1 -> try {
              lcd_color = Lcd_Color.ADAPTER.decode(reader)
            } catch (e: EnumConstantNotFoundException) {
              // Unknown enum values are kept as unknown varint fields
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            else -> reader.readUnknownField(tag)
          }
        }
        return SetFactoryLcdColor(
          lcd_color = lcd_color,
          unknownFields = unknownFields
        )
      }

      // Redaction only drops the unknown bytes and keeps the color.
      public override fun redact(`value`: SetFactoryLcdColor): SetFactoryLcdColor = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    /**
     * The body runs on a fresh Builder whose color starts at DUMMY, so any field the body leaves
     * unset encodes as absent.
     */
    inline fun build(body: Builder.() -> Unit): SetFactoryLcdColor = Builder().apply(body).build()
  }
}
