/*
 * Plays the video URL passed in the intent in a full-screen local ExoPlayer, can hand it to a
 * remote receiver (Cast or LAN/DLNA) and take it back, offers picture-in-picture on handheld
 * screens, and saves progress for series episodes. onCreate wires views, listeners and a collector
 * of the receiver state. onStart launches an access-check coroutine, and its first authorized pass
 * creates the player through initializePlayer, so nothing plays before authorization.
 * preparePlayer then tries startCast, while the state collector calls switchToRemote or
 * returnFromCast. The flags castingVideo, inPictureInPicture and guideOpen are shared by these
 * paths and decide which player and overlays are shown.
 */
package br.com.sysarix.ui

import android.app.PictureInPictureParams
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Rational
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import androidx.mediarouter.app.MediaRouteButton

import br.com.sysarix.App
import br.com.sysarix.R
import br.com.sysarix.core.WatchStore

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The local player is not created in onCreate; the access watch started in onStart builds it after
 * the first successful check.
 */
class PlayerActivity : AppCompatActivity() {

    companion object {
        /**
         * Intent extra keys read by this activity; RESULT_RETURN_TO_GRID is set only by the return
         * button, right before finishing.
         */
        const val EXTRA_URL = "extra_url"
        const val EXTRA_NAME = "extra_name"
        const val EXTRA_IS_LIVE = "is_live"
        const val EXTRA_SERIES_KEY = "series_key"
        const val EXTRA_TVG_ID = "tvg_id"
        const val EXTRA_POSITION = "resume_position"
        const val RESULT_RETURN_TO_GRID = 1
        /**
         * Upper bound for the wait between access checks; the loop waits less when the access
         * expiry is nearer.
         */
        private const val ACCESS_CHECK_INTERVAL_MS = 45_000L
    }

    private lateinit var app: App
    private lateinit var playerView: PlayerView
    private lateinit var loading: View
    private lateinit var loadingText: TextView
    private lateinit var errorPanel: View
    private lateinit var errorMessage: TextView
    private lateinit var retryButton: Button
    private lateinit var titleView: TextView
    private lateinit var returnButton: Button
    private lateinit var castControls: View
    private lateinit var castStatus: View
    private var liveGuide: LiveGuidePanel? = null
    /**
     * Chosen in onCreate from the saved "aspect" preference and changed from the settings menu;
     * updateVideoSize applies it.
     */
    internal lateinit var aspect: VideoAspect
    /**
     * Last value passed to updateVideoSize, reused when the aspect or the picture-in-picture mode
     * changes so the guide state is kept.
     */
    internal var guideOpen = false
    internal val remote get() = app.remotePlayback
    /**
     * True between switchToRemote and returnFromCast; while set, local player events, errors,
     * episode saving and picture-in-picture are ignored or blocked.
     */
    internal var castingVideo = false
    /**
     * Position captured in startCast; returnFromCast seeks the local player back to it for
     * non-live videos.
     */
    internal var castPosition = 0L
    /**
     * playWhenReady captured in startCast; returnFromCast copies it into resumePlayback.
     */
    internal var castAutoplay = true
    /**
     * Set when a DLNA handover stopped the local player; returnFromCast must call prepare() again
     * before the player can play.
     */
    private var localStoppedForCast = false
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Posted by showRemoteUi and removed on return from cast and in onStop, so the delayed hide
     * never fires after those points.
     */
    private val hideControls = Runnable { updateControls(false) }
    private var player: ExoPlayer? = null
    private var inPictureInPicture = false
    /**
     * Set at STATE_ENDED and reset on each preparePlayer; lets saveEpisode store a completed
     * episode even at position zero.
     */
    private var episodeCompleted = false
    /**
     * playWhenReady to restore when the access watch's first pass runs again after onStart; saved
     * in onStop.
     */
    private var resumePlayback = true
    /**
     * At most one access-check coroutine; startAccessWatch returns while it is active.
     */
    private var accessJob: Job? = null

    /** The player actually rendered right now (the phone itself or the TV). */
    private val activePlayer: Player?
        get() = if (castingVideo) remote.activeCastPlayer else player

    /** Anything that is not a TV counts as a handheld screen. */
    private val mobileScreen: Boolean
        get() = resources.configuration.uiMode and Configuration.UI_MODE_TYPE_MASK !=
            Configuration.UI_MODE_TYPE_TELEVISION

    /**
     * These getters read the intent each time; url and name become empty when missing, and a null
     * seriesKey turns off episode saving and series title handling.
     */
    private val seriesKey get() = intent.getStringExtra(EXTRA_SERIES_KEY)
    internal val url get() = intent.getStringExtra(EXTRA_URL).orEmpty()
    private val name get() = intent.getStringExtra(EXTRA_NAME).orEmpty()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_player)

        app = application as App
        playerView = findViewById(R.id.playerView)
        val prefs = getSharedPreferences("playback", MODE_PRIVATE)
        // Uses the enum entry whose name matches the stored string; a missing or unknown value
        // falls back to FILL_SCREEN on handheld screens and ORIGINAL on a TV.
        aspect = VideoAspect.entries
            .firstOrNull { it.name == prefs.getString("aspect", null) }
            ?: if (mobileScreen) VideoAspect.FILL_SCREEN else VideoAspect.ORIGINAL
        if (mobileScreen) {
            // Edge-to-edge video with the bars hidden; hideSystemBars() lets a
            // swipe reveal them transiently.
            WindowCompat.setDecorFitsSystemWindows(window, false)
            // The short-edges cutout mode needs API 28; older devices keep the default cutout
            // handling.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                window.attributes = window.attributes.apply {
                    layoutInDisplayCutoutMode =
                        WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
                }
            }
            hideSystemBars()
        }
        // Only playerView has been found at this point, which is all updateVideoSize touches.
        updateVideoSize(false)
        loading = findViewById(R.id.playerLoading)
        loadingText = findViewById(R.id.playerLoadingText)
        errorPanel = findViewById(R.id.playerError)
        errorMessage = findViewById(R.id.playerErrorMessage)
        retryButton = findViewById(R.id.playerRetry)
        titleView = findViewById(R.id.playerTitle)
        returnButton = findViewById(R.id.playerReturn)
        castControls = findViewById(R.id.playerCastControls)
        castStatus = findViewById(R.id.playerCastStatus)

        returnButton.setOnClickListener {
            setResult(RESULT_RETURN_TO_GRID)
            finish()
        }
        // Retry rebuilds the player; preparePlayer reads the old player's position first, so a
        // retry resumes where the failed one stood.
        retryButton.setOnClickListener { initializePlayer() }

        val isLive = intent.getBooleanExtra(EXTRA_IS_LIVE, false)
        if (mobileScreen) {
            val castBtn = findViewById<MediaRouteButton>(R.id.playerCast)
            // initializeCast may yield null, in which case the cast button is left unbound.
            remote.initializeCast(this)?.bindRoute(this, castBtn)
            // Same chooser the grid offers: Cast + the LAN scan, so an already
            // active session can be stopped from the player as well.
            findViewById<View>(R.id.playerRemoteRoute).setOnClickListener {
                RemoteControls.choose(this, remote, castBtn) { startCast() }
            }
            // OK (touchscreen tap) toggles the receiver control panel.
            playerView.setOnClickListener {
                // A tap only opens the custom panel while a receiver without a Cast player (DLNA)
                // holds the video; otherwise PlayerView handles it.
                if (castingVideo && remote.activeCastPlayer == null) showRemoteUi()
            }

            // repeatOnLifecycle stops collecting on stop and restarts on start, so a session
            // ending while stopped is seen on the next start.
            lifecycleScope.launch {
                repeatOnLifecycle(Lifecycle.State.STARTED) {
                    // Follow the receiver: hand the video over once it plays
                    // this item and take it back when the session ends.
                    remote.state.collect { state ->
                        // A state means a TV is connected; hasMedia tells that it holds this video.
                        if (state != null && remote.hasMedia(url)) switchToRemote()
                        else if (castingVideo && state == null) returnFromCast()
                    }
                }
            }
        }

        if (isLive) {
            // The guide exists only for live channels; it receives showController and
            // updateVideoSize so it can show the controller and switch to fit mode while open.
            liveGuide = LiveGuidePanel(
                this,
                name,
                intent.getStringExtra(EXTRA_TVG_ID),
                playerView::showController,
                ::updateVideoSize,
            )
        }
        // Overlay buttons follow the controller's visibility through updateControls.
        playerView.setControllerVisibilityListener(
            PlayerView.ControllerVisibilityListener { visibility ->
                updateControls(visibility == View.VISIBLE)
            }
        )
        // The settings act on whichever player is active; picture-in-picture is offered only for
        // the local player, on a supporting device, once playback is READY.
        playerView.findViewById<View>(androidx.media3.ui.R.id.exo_settings)?.setOnClickListener { button ->
            val current = activePlayer ?: return@setOnClickListener
            PlayerSettings.show(
                this,
                button,
                current,
                aspect,
                selectAspect = { selected ->
                    aspect = selected
                    prefs.edit().putString("aspect", selected.name).apply()
                    updateVideoSize(guideOpen)
                },
                enterPictureInPicture = if (!castingVideo && supportsPictureInPicture() &&
                    current.playbackState == Player.STATE_READY) {
                    { enterFloatingPlayer(showFailure = true) }
                } else {
                    null
                },
            )
        }

        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    // Back first closes an open schedule; finish() runs only when closeSchedule
                    // reports nothing was closed or there is no guide.
                    if (liveGuide?.closeSchedule() != true) finish()
                }
            }
        )
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Restore the full-screen state whenever the window regains focus.
        if (hasFocus && mobileScreen && !inPictureInPicture) {
            hideSystemBars()
        }
    }

    /**
     * Applies the saved aspect, or plain fitting while the TV Guide is open
     * or the video is in picture-in-picture.
     */
    internal fun updateVideoSize(guideOpen: Boolean) {
        this.guideOpen = guideOpen
        // Example: with the guide open and a saved FILL_SCREEN aspect, the mode is
        // RESIZE_MODE_FIT; once the guide closes, FILL_SCREEN's resize mode applies again.
        playerView.resizeMode = if (guideOpen || inPictureInPicture) AspectRatioFrameLayout.RESIZE_MODE_FIT
        else aspect.resizeMode
    }

    private fun hideSystemBars() {
        val controller = WindowCompat.getInsetsController(window, window.decorView)
        controller.systemBarsBehavior =
            WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        controller.hide(WindowInsetsCompat.Type.systemBars())
    }

    /**
     * The video leaves the phone for the TV, keeping its position (VOD) or
     * its live state. Nothing happens without a selected receiver.
     */
    internal fun startCast() {
        // No local player yet, an active cast, picture-in-picture or no selected receiver each
        // make this a no-op.
        val local = player ?: return
        if (castingVideo || inPictureInPicture || !remote.hasTarget) return
        // Negative positions are clamped to zero before being sent to the receiver.
        castPosition = local.currentPosition.coerceAtLeast(0)
        castAutoplay = local.playWhenReady
        // Only when the receiver accepts the media and already reports it for this URL does the
        // handover happen here; otherwise the state collector performs it later.
        if (remote.playIfConnected(
                RemoteMedia(
                    url = url,
                    title = name,
                    live = intent.getBooleanExtra(EXTRA_IS_LIVE, false),
                    position = castPosition,
                    autoplay = castAutoplay,
                    seriesKey = seriesKey,
                )
            ) && remote.hasMedia(url)
        ) {
            switchToRemote()
        }
    }

    /**
     * Hands the video over to the TV screen. LAN (DLNA) receivers play the
     * stream on their own, so the local player is stopped; with Google Cast
     * it is only paused.
     */
    internal fun switchToRemote() {
        // Both startCast and the state collector can call this, so the guard keeps the handover
        // from running twice.
        if (castingVideo) return
        castingVideo = true
        if (remote.usingDlna) {
            player?.stop()
            localStoppedForCast = true
        } else {
            player?.pause()
        }
        loading.visibility = View.GONE
        errorPanel.visibility = View.GONE
        castStatus.visibility = View.VISIBLE
        // activeCastPlayer is null for DLNA receivers; then the PlayerView controller is disabled
        // and the custom panel is shown instead.
        val castPlayer = remote.activeCastPlayer
        playerView.player = castPlayer
        playerView.useController = castPlayer != null
        // Recomputes picture-in-picture params so auto-enter is turned off while casting.
        updateFloatingParams()
        if (castPlayer == null) showRemoteUi() else playerView.showController()
    }

    /** The TV returns the video and the phone resumes it in place. */
    internal fun returnFromCast() {
        if (!castingVideo) return
        castingVideo = false
        // Cancels a pending panel hide that could otherwise fire after the local controls are
        // back.
        handler.removeCallbacks(hideControls)
        castStatus.visibility = View.GONE
        // With no local player yet, the flags are cleared and the access watch creates the player
        // later.
        val local = player ?: return
        playerView.player = local
        playerView.useController = true
        // Live streams are not seeked; they resume at the live edge.
        if (!intent.getBooleanExtra(EXTRA_IS_LIVE, false)) local.seekTo(castPosition)
        if (localStoppedForCast) {
            localStoppedForCast = false
            local.prepare()
        }
        resumePlayback = castAutoplay
        // Outside STARTED the activity must not start playback, so the value waits in
        // resumePlayback.
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
            local.playWhenReady = resumePlayback
            playerView.showController()
        } else {
            // Not started: playback resumes through the access check in onStart.
            stopAccessWatch()
        }
        updateFloatingParams()
    }

    /** Shows or hides the overlay buttons together with the player controller. */
    private fun updateControls(visible: Boolean) {
        // Overlays stay hidden in picture-in-picture and while the error panel is up, even if the
        // controller is visible.
        val show = visible && !inPictureInPicture && errorPanel.visibility != View.VISIBLE
        // Focus is moved to the player before its holder becomes GONE, so D-pad navigation keeps a
        // visible target.
        if (!show && (returnButton.hasFocus() || castControls.hasFocus())) {
            playerView.requestFocus()
        }
        returnButton.visibility = if (show) View.VISIBLE else View.GONE
        castControls.visibility = if (show && mobileScreen) View.VISIBLE else View.GONE
        liveGuide?.setControlsVisible(show)
        // Only series titles follow the controller; for other content preparePlayer sets the title
        // once.
        if (seriesKey != null) {
            titleView.visibility = if (show && name.isNotBlank()) View.VISIBLE else View.GONE
        }
    }

    /** Opens the TV's control panel and hides it again after five seconds. */
    private fun showRemoteUi() {
        updateControls(true)
        // Removing first restarts the five-second timer on every tap or key instead of stacking
        // hides.
        handler.removeCallbacks(hideControls)
        handler.postDelayed(hideControls, 5_000)
    }

    private fun supportsPictureInPicture(): Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            mobileScreen &&
            packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)

    /**
     * Android rejects picture-in-picture ratios beyond about 2.39:1 either
     * way; videos outside the accepted range fall back to 16:9.
     */
    private fun floatingParams(): PictureInPictureParams {
        val video = player?.videoSize
        var ratio = if (video != null && video.width > 0 && video.height > 0) {
            // The width is corrected by the pixel aspect ratio. Example: 1920x1080 square pixels
            // gives 1920/1080 ≈ 1.78, which is accepted; 3840x1080 gives about 3.56, falls outside
            // 0.42..2.38 and becomes 16:9.
            val width = (video.width * video.pixelWidthHeightRatio).toInt().coerceAtLeast(1)
            Rational(width, video.height).takeIf { it.toDouble() in 0.42..2.38 }
        } else null
        return PictureInPictureParams.Builder()
            .setAspectRatio(ratio ?: Rational(16, 9))
            .apply {
                val bounds = Rect()
                // The hint is set only when the player view is at least partly visible on screen.
                if (playerView.getGlobalVisibleRect(bounds)) setSourceRectHint(bounds)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // Auto-enter is allowed only while the local player is actually playing and
                    // nothing is cast.
                    setAutoEnterEnabled(!castingVideo && player?.isPlaying == true)
                }
            }
            .build()
    }

    /**
     * On API 31+ these params let Android enter PiP on its own; older
     * versions go through onUserLeaveHint().
     */
    private fun updateFloatingParams() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && supportsPictureInPicture()) {
            // Any exception from the system while setting params is swallowed; picture-in-picture
            // then keeps its previous params.
            runCatching { setPictureInPictureParams(floatingParams()) }
        }
    }

    private fun enterFloatingPlayer(showFailure: Boolean = true) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O ||
            !supportsPictureInPicture() || inPictureInPicture || castingVideo
        ) return
        // A thrown exception counts as a failed entry, the same as a false result.
        val entered = runCatching { enterPictureInPictureMode(floatingParams()) }.getOrDefault(false)
        if (!entered && showFailure) {
            Toast.makeText(this, R.string.player_pip_failed, Toast.LENGTH_LONG).show()
        }
    }

    @Suppress("DEPRECATION")
    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        // S+ apps request auto-enter directly through PictureInPictureParams.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S && player?.isPlaying == true) {
            enterFloatingPlayer(showFailure = false)
        }
    }

    override fun onPictureInPictureModeChanged(enabled: Boolean, configuration: Configuration) {
        super.onPictureInPictureModeChanged(enabled, configuration)
        inPictureInPicture = enabled
        if (enabled) {
            liveGuide?.hideForPictureInPicture()
            returnButton.visibility = View.GONE
            castControls.visibility = View.GONE
            titleView.visibility = View.GONE
            loading.visibility = View.GONE
            errorPanel.visibility = View.GONE
        } else {
            // Loading and error were hidden on entering picture-in-picture, so on leaving they are
            // restored from the player's current state.
            loading.visibility = if (player?.playbackState == Player.STATE_BUFFERING)
                View.VISIBLE else View.GONE
            if (player?.playerError != null) errorPanel.visibility = View.VISIBLE
            if (mobileScreen) hideSystemBars()
        }
        // The controller is disabled in picture-in-picture and resize mode is recomputed because
        // fit mode is forced there.
        playerView.useController = !enabled
        updateVideoSize(guideOpen)
    }

    private fun initializePlayer() {
        // Runtime exceptions from building or preparing the player release it and show the
        // exception class name in the error panel.
        try {
            preparePlayer()
        } catch (error: RuntimeException) {
            releasePlayer()
            showError("Falha ao iniciar o vídeo (${error.javaClass.simpleName}).")
        }
    }

    private fun preparePlayer() {
        // The old player's position (a retry) wins over the intent's resume position, which
        // defaults to 0; it must be read before releasePlayer.
        val resumePosition = player?.currentPosition ?: intent.getLongExtra(EXTRA_POSITION, 0L)
        errorPanel.visibility = View.GONE
        loading.visibility = View.VISIBLE
        loadingText.text = getString(R.string.player_loading)
        titleView.visibility =
            if (liveGuide == null && seriesKey == null && name.isNotBlank())
                View.VISIBLE else View.GONE
        titleView.text = name
        releasePlayer()

        val exo = VideoPlayback.create(this)
        player = exo
        playerView.player = exo
        playerView.useController = !inPictureInPicture
        // Live channels keep the controller and the guide up longer.
        playerView.controllerShowTimeoutMs =
            if (liveGuide == null) 3_500 else 5_000
        exo.addListener(object : Player.Listener {
            // One listener per prepared player, so firstReady makes the controller and series
            // title appear only on the first READY of each preparation.
            private var firstReady = true
            override fun onPlaybackStateChanged(playbackState: Int) {
                // While casting, local state changes must not touch the loading or error overlays.
                if (castingVideo) return
                when (playbackState) {
                    Player.STATE_BUFFERING -> {
                        if (!inPictureInPicture && errorPanel.visibility != View.VISIBLE) {
                            loading.visibility = View.VISIBLE
                        }
                    }
                    Player.STATE_READY -> {
                        loading.visibility = View.GONE
                        errorPanel.visibility = View.GONE
                        if (firstReady && !inPictureInPicture && (liveGuide != null || seriesKey != null)) {
                            playerView.showController()
                            if (seriesKey != null && name.isNotBlank()) {
                                titleView.visibility = View.VISIBLE
                            }
                        }
                        firstReady = false
                    }
                    Player.STATE_ENDED -> {
                        loading.visibility = View.GONE
                        // Marks the episode completed and saves it immediately.
                        episodeCompleted = true
                        saveEpisode()
                    }
                }
            }

            override fun onPlayerError(error: PlaybackException) {
                // The error panel shows the media3 error code name.
                if (!castingVideo) showError(error.errorCodeName)
            }

            override fun onEvents(player: Player, events: Player.Events) {
                // Playing state and video size both feed the picture-in-picture params, so they
                // are rebuilt on either change.
                if (events.containsAny(
                        Player.EVENT_IS_PLAYING_CHANGED,
                        Player.EVENT_VIDEO_SIZE_CHANGED,
                    )
                ) updateFloatingParams()
            }
        })
        episodeCompleted = false
        // The start position is clamped to zero and playback starts as soon as the item is
        // prepared.
        exo.setMediaItem(VideoPlayback.item(url), resumePosition.coerceAtLeast(0L))
        exo.prepare()
        exo.playWhenReady = true
        // When a receiver is already selected, the new item is handed to it right away. A video the
        // receiver took before this player existed is handed over again, so the new player holds.
        if (castingVideo) {
            // switchToRemote returns early while castingVideo is set, so it is cleared first to
            // bind and pause or stop the new player.
            castingVideo = false
            switchToRemote()
        }
        // Does nothing when already casting or no receiver is selected.
        startCast()
    }

    private fun showError(detail: String) {
        loading.visibility = View.GONE
        playerView.hideController()
        returnButton.visibility = View.GONE
        castControls.visibility = View.GONE
        liveGuide?.setControlsVisible(false)
        if (seriesKey != null) titleView.visibility = View.GONE
        // The panel is not shown in picture-in-picture; onPictureInPictureModeChanged shows it on
        // leaving if the player still holds an error.
        errorPanel.visibility = if (inPictureInPicture) View.GONE else View.VISIBLE
        errorMessage.text = detail
        if (!inPictureInPicture) retryButton.requestFocus()
    }

    override fun onStart() {
        super.onStart()
        startAccessWatch()
        // The access watch starts first; on its first pass it creates or resumes the player.
        liveGuide?.start()
    }

    override fun onStop() {
        // Progress is saved before the player is paused.
        saveEpisode()
        liveGuide?.stop()
        stopAccessWatch()
        handler.removeCallbacks(hideControls)
        if (!castingVideo) {
            // While casting the local player is already paused or stopped.
            val active = player
            if (active != null) {
                // Remembers whether playback was running so the next start can resume it.
                resumePlayback = active.playWhenReady
                active.playWhenReady = false
            }
        }
        super.onStop()
    }

    /**
     * Saves the position of a series episode; reaching the end marks the
     * episode as completed.
     */
    private fun saveEpisode() {
        if (castingVideo) return
        val key = seriesKey ?: return
        // activePlayer is the local player here because casting returned above.
        val active = activePlayer ?: return
        val position = active.currentPosition
        // Nothing is saved at position zero unless the episode reached its end.
        if (position <= 0L && !episodeCompleted) return
        val store = WatchStore(this)
        store.saveProgress(
            series = key,
            episode = store.episodeKey(url),
            position = position,
            completed = episodeCompleted,
        )
    }

    override fun onDestroy() {
        stopAccessWatch()
        // Detaching the view before release keeps it from rendering a released player.
        playerView.player = null
        releasePlayer()
        super.onDestroy()
    }

    private fun releasePlayer() {
        player?.release()
        player = null
        playerView.player = null
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // True when no error panel or EPG panel is visible and focus is not on the return, route
        // or EPG open/close buttons; only then are center and media keys taken over.
        val overlayFocused = errorPanel.visibility != View.VISIBLE &&
            currentFocus?.id != R.id.playerReturn &&
            currentFocus?.id != R.id.playerRemoteRoute &&
            currentFocus?.id != R.id.epgOpen &&
            currentFocus?.id != R.id.epgClose &&
            findViewById<View>(R.id.epgPanel).visibility != View.VISIBLE
        // Back is always handled here, whatever has focus.
        if (overlayFocused || keyCode == KeyEvent.KEYCODE_BACK) when (keyCode) {
            KeyEvent.KEYCODE_BACK -> {
                if (liveGuide?.closeSchedule() != true) finish()
                return true
            }
            KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER,
            KeyEvent.KEYCODE_HEADSETHOOK, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> {
                // With a DLNA receiver the custom panel opens; otherwise the player controller is
                // shown.
                if (castingVideo && remote.activeCastPlayer == null) showRemoteUi() else playerView.showController()
                return true
            }
            // Media keys drive whichever player is active (phone or TV).
            KeyEvent.KEYCODE_MEDIA_PLAY -> { activePlayer?.play(); return true }
            KeyEvent.KEYCODE_MEDIA_PAUSE -> { activePlayer?.pause(); return true }
            else -> Unit
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Rechecks access periodically and closes the video as soon as access is
     * no longer authorized.
     */
    private fun startAccessWatch() {
        // Prevents a second loop when onStart runs while a check is already running.
        if (accessJob?.isActive == true) return
        accessJob = lifecycleScope.launch {
            // Both flags are local to one coroutine, so after each onStart the first pass again
            // creates the player or restores resumePlayback.
            var playbackPrepared = false
            var resumeAfterCheck = false
            while (true) {
                val status = app.accessController.check()
                // Once access is lost, the receiver session and local playback stop, activation
                // opens in a cleared task with the reason, and this screen finishes.
                if (!status.authorized) {
                    remote.disconnect()
                    player?.stop()
                    startActivity(
                        Intent(this@PlayerActivity, ActivationActivity::class.java)
                            .addFlags(
                                Intent.FLAG_ACTIVITY_NEW_TASK or
                                    Intent.FLAG_ACTIVITY_CLEAR_TOP
                            )
                            .putExtra("reason", status.status)
                    )
                    finish()
                    break
                }
                if (!playbackPrepared) {
                    if (player == null) initializePlayer()
                    else if (!castingVideo) player?.playWhenReady = resumePlayback
                    playbackPrepared = true
                } else if (resumeAfterCheck) {
                    // Paused right before the deadline and still authorized:
                    // continue where the video stopped.
                    activePlayer?.play()
                    resumeAfterCheck = false
                }

                val expiresAt = if (status.offline) status.leaseExpiresAt else status.trialEndsAt
                // The difference is multiplied by 1000, turning seconds into milliseconds; times
                // already past become 1 ms. Example: expiresAt 1030 and serverTime 1000 give 30000
                // ms, shorter than 45000, so the next check comes after 30 s.
                val expiresMs = expiresAt?.let { (it - status.serverTime) * 1_000 }
                    ?.coerceAtLeast(1L)
                delay(minOf(ACCESS_CHECK_INTERVAL_MS, expiresMs ?: ACCESS_CHECK_INTERVAL_MS))
                // When the deadline falls within this wait, playback is paused and its state
                // remembered; the next pass resumes it if still authorized, or closes the screen
                // if not.
                if (expiresMs != null && expiresMs <= ACCESS_CHECK_INTERVAL_MS && !castingVideo) {
                    resumeAfterCheck = activePlayer?.playWhenReady == true
                    activePlayer?.pause()
                }
            }
        }
    }

    private fun stopAccessWatch() {
        // Cancelling ends the delay, so no check or pause runs after onStop or onDestroy.
        accessJob?.cancel()
        accessJob = null
    }
}
