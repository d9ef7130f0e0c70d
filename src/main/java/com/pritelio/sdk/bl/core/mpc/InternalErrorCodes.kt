/*
 * Numeric codes attached to MPC message errors. getErrorCodeByMessageType turns a MessageType into
 * the code for that protocol step. Codes 1000 to 1023 name protocol steps, and 1024 onward name
 * specific missing or invalid data. Every value from 1000 to 1055 is used exactly once, so a new
 * code should take 1056 to stay unique.
 */
package com.pritelio.sdk.bl.core.mpc

import androidx.annotation.Keep

@Keep
object InternalErrorCodes {
    /**
     * UNKNOWN (1008) is returned for MessageType.UNKNOWN, while UNKNOWN_ERROR (1023) is the
     * fallback for message types with no branch.
     */
    const val UNKNOWN = 1008
    const val TRANSACTION_FAILURE = 1022
    const val UNKNOWN_ERROR = 1023
    /**
     * The step codes are not declared in numeric order, so check the values themselves before
     * adding one.
     */
    const val MPC_START_DERIVED_SETUP = 1000
    const val STORE_EDDSA_SIGNING_COMMITMENTS = 1001
    const val R_BROADCAST = 1002
    const val S_BROADCAST = 1003
    const val CANCEL_KEY_CREATION = 1004
    const val SIGNATURE = 1005
    const val MPC_START_SIGNING = 1006
    const val MPC_STOP_SIGNING = 1007
    /**
     * CREATE_CMP_SECRET is 1012 even though it is listed before 1009 to 1011.
     */
    const val CREATE_CMP_SECRET = 1012
    const val STORE_CMP_SETUP_COMMITMENTS = 1009
    const val GENERATE_SETUP_PROOFS = 1010
    const val VERIFY_SETUP_PROOFS = 1011
    const val CMP_ONLINE_MTA_REQUEST = 1013
    const val CMP_ONLINE_MTA_RESPONSE = 1014
    const val CMP_ONLINE_MTA_VERIFY = 1015
    const val GET_CMP_SIGNATURE = 1016
    const val KEYS_TAKEOVER_SHARES = 1017
    const val MPC_START_ADD_DEVICE = 1018
    const val CMP_ADD_USER = 1019
    const val CANCEL_ADD_USER = 1020
    const val MPC_START_SIGNERS_DISCOVERY = 1021

    /**
     * Codes from 1024 up describe a specific data problem rather than a message type, and
     * getErrorCodeByMessageType never returns them.
     */
    const val CMP_ADD_USER_MISSING_SHARES = 1024
    const val CMP_ADD_USER_UNEXPECTED_SHARES_T = 1025
    const val CMP_ADD_USER_UNEXPECTED_SHARES_TTL = 1026
    const val VALIDATE_TRANSACTION_INVALID = 1027
    const val VALIDATE_TRANSACTION_NULL = 1028
    const val MISSING_CMP_MTA_REQUESTS = 1029
    const val MISSING_CMP_MTA_RESPONSES = 1030
    const val CMP_MTA_VERIFY_MISSING_CMP_DELTAS = 1031
    const val GET_CMP_SIGNATURE_MISSING_CMP_SIGNATURES = 1032
    const val STORE_EDDSA_SIGNING_COMMITMENTS_MISSING_COMMITMENTS = 1033
    const val R_BROADCAST_MISSING_RS = 1034
    const val S_BROADCAST_MISSING_SI = 1035
    const val STORE_CMP_SETUP_COMMITMENTS_MISSING_COMMITMENTS = 1036
    const val GENERATE_CMP_SETUP_PROOFS_MISSING_DECOMMITMENTS = 1037
    const val VERIFY_CMP_SETUP_PROOFS_MISSING_PROOFS = 1038
    const val CREATE_CMP_SECRET_MISSING_LARGE_FACTORS_PROOFS = 1039
    const val HANDLE_TAKEOVER_MESSAGE_MISSING_PLAYER_SHARES = 1040
    const val HANDLE_TAKEOVER_MESSAGE_MISSING_CHAIN_CODE = 1041
    const val HANDLE_TAKEOVER_MESSAGE_CHAIN_CODES_ARE_NOT_IDENTICAL = 1042
    const val ADD_DEVICE_REQUEST_MISSING_PARAMETERS = 1043
    const val MISSING_INNER_MESSAGES = 1044
    const val MISSING_RECIPIENTS = 1045
    const val MISSING_MESSAGE_DETAILS = 1046
    const val MISSING_TRANSACTION = 1047
    const val MISSING_PAYLOAD = 1048
    const val NO_SIGNATURE = 1049
    const val MESSAGE_COULD_NOT_BE_VERIFIED = 1050
    const val MISSING_KEY_VERIFIER = 1051
    const val TRANSACTION_STATUS_FAILURE = 1052
    const val CMP_ADD_USER_WRONG_ALGORITHM = 1053
    const val INVALID_PHYSICAL_DEVICE_ID = 1054
    const val INCOMPLETE_DEVICE_SETUP = 1055

    /**
     * Maps each listed MessageType to the step code of the same name, so CMP_ADD_USER gives 1019
     * and MPC_START_DERIVED_SETUP gives 1000.
     */
    internal fun getErrorCodeByMessageType(messageType: MessageType): Int {
        // The else branch means any MessageType without its own branch yields 1023 instead of
        // failing to compile. A newly added type is therefore silently reported as UNKNOWN_ERROR
        // until a branch is written for it.
        return when (messageType) {
            MessageType.UNKNOWN -> UNKNOWN
            MessageType.STORE_EDDSA_SIGNING_COMMITMENTS -> STORE_EDDSA_SIGNING_COMMITMENTS
            MessageType.R_BROADCAST -> R_BROADCAST
            MessageType.SIGNATURE -> SIGNATURE
            MessageType.TRANSACTION_FAILURE -> TRANSACTION_FAILURE
            MessageType.S_BROADCAST -> S_BROADCAST
            MessageType.CANCEL_KEY_CREATION -> CANCEL_KEY_CREATION
            MessageType.MPC_START_SIGNING -> MPC_START_SIGNING
            MessageType.MPC_STOP_SIGNING -> MPC_STOP_SIGNING
            MessageType.CANCEL_ADD_USER -> CANCEL_ADD_USER
            MessageType.CREATE_CMP_SECRET -> CREATE_CMP_SECRET
            MessageType.STORE_CMP_SETUP_COMMITMENTS -> STORE_CMP_SETUP_COMMITMENTS
            MessageType.VERIFY_SETUP_PROOFS -> VERIFY_SETUP_PROOFS
            MessageType.GENERATE_SETUP_PROOFS -> GENERATE_SETUP_PROOFS
            MessageType.CMP_ONLINE_MTA_REQUEST -> CMP_ONLINE_MTA_REQUEST
            MessageType.CMP_ONLINE_MTA_RESPONSE -> CMP_ONLINE_MTA_RESPONSE
            MessageType.CMP_ONLINE_MTA_VERIFY -> CMP_ONLINE_MTA_VERIFY
            MessageType.GET_CMP_SIGNATURE -> GET_CMP_SIGNATURE
            MessageType.KEYS_TAKEOVER_SHARES -> KEYS_TAKEOVER_SHARES
            MessageType.MPC_START_ADD_DEVICE -> MPC_START_ADD_DEVICE
            MessageType.CMP_ADD_USER -> CMP_ADD_USER
            MessageType.MPC_START_SIGNERS_DISCOVERY -> MPC_START_SIGNERS_DISCOVERY
            MessageType.MPC_START_DERIVED_SETUP -> MPC_START_DERIVED_SETUP
            else -> UNKNOWN_ERROR
        }
    }
}
