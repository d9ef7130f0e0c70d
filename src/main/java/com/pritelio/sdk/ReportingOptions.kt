package com.pritelio.sdk

import androidx.annotation.Keep

/**
 * ReportingOptions is handling the setup of sharing the logs reports when exporting logs
 *
 * @property enabled whether sharing of log reports is enabled
 */
@Keep
data class ReportingOptions(val enabled: Boolean = true)
