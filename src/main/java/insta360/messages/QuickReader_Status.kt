/*
 * Holds one status report (format state, storage-card state, mode, version strings, open-file name
 * and size, power mode and hardware version) and converts it to and from protobuf bytes through
 * the Wire library. The immutable QuickReader_Status is read from bytes by ADAPTER.decode. Either
 * encode overload writes it after encodedSize has sized it. It is changed only through copy, or
 * through newBuilder followed by Builder.build. Every field follows proto3 rules: a value equal to
 * its default is never written, so after a round trip a default value and an absent one look the
 * same.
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
import com.squareup.wire.internal.sanitize
import okio.ByteString

/**
 * The first three fields are annotated constructor properties. The other five arrive as plain
 * parameters and become properties in the class body. Bytes under tags this class does not know
 * are held in unknownFields and written back out unchanged.
 */
public class QuickReader_Status(
  @field:WireField(
    tag = 1,
    adapter = "com.squareup.wire.ProtoAdapter#UINT32",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "formatState",
    schemaIndex = 0,
  )
  public val format_state: Int = 0,
  @field:WireField(
    tag = 2,
    adapter = "insta360.messages.StorageState#ADAPTER",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "tfCard",
    schemaIndex = 1,
  )
  public val tf_card: StorageState? = null,
  @field:WireField(
    tag = 3,
    adapter = "insta360.messages.QuickReader_Mode#ADAPTER",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "qrMode",
    schemaIndex = 2,
  )
  public val qr_mode: QuickReader_Mode = QuickReader_Mode.QuickReader_Mode_Vendor,
  version: String = "",
  openfile_name: String = "",
  openfile_size: Long = 0L,
  power_mode: QuickReader_Power_Mode = QuickReader_Power_Mode.QuickReader_Power_Mode_Unknown,
  hw_version: String = "",
  unknownFields: ByteString = ByteString.EMPTY
) : Message<QuickReader_Status, QuickReader_Status.Builder>(ADAPTER, unknownFields) {
  @field:WireField(
    tag = 4,
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 3,
  )
  public val version: String = version

  @field:WireField(
    tag = 5,
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "openfileName",
    schemaIndex = 4,
  )
  public val openfile_name: String = openfile_name

  /**
   * Carried as a UINT64 in a signed Long, so wire values of 2^63 and above read back as negative
   * numbers. A value of 0 is never written.
   */
  @field:WireField(
    tag = 6,
    adapter = "com.squareup.wire.ProtoAdapter#UINT64",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "openfileSize",
    schemaIndex = 5,
  )
  public val openfile_size: Long = openfile_size

  @field:WireField(
    tag = 7,
    adapter = "insta360.messages.QuickReader_Power_Mode#ADAPTER",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "powerMode",
    schemaIndex = 6,
  )
  public val power_mode: QuickReader_Power_Mode = power_mode

  @field:WireField(
    tag = 8,
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "hwVersion",
    schemaIndex = 7,
  )
  public val hw_version: String = hw_version

  /**
   * Copies every field and the unknown bytes into a fresh Builder, so later edits to the builder
   * never touch this instance.
   */
  public override fun newBuilder(): Builder {
    val builder = Builder()
    builder.format_state = format_state
    builder.tf_card = tf_card
    builder.qr_mode = qr_mode
    builder.version = version
    builder.openfile_name = openfile_name
    builder.openfile_size = openfile_size
    builder.power_mode = power_mode
    builder.hw_version = hw_version
    builder.addUnknownFields(unknownFields)
    return builder
  }

  /**
   * Compares the unknown bytes first, then each field by value. tf_card is compared through its
   * own equals, and two nulls count as equal.
   */
  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is QuickReader_Status) return false
    if (unknownFields != other.unknownFields) return false
    if (format_state != other.format_state) return false
    if (tf_card != other.tf_card) return false
    if (qr_mode != other.qr_mode) return false
    if (version != other.version) return false
    if (openfile_name != other.openfile_name) return false
    if (openfile_size != other.openfile_size) return false
    if (power_mode != other.power_mode) return false
    if (hw_version != other.hw_version) return false
    return true
  }

  /**
   * The result is cached in the inherited hashCode field, where 0 means not yet computed, so a
   * message whose hash really is 0 is recomputed on each call. Each step multiplies by 37 and adds
   * the next field's hash, with a null tf_card counting as 0.
   */
  override fun hashCode(): Int {
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + format_state.hashCode()
      result = result * 37 + (tf_card?.hashCode() ?: 0)
      result = result * 37 + qr_mode.hashCode()
      result = result * 37 + version.hashCode()
      result = result * 37 + openfile_name.hashCode()
      result = result * 37 + openfile_size.hashCode()
      result = result * 37 + power_mode.hashCode()
      result = result * 37 + hw_version.hashCode()
      hashCode = result
    }
    return result
  }

  /**
   * Lists the fields in tag order and leaves out tf_card only when it is null. Strings pass
   * through sanitize, and unknown bytes are never shown.
   */
  public override fun toString(): String {
    val result = mutableListOf<String>()
    result += """format_state=$format_state"""
    if (tf_card != null) result += """tf_card=$tf_card"""
    result += """qr_mode=$qr_mode"""
    result += """version=${sanitize(version)}"""
    result += """openfile_name=${sanitize(openfile_name)}"""
    result += """openfile_size=$openfile_size"""
    result += """power_mode=$power_mode"""
    result += """hw_version=${sanitize(hw_version)}"""
    return result.joinToString(prefix = "QuickReader_Status{", separator = ", ", postfix = "}")
  }

  /**
   * Returns a new instance with the named fields replaced. Unnamed ones, including the unknown
   * bytes, carry over as they are.
   */
  public fun copy(
    format_state: Int = this.format_state,
    tf_card: StorageState? = this.tf_card,
    qr_mode: QuickReader_Mode = this.qr_mode,
    version: String = this.version,
    openfile_name: String = this.openfile_name,
    openfile_size: Long = this.openfile_size,
    power_mode: QuickReader_Power_Mode = this.power_mode,
    hw_version: String = this.hw_version,
    unknownFields: ByteString = this.unknownFields
  ): QuickReader_Status = QuickReader_Status(format_state, tf_card, qr_mode, version, openfile_name,
      openfile_size, power_mode, hw_version, unknownFields)

  /**
   * Mutable counterpart used by newBuilder. Its defaults match the constructor's, so build() on a
   * fresh Builder equals QuickReader_Status().
   */
  public class Builder : Message.Builder<QuickReader_Status, Builder>() {
    @JvmField
    public var format_state: Int = 0

    @JvmField
    public var tf_card: StorageState? = null

    @JvmField
    public var qr_mode: QuickReader_Mode = QuickReader_Mode.QuickReader_Mode_Vendor

    @JvmField
    public var version: String = ""

    @JvmField
    public var openfile_name: String = ""

    @JvmField
    public var openfile_size: Long = 0L

    @JvmField
    public var power_mode: QuickReader_Power_Mode = QuickReader_Power_Mode.QuickReader_Power_Mode_Unknown

    @JvmField
    public var hw_version: String = ""

    // Gathers bytes added through addUnknownFields via buildUnknownFields, so unknown fields
    // survive a newBuilder then build round trip.
    public override fun build(): QuickReader_Status = QuickReader_Status(
      format_state = format_state,
      tf_card = tf_card,
      qr_mode = qr_mode,
      version = version,
      openfile_name = openfile_name,
      openfile_size = openfile_size,
      power_mode = power_mode,
      hw_version = hw_version,
      unknownFields = buildUnknownFields()
    )
  }

  public companion object {
    /**
     * The single codec for this type, also handed to Message by the constructor. It declares
     * length-delimited encoding, proto3 syntax, and the type URL used when the message is packed
     * into an Any.
     */
    @JvmField
    public val ADAPTER: ProtoAdapter<QuickReader_Status> = object : ProtoAdapter<QuickReader_Status>(
      FieldEncoding.LENGTH_DELIMITED, 
      QuickReader_Status::class, 
      "type.googleapis.com/insta360.messages.QuickReader_Status", 
      Syntax.PROTO_3, 
      null, 
      "commands/quickread_status.proto"
    ) {
      // Must skip exactly the fields encode skips, or a parent message would write a wrong length
      // prefix. Example: format_state 5 adds 2 bytes (one key byte for tag 1 and one varint byte).
      // version "1.0" adds 5 bytes (key, length 3, three bytes). Fields left at their defaults add
      // nothing.
      public override fun encodedSize(`value`: QuickReader_Status): Int {
        var size = value.unknownFields.size
        // format_state holds a UINT32 in a signed Int, so wire values of 2^31 and above show up as
        // negative Ints here.
        if (value.format_state != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(1, value.format_state)
        if (value.tf_card != null) size += StorageState.ADAPTER.encodedSizeWithTag(2, value.tf_card)
        if (value.qr_mode != QuickReader_Mode.QuickReader_Mode_Vendor) size += QuickReader_Mode.ADAPTER.encodedSizeWithTag(3, value.qr_mode)
        if (value.version != "") size += ProtoAdapter.STRING.encodedSizeWithTag(4, value.version)
        if (value.openfile_name != "") size += ProtoAdapter.STRING.encodedSizeWithTag(5, value.openfile_name)
        if (value.openfile_size != 0L) size += ProtoAdapter.UINT64.encodedSizeWithTag(6, value.openfile_size)
        if (value.power_mode != QuickReader_Power_Mode.QuickReader_Power_Mode_Unknown) size += QuickReader_Power_Mode.ADAPTER.encodedSizeWithTag(7, value.power_mode)
        if (value.hw_version != "") size += ProtoAdapter.STRING.encodedSizeWithTag(8, value.hw_version)
        return size
      }

      // The reverse writer takes unknown fields first, then the fields from the highest tag down.
      public override fun encode(writer: ReverseProtoWriter, `value`: QuickReader_Status) {
        writer.writeBytes(value.unknownFields)
        if (value.hw_version != "") ProtoAdapter.STRING.encodeWithTag(writer, 8, value.hw_version)
        if (value.power_mode != QuickReader_Power_Mode.QuickReader_Power_Mode_Unknown) QuickReader_Power_Mode.ADAPTER.encodeWithTag(writer, 7, value.power_mode)
        if (value.openfile_size != 0L) ProtoAdapter.UINT64.encodeWithTag(writer, 6, value.openfile_size)
        if (value.openfile_name != "") ProtoAdapter.STRING.encodeWithTag(writer, 5, value.openfile_name)
        if (value.version != "") ProtoAdapter.STRING.encodeWithTag(writer, 4, value.version)
        if (value.qr_mode != QuickReader_Mode.QuickReader_Mode_Vendor) QuickReader_Mode.ADAPTER.encodeWithTag(writer, 3, value.qr_mode)
        if (value.tf_card != null) StorageState.ADAPTER.encodeWithTag(writer, 2, value.tf_card)
        if (value.format_state != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 1, value.format_state)
      }

      // The forward writer emits known fields from tag 1 upward and appends the unknown bytes
      // last, giving the same byte order as the reverse overload.
      public override fun encode(writer: ProtoWriter, `value`: QuickReader_Status) {
        if (value.format_state != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 1, value.format_state)
        if (value.tf_card != null) StorageState.ADAPTER.encodeWithTag(writer, 2, value.tf_card)
        if (value.qr_mode != QuickReader_Mode.QuickReader_Mode_Vendor) QuickReader_Mode.ADAPTER.encodeWithTag(writer, 3, value.qr_mode)
        if (value.version != "") ProtoAdapter.STRING.encodeWithTag(writer, 4, value.version)
        if (value.openfile_name != "") ProtoAdapter.STRING.encodeWithTag(writer, 5, value.openfile_name)
        if (value.openfile_size != 0L) ProtoAdapter.UINT64.encodeWithTag(writer, 6, value.openfile_size)
        if (value.power_mode != QuickReader_Power_Mode.QuickReader_Power_Mode_Unknown) QuickReader_Power_Mode.ADAPTER.encodeWithTag(writer, 7, value.power_mode)
        if (value.hw_version != "") ProtoAdapter.STRING.encodeWithTag(writer, 8, value.hw_version)
        writer.writeBytes(value.unknownFields)
      }

      // Starts every field at its default and overwrites it for each tag found. A missing tag
      // keeps the default, and a repeated tag keeps the last value read. tf_card is replaced, not
      // merged.
      public override fun decode(reader: ProtoReader): QuickReader_Status {
        var format_state: Int = 0
        var tf_card: StorageState? = null
        var qr_mode: QuickReader_Mode = QuickReader_Mode.QuickReader_Mode_Vendor
        var version: String = ""
        var openfile_name: String = ""
        var openfile_size: Long = 0L
        var power_mode: QuickReader_Power_Mode = QuickReader_Power_Mode.QuickReader_Power_Mode_Unknown
        var hw_version: String = ""
        // The token from beginMessage must be handed to endMessageAndGetUnknownFields below, which
        // closes this message and returns its unknown bytes.
        val unknownFields = reader.beginMessage()
        while (true) {
          val tag = reader.nextTag()
          // -1 signals that this message's bytes are used up.
          if (tag == -1) break
          when (tag) {
            1 -> format_state = ProtoAdapter.UINT32.decode(reader)
            2 -> tf_card = StorageState.ADAPTER.decode(reader)
            // Unrecognised enum values are kept as unknown fields.
            3 -> try {
              qr_mode = QuickReader_Mode.ADAPTER.decode(reader)
            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              // qr_mode keeps its earlier value, and the raw number is written back later as an
              // unknown varint under tag 3.
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            4 -> version = ProtoAdapter.STRING.decode(reader)
            5 -> openfile_name = ProtoAdapter.STRING.decode(reader)
            6 -> openfile_size = ProtoAdapter.UINT64.decode(reader)
            7 -> try {
              power_mode = QuickReader_Power_Mode.ADAPTER.decode(reader)
            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              // power_mode keeps its earlier value while the raw number is saved under tag 7.
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            8 -> hw_version = ProtoAdapter.STRING.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return QuickReader_Status(
          format_state = format_state,
          tf_card = tf_card,
          qr_mode = qr_mode,
          version = version,
          openfile_name = openfile_name,
          openfile_size = openfile_size,
          power_mode = power_mode,
          hw_version = hw_version,
          unknownFields = reader.endMessageAndGetUnknownFields(unknownFields)
        )
      }

      // Passes a nested tf_card through its own adapter's redact and drops the unknown bytes.
      // Every other field is returned as it is.
      public override fun redact(`value`: QuickReader_Status): QuickReader_Status = value.copy(
        tf_card = value.tf_card?.let(StorageState.ADAPTER::redact),
        unknownFields = ByteString.EMPTY
      )
    }

    /**
     * Fixed value for Java serialization of Message instances.
     */
    private const val serialVersionUID: Long = 0L
  }
}
