package com.pritelio.sdk.adddevice

import com.pritelio.sdk.bl.logger.Logger

/**
 * Keeps one join-wallet handler per device id and forwards provisioner and request-id events to
 * it; a later setHandler for the same id replaces the earlier handler.
 */
internal object JoinWalletManager {

    private val handlers = HashMap<String, PritelioJoinWalletHandler>()

    fun clear() {
        handlers.clear()
    }

    fun onProvisionerFound(deviceId: String) {
        // The Elvis branch runs only when no handler is registered, because the callback returns
        // Unit and never null.
        handlers[deviceId]?.onProvisionerFound()
            ?: Logger.e("$deviceId - onProvisionerFound failed. Missing PritelioJoinWalletHandler")
    }

    fun onRequestId(deviceId: String, requestId: String) {
        handlers[deviceId]?.onRequestId(requestId)
            ?: Logger.e("$deviceId - onRequestId failed. Missing PritelioJoinWalletHandler")
    }

    fun setHandler(deviceId: String, handler: PritelioJoinWalletHandler) {
        handlers[deviceId] = handler
    }

}
