/*
 * Defines an immutable protobuf message, GetFileExtra, that carries a uri, a numeric extra_type
 * and an optional GyroOptions. GyroOptions holds at most one of two nested ranges, IndexRange or
 * TimeRange. Each message class pairs with a mutable Builder for assembly and a companion ADAPTER
 * that the Wire runtime uses to size, encode, decode and redact it. The outer adapter hands the
 * gyro_options field to GyroOptions.ADAPTER, which in turn hands each range to its own adapter.
 * Tags an adapter does not recognise are kept as raw unknownFields bytes, so they survive a
 * decode-then-encode round trip.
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
import com.squareup.wire.internal.countNonNull
import com.squareup.wire.internal.sanitize
import okio.ByteString

/**
 * Fields use proto3 identity omission: an empty uri, a zero extra_type or a null gyro_options is
 * not written, and decoding input that lacks them yields the same defaults, so an absent field and
 * a default field cannot be told apart. Any tag other than 1, 2 or 3 ends up in unknownFields.
 */
class GetFileExtra(
    @WireField(
        tag = 1,
        adapter = "com.squareup.wire.ProtoAdapter#STRING",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 0,
    )
    @JvmField
    val uri: String = "",
    @WireField(
        tag = 2,
        adapter = "com.squareup.wire.ProtoAdapter#UINT32",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 1,
        jsonName = "extraType",
    )
    @JvmField
    val extra_type: Int = 0,
    @WireField(
        tag = 3,
        adapter = "insta360.messages.GetFileExtra${'$'}GyroOptions#ADAPTER",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 2,
        jsonName = "gyroOptions",
    )
    @JvmField
    val gyro_options: GetFileExtra.GyroOptions? = null,
    unknownFields: ByteString = ByteString.EMPTY,
) : Message<GetFileExtra, GetFileExtra.Builder>(ADAPTER, unknownFields) {
    /**
     * Returns a new instance in which every omitted parameter keeps this message's value,
     * including unknownFields, so unrecognised bytes carry over unless replaced explicitly.
     */
    fun copy(
        uri: String = this.uri,
        extra_type: Int = this.extra_type,
        gyro_options: GetFileExtra.GyroOptions? = this.gyro_options,
        unknownFields: ByteString = this.unknownFields,
    ): GetFileExtra = GetFileExtra(uri, extra_type, gyro_options, unknownFields)

    public override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is GetFileExtra) return false
        // unknownFields takes part in equality, so two messages with the same uri, extra_type and
        // gyro_options still differ if only one was decoded with extra unrecognised tags.
        if (unknownFields != other.unknownFields) return false
        if (uri != other.uri) return false
        if (extra_type != other.extra_type) return false
        // Delegates to GyroOptions.equals, which in turn compares the chosen range field by field.
        if (gyro_options != other.gyro_options) return false
        return true
    }

    public override fun hashCode(): Int {
        // hashCode here is the cache field inherited from Message, where zero means not computed
        // yet. The message is immutable, so a cached value stays valid. A combination whose hash
        // really is 0 is simply recomputed on every call.
        var result = hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            // Each step multiplies by 37 before adding the next field, so field order affects the
            // result; a null gyro_options adds 0.
            result = result * 37 + uri.hashCode()
            result = result * 37 + extra_type.hashCode()
            result = result * 37 + (gyro_options?.hashCode() ?: 0)
            hashCode = result
        }
        return result
    }

    /**
     * Copies every field and the unknown bytes into a fresh Builder, so calling build() on it with
     * no changes gives a message equal to this one.
     */
    public override fun newBuilder(): GetFileExtra.Builder {
        val builder = Builder()
        builder.uri = uri
        builder.extra_type = extra_type
        builder.gyro_options = gyro_options
        builder.addUnknownFields(unknownFields)
        return builder
    }

    public override fun toString(): String {
        val result = mutableListOf<String>()
        result += """uri=${sanitize(uri)}"""
        result += """extra_type=$extra_type"""
        // uri and extra_type are always listed, even at their defaults, while gyro_options appears
        // only when it is non-null.
        if (gyro_options != null) result += """gyro_options=$gyro_options"""
        return result.joinToString(prefix = "GetFileExtra{", separator = ", ", postfix = "}")
    }

    /**
     * Mutable counterpart whose public fields start at the same defaults as the constructor;
     * unknown bytes added through addUnknownFields are held until build().
     */
    public class Builder : Message.Builder<GetFileExtra, Builder>() {
      @JvmField
      public var uri: String = ""

      @JvmField
      public var extra_type: Int = 0

      @JvmField
      public var gyro_options: GetFileExtra.GyroOptions? = null

      /**
       * Takes a snapshot of the current field values and the accumulated unknown bytes into a new
       * immutable message, so later changes to the builder do not affect messages already built.
       */
      public override fun build(): GetFileExtra = GetFileExtra(
        uri = uri,
        extra_type = extra_type,
        gyro_options = gyro_options,
        unknownFields = buildUnknownFields()
      )
    }

    public companion object {
      /**
       * Single shared adapter for this type; the Message superclass receives it in the
       * constructor, so every instance encodes and decodes through it.
       */
      @JvmField
      public val ADAPTER: ProtoAdapter<GetFileExtra> = object : ProtoAdapter<GetFileExtra>(
        FieldEncoding.LENGTH_DELIMITED, 
        GetFileExtra::class, 
        "type.googleapis.com/insta360.messages.GetFileExtra", 
        Syntax.PROTO_3, 
        null, 
        "commands/get_file_extra.proto"
      ) {
        // Adds the tag-prefixed size of exactly the fields that encode writes, using the same
        // non-default checks, plus the raw unknown bytes. Example: uri "ab" with extra_type 5
        // costs 1 tag byte, 1 length byte and 2 bytes for uri, then 1 tag byte and 1 varint byte
        // for extra_type, which makes 6 bytes before the unknown fields.
        public override fun encodedSize(value: GetFileExtra): Int {
          var size = value.unknownFields.size
          if (value.uri != "") size += ProtoAdapter.STRING.encodedSizeWithTag(1, value.uri)
          // UINT32 reads the Int's bits as unsigned, so a negative extra_type such as -1 goes out
          // as 4294967295 in a 5-byte varint rather than being rejected.
          if (value.extra_type != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(2, value.extra_type)
          if (value.gyro_options != null) size += GyroOptions.ADAPTER.encodedSizeWithTag(3, value.gyro_options)
          return size
        }

        // Writes the known fields in ascending tag order, then appends the unknown bytes
        // unchanged, so re-encoding a decoded message places its unrecognised fields after the
        // known ones.
        public override fun encode(writer: ProtoWriter, `value`: GetFileExtra) {
          if (value.uri != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.uri)
          if (value.extra_type != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 2, value.extra_type)
          if (value.gyro_options != null) GyroOptions.ADAPTER.encodeWithTag(writer, 3, value.gyro_options)
          writer.writeBytes(value.unknownFields)
        }

        // ReverseProtoWriter fills its buffer from the end backwards, so the steps run in the
        // opposite order to the forward encoder while producing the same layout: tags 1, 2 and 3,
        // then the unknown fields.
        public override fun encode(writer: ReverseProtoWriter, `value`: GetFileExtra) {
          writer.writeBytes(value.unknownFields)
          if (value.gyro_options != null) GyroOptions.ADAPTER.encodeWithTag(writer, 3, value.gyro_options)
          if (value.extra_type != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 2, value.extra_type)
          if (value.uri != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.uri)
        }

        // Starts from the proto3 defaults and overwrites a field each time its tag appears. A
        // missing tag therefore leaves the default, and a repeated tag leaves the last value read.
        // For tag 3, a later GyroOptions replaces the earlier one as a whole.
        public override fun decode(reader: ProtoReader): GetFileExtra {
          var uri: String = ""
          var extra_type: Int = 0
          var gyro_options: GetFileExtra.GyroOptions? = null
          // The token from beginMessage must be handed back to endMessageAndGetUnknownFields once
          // nextTag returns -1, the end of this message. Tags outside 1 to 3 are stored by
          // readUnknownField and returned there as raw bytes.
          val unknownFields = reader.beginMessage(); while (true) { val tag = reader.nextTag(); when (tag) {
          -1 -> break
          1 -> uri = ProtoAdapter.STRING.decode(reader)
          2 -> extra_type = ProtoAdapter.UINT32.decode(reader)
          3 -> gyro_options = GyroOptions.ADAPTER.decode(reader)
          else -> reader.readUnknownField(tag) } }
          return GetFileExtra(
            uri = uri,
            extra_type = extra_type,
            gyro_options = gyro_options,
            unknownFields = reader.endMessageAndGetUnknownFields(unknownFields)
          )
        }

        // Keeps uri and extra_type as they are, redacts a present gyro_options through its own
        // adapter and empties unknownFields, so the copy carries no unrecognised bytes.
        public override fun redact(`value`: GetFileExtra): GetFileExtra = value.copy(
          gyro_options = value.gyro_options?.let(GyroOptions.ADAPTER::redact),
          unknownFields = ByteString.EMPTY
        )
      }

      /**
       * Fixed serialVersionUID for Java serialization of the message.
       */
      private const val serialVersionUID: Long = 0L
    }

    /**
     * Holds the oneof named Range: index_range and time_range share it, so a valid instance has
     * neither or exactly one of them set. A chosen range is written even when all of its own
     * values are zero, because only null leaves a branch out.
     */
    public class GyroOptions(
      @WireField(
        tag = 1,
        adapter = "insta360.messages.GetFileExtra${'$'}GyroOptions${'$'}IndexRange#ADAPTER",
        oneofName = "Range",
        schemaIndex = 0,
        jsonName = "indexRange",
      )
      @JvmField
      val index_range: GetFileExtra.GyroOptions.IndexRange? = null,
      @WireField(
        tag = 2,
        adapter = "insta360.messages.GetFileExtra${'$'}GyroOptions${'$'}TimeRange#ADAPTER",
        oneofName = "Range",
        schemaIndex = 1,
        jsonName = "timeRange",
      )
      @JvmField
      val time_range: GetFileExtra.GyroOptions.TimeRange? = null,
      unknownFields: ByteString = ByteString.EMPTY,
    ) : Message<GyroOptions, GyroOptions.Builder>(ADAPTER, unknownFields) {
      /**
       * Runs on every construction path, including Builder.build(), copy() and decode. Setting
       * both branches throws IllegalArgumentException with the message below, so input that
       * carries both tag 1 and tag 2 fails to decode.
       */
      init  {
        require(countNonNull(index_range, time_range) <= 1) {
              "At most one of index_range, time_range may be non-null"
            } 
      }

      /**
       * Goes through the same constructor check, so switching branches needs the other one passed
       * as null, for example copy(index_range = r, time_range = null) on an instance that held a
       * time_range.
       */
      public fun copy(
        index_range: GetFileExtra.GyroOptions.IndexRange? = this.index_range,
        time_range: GetFileExtra.GyroOptions.TimeRange? = this.time_range,
        unknownFields: ByteString = this.unknownFields,
      ): GetFileExtra.GyroOptions = GyroOptions(index_range, time_range, unknownFields)

      /**
       * Instances set to different branches are unequal even when the range values look alike.
       */
      public override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is GetFileExtra.GyroOptions) return false
        if (unknownFields != other.unknownFields) return false
        if (index_range != other.index_range) return false
        if (time_range != other.time_range) return false
        return true
      }

      public override fun hashCode(): Int {
        // Same caching scheme as GetFileExtra.hashCode; the unset branch contributes 0.
        var result = hashCode
        if (result == 0) {
          result = unknownFields.hashCode()
          result = result * 37 + (index_range?.hashCode() ?: 0)
          result = result * 37 + (time_range?.hashCode() ?: 0)
          hashCode = result
        }
        return result
      }

      /**
       * Both branches carry over. Setting the other branch on the builder without clearing this
       * one makes build() throw.
       */
      public override fun newBuilder(): GetFileExtra.GyroOptions.Builder {
        val builder = Builder()
        builder.index_range = index_range
        builder.time_range = time_range
        builder.addUnknownFields(unknownFields)
        return builder
      }

      /**
       * Lists only the branch that is set, so an instance with neither prints as GyroOptions{}.
       */
      public override fun toString(): String {
        val result = mutableListOf<String>()
        if (index_range != null) result += """index_range=$index_range"""
        if (time_range != null) result += """time_range=$time_range"""
        return result.joinToString(prefix = "GyroOptions{", separator = ", ", postfix = "}")
      }

      public class Builder : Message.Builder<GetFileExtra.GyroOptions, Builder>() {
        @JvmField
        public var index_range: GetFileExtra.GyroOptions.IndexRange? = null

        @JvmField
        public var time_range: GetFileExtra.GyroOptions.TimeRange? = null

        /**
         * Constructs through the constructor, so the at-most-one rule applies here as well.
         */
        public override fun build(): GetFileExtra.GyroOptions = GyroOptions(
          index_range = index_range,
          time_range = time_range,
          unknownFields = buildUnknownFields()
        )
      }

      /**
       * Index-based range made of start and count, both signed INT32 values taken as given, with
       * no range checks in this class.
       */
      public class IndexRange(
        @WireField(
          tag = 1,
          adapter = "com.squareup.wire.ProtoAdapter#INT32",
          label = WireField.Label.OMIT_IDENTITY,
          schemaIndex = 0,
        )
        @JvmField
        val start: Int = 0,
        @WireField(
          tag = 2,
          adapter = "com.squareup.wire.ProtoAdapter#INT32",
          label = WireField.Label.OMIT_IDENTITY,
          schemaIndex = 1,
        )
        @JvmField
        val count: Int = 0,
        unknownFields: ByteString = ByteString.EMPTY,
      ) : Message<IndexRange, IndexRange.Builder>(ADAPTER, unknownFields) {
        /**
         * Omitted parameters keep this range's values, unknownFields included.
         */
        public fun copy(
          start: Int = this.start,
          count: Int = this.count,
          unknownFields: ByteString = this.unknownFields,
        ): GetFileExtra.GyroOptions.IndexRange = IndexRange(start, count, unknownFields)

        public override fun equals(other: Any?): Boolean {
          if (other === this) return true
          if (other !is GetFileExtra.GyroOptions.IndexRange) return false
          if (unknownFields != other.unknownFields) return false
          if (start != other.start) return false
          if (count != other.count) return false
          return true
        }

        public override fun hashCode(): Int {
          // Fields enter the hash in the order start, then count, so IndexRange(1, 2) and
          // IndexRange(2, 1) generally hash differently.
          var result = hashCode
          if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + start.hashCode()
            result = result * 37 + count.hashCode()
            hashCode = result
          }
          return result
        }

        public override fun newBuilder(): GetFileExtra.GyroOptions.IndexRange.Builder {
          val builder = Builder()
          builder.start = start
          builder.count = count
          builder.addUnknownFields(unknownFields)
          return builder
        }

        /**
         * Both values are always printed, for example IndexRange{start=5, count=10}.
         */
        public override fun toString(): String {
          val result = mutableListOf<String>()
          result += """start=$start"""
          result += """count=$count"""
          return result.joinToString(prefix = "IndexRange{", separator = ", ", postfix = "}")
        }

        /**
         * Builder fields default to 0, matching the constructor, and build() adds the unknown
         * bytes collected so far.
         */
        public class Builder : Message.Builder<GetFileExtra.GyroOptions.IndexRange, Builder>() {
          @JvmField
          public var start: Int = 0

          @JvmField
          public var count: Int = 0

          public override fun build(): GetFileExtra.GyroOptions.IndexRange = IndexRange(
            start = start,
            count = count,
            unknownFields = buildUnknownFields()
          )
        }

        public companion object {
          /**
           * Adapter that GyroOptions.ADAPTER calls for tag 1.
           */
          @JvmField
          public val ADAPTER: ProtoAdapter<GetFileExtra.GyroOptions.IndexRange> = object : ProtoAdapter<GetFileExtra.GyroOptions.IndexRange>(
            FieldEncoding.LENGTH_DELIMITED, 
            GetFileExtra.GyroOptions.IndexRange::class, 
            "type.googleapis.com/insta360.messages.GetFileExtra.GyroOptions.IndexRange", 
            Syntax.PROTO_3, 
            null, 
            "commands/get_file_extra.proto"
          ) {
            // INT32 sign-extends negative values, so start = -1 costs 1 tag byte plus 10 varint
            // bytes, 11 in all, while start = 5 costs 2 and a zero value costs nothing.
            public override fun encodedSize(`value`: GetFileExtra.GyroOptions.IndexRange): Int {
              var size = value.unknownFields.size
              if (value.start != 0) size += ProtoAdapter.INT32.encodedSizeWithTag(1, value.start)
              if (value.count != 0) size += ProtoAdapter.INT32.encodedSizeWithTag(2, value.count)
              return size
            }

            // Forward order is start, then count, then the unknown bytes.
            public override fun encode(writer: ProtoWriter, `value`: GetFileExtra.GyroOptions.IndexRange) {
              if (value.start != 0) ProtoAdapter.INT32.encodeWithTag(writer, 1, value.start)
              if (value.count != 0) ProtoAdapter.INT32.encodeWithTag(writer, 2, value.count)
              writer.writeBytes(value.unknownFields)
            }

            // The same steps mirrored for the backward-filling writer, giving identical bytes.
            public override fun encode(writer: ReverseProtoWriter, `value`: GetFileExtra.GyroOptions.IndexRange) {
              writer.writeBytes(value.unknownFields)
              if (value.count != 0) ProtoAdapter.INT32.encodeWithTag(writer, 2, value.count)
              if (value.start != 0) ProtoAdapter.INT32.encodeWithTag(writer, 1, value.start)
            }

            // A missing tag decodes as 0, and a repeated tag keeps the last value read.
            public override fun decode(reader: ProtoReader): GetFileExtra.GyroOptions.IndexRange {
              var start: Int = 0
              var count: Int = 0
              val unknownFields = reader.beginMessage(); while (true) { val tag = reader.nextTag(); when (tag) {
              -1 -> break
              1 -> start = ProtoAdapter.INT32.decode(reader)
              2 -> count = ProtoAdapter.INT32.decode(reader)
              else -> reader.readUnknownField(tag) } }
              return IndexRange(
                start = start,
                count = count,
                unknownFields = reader.endMessageAndGetUnknownFields(unknownFields)
              )
            }

            // No field is marked for redaction, so start and count are kept and only the unknown
            // bytes are dropped.
            public override fun redact(`value`: GetFileExtra.GyroOptions.IndexRange): GetFileExtra.GyroOptions.IndexRange = value.copy(
              unknownFields = ByteString.EMPTY
            )
          }

          private const val serialVersionUID: Long = 0L
        }
      }

      /**
       * Counterpart of IndexRange that holds signed 64-bit start and duration values, again
       * without range checks.
       */
      public class TimeRange(
        @WireField(
          tag = 1,
          adapter = "com.squareup.wire.ProtoAdapter#INT64",
          label = WireField.Label.OMIT_IDENTITY,
          schemaIndex = 0,
        )
        @JvmField
        val start: Long = 0L,
        @WireField(
          tag = 2,
          adapter = "com.squareup.wire.ProtoAdapter#INT64",
          label = WireField.Label.OMIT_IDENTITY,
          schemaIndex = 1,
        )
        @JvmField
        val duration: Long = 0L,
        unknownFields: ByteString = ByteString.EMPTY,
      ) : Message<TimeRange, TimeRange.Builder>(ADAPTER, unknownFields) {
        /**
         * Omitted parameters keep this range's values, unknownFields included.
         */
        public fun copy(
          start: Long = this.start,
          duration: Long = this.duration,
          unknownFields: ByteString = this.unknownFields,
        ): GetFileExtra.GyroOptions.TimeRange = TimeRange(start, duration, unknownFields)

        public override fun equals(other: Any?): Boolean {
          if (other === this) return true
          if (other !is GetFileExtra.GyroOptions.TimeRange) return false
          if (unknownFields != other.unknownFields) return false
          if (start != other.start) return false
          if (duration != other.duration) return false
          return true
        }

        /**
         * Mixes start and then duration into the hash, using Long.hashCode for each.
         */
        public override fun hashCode(): Int {
          var result = hashCode
          if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + start.hashCode()
            result = result * 37 + duration.hashCode()
            hashCode = result
          }
          return result
        }

        public override fun newBuilder(): GetFileExtra.GyroOptions.TimeRange.Builder {
          val builder = Builder()
          builder.start = start
          builder.duration = duration
          builder.addUnknownFields(unknownFields)
          return builder
        }

        /**
         * Always prints both values, so a default instance shows TimeRange{start=0, duration=0}.
         */
        public override fun toString(): String {
          val result = mutableListOf<String>()
          result += """start=$start"""
          result += """duration=$duration"""
          return result.joinToString(prefix = "TimeRange{", separator = ", ", postfix = "}")
        }

        /**
         * Builder fields default to 0L, matching the constructor.
         */
        public class Builder : Message.Builder<GetFileExtra.GyroOptions.TimeRange, Builder>() {
          @JvmField
          public var start: Long = 0L

          @JvmField
          public var duration: Long = 0L

          public override fun build(): GetFileExtra.GyroOptions.TimeRange = TimeRange(
            start = start,
            duration = duration,
            unknownFields = buildUnknownFields()
          )
        }

        public companion object {
          /**
           * Adapter that GyroOptions.ADAPTER calls for tag 2.
           */
          @JvmField
          public val ADAPTER: ProtoAdapter<GetFileExtra.GyroOptions.TimeRange> = object : ProtoAdapter<GetFileExtra.GyroOptions.TimeRange>(
            FieldEncoding.LENGTH_DELIMITED, 
            GetFileExtra.GyroOptions.TimeRange::class, 
            "type.googleapis.com/insta360.messages.GetFileExtra.GyroOptions.TimeRange", 
            Syntax.PROTO_3, 
            null, 
            "commands/get_file_extra.proto"
          ) {
            // INT64 uses plain varints: a negative start takes 10 bytes after its tag byte, while
            // a value below 128 takes just 1.
            public override fun encodedSize(`value`: GetFileExtra.GyroOptions.TimeRange): Int {
              var size = value.unknownFields.size
              if (value.start != 0L) size += ProtoAdapter.INT64.encodedSizeWithTag(1, value.start)
              if (value.duration != 0L) size += ProtoAdapter.INT64.encodedSizeWithTag(2, value.duration)
              return size
            }

            // Forward order is start, then duration, then the unknown bytes.
            public override fun encode(writer: ProtoWriter, `value`: GetFileExtra.GyroOptions.TimeRange) {
              if (value.start != 0L) ProtoAdapter.INT64.encodeWithTag(writer, 1, value.start)
              if (value.duration != 0L) ProtoAdapter.INT64.encodeWithTag(writer, 2, value.duration)
              writer.writeBytes(value.unknownFields)
            }

            // The same steps mirrored for the backward-filling writer.
            public override fun encode(writer: ReverseProtoWriter, `value`: GetFileExtra.GyroOptions.TimeRange) {
              writer.writeBytes(value.unknownFields)
              if (value.duration != 0L) ProtoAdapter.INT64.encodeWithTag(writer, 2, value.duration)
              if (value.start != 0L) ProtoAdapter.INT64.encodeWithTag(writer, 1, value.start)
            }

            // Same default-then-overwrite loop as IndexRange, reading 64-bit values; the last
            // occurrence of each tag wins.
            public override fun decode(reader: ProtoReader): GetFileExtra.GyroOptions.TimeRange {
              var start: Long = 0L
              var duration: Long = 0L
              val unknownFields = reader.beginMessage(); while (true) { val tag = reader.nextTag(); when (tag) {
              -1 -> break
              1 -> start = ProtoAdapter.INT64.decode(reader)
              2 -> duration = ProtoAdapter.INT64.decode(reader)
              else -> reader.readUnknownField(tag) } }
              return TimeRange(
                start = start,
                duration = duration,
                unknownFields = reader.endMessageAndGetUnknownFields(unknownFields)
              )
            }

            // Keeps start and duration and drops only the unknown bytes.
            public override fun redact(`value`: GetFileExtra.GyroOptions.TimeRange): GetFileExtra.GyroOptions.TimeRange = value.copy(
              unknownFields = ByteString.EMPTY
            )
          }

          private const val serialVersionUID: Long = 0L
        }
      }

      public companion object {
        /**
         * Adapter that GetFileExtra.ADAPTER calls for tag 3.
         */
        @JvmField
        public val ADAPTER: ProtoAdapter<GetFileExtra.GyroOptions> = object : ProtoAdapter<GetFileExtra.GyroOptions>(
          FieldEncoding.LENGTH_DELIMITED, 
          GetFileExtra.GyroOptions::class, 
          "type.googleapis.com/insta360.messages.GetFileExtra.GyroOptions", 
          Syntax.PROTO_3, 
          null, 
          "commands/get_file_extra.proto"
        ) {
          // Passes both possibly null branches straight to encodedSizeWithTag, which counts 0 for
          // null, so only the set branch adds to the size. A set but all-zero IndexRange still
          // costs 2 bytes, a tag and a zero length, which is what lets the chosen branch survive
          // encoding.
          public override fun encodedSize(`value`: GetFileExtra.GyroOptions): Int {
            var size = value.unknownFields.size
            size += GetFileExtra.GyroOptions.IndexRange.ADAPTER.encodedSizeWithTag(1, value.index_range)
            size += GetFileExtra.GyroOptions.TimeRange.ADAPTER.encodedSizeWithTag(2, value.time_range)
            return size
          }

          // encodeWithTag skips null values, so at most one range is written before the unknown
          // bytes.
          public override fun encode(writer: ProtoWriter, `value`: GetFileExtra.GyroOptions) {
            GetFileExtra.GyroOptions.IndexRange.ADAPTER.encodeWithTag(writer, 1, value.index_range)
            GetFileExtra.GyroOptions.TimeRange.ADAPTER.encodeWithTag(writer, 2, value.time_range)
            writer.writeBytes(value.unknownFields)
          }

          // The same steps mirrored for the backward-filling writer: unknown bytes first, then tag
          // 2, then tag 1.
          public override fun encode(writer: ReverseProtoWriter, `value`: GetFileExtra.GyroOptions) {
            writer.writeBytes(value.unknownFields)
            GetFileExtra.GyroOptions.TimeRange.ADAPTER.encodeWithTag(writer, 2, value.time_range)
            GetFileExtra.GyroOptions.IndexRange.ADAPTER.encodeWithTag(writer, 1, value.index_range)
          }

          // A later tag does not clear the other branch: tag 2 followed by tag 1 leaves both
          // variables set, and the constructor then throws.
          public override fun decode(reader: ProtoReader): GetFileExtra.GyroOptions {
            var index_range: GetFileExtra.GyroOptions.IndexRange? = null
            var time_range: GetFileExtra.GyroOptions.TimeRange? = null
            val unknownFields = reader.beginMessage(); while (true) { val tag = reader.nextTag(); when (tag) {
            -1 -> break
            1 -> index_range = GetFileExtra.GyroOptions.IndexRange.ADAPTER.decode(reader)
            2 -> time_range = GetFileExtra.GyroOptions.TimeRange.ADAPTER.decode(reader)
            else -> reader.readUnknownField(tag) } }
            return GyroOptions(
              index_range = index_range,
              time_range = time_range,
              unknownFields = reader.endMessageAndGetUnknownFields(unknownFields)
            )
          }

          // Redacts whichever branch is set through its own adapter and drops the unknown bytes at
          // this level; the nested redactions drop theirs too.
          public override fun redact(`value`: GetFileExtra.GyroOptions): GetFileExtra.GyroOptions = value.copy(
            index_range = value.index_range?.let(GetFileExtra.GyroOptions.IndexRange.ADAPTER::redact),
            time_range = value.time_range?.let(GetFileExtra.GyroOptions.TimeRange.ADAPTER::redact),
            unknownFields = ByteString.EMPTY
          )
        }

        private const val serialVersionUID: Long = 0L
      }
    }
}
