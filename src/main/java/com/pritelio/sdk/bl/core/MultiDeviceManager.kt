package com.pritelio.sdk.bl.core

import android.content.Context
import com.pritelio.client.preferences.base.ExpiringPreference
import com.pritelio.client.preferences.base.Preference
import com.pritelio.client.preferences.preferences.BooleanPreference
import com.pritelio.client.preferences.preferences.LongPreference
import com.pritelio.client.preferences.preferences.StringPreference
import com.pritelio.sdk.bl.core.storage.GROUP_PREFIX
import com.pritelio.sdk.bl.core.storage.StorageManager
import java.util.UUID

/**
 * What is shared by every SDK instance on the device, kept in the prefs group
 * "pritelio_ncw_internal_DEVICE".
 */
class MultiDeviceManager private constructor(private val context: Context) {
    private val group = "${GROUP_PREFIX}DEVICE"

    /**
     * Made once, on the first read, and kept, so it is the same for every deviceId and across
     * restarts.
     */
    val physicalDeviceId: String
        get() = synchronized(this) {
            val preference = StringPreference(context, group, "physicalDeviceId", "")
            preference.value().ifEmpty { UUID.randomUUID().toString().also { preference.set(it) } }
        }

    /**
     * Whether the service certificates were downloaded for the current version; a failed
     * signature check marks it expired so they are downloaded again.
     */
    val updatedCertificates = ExpiringBooleanPreference(context, group, "updatedCertificates")

    fun getSdkVersionCode() = LongPreference(context, group, "applicationVersion", 0L)

    fun usersStatus(context: Context): String =
        StorageManager.getAll().joinToString("\n") { it.userState().toString() }

    /**
     * For one device, or for every device when deviceId is null.
     */
    fun hasDownloadedServiceCertificates(context: Context, deviceId: String?): Boolean =
        storageManagers(context, deviceId).all { it.isDownloadedServiceCertificates.value() }

    fun resetDownloadedServiceCertificates(context: Context, deviceId: String?) {
        storageManagers(context, deviceId).forEach { it.isDownloadedServiceCertificates.reset() }
    }

    private fun storageManagers(context: Context, deviceId: String?) =
        if (deviceId == null) StorageManager.getAll() else listOf(StorageManager.get(context, deviceId))

    /**
     * A Boolean preference with an expired mark beside it; setting a value clears the mark.
     */
    class ExpiringBooleanPreference internal constructor(
        context: Context,
        group: String,
        key: String,
        private val preference: BooleanPreference = BooleanPreference(context, group, key, false),
        private val expired: BooleanPreference = BooleanPreference(context, group, "$key-expired", false)
    ) : Preference<Boolean> by preference, ExpiringPreference {

        override fun set(value: Boolean) {
            expired.reset()
            preference.set(value)
        }

        override fun isExpired(): Boolean = expired.value()

        override fun setExpired() = expired.set(true)

        override fun resetExpiration() = expired.reset()
    }

    companion object {
        private var instance: MultiDeviceManager? = null

        fun initialize(context: Context) {
            instance = MultiDeviceManager(context.applicationContext)
        }

        fun getInstance(): MultiDeviceManager =
            instance ?: throw IllegalStateException("MultiDeviceManager is not initialized")
    }
}
