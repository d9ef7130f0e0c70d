/*
 * Single-method callback interface; implementers handle each Event passed to onEvent.
 */
package com.pritelio.sdk.events

import androidx.annotation.Keep

@Keep
interface PritelioEventHandler {
    fun onEvent(event: Event)
}
