/*
 * Kept enum of the states a key takeover can report.
 */
package com.pritelio.sdk.keys

import androidx.annotation.Keep

@Keep
enum class KeyTakeoverStatus
{
    INITIATED,
    CLOUD_SHARES_REQUESTED,
    CLOUD_SHARES_VERIFIED,
    SUCCESS,
    TIMEOUT,
    ERROR
}
