/*
 * Packs BackupKeyBody items as the params of a send_mpc_public_keys Request. It reuses the
 * caller's headers map and has a 30-second RequestTimeout annotation.
 */
package com.pritelio.sdk.bl.core.server.models

import androidx.annotation.Keep

import com.pritelio.sdk.bl.core.server.RequestTimeout

import java.util.HashMap
import java.util.concurrent.TimeUnit

@RequestTimeout(timeout = 30, unit = TimeUnit.SECONDS)
@Keep
internal class SendMPCPublicKeysRequest(
    headers: HashMap<String, Any>,
    params: List<BackupKeyBody>
)
    : Request(
    method = "send_mpc_public_keys",
    headers = headers,
    params = params
)
