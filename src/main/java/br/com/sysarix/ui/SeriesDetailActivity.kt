/*
 * Shows one series from the loaded playlist. On creation it checks the list config and
 * authorization, loads the playlist and finds the series entry whose catalog key matches the
 * series extra. It then fetches that entry's details to build one button per season and a list of
 * the chosen season's episodes. Watch progress from WatchStore decides which season opens first
 * and which episode the resume button plays, and it is read again on each resume once episodes
 * exist. Playing an episode uses a connected remote player when it accepts the media, and
 * otherwise starts the player screen for a result.
 */
package br.com.sysarix.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import br.com.sysarix.App
import br.com.sysarix.R
import br.com.sysarix.core.WatchStore
import br.com.sysarix.list.MediaItem
import br.com.sysarix.list.PlaylistRepository
import br.com.sysarix.list.SeriesCatalog
import br.com.sysarix.list.seriesDetails
import br.com.sysarix.util.ImageLoader
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

class SeriesDetailActivity : AppCompatActivity() {
    private lateinit var watch: WatchStore
    private lateinit var seasonsView: LinearLayout
    private lateinit var episodesView: ListView
    private lateinit var resumeButton: Button
    /**
     * Empty until loadSeries succeeds. savedEpisodeIndex and updateResume treat it as the full
     * episode list across all seasons, in the order the details returned it.
     */
    private var episodes: List<SeriesCatalog.Episode> = emptyList()
    private val app get() = application as App
    /**
     * Blank when the extra is missing, which loadSeries reports as an unavailable series.
     */
    private val series get() = intent.getStringExtra(EXTRA_SERIES).orEmpty()

    // The player reports result code 1 when this screen should close as well.
    private val playback = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == PlayerActivity.RESULT_RETURN_TO_GRID) finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_series_detail)
        RemoteControls.bind(this)
        watch = WatchStore(this)
        episodesView = findViewById(R.id.seriesEpisodes)
        seasonsView = findViewById(R.id.seriesSeasons)
        resumeButton = findViewById(R.id.seriesResume)
        findViewById<Button>(R.id.seriesBack).setOnClickListener { finish() }
        lifecycleScope.launch { loadSeries() }
    }

    override fun onResume() {
        super.onResume()
        // Skipped while loading or after a failed load, since there is no episode to point at.
        // After returning from the player, this picks up newly saved progress.
        if (episodes.isNotEmpty()) updateResume()
    }

    private suspend fun loadSeries() {
        val status = findViewById<TextView>(R.id.seriesStatus)
        val config = app.listStore.config
        if (config == null || series.isBlank()) {
            status.text = "Série indisponível nesta lista."
            return
        }
        // An unauthorized check sends the user to activation and closes this screen instead of
        // showing the series.
        if (!app.accessController.check().authorized) {
            startActivity(Intent(this, ActivationActivity::class.java))
            finish()
            return
        }
        val repository = app.playlistRepository
        val result = repository.load(config)
        if (result is PlaylistRepository.Result.Failure) {
            status.text = result.message
            return
        }
        val items = (result as PlaylistRepository.Result.Success).playlist.items
        // Only the first SERIES item with a matching key is used as the series metadata.
        val metadata = items.firstOrNull { it.kind == MediaItem.Kind.SERIES && SeriesCatalog.key(it) == series }
        if (metadata == null) {
            status.text = "Série indisponível nesta lista."
            return
        }
        findViewById<TextView>(R.id.seriesTitle).text = SeriesCatalog.title(metadata)
        // The cover comes from the cover extra first, then the metadata logo, then any item of the
        // same kind with a matching key that has a logo.
        val listedCover = intent.getStringExtra(EXTRA_COVER) ?: metadata.logoUrl
            ?: items.firstOrNull { it.kind == metadata.kind && it.logoUrl != null && SeriesCatalog.key(it) == series }?.logoUrl
        ImageLoader.load(listedCover, 480, 640) { bitmap ->
            if (!isDestroyed && bitmap != null) {
                findViewById<ImageView>(R.id.seriesCover).apply {
                    setImageBitmap(bitmap)
                    visibility = View.VISIBLE
                }
            }
        }
        val details = try {
            repository.seriesDetails(config, metadata, items)
        } catch (error: CancellationException) {
            throw error
        } catch (e: Exception) {
            status.text = "Não foi possível carregar as temporadas. Confira a conexão e abra a série novamente."
            return
        }
        findViewById<TextView>(R.id.seriesSynopsis).text =
            details.synopsis?.takeIf(String::isNotBlank) ?: "Sinopse indisponível nesta lista."
        episodes = details.episodes
        if (episodes.isEmpty()) {
            status.text = "Nenhum episódio disponível nesta série."
            return
        }
        status.visibility = View.GONE
        // distinct keeps first-seen order, so the buttons follow the order in which seasons appear
        // in episodes. Each tag holds the season number that showSeason compares against.
        episodes.map { it.season }.distinct().forEach { season ->
            Button(this).apply {
                text = "Temporada $season"
                tag = season
                isAllCaps = false
                setOnClickListener { showSeason(season) }
                seasonsView.addView(this)
            }
        }
        // Opens the season of the episode to resume. A -1 or out-of-range index gives null, which
        // falls back to the first episode's season.
        val saved = episodes.getOrNull(savedEpisodeIndex())
        showSeason(saved?.season ?: episodes.first().season)
        updateResume()
    }

    private fun showSeason(season: Int) {
        for (index in 0 until seasonsView.childCount) {
            (seasonsView.getChildAt(index) as Button).apply {
                isSelected = tag == season
                alpha = if (isSelected) 1f else 0.7f
            }
        }
        val seasonEpisodes = episodes.filter { it.season == season }
        val labels = seasonEpisodes.map(::label)
        episodesView.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, labels)
        // The click index refers to the seasonEpisodes captured here, which matches the order of
        // the adapter's labels.
        episodesView.setOnItemClickListener { _, _, index, _ -> play(seasonEpisodes[index]) }
    }

    /**
     * Finds the last watched episode by its episode key and returns the next index when that one
     * was completed, or -1 without progress or a match. For example, a completed index 4 gives 5.
     * If 4 was the last episode, getOrNull in the callers yields null and the resume button is
     * hidden.
     */
    private fun savedEpisodeIndex(): Int {
        val progress = watch.progress(series) ?: return -1
        val index = episodes.indexOfFirst { watch.episodeKey(it.item.url) == progress.episode }
        return if (index >= 0 && progress.completed) index + 1 else index
    }

    private fun updateResume() {
        val episode = episodes.getOrNull(savedEpisodeIndex())
        resumeButton.visibility = if (episode != null) View.VISIBLE else View.GONE
        if (episode != null) {
            resumeButton.text = "Continuar · T${episode.season} E${episode.number ?: "?"}"
            resumeButton.setOnClickListener { play(episode) }
        }
    }

    private fun label(episode: SeriesCatalog.Episode) =
        episode.number?.let { "Episódio $it · ${episode.item.name}" } ?: episode.item.name

    private fun play(episode: SeriesCatalog.Episode) {
        val progress = watch.progress(series)
        // The saved position applies only when this is the same unfinished episode. Any other
        // episode, or a completed one, starts at 0.
        val resume = if (progress != null && !progress.completed && progress.episode == watch.episodeKey(episode.item.url)) {
            progress.position
        } else 0L
        // When the remote playback reports that it took the media, nothing plays locally.
        if (app.remotePlayback.playIfConnected(
                RemoteMedia(episode.item.url, episode.item.name, false, resume, false, series)
            )
        ) return
        val intent = Intent(this, PlayerActivity::class.java)
            .putExtra(PlayerActivity.EXTRA_NAME, episode.item.name)
            .putExtra(PlayerActivity.EXTRA_URL, episode.item.url)
            .putExtra(PlayerActivity.EXTRA_SERIES_KEY, series)
            .putExtra(PlayerActivity.EXTRA_POSITION, resume)
        // Launching through playback lets the player's result close this screen as well.
        playback.launch(intent)
    }

    companion object {
        const val EXTRA_SERIES = "series"
        const val EXTRA_COVER = "cover"
    }
}
