/*
 * Holds one ButtonFollowMode per button gesture as an immutable proto3 message with eight enum
 * fields, and converts it to and from the protobuf wire format. Instances come from the
 * constructor, from copy, or from a Builder: newBuilder loads every field and the preserved
 * unknown bytes into a Builder, and build turns them back into a new message. The companion
 * ADAPTER does all wire work. It leaves out any field equal to FOLLOW_UNKNOWN when writing,
 * restores that default for absent tags when reading, and keeps unrecognised tags and enum numbers
 * in unknownFields so that they survive a decode–encode round trip.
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

/**
 * Each field is an enum with label OMIT_IDENTITY, so a value of FOLLOW_UNKNOWN is never put on the
 * wire. The tag numbers 1 to 8 identify the fields in encoded data, and changing any of them makes
 * earlier bytes decode into the wrong field. The jsonName values give the camelCase names used in
 * JSON, while the Kotlin properties keep snake_case.
 */
class ButtonFollowOptions(
    @field:WireField(adapter = "insta360.messages.ButtonFollowMode#ADAPTER", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 0, tag = 1)
    @JvmField
    val click: ButtonFollowMode = ButtonFollowMode.FOLLOW_UNKNOWN,
    @field:WireField(adapter = "insta360.messages.ButtonFollowMode#ADAPTER", jsonName = "doubleClick", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 1, tag = 2)
    @JvmField
    val double_click: ButtonFollowMode = ButtonFollowMode.FOLLOW_UNKNOWN,
    @field:WireField(adapter = "insta360.messages.ButtonFollowMode#ADAPTER", jsonName = "tripleClick", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 2, tag = 3)
    @JvmField
    val triple_click: ButtonFollowMode = ButtonFollowMode.FOLLOW_UNKNOWN,
    @field:WireField(adapter = "insta360.messages.ButtonFollowMode#ADAPTER", jsonName = "longPress", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 3, tag = 4)
    @JvmField
    val long_press: ButtonFollowMode = ButtonFollowMode.FOLLOW_UNKNOWN,
    @field:WireField(adapter = "insta360.messages.ButtonFollowMode#ADAPTER", jsonName = "shutdownClick", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 4, tag = 5)
    @JvmField
    val shutdown_click: ButtonFollowMode = ButtonFollowMode.FOLLOW_UNKNOWN,
    @field:WireField(adapter = "insta360.messages.ButtonFollowMode#ADAPTER", jsonName = "shutdownDoubleClick", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 5, tag = 6)
    @JvmField
    val shutdown_double_click: ButtonFollowMode = ButtonFollowMode.FOLLOW_UNKNOWN,
    @field:WireField(adapter = "insta360.messages.ButtonFollowMode#ADAPTER", jsonName = "shutdownTripleClick", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 6, tag = 7)
    @JvmField
    val shutdown_triple_click: ButtonFollowMode = ButtonFollowMode.FOLLOW_UNKNOWN,
    @field:WireField(adapter = "insta360.messages.ButtonFollowMode#ADAPTER", jsonName = "shutdownLongPress", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 7, tag = 8)
    @JvmField
    val shutdown_long_press: ButtonFollowMode = ButtonFollowMode.FOLLOW_UNKNOWN,
    unknownFields: ByteString = ByteString.EMPTY,
) : Message<ButtonFollowOptions, ButtonFollowOptions.Builder>(ADAPTER, unknownFields) {

// Builds a new instance in which any subset of fields is replaced and the rest are taken from this
// one. unknownFields is carried over by default, so preserved unknown bytes survive an edit unless
// the caller passes a replacement; redact relies on this by passing only an empty value.
fun copy(
    click: ButtonFollowMode = this.click, 
    double_click: ButtonFollowMode = this.double_click, 
    triple_click: ButtonFollowMode = this.triple_click, 
    long_press: ButtonFollowMode = this.long_press, 
    shutdown_click: ButtonFollowMode = this.shutdown_click, 
    shutdown_double_click: ButtonFollowMode = this.shutdown_double_click, 
    shutdown_triple_click: ButtonFollowMode = this.shutdown_triple_click, 
    shutdown_long_press: ButtonFollowMode = this.shutdown_long_press, 
    unknownFields: ByteString = this.unknownFields,
) = ButtonFollowOptions(
click = click,
double_click = double_click,
triple_click = triple_click,
long_press = long_press,
shutdown_click = shutdown_click,
shutdown_double_click = shutdown_double_click,
shutdown_triple_click = shutdown_triple_click,
shutdown_long_press = shutdown_long_press,
unknownFields = unknownFields,
)

// unknownFields takes part in equality. Two messages with the same eight modes but different
// preserved bytes, for example one decoded from data carrying an extra tag, are therefore not
// equal.
override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is ButtonFollowOptions) return false
    if (unknownFields != other.unknownFields) return false
    if (click != other.click) return false
    if (double_click != other.double_click) return false
    if (triple_click != other.triple_click) return false
    if (long_press != other.long_press) return false
    if (shutdown_click != other.shutdown_click) return false
    if (shutdown_double_click != other.shutdown_double_click) return false
    if (shutdown_triple_click != other.shutdown_triple_click) return false
    if (shutdown_long_press != other.shutdown_long_press) return false
    return true
}

// The hash is cached in the base class field, with zero meaning "not yet computed". A hash that
// really comes out as zero is simply recomputed on each call and is still correct. Each step
// multiplies by 37 and adds the next field's hash, so the order of the lines matters, and overflow
// wraps silently under Int arithmetic. Enum hashes on the JVM come from object identity, so the
// value is not stable across processes.
override fun hashCode(): Int {
    var result = super.hashCode
    if (result == 0) {
        result = unknownFields.hashCode()
        result = result * 37 + click.hashCode()
        result = result * 37 + double_click.hashCode()
        result = result * 37 + triple_click.hashCode()
        result = result * 37 + long_press.hashCode()
        result = result * 37 + shutdown_click.hashCode()
        result = result * 37 + shutdown_double_click.hashCode()
        result = result * 37 + shutdown_triple_click.hashCode()
        result = result * 37 + shutdown_long_press.hashCode()
        super.hashCode = result
    }
    return result
}

// Maps the snake_case properties onto the Builder's camelCase fields and copies the preserved
// unknown bytes, so calling build() right away yields a message equal to this one.
override fun newBuilder(): Builder {
    val builder = Builder()
    builder.click = click
    builder.doubleClick = double_click
    builder.tripleClick = triple_click
    builder.longPress = long_press
    builder.shutdownClick = shutdown_click
    builder.shutdownDoubleClick = shutdown_double_click
    builder.shutdownTripleClick = shutdown_triple_click
    builder.shutdownLongPress = shutdown_long_press
    builder.addUnknownFields(unknownFields)
    return builder
}

// Lists all eight modes, defaults included, for example "ButtonFollowOptions{click=FOLLOW_UNKNOWN,
// double_click=...}". unknownFields is left out of the text even though it affects equals.
override fun toString() =
    ArrayList<String>().apply {
        add("click=$click")
        add("double_click=$double_click")
        add("triple_click=$triple_click")
        add("long_press=$long_press")
        add("shutdown_click=$shutdown_click")
        add("shutdown_double_click=$shutdown_double_click")
        add("shutdown_triple_click=$shutdown_triple_click")
        add("shutdown_long_press=$shutdown_long_press")
    }
.joinToString(prefix = "ButtonFollowOptions{", separator = ", ", postfix = "}")

// A mutable counterpart in which every field starts at FOLLOW_UNKNOWN. A field the caller never
// sets therefore ends up equal to what decode produces for a missing tag, and is omitted when
// encoded.
class Builder : Message.Builder<ButtonFollowOptions, Builder>() {
    @JvmField
    var click: ButtonFollowMode = ButtonFollowMode.FOLLOW_UNKNOWN
    @JvmField
    var doubleClick: ButtonFollowMode = ButtonFollowMode.FOLLOW_UNKNOWN
    @JvmField
    var tripleClick: ButtonFollowMode = ButtonFollowMode.FOLLOW_UNKNOWN
    @JvmField
    var longPress: ButtonFollowMode = ButtonFollowMode.FOLLOW_UNKNOWN
    @JvmField
    var shutdownClick: ButtonFollowMode = ButtonFollowMode.FOLLOW_UNKNOWN
    @JvmField
    var shutdownDoubleClick: ButtonFollowMode = ButtonFollowMode.FOLLOW_UNKNOWN
    @JvmField
    var shutdownTripleClick: ButtonFollowMode = ButtonFollowMode.FOLLOW_UNKNOWN
    @JvmField
    var shutdownLongPress: ButtonFollowMode = ButtonFollowMode.FOLLOW_UNKNOWN

    // buildUnknownFields supplies whatever bytes were added through addUnknownFields, such as
    // those copied in by newBuilder.
    override fun build(): ButtonFollowOptions = ButtonFollowOptions(
        click = click,
        double_click = doubleClick,
        triple_click = tripleClick,
        long_press = longPress,
        shutdown_click = shutdownClick,
        shutdown_double_click = shutdownDoubleClick,
        shutdown_triple_click = shutdownTripleClick,
        shutdown_long_press = shutdownLongPress,
        unknownFields = buildUnknownFields(),
    )
}

companion object {
    
    /**
     * Java serialization version identifier, fixed at zero for this message type.
     */
    private const val serialVersionUID: Long = 0L
    /**
     * LENGTH_DELIMITED is how this message is framed when nested inside another message. The type
     * URL is the name used when it is packed into an Any, and button_press.proto names the schema
     * file it belongs to.
     */
    @JvmField
    val ADAPTER: ProtoAdapter<ButtonFollowOptions> = object : ProtoAdapter<ButtonFollowOptions>(
        FieldEncoding.LENGTH_DELIMITED, 
        ButtonFollowOptions::class, 
        "type.googleapis.com/insta360.messages.ButtonFollowOptions", 
        Syntax.PROTO_3, 
        null, 
        "button_press.proto"
    ) {
        // The result must equal the exact number of bytes that encode writes, because enclosing
        // messages use it for their length prefixes. For that reason the same FOLLOW_UNKNOWN
        // checks appear here. For example, if only click is set and its enum number is below 128,
        // the size is 1 key byte plus 1 varint byte, so 2 bytes plus the length of unknownFields.
        override fun encodedSize(value: ButtonFollowOptions): Int {
            var size = value.unknownFields.size
            if (value.click != ButtonFollowMode.FOLLOW_UNKNOWN) size += ButtonFollowMode.ADAPTER.encodedSizeWithTag(1, value.click)
            if (value.double_click != ButtonFollowMode.FOLLOW_UNKNOWN) size += ButtonFollowMode.ADAPTER.encodedSizeWithTag(2, value.double_click)
            if (value.triple_click != ButtonFollowMode.FOLLOW_UNKNOWN) size += ButtonFollowMode.ADAPTER.encodedSizeWithTag(3, value.triple_click)
            if (value.long_press != ButtonFollowMode.FOLLOW_UNKNOWN) size += ButtonFollowMode.ADAPTER.encodedSizeWithTag(4, value.long_press)
            if (value.shutdown_click != ButtonFollowMode.FOLLOW_UNKNOWN) size += ButtonFollowMode.ADAPTER.encodedSizeWithTag(5, value.shutdown_click)
            if (value.shutdown_double_click != ButtonFollowMode.FOLLOW_UNKNOWN) size += ButtonFollowMode.ADAPTER.encodedSizeWithTag(6, value.shutdown_double_click)
            if (value.shutdown_triple_click != ButtonFollowMode.FOLLOW_UNKNOWN) size += ButtonFollowMode.ADAPTER.encodedSizeWithTag(7, value.shutdown_triple_click)
            if (value.shutdown_long_press != ButtonFollowMode.FOLLOW_UNKNOWN) size += ButtonFollowMode.ADAPTER.encodedSizeWithTag(8, value.shutdown_long_press)
            return size
        }
    
        // Writes the known fields in ascending tag order and appends the preserved unknown bytes
        // last. A decoded message with an unknown tag placed between known ones is therefore
        // re-encoded with that tag moved to the end.
        override fun encode(writer: ProtoWriter, value: ButtonFollowOptions) {
            if (value.click != ButtonFollowMode.FOLLOW_UNKNOWN) ButtonFollowMode.ADAPTER.encodeWithTag(writer, 1, value.click)
            if (value.double_click != ButtonFollowMode.FOLLOW_UNKNOWN) ButtonFollowMode.ADAPTER.encodeWithTag(writer, 2, value.double_click)
            if (value.triple_click != ButtonFollowMode.FOLLOW_UNKNOWN) ButtonFollowMode.ADAPTER.encodeWithTag(writer, 3, value.triple_click)
            if (value.long_press != ButtonFollowMode.FOLLOW_UNKNOWN) ButtonFollowMode.ADAPTER.encodeWithTag(writer, 4, value.long_press)
            if (value.shutdown_click != ButtonFollowMode.FOLLOW_UNKNOWN) ButtonFollowMode.ADAPTER.encodeWithTag(writer, 5, value.shutdown_click)
            if (value.shutdown_double_click != ButtonFollowMode.FOLLOW_UNKNOWN) ButtonFollowMode.ADAPTER.encodeWithTag(writer, 6, value.shutdown_double_click)
            if (value.shutdown_triple_click != ButtonFollowMode.FOLLOW_UNKNOWN) ButtonFollowMode.ADAPTER.encodeWithTag(writer, 7, value.shutdown_triple_click)
            if (value.shutdown_long_press != ButtonFollowMode.FOLLOW_UNKNOWN) ButtonFollowMode.ADAPTER.encodeWithTag(writer, 8, value.shutdown_long_press)
            writer.writeBytes(value.unknownFields)
        }
    
        // The reverse writer fills its buffer back to front, so fields are written in reverse order.
        override fun encode(writer: ReverseProtoWriter, value: ButtonFollowOptions) {
            // Because the buffer is filled from the back, writing unknownFields first places those
            // bytes at the end of the output. Tags 8 down to 1 then land in ascending order, which
            // gives the same byte sequence as the forward encoder.
            writer.writeBytes(value.unknownFields)
            if (value.shutdown_long_press != ButtonFollowMode.FOLLOW_UNKNOWN) ButtonFollowMode.ADAPTER.encodeWithTag(writer, 8, value.shutdown_long_press)
            if (value.shutdown_triple_click != ButtonFollowMode.FOLLOW_UNKNOWN) ButtonFollowMode.ADAPTER.encodeWithTag(writer, 7, value.shutdown_triple_click)
            if (value.shutdown_double_click != ButtonFollowMode.FOLLOW_UNKNOWN) ButtonFollowMode.ADAPTER.encodeWithTag(writer, 6, value.shutdown_double_click)
            if (value.shutdown_click != ButtonFollowMode.FOLLOW_UNKNOWN) ButtonFollowMode.ADAPTER.encodeWithTag(writer, 5, value.shutdown_click)
            if (value.long_press != ButtonFollowMode.FOLLOW_UNKNOWN) ButtonFollowMode.ADAPTER.encodeWithTag(writer, 4, value.long_press)
            if (value.triple_click != ButtonFollowMode.FOLLOW_UNKNOWN) ButtonFollowMode.ADAPTER.encodeWithTag(writer, 3, value.triple_click)
            if (value.double_click != ButtonFollowMode.FOLLOW_UNKNOWN) ButtonFollowMode.ADAPTER.encodeWithTag(writer, 2, value.double_click)
            if (value.click != ButtonFollowMode.FOLLOW_UNKNOWN) ButtonFollowMode.ADAPTER.encodeWithTag(writer, 1, value.click)
        }
    
        // Every local starts at FOLLOW_UNKNOWN, so a tag missing from the input leaves its field
        // at the default. forEachTag reads until the message ends and returns the bytes of every
        // field added or read as unknown, including tags outside 1 to 8, which the else branch
        // passes to readUnknownField. If a tag appears more than once, the last decodable value
        // wins.
        override fun decode(reader: ProtoReader): ButtonFollowOptions {
            var click: ButtonFollowMode = ButtonFollowMode.FOLLOW_UNKNOWN
            var double_click: ButtonFollowMode = ButtonFollowMode.FOLLOW_UNKNOWN
            var triple_click: ButtonFollowMode = ButtonFollowMode.FOLLOW_UNKNOWN
            var long_press: ButtonFollowMode = ButtonFollowMode.FOLLOW_UNKNOWN
            var shutdown_click: ButtonFollowMode = ButtonFollowMode.FOLLOW_UNKNOWN
            var shutdown_double_click: ButtonFollowMode = ButtonFollowMode.FOLLOW_UNKNOWN
            var shutdown_triple_click: ButtonFollowMode = ButtonFollowMode.FOLLOW_UNKNOWN
            var shutdown_long_press: ButtonFollowMode = ButtonFollowMode.FOLLOW_UNKNOWN
            val unknownFields = reader.forEachTag { tag ->
                when(tag) {
                    1 -> {
                        try {
                            click = ButtonFollowMode.ADAPTER.decode(reader)
                        } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
                            // A number with no matching ButtonFollowMode constant is kept as a
                            // varint unknown field under the same tag instead of failing the
                            // decode. The property keeps its earlier value, which is the default
                            // unless an earlier occurrence of the tag was decodable, and the raw
                            // number is written back out by encode.
                            reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
                        }
                    }
                    2 -> {
                        try {
                            double_click = ButtonFollowMode.ADAPTER.decode(reader)
                        } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
                            reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
                        }
                    }
                    3 -> {
                        try {
                            triple_click = ButtonFollowMode.ADAPTER.decode(reader)
                        } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
                            reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
                        }
                    }
                    4 -> {
                        try {
                            long_press = ButtonFollowMode.ADAPTER.decode(reader)
                        } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
                            reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
                        }
                    }
                    5 -> {
                        try {
                            shutdown_click = ButtonFollowMode.ADAPTER.decode(reader)
                        } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
                            reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
                        }
                    }
                    6 -> {
                        try {
                            shutdown_double_click = ButtonFollowMode.ADAPTER.decode(reader)
                        } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
                            reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
                        }
                    }
                    7 -> {
                        try {
                            shutdown_triple_click = ButtonFollowMode.ADAPTER.decode(reader)
                        } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
                            reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
                        }
                    }
                    8 -> {
                        try {
                            shutdown_long_press = ButtonFollowMode.ADAPTER.decode(reader)
                        } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
                            reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
                        }
                    }
                    else -> reader.readUnknownField(tag)
                }
            }
            // The collected unknown bytes go into the constructor, so hashCode, equals and
            // re-encoding all take them into account.
            return ButtonFollowOptions(
                click = click,
                double_click = double_click,
                triple_click = triple_click,
                long_press = long_press,
                shutdown_click = shutdown_click,
                shutdown_double_click = shutdown_double_click,
                shutdown_triple_click = shutdown_triple_click,
                shutdown_long_press = shutdown_long_press,
                unknownFields = unknownFields,
            )
        }
    
        // Only the preserved unknown bytes are dropped. All eight enum fields are kept as they
        // are, because none of them is marked for redaction.
        override fun redact(value: ButtonFollowOptions) = value.copy(
        unknownFields = ByteString.EMPTY,
        )
    }
    }
}
