/*
 * Maps wire integers to TakePicture.Mode constants for Wire, yielding null for any value
 * Mode.fromValue does not list.
 */
package insta360.messages

import com.squareup.wire.EnumAdapter
import com.squareup.wire.Syntax
import kotlin.reflect.KClass

class ModeAdapter(
    kc: KClass<TakePicture.Mode>,
    syntax: Syntax,
    mode: TakePicture.Mode
) : EnumAdapter<TakePicture.Mode>(kc, syntax, mode) {
    override fun fromValue(value: Int): TakePicture.Mode? =
        TakePicture.Mode.fromValue(value)
}
