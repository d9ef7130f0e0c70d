/*
 * Turns repository polling into endless flows that run on the given dispatcher. Each collection
 * repeatedly calls one repository poll and emits its result or body. It pauses five seconds only
 * after a non-null, unsuccessful response. A shared closed flag, set by close, is checked before
 * every poll, so each loop breaks once close has run.
 */
package com.pritelio.sdk.bl.core.server.polling

import com.pritelio.sdk.bl.core.mpc.MPCMessage
import com.pritelio.sdk.bl.core.server.Response
import com.pritelio.sdk.bl.core.server.models.AddDeviceSetupMessage
import com.pritelio.sdk.bl.core.server.models.GetAllKeysResponse
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

internal class CoroutinePoller(
    val repository: DataRepository,
    val dispatcher: CoroutineDispatcher
) : Poller {
    /**
     * Volatile so that a close call from another thread is seen by loops running on the
     * dispatcher.
     */
    @Volatile
    private var closed = false
    private val retryDelay = 5_000L // milliseconds to wait after an unsuccessful poll

    override fun pollMessages(): Flow<Response<MPCMessage>?> = flow {

        while (true) {
            if (closed) {
                close()
                break
            }

            val res = repository.pollMPCMessage()
            emit(res)

            // A null result or a success polls again at once; only a failed response waits, so
            // steady failures poll about every five seconds.
            if (res != null && !res.isSuccessful) {
                delay(retryDelay)
            }
        }
    }.flowOn(dispatcher)

    override fun pollAddDeviceMessages(): Flow<AddDeviceSetupMessage?> = flow {

        while (true) {
            if (closed) {
                close()
                break
            }

            val res = repository.pollAddDeviceMessage()
            // Collectors get only the body; the success status is used just for the wait below.
            emit(res?.body())

            if (res != null && !res.isSuccessful) {
                delay(retryDelay)
            }
        }
    }.flowOn(dispatcher)

    override fun pollKeyConfirmation(keyIds: List<String>): Flow<List<GetAllKeysResponse>?> = flow {

        while (true) {
            if (closed) {
                close()
                break
            }

            val res = repository.pollKeyConfirmation(keyIds)
            emit(res?.body())

            if (res != null && !res.isSuccessful) {
                delay(retryDelay)
            }
        }
    }.flowOn(dispatcher)

    /**
     * Cancels the dispatcher and then raises the flag that the loops check before their next poll.
     */
    override fun close() {
        dispatcher.cancel()
        closed = true
    }
}
