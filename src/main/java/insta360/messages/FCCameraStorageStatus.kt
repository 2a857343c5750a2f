/*
 * Maps storage-status numbers in proto3 messages to enum constants, with a Wire adapter that
 * writes each constant's value and decodes numbers by way of the companion lookup.
 */
package insta360.messages

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum

enum class FCCameraStorageStatus(override val value: Int) : WireEnum {
    STORAGE_STATUS_NORMAL(0),
    STORAGE_STATUS_NOT_INSERT(1),
    STORAGE_STATUS_ERROR(2),
    STORAGE_STATUS_FORMATTING(3),
    STORAGE_STATUS_NEED_FORMAT(4),
    STORAGE_STATUS_MOUNTING(5);

    companion object {
        @JvmStatic
        fun fromValue(value: Int): FCCameraStorageStatus? = when (value) {
            0 -> STORAGE_STATUS_NORMAL
            1 -> STORAGE_STATUS_NOT_INSERT
            2 -> STORAGE_STATUS_ERROR
            3 -> STORAGE_STATUS_FORMATTING
            4 -> STORAGE_STATUS_NEED_FORMAT
            5 -> STORAGE_STATUS_MOUNTING
            else -> null
        }

        /**
         * STORAGE_STATUS_NORMAL (0) is handed to the adapter as the proto3 identity value, the
         * default for this enum.
         */
        @JvmField
        public val ADAPTER: ProtoAdapter<FCCameraStorageStatus> = object : EnumAdapter<FCCameraStorageStatus>(
            FCCameraStorageStatus::class,
            Syntax.PROTO_3,
            STORAGE_STATUS_NORMAL
        ) {
            override fun fromValue(value: Int): FCCameraStorageStatus? = FCCameraStorageStatus.fromValue(value)
        }
    }
}
