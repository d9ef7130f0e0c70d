package com.pritelio.sdk.recover

/**
 * Registered per device id through PassphraseManager; the callback accepts null as the passphrase.
 */
interface PritelioPassphraseResolver {
    /**
     * Resolves the passphrase with the given <code>passphraseId</code> and passes it to <code>callback</code>.
     *
     * @param passphraseId: The Passphrase id to resolve.
     * @param callback: callback function to be triggered with the resolved passphrase as a parameter.
     */
    fun resolve(passphraseId: String, callback: (passphrase: String?) -> Unit)
}
