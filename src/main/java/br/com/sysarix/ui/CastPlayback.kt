/*
 * Wraps a Cast session in two ways: it exposes a media3 CastPlayer whose converter maps Cast queue
 * items back into media3 items, and it sends HTTP(S) loads straight to the session's
 * RemoteMediaClient. Each load picks a content type from the URL's extension, then registers a
 * status callback and a result callback that report failure through onFailure. A generation
 * counter, bumped by every clear, makes callbacks from a superseded load do nothing. A new load
 * clears the previous one first. create returns null when Play services or the shared CastContext
 * are unavailable.
 */
package br.com.sysarix.ui

import android.content.Context
import android.net.Uri
import androidx.media3.cast.CastPlayer
import androidx.media3.cast.DefaultMediaItemConverter
import androidx.media3.cast.MediaItemConverter
import androidx.media3.cast.SessionAvailabilityListener
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.mediarouter.app.MediaRouteButton
import com.google.android.gms.cast.MediaInfo
import com.google.android.gms.cast.MediaLoadRequestData
import com.google.android.gms.cast.MediaQueueItem
import com.google.android.gms.cast.MediaStatus
import com.google.android.gms.cast.framework.CastButtonFactory
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.media.RemoteMediaClient
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.api.ResultCallback
import java.util.Locale
import com.google.android.gms.cast.MediaMetadata as CastMetadata

class CastPlayback private constructor(private val context: CastContext) {
    /**
     * Outgoing items use the default converter; only the reverse direction is custom.
     */
    val player = CastPlayer(context, object : MediaItemConverter {
        private val defaultConverter = DefaultMediaItemConverter()

        override fun toMediaQueueItem(mediaItem: MediaItem): MediaQueueItem =
            defaultConverter.toMediaQueueItem(mediaItem)

        override fun toMediaItem(mediaQueueItem: MediaQueueItem): MediaItem {
            // A queue item with no MediaInfo becomes an empty MediaItem instead of failing.
            val media = mediaQueueItem.media ?: return MediaItem.Builder().build()
            return MediaItem.Builder()
                .setMediaId(media.contentId)
                .setUri(media.contentUrl ?: media.contentId)
                .setMimeType(media.contentType)
                .setMediaMetadata(
                    MediaMetadata.Builder().setTitle(media.metadata?.getString(CastMetadata.KEY_TITLE)).build()
                )
                .build()
        }
    })

    /**
     * Incremented by clear; each load captures its value so its callbacks can tell whether they
     * still belong to the current attempt.
     */
    private var generation = 0
    /**
     * Kept together with mediaStatus so clear can unregister the callback from the same client it
     * was registered on.
     */
    private var client: RemoteMediaClient? = null
    private var mediaStatus: RemoteMediaClient.Callback? = null

    /**
     * Availability changes come through CastPlayer, not through the RemoteMediaClient callbacks
     * used by load.
     */
    fun setSessionListener(connected: () -> Unit, disconnected: () -> Unit) {
        player.setSessionAvailabilityListener(object : SessionAvailabilityListener {
            override fun onCastSessionAvailable() = connected()
            override fun onCastSessionUnavailable() = disconnected()
        })
    }

    /** Carrega pela sessão Cast apenas URLs HTTP(S); retorna false sem sessão conectada. */
    fun load(url: String, title: String, live: Boolean, position: Long, autoplay: Boolean, onFailure: () -> Unit): Boolean {
        val session = context.sessionManager.currentCastSession ?: return false
        val remote = session.remoteMediaClient ?: return false
        // Every early return happens before clear, so a refused call leaves the previous load and
        // its callbacks in place.
        if (!session.isConnected || !player.isCastSessionAvailable) return false
        val parsed = Uri.parse(url)
        if (parsed.scheme != "http" && parsed.scheme != "https") return false

        // Only the path is examined, so a query string doesn't affect it. Example:
        // /live/ch1.M3U8?x=1 gives m3u8 and HLS; /movie/42 has no dot, gives an empty extension
        // and, with live false, video/mp4.
        val extension = parsed.path.orEmpty().substringAfterLast('.', "").lowercase(Locale.ROOT)
        val contentType = when (extension) {
            "m3u8" -> "application/x-mpegURL"
            "mpd" -> "application/dash+xml"
            "ts" -> "video/mp2t"
            "mkv" -> "video/x-matroska"
            "webm" -> "video/webm"
            else -> if (live) "video/mp2t" else "video/mp4"
        }
        val metadata = CastMetadata(CastMetadata.MEDIA_TYPE_GENERIC).apply { putString(CastMetadata.KEY_TITLE, title) }
        val media = MediaInfo.Builder(url)
            .setContentUrl(url)
            .setContentType(contentType)
            .setStreamType(if (live) MediaInfo.STREAM_TYPE_LIVE else MediaInfo.STREAM_TYPE_BUFFERED)
            .setMetadata(metadata)
            .build()
        val request = MediaLoadRequestData.Builder().setMediaInfo(media).setAutoplay(autoplay)
            .apply { if (!live && position > 0) setCurrentTime(position) }.build()
        // Drops the previous callback and bumps generation before it is captured below, so only
        // this attempt's callbacks can fire onFailure; the receiver is not told to stop.
        clear(stop = false)
        client = remote
        val loadGeneration = generation
        val status = object : RemoteMediaClient.Callback() {
            override fun onStatusUpdated() {
                // Updates without a media status are ignored; the url match below filters out
                // status that still describes an earlier item.
                val currentStatus = remote.mediaStatus ?: return
                // Só trata como falha o estado ocioso causado por erro do receptor.
                if (currentStatus.mediaInfo?.contentId == url &&
                    currentStatus.playerState == MediaStatus.PLAYER_STATE_IDLE &&
                    currentStatus.idleReason == MediaStatus.IDLE_REASON_ERROR
                ) {
                    loadFail(loadGeneration, onFailure)
                }
            }
        }
        mediaStatus = status
        remote.registerCallback(status)
        // A failed load result and a later receiver error both go through loadFail.
        remote.load(request).setResultCallback(object : ResultCallback<RemoteMediaClient.MediaChannelResult> {
            override fun onResult(result: RemoteMediaClient.MediaChannelResult) {
                if (!result.status.isSuccess) loadFail(loadGeneration, onFailure)
            }
        }); return true
    }

    /** Sinaliza a falha apenas se essa tentativa ainda for a atual. */
    private fun loadFail(loadGeneration: Int, onFailure: () -> Unit) {
        // Clearing first bumps generation, so onFailure fires at most once per attempt even if
        // both signals arrive.
        if (generation == loadGeneration) { clear(false); onFailure() }
    }

    fun clear(stop: Boolean) {
        // Invalidates outstanding callbacks even when no load is active.
        generation++
        val current = client
        mediaStatus?.let { callback -> current?.unregisterCallback(callback) }
        mediaStatus = null
        // With stop true, the client just detached is also told to stop; disconnect passes true,
        // load passes false.
        client = null; if (stop) current?.stop()
    }
    /**
     * Without a session this reports 0.5 instead of a session volume.
     */
    fun volume(): Double = context.sessionManager.currentCastSession?.volume ?: 0.5
    fun setVolume(value: Double) { context.sessionManager.currentCastSession?.setVolume(value) }
    fun disconnect() { clear(true); context.sessionManager.endCurrentSession(true) }
    /**
     * The Context parameter shadows the CastContext field inside this method.
     */
    fun bindRoute(context: Context, route: MediaRouteButton) { CastButtonFactory.setUpMediaRouteButton(context, route) }

    companion object {
        /**
         * Returns null when Play services report anything but SUCCESS; runCatching also turns an
         * exception from CastContext.getSharedInstance into null.
         */
        fun create(context: Context): CastPlayback? =
            if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) != ConnectionResult.SUCCESS) null
            else runCatching { CastPlayback(CastContext.getSharedInstance(context)) }.getOrNull()
    }
}
