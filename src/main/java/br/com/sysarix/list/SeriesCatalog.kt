/*
 * Groups series items by a shared key and reads season and episode numbers from their names. The
 * key is the Xtream series id when present. Otherwise it is the lowercase title before the first
 * tag such as "S01E02" or "1x02". Covers and episodes both group by this key.
 */
package br.com.sysarix.list

object SeriesCatalog {

    internal val episodeTag = Regex(
        "\\bS\\s*(\\d{1,3})\\s*E\\s*(\\d{1,4})\\b|\\b(\\d{1,3})x(\\d{1,4})\\b",
        RegexOption.IGNORE_CASE
    )

    fun hasEpisodeTag(name: String) = episodeTag.containsMatchIn(name)

    fun title(item: MediaItem): String {
        if (item.id.startsWith("xtream:series:")) return item.name
        val match = episodeTag.find(item.name) ?: return item.name
        // Keeps the text before the tag, trimmed of separators, so "Show - S01E02" gives "Show".
        // An empty result keeps the full name.
        return item.name.substring(0, match.range.first)
            .trim(' ', '-', ':', '.', '[', '(') .ifBlank { item.name }
    }

    fun key(item: MediaItem) = if (item.id.startsWith("xtream:series:")) item.id else title(item).lowercase()

    fun artworkKey(title: String) = title.lowercase().filter(Char::isLetterOrDigit)

    /** Uma vitrine por série, preservando a ordem da lista principal. */
    fun covers(items: List<MediaItem>): List<MediaItem> =
        items.groupBy(::key).map { matches ->
            val cover = matches.value.first()
            cover.copy(
                name = title(cover),
                logoUrl = cover.logoUrl ?: matches.value.firstNotNullOfOrNull { it.logoUrl },
                description = cover.description ?: matches.value.firstNotNullOfOrNull { it.description }
            )
        }

    fun episodes(items: List<MediaItem>, key: String): List<Episode> = items
        .filter { it.kind == MediaItem.Kind.SERIES && key(it) == key }
        .map { item ->
            val match = episodeTag.find(item.name)
            val groups = match?.groupValues
            Episode(
                item,
                groups?.let { it[1].ifEmpty { it[3] }.toIntOrNull() } ?: 1,
                groups?.let { it[2].ifEmpty { it[4] }.toIntOrNull() }
            )
        }
        .distinctBy {
            // Numbered episodes are deduplicated by season and number. Unnumbered ones count as
            // duplicates only when their URLs also match.
            Triple(
                it.season,
                it.number,
                if (it.number == null) it.item.url else ""
            )
        }
        .sortedWith(compareBy({ it.season }, { it.number ?: Int.MAX_VALUE }))

    data class Episode(val item: MediaItem, val season: Int, val number: Int?)
}
