/*
 * Gson model holding a single app name, read from the JSON key "name".
 */
package com.evrivan.open_mail_app

import com.google.gson.annotations.SerializedName

data class App(
    @SerializedName("name") val name: String
)
