/*
 * Error whose message names the unexpected algorithm number; the error code is optional.
 */
package com.pritelio.sdk.bl.core.mpc

class WrongAlgorithm(algorithm:Int, errorCode: Int? =  null) : MPCMessageError("Unexpected algorithm:$algorithm",errorCode)
