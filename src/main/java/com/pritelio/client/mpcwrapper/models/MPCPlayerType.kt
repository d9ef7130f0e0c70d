/*
 * Player kinds as read from JSON. MOBILE and CLOUD also accept "0" and "1" as alternate names.
 */
package com.pritelio.client.mpcwrapper.models

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
enum class MPCPlayerType {
    @SerializedName("NONE")
    NONE,
    @SerializedName("ENDUSER")
    ENDUSER,
    @SerializedName(value = "MOBILE", alternate = ["0"])
    MOBILE,
    @SerializedName(value = "CLOUD", alternate = ["1"])
    CLOUD
}
