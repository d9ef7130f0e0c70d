/*
 * Names the String types used for device and player identifiers; aliases add no checks.
 */
package com.pritelio.sdk.bl.core.mpc

typealias DeviceId = String

typealias PlayerId = String
