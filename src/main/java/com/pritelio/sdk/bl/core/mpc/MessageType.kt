package com.pritelio.sdk.bl.core.mpc

/**
 * How long, in milliseconds, a flow waits for a message of a type before it times out.
 */
private const val MESSAGE_TIMEOUT_MILLIS = 60_000L

/**
 * The type of an MPC message, read by Gson from the message's "type" by constant name.
 */
enum class MessageType(val timeoutForMessage: Long = MESSAGE_TIMEOUT_MILLIS) {
    UNKNOWN,
    MPC_START_DERIVED_SETUP,
    STORE_CMP_SETUP_COMMITMENTS,
    GENERATE_SETUP_PROOFS,
    VERIFY_SETUP_PROOFS,
    CREATE_CMP_SECRET,
    MPC_START_ADD_DEVICE,
    CMP_ADD_USER,
    CANCEL_ADD_USER,
    CANCEL_KEY_CREATION,
    MPC_START_SIGNERS_DISCOVERY,
    MPC_START_SIGNING,
    MPC_STOP_SIGNING,
    TRANSACTION_FAILURE,
    CMP_ONLINE_MTA_REQUEST,
    CMP_ONLINE_MTA_RESPONSE,
    CMP_ONLINE_MTA_VERIFY,
    GET_CMP_SIGNATURE,
    STORE_EDDSA_SIGNING_COMMITMENTS,
    R_BROADCAST,
    S_BROADCAST,
    SIGNATURE,
    KEYS_TAKEOVER_SHARES;

    companion object {
        /**
         * The message type named like the phase, e.g. VERIFY_SETUP_PROOFS for that phase; the
         * error phases have none and give UNKNOWN.
         */
        fun from(phase: Phase): MessageType = values().find { it.name == phase.name } ?: UNKNOWN
    }
}
