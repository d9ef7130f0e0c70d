/*
 * Runtime-visible class annotation carrying a timeout amount and its unit, which defaults to zero
 * seconds.
 */
package com.pritelio.sdk.bl.core.server

import java.util.concurrent.TimeUnit
import kotlin.annotation.AnnotationRetention
import kotlin.annotation.AnnotationTarget
import kotlin.annotation.Retention
import kotlin.annotation.Target

@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class RequestTimeout(
    val timeout: Int = 0,
    val unit: TimeUnit = TimeUnit.SECONDS
)
