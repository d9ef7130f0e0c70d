package com.pritelio.sdk.bl.core.mpc

/**
 * Singleton error for an invalid physical device id, code 1054.
 */
object InvalidPhysicalDeviceId  : MPCMessageError(
    "Invalid physical device id",
    code = InternalErrorCodes.INVALID_PHYSICAL_DEVICE_ID
)
