/*
 * Immutable value for one playable playlist entry; kind tags it as live, movie, series or unknown.
 */
package br.com.sysarix.list

/** One playable entry of a playlist. */
data class MediaItem(
    val id: String,
    val name: String,
    val url: String,
    val logoUrl: String?,
    val group: String,
    val tvgId: String?,
    val kind: Kind,
    val description: String? = null
) {
    enum class Kind { LIVE, MOVIE, SERIES, UNKNOWN }
}
