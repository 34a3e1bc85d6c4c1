package br.com.sysarix.list

/** XMLTV guide, looked up by channel id or by normalized channel name. */
class EpgGuide(
    private val entries: Map<String, List<Programme>>,
    private val aliases: Map<String, Set<String>>
) {
    fun forChannel(id: String?, name: String): List<Programme> {
        // Exact id match wins. Ids are trimmed and lowercased first, so entry keys must be
        // lowercase too.
        entries[id?.trim()?.lowercase()]?.let { return it }
        val key = normalizeChannel(name)
        val matches = aliases[key].orEmpty()
        // Only trust normalized-name matches when they identify one XMLTV id.
        return matches.singleOrNull()?.let { entries[it] } ?: emptyList()
    }
}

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
    // "Sport-TV 2" becomes "sporttv2".
    return raw.lowercase()
        .filter(Char::isLetterOrDigit)
}
