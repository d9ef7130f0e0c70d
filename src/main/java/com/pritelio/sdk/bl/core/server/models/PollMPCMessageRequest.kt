/*
 * Request subclass sending MPCMessageRequestBody params under POLL_MPC_MSG; it differs from
 * PollAddDeviceMessageRequest only in that name.
 */
package com.pritelio.sdk.bl.core.server.models

import androidx.annotation.Keep

import com.pritelio.sdk.bl.core.server.RequestTimeout

import java.util.HashMap
import java.util.concurrent.TimeUnit

@RequestTimeout(30, TimeUnit.SECONDS)
@Keep
class PollMPCMessageRequest (headers: HashMap<String, Any>, params: List<MPCMessageRequestBody>) : Request(
    POLL_MPC_MSG, headers, params)
