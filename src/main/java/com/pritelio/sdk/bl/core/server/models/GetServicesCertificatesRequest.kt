/*
 * Describes the get_service_certificates call, passing its headers and a list of ServiceNames
 * values as params to Request, with a 30-second timeout.
 */
package com.pritelio.sdk.bl.core.server.models

import androidx.annotation.Keep

import com.pritelio.sdk.bl.core.server.RequestTimeout

import java.util.HashMap
import java.util.concurrent.TimeUnit

@RequestTimeout(timeout = 30, unit = TimeUnit.SECONDS)
@Keep
class GetServicesCertificatesRequest(
	headers: HashMap<String, Any>,
	params: List<ServiceNames>
) : Request("get_service_certificates", headers, params)
