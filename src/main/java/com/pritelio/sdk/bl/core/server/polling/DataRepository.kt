/*
 * Wraps the server calls made for one device and one message id. Each method looks up the device's
 * storage through StorageManager, builds an Api client from it, runs a single request whose body
 * carries the id or a list of key ids, and logs the outcome. Every Throwable is caught inside the
 * method, so none of these calls throws to its caller. No state is kept between calls beyond the
 * constructor values, so the methods can be called in any order.
 */
package com.pritelio.sdk.bl.core.server.polling

import android.content.Context

import com.pritelio.sdk.bl.core.mpc.MPCMessage
import com.pritelio.sdk.bl.core.server.Api
import com.pritelio.sdk.bl.core.server.Response
import com.pritelio.sdk.bl.core.server.models.AddDeviceSetupMessage
import com.pritelio.sdk.bl.core.server.models.GetAllKeysResponse
import com.pritelio.sdk.bl.core.server.models.MPCMessageRequestBody
import com.pritelio.sdk.bl.core.server.models.PollKeyConfirmationBody
import com.pritelio.sdk.bl.core.storage.StorageManager
import com.pritelio.sdk.bl.logger.Logger

/**
 * The id is sent as txId by the ack, add-device and MPC message calls, while pollKeyConfirmation
 * sends its own keyIds argument instead.
 */
internal class DataRepository(
    val context: Context,
    val deviceId: String,
    val id: String,
) {
    /**
     * Nothing is returned, so the result of the acknowledgement, failed or not, only reaches the
     * log.
     */
    suspend fun ackMPCMessage() {
        Logger.i("calling ackMPCMessage API")
        try {
            // Only an empty id skips the request here; a blank string such as " " is still sent.
            if (id.isEmpty()) {
                Logger.w("$deviceId - Failed to call ackMPCMessage API, missing message id")
                return
            }

            // StorageManager.get is called again on every request instead of being held in a
            // field.
            val response = Api
                .with(
                    StorageManager.get(
                        context = context,
                        deviceId = deviceId,
                    )
                )
                .ackMPCMessage(
                    body = MPCMessageRequestBody(
                        txId = id,
                    ),
                )
                .execute()

            Logger.i(
                "$deviceId - got response from ackMPCMessage rest API " +
                        "isSuccessful:${response.isSuccessful}, " +
                        "id:$id, " +
                        "code:${response.code()}"
            )
        } catch (e: Throwable) {
            Logger.w(e, "$deviceId - Failed to call ackMPCMessage API, id:$id")
        }
    }

    /**
     * Returns the response whenever the call completes, including non-success codes, and returns
     * null only when something threw. There is no empty-id check here, so an empty id is sent as
     * txId.
     */
    suspend fun pollAddDeviceMessage(): Response<AddDeviceSetupMessage>? {
        Logger.d { "calling pollAddDeviceMessage API" }
        try {
            val response = Api
                .with(
                    StorageManager.get(
                        context = context,
                        deviceId = deviceId,
                    )
                )
                .pollAddDeviceMessage(
                    body = MPCMessageRequestBody(
                        txId = id,
                    ),
                )
                .execute()

            Logger.i(
                "$deviceId - got response from poll rest API " +
                        "isSuccessful:${response.isSuccessful}, " +
                        "id:$id, " +
                        "code:${response.code()}"
            )

            return response
        } catch (e: Throwable) {
            // Throwable covers every exception and error, so nothing escapes and control falls
            // through to the null return below.
            Logger.w(e, "$deviceId - Failed to call poll API, id:$id")
        }

        return null
    }

    /**
     * The keyIds list is sent unchanged as txIds, and an empty list is still sent. The return
     * contract matches pollAddDeviceMessage: a response on completion, null on any Throwable.
     */
    suspend fun pollKeyConfirmation(keyIds: List<String>): Response<List<GetAllKeysResponse>>? {
        Logger.i("calling pollKeyConfirmation API for keys:$keyIds")
        try {
            val response = Api
                .with(
                    StorageManager.get(
                        context = context,
                        deviceId = deviceId,
                    )
                )
                .pollKeyConfirmation(
                    body = PollKeyConfirmationBody(
                        txIds = keyIds,
                    ),
                )
                .execute()

            Logger.i(
                "$deviceId - got response from pollKeyConfirmation rest API " +
                        "isSuccessful:${response.isSuccessful}, " +
                        "keys:$keyIds, " +
                        "code:${response.code()}"
            )

            return response
        } catch (e: Throwable) {
            Logger.w(e, "$deviceId - Failed to call pollKeyConfirmation API, keys:$keyIds")
        }

        return null
    }

    /**
     * Follows the same pattern as pollAddDeviceMessage, logging the call start at debug level and
     * the result at info level.
     */
    suspend fun pollMPCMessage(): Response<MPCMessage>? {
        Logger.d { "calling pollMPCMessage API" }
        try {
            val response = Api
                .with(
                    StorageManager.get(
                        context = context,
                        deviceId = deviceId,
                    )
                )
                .pollMPCMessage(
                    body = MPCMessageRequestBody(
                        txId = id,
                    ),
                )
                .execute()

            Logger.i(
                "$deviceId - got response from pollMPCMessage rest API " +
                        "isSuccessful:${response.isSuccessful}, " +
                        "id:$id, " +
                        "code:${response.code()}"
            )

            return response
        } catch (e: Throwable) {
            Logger.w(e, "$deviceId - Failed to call pollMPCMessage API, id:$id")
        }

        return null
    }
}
