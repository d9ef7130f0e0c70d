package com.pritelio.client.mpcwrapper.models

import androidx.annotation.Keep
import com.pritelio.client.extensions.ExcludeFromJacocoGeneratedReport
import com.google.gson.annotations.SerializedName

/**
 * MPCCoordinate Class is used as a Kotlin Data Object.
 * @property x is String.
 * @property y is String.
 */

@ExcludeFromJacocoGeneratedReport
@Keep
data class MPCCoordinate(
    @SerializedName("x")
    val x:String = "",
    @SerializedName("y")
    val y:String = ""
){
    /**
     * Method used to check the MPCCoordinate Data
     * @return true if x or y is empty
     */
    fun isEmpty(): Boolean {
        // A point with only one coordinate set still counts as empty, as does the default
        // instance.
        return x.isEmpty() || y.isEmpty()
    }
}
