/*
 * Request named enter_recovery_state that passes only headers to Request, annotated with a
 * 30-second RequestTimeout and kept by @Keep.
 */
package com.pritelio.sdk.bl.core.server.models

import androidx.annotation.Keep
import com.pritelio.sdk.bl.core.server.RequestTimeout
import java.util.HashMap
import java.util.concurrent.TimeUnit

@RequestTimeout(timeout = 30, unit = TimeUnit.SECONDS)
@Keep
class EnterRecoveryState(headers: HashMap<String, Any>) : Request("enter_recovery_state", headers)
