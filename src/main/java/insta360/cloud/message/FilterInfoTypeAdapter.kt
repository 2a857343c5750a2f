/*
 * Serves as Wire's adapter for FilterInfo.Type by handing each integer code to that type's own
 * fromValue, and can be built only inside this module.
 */
package insta360.cloud.message

import com.squareup.wire.EnumAdapter
import com.squareup.wire.Syntax
import kotlin.reflect.KClass

class FilterInfoTypeAdapter internal constructor(kc: KClass<FilterInfo.Type>, syntax: Syntax, type: FilterInfo.Type) : EnumAdapter<FilterInfo.Type>(kc, syntax, type) {
    override fun fromValue(value: Int): FilterInfo.Type? = FilterInfo.Type.fromValue(value)
}
