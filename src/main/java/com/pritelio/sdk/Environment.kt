/*
 * Names environments by descriptor; from returns the first match, so "production" yields
 * PRODUCTION, never DEFAULT, and an unknown string yields null.
 */
package com.pritelio.sdk

import androidx.annotation.Keep

@Keep
enum class Environment(val descriptor: String) {
    PRODUCTION("production"),
    SANDBOX("sandbox"),
    EU("eu"),
    EU2("eu2"),
    DEFAULT("production");

    companion object {
        @JvmStatic
        @Keep
        fun from(value: String): Environment? {
            return values().find { it.descriptor == value }
        }
    }

}
