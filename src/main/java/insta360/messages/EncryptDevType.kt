/*
 * Proto3 enum of device kinds with conversion to and from wire integers; ADAPTER treats
 * ENCRYPT_DEV_TYPE_UNKNOWN as the default and delegates lookup to fromValue, which returns null
 * for any number outside 0–3.
 */
package insta360.messages

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum

enum class EncryptDevType(
  override val value: Int,
) : WireEnum {
  ENCRYPT_DEV_TYPE_UNKNOWN(0),
  ENCRYPT_DEV_TYPE_CAMERA(1),
  ENCRYPT_DEV_TYPE_APP(2),
  ENCRYPT_DEV_TYPE_APPLE_WATCH(3);

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<EncryptDevType> = object :
        EnumAdapter<EncryptDevType>(EncryptDevType::class, Syntax.PROTO_3, ENCRYPT_DEV_TYPE_UNKNOWN) {
      override fun fromValue(value: Int): EncryptDevType? = EncryptDevType.fromValue(value)
    }

    @JvmStatic
    fun fromValue(value: Int): EncryptDevType? = when (value) {
      0 -> ENCRYPT_DEV_TYPE_UNKNOWN
      1 -> ENCRYPT_DEV_TYPE_CAMERA
      2 -> ENCRYPT_DEV_TYPE_APP
      3 -> ENCRYPT_DEV_TYPE_APPLE_WATCH
      else -> null
    }
  }
}
