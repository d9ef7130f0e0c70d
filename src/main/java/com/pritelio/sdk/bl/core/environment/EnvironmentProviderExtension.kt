/*
 * Gives StorageManager and HeaderProvider shortcuts that look up their environment in the shared
 * EnvironmentProvider, using their own context and device id.
 */
package com.pritelio.sdk.bl.core.environment

import android.content.Context
import com.pritelio.sdk.bl.core.server.HeaderProvider
import com.pritelio.sdk.bl.core.storage.StorageManager

fun StorageManager.environment(): Environment =
    EnvironmentProvider.instance.environment(context, deviceId)

fun HeaderProvider.environment(): Environment =
    EnvironmentProvider.instance.environment(context(), deviceId())

/**
 * Compares with equals against the provider's EMPTY value.
 */
fun StorageManager.environmentIsEmpty() = environment() == EnvironmentProvider.EMPTY

fun StorageManager.environmentIsNotEmpty() = !environmentIsEmpty()

fun StorageManager.removeEnvironment(context: Context) {
    EnvironmentProvider.instance.removeEnvironment(context, deviceId)
}
