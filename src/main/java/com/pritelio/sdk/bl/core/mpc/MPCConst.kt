package com.pritelio.sdk.bl.core.mpc

/**
 * Holds a compile-time tenant id constant for MPC code.
 */
object MPCConst {
    const val tenantId = "DEFAULT_TENANT_ID"
}
