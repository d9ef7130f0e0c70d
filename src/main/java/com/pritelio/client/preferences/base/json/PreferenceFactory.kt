/*
 * Creates the byte-level password crypto preference for a given context, group and key.
 */
package com.pritelio.client.preferences.base.json

import android.content.Context
import com.pritelio.client.preferences.base.password.PasswordCryptoPreference

interface PreferenceFactory {
    fun getPreference(context: Context, group: String, key: String): PasswordCryptoPreference
}
