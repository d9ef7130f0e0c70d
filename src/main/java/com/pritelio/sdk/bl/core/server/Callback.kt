package com.pritelio.sdk.bl.core.server

import com.pritelio.sdk.bl.core.server.models.ErrorResponse

/**
 * The result of an enqueued call: onResponse for a successful reply, onFailure with the server's
 * error or with the exception that ended the call.
 */
interface Callback<T> {
    fun onResponse(res: Response<T>)
    fun onFailure(t: Throwable?, error: ErrorResponse?)
}
