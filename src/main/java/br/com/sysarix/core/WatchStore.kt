/*
 * Remembers viewing progress for each series and favourite flags for each URL in a "watch"
 * preferences file. Every key embeds a SHA-256 hash of the series name or URL, so strings of any
 * length map to keys of a fixed size.
 */
package br.com.sysarix.core

import android.content.Context
import android.util.Base64
import java.security.MessageDigest

class WatchStore(context: Context) {
    private val prefs = context.getSharedPreferences("watch", Context.MODE_PRIVATE)

    data class Progress(val episode: String, val position: Long, val completed: Boolean)

    /**
     * Gives null until saveProgress has stored an episode for this series, because the episode
     * string alone decides whether progress exists. Position and completed then fall back to 0 and
     * false.
     */
    fun progress(series: String): Progress? {
        val k = "series:${key(series)}"
        val episode = prefs.getString("$k:episode", null) ?: return null
        return Progress(episode, prefs.getLong("$k:position", 0), prefs.getBoolean("$k:completed", false))
    }

    fun saveProgress(series: String, episode: String, position: Long, completed: Boolean) {
        val k = "series:${key(series)}"
        // apply writes in the background, unlike the commit calls used in ListConfigStore and
        // SecureStore.
        prefs.edit()
            .putString("$k:episode", episode)
            .putLong("$k:position", position)
            .putBoolean("$k:completed", completed)
            .apply()
    }

    fun isFavorite(url: String, live: Boolean = false): Boolean =
        prefs.getBoolean(favoriteKey(url, live), false)

    /** Chave estável e segura para SharedPreferences derivada da URL do episódio. */
    fun episodeKey(url: String): String = key(url)

    fun toggleFavorite(url: String, live: Boolean = false): Boolean {
        val now = !isFavorite(url, live)
        prefs.edit().putBoolean(favoriteKey(url, live), now).apply()
        return now
    }

    /**
     * The "channel" or "movie" prefix keeps a live channel and a movie with the same URL as
     * separate favourites.
     */
    private fun favoriteKey(url: String, live: Boolean) =
        "${if (live) "channel" else "movie"}:${key(url)}"

    /**
     * The 32-byte digest becomes a 44-character Base64 string, and NO_WRAP keeps line breaks out
     * of the key.
     */
    private fun key(value: String): String =
        Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(value.toByteArray()), Base64.NO_WRAP)
}
