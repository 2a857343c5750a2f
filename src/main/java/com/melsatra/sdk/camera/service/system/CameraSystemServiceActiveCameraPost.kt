/*
 * Sends one POST with the caller's headers and the params map as a JSON body, and wraps the reply
 * in a Result. A 2xx status gives a decoded ActiveCameraBean. Any other status gives an
 * HttpStatusException carrying the URL and status code. An exception thrown while sending or
 * decoding is returned as the failure instead of being rethrown.
 */
package com.melsatra.sdk.camera.service.system

import com.melsatra.sdk.common.exception.HttpStatusException
import com.melsatra.sdk.common.kotlin.getHttpClient
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.http.withCharset

internal class CameraSystemServiceActiveCameraPost(
    private val url: String,
    private val header: Map<String, String>,
    private val params: Map<String, String>
) {
    suspend operator fun invoke(): Result<ActiveCameraBean> = try {
        val client = getHttpClient()
        val response: HttpResponse = client.post(url) {
            headers.append(HttpHeaders.ContentType, "application/json")
            header.forEach { (key, value) ->
                headers.append(key, value)
            }
            contentType(ContentType.Application.Json.withCharset(Charsets.UTF_8))
            setBody(params)
        }
        // For a non-2xx status the body is never read, so an error payload is not decoded.
        if (!response.status.isSuccess()) {
            Result.failure(HttpStatusException(url, response.status.value))
        } else {
            Result.success(response.body<ActiveCameraBean>())
        }
    } catch (e: Exception) {
        Result.failure(e)
    }
}
