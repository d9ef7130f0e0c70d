package com.pritelio.sdk.bl.core.server.models

import androidx.annotation.Keep
import com.pritelio.sdk.bl.core.mpc.MPCBroadcastMessage
import com.pritelio.sdk.bl.core.server.RequestTimeout
import java.util.HashMap
import java.util.concurrent.TimeUnit

/**
 * Broadcast message request used to send broadcast MPC messages.
 */
@RequestTimeout(timeout = 30, unit = TimeUnit.SECONDS)
@Keep
class BroadcastMPCMessageRequest(headers: HashMap<String, Any>, params: List<MPCBroadcastMessage>) : Request("broadcast_mpc_msg", headers, params)
