/*
 * Stores commitment lists as raw map entries keyed by string and reads them back as typed
 * MPCCommitment arrays. commitmentsMap re-encodes each value with Gson and decodes it through the
 * stored TypeToken. Both commitment and isValid build on that conversion, so each call repeats it.
 */
package com.pritelio.client.mpcwrapper.models

import androidx.annotation.Keep
import com.pritelio.client.extensions.ExcludeFromJacocoGeneratedReport
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken

@ExcludeFromJacocoGeneratedReport
class MPCValidationCommitments : HashMap<String, Any>() {
    @SerializedName("keyid") var keyId = ""
    @SerializedName("txid") var txId = ""

    /**
     * Generic type arguments are erased at runtime, so Gson needs this token to know it should
     * build MPCCommitment elements.
     */
    private val type = object : TypeToken<ArrayList<MPCCommitment>>() {}.type

    private val gson: Gson = Gson()

    @Keep
    fun commitment(key: String): Array<MPCCommitment> {
        return if (this.containsKey(key)) {
            commitmentsMap()[key] ?: arrayOf()
        } else {
            arrayOf()
        }
    }

    @Keep
    fun commitmentsMap(): HashMap<String, Array<MPCCommitment>> {
        val commitmentsMap = hashMapOf<String, Array<MPCCommitment>>()
        this.entries.forEach {
            val key = it.key
            val value = it.value
            // A value that fails to convert is dropped from the result. commitment() then returns
            // an empty array for that key, and isValid never sees it.
            try {
                val jsonValue = gson.toJson(value)
                commitmentsMap[key] = gson.fromJson<ArrayList<MPCCommitment>>(jsonValue, type).toTypedArray()
            } catch (ignored: Exception) {
            }
        }
        return commitmentsMap
    }

    /**
     * Returns false if any converted list is empty or holds an empty commitment. A map with no
     * convertible entries yields true.
     */
    fun isValid(): Boolean {
        var result = true
        this.commitmentsMap().values.forEach { commitments ->
            if (commitments.isEmpty()) {
                result = false
            }
            for (commitment in commitments) {
                if (commitment.isEmpty()) {
                    result = false
                }
            }
        }
        return result
    }
}
