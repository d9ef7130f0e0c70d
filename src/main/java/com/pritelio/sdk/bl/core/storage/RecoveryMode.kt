/*
 * Enumerates three backup-recovery modes, each answering whether any recovery applies and whether
 * it is the DRS kind. The SerializedName annotations set the JSON names, so NONE is stored as
 * "None".
 */
package com.pritelio.sdk.bl.core.storage

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
public enum class RecoveryMode {
    @SerializedName("None")
    NONE {
        override fun isDRSRecovery(): Boolean {
            return false
        }

        override fun isRecovery(): Boolean {
            return false
        }
    },

    @SerializedName("YES")
    YES {
        override fun isDRSRecovery(): Boolean {
            return false
        }

        override fun isRecovery(): Boolean {
            return true
        }
    },

    @SerializedName("DRS")
    DRS {
        override fun isDRSRecovery(): Boolean {
            return true
        }

        override fun isRecovery(): Boolean {
            return true
        }
    };

    abstract fun isDRSRecovery(): Boolean

    abstract fun isRecovery(): Boolean

    @Keep
    companion object {

       @JvmStatic
        fun fromSettings(
            shouldUseMPCBackupMode: Boolean,
            shouldUseDrs: Boolean
        ):RecoveryMode {
            // Backup mode off wins over the DRS flag: (false, true) gives NONE, (true, true) gives
            // DRS and (true, false) gives YES.
            return when {
                shouldUseMPCBackupMode.not() -> NONE
                shouldUseDrs -> DRS
                else -> YES
            }
        }
    }
}
