/*
 * String helpers for display text: padding, building decimal patterns, changing case, splitting
 * camel case, truncating, and decoding hex into bytes. The functions do not depend on one another,
 * except that splitCamelCase calls capitalizeFirstLetterOfEveryWord. On a null receiver, each
 * nullable-receiver function returns null, a space, an empty string or false.
 */
package com.pritelio.client.extensions

import java.util.Locale

fun String?.addSurroundingSpace(): String {
    return if (this == null) {
        " "
    } else {
        " $this "
    }
}

fun String.roundedToPlaces(places: Int): String {
    val nOfZeros = "#".repeat(places)

    // For example, "0" with places 2 gives "0.##", and places 0 returns the string unchanged.
    return if (nOfZeros.isEmpty()) {
        this
    } else {
        "$this.$nOfZeros"
    }
}

fun String?.camelCaps(): String? {
    // Underscores and digit runs are removed first, then a space is inserted before each capital
    // that has a char in front of it. For example, "user_Name2Id" becomes "User Name Id".
    val processed = this?.replace("_","")?.replace("\\d+".toRegex(), "")?.replace(
            "(.)([A-Z])".toRegex(), "$1 $2"
    )
    return processed?.replaceFirstChar(Char::uppercaseChar)
}

fun String.getPrefix(prefix: Int): String {
    // The length check uses the original string but the substring is taken after hyphens are
    // removed. If that makes it too short, the original is returned; "ab-cd" with 4 gives "abcd".
    return if (this.length < prefix || prefix < 1) this
    else runCatching {
        this.replace("-", "").substring(0, prefix)
    }.getOrDefault(this)
}

fun String?.upToChars(count: Int): String {
    return if (this == null) ""
    else if (length < count || count < 0) this
    else this.subSequence(0, count).toString()
}

fun String.fromHexToBinaryArray(): ByteArray {
    val hstr = this
    if (hstr.length % 2 != 0) {
        throw RuntimeException("invalid hex string")
    }
    val bos = ByteArray(hstr.length / 2)
    var i = 0
    while (i < hstr.length) {
        // The high digit is multiplied by 16 and the low digit added, so "1f" gives 31, and "ff"
        // gives 255, which toByte wraps to -1.
        bos[i / 2] = (hstr[i].hexToByte() * 16 + hstr[i + 1].hexToByte()).toByte()
        i += 2
    }
    return bos
}

fun String?.dontCapitalize(words: ArrayList<String>): String? {
    if (this == null) return null
    var newText: String = this
    words.forEach {
        if (!it.isNullOrBlank() && this.contains(it, true)) {
            // Finds the first occurrence, ignoring case, in the receiver, then replaces that exact
            // spelling everywhere in the result with the list's casing. For example, "Use IOS"
            // with "iOS" gives "Use iOS".
            val start = this.indexOf(it, ignoreCase = true)
            val endString = start + it.length
            newText = newText.replace(this.substring(start, endString), it)
        }
    }
    return newText
}

fun String?.capitalizeFirstLetterOfEveryWord(): String? {
    // Single-letter words stay lowercase; longer words get their first letter uppercased.
    return this?.lowercase(Locale.getDefault())?.split(" ")?.joinToString(" ") { if (it.length > 1) it.capitalize(Locale.getDefault()) else it }
        ?.trimEnd()?.trim()
}

fun String?.capitalizeFirstChar(): String? {
    return if (this == null || this.isBlank()) this else this.lowercase(Locale.getDefault()).capitalize(Locale.getDefault())
}

fun String?.uppercaseWords(words: ArrayList<String>): String {
    var text = this ?: ""
    words.forEach {
        if (this != null && this.contains(it, true)) {
            // Replaces every occurrence, ignoring case.
            text = text.replace(it, it.uppercase(Locale.getDefault()), true)
        }
    }
    return text
}

fun String?.splitCamelCase(): String?{
    return this?.let {
        if (it.isBlank()) return@splitCamelCase it
        val s = it.toCharArray()
        val list = ArrayList<String>()
        var carryIndex = 0
        var previousCharType = Character.getType(s[0])
        // Text is cut wherever the Unicode category changes. "XMLParser2" becomes "XML Parser 2":
        // the cut before the P comes from the upper-to-lower rule.
        for (index in 1 until s.size) {
            val type = Character.getType(s[index])
            if (type != previousCharType) {
                when {
                    // an upper-case letter followed by lower-case ones starts a new word
                    type == Character.LOWERCASE_LETTER.toInt() && previousCharType == Character.UPPERCASE_LETTER.toInt() -> {
                        // This is skipped when the capital already starts the current chunk, as in
                        // "Ab".
                        if (index - 1 != carryIndex) {
                            list.add(String(s, carryIndex, index - 1 - carryIndex))
                            carryIndex = index - 1
                        }
                    }
                    else -> {
                        list.add(String(s, carryIndex, index - carryIndex))
                        carryIndex = index
                    }
                }
            }
            previousCharType = type
        }
        list.add(String(s, carryIndex, s.size - carryIndex))
        list.first().capitalizeFirstLetterOfEveryWord()
        return@let list.joinToString(" ")
    }
}

fun String?.isNotNullAndNotEmpty(): Boolean {
    if (this.isNullOrEmpty())
        return false
    return true
}
