/*
 * Describes the get_cloud_cosigner_certificate call by passing only its method name and headers to
 * Request, with a 30-second timeout annotation.
 */
package com.pritelio.sdk.bl.core.server.models

import androidx.annotation.Keep

import com.pritelio.sdk.bl.core.server.RequestTimeout

import java.util.HashMap
import java.util.concurrent.TimeUnit

@RequestTimeout(timeout = 30, unit = TimeUnit.SECONDS)
@Keep
class GetCloudCosignerCertificateRequest(
    headers: HashMap<String, Any>
) : Request("get_cloud_cosigner_certificate", headers)
