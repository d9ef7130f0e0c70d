package com.pritelio.sdk.bl.core.server

import com.pritelio.sdk.bl.core.server.models.Request

/**
 * Sees a request before it is sent. A non-null result is used as the reply instead of sending the
 * request; timeoutCallback ends the call as timed out.
 */
interface Interceptor {
    fun intercept(deviceId: String, request: Request, timeoutCallback: () -> Unit): String?
}
