/*
 * Describes the get_backed_up_keys call by passing only its method name and headers to Request,
 * with a 30-second timeout.
 */
package com.pritelio.sdk.bl.core.server.models

import androidx.annotation.Keep

import com.pritelio.sdk.bl.core.server.RequestTimeout

import java.util.HashMap
import java.util.concurrent.TimeUnit

@RequestTimeout(timeout = 30, unit = TimeUnit.SECONDS)
@Keep
class GetBackedUpKeysRequest(
    headers: HashMap<String, Any>
) : Request("get_backed_up_keys", headers)
