/*
 * Keeps at most one SignTransactionRepo per device id in a process-wide map. Setting a repo
 * replaces the old one without clearing it, while clear tears the repo down and removes its entry.
 */
package com.pritelio.sdk.bl.repository.transaction

internal object SignTransactionRepoManager {

    private val signTransactionRepos = hashMapOf<String, SignTransactionRepo>()

    fun clear(deviceId: String) {
        signTransactionRepos[deviceId]?.clear()
        signTransactionRepos.remove(deviceId)
    }

    fun getSignTransactionRepo(deviceId: String): SignTransactionRepo? {
        return signTransactionRepos[deviceId]
    }

    fun setSignTransactionRepo(deviceId: String, signTransactionRepo: SignTransactionRepo) {
        signTransactionRepos[deviceId] = signTransactionRepo
    }
}
