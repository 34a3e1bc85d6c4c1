/*
 * Builds a series' plot and its episodes, ordered by season and number, on the IO dispatcher. For
 * an Xtream series it calls the server's get_series_info action. It turns each row under
 * "episodes" into a copy of the series item with an episode id, title and stream URL. Otherwise it
 * groups the already loaded items through SeriesCatalog, using the same sort order.
 */
package br.com.sysarix.list

import br.com.sysarix.core.ListConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun PlaylistRepository.seriesDetails(
    config: ListConfig,
    item: MediaItem,
    items: List<MediaItem>
): PlaylistRepository.SeriesDetails = withContext(Dispatchers.IO) {
    // Any other config or id falls back to the local list below.
    if (config is ListConfig.Xtream && item.id.startsWith("xtream:series:")) {
        val origin = normalizeServer(config.server)
        val user = encode(config.username)
        val password = encode(config.password)
        val seriesId = encode(item.id.removePrefix("xtream:series:"))
        val root = JSONObject(
            fetchText("$origin/player_api.php?username=$user&password=$password" +
                "&action=get_series_info&series_id=$seriesId")
        )
        val seasons = root.optJSONObject("episodes")
        val episodes = mutableListOf<SeriesCatalog.Episode>()
        seasons?.keys()?.forEach { seasonKey ->
            val season = seasonKey.toIntOrNull() ?: return@forEach
            val rows = seasons.optJSONArray(seasonKey) ?: return@forEach
            for (i in 0 until rows.length()) {
                val row = rows.optJSONObject(i) ?: continue
                val id = row.optString("id").takeIf(String::isNotBlank) ?: continue
                val ext = encode(row.optString("container_extension").ifBlank { "mp4" })
                // A missing episode_num falls back to the row's 1-based position, so the third row
                // becomes episode 3.
                val number = row.optInt("episode_num", i + 1)
                episodes += SeriesCatalog.Episode(
                    item.copy(
                        id = "xtream:episode:$id",
                        name = row.optString("title").ifBlank { "Episódio $number" },
                        url = "$origin/series/$user/$password/${encode(id)}.$ext"
                    ),
                    season,
                    number
                )
            }
        }
        // A blank or absent plot keeps the item's own description.
        return@withContext PlaylistRepository.SeriesDetails(
            root.optJSONObject("info")?.optString("plot")?.takeIf(String::isNotBlank) ?: item.description,
            episodes.sortedWith(compareBy({ it.season }, { it.number ?: Int.MAX_VALUE }))
        )
    }
    val episodes = SeriesCatalog.episodes(items, SeriesCatalog.key(item))
    PlaylistRepository.SeriesDetails(
        item.description ?: episodes.firstNotNullOfOrNull { it.item.description },
        episodes
    )
}
