/*
 * Gson body holding algorithm names under the JSON key algorithms; MPCSetupRequest sends a list of
 * these.
 */
package com.pritelio.sdk.bl.core.server.models

import androidx.annotation.Keep

import com.google.gson.annotations.SerializedName

import java.util.ArrayList

@Keep
data class MPCSetupRequestBody(
    @SerializedName("algorithms") val algorithms: ArrayList<String>
)
