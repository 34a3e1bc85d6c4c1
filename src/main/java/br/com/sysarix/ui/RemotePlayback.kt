/*
 * Drives playback on one remote screen at a time, either a Google Cast session or a DLNA device,
 * and publishes device, title, play, volume, busy and error state through a StateFlow. Loads and
 * controls run as coroutines on the main dispatcher and are serialized by one mutex. Each
 * coroutine rechecks the target, and loads also recheck a generation ticket, so work started for
 * an older item or device discards its result. Watch progress is saved whenever media changes, the
 * target clears, Cast playback ends, or the access loop ticks, and that loop disconnects once
 * access is no longer authorized.
 */
package br.com.sysarix.ui

import android.content.Context
import androidx.media3.common.Player
import br.com.sysarix.App
import br.com.sysarix.core.WatchStore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class RemotePlayback(private val app: App) {
    /**
     * busy is true from the start of a load until it succeeds or fails, and togglePause ignores
     * taps meanwhile; error carries the message set by fail or control.
     */
    data class State(
        val device: String,
        val title: String,
        val playing: Boolean,
        val volume: Int?,
        val busy: Boolean = false,
        val error: String? = null
    )

    private sealed interface Target {
        data object GoogleCast : Target
        data class Dlna(val device: DlnaPlayback.Device) : Target
    }

    /**
     * Main.immediate keeps every field mutation on the main thread, and SupervisorJob stops one
     * failing command from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Held by loads, controls and DLNA stop, so commands reach a device one at a time and in
     * order.
     */
    private val commands = Mutex()
    private var target: Target? = null
    private var media: RemoteMedia? = null
    private var relay: DlnaRelay? = null
    private var accessJob: Job? = null
    private val mutableState = MutableStateFlow<State?>(null)
    /**
     * Raised by each new play and by every clear; a coroutine whose captured ticket no longer
     * matches drops its result.
     */
    private var generation = 0
    /**
     * Fallback position, seeded from the item and refreshed from Cast events; DLNA playback never
     * updates it here.
     */
    private var lastPosition = 0L
    private var completed = false

    val state = mutableState.asStateFlow()
    val usingDlna: Boolean get() = target is Target.Dlna
    val hasTarget: Boolean get() = target != null
    val hasMedia: Boolean get() = media != null && target != null
    fun hasMedia(url: String): Boolean = hasMedia && media?.url == url
    var cast: CastPlayback? = null
        private set
    private var castAttempted = false

    /**
     * Non-null only while Cast is the target and an item is loaded.
     */
    val activeCastPlayer: Player?
        get() = cast?.player?.takeIf { target == Target.GoogleCast && media != null }

    val position: Long
        get() = activeCastPlayer?.currentPosition?.takeIf { it > 0 } ?: lastPosition

    val playing: Boolean get() = state.value?.playing == true

    /**
     * Runs once: later calls return the cached player, which stays null if creation failed.
     */
    fun initializeCast(context: Context): CastPlayback? {
        if (castAttempted) return cast
        castAttempted = true
        val initialized = CastPlayback.create(context.applicationContext) ?: return null
        cast = initialized
        initialized.setSessionListener(
            {
                // A Cast session starting while DLNA is active stops the DLNA device first.
                if (target != Target.GoogleCast) disconnectOtherTarget()
                target = Target.GoogleCast
                mutableState.value = State("Google Cast", "", false, castVolume())
            },
            {
                if (target == Target.GoogleCast) clearLocalState()
            }
        )
        initialized.player.addListener(object : Player.Listener {
            override fun onEvents(player: Player, events: Player.Events) {
                val activeMedia = media ?: return
                if (target != Target.GoogleCast) return
                // Events for any other item on the receiver are ignored, so they cannot overwrite
                // progress or state.
                if (player.currentMediaItem?.localConfiguration?.uri?.toString() != activeMedia.url) return
                if (player.currentPosition > 0) lastPosition = player.currentPosition
                if (player.playbackState == Player.STATE_ENDED) {
                    completed = true
                    saveProgress()
                }
                // Only READY and ENDED settle the state, and an ended item reports not playing
                // even if playWhenReady is still set.
                if (player.playbackState == Player.STATE_READY || player.playbackState == Player.STATE_ENDED) {
                    val previous = mutableState.value ?: return
                    mutableState.value = previous.copy(
                        playing = player.playWhenReady && player.playbackState != Player.STATE_ENDED,
                        busy = false
                    )
                }
            }
        })
        // Adopts a session that already exists, without waiting for the listener.
        if (initialized.player.isCastSessionAvailable) {
            target = Target.GoogleCast
            mutableState.value = State("Google Cast", "", false, castVolume())
        }
        return initialized
    }

    fun connect(device: DlnaPlayback.Device) {
        disconnectOtherTarget()
        val connectedTarget = Target.Dlna(device)
        target = connectedTarget
        mutableState.value = State(device.name, "", false, null)
        // Volume is read in the background, and the result is dropped if another target has taken
        // over since.
        scope.launch {
            val level = runCatching { DlnaPlayback.currentVolume(device) }.getOrNull()
            if (target == connectedTarget) mutableState.value = mutableState.value?.copy(volume = level)
        }
    }

    /**
     * Returns false only when nothing is connected. An item equal to the current one, with no
     * error showing, is not loaded again.
     */
    fun playIfConnected(item: RemoteMedia): Boolean {
        val activeTarget = target ?: return false
        if (media == item && state.value?.error == null) return true
        // Saves progress for the outgoing item before it is replaced.
        saveProgress()
        media = item
        lastPosition = item.position
        completed = false
        val ticket = ++generation
        mutableState.value = mutableState.value?.copy(title = item.title, playing = item.autoplay, busy = true, error = null)
        startAccessWatch()
        scope.launch {
            try {
                commands.withLock {
                    // Checked after taking the lock, because a newer play or a disconnect may have
                    // happened while this one waited.
                    if (!isCurrent(ticket)) return@launch
                    if (activeTarget == Target.GoogleCast) {
                        // A load Cast refuses, or a failure the receiver reports later, ends in fail.
                        val loaded = cast?.load(item.url, item.title, item.live, item.position, item.autoplay) {
                            fail(ticket)
                        } == true
                        if (!loaded) fail(ticket) else if (isCurrent(ticket)) {
                            mutableState.value = mutableState.value?.copy(playing = item.autoplay, busy = false, error = null)
                        }
                    } else if (activeTarget is Target.Dlna) {
                        loadDlna(activeTarget.device, item, ticket)
                        if (isCurrent(ticket)) {
                            mutableState.value = mutableState.value?.copy(playing = item.autoplay, busy = false, error = null)
                        }
                    }
                }
            } catch (error: CancellationException) {
                // Cancellation is rethrown so that cancelling the scope is not reported as a
                // failed load.
                throw error
            } catch (_: Exception) {
                fail(ticket)
            }
        }
        return true
    }

    /**
     * Tries the direct URL first. A failure with status 0, or one that arrives after the ticket is
     * stale, is rethrown as is; any other status falls back to a relay that the device's host is
     * pointed at.
     */
    private suspend fun loadDlna(device: DlnaPlayback.Device, item: RemoteMedia, ticket: Int) {
        relay?.close()
        relay = null
        val failure = try {
            DlnaPlayback.load(device, item)
            return
        } catch (error: DlnaPlayback.CommandFailure) {
            if (error.status == 0 || !isCurrent(ticket)) throw error
            error
        }
        // The TV rejected the direct URL: serve the media through a local relay instead.
        val created = withContext(Dispatchers.IO) {
            DlnaRelay.open(device.transport.endpoint.host, item)
        } ?: throw failure
        // A relay opened for a superseded item is closed at once, so none is left running unused.
        if (!isCurrent(ticket)) {
            created.close()
            return
        }
        relay = created
        try {
            DlnaPlayback.load(device, item.copy(url = created.url))
        } catch (error: Exception) {
            // The relay is dropped before rethrowing, so fail does not find it still set.
            relay = null
            created.close()
            throw error
        }
    }

    fun togglePause() {
        val current = state.value ?: return
        if (media == null || current.busy) return
        // The target state is computed before the command and applied only after the device
        // accepts it.
        val next = !current.playing
        control { activeTarget ->
            when (activeTarget) {
                Target.GoogleCast -> cast?.player?.playWhenReady = next
                is Target.Dlna -> DlnaPlayback.playback(activeTarget.device, next)
            }
            if (target == activeTarget) mutableState.value = mutableState.value?.copy(playing = next)
        }
    }

    fun changeVolume(delta: Int) {
        control { activeTarget ->
            val base = when (activeTarget) {
                Target.GoogleCast -> castVolume()
                is Target.Dlna -> DlnaPlayback.currentVolume(activeTarget.device) ?: state.value?.volume
            } ?: return@control
            // For example, a base of 95 with delta +10 gives 100, and a base of 3 with delta -10
            // gives 0.
            val next = (base + delta).coerceIn(0, 100)
            when (activeTarget) {
                Target.GoogleCast -> cast?.setVolume(next / 100.0)
                is Target.Dlna -> DlnaPlayback.volume(activeTarget.device, next)
            }
            if (target == activeTarget) mutableState.value = mutableState.value?.copy(volume = next)
        }
    }

    /**
     * Captures the target now and skips the action if it has changed by the time the lock is held.
     * Any exception becomes an error message on the current state.
     */
    private fun control(action: suspend (Target) -> Unit) {
        val activeTarget = target ?: return
        scope.launch {
            commands.withLock {
                if (target != activeTarget) return@withLock
                try {
                    action(activeTarget)
                } catch (error: CancellationException) {
                    throw error
                } catch (_: Exception) {
                    if (target == activeTarget) {
                        mutableState.value = mutableState.value?.copy(error = "A TV não aceitou o comando.")
                    }
                }
            }
        }
    }

    fun disconnect() {
        disconnectOtherTarget()
    }

    private fun disconnectOtherTarget() {
        val activeTarget = target
        // Local state clears synchronously so the UI updates at once. The DLNA stop is sent
        // afterwards under the lock, and its failures are ignored.
        clearLocalState()
        when (activeTarget) {
            Target.GoogleCast -> cast?.disconnect()
            is Target.Dlna -> scope.launch {
                commands.withLock {
                    runCatching { DlnaPlayback.stop(activeTarget.device) }
                }
            }
            null -> Unit
        }
    }

    private fun clearLocalState() {
        // Must run before media is cleared, because it reads the current item and position.
        saveProgress()
        generation++
        target = null
        media = null
        relay?.close()
        relay = null
        mutableState.value = null
        accessJob?.cancel()
        accessJob = null
    }

    /**
     * Clears media so that the next play of the same item loads again, but keeps the target
     * connected.
     */
    private fun fail(ticket: Int, message: String = "A TV não conseguiu abrir este vídeo.") {
        if (!isCurrent(ticket)) return
        media = null
        relay?.close()
        relay = null
        mutableState.value = mutableState.value?.copy(playing = false, busy = false, error = message)
    }

    /**
     * Scales Cast's 0–1 volume to a percentage, so 0.37 becomes 37, and returns null if it cannot
     * be read.
     */
    private fun castVolume(): Int? = runCatching {
        cast?.volume()?.times(100)?.toInt()
    }.getOrNull()

    private fun saveProgress() {
        val item = media ?: return
        val key = item.seriesKey ?: return
        val value = position
        // Nothing is saved without a series key, or at position 0 unless the item finished.
        if (value <= 0 && !completed) return
        val store = WatchStore(app)
        store.saveProgress(key, store.episodeKey(item.url), value, completed)
    }

    private fun startAccessWatch() {
        // Only one watch loop runs at a time, and it stays quiet once the target is gone.
        if (accessJob?.isActive == true) return
        accessJob = scope.launch {
            if (target == null) return@launch
            var snapshot = app.accessController.check()
            while (snapshot.authorized) {
                saveProgress()
                // Re-check no later than the moment the current access window ends.
                val boundaryMs = (if (snapshot.offline) snapshot.leaseExpiresAt else snapshot.trialEndsAt)
                    ?.let { ((it - snapshot.serverTime) * 1000).coerceAtLeast(1) }
                delay(minOf(45_000L, boundaryMs ?: 45_000L))
                if (target == null) return@launch
                snapshot = app.accessController.check()
            }
            // Reached only when a check reports access is no longer authorized.
            disconnect()
        }
    }

    /**
     * Both the ticket and a live target are required, so work from before a clear never counts as
     * current.
     */
    private fun isCurrent(ticket: Int) =
        ticket == generation && target != null

}
