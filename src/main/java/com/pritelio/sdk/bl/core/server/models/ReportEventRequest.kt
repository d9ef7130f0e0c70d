/*
 * Wraps a list of ReportEventBody items in a Request whose method is always report_event, with a
 * 30-second RequestTimeout annotation.
 */
package com.pritelio.sdk.bl.core.server.models

import androidx.annotation.Keep

import com.pritelio.sdk.bl.core.server.RequestTimeout

import java.util.HashMap
import java.util.concurrent.TimeUnit

@RequestTimeout(timeout = 30, unit = TimeUnit.SECONDS)
@Keep
internal class ReportEventRequest(headers: HashMap<String, Any>, params: List<ReportEventBody>) :
    Request(method = "report_event", headers = headers, params = params)
