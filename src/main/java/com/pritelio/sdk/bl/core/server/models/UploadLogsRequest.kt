/*
 * Sends log bodies with headers as the upload_logs request, with a 30-second timeout set through
 * RequestTimeout.
 */
package com.pritelio.sdk.bl.core.server.models

import androidx.annotation.Keep
import com.pritelio.sdk.bl.core.server.RequestTimeout
import java.util.concurrent.TimeUnit

@RequestTimeout(
    timeout = 30,
    unit = TimeUnit.SECONDS
)
@Keep
class UploadLogsRequest(
    headers: HashMap<String, Any>,
    params: List<UploadLogsRequestBody>
) : Request("upload_logs", headers, params)
