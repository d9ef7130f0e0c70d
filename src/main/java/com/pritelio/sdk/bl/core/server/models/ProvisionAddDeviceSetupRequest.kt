/*
 * Request subclass that sends ProvisionAddDeviceSetupRequestBody params and the caller's headers
 * under the REQUEST_PROVISION_ADD_DEVICE_SETUP name.
 */
package com.pritelio.sdk.bl.core.server.models

import androidx.annotation.Keep

import com.pritelio.sdk.bl.core.server.RequestTimeout

import java.util.HashMap
import java.util.concurrent.TimeUnit

/**
 * Thirty-second RequestTimeout annotation.
 */
@RequestTimeout(30, TimeUnit.SECONDS)
@Keep
class ProvisionAddDeviceSetupRequest (
    headers: HashMap<String, Any>,
    params: List<ProvisionAddDeviceSetupRequestBody>
) : Request(REQUEST_PROVISION_ADD_DEVICE_SETUP, headers, params)
