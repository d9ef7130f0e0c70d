/*
 * Action under command environmentSet whose data is an EnvironmentData object.
 */
package com.pritelio.sdk.bl.useraction

class EnvironmentSet(override val data: EnvironmentData = EnvironmentData()) : UserActionImpl() {
    override val command: String = "environmentSet"
}
