/*
 * Keeps a byte array in shared preferences as a hex string and decodes it with fromHexString on
 * each read.
 */
package com.pritelio.client.preferences.preferences

import android.content.Context
import com.pritelio.client.preferences.base.AbstractSharedPreference
import com.pritelio.client.preferences.base.fromHexString
import com.pritelio.client.preferences.base.toHexString

class ByteArrayPreference(
    context: Context, group: String, override val key: String, override val defaultValue: ByteArray = ByteArray(16)
) : AbstractSharedPreference<ByteArray>(context, group) {

    override fun set(value: ByteArray) {
        sharedPreferences.edit().putString(key, value.toHexString()).apply()
    }

    override fun value(): ByteArray {
        val string = sharedPreferences.getString(key, null)

        // Values that are not hex are read as raw bytes and re-stored as hex when the size matches.
        return runCatching { string!!.fromHexString() }.getOrElse {
            var bytes = string?.toByteArray(Charsets.ISO_8859_1)
            if (bytes != null && bytes.count() == defaultValue.count()) set(bytes)
            bytes ?: defaultValue
        }
    }

    override suspend fun valueSync(): ByteArray {
        return value()
    }
}
