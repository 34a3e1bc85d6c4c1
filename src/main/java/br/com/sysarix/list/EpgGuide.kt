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
