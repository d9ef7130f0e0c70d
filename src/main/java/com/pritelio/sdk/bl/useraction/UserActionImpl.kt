/*
 * Base for user actions: execute serializes the whole action with Gson, hands that JSON to
 * forTests, then logs the command and data at debug level when showLog is true.
 */
package com.pritelio.sdk.bl.useraction

import com.pritelio.logger.Logger
import com.google.gson.Gson

abstract class UserActionImpl: UserAction {

    /**
     * Marked transient so Gson leaves this instance out of the action's JSON.
     */
    @Transient
    val gson = Gson()

    @Transient
    open val showLog: Boolean = true

    @Transient
    open val logForCrash: Boolean = true

    fun toJson(): String {
        return gson.toJson(this)
    }

    override fun execute() {
        // Logs the serialized action at verbose level.
        val json = toJson()
        json.forTests()
        if (showLog) {
            Logger.d("$command: $data")
        }
        if(logForCrash) {
        }
    }
}
