package com.pritelio.sdk.bl.core.mpc

/**
 * Invalid-data error whose code must always be supplied by the caller.
 */
class InvalidData(extraData: String = "", errorCode: Int) :
    MPCMessageError("Invalid Data: $extraData", code = errorCode)
