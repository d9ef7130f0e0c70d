/*
 * Request sent under the name enroll_player with the given headers and a PlayerBody list as
 * params, annotated with a 30-second RequestTimeout.
 */
package com.pritelio.sdk.bl.core.server.models

import androidx.annotation.Keep
import com.pritelio.sdk.bl.core.server.RequestTimeout
import java.util.HashMap
import java.util.concurrent.TimeUnit

@RequestTimeout(timeout = 30, unit = TimeUnit.SECONDS)
@Keep
class EnrollPlayerRequest(headers: HashMap<String, Any>, params: List<PlayerBody>) :
    Request("enroll_player", headers, params)
