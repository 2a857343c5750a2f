/*
 * Encodes the fast-download notice kinds as proto3 enum numbers 0 through 13 and decodes them
 * back. The companion ADAPTER hands every lookup to fromValue, so the when table there is the only
 * place where numbers and constants are paired. The start, pause, resume, end, busy and cancel
 * kinds share one numbering. A new kind therefore needs an unused number added to both the entry
 * list and that table.
 */
package insta360.messages

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

enum class FastDownloadToastType(override val value: Int) : WireEnum {
    /**
     * Number 0 has no notice of its own; it is the adapter's identity value, the value an unset
     * field decodes to.
     */
    FAST_DOWNLOAD_TOAST_NULL(0),
    /**
     * 快速下载开始
     */
    FAST_DOWNLOAD_TOAST_START(1),
    /**
     * 快速下载完成，全部成功
     */
    FAST_DOWNLOAD_TOAST_START_ALL_DONE(2),
    /**
     * 快速下载完成，全部失败
     */
    FAST_DOWNLOAD_TOAST_START_ALL_FAIL(3),
    /**
     * 快速下载完成，部分失败
     */
    FAST_DOWNLOAD_TOAST_START_PART_FAIL(4),
    /**
     * 快速下载暂停，app离开后台
     */
    FAST_DOWNLOAD_TOAST_PAUSE_APP(5),
    /**
     * 快速下载暂停，相机录制
     */
    FAST_DOWNLOAD_TOAST_PAUSE_RECORD(6),
    /**
     * 快速下载暂停，蓝牙断开
     */
    FAST_DOWNLOAD_TOAST_PAUSE_DISCONNECT(7),
    /**
     * 快速下载继续，蓝牙重连
     */
    FAST_DOWNLOAD_TOAST_RESUME_RECONNECT(8),
    /**
     * 后台服务快速下载完成，所有文件都下载成功
     */
    FAST_DOWNLOAD_TOAST_END_COMPLETE(9),
    /**
     * 后台服务快速下载完成，部分文件失败
     */
    FAST_DOWNLOAD_TOAST_END_PART_FAIL(10),
    /**
     * 后台服务快速下载完成，所有文件都下载失败
     */
    FAST_DOWNLOAD_TOAST_END_ALL_FAIL(11),
    FAST_DOWNLOAD_TOAST_BUSY(12),
    /**
     * 取消下载
     */
    FAST_DOWNLOAD_TOAST_CANCEL(13),
    ;

    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<FastDownloadToastType> = object : EnumAdapter<FastDownloadToastType>(
            FastDownloadToastType::class,
            Syntax.PROTO_3,
            FAST_DOWNLOAD_TOAST_NULL
        ) {
            // Sends adapter decoding and direct callers through the same table, so the two can
            // never disagree.
            override fun fromValue(value: Int): FastDownloadToastType? = FastDownloadToastType.fromValue(value)
        }

        @JvmStatic
        fun fromValue(value: Int): FastDownloadToastType? = when (value) {
            0 -> FAST_DOWNLOAD_TOAST_NULL
            1 -> FAST_DOWNLOAD_TOAST_START
            2 -> FAST_DOWNLOAD_TOAST_START_ALL_DONE
            3 -> FAST_DOWNLOAD_TOAST_START_ALL_FAIL
            4 -> FAST_DOWNLOAD_TOAST_START_PART_FAIL
            5 -> FAST_DOWNLOAD_TOAST_PAUSE_APP
            6 -> FAST_DOWNLOAD_TOAST_PAUSE_RECORD
            7 -> FAST_DOWNLOAD_TOAST_PAUSE_DISCONNECT
            8 -> FAST_DOWNLOAD_TOAST_RESUME_RECONNECT
            9 -> FAST_DOWNLOAD_TOAST_END_COMPLETE
            10 -> FAST_DOWNLOAD_TOAST_END_PART_FAIL
            11 -> FAST_DOWNLOAD_TOAST_END_ALL_FAIL
            12 -> FAST_DOWNLOAD_TOAST_BUSY
            13 -> FAST_DOWNLOAD_TOAST_CANCEL
            else -> null
        }
    }
}
