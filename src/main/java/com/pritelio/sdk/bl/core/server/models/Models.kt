/*
 * String constants naming server request types; each Request subclass passes one to the Request
 * constructor, as MPCSetupRequest passes REQUEST_MPC_SETUP.
 */
package com.pritelio.sdk.bl.core.server.models

const val REQUEST_MPC_SETUP = "request_mpc_setup"
const val SEND_CLIENT_VERSION = "send_client_version"
const val SEND_MPC_PUBLIC_KEYS = "send_mpc_public_keys"
/**
 * Used by PollKeyConfirmationRequest, whose body lists transaction ids.
 */
const val POLL_KEY_CONFIRMATION = "poll_key_confirmation"
const val REPORT_EVENT = "report_event"
/**
 * Used by PollMPCMessageRequest; PollAddDeviceMessageRequest uses POLL_ADD_DEVICE_MSG with the
 * same MPCMessageRequestBody.
 */
const val POLL_MPC_MSG = "poll_mpc_msg"
const val ACK_MPC_MSG = "ack_mpc_msg"
const val BROADCAST_MPC_MSG = "broadcast_mpc_msg"
const val REQUEST_END_USER_TAKEOVER = "request_end_user_takeover"
const val GET_BACKED_UP_KEYS = "get_backed_up_keys"
const val ENTER_RECOVERY_STATE = "enter_recovery_state"
const val GET_BACKUP = "get_backup"
const val BACKUP_KEYS = "backup_keys"
const val GET_PLAYER_CERTIFICATE = "get_player_certificate"
const val ENROLL_PLAYER = "enroll_player"
const val GET_SERVICE_CERTIFICATES = "get_service_certificates"
const val GET_CLOUD_COSIGNER_CERTIFICATE = "get_cloud_cosigner_certificate"
const val REQUEST_MPC_ADD_DEVICE = "request_mpc_add_device"
const val POLL_ADD_DEVICE_MSG = "poll_add_device_msg"
const val REQUEST_ADD_DEVICE_SETUP = "request_add_device_setup"
const val GET_ALL_KEYS = "get_all_keys"
const val STOP_ADD_DEVICE_SETUP = "stop_add_device_setup"
/**
 * Used by ProvisionAddDeviceSetupRequest, whose body pairs a requestId with the algorithm list.
 */
const val REQUEST_PROVISION_ADD_DEVICE_SETUP = "request_provision_add_device_setup"
const val STOP_MPC_KEY_SETUP = "stop_mpc_key_setup"
const val UPLOAD_LOGS = "upload_logs"
