package com.pritelio.sdk.bl.logger.filelogger

/**
 * Secrets masked in log messages. Each [regEx] matches a "name: value" or "name=value" pair (also
 * quoted, as in JSON); group 2 is the value that gets masked.
 */
enum class MaskSensitiveData(key: String) {
    PASSPHRASE("passphrase"),
    PASSWORD("password"),
    PRIVATE_KEY("private_?key"),
    SECRET("secret");

    val regEx: String = "(\\b$key\"?\\s*[:=]\\s*\"?)([^\\s\",}]+)"
}
