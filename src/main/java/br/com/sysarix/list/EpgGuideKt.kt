@file:JvmName("EpgGuideKt")

package br.com.sysarix.list

import kotlin.text.Regex
import kotlin.text.RegexOption

private val qualitySuffix = Regex("""\s+(uhd|fhd|hd|sd|4k|hevc|h\.?26[45])\s*$""", RegexOption.IGNORE_CASE)

internal fun normalizeChannel(name: String): String {
    // Strip trailing quality tags such as HD or 4K until none is left.
    var raw = name.trim()
    // Removes one tag per pass: "Globo HD 4K" becomes "Globo HD", then "Globo", and the loop stops
    // when nothing changes.
    while (true) {
        val stripped = qualitySuffix.replace(raw, "").trim()
        if (stripped == raw) break
        raw = stripped
    }
    val stripped = raw
    // "Sport-TV 2" becomes "sporttv2".
    return stripped.lowercase()
        .filter(Char::isLetterOrDigit)
}
