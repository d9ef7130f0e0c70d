/*
 * Defines a suspendable service call and a retry loop that re-executes while the body is null,
 * waiting a linearly growing delay capped at 5000 ms.
 */
@file:JvmName("ServiceCallKt")

package com.pritelio.sdk.bl.core.server

import com.pritelio.sdk.bl.logger.Logger
import kotlinx.coroutines.delay

const val FIRST_RETRY_DELAY_MILLIS = 250L
const val DELTA_MILLIS = 2000L
const val MAX_RETRY_DELAY_MILLIS = 5000L

interface ServiceCall<T> {
    suspend fun execute(): Response<T>

    fun enqueue(callback: Callback<T>) {
        // no-op by default
    }

    suspend fun executeWithRetries(retries: Int = 3, description: String): Response<T> {
        var response = execute()
        var retryCount = 0
        // The loop retries on a null body, not on isSuccessful, so an unsuccessful response that
        // carries a body is returned at once; with retries=3 there are at most four execute()
        // calls.
        while (retryCount < retries && response.body == null) {
            val backoff = backoffDelay(retryCount)
            Logger.w("Retrying service call execution $description, number of retries left: " +
                     "${retries - retryCount}, delay time: $backoff")
            delay(backoff)
            response = execute()
            retryCount++
        }
        return response
    }

    /**
     * Gives 250 ms for retryCount 0, 2250 for 1 and 4250 for 2; 3 would give 6250, which is capped
     * to 5000.
     */
    private fun backoffDelay(retryCount: Int): Long =
        (FIRST_RETRY_DELAY_MILLIS + retryCount * DELTA_MILLIS).coerceAtMost(MAX_RETRY_DELAY_MILLIS)
}
