/*
 * Request subclass that sends MPCSetupRequestBody params and the caller's headers under the
 * REQUEST_MPC_SETUP name.
 */
package com.pritelio.sdk.bl.core.server.models

import androidx.annotation.Keep

import com.pritelio.sdk.bl.core.server.RequestTimeout

import java.util.HashMap
import java.util.concurrent.TimeUnit

/**
 * The RequestTimeout annotation sets thirty seconds for this request.
 */
@RequestTimeout(30, TimeUnit.SECONDS)
@Keep
class MPCSetupRequest (headers: HashMap<String, Any>, params: List<MPCSetupRequestBody>) : Request(REQUEST_MPC_SETUP, headers, params)
