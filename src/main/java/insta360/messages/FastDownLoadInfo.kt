/*
 * Defines a proto3 progress report with five scalar fields and its Wire adapter. The fields are a
 * task status enum (tag 1), three unsigned 64-bit counters (tags 2 to 4) and a double percentage
 * (tag 5). Every field uses identity omission: a field still at its default
 * (FAST_DOWNLOAD_TASK_STATUS_NULL, 0L or 0.0) is neither counted by encodedSize nor written, and a
 * field missing on decode keeps that default. decode also keeps unknown tags and unrecognised enum
 * numbers as unknownFields, so re-encoding passes them through. Builder and newBuilder move all
 * five values and the unknown bytes in either direction.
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
 * Constructor parameters are camelCase, while the stored properties use the snake_case proto
 * names.
 */
class FastDownLoadInfo(
    taskStatus: FastDownloadTaskStatus = FastDownloadTaskStatus.FAST_DOWNLOAD_TASK_STATUS_NULL,
    totalNum: Long = 0L,
    successNum: Long = 0L,
    currentNum: Long = 0L,
    percentage: Double = 0.0,
    unknownFields: ByteString = ByteString.EMPTY,
) : Message<FastDownLoadInfo, FastDownLoadInfo.Builder>(ADAPTER, unknownFields) {
    /**
     * Left at FAST_DOWNLOAD_TASK_STATUS_NULL, this field is absent from the encoded bytes.
     */
    @WireField(
        adapter = "insta360.messages.FastDownloadTaskStatus#ADAPTER",
        jsonName = "taskStatus",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 0,
        tag = 1
    )
    @JvmField
    val task_status: FastDownloadTaskStatus = taskStatus

    /**
     * UINT64 is held in a signed Long, so a wire value above Long.MAX_VALUE is read as a negative
     * number.
     */
    @WireField(
        adapter = "com.squareup.wire.ProtoAdapter#UINT64",
        jsonName = "totalNum",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 1,
        tag = 2
    )
    @JvmField
    val total_num: Long = totalNum

    @WireField(
        adapter = "com.squareup.wire.ProtoAdapter#UINT64",
        jsonName = "successNum",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 2,
        tag = 3
    )
    @JvmField
    val success_num: Long = successNum

    @WireField(
        adapter = "com.squareup.wire.ProtoAdapter#UINT64",
        jsonName = "currentNum",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 3,
        tag = 4
    )
    @JvmField
    val current_num: Long = currentNum

    /**
     * Tag 5 is a fixed 64-bit field, so when present it always costs one key byte plus 8 bytes.
     */
    @WireField(
        adapter = "com.squareup.wire.ProtoAdapter#DOUBLE",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 4,
        tag = 5
    )
    @JvmField
    val percentage: Double = percentage

    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.taskStatus = task_status
        builder.totalNum = total_num
        builder.successNum = success_num
        builder.currentNum = current_num
        builder.percentage = percentage
        builder.addUnknownFields(unknownFields)
        return builder
    }

    /**
     * Each of the five fields and the unknown bytes must match.
     */
    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is FastDownLoadInfo) return false
        if (unknownFields != other.unknownFields) return false
        if (task_status != other.task_status) return false
        if (total_num != other.total_num) return false
        if (success_num != other.success_num) return false
        if (current_num != other.current_num) return false
        if (percentage != other.percentage) return false
        return true
    }

    /**
     * The hash folds unknownFields and then the five fields in declaration order, multiplying by
     * 37 at each step. It is cached unless the result is 0.
     */
    override fun hashCode(): Int {
        var result = hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + task_status.hashCode()
            result = result * 37 + total_num.hashCode()
            result = result * 37 + success_num.hashCode()
            result = result * 37 + current_num.hashCode()
            result = result * 37 + percentage.hashCode()
            hashCode = result
        }
        return result
    }

    /**
     * Unlike the repeated-field messages, every field is printed, even at its default, for example
     * total_num=0.
     */
    override fun toString(): String {
        val result = mutableListOf<String>()
        result += """task_status=$task_status"""
        result += """total_num=$total_num"""
        result += """success_num=$success_num"""
        result += """current_num=$current_num"""
        result += """percentage=$percentage"""
        return result.joinToString(prefix = "FastDownLoadInfo{", separator = ", ", postfix = "}")
    }

    fun copy(
        task_status: FastDownloadTaskStatus = this.task_status,
        total_num: Long = this.total_num,
        success_num: Long = this.success_num,
        current_num: Long = this.current_num,
        percentage: Double = this.percentage,
        unknownFields: ByteString = this.unknownFields,
    ): FastDownLoadInfo = FastDownLoadInfo(task_status, total_num, success_num, current_num, percentage, unknownFields)

    companion object {
        private const val serialVersionUID: Long = 0L

        @JvmField
        val ADAPTER: ProtoAdapter<FastDownLoadInfo> = object : ProtoAdapter<FastDownLoadInfo>(
            FieldEncoding.LENGTH_DELIMITED, 
            FastDownLoadInfo::class, 
            "type.googleapis.com/insta360.messages.FastDownLoadInfo",
            Syntax.PROTO_3, 
            null, 
            "commands/fast_download_ctrl.proto"
        ) {
            // For total_num = 300 and percentage = 50.0 with the other fields at their defaults,
            // total_num costs 1 key byte plus 2 varint bytes (3), and percentage costs 1 + 8 (9),
            // giving 12 plus the unknown field bytes.
            override fun encodedSize(`value`: FastDownLoadInfo): Int {
                var size = `value`.unknownFields.size
                if (`value`.task_status != FastDownloadTaskStatus.FAST_DOWNLOAD_TASK_STATUS_NULL) size += FastDownloadTaskStatus.ADAPTER.encodedSizeWithTag(1, `value`.task_status)
                if (`value`.total_num != 0L) size += UINT64.encodedSizeWithTag(2, `value`.total_num)
                if (`value`.success_num != 0L) size += UINT64.encodedSizeWithTag(3, `value`.success_num)
                if (`value`.current_num != 0L) size += UINT64.encodedSizeWithTag(4, `value`.current_num)
                // Double.equals treats -0.0 as different from 0.0, so -0.0 is counted and written,
                // while 0.0 is omitted.
                if (!`value`.percentage.equals(0.0)) size += DOUBLE.encodedSizeWithTag(5, `value`.percentage)
                return size
            }

            // Fields are written from tag 5 down to tag 1, with unknown bytes first, because this
            // writer builds the output backwards. The result is ascending tags followed by unknown
            // bytes, the same as the forward encode.
            override fun encode(writer: ReverseProtoWriter, `value`: FastDownLoadInfo) {
                writer.writeBytes(`value`.unknownFields)
                if (!`value`.percentage.equals(0.0)) DOUBLE.encodeWithTag(writer, 5, `value`.percentage)
                if (`value`.current_num != 0L) UINT64.encodeWithTag(writer, 4, `value`.current_num)
                if (`value`.success_num != 0L) UINT64.encodeWithTag(writer, 3, `value`.success_num)
                if (`value`.total_num != 0L) UINT64.encodeWithTag(writer, 2, `value`.total_num)
                if (`value`.task_status != FastDownloadTaskStatus.FAST_DOWNLOAD_TASK_STATUS_NULL) FastDownloadTaskStatus.ADAPTER.encodeWithTag(writer, 1, `value`.task_status)
            }

            override fun encode(writer: ProtoWriter, `value`: FastDownLoadInfo) {
                if (`value`.task_status != FastDownloadTaskStatus.FAST_DOWNLOAD_TASK_STATUS_NULL) FastDownloadTaskStatus.ADAPTER.encodeWithTag(writer, 1, `value`.task_status)
                if (`value`.total_num != 0L) UINT64.encodeWithTag(writer, 2, `value`.total_num)
                if (`value`.success_num != 0L) UINT64.encodeWithTag(writer, 3, `value`.success_num)
                if (`value`.current_num != 0L) UINT64.encodeWithTag(writer, 4, `value`.current_num)
                if (!`value`.percentage.equals(0.0)) DOUBLE.encodeWithTag(writer, 5, `value`.percentage)
                writer.writeBytes(`value`.unknownFields)
            }

            // Locals start at the same defaults that the encoders omit, so any field absent from
            // the input keeps its default.
            override fun decode(reader: ProtoReader): FastDownLoadInfo {
                var task_status: FastDownloadTaskStatus = FastDownloadTaskStatus.FAST_DOWNLOAD_TASK_STATUS_NULL
                var total_num: Long = 0L
                var success_num: Long = 0L
                var current_num: Long = 0L
                var percentage: Double = 0.0
                val token = reader.beginMessage()
                while (true) {
                    val tag = reader.nextTag()
                    if (tag == -1) break
                    when (tag) {
                        // When the enum number is not recognised, task_status keeps its previous
                        // value, and the raw number is stored as a varint unknown field so that
                        // re-encoding still emits it.
                        1 -> try {
                            task_status = FastDownloadTaskStatus.ADAPTER.decode(reader)
                        } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
                            // An unknown enum value is kept as an unknown field.
                            reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
                        }
                        // A tag that appears twice keeps only its last value.
                        2 -> total_num = UINT64.decode(reader)
                        3 -> success_num = UINT64.decode(reader)
                        4 -> current_num = UINT64.decode(reader)
                        5 -> percentage = DOUBLE.decode(reader)
                        else -> reader.readUnknownField(tag)
                    }
                }
                return FastDownLoadInfo(
                    taskStatus = task_status,
                    totalNum = total_num,
                    successNum = success_num,
                    currentNum = current_num,
                    percentage = percentage,
                    unknownFields = reader.endMessageAndGetUnknownFields(token)
                )
            }

            // All five fields are kept, and only the unknown bytes, including any unrecognised
            // task status number, are removed.
            override fun redact(`value`: FastDownLoadInfo): FastDownLoadInfo = `value`.copy(
                unknownFields = ByteString.EMPTY
            )
        }
    }

    /**
     * The defaults here match the constructor's, so a Builder with nothing set builds a message
     * that encodes to zero bytes.
     */
    class Builder : Message.Builder<FastDownLoadInfo, Builder>() {
        @JvmField
        var taskStatus: FastDownloadTaskStatus = FastDownloadTaskStatus.FAST_DOWNLOAD_TASK_STATUS_NULL

        @JvmField
        var totalNum: Long = 0L

        @JvmField
        var successNum: Long = 0L

        @JvmField
        var currentNum: Long = 0L

        @JvmField
        var percentage: Double = 0.0

        override fun build(): FastDownLoadInfo = FastDownLoadInfo(taskStatus, totalNum, successNum, currentNum, percentage, buildUnknownFields())
    }
}
