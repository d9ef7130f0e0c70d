package com.pritelio.sdk.bl.core.server

import android.content.Context

/**
 * What a server call is made for: the device whose message handler carries it.
 */
interface HeaderProvider {
    fun context(): Context
    fun deviceId(): String
}
