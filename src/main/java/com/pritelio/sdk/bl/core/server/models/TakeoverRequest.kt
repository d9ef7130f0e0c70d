/*
 * Builds the request_end_user_takeover call from headers and signed takeover bodies.
 */
package com.pritelio.sdk.bl.core.server.models

import androidx.annotation.Keep
import com.pritelio.sdk.bl.core.server.RequestTimeout
import java.util.concurrent.TimeUnit

@RequestTimeout(
    timeout = TakeoverRequest.TIMEOUT,
    unit = TimeUnit.SECONDS
)
@Keep
class TakeoverRequest(
    headers: HashMap<String, Any>,
    params: List<TakeoverRequestBody>,
) : Request(
    "request_end_user_takeover",
    headers,
    params
) {
    companion object {
        /**
         * The RequestTimeout annotation above reads this value, in seconds.
         */
        internal const val TIMEOUT = 45
    }
}
