/*
 * Closed set of takeover outcomes, each labelled by name; success carries data, failure a message,
 * timeout a duration.
 */
package com.pritelio.sdk.bl.takeover

import androidx.annotation.Keep

@Keep
sealed class TakeoverResult(val name: String) {
    @Keep
    class PENDING : TakeoverResult("PENDING")

    @Keep
    class SUCCESS(val takeoverData: TakeoverData) : TakeoverResult("SUCCESS")

    @Keep
    class FAILURE(val message: String) : TakeoverResult("FAILURE")

    @Keep
    class TIMEOUT(val duration: Long) : TakeoverResult("TIMEOUT")
}
