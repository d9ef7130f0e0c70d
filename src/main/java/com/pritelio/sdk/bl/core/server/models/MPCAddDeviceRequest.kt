/*
 * Describes the request_mpc_add_device call, passing its headers and a list of
 * MPCAddDeviceRequestBody values as params to Request, with a 30-second timeout.
 */
package com.pritelio.sdk.bl.core.server.models

import androidx.annotation.Keep

import com.pritelio.sdk.bl.core.server.RequestTimeout

import java.util.HashMap
import java.util.concurrent.TimeUnit

@RequestTimeout(timeout = 30, unit = TimeUnit.SECONDS)
@Keep
class MPCAddDeviceRequest(
    headers: HashMap<String, Any>,
    params: List<MPCAddDeviceRequestBody>
) : Request("request_mpc_add_device", headers, params)
