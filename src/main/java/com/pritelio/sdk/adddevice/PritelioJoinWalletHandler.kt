package com.pritelio.sdk.adddevice

/**
 * onProvisionerFound has an empty default body; only onRequestId must be implemented.
 */
interface PritelioJoinWalletHandler {

    /**
     * A callback that will be called when provisioner is found.
     */
    fun onProvisionerFound() {}

    /**
     * A callback that will be called with request id.
     */
    fun onRequestId(requestId: String)
}
