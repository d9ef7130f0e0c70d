package com.pritelio.sdk.bl.core.mpc

import androidx.annotation.StringDef

/**
 * The storage namespaces the native library names in its storeData/loadData calls.
 */
enum class MPCNameSpace(val namespace: String) {
    Main("main"),
    AuxiliaryKeys("auxiliary_keys"),
    Memory("memory"),
    KeyInfo("key_info"),
    MetaData("metadata"),
    Unknown("");

    companion object {
        /**
         * Unknown for any string that is no namespace.
         */
        fun from(namespace: String): MPCNameSpace = values().find { it.namespace == namespace } ?: Unknown
    }
}

/**
 * Marks a parameter that takes an MPCNameSpace.namespace string.
 */
@StringDef("main", "auxiliary_keys", "memory", "key_info", "metadata")
@Retention(AnnotationRetention.SOURCE)
@Target(AnnotationTarget.VALUE_PARAMETER)
annotation class Namespaces
