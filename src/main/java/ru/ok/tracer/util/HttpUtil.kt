/*
 * Runs an HTTP request up to retryCount + 1 times, passing each failure except the last to
 * onError.
 */
package ru.ok.tracer.util

import org.apache.http.HttpResponse
import org.apache.http.client.HttpClient
import org.apache.http.client.methods.HttpUriRequest

fun HttpClient.executeWithRetry(
    request: HttpUriRequest,
    retryCount: Int = 0,
    onError: (Throwable) -> Unit = { _ -> }
): HttpResponse {
    repeat(retryCount) {
        try {
            return execute(request)
        } catch (t: Throwable) {
            onError(t)
        }
    }
    // With retryCount 0, this is the only attempt; its exception reaches the caller.
    return execute(request)
}
