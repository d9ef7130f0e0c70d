/*
 * Describes the get_player_certificate call, passing its headers and a list of strings as params
 * to Request, with a 30-second timeout.
 */
package com.pritelio.sdk.bl.core.server.models

import androidx.annotation.Keep

import com.pritelio.sdk.bl.core.server.RequestTimeout

import java.util.HashMap
import java.util.concurrent.TimeUnit

@RequestTimeout(timeout = 30, unit = TimeUnit.SECONDS)
@Keep
class GetPlayerCertificateRequest(
    headers: HashMap<String, Any>,
    params: List<String>
) : Request("get_player_certificate", headers, params)
