/*
 * Holds fixed string identifiers in one holder that cannot be instantiated from outside. Constants
 * ending in METHOD carry call names such as "signTransaction" or "backupKeys", while the rest
 * carry keys for values like the passphrase, transaction id, device id and key material. Every
 * field is a static final String with a literal value, so Java inlines each one into the classes
 * that reference it, and changing a value means recompiling those classes too.
 */
package com.simple.ncw.plugin;

import org.jetbrains.annotations.NotNull;

public final class AppConstants {

    /**
     * Key names for a passphrase value and for its identifier; the call names that work with them
     * follow below.
     */
    public final static String PASSPHRASE = "passphrase";
    public final static String PASSPHRASE_ID = "passphraseId";

    public final static String GENERATE_PASSPHRASE_ID_METHOD = "generatePassphraseId";
    public final static String RESOLVE_PASSPHRASE_METHOD = "resolvePassphrase";
    public final static String GENERATE_RANDOM_PASSPHRASE_METHOD = "generateRandomPassphrase";


    /**
     * Key for a transaction identifier, placed apart from the signTransaction and
     * stopSignTransaction call names further down.
     */
    public final static String TXID = "txId";

    public final static String EVENT = "event";
    public final static String EVENT_TYPE = "eventType";
    public final static String PAYLOAD = "payload";
    public final static String CONTAINS_METHOD = "contains";
    public final static String HANDLE_OUTGOING_MESSAGE_METHOD = "handleOutgoingMessage";
    public final static String GENERATE_DEVICE_ID_METHOD = "generateDeviceId";
    public final static String HANDLE_JOIN_WALLET_ON_PROVISIONER_FOUND_METHOD = "handleJoinWalletOnProvisionerFound";
    public final static String HANDLE_JOIN_WALLET_ON_REQUEST_ID_METHOD = "handleJoinWalletOnRequestId";
    public final static String ON_EVENT_METHOD = "onEvent";
    /**
     * Unlike its neighbours, this value is a channel identifier rather than a call name, and it
     * uses an underscore instead of camel case.
     */
    public final static String FLUTTER_CHANNEL_ID = "flutter_ncw";
    public final static String INITIALIZE_METHOD = "initialize";
    public final static String EXTENDED_PRIVATE_KEY = "extendedPrivateKey";
    public final static String CHAIN_CODE = "chainCode";
    public final static String KEYS = "keys";
    public final static String PRITELIO_OPTIONS = "pritelioOptions";
    public final static String DEVICE_ID = "deviceId";
    public final static String CLOUD_KEY_SHARES = "cloudKeyShares";
    public final static String ALGORITHMS = "algorithms";
    public final static String TAKEOVER_METHOD = "takeover";
    public final static String EXPORT_FULL_KEYS_METHOD = "exportFullKeys";
    public final static String BACKUP_KEYS_METHOD = "backupKeys";
    public final static String REQUEST_JOIN_EXISTING_WALLET_METHOD = "requestJoinExistingWallet";
    public final static String APPROVE_JOIN_WALLET_REQUEST_METHOD = "approveJoinWalletRequest";
    public final static String DERIVE_ASSET_KEY_METHOD = "deriveAssetKey";
    /**
     * Key named after the BIP44 derivation parameters; it sits next to the deriveAssetKey call
     * name.
     */
    public final static String BIP44_DERIVATION_PARAMS = "bip44DerivationParams";
    public final static String RECOVER_KEYS_METHOD = "recoverKeys";
    public final static String REQUEST_ID = "requestId";
    public final static String GET_KEYS_STATUS_METHOD = "getKeysStatus";
    public final static String STOP_JOIN_WALLET_METHOD = "stopJoinWallet";
    public final static String GET_PHYSICAL_DEVICE_ID_METHOD = "getPhysicalDeviceId";
    public final static String GET_URI_FOR_LOG_FILES_METHOD = "getUriForLogFiles";
    public final static String READ_BYTES_FROM_CONTENT_URI_METHOD = "readBytesFromContentUri";
    public final static String GET_CURRENT_STATUS_METHOD = "getCurrentStatus";
    public final static String SIGN_TRANSACTION_METHOD = "signTransaction";
    public final static String STOP_SIGN_TRANSACTION_METHOD = "stopSignTransaction";

    public final static String GENERATE_MPC_KEYS_METHOD = "generateMpcKeys";
    public final static String LOAD_METHOD = "load";
    public final static String REMOVE_METHOD = "remove";
    public final static String STORE_METHOD = "store";

    /**
     * Created once when the class initializes; because every field is static, this object carries
     * no data of its own.
     */
    @NotNull
    public final static AppConstants INSTANCE = new AppConstants();


    /**
     * Private so that INSTANCE stays the only object of this final class.
     */
    private AppConstants() {
    }
}
