/*
 * Gson body listing transaction ids under the JSON key txIds, sent by PollKeyConfirmationRequest.
 */
package com.pritelio.sdk.bl.core.server.models

import androidx.annotation.Keep

import com.google.gson.annotations.SerializedName

@Keep
data class PollKeyConfirmationBody(@SerializedName("txIds") val txIds: List<String>)
