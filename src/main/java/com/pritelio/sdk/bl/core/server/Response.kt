/*
 * Holds one call outcome: an optional body, a success flag that defaults to true and an optional
 * ErrorResponse. body() and body return the same value, and code() is null when there is no error.
 */
package com.pritelio.sdk.bl.core.server

import com.pritelio.sdk.bl.core.server.models.ErrorResponse

class Response<T> constructor(
    private val responseBody: T? = null,
    private val successful: Boolean = true,
    val error: ErrorResponse? = null
) {
    val isSuccessful: Boolean get() = successful

    fun body(): T? {
        return responseBody
    }

    val body: T? get() {
        return responseBody
    }

    fun code(): Int? {
        return error?.code
    }
}
