/*
 * Turns each server call into a typed request model and a RequestCall that sends it once or more
 * through the device's outgoing message handler and waits for the reply. Service stamps every
 * model with freshly read headers and captures the reply type for Gson. RequestCall.send suspends
 * until the first of handler reply, handler error or interceptor timeout, then parses the text
 * with the shared gson. execute adds retries on top of send, and enqueue runs execute on the IO
 * dispatcher and passes the outcome to a Callback. Calls share only the gson instance and the
 * singletons that the headers are read from.
 */
package com.pritelio.sdk.bl.core.server

import com.pritelio.sdk.bl.core.MultiDeviceManager
import com.pritelio.sdk.bl.core.mpc.MPCBroadcastMessage
import com.pritelio.sdk.bl.core.mpc.MPCMessage
import com.pritelio.sdk.bl.core.server.models.AckMPCMessageRequest
import com.pritelio.sdk.bl.core.server.models.AddDeviceSetupMessage
import com.pritelio.sdk.bl.core.server.models.AddDeviceSetupRequest
import com.pritelio.sdk.bl.core.server.models.BackupKeyBody
import com.pritelio.sdk.bl.core.server.models.BackupKeysRequest
import com.pritelio.sdk.bl.core.server.models.BroadcastMPCMessageRequest
import com.pritelio.sdk.bl.core.server.models.BroadcastMPCMessageResponse
import com.pritelio.sdk.bl.core.server.models.CertificatesResponse
import com.pritelio.sdk.bl.core.server.models.ClientVersionBody
import com.pritelio.sdk.bl.core.server.models.CloudCosignerCertificateResponse
import com.pritelio.sdk.bl.core.server.models.EnrollPlayerRequest
import com.pritelio.sdk.bl.core.server.models.EnrollPlayerResponse
import com.pritelio.sdk.bl.core.server.models.EnterRecoveryState
import com.pritelio.sdk.bl.core.server.models.ErrorResponse
import com.pritelio.sdk.bl.core.server.models.GetAllKeysRequest
import com.pritelio.sdk.bl.core.server.models.GetAllKeysResponse
import com.pritelio.sdk.bl.core.server.models.GetBackupRequest
import com.pritelio.sdk.bl.core.server.models.GetBackupResponse
import com.pritelio.sdk.bl.core.server.models.GetCloudCosignerCertificateRequest
import com.pritelio.sdk.bl.core.server.models.GetPlayerCertificateRequest
import com.pritelio.sdk.bl.core.server.models.GetServicesCertificatesRequest
import com.pritelio.sdk.bl.core.server.models.MPCAddDeviceRequest
import com.pritelio.sdk.bl.core.server.models.MPCAddDeviceRequestBody
import com.pritelio.sdk.bl.core.server.models.MPCAddDeviceRequestResponse
import com.pritelio.sdk.bl.core.server.models.MPCMessageRequestBody
import com.pritelio.sdk.bl.core.server.models.MPCSetupRequest
import com.pritelio.sdk.bl.core.server.models.MPCSetupRequestBody
import com.pritelio.sdk.bl.core.server.models.MPCSetupRequestResponse
import com.pritelio.sdk.bl.core.server.models.PlayerBody
import com.pritelio.sdk.bl.core.server.models.PollAddDeviceMessageRequest
import com.pritelio.sdk.bl.core.server.models.PollKeyConfirmationBody
import com.pritelio.sdk.bl.core.server.models.PollKeyConfirmationRequest
import com.pritelio.sdk.bl.core.server.models.PollMPCMessageRequest
import com.pritelio.sdk.bl.core.server.models.ProvisionAddDeviceSetupRequest
import com.pritelio.sdk.bl.core.server.models.ProvisionAddDeviceSetupRequestBody
import com.pritelio.sdk.bl.core.server.models.ReportEventBody
import com.pritelio.sdk.bl.core.server.models.ReportEventRequest
import com.pritelio.sdk.bl.core.server.models.Request
import com.pritelio.sdk.bl.core.server.models.RequestAddDeviceSetupResponse
import com.pritelio.sdk.bl.core.server.models.SendClientVersionRequest
import com.pritelio.sdk.bl.core.server.models.SendMPCPublicKeysRequest
import com.pritelio.sdk.bl.core.server.models.SendMPCPublicKeysResponse
import com.pritelio.sdk.bl.core.server.models.ServiceNames
import com.pritelio.sdk.bl.core.server.models.SuccessResponse
import com.pritelio.sdk.bl.core.server.models.TakeoverRequest
import com.pritelio.sdk.bl.core.server.models.TakeoverRequestBody
import com.pritelio.sdk.bl.core.server.models.TakeoverResponse
import com.pritelio.sdk.bl.core.server.models.UploadLogsRequest
import com.pritelio.sdk.bl.core.server.models.UploadLogsRequestBody
import com.pritelio.sdk.bl.core.storage.CertificateStore
import com.pritelio.sdk.bl.logger.Logger
import com.pritelio.sdk.bl.main.SettingsRepo
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * The server calls. Each call goes out as one string through the app's message handler
 * (OutgoingMessagesManager, i.e. PritelioMessageHandler.handleOutgoingMessage of the device):
 *
 * Request: the JSON of its Request model, null fields left out:
 * `{"method":"<name from models/Models.kt>","headers":{"deviceId":"…","physicalDeviceId":"…","sdkVersion":"2.9.7.187"},"params":[<body>]}`,
 * e.g. `{"method":"poll_mpc_msg","headers":{…},"params":[{"txId":"<id>"}]}`; a call without a body
 * sends `"params":[]`.
 *
 * Reply: success is the handler's response callback with the JSON of the reply type: an object,
 * an array (e.g. `[{"keyId":…}]` for `List<GetAllKeysResponse>`) or a JSON string (the PEM of
 * get_player_certificate); `null` or nothing gives no body, and calls whose reply is not read
 * answer `{"success":true}`. An error is the handler's error callback with
 * `{"code":<Int>,"message":"…"}` (codes read: 1001 incomplete device setup, 1002 incomplete
 * backup, 1004 invalid physical device id, 1006 max devices per wallet); any other error text
 * becomes an error with that message and no code. A call with no reply within its RequestTimeout
 * ends as an error with message "timeout", and a later reply is dropped.
 */
object Api {
    /**
     * Only deviceId is read from the provider, and the Service keeps no reference to it, so its
     * context is not used by any call made here.
     */
    internal fun with(headerProvider: HeaderProvider) = Service(headerProvider.deviceId())

    internal class Service(private val deviceId: String) {
        // A getter, not a stored map: every request model gets a new map that reads
        // physicalDeviceId and the version string at the moment the call is built, so a later
        // change is seen by the next call.
        private val headers: HashMap<String, Any>
            get() = hashMapOf(
                "deviceId" to deviceId,
                "physicalDeviceId" to MultiDeviceManager.getInstance().physicalDeviceId,
                "sdkVersion" to SettingsRepo.getVersionString(".")
            )

        // The anonymous TypeToken subclass keeps the full reified type, so a reply type such as
        // List<GetAllKeysResponse> reaches Gson with its element type rather than as a raw list.
        // With the default of 0 retries the request is sent exactly once.
        private inline fun <reified T> call(request: Request, retries: Int = 0): ServiceCall<T> =
            RequestCall(deviceId, request, object : TypeToken<T>() {}.type, retries)

        // The reply is a JSON string, and parsing it with type String gives the PEM text without
        // its quotes.
        fun getPlayerCertificate(playerId: String): ServiceCall<String> =
            call(GetPlayerCertificateRequest(headers, listOf(playerId)))

        fun getCloudCosignerCertificate(): ServiceCall<CloudCosignerCertificateResponse> =
            call(GetCloudCosignerCertificateRequest(headers))

        // The body is a single ServiceNames that wraps all of CertificateStore.serviceNames, so
        // one call asks for every service's certificate.
        fun getServiceCertificates(): ServiceCall<CertificatesResponse> =
            call(GetServicesCertificatesRequest(headers, listOf(ServiceNames(CertificateStore.serviceNames))))

        /**
         * retries: how many times the broadcast is sent again while it fails with no error code
         * (no handler answer, a timeout, or a plain error text).
         */
        fun broadcastMPCMessage(message: MPCBroadcastMessage, retries: Int = 0): ServiceCall<BroadcastMPCMessageResponse> =
            call(BroadcastMPCMessageRequest(headers, listOf(message)), retries)

        fun ackMPCMessage(body: MPCMessageRequestBody): ServiceCall<SuccessResponse> =
            call(AckMPCMessageRequest(headers, listOf(body)))

        fun pollMPCMessage(body: MPCMessageRequestBody): ServiceCall<MPCMessage> =
            call(PollMPCMessageRequest(headers, listOf(body)))

        fun pollAddDeviceMessage(body: MPCMessageRequestBody): ServiceCall<AddDeviceSetupMessage> =
            call(PollAddDeviceMessageRequest(headers, listOf(body)))

        // The reply is parsed as a list of keys, and the poller checks it against the awaited key
        // ids.
        fun pollKeyConfirmation(body: PollKeyConfirmationBody): ServiceCall<List<GetAllKeysResponse>> =
            call(PollKeyConfirmationRequest(headers, listOf(body)))

        fun reportEvent(body: ReportEventBody): ServiceCall<SuccessResponse> =
            call(ReportEventRequest(headers, listOf(body)))

        fun requestEndUserTakeover(body: TakeoverRequestBody): ServiceCall<TakeoverResponse> =
            call(TakeoverRequest(headers, listOf(body)))

        fun sendClientVersion(body: ClientVersionBody): ServiceCall<SuccessResponse> =
            call(SendClientVersionRequest(headers, listOf(body)))

        fun uploadLogs(body: UploadLogsRequestBody): ServiceCall<SuccessResponse> =
            call(UploadLogsRequest(headers, listOf(body)))

        fun backupKeys(body: BackupKeyBody): ServiceCall<SuccessResponse> =
            call(BackupKeysRequest(headers, listOf(body)))

        fun sendMPCPublicKeys(body: BackupKeyBody): ServiceCall<SendMPCPublicKeysResponse> =
            call(SendMPCPublicKeysRequest(headers, listOf(body)))

        fun getAllKeys(): ServiceCall<List<GetAllKeysResponse>> = call(GetAllKeysRequest(headers))

        fun requestProvisionAddDeviceSetup(body: ProvisionAddDeviceSetupRequestBody): ServiceCall<SuccessResponse> =
            call(ProvisionAddDeviceSetupRequest(headers, listOf(body)))

        fun enrollPlayer(body: PlayerBody): ServiceCall<EnrollPlayerResponse> =
            call(EnrollPlayerRequest(headers, listOf(body)))

        fun requestMPCSetup(body: MPCSetupRequestBody): ServiceCall<MPCSetupRequestResponse> =
            call(MPCSetupRequest(headers, listOf(body)))

        fun enterRecoveryState(): ServiceCall<SuccessResponse> = call(EnterRecoveryState(headers))

        fun getBackup(): ServiceCall<GetBackupResponse> = call(GetBackupRequest(headers))

        fun requestAddDeviceSetup(): ServiceCall<RequestAddDeviceSetupResponse> = call(AddDeviceSetupRequest(headers))

        fun requestMPCAddDevice(body: MPCAddDeviceRequestBody): ServiceCall<MPCAddDeviceRequestResponse> =
            call(MPCAddDeviceRequest(headers, listOf(body)))
    }

    /**
     * One request: sent through the device's message handler, its reply read as type.
     */
    internal class RequestCall<T>(
        private val deviceId: String,
        private val request: Request,
        private val type: Type,
        private val retries: Int
    ) : ServiceCall<T> {

        /**
         * Sends at most retries + 1 times. Example with retries = 2: the first send times out (no
         * code), so it is sent again; the second fails with code 1006, so it is returned without a
         * third send.
         */
        override suspend fun execute(): Response<T> {
            var response = send()
            repeat(retries) {
                // The check runs before each resend, so a response carrying a server error code is
                // never retried and a success stops the loop.
                if (response.isSuccessful || response.code() != null) return response
                Logger.w("$deviceId - retrying ${request.method}, error: ${response.error}")
                // The response from the final resend is returned after the loop without being
                // checked again.
                response = send()
            }
            return response
        }

        /**
         * Suspends until finish resumes the continuation, which happens once per send.
         */
        private suspend fun send(): Response<T> = suspendCancellableCoroutine { continuation ->
            val answered = AtomicBoolean(false)
            // Each send gets its own interceptor, so each retry has its own timeout timer.
            val interceptor = TimeoutInterceptor()
            // The first of reply, error and timeout ends the call; the others are dropped.
            fun finish(result: () -> Response<T>) {
                // Ensures the continuation is resumed only once; a second resume of the same
                // continuation would throw.
                if (answered.compareAndSet(false, true)) {
                    interceptor.clearTimeoutTimer()
                    // runCatching turns a Gson exception thrown while building the result into a
                    // failed resume, so execute throws it and enqueue reports it through
                    // onFailure(t, null).
                    continuation.resumeWith(runCatching(result))
                }
            }
            // A request that cannot be serialized ends before the interceptor sees it, so it is
            // never sent and no timeout is armed.
            val json = request.toJson(gson)
                ?: return@suspendCancellableCoroutine finish { Response(null, false, ErrorResponse(message = "invalid request")) }
            // Per the Interceptor contract, the lambda ends this send as "timeout" if no reply
            // comes in time, and a non-null return is used as the reply.
            val reply = interceptor.intercept(deviceId, request) {
                finish { Response(null, false, ErrorResponse(message = "timeout")) }
            }
            // An intercepted reply is treated as a success and the handler is skipped.
            if (reply != null) return@suspendCancellableCoroutine finish { Response(parse(reply), true) }
            // The handler's error argument alone decides the outcome: with no error the call
            // succeeds, even when result is null, and then the body is null.
            OutgoingMessagesManager.execute(deviceId, json) { result, error ->
                finish { if (error == null) Response(parse(result), true) else Response(null, false, parseError(error)) }
            }
        }

        /**
         * A null or empty reply still counts as success, but with a null body.
         */
        private fun parse(reply: String?): T? = if (reply.isNullOrEmpty()) null else gson.fromJson<T>(reply, type)

        /**
         * Error text that is not an ErrorResponse object (plain text, or text Gson rejects)
         * becomes the message with a null code, which makes execute retry it.
         */
        private fun parseError(error: String): ErrorResponse =
            runCatching { gson.fromJson(error, ErrorResponse::class.java) }.getOrNull() ?: ErrorResponse(message = error)

        /**
         * The coroutine runs in a new scope that no caller owns, so cancelling the caller does not
         * stop it. Exceptions from execute go to onFailure(t, null), and an unsuccessful response
         * goes to onFailure(null, error).
         */
        override fun enqueue(callback: Callback<T>) {
            CoroutineScope(Dispatchers.IO).launch {
                val response = try {
                    execute()
                } catch (t: Throwable) {
                    return@launch callback.onFailure(t, null)
                }
                if (response.isSuccessful) callback.onResponse(response) else callback.onFailure(null, response.error)
            }
        }
    }

    /**
     * One Gson instance serves every call on any thread; Gson instances can be shared across
     * threads.
     */
    private val gson = Gson()
}
