/*
 * Request named get_all_keys that carries only the given headers, annotated with a 30-second
 * RequestTimeout and kept by @Keep.
 */
package com.pritelio.sdk.bl.core.server.models

import androidx.annotation.Keep
import com.pritelio.sdk.bl.core.server.RequestTimeout
import java.util.HashMap
import java.util.concurrent.TimeUnit

@RequestTimeout(timeout = 30, unit = TimeUnit.SECONDS)
@Keep
class GetAllKeysRequest(headers: HashMap<String, Any>) : Request("get_all_keys", headers)
