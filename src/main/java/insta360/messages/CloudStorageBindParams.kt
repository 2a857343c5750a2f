/*
 * Models a proto3 message from cloud_storage.proto: an immutable value with eleven scalar fields
 * (strings, one uint32 held as Int, two doubles and a nested enum), plus the raw bytes of any
 * fields it does not know. The companion ADAPTER converts between this class and protobuf bytes.
 * It writes only fields that differ from their zero value, and when decoding it starts every field
 * at that zero value, so an absent field and a default field read back the same. Builder,
 * newBuilder and copy give three ways to produce changed instances, and all of them carry the
 * unknown bytes along.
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
import com.squareup.wire.internal.sanitize

/**
 * Each constructor default is the proto3 zero value for its field. The Builder fields, the locals
 * in decode and the skip checks in encode and encodedSize repeat these same values, so changing a
 * default in one place and not the others breaks round-trip equality.
 */
class CloudStorageBindParams(
  bind_status: CloudBindStatus = CloudBindStatus.NONE,
  user_name: String = "",
  token: String = "",
  uuid: String = "",
  endpoint: String = "",
  serial_num: String = "",
  device_type: String = "",
  is_token_timeout: Int = 0,
  domain_url: String = "",
  total_capacity: Double = 0.0,
  used_capacity: Double = 0.0,
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<CloudStorageBindParams, CloudStorageBindParams.Builder>(ADAPTER, unknownFields) {
  /**
   * The adapter string names the nested enum's ADAPTER, with the class separator written as a
   * dollar sign. OMIT_IDENTITY means NONE, the enum's zero value, is never put on the wire.
   */
  @field:WireField(
    tag = 1,
    adapter = "insta360.messages.CloudStorageBindParams${'$'}CloudBindStatus#ADAPTER",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "bindStatus",
    schemaIndex = 0,
  )
  @JvmField
  val bind_status: CloudBindStatus = bind_status

  @field:WireField(
    tag = 2,
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "userName",
    schemaIndex = 1,
  )
  @JvmField
  val user_name: String = user_name

  @field:WireField(
    tag = 3,
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 2,
  )
  @JvmField
  val token: String = token

  @field:WireField(
    tag = 4,
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 3,
  )
  @JvmField
  val uuid: String = uuid

  @field:WireField(
    tag = 5,
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 4,
  )
  @JvmField
  val endpoint: String = endpoint

  @field:WireField(
    tag = 6,
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "serialNum",
    schemaIndex = 5,
  )
  @JvmField
  val serial_num: String = serial_num

  @field:WireField(
    tag = 7,
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "deviceType",
    schemaIndex = 6,
  )
  @JvmField
  val device_type: String = device_type

  /**
   * The field is declared uint32 but is held in a signed Kotlin Int. It is treated as absent only
   * when it equals 0.
   */
  @field:WireField(
    tag = 8,
    adapter = "com.squareup.wire.ProtoAdapter#UINT32",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "isTokenTimeout",
    schemaIndex = 7,
  )
  @JvmField
  val is_token_timeout: Int = is_token_timeout

  @field:WireField(
    tag = 9,
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "domainUrl",
    schemaIndex = 8,
  )
  @JvmField
  val domain_url: String = domain_url

  /**
   * The two capacity fields are proto doubles (fixed 64-bit). They are skipped on encode only when
   * Double.equals(0.0) holds, so -0.0 and NaN are still written.
   */
  @field:WireField(
    tag = 10,
    adapter = "com.squareup.wire.ProtoAdapter#DOUBLE",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "totalCapacity",
    schemaIndex = 9,
  )
  @JvmField
  val total_capacity: Double = total_capacity

  @field:WireField(
    tag = 11,
    adapter = "com.squareup.wire.ProtoAdapter#DOUBLE",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "usedCapacity",
    schemaIndex = 10,
  )
  @JvmField
  val used_capacity: Double = used_capacity

  /**
   * Copies every declared field and the unknown bytes into a fresh Builder, so build() on an
   * unchanged builder gives a message equal to this one.
   */
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.bind_status = bind_status
    builder.user_name = user_name
    builder.token = token
    builder.uuid = uuid
    builder.endpoint = endpoint
    builder.serial_num = serial_num
    builder.device_type = device_type
    builder.is_token_timeout = is_token_timeout
    builder.domain_url = domain_url
    builder.total_capacity = total_capacity
    builder.used_capacity = used_capacity
    builder.addUnknownFields(unknownFields)
    return builder
  }

  /**
   * Unknown bytes take part in equality, so two messages with the same declared fields but
   * different unrecognised trailing data are not equal. The doubles are compared with Kotlin's !=
   * on statically typed Double, which follows IEEE rules.
   */
  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is CloudStorageBindParams) return false
    if (unknownFields != other.unknownFields) return false
    if (bind_status != other.bind_status) return false
    if (user_name != other.user_name) return false
    if (token != other.token) return false
    if (uuid != other.uuid) return false
    if (endpoint != other.endpoint) return false
    if (serial_num != other.serial_num) return false
    if (device_type != other.device_type) return false
    if (is_token_timeout != other.is_token_timeout) return false
    if (domain_url != other.domain_url) return false
    if (total_capacity != other.total_capacity) return false
    if (used_capacity != other.used_capacity) return false
    return true
  }

  /**
   * Caches the result in the inherited hashCode field and uses 0 to mean "not yet computed". A
   * message whose real hash works out to 0 is therefore recomputed on every call. The fold order
   * (unknown bytes first, then fields by tag, each step times 37) must stay in step with the
   * fields that equals checks.
   */
  override fun hashCode(): Int {
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + bind_status.hashCode()
      result = result * 37 + user_name.hashCode()
      result = result * 37 + token.hashCode()
      result = result * 37 + uuid.hashCode()
      result = result * 37 + endpoint.hashCode()
      result = result * 37 + serial_num.hashCode()
      result = result * 37 + device_type.hashCode()
      result = result * 37 + is_token_timeout.hashCode()
      result = result * 37 + domain_url.hashCode()
      result = result * 37 + total_capacity.hashCode()
      result = result * 37 + used_capacity.hashCode()
      hashCode = result
    }
    return result
  }

  /**
   * Strings pass through sanitize before they are joined, while the enum and the numbers are
   * printed directly. The output has the form CloudStorageBindParams{bind_status=NONE,
   * user_name=..., ...}, listing fields in tag order.
   */
  override fun toString(): String {
    val result = mutableListOf<String>()
    result += """bind_status=$bind_status"""
    result += """user_name=${sanitize(user_name)}"""
    result += """token=${sanitize(token)}"""
    result += """uuid=${sanitize(uuid)}"""
    result += """endpoint=${sanitize(endpoint)}"""
    result += """serial_num=${sanitize(serial_num)}"""
    result += """device_type=${sanitize(device_type)}"""
    result += """is_token_timeout=$is_token_timeout"""
    result += """domain_url=${sanitize(domain_url)}"""
    result += """total_capacity=$total_capacity"""
    result += """used_capacity=$used_capacity"""
    return result.joinToString(prefix = "CloudStorageBindParams{", separator = ", ", postfix = "}")
  }

  /**
   * Any argument left out keeps this instance's value, including unknownFields. For example,
   * copy(token = "") gives a message whose token is omitted on encode and whose other fields are
   * unchanged.
   */
  fun copy(
    bind_status: CloudBindStatus = this.bind_status,
    user_name: String = this.user_name,
    token: String = this.token,
    uuid: String = this.uuid,
    endpoint: String = this.endpoint,
    serial_num: String = this.serial_num,
    device_type: String = this.device_type,
    is_token_timeout: Int = this.is_token_timeout,
    domain_url: String = this.domain_url,
    total_capacity: Double = this.total_capacity,
    used_capacity: Double = this.used_capacity,
    unknownFields: ByteString = this.unknownFields,
  ): CloudStorageBindParams = CloudStorageBindParams(bind_status, user_name, token, uuid, endpoint,
      serial_num, device_type, is_token_timeout, domain_url, total_capacity, used_capacity,
      unknownFields)

  /**
   * A mutable counterpart whose fields start at the same zero values as the constructor. The
   * fluent setters return this so calls can be chained. The unknown bytes are held by the base
   * builder and are filled through addUnknownFields.
   */
  class Builder : Message.Builder<CloudStorageBindParams, Builder>() {
    @JvmField
    var bind_status: CloudBindStatus = CloudBindStatus.NONE

    @JvmField
    var user_name: String = ""

    @JvmField
    var token: String = ""

    @JvmField
    var uuid: String = ""

    @JvmField
    var endpoint: String = ""

    @JvmField
    var serial_num: String = ""

    @JvmField
    var device_type: String = ""

    @JvmField
    var is_token_timeout: Int = 0

    @JvmField
    var domain_url: String = ""

    @JvmField
    var total_capacity: Double = 0.0

    @JvmField
    var used_capacity: Double = 0.0

    fun bind_status(bind_status: CloudBindStatus): Builder {
      this.bind_status = bind_status
      return this
    }

    fun user_name(user_name: String): Builder {
      this.user_name = user_name
      return this
    }

    fun token(token: String): Builder {
      this.token = token
      return this
    }

    fun uuid(uuid: String): Builder {
      this.uuid = uuid
      return this
    }

    fun endpoint(endpoint: String): Builder {
      this.endpoint = endpoint
      return this
    }

    fun serial_num(serial_num: String): Builder {
      this.serial_num = serial_num
      return this
    }

    fun device_type(device_type: String): Builder {
      this.device_type = device_type
      return this
    }

    fun is_token_timeout(is_token_timeout: Int): Builder {
      this.is_token_timeout = is_token_timeout
      return this
    }

    fun domain_url(domain_url: String): Builder {
      this.domain_url = domain_url
      return this
    }

    fun total_capacity(total_capacity: Double): Builder {
      this.total_capacity = total_capacity
      return this
    }

    fun used_capacity(used_capacity: Double): Builder {
      this.used_capacity = used_capacity
      return this
    }

    // Builds a message from the current field values and the unknown bytes collected so far. The
    // builder stays usable afterwards.
    override fun build(): CloudStorageBindParams = CloudStorageBindParams(
      bind_status = bind_status,
      user_name = user_name,
      token = token,
      uuid = uuid,
      endpoint = endpoint,
      serial_num = serial_num,
      device_type = device_type,
      is_token_timeout = is_token_timeout,
      domain_url = domain_url,
      total_capacity = total_capacity,
      used_capacity = used_capacity,
      unknownFields = buildUnknownFields()
    )
  }

  /**
   * Each constant carries its wire integer through value. NONE is 0, which makes it the proto3
   * default that is omitted on encode.
   */
  enum class CloudBindStatus(
    override val value: Int,
  ) : WireEnum {
    NONE(0),
    BOUND(1),
    NOT_BOUND(2),
    ;

    companion object {
      /**
       * EnumAdapter uses NONE as the identity value for proto3. When fromValue returns null, the
       * adapter throws EnumConstantNotFoundException, and decode in the outer adapter catches it.
       */
      @JvmField
      val ADAPTER: ProtoAdapter<CloudBindStatus> = object : EnumAdapter<CloudBindStatus>(
        CloudBindStatus::class,
        Syntax.PROTO_3,
        NONE
      ) {
        override fun fromValue(`value`: Int): CloudBindStatus? = CloudBindStatus.fromValue(value)
      }

      /**
       * Maps a wire integer to its constant and returns null for any number other than 0, 1 or 2.
       * For example, fromValue(2) gives NOT_BOUND and fromValue(7) gives null.
       */
      @JvmStatic
      public fun fromValue(`value`: Int): CloudBindStatus? = when (value) {
        0 -> NONE
        1 -> BOUND
        2 -> NOT_BOUND
        else -> null
      }
    }
  }

  companion object {
    /**
     * Encodes the message as a length-delimited value, registered under the shown type URL and
     * source file. encodedSize, both encode overloads and decode must all agree on the same
     * tag-to-field mapping.
     */
    @JvmField
    val ADAPTER: ProtoAdapter<CloudStorageBindParams> = object :
        ProtoAdapter<CloudStorageBindParams>(
      FieldEncoding.LENGTH_DELIMITED, 
      CloudStorageBindParams::class, 
      "type.googleapis.com/insta360.messages.CloudStorageBindParams", 
      Syntax.PROTO_3, 
      null, 
      "cloud_storage.proto"
    ) {
      // Adds up the bytes the forward encode will produce: the unknown bytes plus, for each
      // non-default field, its tag and payload. Any field skipped here must also be skipped in
      // both encode methods, or the length prefix written by an enclosing message will be wrong.
      override fun encodedSize(`value`: CloudStorageBindParams): Int {
        var size = value.unknownFields.size
        if (value.bind_status != CloudBindStatus.NONE) size +=
            CloudBindStatus.ADAPTER.encodedSizeWithTag(1, value.bind_status)
        if (value.user_name != "") size += ProtoAdapter.STRING.encodedSizeWithTag(2,
            value.user_name)
        if (value.token != "") size += ProtoAdapter.STRING.encodedSizeWithTag(3, value.token)
        if (value.uuid != "") size += ProtoAdapter.STRING.encodedSizeWithTag(4, value.uuid)
        if (value.endpoint != "") size += ProtoAdapter.STRING.encodedSizeWithTag(5, value.endpoint)
        if (value.serial_num != "") size += ProtoAdapter.STRING.encodedSizeWithTag(6,
            value.serial_num)
        if (value.device_type != "") size += ProtoAdapter.STRING.encodedSizeWithTag(7,
            value.device_type)
        if (value.is_token_timeout != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(8,
            value.is_token_timeout)
        if (value.domain_url != "") size += ProtoAdapter.STRING.encodedSizeWithTag(9,
            value.domain_url)
        // Double.equals separates -0.0 from 0.0. For example, used_capacity = -0.0 adds 9 bytes
        // here (a one-byte tag plus eight payload bytes) and is written by encode, matching what
        // this method counts.
        if (!value.total_capacity.equals(0.0)) size += ProtoAdapter.DOUBLE.encodedSizeWithTag(10,
            value.total_capacity)
        if (!value.used_capacity.equals(0.0)) size += ProtoAdapter.DOUBLE.encodedSizeWithTag(11,
            value.used_capacity)
        return size
      }

      // Writes the set fields in ascending tag order, then appends the unknown bytes unchanged, so
      // fields this class does not recognise survive a decode and re-encode.
      override fun encode(writer: ProtoWriter, `value`: CloudStorageBindParams) {
        if (value.bind_status != CloudBindStatus.NONE) CloudBindStatus.ADAPTER.encodeWithTag(writer,
            1, value.bind_status)
        if (value.user_name != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.user_name)
        if (value.token != "") ProtoAdapter.STRING.encodeWithTag(writer, 3, value.token)
        if (value.uuid != "") ProtoAdapter.STRING.encodeWithTag(writer, 4, value.uuid)
        if (value.endpoint != "") ProtoAdapter.STRING.encodeWithTag(writer, 5, value.endpoint)
        if (value.serial_num != "") ProtoAdapter.STRING.encodeWithTag(writer, 6, value.serial_num)
        if (value.device_type != "") ProtoAdapter.STRING.encodeWithTag(writer, 7,
            value.device_type)
        if (value.is_token_timeout != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 8,
            value.is_token_timeout)
        if (value.domain_url != "") ProtoAdapter.STRING.encodeWithTag(writer, 9, value.domain_url)
        if (!value.total_capacity.equals(0.0)) ProtoAdapter.DOUBLE.encodeWithTag(writer, 10,
            value.total_capacity)
        if (!value.used_capacity.equals(0.0)) ProtoAdapter.DOUBLE.encodeWithTag(writer, 11,
            value.used_capacity)
        writer.writeBytes(value.unknownFields)
      }

      // ReverseProtoWriter builds the output from the end backwards, so the steps run in the
      // opposite order: unknown bytes first, then tags 11 down to 1. The result has the same byte
      // layout as the forward encode.
      override fun encode(writer: ReverseProtoWriter, `value`: CloudStorageBindParams) {
        writer.writeBytes(value.unknownFields)
        if (!value.used_capacity.equals(0.0)) ProtoAdapter.DOUBLE.encodeWithTag(writer, 11,
            value.used_capacity)
        if (!value.total_capacity.equals(0.0)) ProtoAdapter.DOUBLE.encodeWithTag(writer, 10,
            value.total_capacity)
        if (value.domain_url != "") ProtoAdapter.STRING.encodeWithTag(writer, 9, value.domain_url)
        if (value.is_token_timeout != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 8,
            value.is_token_timeout)
        if (value.device_type != "") ProtoAdapter.STRING.encodeWithTag(writer, 7,
            value.device_type)
        if (value.serial_num != "") ProtoAdapter.STRING.encodeWithTag(writer, 6, value.serial_num)
        if (value.endpoint != "") ProtoAdapter.STRING.encodeWithTag(writer, 5, value.endpoint)
        if (value.uuid != "") ProtoAdapter.STRING.encodeWithTag(writer, 4, value.uuid)
        if (value.token != "") ProtoAdapter.STRING.encodeWithTag(writer, 3, value.token)
        if (value.user_name != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.user_name)
        if (value.bind_status != CloudBindStatus.NONE) CloudBindStatus.ADAPTER.encodeWithTag(writer,
            1, value.bind_status)
      }

      // Each local starts at its zero value and is replaced only when its tag appears. If a tag
      // occurs twice, the last occurrence wins because each one is a plain assignment.
      override fun decode(reader: ProtoReader): CloudStorageBindParams {
        var bind_status: CloudBindStatus = CloudBindStatus.NONE
        var user_name = ""
        var token = ""
        var uuid = ""
        var endpoint = ""
        var serial_num = ""
        var device_type = ""
        var is_token_timeout = 0
        var domain_url = ""
        var total_capacity = 0.0
        var used_capacity = 0.0
        // forEachTag runs the block once for each field on the wire and returns whatever was
        // passed to readUnknownField or addUnknownField, packed into a ByteString. That ByteString
        // becomes the message's unknownFields.
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            // An enum number that fromValue does not map to is kept as an unknown varint field
            // under tag 1, and bind_status keeps its previous value. For example, a wire value of
            // 5 leaves bind_status at NONE and puts tag 1 with value 5 into the unknown bytes,
            // which encode writes back out.
            1 -> try {
                bind_status = CloudBindStatus.ADAPTER.decode(reader)
              } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
                reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
              }
            2 -> user_name = ProtoAdapter.STRING.decode(reader)
            3 -> token = ProtoAdapter.STRING.decode(reader)
            4 -> uuid = ProtoAdapter.STRING.decode(reader)
            5 -> endpoint = ProtoAdapter.STRING.decode(reader)
            6 -> serial_num = ProtoAdapter.STRING.decode(reader)
            7 -> device_type = ProtoAdapter.STRING.decode(reader)
            8 -> is_token_timeout = ProtoAdapter.UINT32.decode(reader)
            9 -> domain_url = ProtoAdapter.STRING.decode(reader)
            10 -> total_capacity = ProtoAdapter.DOUBLE.decode(reader)
            11 -> used_capacity = ProtoAdapter.DOUBLE.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return CloudStorageBindParams(
          bind_status = bind_status,
          user_name = user_name,
          token = token,
          uuid = uuid,
          endpoint = endpoint,
          serial_num = serial_num,
          device_type = device_type,
          is_token_timeout = is_token_timeout,
          domain_url = domain_url,
          total_capacity = total_capacity,
          used_capacity = used_capacity,
          unknownFields = unknownFields
        )
      }

      // Returns a copy in which only the unknown bytes are cleared, leaving all eleven declared
      // fields as they were.
      override fun redact(`value`: CloudStorageBindParams): CloudStorageBindParams = value.copy(
          unknownFields = ByteString.EMPTY)
    }

    /**
     * Fixes the Java serialization version for instances of this message.
     */
    private const val serialVersionUID: Long = 0L

    /**
     * Lets a caller set Builder fields in a lambda and get the built message back, for example
     * build { token = "t"; is_token_timeout = 1 }.
     */
    inline fun build(body: Builder.() -> Unit): CloudStorageBindParams = Builder().apply(body).build()
  }
}
