package com.pritelio.sdk.bl.core.server.models

import androidx.annotation.Keep
import com.pritelio.sdk.bl.core.server.RequestTimeout
import java.util.HashMap
import java.util.concurrent.TimeUnit

/**
 * Backup keys request used for backing up the device keys including passphrase.
 */
@RequestTimeout(timeout = 30, unit = TimeUnit.SECONDS)
@Keep
class BackupKeysRequest(headers: HashMap<String, Any>, params: List<BackupKeyBody>) : Request("backup_keys", headers, params)
