/*
 * A map of named hex arrays tagged with a transaction id and a key id. getPoints decodes one entry
 * into byte arrays.
 */
package com.pritelio.client.mpcwrapper.models

import androidx.annotation.Keep
import com.pritelio.client.extensions.ExcludeFromJacocoGeneratedReport
import com.pritelio.client.extensions.fromHexToBinaryArray
import com.pritelio.logger.Logger
import com.google.gson.annotations.SerializedName

/**
 * The data class equals and hashCode cover txId only, so map contents and keyId do not affect
 * equality.
 */
@Keep
@ExcludeFromJacocoGeneratedReport
data class MPCPoint(
    @SerializedName("txid") val txId: String = "",
) : HashMap<String, Any>() {

    @SerializedName("keyid")
    var keyId: String = ""

    @Keep
    fun getPoints(key  :String) : Array<ByteArray> {
        val points = ArrayList<ByteArray>()
        // A missing key, a non-list value or bad hex is logged, and whatever was decoded before
        // the failure is returned.
        try {
            (get(key) as ArrayList<String>).forEach {
                points.add(it.fromHexToBinaryArray())
            }
        } catch (e: Exception) {
            Logger.w("could not find array of $key")
        }
        return points.toTypedArray()
    }

}
