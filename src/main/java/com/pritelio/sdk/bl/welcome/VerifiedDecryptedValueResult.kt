/*
 * Holds the outcome of checking one decrypted value against its server key, with equality, hashing
 * and printing overridden so the byte array counts by content.
 */
package com.pritelio.sdk.bl.welcome

import androidx.annotation.Keep
import com.pritelio.sdk.bl.core.server.models.EncryptedKeyResponse

@Keep
data class VerifiedDecryptedValueResult(
  val decryptedValue: ByteArray? = null,
  val backupKey: EncryptedKeyResponse, // encrypted key object from the server
  val keyStarter: String? = null,
  val validWithAlgorithm: Boolean? = null,
  val error: MPCRecoveryError? = null
) {
  // The byte array is compared by content, not by reference
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    // Needs the exact same runtime class, and a null other fails here.
    if (javaClass != other?.javaClass) return false

    other as VerifiedDecryptedValueResult

    // Two null arrays count as equal, while one null and one non-null never do.
    if (decryptedValue != null) {
      if (other.decryptedValue == null) return false
      if (!decryptedValue.contentEquals(other.decryptedValue)) return false
    } else if (other.decryptedValue != null) return false
    if (backupKey != other.backupKey) return false
    if (keyStarter != other.keyStarter) return false
    if (validWithAlgorithm != other.validWithAlgorithm) return false
    if (error != other.error) return false

    return true
  }

  override fun hashCode(): Int {
    // A content hash gives equal arrays equal hashes, as equals requires, and a null array adds 0.
    var result = decryptedValue?.contentHashCode() ?: 0
    result = 31 * result + backupKey.hashCode()
    result = 31 * result + (keyStarter?.hashCode() ?: 0)
    result = 31 * result + (validWithAlgorithm?.hashCode() ?: 0)
    result = 31 * result + (error?.hashCode() ?: 0)
    return result
  }

  override fun toString(): String {
    // contentToString prints the bytes as a list, or "null" when absent.
    return "VerifiedDecryptedValueResult(decryptedValue=${decryptedValue.contentToString()}, backupKey=$backupKey, keyStarter=$keyStarter, validWithAlgorithm=$validWithAlgorithm, error=$error)"
  }
}
