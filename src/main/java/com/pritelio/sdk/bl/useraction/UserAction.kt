/*
 * Contract for a user action: a command name, its payload and an execute step.
 */
package com.pritelio.sdk.bl.useraction

import com.google.gson.annotations.SerializedName

interface UserAction {
    @get:SerializedName("data")
    val data: Any?

    @get:SerializedName("command")
    val command: String

    fun execute()
}
