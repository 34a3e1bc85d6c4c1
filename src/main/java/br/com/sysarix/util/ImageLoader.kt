package br.com.sysarix.util

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.util.LruCache
import br.com.sysarix.list.PlaylistRepository
import java.util.concurrent.Executors
import okhttp3.Request

/** Baixa capas e logos fora da thread principal, reduzidos ao tamanho pedido, com cache em memória. */
object ImageLoader {
    private val http = PlaylistRepository.defaultClient()
    private val workers = Executors.newFixedThreadPool(3)
    private val main = Handler(Looper.getMainLooper())
    private val memory = object : LruCache<String, Bitmap>(24 * 1024 * 1024) {
        override fun sizeOf(key: String, value: Bitmap) = value.byteCount
    }

    fun cached(url: String): Bitmap? = memory.get(url)

    /** Calls back on the main thread with the bitmap, or null when there is no url or it fails. */
    fun load(url: String?, width: Int, height: Int, callback: (Bitmap?) -> Unit) {
        if (url.isNullOrBlank()) {
            main.post { callback(null) }
            return
        }
        cached(url)?.let { bitmap -> main.post { callback(bitmap) }; return }
        workers.execute {
            val bitmap = runCatching { fetch(url, width, height) }.getOrNull()
            bitmap?.let { memory.put(url, it) }
            main.post { callback(bitmap) }
        }
    }

    private fun fetch(url: String, width: Int, height: Int): Bitmap? {
        val bytes = http.newCall(Request.Builder().url(url).build()).execute().use { response ->
            if (!response.isSuccessful) return null
            response.body?.bytes() ?: return null
        }
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        var sample = 1
        while (bounds.outWidth / (sample * 2) >= width && bounds.outHeight / (sample * 2) >= height) sample *= 2
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply { inSampleSize = sample })
    }
}
