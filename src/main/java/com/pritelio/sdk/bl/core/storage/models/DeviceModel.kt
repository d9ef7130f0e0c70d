/*
 * Models one device's key statuses and keyed transaction wrappers, and turns the wrappers awaiting
 * signing into approvable items, each stamped with the device id.
 */
package com.pritelio.sdk.bl.core.storage.models

import com.pritelio.client.extensions.getPrefix
import com.pritelio.sdk.keys.KeyStatus
import com.google.gson.annotations.SerializedName

data class DeviceModel(
    @SerializedName("deviceId")
    var deviceId: String = "",
    @SerializedName("keys")
    val keys: HashMap<String, KeyStatus> = HashMap(),
    @SerializedName("transactions")
    val transactions: KeyedMap<TransactionWrapper> = KeyedMap()
) {
    companion object {
        /**
         * Reads getPrefix(prefix) as hex and returns it in decimal, so a part of "ff" gives "255".
         * A non-hex part throws NumberFormatException.
         */
        @JvmStatic
        fun getPlayerId(deviceId: String, prefix: Int = 12): String =
            deviceId.getPrefix(prefix).toLong(16).toString(10)
    }

    /**
     * Writes this model's deviceId into every stored wrapper, including those that are filtered
     * out. Only wrappers with WAITING_FOR_SIGNING status and a non-null transaction are kept.
     */
    fun getPendingTransactions(): Array<Transaction> {
        return transactions.values.map {
            it.deviceId = deviceId
            it
        }.filter { it.status == SigningStatus.WAITING_FOR_SIGNING }.mapNotNull { it.transaction }.toTypedArray()
    }

    /**
     * Any exception gives an empty list. Items are sorted by ascending iat.
     */
    fun getApprovableItems() : ArrayList<ApprovableItem> = runCatching {
        val tmpList = mutableListOf<ApprovableItem>()
        tmpList.addAll(getPendingTransactions())
        tmpList.map { it.deviceId = deviceId }
        ArrayList(tmpList.sortedBy { it.iat })
    }
        .getOrDefault(ArrayList())

}
