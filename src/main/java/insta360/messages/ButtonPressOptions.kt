/*
 * Holds ten button-press settings, each a ButtonPressMode under protobuf tags 1 to 10, and
 * converts them to and from the proto3 wire format through the Wire library. A value is made with
 * the constructor, copy or the Builder. ADAPTER then measures it with encodedSize and writes it
 * with one of its two encode methods, while decode reads bytes back into a new immutable instance.
 * A field left at DO_NOT_CHANGE is never written, so it costs no bytes and decodes back to the
 * same default. Unrecognised tags and unrecognised enum numbers travel in unknownFields, which
 * equals, hashCode, newBuilder and copy all keep and which encoding writes back out.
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
 * Each property's WireField annotation ties it to a tag, a schema position and a camel-case JSON
 * name, and points at ButtonPressMode.ADAPTER. OMIT_IDENTITY means the adapter drops a property
 * when it equals its default, DO_NOT_CHANGE. The tag numbers here must match the numbers used in
 * encodedSize, both encode methods and decode, or a value written by one side will land in the
 * wrong property on the other. The unknownFields parameter holds raw bytes of fields this class
 * does not model; it defaults to empty.
 */
class ButtonPressOptions(
    @field:WireField(adapter = "insta360.messages.ButtonPressMode#ADAPTER", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 0, tag = 1) @JvmField val click: ButtonPressMode = ButtonPressMode.DO_NOT_CHANGE,
    @field:WireField(adapter = "insta360.messages.ButtonPressMode#ADAPTER", jsonName = "doubleClick", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 1, tag = 2) @JvmField val double_click: ButtonPressMode = ButtonPressMode.DO_NOT_CHANGE,
    @field:WireField(adapter = "insta360.messages.ButtonPressMode#ADAPTER", jsonName = "tripleClick", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 2, tag = 3) @JvmField val triple_click: ButtonPressMode = ButtonPressMode.DO_NOT_CHANGE,
    @field:WireField(adapter = "insta360.messages.ButtonPressMode#ADAPTER", jsonName = "longPress", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 3, tag = 4) @JvmField val long_press: ButtonPressMode = ButtonPressMode.DO_NOT_CHANGE,
    @field:WireField(adapter = "insta360.messages.ButtonPressMode#ADAPTER", jsonName = "shortPress", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 4, tag = 5) @JvmField val short_press: ButtonPressMode = ButtonPressMode.DO_NOT_CHANGE,
    @field:WireField(adapter = "insta360.messages.ButtonPressMode#ADAPTER", jsonName = "shutdownClick", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 5, tag = 6) @JvmField val shutdown_click: ButtonPressMode = ButtonPressMode.DO_NOT_CHANGE,
    @field:WireField(adapter = "insta360.messages.ButtonPressMode#ADAPTER", jsonName = "shutdownDoubleClick", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 6, tag = 7) @JvmField val shutdown_double_click: ButtonPressMode = ButtonPressMode.DO_NOT_CHANGE,
    @field:WireField(adapter = "insta360.messages.ButtonPressMode#ADAPTER", jsonName = "shutdownTripleClick", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 7, tag = 8) @JvmField val shutdown_triple_click: ButtonPressMode = ButtonPressMode.DO_NOT_CHANGE,
    @field:WireField(adapter = "insta360.messages.ButtonPressMode#ADAPTER", jsonName = "shutdownLongPress", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 8, tag = 9) @JvmField val shutdown_long_press: ButtonPressMode = ButtonPressMode.DO_NOT_CHANGE,
    @field:WireField(adapter = "insta360.messages.ButtonPressMode#ADAPTER", jsonName = "shutdownShortPress", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 9, tag = 10) @JvmField val shutdown_short_press: ButtonPressMode = ButtonPressMode.DO_NOT_CHANGE,
    unknownFields: ByteString = ByteString.EMPTY
) : Message<ButtonPressOptions, ButtonPressOptions.Builder>(
    ADAPTER,
    unknownFields
) {
    // Copies every property and the unknown-field bytes into a fresh Builder, so calling build()
    // on it without changes gives an instance equal to this one. Changing the Builder afterwards
    // never alters this instance.
    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.click = click
        builder.double_click = double_click
        builder.triple_click = triple_click
        builder.long_press = long_press
        builder.short_press = short_press
        builder.shutdown_click = shutdown_click
        builder.shutdown_double_click = shutdown_double_click
        builder.shutdown_triple_click = shutdown_triple_click
        builder.shutdown_long_press = shutdown_long_press
        builder.shutdown_short_press = shutdown_short_press
        // Without this step, a message that went through newBuilder().build() would silently lose
        // any fields it did not recognise.
        builder.addUnknownFields(unknownFields)
        return builder
    }

    // Two instances are equal only when all ten modes match and their unknownFields bytes are
    // identical. Two values with the same modes but different unrecognised bytes are therefore not
    // equal.
    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is ButtonPressOptions) return false
        // The smart cast from the check above already applies. This alias just gives the
        // comparison a shorter name.
        val options = other
        return (unknownFields == options.unknownFields
                && click == options.click && double_click == options.double_click && triple_click == options.triple_click && long_press == options.long_press && short_press == options.short_press && shutdown_click == options.shutdown_click && shutdown_double_click == options.shutdown_double_click && shutdown_triple_click == options.shutdown_triple_click && shutdown_long_press == options.shutdown_long_press && shutdown_short_press == options.shutdown_short_press)
    }

    // Computes the hash once and caches it in the base class's hashCode slot. A stored value of 0
    // means "not yet computed", so a message whose real hash happens to be 0 is recomputed on
    // every call; the result is the same each time.
    override fun hashCode(): Int {
        var result = super.hashCode
        if (result == 0) {
            // Folds the fields in a fixed order with multiplier 37, Int overflow wrapping
            // silently. For example, if unknownFields hashed to 1 and click to 2, the running
            // value after the next line would be 1*37+2 = 39, and each later field multiplies that
            // by 37 again before adding its own hash.
            result = unknownFields.hashCode()
            result = result * 37 + click.hashCode()
            result = result * 37 + double_click.hashCode()
            result = result * 37 + triple_click.hashCode()
            result = result * 37 + long_press.hashCode()
            result = result * 37 + short_press.hashCode()
            result = result * 37 + shutdown_click.hashCode()
            result = result * 37 + shutdown_double_click.hashCode()
            result = result * 37 + shutdown_triple_click.hashCode()
            result = result * 37 + shutdown_long_press.hashCode()
            result = result * 37 + shutdown_short_press.hashCode()
            // Safe to cache because every property is a val, so the hash cannot change after
            // construction.
            super.hashCode = result
        }
        return result
    }

    // Prints all ten modes, defaults included, as name=value pairs inside ButtonPressOptions{...}.
    // The unknownFields bytes are not shown, so two unequal instances can print the same text.
    override fun toString(): String {
        val result = mutableListOf<String>()
        result.add("click=$click")
        result.add("double_click=$double_click")
        result.add("triple_click=$triple_click")
        result.add("long_press=$long_press")
        result.add("short_press=$short_press")
        result.add("shutdown_click=$shutdown_click")
        result.add("shutdown_double_click=$shutdown_double_click")
        result.add("shutdown_triple_click=$shutdown_triple_click")
        result.add("shutdown_long_press=$shutdown_long_press")
        result.add("shutdown_short_press=$shutdown_short_press")
        return result.joinToString(
            separator = ", ",
            prefix = "ButtonPressOptions{",
            postfix = "}"
        )
    }

    // Each parameter defaults to this instance's current value. For example, copy(long_press = x)
    // changes only long_press and keeps the other nine modes and the unknown bytes. redact below
    // uses the same method to clear just unknownFields.
    fun copy(
        click: ButtonPressMode = this.click,
        double_click: ButtonPressMode = this.double_click,
        triple_click: ButtonPressMode = this.triple_click,
        long_press: ButtonPressMode = this.long_press,
        short_press: ButtonPressMode = this.short_press,
        shutdown_click: ButtonPressMode = this.shutdown_click,
        shutdown_double_click: ButtonPressMode = this.shutdown_double_click,
        shutdown_triple_click: ButtonPressMode = this.shutdown_triple_click,
        shutdown_long_press: ButtonPressMode = this.shutdown_long_press,
        shutdown_short_press: ButtonPressMode = this.shutdown_short_press,
        unknownFields: ByteString = this.unknownFields
    ): ButtonPressOptions = ButtonPressOptions(
        click,
        double_click,
        triple_click,
        long_press,
        short_press,
        shutdown_click,
        shutdown_double_click,
        shutdown_triple_click,
        shutdown_long_press,
        shutdown_short_press,
        unknownFields
    )

    // Mutable counterpart used by newBuilder(). Each field starts at DO_NOT_CHANGE, so a field
    // never assigned is left out when the built message is encoded.
    class Builder : Message.Builder<ButtonPressOptions, Builder>() {
        @JvmField
        var click: ButtonPressMode = ButtonPressMode.DO_NOT_CHANGE
        @JvmField
        var double_click: ButtonPressMode = ButtonPressMode.DO_NOT_CHANGE
        @JvmField
        var triple_click: ButtonPressMode = ButtonPressMode.DO_NOT_CHANGE
        @JvmField
        var long_press: ButtonPressMode = ButtonPressMode.DO_NOT_CHANGE
        @JvmField
        var short_press: ButtonPressMode = ButtonPressMode.DO_NOT_CHANGE
        @JvmField
        var shutdown_click: ButtonPressMode = ButtonPressMode.DO_NOT_CHANGE
        @JvmField
        var shutdown_double_click: ButtonPressMode = ButtonPressMode.DO_NOT_CHANGE
        @JvmField
        var shutdown_triple_click: ButtonPressMode = ButtonPressMode.DO_NOT_CHANGE
        @JvmField
        var shutdown_long_press: ButtonPressMode = ButtonPressMode.DO_NOT_CHANGE
        @JvmField
        var shutdown_short_press: ButtonPressMode = ButtonPressMode.DO_NOT_CHANGE

        // Takes a snapshot of the current field values. Unknown bytes added through
        // addUnknownFields come back from buildUnknownFields, so the Builder can be changed and
        // built again without affecting earlier results.
        override fun build(): ButtonPressOptions {
            return ButtonPressOptions(
                click,
                double_click,
                triple_click,
                long_press,
                short_press,
                shutdown_click,
                shutdown_double_click,
                shutdown_triple_click,
                shutdown_long_press,
                shutdown_short_press,
                buildUnknownFields()
            )
        }
    }

    // serialVersionUID pins the Java serialization identity of the message class. ADAPTER is the
    // single codec that the annotations and the constructor refer to.
    companion object {
        private const val serialVersionUID: kotlin.Long = 0L
        /**
         * Declared as a length-delimited proto3 message with a type URL and source file name
         * "button_press.proto". It has no identity instance (null), so an absent embedded message
         * stays absent rather than turning into an all-default one.
         */
        @JvmField
        val ADAPTER: ProtoAdapter<ButtonPressOptions> = object : ProtoAdapter<ButtonPressOptions>(
            FieldEncoding.LENGTH_DELIMITED,
            ButtonPressOptions::class, "type.googleapis.com/insta360.messages.ButtonPressOptions",
            Syntax.PROTO_3,
            null, "button_press.proto"
        ) {
            // Must add up exactly the bytes the encode methods write, because a parent writer can
            // use this size as the length prefix. The total starts with the raw unknown bytes and
            // adds a tagged entry only for each mode that is not DO_NOT_CHANGE. An all-default
            // message with no unknown fields gives 0. With only click set, the size is one key
            // byte, since every tag from 1 to 10 fits in a one-byte key, plus the varint length of
            // that mode's number.
            override fun encodedSize(value: ButtonPressOptions): Int {
                var size = value.unknownFields.size
                if (value.click != ButtonPressMode.DO_NOT_CHANGE) {
                    size += ButtonPressMode.ADAPTER.encodedSizeWithTag(1, value.click)
                }
                if (value.double_click != ButtonPressMode.DO_NOT_CHANGE) {
                    size += ButtonPressMode.ADAPTER.encodedSizeWithTag(
                        2,
                        value.double_click
                    )
                }
                if (value.triple_click != ButtonPressMode.DO_NOT_CHANGE) {
                    size += ButtonPressMode.ADAPTER.encodedSizeWithTag(
                        3,
                        value.triple_click
                    )
                }
                if (value.long_press != ButtonPressMode.DO_NOT_CHANGE) {
                    size += ButtonPressMode.ADAPTER.encodedSizeWithTag(
                        4,
                        value.long_press
                    )
                }
                if (value.short_press != ButtonPressMode.DO_NOT_CHANGE) {
                    size += ButtonPressMode.ADAPTER.encodedSizeWithTag(
                        5,
                        value.short_press
                    )
                }
                if (value.shutdown_click != ButtonPressMode.DO_NOT_CHANGE) {
                    size += ButtonPressMode.ADAPTER.encodedSizeWithTag(
                        6,
                        value.shutdown_click
                    )
                }
                if (value.shutdown_double_click != ButtonPressMode.DO_NOT_CHANGE) {
                    size += ButtonPressMode.ADAPTER.encodedSizeWithTag(
                        7,
                        value.shutdown_double_click
                    )
                }
                if (value.shutdown_triple_click != ButtonPressMode.DO_NOT_CHANGE) {
                    size += ButtonPressMode.ADAPTER.encodedSizeWithTag(
                        8,
                        value.shutdown_triple_click
                    )
                }
                if (value.shutdown_long_press != ButtonPressMode.DO_NOT_CHANGE) {
                    size += ButtonPressMode.ADAPTER.encodedSizeWithTag(
                        9,
                        value.shutdown_long_press
                    )
                }
                if (value.shutdown_short_press != ButtonPressMode.DO_NOT_CHANGE) {
                    size += ButtonPressMode.ADAPTER.encodedSizeWithTag(
                        10,
                        value.shutdown_short_press
                    )
                }
                // This is the same skip-the-default rule used in both encode methods; keeping the
                // three in step avoids a wrong length prefix.
                return size
            }

            // The reverse writer takes unknown fields first and then the fields from the highest tag down.
            override fun encode(writer: ReverseProtoWriter, value: ButtonPressOptions) {
                // Because the reverse writer builds the output from the end toward the front,
                // writing the unknown bytes first puts them at the very end of the message. Going
                // from tag 10 down to 1 then leaves tag 1 first. The final byte order matches the
                // forward ProtoWriter path below.
                writer.writeBytes(value.unknownFields)
                // Each guard mirrors encodedSize: a mode equal to DO_NOT_CHANGE writes nothing.
                if (value.shutdown_short_press != ButtonPressMode.DO_NOT_CHANGE) {
                    ButtonPressMode.ADAPTER.encodeWithTag(
                        writer,
                        10,
                        value.shutdown_short_press
                    )
                }
                if (value.shutdown_long_press != ButtonPressMode.DO_NOT_CHANGE) {
                    ButtonPressMode.ADAPTER.encodeWithTag(
                        writer,
                        9,
                        value.shutdown_long_press
                    )
                }
                if (value.shutdown_triple_click != ButtonPressMode.DO_NOT_CHANGE) {
                    ButtonPressMode.ADAPTER.encodeWithTag(
                        writer,
                        8,
                        value.shutdown_triple_click
                    )
                }
                if (value.shutdown_double_click != ButtonPressMode.DO_NOT_CHANGE) {
                    ButtonPressMode.ADAPTER.encodeWithTag(
                        writer,
                        7,
                        value.shutdown_double_click
                    )
                }
                if (value.shutdown_click != ButtonPressMode.DO_NOT_CHANGE) {
                    ButtonPressMode.ADAPTER.encodeWithTag(
                        writer,
                        6,
                        value.shutdown_click
                    )
                }
                if (value.short_press != ButtonPressMode.DO_NOT_CHANGE) {
                    ButtonPressMode.ADAPTER.encodeWithTag(
                        writer,
                        5,
                        value.short_press
                    )
                }
                if (value.long_press != ButtonPressMode.DO_NOT_CHANGE) {
                    ButtonPressMode.ADAPTER.encodeWithTag(
                        writer,
                        4,
                        value.long_press
                    )
                }
                if (value.triple_click != ButtonPressMode.DO_NOT_CHANGE) {
                    ButtonPressMode.ADAPTER.encodeWithTag(
                        writer,
                        3,
                        value.triple_click
                    )
                }
                if (value.double_click != ButtonPressMode.DO_NOT_CHANGE) {
                    ButtonPressMode.ADAPTER.encodeWithTag(
                        writer,
                        2,
                        value.double_click
                    )
                }
                if (value.click != ButtonPressMode.DO_NOT_CHANGE) {
                    ButtonPressMode.ADAPTER.encodeWithTag(writer, 1, value.click)
                }
            }

            // Forward encoding writes tags in ascending order and puts the unknown bytes last. The
            // output has the same bytes as the reverse path, so either writer gives identical
            // results.
            override fun encode(sink: ProtoWriter, value: ButtonPressOptions) {
                if (value.click != ButtonPressMode.DO_NOT_CHANGE) {
                    ButtonPressMode.ADAPTER.encodeWithTag(sink, 1, value.click)
                }
                if (value.double_click != ButtonPressMode.DO_NOT_CHANGE) {
                    ButtonPressMode.ADAPTER.encodeWithTag(sink, 2, value.double_click)
                }
                if (value.triple_click != ButtonPressMode.DO_NOT_CHANGE) {
                    ButtonPressMode.ADAPTER.encodeWithTag(sink, 3, value.triple_click)
                }
                if (value.long_press != ButtonPressMode.DO_NOT_CHANGE) {
                    ButtonPressMode.ADAPTER.encodeWithTag(sink, 4, value.long_press)
                }
                if (value.short_press != ButtonPressMode.DO_NOT_CHANGE) {
                    ButtonPressMode.ADAPTER.encodeWithTag(sink, 5, value.short_press)
                }
                if (value.shutdown_click != ButtonPressMode.DO_NOT_CHANGE) {
                    ButtonPressMode.ADAPTER.encodeWithTag(sink, 6, value.shutdown_click)
                }
                if (value.shutdown_double_click != ButtonPressMode.DO_NOT_CHANGE) {
                    ButtonPressMode.ADAPTER.encodeWithTag(
                        sink,
                        7,
                        value.shutdown_double_click
                    )
                }
                if (value.shutdown_triple_click != ButtonPressMode.DO_NOT_CHANGE) {
                    ButtonPressMode.ADAPTER.encodeWithTag(
                        sink,
                        8,
                        value.shutdown_triple_click
                    )
                }
                if (value.shutdown_long_press != ButtonPressMode.DO_NOT_CHANGE) {
                    ButtonPressMode.ADAPTER.encodeWithTag(
                        sink,
                        9,
                        value.shutdown_long_press
                    )
                }
                if (value.shutdown_short_press != ButtonPressMode.DO_NOT_CHANGE) {
                    ButtonPressMode.ADAPTER.encodeWithTag(
                        sink,
                        10,
                        value.shutdown_short_press
                    )
                }
                // Re-emitting the preserved bytes lets fields this class does not know about,
                // including unrecognised enum numbers captured by decode, survive a
                // decode-then-encode round trip.
                sink.writeBytes(value.unknownFields)
            }

            // Each local starts at DO_NOT_CHANGE, so a tag missing from the input leaves its mode
            // at the default. An empty input yields an all-default message with empty
            // unknownFields.
            override fun decode(reader: ProtoReader): ButtonPressOptions {
                var click: ButtonPressMode = ButtonPressMode.DO_NOT_CHANGE
                var double_click: ButtonPressMode = ButtonPressMode.DO_NOT_CHANGE
                var triple_click: ButtonPressMode = ButtonPressMode.DO_NOT_CHANGE
                var long_press: ButtonPressMode = ButtonPressMode.DO_NOT_CHANGE
                var short_press: ButtonPressMode = ButtonPressMode.DO_NOT_CHANGE
                var shutdown_click: ButtonPressMode = ButtonPressMode.DO_NOT_CHANGE
                var shutdown_double_click: ButtonPressMode = ButtonPressMode.DO_NOT_CHANGE
                var shutdown_triple_click: ButtonPressMode = ButtonPressMode.DO_NOT_CHANGE
                var shutdown_long_press: ButtonPressMode = ButtonPressMode.DO_NOT_CHANGE
                var shutdown_short_press: ButtonPressMode = ButtonPressMode.DO_NOT_CHANGE
                // The token from beginMessage must be passed back to
                // endMessageAndGetUnknownFields, which closes this message's bounds and hands over
                // the unknown bytes collected while reading.
                val token: Long = reader.beginMessage()
                while (true) {
                    // nextTag returns -1 when this message's bytes are used up. If the same tag
                    // appears more than once, the assignment in its branch runs again and the last
                    // value read wins.
                    when (val tag = reader.nextTag()) {
                        -1 -> {
                            // Building here, rather than after the loop, is the only way out of
                            // the while(true) loop on success.
                            return ButtonPressOptions(
                                click,
                                double_click,
                                triple_click,
                                long_press,
                                short_press,
                                shutdown_click,
                                shutdown_double_click,
                                shutdown_triple_click,
                                shutdown_long_press,
                                shutdown_short_press,
                                reader.endMessageAndGetUnknownFields(
                                    token
                                )
                            )
                        }

                        // When the enum number read is not a known ButtonPressMode, the adapter
                        // throws instead of returning. The catch stores the raw number as a VARINT
                        // unknown field under the same tag, and click keeps whatever value it held
                        // before. For example, an unrecognised number 42 under tag 1 leaves click
                        // at DO_NOT_CHANGE but still writes 42 back under tag 1 on re-encode.
                        1 -> try {
                            click = ButtonPressMode.ADAPTER.decode(reader)
                        } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
                            reader.addUnknownField(
                                tag,
                                FieldEncoding.VARINT,
                                e.value.toLong()
                            )
                        }

                        // Same recovery as tag 1: an unrecognised number is kept as a VARINT
                        // unknown field, and double_click keeps its earlier value.
                        2 -> try {
                            double_click = ButtonPressMode.ADAPTER.decode(reader)
                        } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
                            reader.addUnknownField(
                                tag,
                                FieldEncoding.VARINT,
                                e.value.toLong()
                            )
                        }

                        // An unrecognised number under tag 3 is stored as an unknown VARINT, and
                        // triple_click keeps its prior value.
                        3 -> try {
                            triple_click = ButtonPressMode.ADAPTER.decode(reader)
                        } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
                            reader.addUnknownField(
                                tag,
                                FieldEncoding.VARINT,
                                e.value.toLong()
                            )
                        }

                        // Tag 4 follows the same pattern. If the number is not recognised,
                        // long_press is left unchanged and the raw number is kept.
                        4 -> try {
                            long_press = ButtonPressMode.ADAPTER.decode(reader)
                        } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
                            reader.addUnknownField(
                                tag,
                                FieldEncoding.VARINT,
                                e.value.toLong()
                            )
                        }

                        // Tag 5 follows the same pattern. An unrecognised number leaves
                        // short_press unchanged and is kept among the unknown bytes.
                        5 -> try {
                            short_press = ButtonPressMode.ADAPTER.decode(reader)
                        } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
                            reader.addUnknownField(
                                tag,
                                FieldEncoding.VARINT,
                                e.value.toLong()
                            )
                        }

                        // Tag 6 follows the same pattern. shutdown_click changes only when the
                        // number maps to a known mode.
                        6 -> try {
                            shutdown_click = ButtonPressMode.ADAPTER.decode(reader)
                        } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
                            reader.addUnknownField(
                                tag,
                                FieldEncoding.VARINT,
                                e.value.toLong()
                            )
                        }

                        // Tag 7 follows the same pattern. An unrecognised number goes to
                        // unknownFields rather than into shutdown_double_click.
                        7 -> try {
                            shutdown_double_click = ButtonPressMode.ADAPTER.decode(reader)
                        } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
                            reader.addUnknownField(
                                tag,
                                FieldEncoding.VARINT,
                                e.value.toLong()
                            )
                        }

                        // Tag 8 follows the same pattern. shutdown_triple_click keeps its prior
                        // value if the number is not recognised.
                        8 -> try {
                            shutdown_triple_click = ButtonPressMode.ADAPTER.decode(reader)
                        } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
                            reader.addUnknownField(
                                tag,
                                FieldEncoding.VARINT,
                                e.value.toLong()
                            )
                        }

                        // Tag 9 follows the same pattern. The raw number is kept so it can be
                        // written back under tag 9.
                        9 -> try {
                            shutdown_long_press = ButtonPressMode.ADAPTER.decode(reader)
                        } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
                            reader.addUnknownField(
                                tag,
                                FieldEncoding.VARINT,
                                e.value.toLong()
                            )
                        }

                        // Tag 10 follows the same pattern, the highest tag this message models.
                        // Anything above it falls to the else branch.
                        10 -> try {
                            shutdown_short_press = ButtonPressMode.ADAPTER.decode(reader)
                        } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
                            reader.addUnknownField(
                                tag,
                                FieldEncoding.VARINT,
                                e.value.toLong()
                            )
                        }

                        else -> reader.readUnknownField(tag)
                    }
                }
            }

            // Only unknownFields is cleared. None of the ten modes is marked for redaction, so
            // they all pass through unchanged, and any unrecognised enum numbers captured by
            // decode are dropped along with the other unknown bytes.
            override fun redact(value: ButtonPressOptions): ButtonPressOptions {
                return value.copy(
                    unknownFields = ByteString.EMPTY
                )
            }
        }
    }
}
