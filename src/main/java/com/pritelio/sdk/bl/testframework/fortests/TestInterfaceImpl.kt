/*
 * Provides the implementation placed in the shared slot. Of all the hooks, it acts only on
 * environment updates, turning each one into an EnvironmentSet user action.
 */
package com.pritelio.sdk.bl.testframework.fortests

import android.content.Context
import com.pritelio.sdk.bl.useraction.EnvironmentData
import com.pritelio.sdk.bl.useraction.EnvironmentSet

class TestInterfaceImpl(context: Context): TestInterface {

    /**
     * This empty override ignores certificate info, just as the default does.
     */
    override fun certificateVerifierInfo(name: String, certificate: String?) {
    }

    /**
     * Runs the EnvironmentSet user action with the given device and environment.
     */
    override fun environmentUpdated(deviceId: String, environment: String) {
        EnvironmentSet(
            EnvironmentData(deviceId, environment)
        ).execute()
    }

}
