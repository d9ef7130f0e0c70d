package com.pritelio.sdk.bl.core.server.models

import androidx.annotation.Keep
import com.pritelio.sdk.bl.core.server.RequestTimeout
import java.util.HashMap
import java.util.concurrent.TimeUnit

/**
 * Add Device Setup request used for requesting the setup of a new Add Device.
 */
@RequestTimeout(timeout = 30, unit = TimeUnit.SECONDS)
@Keep
class AddDeviceSetupRequest(headers: HashMap<String, Any>) : Request("request_add_device_setup", headers)
