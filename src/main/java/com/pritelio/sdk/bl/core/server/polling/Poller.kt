/*
 * Declares the polling contract, in which three methods expose server results as Flows whose
 * elements may be null, and close() ends polling.
 */
package com.pritelio.sdk.bl.core.server.polling

import com.pritelio.sdk.bl.core.mpc.MPCMessage
import com.pritelio.sdk.bl.core.server.Response
import com.pritelio.sdk.bl.core.server.models.AddDeviceSetupMessage
import com.pritelio.sdk.bl.core.server.models.GetAllKeysResponse

import kotlinx.coroutines.flow.Flow

internal interface Poller {
    fun close()

    fun pollMessages(): Flow<Response<MPCMessage>?>

    fun pollAddDeviceMessages(): Flow<AddDeviceSetupMessage?>

    fun pollKeyConfirmation(keyIds: List<String>): Flow<List<GetAllKeysResponse>?>
}
