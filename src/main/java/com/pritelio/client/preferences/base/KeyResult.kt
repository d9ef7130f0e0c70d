/*
 * Pairs a looked-up key with the exception that stopped its lookup.
 */
package com.pritelio.client.preferences.base

import java.security.Key

data class KeyResult(val key: Key?, val error: Exception? = null)
