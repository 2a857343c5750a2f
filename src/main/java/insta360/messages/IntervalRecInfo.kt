/*
 * Holds an eleven-field proto3 message as an immutable value and converts it to and from the
 * protobuf wire format with the Wire library. ADAPTER.decode starts every field at its default,
 * fills fields tag by tag, then calls the constructor. The two encode paths write only fields that
 * differ from their defaults, and encodedSize must count exactly those same fields so that length
 * prefixes agree with the bytes written. Changes go through newBuilder then build, or through
 * copy, and both carry unknownFields along so that tags this class does not declare survive a
 * round trip.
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
 * Nine fields are unsigned 32-bit varints held in a Kotlin Int and two are enums. OMIT_IDENTITY
 * means a field equal to its default (0, INTERVAL_REC_TOAST_NULL or FUNCTION_MODE_NORMAL) is left
 * off the wire entirely, so a receiver cannot tell an explicit zero from an absent field. jsonName
 * gives the camelCase names used for JSON. unknownFields holds the raw bytes of undeclared tags.
 */
class IntervalRecInfo(
    @field:WireField(label = WireField.Label.OMIT_IDENTITY, tag = 1, adapter = "com.squareup.wire.ProtoAdapter#UINT32", schemaIndex = 0)
    @JvmField
    val bEnable: Int = 0,
    @field:WireField(label = WireField.Label.OMIT_IDENTITY, tag = 2, adapter = "com.squareup.wire.ProtoAdapter#UINT32", schemaIndex = 1)
    @JvmField
    val totalCount: Int = 0,
    @field:WireField(label = WireField.Label.OMIT_IDENTITY, tag = 3, adapter = "com.squareup.wire.ProtoAdapter#UINT32", schemaIndex = 2)
    @JvmField
    val mode: Int = 0,
    @field:WireField(label = WireField.Label.OMIT_IDENTITY, tag = 4, adapter = "com.squareup.wire.ProtoAdapter#UINT32", schemaIndex = 3)
    @JvmField
    val intervalTime: Int = 0,
    @field:WireField(label = WireField.Label.OMIT_IDENTITY, tag = 5, adapter = "com.squareup.wire.ProtoAdapter#UINT32", schemaIndex = 4)
    @JvmField
    val startTime: Int = 0,
    @field:WireField(label = WireField.Label.OMIT_IDENTITY, tag = 6, adapter = "com.squareup.wire.ProtoAdapter#UINT32", schemaIndex = 5)
    @JvmField
    val shotCount: Int = 0,
    @field:WireField(label = WireField.Label.OMIT_IDENTITY, tag = 7, adapter = "insta360.messages.IntervalRecToastType#ADAPTER", schemaIndex = 6)
    @JvmField
    val toastType: IntervalRecToastType = IntervalRecToastType.INTERVAL_REC_TOAST_NULL,
    @field:WireField(label = WireField.Label.OMIT_IDENTITY, tag = 8, adapter = "com.squareup.wire.ProtoAdapter#UINT32", schemaIndex = 7)
    @JvmField
    val stopCase: Int = 0,
    @field:WireField(label = WireField.Label.OMIT_IDENTITY, tag = 9, adapter = "com.squareup.wire.ProtoAdapter#UINT32", jsonName = "sumDuration", schemaIndex = 8)
    @JvmField
    val sum_duration: Int = 0,
    @field:WireField(label = WireField.Label.OMIT_IDENTITY, tag = 10, adapter = "com.squareup.wire.ProtoAdapter#UINT32", jsonName = "onlyRunOusideFlag", schemaIndex = 9)
    @JvmField
    val only_run_ouside_flag: Int = 0,
    @field:WireField(label = WireField.Label.OMIT_IDENTITY, tag = 11, adapter = "insta360.messages.FunctionMode#ADAPTER", schemaIndex = 10)
    @JvmField
    val functionMode: FunctionMode = FunctionMode.FUNCTION_MODE_NORMAL,
    unknownFields: ByteString = ByteString.EMPTY,
) : Message<IntervalRecInfo, IntervalRecInfo.Builder>(ADAPTER, unknownFields) {
    // Copies every field into a fresh mutable Builder. addUnknownFields is what lets build() on
    // the result keep the unrecognised bytes; without it they would be dropped.
    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.bEnable = bEnable
        builder.totalCount = totalCount
        builder.mode = mode
        builder.intervalTime = intervalTime
        builder.startTime = startTime
        builder.shotCount = shotCount
        builder.toastType = toastType
        builder.stopCase = stopCase
        builder.sum_duration = sum_duration
        builder.only_run_ouside_flag = only_run_ouside_flag
        builder.functionMode = functionMode
        builder.addUnknownFields(unknownFields)
        return builder
    }

    // unknownFields is compared before the declared fields, so two messages with equal known
    // values but different unrecognised bytes are not equal.
    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is IntervalRecInfo) return false
        if (unknownFields != other.unknownFields) return false
        return bEnable == other.bEnable && totalCount == other.totalCount && mode == other.mode && intervalTime == other.intervalTime && startTime == other.startTime && shotCount == other.shotCount && toastType == other.toastType && stopCase == other.stopCase && sum_duration == other.sum_duration && only_run_ouside_flag == other.only_run_ouside_flag && functionMode == other.functionMode
    }

    // Uses the hashCode slot inherited from Message as a cache. The first call starts from the
    // unknownFields hash, then folds in each field in tag order as i * 37 + fieldHash, and stores
    // the result. Int.hashCode() is the value itself, so bEnable = 1 adds exactly 1 after the
    // multiply. The enum terms use java.lang.Enum's identity-based hashCode, so the result is
    // stable only within one process. A computed result of exactly 0 looks like "not cached" and
    // is recomputed on each call.
    override fun hashCode(): Int {
        var i = hashCode;
        if (i == 0) {
            i = unknownFields.hashCode()
            i = i * 37 + bEnable.hashCode()
            i = i * 37 + totalCount.hashCode()
            i = i * 37 + mode.hashCode()
            i = i * 37 + intervalTime.hashCode()
            i = i * 37 + startTime.hashCode()
            i = i * 37 + shotCount.hashCode()
            i = i * 37 + toastType.hashCode()
            i = i * 37 + stopCase.hashCode()
            i = i * 37 + sum_duration.hashCode()
            i = i * 37 + only_run_ouside_flag.hashCode()
            i = i * 37 + functionMode.hashCode()
            hashCode = i
        }
        return i
    }

    // Prints all eleven fields in tag order, including ones still at their defaults. unknownFields
    // is left out, so two messages that are not equal can print identically.
    override fun toString(): String {
        val arrayList = ArrayList<String>()
        arrayList.add("bEnable=" + bEnable)
        arrayList.add("totalCount=" + totalCount)
        arrayList.add("mode=" + mode)
        arrayList.add("intervalTime=" + intervalTime)
        arrayList.add("startTime=" + startTime)
        arrayList.add("shotCount=" + shotCount)
        arrayList.add("toastType=" + toastType)
        arrayList.add("stopCase=" + stopCase)
        arrayList.add("sum_duration=" + sum_duration)
        arrayList.add("only_run_ouside_flag=" + only_run_ouside_flag)
        arrayList.add("functionMode=" + functionMode)
        return arrayList.joinToString(", ", "IntervalRecInfo{", "}")
    }

    // Each parameter defaults to the current value, so callers name only what changes.
    // unknownFields is kept unless it is passed explicitly, which is how redact clears it.
    @Suppress("NewApi")
    fun copy(
        bEnable: Int = this.bEnable,
        totalCount: Int = this.totalCount,
        mode: Int = this.mode,
        intervalTime: Int = this.intervalTime,
        startTime: Int = this.startTime,
        shotCount: Int = this.shotCount,
        toastType: IntervalRecToastType = this.toastType,
        stopCase: Int = this.stopCase,
        sum_duration: Int = this.sum_duration,
        only_run_ouside_flag: Int = this.only_run_ouside_flag,
        functionMode: FunctionMode = this.functionMode,
        unknownFields: ByteString = this.unknownFields,
    ): IntervalRecInfo {
        return IntervalRecInfo(bEnable, totalCount, mode, intervalTime, startTime, shotCount, toastType, stopCase, sum_duration, only_run_ouside_flag, functionMode, unknownFields)
    }

    // Mutable counterpart filled by newBuilder. Its fields start at the same defaults as the
    // constructor, so build() on a fresh Builder yields an all-default message.
    class Builder : Message.Builder<IntervalRecInfo, Builder>() {
        @JvmField
        var bEnable: Int = 0

        @JvmField
        var totalCount: Int = 0

        @JvmField
        var mode: Int = 0

        @JvmField
        var intervalTime: Int = 0

        @JvmField
        var startTime: Int = 0

        @JvmField
        var shotCount: Int = 0

        @JvmField
        var stopCase: Int = 0

        @JvmField
        var sum_duration: Int = 0

        @JvmField
        var only_run_ouside_flag: Int = 0

        /**
         * toastType and functionMode are declared after the Int fields here, but build() still
         * passes them in the constructor's order.
         */
        @JvmField
        var toastType: IntervalRecToastType = IntervalRecToastType.INTERVAL_REC_TOAST_NULL

        @JvmField
        var functionMode: FunctionMode = FunctionMode.FUNCTION_MODE_NORMAL

        @Suppress("NewApi")
        override fun build(): IntervalRecInfo {
            // Arguments are positional, so their order must match the constructor exactly.
            // buildUnknownFields turns the bytes gathered by addUnknownFields into a ByteString.
            return IntervalRecInfo(
                bEnable, totalCount, mode, intervalTime, startTime, shotCount, toastType, stopCase, sum_duration, only_run_ouside_flag, functionMode, buildUnknownFields()
            )
        }
    }

    @Suppress("NewApi")
    companion object {
        /**
         * LENGTH_DELIMITED is the wire type used when this message is nested in another, where it
         * is written as a length prefix followed by its bytes. The type URL identifies the message
         * when it is packed into google.protobuf.Any.
         */
        @JvmField
        var ADAPTER: ProtoAdapter<IntervalRecInfo> = object : ProtoAdapter<IntervalRecInfo>(FieldEncoding.LENGTH_DELIMITED, IntervalRecInfo::class, "type.googleapis.com/insta360.messages.IntervalRecInfo", Syntax.PROTO_3, null, "interval_rec_info.proto"
        ) {
            // Must return the same byte count encode writes, so each field is counted under the
            // same non-default test. Example: bEnable = 1 and intervalTime = 300 with nothing else
            // gives 2 bytes for tag 1 (one key byte and one value byte) plus 3 bytes for tag 4
            // (300 is at least 128, so it needs two varint bytes), a total of 5. A negative Int is
            // treated as unsigned and takes five value bytes.
            override fun encodedSize(value: IntervalRecInfo): Int {
                var size = value.unknownFields.size
                if (value.bEnable != 0) {
                    size += ProtoAdapter.UINT32.encodedSizeWithTag(1, value.bEnable)
                }
                if (value.totalCount != 0) {
                    size += ProtoAdapter.UINT32.encodedSizeWithTag(2, value.totalCount)
                }
                if (value.mode != 0) {
                    size += ProtoAdapter.UINT32.encodedSizeWithTag(3, value.mode)
                }
                if (value.intervalTime != 0) {
                    size += ProtoAdapter.UINT32.encodedSizeWithTag(4, value.intervalTime)
                }
                if (value.startTime != 0) {
                    size += ProtoAdapter.UINT32.encodedSizeWithTag(5, value.startTime)
                }
                if (value.shotCount != 0) {
                    size += ProtoAdapter.UINT32.encodedSizeWithTag(6, value.shotCount)
                }
                if (value.toastType != IntervalRecToastType.INTERVAL_REC_TOAST_NULL) {
                    size += IntervalRecToastType.ADAPTER.encodedSizeWithTag(7, value.toastType)
                }
                if (value.stopCase != 0) {
                    size += ProtoAdapter.UINT32.encodedSizeWithTag(8, value.stopCase)
                }
                if (value.sum_duration != 0) {
                    size += ProtoAdapter.UINT32.encodedSizeWithTag(9, value.sum_duration)
                }
                if (value.only_run_ouside_flag != 0) {
                    size += ProtoAdapter.UINT32.encodedSizeWithTag(10, value.only_run_ouside_flag)
                }
                // The tag 11 test is folded into the return expression, but it follows the same
                // rule as the other fields.
                return if (value.functionMode != FunctionMode.FUNCTION_MODE_NORMAL) size + FunctionMode.ADAPTER.encodedSizeWithTag(11, value.functionMode) else size
            }

            // Writes in ascending tag order with the unrecognised bytes after the known fields,
            // which is the layout the reverse encoder must reproduce.
            override fun encode(writer: ProtoWriter, value: IntervalRecInfo) {
                if (value.bEnable != 0) {
                    ProtoAdapter.UINT32.encodeWithTag(writer, 1, value.bEnable)
                }
                if (value.totalCount != 0) {
                    ProtoAdapter.UINT32.encodeWithTag(writer, 2, value.totalCount)
                }
                if (value.mode != 0) {
                    ProtoAdapter.UINT32.encodeWithTag(writer, 3, value.mode)
                }
                if (value.intervalTime != 0) {
                    ProtoAdapter.UINT32.encodeWithTag(writer, 4, value.intervalTime)
                }
                if (value.startTime != 0) {
                    ProtoAdapter.UINT32.encodeWithTag(writer, 5, value.startTime)
                }
                if (value.shotCount != 0) {
                    ProtoAdapter.UINT32.encodeWithTag(writer, 6, value.shotCount)
                }
                if (value.toastType != IntervalRecToastType.INTERVAL_REC_TOAST_NULL) {
                    IntervalRecToastType.ADAPTER.encodeWithTag(writer, 7, value.toastType)
                }
                if (value.stopCase != 0) {
                    ProtoAdapter.UINT32.encodeWithTag(writer, 8, value.stopCase)
                }
                if (value.sum_duration != 0) {
                    ProtoAdapter.UINT32.encodeWithTag(writer, 9, value.sum_duration)
                }
                if (value.only_run_ouside_flag != 0) {
                    ProtoAdapter.UINT32.encodeWithTag(writer, 10, value.only_run_ouside_flag)
                }
                if (value.functionMode != FunctionMode.FUNCTION_MODE_NORMAL) {
                    FunctionMode.ADAPTER.encodeWithTag(writer, 11, value.functionMode)
                }
                writer.writeBytes(value.unknownFields)
            }

            // The reverse writer needs the fields in descending tag order.
            override fun encode(writer: ReverseProtoWriter, value: IntervalRecInfo) {
                // ReverseProtoWriter builds its output from the end backwards, so these bytes,
                // written first here, end up last, after tag 1.
                writer.writeBytes(value.unknownFields)
                if (value.functionMode != FunctionMode.FUNCTION_MODE_NORMAL) {
                    FunctionMode.ADAPTER.encodeWithTag(writer, 11, value.functionMode)
                }
                if (value.only_run_ouside_flag != 0) {
                    ProtoAdapter.UINT32.encodeWithTag(writer, 10, value.only_run_ouside_flag)
                }
                if (value.sum_duration != 0) {
                    ProtoAdapter.UINT32.encodeWithTag(writer, 9, value.sum_duration)
                }
                if (value.stopCase != 0) {
                    ProtoAdapter.UINT32.encodeWithTag(writer, 8, value.stopCase)
                }
                if (value.toastType != IntervalRecToastType.INTERVAL_REC_TOAST_NULL) {
                    IntervalRecToastType.ADAPTER.encodeWithTag(writer, 7, value.toastType)
                }
                if (value.shotCount != 0) {
                    ProtoAdapter.UINT32.encodeWithTag(writer, 6, value.shotCount)
                }
                if (value.startTime != 0) {
                    ProtoAdapter.UINT32.encodeWithTag(writer, 5, value.startTime)
                }
                if (value.intervalTime != 0) {
                    ProtoAdapter.UINT32.encodeWithTag(writer, 4, value.intervalTime)
                }
                if (value.mode != 0) {
                    ProtoAdapter.UINT32.encodeWithTag(writer, 3, value.mode)
                }
                if (value.totalCount != 0) {
                    ProtoAdapter.UINT32.encodeWithTag(writer, 2, value.totalCount)
                }
                if (value.bEnable != 0) {
                    ProtoAdapter.UINT32.encodeWithTag(writer, 1, value.bEnable)
                }
            }

            // Fields the input never mentions keep the defaults set below. If a tag repeats, the
            // last value wins because each branch simply overwrites. Tags outside 1 to 11 go to
            // readUnknownField and end up in unknownFields.
            override fun decode(reader: ProtoReader): IntervalRecInfo {
                // The token must be passed back to endMessageAndGetUnknownFields to close this
                // message's bytes and collect the unknown fields read inside it.
                val token = reader.beginMessage()
                var bEnable = 0
                var totalCount = 0
                var mode = 0
                var intervalTime = 0
                var startTime = 0
                var shotCount = 0
                var toastType = IntervalRecToastType.INTERVAL_REC_TOAST_NULL
                var stopCase = 0
                var sum_duration = 0
                var only_run_ouside_flag = 0
                var functionMode = FunctionMode.FUNCTION_MODE_NORMAL

                while (true) {
                    val tag = reader.nextTag()
                    // A tag of -1 marks the end of this message, and only then is the object
                    // built.
                    if (tag == -1) {
                        return IntervalRecInfo(bEnable, totalCount, mode, intervalTime, startTime, shotCount, toastType, stopCase, sum_duration, only_run_ouside_flag, functionMode, reader.endMessageAndGetUnknownFields(token))
                    }
                    when (tag) {
                        // UINT32 returns the raw 32 bits as an Int, so wire values above
                        // Int.MAX_VALUE read as negative; for example, 3000000000 becomes
                        // -1294967296.
                        1 -> bEnable = ProtoAdapter.UINT32.decode(reader)
                        2 -> totalCount = ProtoAdapter.UINT32.decode(reader)
                        3 -> mode = ProtoAdapter.UINT32.decode(reader)
                        4 -> intervalTime = ProtoAdapter.UINT32.decode(reader)
                        5 -> startTime = ProtoAdapter.UINT32.decode(reader)
                        6 -> shotCount = ProtoAdapter.UINT32.decode(reader)
                        // A number with no matching IntervalRecToastType constant throws. That
                        // number is then kept as an unknown varint under tag 7, so encode writes
                        // it out again, while toastType keeps its earlier value (the default if
                        // tag 7 had not been seen before).
                        7 -> try {
                            toastType = IntervalRecToastType.ADAPTER.decode(reader)
                        } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
                            reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
                        }

                        8 -> stopCase = ProtoAdapter.UINT32.decode(reader)
                        9 -> sum_duration = ProtoAdapter.UINT32.decode(reader)
                        10 -> only_run_ouside_flag = ProtoAdapter.UINT32.decode(reader)
                        // Same handling for functionMode: an unmatched number is kept as an
                        // unknown varint under tag 11, and the field keeps its earlier value.
                        11 -> try {
                            functionMode = FunctionMode.ADAPTER.decode(reader)
                        } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
                            reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
                        }

                        else -> reader.readUnknownField(tag)
                    }
                }
            }

            // No field carries a redaction mark, so every declared value is kept and only the
            // unrecognised bytes are removed.
            override fun redact(value: IntervalRecInfo): IntervalRecInfo {
                return value.copy(unknownFields = ByteString.EMPTY)
            }
        }
        /**
         * Fixed Java serialization version for this class, since Wire's Message implements
         * Serializable.
         */
        private const val serialVersionUID = 0L
    }
}
