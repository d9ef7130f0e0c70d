/*
 * Gson-mapped email draft with to, cc and bcc recipient lists plus a subject and a body, each
 * bound to the JSON key of the same name.
 */
package com.evrivan.open_mail_app

import com.google.gson.annotations.SerializedName

data class EmailContent(
    @SerializedName("to") val to: List<String>,
    @SerializedName("cc") val cc: List<String>,
    @SerializedName("bcc") val bcc: List<String>,
    @SerializedName("subject") val subject: String,
    @SerializedName("body") val body: String,
)
