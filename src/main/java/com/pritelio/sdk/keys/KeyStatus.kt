/*
 * Kept enum of key states; @Keep stops code shrinkers from renaming or removing its constants.
 */
package com.pritelio.sdk.keys

import androidx.annotation.Keep

@Keep
enum class KeyStatus
{
    INITIATED,
    REQUESTED_SETUP,
    SETUP,
    SETUP_COMPLETE,
    READY,
    STOPPED,
    TIMEOUT,
    ERROR
}
