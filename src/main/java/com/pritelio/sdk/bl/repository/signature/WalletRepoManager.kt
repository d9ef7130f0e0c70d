/*
 * Keeps one WalletRepo per device id in a process-wide map. createWalletRepo replaces any existing
 * entry without clearing it, while clear calls the stored repo's clear before removing it.
 */
package com.pritelio.sdk.bl.repository.signature

import android.content.Context

object WalletRepoManager {
    private val walletRepos = HashMap<String, WalletRepo>()

    fun clear(deviceId: String) {
        walletRepos[deviceId]?.clear()
        walletRepos.remove(deviceId)
    }

    fun createWalletRepo(context: Context, deviceId: String, callback: (Boolean, String, Boolean) -> Unit): WalletRepo {
        val walletRepo = WalletRepo(context, deviceId, callback)
        walletRepos[deviceId] = walletRepo
        return walletRepo
    }
    
    fun getWalletRepo(deviceId: String): WalletRepo? {
        return walletRepos[deviceId]
    }
    
}
