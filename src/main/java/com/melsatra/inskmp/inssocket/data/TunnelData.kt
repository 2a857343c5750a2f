/*
 * Carries one tunnel payload with its connection id, flags and window limit, and compares
 * instances by the bytes they hold rather than by array identity.
 */
package com.melsatra.inskmp.inssocket.data

/**
 * 隧道数据
 */
data class TunnelData(
    val data: ByteArray,
    val connectionId: Int,
    val flags: Int,
    val windowLimit: Long,
) {
    // 为ByteArray提供自定义equals和hashCode实现
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is TunnelData) return false

        // Generated data-class equality would compare ByteArray references, so two copies of the
        // same bytes would count as different.
        if (!data.contentEquals(other.data)) return false
        if (connectionId != other.connectionId) return false
        if (flags != other.flags) return false
        if (windowLimit != other.windowLimit) return false

        return true
    }

    override fun hashCode(): Int {
        // Hashes the array contents so that instances equal under equals also get equal hash
        // codes.
        var result = data.contentHashCode()
        result = 31 * result + connectionId
        result = 31 * result + flags
        result = 31 * result + windowLimit.hashCode()
        return result
    }

    // 可选：覆写toString()以提供更好的调试输出
    override fun toString(): String {
        // Prints only the payload size, so large arrays stay out of logs.
        return "TunnelData(connectionId=$connectionId, flags=$flags, windowLimit=$windowLimit, dataSize=${data.size})"
    }
}
