package com.pritelio.sdk.bl.useraction

class MessageArrived(deviceId: String, message: String): UserActionImpl() {
    override val command: String = "mpcMessage"

    /**
     * The payload is serialized up front, so data holds a JSON string.
     */
    override val data: String = gson.toJson(MessageData(deviceId, message))

    @Transient
    var shouldLogForCrash : Boolean = false
    /**
     * Crash logging is off unless a caller sets shouldLogForCrash to true.
     */
    override val logForCrash: Boolean
        get() = shouldLogForCrash
}
