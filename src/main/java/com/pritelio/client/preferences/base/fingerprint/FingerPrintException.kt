/*
 * Unchecked exception holding a fingerprint error code and a cancellation flag.
 */
package com.pritelio.client.preferences.base.fingerprint

class FingerPrintException(val errorCode: Int, val cancelled: Boolean) :
    RuntimeException("Fingerprint error occurred:" + errorCode)
