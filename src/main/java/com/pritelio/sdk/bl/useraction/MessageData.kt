/*
 * Device id and message pair that MessageArrived serializes to JSON as its data.
 */
package com.pritelio.sdk.bl.useraction

data class MessageData(val deviceId: String = "", val message: String = "")
