/*
 * Action with command applicationStarted whose data is the string passed in.
 */
package com.pritelio.sdk.bl.useraction

class ApplicationStarted(override val data: String) : UserActionImpl() {
    override val command: String = "applicationStarted"
}
