/*
 * Keeps named key arrays, auxiliary arrays and one enroll player key, serialized by Gson. nullify
 * passes each held array to the imported nullify helper and then empties both maps, while the
 * enroll key array stays in place.
 */
package com.pritelio.sdk.bl.core.storage.models

import com.pritelio.client.preferences.base.nullify
import com.google.gson.annotations.SerializedName

data class MPCSecretKeys(
    @SerializedName("mpcSecretKeys")
    var mpcSecretKeys: HashMap<String, ByteArray> = hashMapOf(),
    @SerializedName("enrollPlayerKey")
    var enrollPlayerKey: ByteArray = byteArrayOf(),
    @SerializedName("auxiliaryKeys")
    val auxiliaryKeys: HashMap<String, ByteArray> = hashMapOf()
) {

    companion object {
        const val KeyId = "MPCSecret"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as MPCSecretKeys

        if (mpcSecretKeys != other.mpcSecretKeys) return false
        if (!enrollPlayerKey.contentEquals(other.enrollPlayerKey)) return false

        return true
    }

    override fun hashCode(): Int {
        var result = mpcSecretKeys.hashCode()
        result = 31 * result + enrollPlayerKey.contentHashCode()
        return result
    }

    /**
     * Arrays are handed to nullify before the maps are cleared, since after clear they can no
     * longer be reached through this object.
     */
    fun nullify() {
        mpcSecretKeys.forEach {

            nullify(it.value)
        }

        mpcSecretKeys.clear()

        auxiliaryKeys.forEach { nullify(it.value) }
        auxiliaryKeys.clear()

        nullify(enrollPlayerKey)

    }

}
