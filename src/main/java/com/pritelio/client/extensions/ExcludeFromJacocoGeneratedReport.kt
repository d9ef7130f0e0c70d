/*
 * A runtime-retained marker for classes and functions; JaCoCo leaves out code under annotations
 * whose name contains Generated.
 */
package com.pritelio.client.extensions

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS, AnnotationTarget.FUNCTION)
internal annotation class ExcludeFromJacocoGeneratedReport
