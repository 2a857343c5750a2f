/*
 * Lists the grouping rules a message can carry (unspecified, within one day, or over the whole
 * time range) as proto3 enum numbers. ADAPTER encodes each constant by its number and decodes
 * through fromValue.
 */
package insta360.messages

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum

enum class FilmGroupRule(override val value: Int) : WireEnum {
    /**
     * 未指定
     */
    FILM_GROUP_RULE_UNSPECIFIED(0),

    /**
     * 日内
     */
    FILM_GROUP_RULE_INTRADAY(1),

    /**
     * 全时间范围
     */
    FILM_GROUP_RULE_FULLDAY(2),
    ;

    companion object {
        /**
         * FILM_GROUP_RULE_UNSPECIFIED is passed as the adapter's identity value, the default a
         * proto3 field of this type holds when nothing is set.
         */
        @JvmField
        val ADAPTER: ProtoAdapter<FilmGroupRule> = object : EnumAdapter<FilmGroupRule>(
            FilmGroupRule::class,
            Syntax.PROTO_3,
            FILM_GROUP_RULE_UNSPECIFIED
        ) {
            override fun fromValue(value: Int): FilmGroupRule? = FilmGroupRule.fromValue(value)
        }

        /**
         * Only 0 to 2 map to constants: 1 gives FILM_GROUP_RULE_INTRADAY, and 3 gives null.
         */
        @JvmStatic
        fun fromValue(value: Int): FilmGroupRule? = when (value) {
            0 -> FILM_GROUP_RULE_UNSPECIFIED
            1 -> FILM_GROUP_RULE_INTRADAY
            2 -> FILM_GROUP_RULE_FULLDAY
            else -> null
        }
    }
}
