/*
 * Holds a device status and an optional error privately and shows them only through toString; by
 * default it is NOT_INITIALIZED with no error.
 */
package com.pritelio.sdk

import androidx.annotation.Keep
import com.pritelio.sdk.events.PritelioError

@Keep
class Status(
    private val deviceStatus: DeviceStatus = DeviceStatus.NOT_INITIALIZED,
    private val error: PritelioError? = null
) {
    override fun toString(): String {
        return "Status(deviceStatus=$deviceStatus, error=$error)"
    }
}
