/*
 * Defines callback hooks for SDK events such as network responses, key pair results, QR values and
 * stored, loaded or deleted data, plus one shared slot for the active implementation. Every hook
 * has an empty default body, so an implementation overrides only the events it cares about and all
 * others are silently ignored.
 */
package com.pritelio.sdk.bl.testframework.fortests

interface TestInterface {
    fun responseReceived(url: String, query: String?, requestData: String, data: String, statusCode: Int, headers: Map<String, Any>) {}
    fun certificateVerifierInfo(name: String, certificate: String?) {}
    fun playerCertificateVerifiedInfo(playerId: String, playerIdFormat: String, isMobile: Boolean, certificate: String) {}
    fun backupPairResult(privateKey: String, transaction: String?, publicKey: String?, algorithm: Int?) {}
    fun publicBackupPairResult(transaction: String?, publicKey: String?, algorithm: Int?) {}
    fun nextSecureRandom(data: String) {}
    fun qrResult(deviceId: String, value: String?) {}
    fun walletConnectQrResult(value: String?) {}
    fun csrRequestCompleted(deviceId: String, certificate: String, privateKeyPem: String) {}
    fun messageHandlingCompleted(type: String, id: String, response: String) {}
    fun reportSignedData(signedData: String, signature: String?) {}
    fun environmentUpdated(deviceId: String, environment: String) {}
    fun dataArrived(deviceId: String, dataName: String, id: String?, data: Any?) {}
    fun messageArrived(deviceId: String, iat: String, id: String, rawMessage: String, type: String, txId: String) {}
    fun storedData(deviceId: String, namespace: String, key: String, data: String) {}
    fun deletedData(namespace: String, key: String) {}
    fun loadedData(deviceId: String, namespace: String, key: String, data: String) {}
    fun signerInitialized(tenantId: String) {}
    fun storageManagerInitialized(deviceId: String) {}

    companion object {
        /**
         * The forwarding functions read this slot. While it is null, every forwarded event is
         * dropped. It holds the concrete implementation type, not the interface.
         */
        internal var instance : TestInterfaceImpl? = null
    }
}
