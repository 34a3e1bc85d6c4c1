package br.com.sysarix.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import br.com.sysarix.App
import br.com.sysarix.R
import br.com.sysarix.list.MediaItem
import br.com.sysarix.list.PlaylistRepository
import br.com.sysarix.list.movieSynopsis
import br.com.sysarix.util.ImageLoader
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/**
 * Tela de detalhe de um filme. Mostra poster, título e sinopse buscada sob
 * demanda; um botão inicia a reprodução no player (ou na reprodução remota,
 * quando conectada).
 */
class MovieDetailActivity : AppCompatActivity() {

    private val app get() = application as App

    /**
     * Registered as a property initializer because the launcher must exist before the activity is
     * started. A result code of 1 from the player also closes this screen; any other code returns
     * here.
     */
    private val playback: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == PlayerActivity.RESULT_RETURN_TO_GRID) {
                finish()
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_movie_detail)
        RemoteControls.bind(this)

        findViewById<Button>(R.id.movieBack).setOnClickListener { finish() }

        // Runs in lifecycleScope, so the suspending loads are cancelled when the activity is
        // destroyed.
        lifecycleScope.launch {
            loadMovie()
        }
    }

    /** Carrega o filme a partir do id passado pela intent e preenche a tela. */
    private suspend fun loadMovie() {
        val synopsis = findViewById<TextView>(R.id.movieSynopsis)
        val config = app.listStore.config
        val movieId = intent.getStringExtra(EXTRA_MOVIE)
        // The play button is enabled only further down, after a movie is found; these early exits
        // never enable it.
        if (config == null || movieId.isNullOrBlank()) {
            synopsis.setText(R.string.movie_unavailable)
            return
        }
        // The access check comes before the playlist load. An unauthorized user goes to
        // activation, and this screen closes.
        val check = app.accessController.check()
        if (!check.authorized) {
            startActivity(Intent(this, ActivationActivity::class.java))
            finish()
            return
        }

        // O item preenche a capa, o título, a reprodução e a sinopse.
        val playlist = when (val result = app.playlistRepository.load(config)) {
            is PlaylistRepository.Result.Failure -> {
                synopsis.text = result.message
                return
            }
            is PlaylistRepository.Result.Success -> result.playlist
        }
        // Both the id and the MOVIE kind must match; an item of another kind with the same id is
        // ignored.
        val movie = playlist.items.firstOrNull { it.id == movieId && it.kind == MediaItem.Kind.MOVIE }
        if (movie == null) {
            synopsis.setText(R.string.movie_unavailable)
            return
        }

        findViewById<TextView>(R.id.movieTitle).text = movie.name
        // The callback may arrive after the screen is gone, so isDestroyed is checked. A null
        // bitmap leaves the cover's visibility unchanged.
        ImageLoader.load(movie.logoUrl, 480, 640) { bitmap ->
            if (!isDestroyed && bitmap != null) {
                findViewById<ImageView>(R.id.movieCover).apply {
                    setImageBitmap(bitmap)
                    visibility = View.VISIBLE
                }
            }
        }
        // Um toque inicia a reprodução (remota, se conectada, ou no player in-app).
        val play = findViewById<Button>(R.id.moviePlay)
        play.isEnabled = true
        play.setOnClickListener {
            // When playIfConnected returns false, the player opens through the launcher so its
            // result code is seen.
            if (!app.remotePlayback.playIfConnected(RemoteMedia(movie.url, movie.name, false))) {
                playback.launch(
                    Intent(this, PlayerActivity::class.java)
                        .putExtra(PlayerActivity.EXTRA_NAME, movie.name)
                        .putExtra(PlayerActivity.EXTRA_URL, movie.url),
                )
            }
        }

        // A sinopse vem sob demanda; a reprodução funciona sem ela.
        synopsis.setText(R.string.movie_synopsis_loading)
        // Cancellation is rethrown so leaving the screen stops the coroutine. Any other failure,
        // like a null result, shows the unavailable text.
        val text = try {
            app.playlistRepository.movieSynopsis(movie, config)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        }
        synopsis.text = text ?: getString(R.string.movie_synopsis_unavailable)
    }

    companion object {
        /** `id` do item de filme a exibir. */
        const val EXTRA_MOVIE: String = "movie"
    }
}
