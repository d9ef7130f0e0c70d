/*
 * Root detection behind an interface, so a replacement instance can be injected.
 */
package com.pritelio.sdk.bl.core.root

interface RootChecker {
    fun isDeviceRooted(): Boolean
}
