package com.pritelio.sdk.bl.core.utils

import android.util.Base64

/**
 * Utility object for Base64 encoding and decoding operations.
 * Provides standard and URL-safe Base64 encoding/decoding.
 */
object Base64Utils {
    
    /**
     * Encodes a byte array to Base64 string using default Base64 encoding.
     * 
     * @param data The byte array to encode.
     * @return Base64 encoded string
     */
    fun encode(data: ByteArray): String {
        // DEFAULT inserts a line break every 76 characters and ends with a newline, so the result
        // is not a single-line token.
        return Base64.encodeToString(data, Base64.DEFAULT)
    }

    /**
     * Decodes a Base64 encoded string to byte array using default Base64 decoding.
     * 
     * @param encodedData The Base64 encoded string to decode.
     * @return Decoded byte array
     * @throws IllegalArgumentException if encodedData is not valid Base64
     */
    fun decode(encodedData: String): ByteArray {
        // The standard alphabet is expected here, so URL-safe '-' or '_' in the input makes
        // decoding throw.
        return Base64.decode(encodedData, Base64.DEFAULT)
    }

    /**
     * Encodes a byte array to URL-safe Base64 string without line wraps.
     * Uses '-' and '_' instead of '+' and '/' to be safe for URLs.
     * 
     * @param data The byte array to encode.
     * @return Base64 encoded string (URL-safe, with padding)
     */
    fun encodeUrlSafe(data: ByteArray): String {
        // Padding is kept: 32 bytes encode to 44 characters ending in one '='.
        return Base64.encodeToString(data, Base64.URL_SAFE or Base64.NO_WRAP)
    }
    
    /**
     * Encodes a byte array to URL-safe Base64 string without padding or line wraps.
     * Uses '-' and '_' instead of '+' and '/' to be safe for URLs.
     * The '=' padding characters are removed for cleaner URLs.
     * 
     * @param data The byte array to encode.
     * @return Base64 encoded string (URL-safe, no padding)
     */
    fun encodeUrlSafeNoPadding(data: ByteArray): String {
        // The same 32 bytes give 43 characters here, because the '=' is dropped.
        return Base64.encodeToString(data, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
    }
    
    /**
     * Decodes a URL-safe Base64 encoded string to byte array.
     * Uses '-' and '_' instead of '+' and '/'.
     * 
     * @param encodedData The URL-safe Base64 encoded string to decode.
     * @return Decoded byte array
     * @throws IllegalArgumentException if encodedData is not valid URL-safe Base64
     */
    fun decodeUrlSafe(encodedData: String): ByteArray {
        // Only the URL-safe alphabet is accepted, so standard '+' or '/' in the input makes
        // decoding throw.
        return Base64.decode(encodedData, Base64.URL_SAFE or Base64.NO_WRAP)
    }

    /**
     * Decodes a URL-safe Base64 encoded string without padding to byte array.
     * Uses '-' and '_' instead of '+' and '/'.
     * 
     * @param encodedData The URL-safe Base64 encoded string to decode.
     * @return Decoded byte array
     * @throws IllegalArgumentException if encodedData is not valid URL-safe Base64
     */
    fun decodeUrlSafeNoPadding(encodedData: String): ByteArray {
        return Base64.decode(encodedData, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
    }
}
