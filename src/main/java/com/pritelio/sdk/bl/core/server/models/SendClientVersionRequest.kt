/*
 * Sends ClientVersionBody items through the shared Request shape under the method name
 * send_client_version. The caller's headers map is passed through as given, and the timeout
 * annotation is 30 seconds.
 */
package com.pritelio.sdk.bl.core.server.models

import androidx.annotation.Keep

import com.pritelio.sdk.bl.core.server.RequestTimeout

import java.util.HashMap
import java.util.concurrent.TimeUnit

@RequestTimeout(timeout = 30, unit = TimeUnit.SECONDS)
@Keep
internal class SendClientVersionRequest(
        headers: HashMap<String, Any>,
        params: List<ClientVersionBody>
) :
        Request(
                method = "send_client_version",
                headers = headers,
                params = params
        )
