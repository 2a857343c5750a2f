/*
 * Maps storage-partition numbers in proto3 messages to enum constants; the Wire adapter below
 * writes each constant's value and resolves decoded numbers through the companion lookup.
 */
package insta360.messages

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum

enum class FCCameraStoragePartitionType(override val value: Int) : WireEnum {
    STORAGE_PARTITION_UNKNOWN(0),
    STORAGE_PARTITION_SD_CARD(1),
    STORAGE_PARTITION_INTERNAL(2);

    companion object {
        @JvmStatic
        fun fromValue(value: Int): FCCameraStoragePartitionType? = when (value) {
            0 -> STORAGE_PARTITION_UNKNOWN
            1 -> STORAGE_PARTITION_SD_CARD
            2 -> STORAGE_PARTITION_INTERNAL
            else -> null
        }

        @JvmField
        public val ADAPTER: ProtoAdapter<FCCameraStoragePartitionType> = object : EnumAdapter<FCCameraStoragePartitionType>(
            FCCameraStoragePartitionType::class,
            Syntax.PROTO_3,
            STORAGE_PARTITION_UNKNOWN
        ) {
            override fun fromValue(value: Int): FCCameraStoragePartitionType? = FCCameraStoragePartitionType.fromValue(value)
        }
    }
}
