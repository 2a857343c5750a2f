/*
 * Models a proto3 message that pairs a main view rectangle and a sub view rectangle with a time
 * range, a list of per-view data entries and an optional smoothing window length, and converts it
 * to and from protobuf bytes through Wire. MultiViewInfo and its nested RectInfo each combine an
 * immutable value class, a mutable Builder and a ProtoAdapter held in ADAPTER. The adapter
 * computes the encoded size, writes forward or in reverse, reads, and redacts. MultiViewInfo's
 * adapter delegates its rectangles to RectInfo.ADAPTER and its list entries to ViewData.ADAPTER.
 * Tags the decoder does not recognize are kept as unknownFields and written back out on encode.
 */
package insta360.cloud.message

import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.WireField
import com.squareup.wire.internal.immutableCopyOf
import com.squareup.wire.internal.redactElements
import com.squareup.wire.FieldEncoding
import com.squareup.wire.ProtoReader
import com.squareup.wire.Syntax
import okio.ByteString

/**
 * Fields marked OMIT_IDENTITY are left off the wire when they hold their default. A null rectangle
 * is not written at all, and a time of exactly 0.0 is omitted, so it decodes the same as one never
 * set. smoothWinLen uses the Int32Value wrapper adapter instead, so null and 0 stay distinct after
 * a round trip.
 */
class MultiViewInfo(
    @JvmField
    @field:WireField(adapter = "insta360.cloud.message.MultiViewInfo${'$'}RectInfo#ADAPTER", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 0, tag = 1)
    val mainView: RectInfo? = null,
    @JvmField
    @field:WireField(adapter = "insta360.cloud.message.MultiViewInfo${'$'}RectInfo#ADAPTER", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 1, tag = 2)
    val subView: RectInfo? = null,
    @JvmField
    @field:WireField(adapter = "com.squareup.wire.ProtoAdapter#DOUBLE", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 2, tag = 3)
    val startTimeMs: Double = 0.0,
    @JvmField
    @field:WireField(adapter = "com.squareup.wire.ProtoAdapter#DOUBLE", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 3, tag = 4)
    val endTimeMs: Double = 0.0,
    subViewData: List<ViewData> = emptyList(),
    @JvmField
    @field:WireField(adapter = "com.squareup.wire.ProtoAdapter#INT32_VALUE", schemaIndex = 5, tag = 6)
    val smoothWinLen: Int? = null,
    unknownFields: ByteString = ByteString.EMPTY
) : Message<MultiViewInfo, MultiViewInfo.Builder>(ADAPTER, unknownFields) {
    /**
     * subViewData is declared in the class body rather than as a constructor property because the
     * constructor argument is first passed through immutableCopyOf under the field name.
     */
    @JvmField
    @field:WireField(adapter = "insta360.cloud.message.ViewData#ADAPTER", label = WireField.Label.REPEATED, schemaIndex = 4, tag = 5)
    val subViewData: List<ViewData> = immutableCopyOf("subViewData", subViewData)

    /**
     * Copies every field, including the unknown bytes, into a fresh Builder, so calling build() on
     * an untouched builder yields a message equal to this one.
     */
    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.mainView = mainView
        builder.subView = subView
        builder.startTimeMs = startTimeMs
        builder.endTimeMs = endTimeMs
        builder.subViewData = subViewData
        builder.smoothWinLen = smoothWinLen
        builder.addUnknownFields(unknownFields)
        return builder
    }

    /**
     * Compares unknownFields first and then each field in tag order. Two messages that hold the
     * same known values but carried different unrecognized tags are therefore not equal.
     */
    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is MultiViewInfo) return false
        if (unknownFields != other.unknownFields) return false
        if (mainView != other.mainView) return false
        if (subView != other.subView) return false
        if (startTimeMs != other.startTimeMs) return false
        if (endTimeMs != other.endTimeMs) return false
        if (subViewData != other.subViewData) return false
        if (smoothWinLen != other.smoothWinLen) return false
        return true
    }

    /**
     * The hash is cached in the base class's hashCode field, where 0 means not yet computed, so a
     * message whose computed hash happens to be 0 is recomputed on each call. Each step multiplies
     * by 37 and adds the next field, and null nested values count as 0.
     */
    override fun hashCode(): Int {
        var result = super.hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + (mainView?.hashCode() ?: 0)
            result = result * 37 + (subView?.hashCode() ?: 0)
            result = result * 37 + startTimeMs.hashCode()
            result = result * 37 + endTimeMs.hashCode()
            result = result * 37 + subViewData.hashCode()
            result = result * 37 + (smoothWinLen?.hashCode() ?: 0)
            super.hashCode = result
        }
        return result
    }

    /**
     * Builds a summary that leaves out null rectangles, a null smoothWinLen and an empty
     * subViewData but always shows both times. A default instance prints as
     * MultiViewInfo{startTimeMs=0.0, endTimeMs=0.0}.
     */
    override fun toString(): String {
        val arrayList = ArrayList<String>()
        mainView?.let { arrayList.add("mainView=$it") }
        subView?.let { arrayList.add("subView=$it") }
        arrayList.add("startTimeMs=$startTimeMs")
        arrayList.add("endTimeMs=$endTimeMs")
        if (subViewData.isNotEmpty()) {
            arrayList.add("subViewData=$subViewData")
        }
        smoothWinLen?.let { arrayList.add("smoothWinLen=$it") }
        return arrayList.joinToString(prefix = "MultiViewInfo{", separator = ", ", postfix = "}")
    }

    /**
     * Any argument left out keeps this message's value. The result goes through the primary
     * constructor, so subViewData passes through immutableCopyOf again.
     */
    fun copy(
        mainView: RectInfo? = this.mainView,
        subView: RectInfo? = this.subView,
        startTimeMs: Double = this.startTimeMs,
        endTimeMs: Double = this.endTimeMs,
        subViewData: List<ViewData> = this.subViewData,
        smoothWinLen: Int? = this.smoothWinLen,
        unknownFields: ByteString = this.unknownFields
    ): MultiViewInfo = MultiViewInfo(mainView, subView, startTimeMs, endTimeMs, subViewData, smoothWinLen, unknownFields)

    /**
     * Mutable counterpart used by newBuilder. Its fields start at the same defaults as the
     * constructor, and build() attaches whatever unknown fields were added to the builder.
     */
    class Builder : Message.Builder<MultiViewInfo, Builder>() {
        @JvmField
        var mainView: RectInfo? = null

        @JvmField
        var subView: RectInfo? = null

        @JvmField
        var startTimeMs = 0.0

        @JvmField
        var endTimeMs = 0.0

        @JvmField
        var smoothWinLen: Int? = null

        // Whatever list is assigned here reaches the constructor on build(), where it passes
        // through immutableCopyOf.
        @JvmField
        var subViewData = emptyList<ViewData>()

        override fun build(): MultiViewInfo {
            return MultiViewInfo(
                mainView,
                subView,
                startTimeMs,
                endTimeMs,
                subViewData,
                smoothWinLen,
                buildUnknownFields()
            )
        }
    }

    companion object {
        /**
         * Serial version constant for Java serialization of the message.
         */
        private const val serialVersionUID: Long = 0L

        /**
         * The adapter is registered as length-delimited proto3 with its type URL and the schema
         * file name, and no identity value is given. Every method in this object has to stay
         * consistent with the tags in the WireField annotations above.
         */
        @JvmField
        val ADAPTER: ProtoAdapter<MultiViewInfo> = object : ProtoAdapter<MultiViewInfo>(
            FieldEncoding.LENGTH_DELIMITED,
            MultiViewInfo::class,
            "type.googleapis.com/insta360.cloud.message.MultiViewInfo",
            Syntax.PROTO_3,
            null,
            "ins_cloud_export_data.proto"
        ) {
            // Sums the tagged size of every field that encode would write, plus the raw unknown
            // bytes. It must skip exactly the same zero or null fields as encode, or the length
            // prefix written by an enclosing message would be wrong. For example, startTimeMs =
            // 1500.0 adds 9 bytes: one key byte for tag 3 with the fixed64 wire type and eight
            // bytes of double.
            override fun encodedSize(value: MultiViewInfo): Int {
                var size = value.unknownFields.size

                value.mainView?.let {
                    size += RectInfo.ADAPTER.encodedSizeWithTag(1, it)
                }

                value.subView?.let {
                    size += RectInfo.ADAPTER.encodedSizeWithTag(2, it)
                }

                // The comparison is numeric, so -0.0 also counts as zero and is left out, and it
                // reads back as 0.0.
                if (value.startTimeMs != 0.0) {
                    size += ProtoAdapter.DOUBLE.encodedSizeWithTag(3, value.startTimeMs)
                }

                if (value.endTimeMs != 0.0) {
                    size += ProtoAdapter.DOUBLE.encodedSizeWithTag(4, value.endTimeMs)
                }

                // The repeated adapter adds nothing for an empty list, so no guard is needed here
                // as there is for the scalar fields.
                size += ViewData.ADAPTER.asRepeated().encodedSizeWithTag(5, value.subViewData)

                value.smoothWinLen?.let {
                    // The wrapper value is written as a nested message, so even 0 costs bytes
                    // here, unlike the omitted zero times.
                    size += ProtoAdapter.INT32_VALUE.encodedSizeWithTag(6, it)
                }

                return size
            }

            // Writes the known fields in ascending tag order, then appends the unknown bytes kept
            // from decoding so they survive a decode-encode round trip.
            override fun encode(writer: ProtoWriter, value: MultiViewInfo) {
                value.mainView?.let {
                    RectInfo.ADAPTER.encodeWithTag(writer, 1, it)
                }

                value.subView?.let {
                    RectInfo.ADAPTER.encodeWithTag(writer, 2, it)
                }

                if (value.startTimeMs != 0.0) {
                    ProtoAdapter.DOUBLE.encodeWithTag(writer, 3, value.startTimeMs)
                }

                if (value.endTimeMs != 0.0) {
                    ProtoAdapter.DOUBLE.encodeWithTag(writer, 4, value.endTimeMs)
                }

                ViewData.ADAPTER.asRepeated().encodeWithTag(writer, 5, value.subViewData)

                value.smoothWinLen?.let {
                    ProtoAdapter.INT32_VALUE.encodeWithTag(writer, 6, it)
                }

                writer.writeBytes(value.unknownFields)
            }

            // The reverse writer takes the fields in descending tag order.
            override fun encode(writer: ReverseProtoWriter, value: MultiViewInfo) {
                // This writer builds the output from the end backwards, so writing the unknown
                // fields first places them last on the wire, matching the forward encoder's
                // layout.
                writer.writeBytes(value.unknownFields)

                value.smoothWinLen?.let {
                    ProtoAdapter.INT32_VALUE.encodeWithTag(writer, 6, it)
                }

                ViewData.ADAPTER.asRepeated().encodeWithTag(writer, 5, value.subViewData)

                if (value.endTimeMs != 0.0) {
                    ProtoAdapter.DOUBLE.encodeWithTag(writer, 4, value.endTimeMs)
                }

                if (value.startTimeMs != 0.0) {
                    ProtoAdapter.DOUBLE.encodeWithTag(writer, 3, value.startTimeMs)
                }

                value.subView?.let {
                    RectInfo.ADAPTER.encodeWithTag(writer, 2, it)
                }

                value.mainView?.let {
                    RectInfo.ADAPTER.encodeWithTag(writer, 1, it)
                }
            }

            // Starts every field at its proto3 default and overwrites it as tags arrive. A later
            // occurrence of tag 1, 2, 3, 4 or 6 replaces the earlier value, while each tag 5 entry
            // is appended to the list.
            override fun decode(reader: ProtoReader): MultiViewInfo {
                val subViewData = mutableListOf<ViewData>()
                var mainView: RectInfo? = null
                var subView: RectInfo? = null
                var startTimeMs = 0.0
                var endTimeMs = 0.0
                var smoothWinLen: Int? = null
                // The token from beginMessage must be passed back to endMessageAndGetUnknownFields
                // after the loop, so the reader can close this message and return the bytes it
                // skipped.
                val token = reader.beginMessage()

                while (true) {
                    val tag = reader.nextTag()
                    // nextTag returns -1 once this message's bytes are used up.
                    if (tag == -1) {
                        break
                    }

                    when (tag) {
                        1 -> mainView = RectInfo.ADAPTER.decode(reader)
                        2 -> subView = RectInfo.ADAPTER.decode(reader)
                        3 -> startTimeMs = ProtoAdapter.DOUBLE.decode(reader)
                        4 -> endTimeMs = ProtoAdapter.DOUBLE.decode(reader)
                        // Repeated message entries arrive one per tag occurrence, so each is
                        // decoded on its own and appended in wire order.
                        5 -> subViewData.add(ViewData.ADAPTER.decode(reader))
                        6 -> smoothWinLen = ProtoAdapter.INT32_VALUE.decode(reader)
                        else -> reader.readUnknownField(tag)
                    }
                }

                return MultiViewInfo(
                    mainView = mainView,
                    subView = subView,
                    startTimeMs = startTimeMs,
                    endTimeMs = endTimeMs,
                    subViewData = subViewData,
                    smoothWinLen = smoothWinLen,
                    unknownFields = reader.endMessageAndGetUnknownFields(token)
                )
            }

            // Redacts the nested rectangles, the list entries and the wrapped int through their
            // own adapters, and drops all unknown bytes. The two times pass through copy
            // unchanged.
            override fun redact(value: MultiViewInfo): MultiViewInfo {
                val mainView = value.mainView
                val redactedMainView = if (mainView != null) {
                    RectInfo.ADAPTER.redact(mainView)
                } else null

                val subView = value.subView
                val redactedSubView = if (subView != null) {
                    RectInfo.ADAPTER.redact(subView)
                } else null

                val redactedSubViewData = value.subViewData.redactElements(ViewData.ADAPTER)

                val smoothWinLen = value.smoothWinLen
                val redactedSmoothWinLen = if (smoothWinLen != null) {
                    ProtoAdapter.INT32_VALUE.redact(smoothWinLen)
                } else null

                return value.copy(
                    mainView = redactedMainView,
                    subView = redactedSubView,
                    subViewData = redactedSubViewData,
                    smoothWinLen = redactedSmoothWinLen,
                    unknownFields = ByteString.EMPTY
                )
            }
        }
    }

    /**
     * A rectangle of four floats, all marked OMIT_IDENTITY. An all-zero RectInfo has an empty
     * body, but a parent still writes its tag and a zero length whenever the reference is
     * non-null.
     */
    class RectInfo(
        @JvmField
        @field:WireField(adapter = "com.squareup.wire.ProtoAdapter#FLOAT", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 0, tag = 1)
        val x: Float = 0f,
        @JvmField
        @field:WireField(adapter = "com.squareup.wire.ProtoAdapter#FLOAT", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 1, tag = 2)
        val y: Float = 0f,
        @JvmField
        @field:WireField(adapter = "com.squareup.wire.ProtoAdapter#FLOAT", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 2, tag = 3)
        val width: Float = 0f,
        @JvmField
        @field:WireField(adapter = "com.squareup.wire.ProtoAdapter#FLOAT", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 3, tag = 4)
        val height: Float = 0f,
        unknownFields: ByteString = ByteString.EMPTY
    ) : Message<RectInfo, RectInfo.Builder>(ADAPTER, unknownFields) {
        override fun newBuilder(): Builder {
            val builder = Builder()
            builder.x = x
            builder.y = y
            builder.width = width
            builder.height = height
            builder.addUnknownFields(unknownFields)
            return builder
        }

        /**
         * After the unknown bytes, the four floats are compared numerically.
         */
        override fun equals(other: Any?): Boolean {
            if (other === this) return true
            if (other !is RectInfo) return false
            if (unknownFields != other.unknownFields) return false
            return x == other.x && y == other.y && width == other.width && height == other.height
        }

        /**
         * Uses the same cached-hash scheme as the outer class, where 0 in the base field means the
         * hash must be computed now.
         */
        override fun hashCode(): Int {
            var result = super.hashCode
            if (result == 0) {
                result = unknownFields.hashCode()
                result = result * 37 + x.hashCode()
                result = result * 37 + y.hashCode()
                result = result * 37 + width.hashCode()
                result = result * 37 + height.hashCode()
                super.hashCode = result
            }
            return result
        }

        /**
         * Unlike the outer toString, this prints every field, including zeros.
         */
        override fun toString(): String {
            val arrayList = ArrayList<String>()
            arrayList.add("x=$x")
            arrayList.add("y=$y")
            arrayList.add("width=$width")
            arrayList.add("height=$height")
            return arrayList.joinToString(prefix = "RectInfo{", separator = ", ", postfix = "}")
        }

        fun copy(
            x: Float = this.x,
            y: Float = this.y,
            width: Float = this.width,
            height: Float = this.height,
            unknownFields: ByteString = this.unknownFields
        ): RectInfo = RectInfo(x, y, width, height, unknownFields)

        /**
         * The fields default to 0.0f, matching the constructor, so build() on a fresh builder
         * gives an all-zero rectangle.
         */
        class Builder : Message.Builder<RectInfo, Builder>() {
            @JvmField
            var x = 0.0f

            @JvmField
            var y = 0.0f

            @JvmField
            var width = 0.0f

            @JvmField
            var height = 0.0f

            override fun build(): RectInfo {
                return RectInfo(
                    x,
                    y,
                    width,
                    height,
                    buildUnknownFields()
                )
            }
        }

        companion object {
            private const val serialVersionUID: Long = 0L

            @JvmField
            val ADAPTER: ProtoAdapter<RectInfo> = object : ProtoAdapter<RectInfo>(
                FieldEncoding.LENGTH_DELIMITED,
                RectInfo::class,
                "type.googleapis.com/insta360.cloud.message.MultiViewInfo.RectInfo",
                Syntax.PROTO_3,
                null,
                "ins_cloud_export_data.proto"
            ) {
                // Each non-zero float costs 5 bytes: one key byte and four data bytes. For x = 0,
                // y = 0, width = 1920 and height = 1080, the body is 10 bytes. Nested as mainView,
                // it adds a key byte and a one-byte length, for 12 bytes in the parent.
                override fun encodedSize(value: RectInfo): Int {
                    var size = value.unknownFields.size

                    if (value.x != 0f) {
                        size += ProtoAdapter.FLOAT.encodedSizeWithTag(1, value.x)
                    }

                    if (value.y != 0f) {
                        size += ProtoAdapter.FLOAT.encodedSizeWithTag(2, value.y)
                    }

                    if (value.width != 0f) {
                        size += ProtoAdapter.FLOAT.encodedSizeWithTag(3, value.width)
                    }

                    if (value.height != 0f) {
                        size += ProtoAdapter.FLOAT.encodedSizeWithTag(4, value.height)
                    }

                    return size
                }

                // Skips the same zero fields as encodedSize, writes in ascending tag order and
                // puts the unknown bytes last.
                override fun encode(writer: ProtoWriter, value: RectInfo) {
                    if (value.x != 0f) {
                        ProtoAdapter.FLOAT.encodeWithTag(writer, 1, value.x)
                    }

                    if (value.y != 0f) {
                        ProtoAdapter.FLOAT.encodeWithTag(writer, 2, value.y)
                    }

                    if (value.width != 0f) {
                        ProtoAdapter.FLOAT.encodeWithTag(writer, 3, value.width)
                    }

                    if (value.height != 0f) {
                        ProtoAdapter.FLOAT.encodeWithTag(writer, 4, value.height)
                    }

                    writer.writeBytes(value.unknownFields)
                }

                // The reverse writer takes the fields in descending tag order.
                override fun encode(writer: ReverseProtoWriter, value: RectInfo) {
                    // Written first so that the reverse writer places them after all the fields.
                    writer.writeBytes(value.unknownFields)

                    if (value.height != 0f) {
                        ProtoAdapter.FLOAT.encodeWithTag(writer, 4, value.height)
                    }

                    if (value.width != 0f) {
                        ProtoAdapter.FLOAT.encodeWithTag(writer, 3, value.width)
                    }

                    if (value.y != 0f) {
                        ProtoAdapter.FLOAT.encodeWithTag(writer, 2, value.y)
                    }

                    if (value.x != 0f) {
                        ProtoAdapter.FLOAT.encodeWithTag(writer, 1, value.x)
                    }
                }

                // A tag that never arrives leaves its field at 0f. Unrecognized tags are collected
                // and attached as unknownFields through the token from beginMessage.
                override fun decode(reader: ProtoReader): RectInfo {
                    val token = reader.beginMessage()
                    var x = 0f
                    var y = 0f
                    var width = 0f
                    var height = 0f

                    while (true) {
                        val tag = reader.nextTag()
                        if (tag == -1) {
                            break
                        }

                        when (tag) {
                            1 -> x = ProtoAdapter.FLOAT.decode(reader)
                            2 -> y = ProtoAdapter.FLOAT.decode(reader)
                            3 -> width = ProtoAdapter.FLOAT.decode(reader)
                            4 -> height = ProtoAdapter.FLOAT.decode(reader)
                            else -> reader.readUnknownField(tag)
                        }
                    }

                    return RectInfo(
                        x = x,
                        y = y,
                        width = width,
                        height = height,
                        unknownFields = reader.endMessageAndGetUnknownFields(token)
                    )
                }

                // None of the four float annotations carries a redacted flag, so redaction only
                // strips the unknown bytes and keeps the coordinates.
                override fun redact(value: RectInfo): RectInfo {
                    return value.copy(
                        unknownFields = ByteString.EMPTY
                    )
                }
            }
        }
    }
}
