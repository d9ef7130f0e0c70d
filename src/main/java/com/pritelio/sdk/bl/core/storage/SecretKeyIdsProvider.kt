/*
 * Exposes a persisted set of secret key ids together with a nullable key storage.
 */
package com.pritelio.sdk.bl.core.storage

import com.pritelio.client.preferences.base.json.SerializablePreference
import com.pritelio.sdk.keys.PritelioKeyStorage

interface SecretKeyIdsProvider {
    val mpcSecretKeyIds: SerializablePreference<HashSet<String>>
    val keyStorage: PritelioKeyStorage?
}
