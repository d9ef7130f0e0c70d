/*
 * Marks the field or property that applyKey fills with the entry's map key.
 */
package com.pritelio.sdk.bl.core.storage.models

import androidx.annotation.Keep

@Target(AnnotationTarget.FIELD, AnnotationTarget.PROPERTY)
@Keep
annotation class KeyId
