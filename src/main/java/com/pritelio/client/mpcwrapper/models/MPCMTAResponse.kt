/*
 * Groups MPCMTA replies in a map keyed by string and flattens them into one array. isValid fails
 * as soon as any reply in any group lacks a message.
 */
package com.pritelio.client.mpcwrapper.models

import androidx.annotation.Keep
import com.pritelio.client.extensions.ExcludeFromJacocoGeneratedReport
import com.google.gson.annotations.SerializedName

@Keep
@ExcludeFromJacocoGeneratedReport
data class MPCMTAResponse(
    @SerializedName("MtAs")
    val mtas: HashMap<String, Array<MPCMTA>> = hashMapOf(),
) {
    /**
     * Declared in the body, so it is left out of the generated equals, hashCode and toString.
     */
    @SerializedName("keyid")
    var keyId: String = ""

    fun isValid(): Boolean {
        for (mpcmtas in mtas.values) {
            for (mpcmta in mpcmtas) {
                if (mpcmta.isEmpty()) {
                    return false
                }
            }
        }
        return true
    }

    // Tags every MtA with the key it is stored under, then flattens them
    @Keep
    fun mtaMessages(): Array<MPCMTA> {
        val allMTAs: MutableList<MPCMTA> = mutableListOf()
        // Writes the map key into the shared MPCMTA objects in place, so the map's entries keep
        // that keyId after the call.
        for ((key, value) in this.mtas) {
            for (mta in value) {
                mta.keyId = key
            }
        }
        for (item in mtas.values) {
            allMTAs.addAll(item)
        }
        return allMTAs.toTypedArray()
    }
}
