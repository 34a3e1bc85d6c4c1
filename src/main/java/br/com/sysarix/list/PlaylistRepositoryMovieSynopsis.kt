/*
 * Finds a movie's synopsis, using the item's own description when it has one. Otherwise it takes a
 * numeric VOD id from the item's id or from a movie URL path. It then builds a player_api.php
 * get_vod_info request from the list config, fetches it, and returns the first non-blank plot,
 * description or overview in the info object.
 */
package br.com.sysarix.list

import br.com.sysarix.core.ListConfig

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

import org.json.JSONObject

internal suspend fun PlaylistRepository.movieSynopsis(item: MediaItem, config: ListConfig): String? {
    item.description?.takeIf(String::isNotBlank)?.let { return it }
    val itemUrl = item.url.toHttpUrlOrNull() ?: return null
    val vodId = when {
        item.id.startsWith("xtream:vod:") -> item.id.removePrefix("xtream:vod:")
        // For a path like /movie/a/b/123.mp4, the last segment "123.mp4" gives "123".
        itemUrl.pathSegments.firstOrNull() == "movie" -> itemUrl.pathSegments.last().substringBefore('.')
        else -> return null
    }
    // Only all-digit ids go on; an empty id is rejected here too.
    if (vodId.isBlank() || vodId.any { !it.isDigit() }) return null
    val player = when (config) {
        is ListConfig.Xtream -> (normalizeServer(config.server) + "/player_api.php").toHttpUrlOrNull()?.newBuilder()
            ?.addQueryParameter("username", config.username)
            ?.addQueryParameter("password", config.password)
        is ListConfig.PlaylistUrl -> {
            val source = config.url.toHttpUrlOrNull() ?: return null
            // Requires a get.php playlist on the item's own host, and its query must carry the
            // credentials to reuse.
            if (source.pathSegments.lastOrNull() != "get.php" || source.host != itemUrl.host) return null
            val username = source.queryParameter("username") ?: return null
            val password = source.queryParameter("password") ?: return null
            // Swaps get.php for player_api.php and clears the old query, so only the credentials
            // and the action parameters below remain.
            source.newBuilder()
                .setPathSegment(source.pathSegments.lastIndex, "player_api.php")
                .query(null).fragment(null)
                .addQueryParameter("username", username)
                .addQueryParameter("password", password)
        }
        is ListConfig.LocalFile -> return null
    } ?: return null
    val detailsUrl = player
        .addQueryParameter("action", "get_vod_info")
        .addQueryParameter("vod_id", vodId)
        .build()
    // JSONObject throws when the text is not a JSON object, so that failure goes to the caller.
    val root = JSONObject(fetchText(detailsUrl.toString(), 8L))
    val details = root.optJSONObject("info")
    // Keys are tried in this order; a missing info object gives null.
    return sequenceOf("plot", "description", "overview")
        .mapNotNull { key ->
            details?.optString(key)?.takeIf { value -> value.isNotBlank() && value != "null" }
        }
        .firstOrNull()
}
