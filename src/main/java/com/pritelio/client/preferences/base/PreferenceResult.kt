/*
 * Carries an optional result and an integer error code, both open for subclasses to override.
 */
package com.pritelio.client.preferences.base

import androidx.annotation.Keep

@Keep
open class PreferenceResult<T>(open val result: T? = null, open val errorCode: Int, errorString: String)
