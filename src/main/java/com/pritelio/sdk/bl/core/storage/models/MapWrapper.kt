/*
 * Runtime-visible marker for classes, kept by @Keep so shrinking does not strip it.
 */
package com.pritelio.sdk.bl.core.storage.models

import androidx.annotation.Keep

@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
@Keep
annotation class MapWrapper
