/*
 * Maps a key id to its players and finds the player for a device id.
 */
package com.pritelio.client.mpcwrapper.models

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class SignerClique(
    @SerializedName("keyId") val keyId: String = "",
    @SerializedName("players") val players: ArrayList<MPCPlayer> = arrayListOf(),
) {
    /**
     * Scans all players, so the last match wins; null means none matched.
     */
    fun findMyDeviceId(deviceId: String): MPCPlayer? {
        var res: MPCPlayer? = null
        for (player in players) {
            if (player.isMyDeviceId(deviceId)) {
                res = player
            }
        }
        return res
    }
}
