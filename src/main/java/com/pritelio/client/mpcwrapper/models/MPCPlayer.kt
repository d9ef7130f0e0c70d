/*
 * Describes one participant by a hex id and a type, and maps a list of them to decimal player id
 * strings. Cloud players combine their id with a key id.
 */
package com.pritelio.client.mpcwrapper.models

import androidx.annotation.Keep
import com.pritelio.client.extensions.getPrefix
import com.google.gson.annotations.SerializedName
import java.io.Serializable

@Keep
data class MPCPlayer(@SerializedName("id") val id: String = "", @SerializedName("type") val type : MPCPlayerType = MPCPlayerType.NONE ) : Serializable {

    /**
     * The delegate is transient, so the cached value is left out of serialization. toLong(16)
     * throws on non-hex text.
     */
    @delegate:Transient
    val playerId: String by lazy {
        id.getPrefix(12).toLong(16).toString()
    }

    // Player id in the high 32 bits, key id in the low 32 bits, each taken from the byte-reversed hex prefix
    fun getCloudPlayerId(keyId: String): Long {
        // Zero-extending through UInt keeps a reversed value such as 0x80000000 from filling the
        // high 32 bits with ones.
        val keyIdFragment = Integer.reverseBytes(keyId.getPrefix(8).toULong(16).toInt()).toUInt().toULong()
        val idFragment = Integer.reverseBytes(id.getPrefix(8).toULong(16).toInt()).toUInt().toULong()
        return (idFragment shl 32 or keyIdFragment).toLong()
    }

    fun isMyDeviceId(deviceId: String) = id == deviceId

}

/**
 * Keeps list order and drops NONE players. Cloud ids can print negative when the top bit is set.
 */
fun ArrayList<MPCPlayer>.toPlayerIds(keyId: String) : ArrayList<String> {
    val playerIds = ArrayList<String>()
    forEach {
        val playerId = when(it.type) {
            MPCPlayerType.MOBILE, MPCPlayerType.ENDUSER -> it.playerId
            MPCPlayerType.CLOUD -> it.getCloudPlayerId(keyId).toString()
            MPCPlayerType.NONE -> null
        }
        playerId?.let {
            playerIds.add(it)
        }
    }
    return playerIds
}
