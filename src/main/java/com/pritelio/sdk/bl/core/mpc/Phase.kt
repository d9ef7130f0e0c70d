package com.pritelio.sdk.bl.core.mpc

/**
 * The "phase" of an MPC payload, serialized by name. A reply's phase names the message type the
 * sender awaits next; the two error phases reject a setup or a signing.
 */
enum class Phase {
    MPC_ERROR_SETUP,
    MPC_ERROR_SIGNING,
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
    KEYS_TAKEOVER_SHARES
}
