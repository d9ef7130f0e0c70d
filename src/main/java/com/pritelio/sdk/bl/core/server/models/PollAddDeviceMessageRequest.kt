/*
 * Request subclass that sends MPCMessageRequestBody params, each holding a txId, under the
 * POLL_ADD_DEVICE_MSG name.
 */
package com.pritelio.sdk.bl.core.server.models

import androidx.annotation.Keep

import com.pritelio.sdk.bl.core.server.RequestTimeout

import java.util.HashMap
import java.util.concurrent.TimeUnit

/**
 * Thirty-second RequestTimeout, matching the other poll requests.
 */
@RequestTimeout(30, TimeUnit.SECONDS)
@Keep
class PollAddDeviceMessageRequest (headers: HashMap<String, Any>, params: List<MPCMessageRequestBody>) : Request(
    POLL_ADD_DEVICE_MSG, headers, params)
