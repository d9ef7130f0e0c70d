/*
 * Checks JSON payload extraction and Base58 encoding against fixed texts.
 */
package com.pritelio.lib

import com.pritelio.jsonc.JsonC
import com.pritelio.lib.kbase58.encodeToBase58String
import org.junit.Assert.assertEquals
import org.junit.Test

class EncodingTest {

    @Test
    fun payloadIsReturnedAsTheExactSourceText() {
        val payload = "{ \"type\":\"x\", \"a\" : [1, {\"b\":\"}\\\"{\"}] ,\"u\":\"\u00e9\" }"
        // The extractor must skip the string value "payload" and the nested payload key. Braces
        // and an escaped quote inside strings must not end the payload, and the spaces around it
        // are dropped.
        val json = "{\"signature\":\"payload\",\"inner\":{\"payload\":1},\"payload\": $payload ,\"iat\":5}"

        assertEquals(payload, JsonC().getPayloadFromJsonData(json.toByteArray()))
    }

    @Test
    fun base58UsesTheBitcoinAlphabetAndKeepsLeadingZeros() {
        assertEquals("2NEpo7TZRRrLZSi2U", "Hello World!".toByteArray().encodeToBase58String())
        val bytes = "00eb15231dfceb60925886b67d065299925915aeb172c06647".chunked(2).map { it.toInt(16).toByte() }
        // The leading 00 byte must come out as a leading 1.
        assertEquals("1NS17iag9jJgTHD1VXjvLCEnZuQ3rJDE9L", bytes.toByteArray().encodeToBase58String())
    }
}
