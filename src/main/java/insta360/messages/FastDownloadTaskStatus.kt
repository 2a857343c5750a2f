/*
 * Maps the wire numbers 0 through 5 of a proto3 enum to the client task states and back, with the
 * Wire adapter sending every number lookup to the companion fromValue.
 */
package insta360.messages

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

/**
 * 客户端任务状态
 */
enum class FastDownloadTaskStatus(override val value: Int) : WireEnum {
    FAST_DOWNLOAD_TASK_STATUS_NULL(0),
    /**
     * 暂无任务
     */
    FAST_DOWNLOAD_TASK_STATUS_IDLE(1),
    /**
     * 有新任务，等待相机处理
     */
    FAST_DOWNLOAD_TASK_STATUS_WAITING(2),
    FAST_DOWNLOAD_TASK_STATUS_PROCESSING(3),
    /**
     * 相机正在执行快速下载
     */
    FAST_DOWNLOAD_TASK_STATUS_RUNNING(4),
    /**
     * 相机暂停快速下载任务
     */
    FAST_DOWNLOAD_TASK_STATUS_PAUSE(5),
    ;

    companion object {
        /**
         * Gives FAST_DOWNLOAD_TASK_STATUS_NULL as the identity value, the one a proto3 field of
         * this type holds when it is absent on the wire.
         */
        @JvmField
        val ADAPTER: ProtoAdapter<FastDownloadTaskStatus> = object : EnumAdapter<FastDownloadTaskStatus>(
            FastDownloadTaskStatus::class,
            Syntax.PROTO_3,
            FAST_DOWNLOAD_TASK_STATUS_NULL
        ) {
            override fun fromValue(value: Int): FastDownloadTaskStatus? = FastDownloadTaskStatus.fromValue(value)
        }

        @JvmStatic
        fun fromValue(value: Int): FastDownloadTaskStatus? = when (value) {
            0 -> FAST_DOWNLOAD_TASK_STATUS_NULL
            1 -> FAST_DOWNLOAD_TASK_STATUS_IDLE
            2 -> FAST_DOWNLOAD_TASK_STATUS_WAITING
            3 -> FAST_DOWNLOAD_TASK_STATUS_PROCESSING
            4 -> FAST_DOWNLOAD_TASK_STATUS_RUNNING
            5 -> FAST_DOWNLOAD_TASK_STATUS_PAUSE
            else -> null
        }
    }
}
