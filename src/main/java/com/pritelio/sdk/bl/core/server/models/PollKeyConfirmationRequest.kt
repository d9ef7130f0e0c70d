/*
 * Request subclass that sends PollKeyConfirmationBody params under the POLL_KEY_CONFIRMATION name.
 */
package com.pritelio.sdk.bl.core.server.models

import androidx.annotation.Keep

import com.pritelio.sdk.bl.core.server.RequestTimeout

import java.util.HashMap
import java.util.concurrent.TimeUnit

/**
 * Thirty-second timeout; params is a list, so one request can carry several bodies.
 */
@RequestTimeout(30, TimeUnit.SECONDS)
@Keep
class PollKeyConfirmationRequest (headers: HashMap<String, Any>, params: List<PollKeyConfirmationBody>) : Request(
    POLL_KEY_CONFIRMATION, headers,
    params
)
