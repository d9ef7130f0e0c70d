/*
 * Timer that carries an id and remembers whether cancel has been called on it.
 */
package com.pritelio.sdk.bl.core.mpc

import java.util.Timer

class CancellableTimer : Timer() {
    var id: String = ""

    var isCancelled = false
        private set

    override fun cancel() {
        super.cancel()
        isCancelled = true
    }
}
