/*
 * Extension that logs any string at verbose level through Logger.v.
 */
@file:JvmName("UserActionImplKt")

package com.pritelio.sdk.bl.useraction

import com.pritelio.logger.Logger

fun String.forTests() {
    Logger.v(this)
}
