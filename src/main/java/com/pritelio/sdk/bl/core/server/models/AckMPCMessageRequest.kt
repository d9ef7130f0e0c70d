package com.pritelio.sdk.bl.core.server.models

import androidx.annotation.Keep
import com.pritelio.sdk.bl.core.server.RequestTimeout
import java.util.HashMap
import java.util.concurrent.TimeUnit

/**
 * Acknowledge MPC message request used for sending an acknowledgement to the message received from the server.
 */
@RequestTimeout(timeout = 30, unit = TimeUnit.SECONDS)
@Keep
class AckMPCMessageRequest(headers: HashMap<String, Any>, params: List<MPCMessageRequestBody>) : Request("ack_mpc_msg", headers, params)
