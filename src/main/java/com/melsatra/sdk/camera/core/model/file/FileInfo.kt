/*
 * Carries a URL with raw bytes; toString prints the byte contents instead of the array reference.
 */
package com.melsatra.sdk.camera.core.model.file

data class FileInfo internal constructor(
    val url: String,
    val extraData: ByteArray
) {

    override fun toString(): String {
        return "FileInfo(url=$url, extraData=${extraData.contentToString()})"
    }

}
