/*
 * Maps photo sub-mode codes to enum constants for Wire protobuf messages; ADAPTER decodes by
 * forwarding to fromValue, and any code with no matching constant becomes null.
 */
package insta360.messages

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum

enum class PhotoSubMode(
    override val value: Int
) : WireEnum {
    PHOTO_SINGLE(0),
    PHOTO_HDR(1),
    PHOTO_INTERVAL(2),
    PHOTO_BURST(3),
    PHOTO_AEB_NIGHT(4),
    PHOTO_INSTA_PANO(5),
    PHOTO_INSTA_PANO_HDR(6),
    PHOTO_STARLAPSE(7),
    PHOTO_GIMBAL_PANO(8),
    /**
     * Sits apart from the run 0–8, so codes 9 through 99 have no constant and fromValue(9) returns
     * null.
     */
    PHOTO_NONE(100);
    
    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<PhotoSubMode> = object : EnumAdapter<PhotoSubMode>(
            PhotoSubMode::class,
            Syntax.PROTO_3,
            PHOTO_SINGLE
        ) {
            override fun fromValue(value: Int): PhotoSubMode? {
                return PhotoSubMode.fromValue(value)
            }
        }
        
        /**
         * Each when branch must repeat its constant's constructor value, or decoding will disagree
         * with encoding.
         */
        @JvmStatic
        fun fromValue(value: Int): PhotoSubMode? = when (value) {
            0 -> PHOTO_SINGLE
            1 -> PHOTO_HDR
            2 -> PHOTO_INTERVAL
            3 -> PHOTO_BURST
            4 -> PHOTO_AEB_NIGHT
            5 -> PHOTO_INSTA_PANO
            6 -> PHOTO_INSTA_PANO_HDR
            7 -> PHOTO_STARLAPSE
            8 -> PHOTO_GIMBAL_PANO
            100 -> PHOTO_NONE
            else -> null
        }
    }
}
