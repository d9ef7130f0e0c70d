/*
 * Gson target for a backup reply holding backup and passphrase ids and encrypted keys; every field
 * is nullable, so callers must check it.
 */
package com.pritelio.sdk.bl.core.server.models

import com.google.gson.annotations.SerializedName

data class GetBackupResponse(
    @SerializedName("backupId")
    val backupId: String? = null,

    @SerializedName("passphraseId")
    val passphraseId: String? = null,

    @SerializedName("keys")
    val keys: ArrayList<EncryptedKeyResponse>? = null
)
