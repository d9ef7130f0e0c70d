/*
 * Process-wide registry mapping device ids to passphrase resolvers. resolve forwards each request
 * to the resolver registered for that device, so setPassphraseResolver must run first.
 */
package com.pritelio.sdk.recover

object PassphraseManager
{
    private val resolvers: MutableMap<String, PritelioPassphraseResolver> = HashMap()

    fun clear() = resolvers.clear()

    fun resolve(deviceId: String, passphraseId: String, callback: (String?) -> Unit)
    {
        when (val resolver = resolvers[deviceId])
        {
            // With no resolver for this device, the callback runs at once with an empty string
            // rather than null.
            null -> callback("")
            else -> resolver.resolve(passphraseId, callback)
        }
    }

    fun setPassphraseResolver(deviceId: String, passphraseResolver: PritelioPassphraseResolver)
    {
        // Replaces any earlier resolver for the same device id.
        resolvers[deviceId] = passphraseResolver
    }
}
