/*
 * Builds a stop_add_device_setup Request whose params are StopAddDeviceSetupRequestsBody items,
 * each holding one requestId, with a 30-second RequestTimeout annotation.
 */
package com.pritelio.sdk.bl.core.server.models

import androidx.annotation.Keep

import com.pritelio.sdk.bl.core.server.RequestTimeout

import java.util.HashMap
import java.util.concurrent.TimeUnit

@RequestTimeout(timeout = 30, unit = TimeUnit.SECONDS)
@Keep
internal class StopAddDeviceSetupRequest(headers: HashMap<String, Any>, params: List<StopAddDeviceSetupRequestsBody>) :
    Request(method = "stop_add_device_setup", headers = headers, params = params)
