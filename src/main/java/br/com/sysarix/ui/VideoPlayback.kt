package br.com.sysarix.ui

import android.content.Context
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.exoplayer.ExoPlayer

/** Player local (ExoPlayer) do app e os itens de mídia para as URLs das listas. */
object VideoPlayback {
    fun create(context: Context): ExoPlayer = ExoPlayer.Builder(context).build()

    /** An HLS stream is known by its .m3u8 path; anything else plays as a progressive file or TS. */
    fun item(url: String): MediaItem = MediaItem.Builder()
        .setUri(url)
        .apply {
            val path = url.substringBefore('?').substringBefore('#').lowercase()
            if (path.endsWith(".m3u8")) setMimeType(MimeTypes.APPLICATION_M3U8)
        }
        .build()
}
