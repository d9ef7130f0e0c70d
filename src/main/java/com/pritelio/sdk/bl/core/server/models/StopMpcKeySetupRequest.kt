/*
 * Builds a stop_mpc_key_setup Request whose params are StopMpcKeySetupBody items, each holding one
 * keyId, with a 30-second RequestTimeout annotation.
 */
package com.pritelio.sdk.bl.core.server.models

import androidx.annotation.Keep

import com.pritelio.sdk.bl.core.server.RequestTimeout

import java.util.HashMap
import java.util.concurrent.TimeUnit

@RequestTimeout(timeout = 30, unit = TimeUnit.SECONDS)
@Keep
internal class StopMpcKeySetupRequest(headers: HashMap<String, Any>, params: List<StopMpcKeySetupBody>) :
    Request(method = "stop_mpc_key_setup", headers = headers, params = params)
