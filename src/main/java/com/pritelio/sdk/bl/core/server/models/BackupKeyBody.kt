package com.pritelio.sdk.bl.core.server.models

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import java.util.ArrayList

/**
 * Encrypted MPC Key.
 *
 * @param keys the list of the keys to be exported
 */
@Keep
data class BackupKeyBody(
    @SerializedName("keys")
    val keys: ArrayList<MPCBody> = arrayListOf(),
    @SerializedName("passphraseId")
    val passphraseId: String? = null
)
