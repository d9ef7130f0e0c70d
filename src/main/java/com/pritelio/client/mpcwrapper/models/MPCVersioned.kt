/*
 * Two Long version constants: a minimum and the current protocol version.
 */
package com.pritelio.client.mpcwrapper.models

val MPC_MIN_VERSION: Long = 2
val MPC_PROTOCOL_VERSION: Long = 6
