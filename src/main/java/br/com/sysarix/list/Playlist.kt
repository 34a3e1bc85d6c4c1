package br.com.sysarix.list

/** Parsed catalog with its groups. */
data class Playlist(
    val items: List<MediaItem>,
    val groups: List<String>,
    val sourceLabel: String
) {
    /**
     * Only items count, so a playlist with groups but no items is empty.
     */
    val isEmpty: Boolean get() = items.isEmpty()
}
