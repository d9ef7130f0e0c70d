package com.pritelio.jsonc

/**
 * Reads members of JSON documents without re-serializing them.
 */
class JsonC {

    /**
     * The exact source text (trimmed) of the top-level "payload" member of the UTF-8 JSON object in
     * [data]. Signatures are checked over this text, so it is returned byte for byte as sent.
     *
     * @throws IllegalArgumentException when there is no such member
     */
    fun getPayloadFromJsonData(data: ByteArray): String {
        val json = String(data, Charsets.UTF_8)
        var depth = 0
        var inString = false
        var escaped = false
        var stringStart = 0
        var valueStart = -1
        for (i in json.indices) {
            val c = json[i]
            if (inString) {
                when {
                    escaped -> escaped = false
                    c == '\\' -> escaped = true
                    c == '"' -> {
                        inString = false
                        if (depth == 1 && valueStart < 0 && json.substring(stringStart + 1, i) == PAYLOAD) {
                            val colon = json.indexOfFirst(i + 1) { !it.isWhitespace() }
                            if (colon >= 0 && json[colon] == ':') valueStart = colon + 1
                        }
                    }
                }
            } else when (c) {
                '"' -> {
                    inString = true
                    stringStart = i
                }
                '{', '[' -> depth++
                '}', ']', ',' -> {
                    if (depth == 1 && valueStart >= 0) return json.substring(valueStart, i).trim()
                    if (c != ',') depth--
                }
            }
        }
        throw IllegalArgumentException("no $PAYLOAD member")
    }

    private fun String.indexOfFirst(from: Int, predicate: (Char) -> Boolean): Int =
        (from until length).firstOrNull { predicate(this[it]) } ?: -1

    private companion object {
        const val PAYLOAD = "payload"
    }
}
