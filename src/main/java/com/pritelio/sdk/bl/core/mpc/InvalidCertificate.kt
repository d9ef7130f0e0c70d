package com.pritelio.sdk.bl.core.mpc

/**
 * Certificate error with extraData appended, reported under MISSING_KEY_VERIFIER, code 1051.
 */
class InvalidCertificate(extraData: String = "") : MPCMessageError(
    "Invalid Certificate: $extraData",
    code = InternalErrorCodes.MISSING_KEY_VERIFIER
)
