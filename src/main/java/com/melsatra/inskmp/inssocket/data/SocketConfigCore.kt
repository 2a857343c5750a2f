/*
 * Holds socket settings; addr and port are required, networkHandle defaults to 0 and to defaults
 * to 30000.
 */
package com.melsatra.inskmp.inssocket.data

data class SocketConfigCore(
    val networkHandle: Long = 0,
    val to: Int = 30000,
    val addr: String,
    val port: Int
)
