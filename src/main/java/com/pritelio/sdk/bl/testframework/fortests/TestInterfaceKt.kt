/*
 * Top-level entry points forward each event to the implementation in the shared slot, so callers
 * need no reference to it. Each forwarder uses a safe call, so every event is a no-op until
 * applicationStarted fills the slot. With the shown implementation, only environment updates and
 * certificate info reach overrides. All other events land in empty default bodies.
 */
package com.pritelio.sdk.bl.testframework.fortests

import android.content.Context

/**
 * Call this before any event needs handling. Calling it again replaces the previous instance, so
 * only the latest one receives later events.
 */
fun applicationStarted(context : Context) {
    TestInterface.instance = TestInterfaceImpl(context)
}

fun responseReceived(url: String, query: String?, requestData: String, data: String, statusCode: Int, headers: Map<String, Any>) {
    TestInterface.instance?.responseReceived(url, query, requestData, data, statusCode, headers)
}

fun certificateVerifierInfo(name: String, certificate: String?) {
    TestInterface.instance?.certificateVerifierInfo(name, certificate)
}

/**
 * The public name drops the Info suffix, but the call still goes to playerCertificateVerifiedInfo.
 */
fun playerCertificateVerified(playerId: String, playerIdFormat: String, isMobile: Boolean, certificate: String) {
    TestInterface.instance?.playerCertificateVerifiedInfo(playerId, playerIdFormat, isMobile, certificate)
}

fun backupPairResult(privateKey: String, transaction: String?, publicKey: String?, algorithm: Int?) {
    TestInterface.instance?.backupPairResult(privateKey, transaction, publicKey, algorithm)
}

fun publicBackupPairResult(transaction: String?, publicKey: String?, algorithm: Int?) {
    TestInterface.instance?.publicBackupPairResult(transaction, publicKey, algorithm)
}

fun nextSecureRandom(data: String) {
    TestInterface.instance?.nextSecureRandom(data)
}

fun qrResult(deviceId: String, value: String?) {
    TestInterface.instance?.qrResult(deviceId, value)
}

fun walletConnectQrResult(value: String?) {
    TestInterface.instance?.walletConnectQrResult(value)
}

fun csrRequestCompleted(deviceId: String, certificate: String, privateKeyPem: String) {
    TestInterface.instance?.csrRequestCompleted(deviceId, certificate, privateKeyPem)
}

fun messageHandlingCompleted(type: String, id: String, response: String) {
    TestInterface.instance?.messageHandlingCompleted(type, id, response)
}

fun reportSignedData(signedData: String, signature: String?) {
    TestInterface.instance?.reportSignedData(signedData, signature)
}

/**
 * This reaches the only hook with behaviour in the shown implementation. Each call here runs an
 * EnvironmentSet action built from this device and environment.
 */
fun environmentUpdated(deviceId: String, environment: String) {
    TestInterface.instance?.environmentUpdated(deviceId, environment)
}

fun dataArrived(deviceId: String, dataName: String, id: String?, data: Any?) {
    TestInterface.instance?.dataArrived(deviceId, dataName, id, data)
}

fun messageArrived(deviceId: String,iat: String,id: String,rawMessage: String,type: String, txId: String) {
    TestInterface.instance?.messageArrived(deviceId,iat,id,rawMessage,type, txId)
}

fun loadedData(deviceId: String, namespace: String, key: String, data: String) {
    TestInterface.instance?.loadedData(deviceId, namespace, key, data)
}

fun storedData(deviceId: String, namespace: String, key: String, data: String) {
    TestInterface.instance?.storedData(deviceId, namespace, key, data)
}

fun deletedData(namespace: String, key: String) {
    TestInterface.instance?.deletedData(namespace, key)
}

fun signerInitialized(tenantId: String) {
    TestInterface.instance?.signerInitialized(tenantId)
}

fun storageManagerInitialized(deviceId: String) {
    // Like every forwarder here, this returns Unit and gives the caller no sign of whether a
    // handler existed.
    TestInterface.instance?.storageManagerInitialized(deviceId)
}
