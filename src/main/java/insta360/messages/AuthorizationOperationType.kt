/*
 * Names the operations that need authorization, such as BLE connection, Wi-Fi password setup,
 * cloud binding and USB storage password setup, as protobuf integers. ADAPTER encodes them by
 * value and decodes through fromValue, using BLE_CONNECT, value 0, as the proto3 identity.
 */
package insta360.messages

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum
import kotlin.jvm.JvmStatic

/**
 * 操作类型
 */
enum class AuthorizationOperationType(
  override val `value`: Int
) : WireEnum {
  BLE_CONNECT(0),
  WIFI_PWD_SETTING(1),
  CLOUD_BIND(2),
  USB_STORAGE_PASSWD_SETTING(3),
  ;

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<AuthorizationOperationType> = object :
        EnumAdapter<AuthorizationOperationType>(AuthorizationOperationType::class, Syntax.PROTO_3, BLE_CONNECT) {
      override fun fromValue(`value`: Int): AuthorizationOperationType? = AuthorizationOperationType.fromValue(value)
    }

    /**
     * This is an exact table from 0 to 3. For example, 3 gives USB_STORAGE_PASSWD_SETTING and 4
     * gives null.
     */
    @JvmStatic
    fun fromValue(`value`: Int): AuthorizationOperationType? = when (value) {
      0 -> BLE_CONNECT
      1 -> WIFI_PWD_SETTING
      2 -> CLOUD_BIND
      3 -> USB_STORAGE_PASSWD_SETTING
      else -> null
    }
  }
}
