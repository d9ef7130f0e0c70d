@file:JvmName("ServiceCallKt")

package com.pritelio.sdk.bl.core.server

/**
 * Delays for executeWithRetries: each retry adds DELTA_MILLIS to the first delay, up to the
 * maximum.
 */
const val FIRST_RETRY_DELAY_MILLIS = 250L
const val DELTA_MILLIS = 2000L
const val MAX_RETRY_DELAY_MILLIS = 5000L
