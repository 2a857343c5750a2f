/*
 * Maps sparse result codes, 0 plus values from 200 to 505, to enum constants for Wire proto3
 * messages. INS_ERRORCODE_INIT at 0 is the adapter's default, and ADAPTER decodes through
 * fromValue, so the when table is the single lookup for both paths.
 */
package insta360.messages

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum
import kotlin.jvm.JvmStatic

enum class UcdErrorCode(
  override val `value`: Int
) : WireEnum {
  INS_ERRORCODE_INIT(0),
  /**
   * The values are not contiguous, so a constant's ordinal differs from its value;
   * INS_ERRORCODE_SUCCESS has ordinal 1 but value 200.
   */
  INS_ERRORCODE_SUCCESS(200),
  INS_ERRORCODE_ACCEPT(202),
  INS_ERRORCODE_MOVED_TEMPORARILY(302),
  /**
   * Bad Request
   */
  INS_ERRORCODE_BAD_REQUEST(400),
  INS_ERRORCODE_METHOD_NOT_ALLOWED(403),
  INS_ERRORCODE_CAPTURE_STOP(406),
  INS_ERRORCODE_TIMEOUT(408),
  INS_ERRORCODE_CAPTURE_START(409),
  INS_ERRORCODE_INVALID_TIMELAPSE(426),
  INS_ERRORCODE_TOO_MANY_REQUESTS(429),
  INS_ERRORCODE_NO_RESPONSE(444),
  INS_ERRORCODE_SHAKEHANDE(445),
  INS_ERRORCODE_PAIR(446),
  /**
   * Internal Server Error
   */
  INS_ERRORCODE_INTERNAL_SERVER_ERR(500),
  /**
   * Not Implemented
   */
  INS_ERRORCODE_NOT_IMPLEMENTED(501),
  /**
   * Service Unavailable
   */
  INS_ERRORCODE_NO_CONNECTION(503),
  /**
   * WiFi 正在上传中，当前没有空闲资源
   */
  INS_ERRORCODE_WIFI_BUSY_UPLOAD(504),
  /**
   * WiFi 正在切换当中，无法请求
   */
  INS_ERRORCODE_WIFI_BUSY_SWITCHING(505),
  ;

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<UcdErrorCode> = object : EnumAdapter<UcdErrorCode>(
      UcdErrorCode::class, 
      Syntax.PROTO_3, 
      INS_ERRORCODE_INIT
    ) {
      // Decoding passes the raw integer here, so the adapter recognises exactly the values listed
      // in fromValue.
      override fun fromValue(`value`: Int): UcdErrorCode? = UcdErrorCode.fromValue(value)
    }

    @JvmStatic
    fun fromValue(`value`: Int): UcdErrorCode? = when (value) {
      // 0 is the proto3 default and maps to INS_ERRORCODE_INIT, not to success.
      0 -> INS_ERRORCODE_INIT
      200 -> INS_ERRORCODE_SUCCESS
      202 -> INS_ERRORCODE_ACCEPT
      302 -> INS_ERRORCODE_MOVED_TEMPORARILY
      400 -> INS_ERRORCODE_BAD_REQUEST
      403 -> INS_ERRORCODE_METHOD_NOT_ALLOWED
      406 -> INS_ERRORCODE_CAPTURE_STOP
      408 -> INS_ERRORCODE_TIMEOUT
      409 -> INS_ERRORCODE_CAPTURE_START
      426 -> INS_ERRORCODE_INVALID_TIMELAPSE
      429 -> INS_ERRORCODE_TOO_MANY_REQUESTS
      444 -> INS_ERRORCODE_NO_RESPONSE
      445 -> INS_ERRORCODE_SHAKEHANDE
      446 -> INS_ERRORCODE_PAIR
      500 -> INS_ERRORCODE_INTERNAL_SERVER_ERR
      501 -> INS_ERRORCODE_NOT_IMPLEMENTED
      503 -> INS_ERRORCODE_NO_CONNECTION
      504 -> INS_ERRORCODE_WIFI_BUSY_UPLOAD
      // Gaps such as 201, 404 or 502 are not listed and return null, as does any value above 505.
      505 -> INS_ERRORCODE_WIFI_BUSY_SWITCHING
      else -> null
    }
  }
}
