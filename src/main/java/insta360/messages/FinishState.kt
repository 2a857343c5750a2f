/*
 * Reports how processing finished (unspecified, done, empty file or file error) as proto3 numbers
 * 0 to 3. ADAPTER encodes a constant's value and turns a decoded number back through fromValue.
 */
package insta360.messages

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum

/**
 * 完成状态
 */
enum class FinishState(override val value: Int) : WireEnum {
    /**
     * 未定义
     */
    FINISH_STATE_UNSPECIFIED(0),

    /**
     * 处理成功
     */
    FINISH_STATE_DONE(1),

    /**
     * 文件为空
     */
    FINISH_STATE_EMPTY(2),

    /**
     * Number 3 is the highest that fromValue accepts, so any new state needs a matching branch
     * there too.
     */
    FINISH_STATE_FILEERROR(3),
    ;

    companion object {
        /**
         * FINISH_STATE_UNSPECIFIED is the identity value, the default of an unset proto3 field of
         * this type.
         */
        @JvmField
        val ADAPTER: ProtoAdapter<FinishState> = object : EnumAdapter<FinishState>(
            FinishState::class,
            Syntax.PROTO_3,
            FINISH_STATE_UNSPECIFIED
        ) {
            // A null from fromValue, for example for 4, makes the adapter's decode throw.
            override fun fromValue(value: Int): FinishState? = FinishState.fromValue(value)
        }

        @JvmStatic
        fun fromValue(value: Int): FinishState? = when (value) {
            0 -> FINISH_STATE_UNSPECIFIED
            1 -> FINISH_STATE_DONE
            2 -> FINISH_STATE_EMPTY
            3 -> FINISH_STATE_FILEERROR
            else -> null
        }
    }
}
