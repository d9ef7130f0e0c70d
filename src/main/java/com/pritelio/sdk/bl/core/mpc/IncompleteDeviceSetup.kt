/*
 * Singleton error for an incomplete device setup, reported with code 1055.
 */
package com.pritelio.sdk.bl.core.mpc

object IncompleteDeviceSetup : MPCMessageError("Incomplete device setup", InternalErrorCodes.INCOMPLETE_DEVICE_SETUP)
