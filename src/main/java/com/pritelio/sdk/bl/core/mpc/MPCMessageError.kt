/*
 * An exception that carries an optional numeric code, with a helper that builds one from a JSON
 * string.
 */
package com.pritelio.sdk.bl.core.mpc

import com.google.gson.Gson

open class MPCMessageError(message: String, var code: Int? = null) :
    Exception(message) {

    companion object{
        /**
         * Returns null when the input is null or Gson fails to parse it, since any parse exception
         * is swallowed.
         */
        fun fromJson(jsonString: String?):MPCMessageError?{
            var result : MPCMessageError? = null
            if (jsonString!= null) {
                try {
                    val gson = Gson()
                    result = gson.fromJson(jsonString, MPCMessageError::class.java)
                }catch (e:Exception){

                }
            }
            return result
        }
    }
}
