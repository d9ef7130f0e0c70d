/*
 * Maps key ids to shares and exposes them as an array, each tagged with its key.
 */
package com.pritelio.client.mpcwrapper.models

import androidx.annotation.Keep

@Keep
class MPCRecipientShare : HashMap<String, MPCShare>() {

    /**
     * Built once, on first access. It overwrites each share's keyId with its map key, and later
     * map changes are not reflected.
     */
    val parsedShares: Array<MPCShare> by lazy {
        val shares = ArrayList<MPCShare>()
        entries.forEach {
            val id = it.key
            val share = it.value
            share.keyId = id
            shares.add(share)
        }
        shares.toTypedArray()
    }

}
