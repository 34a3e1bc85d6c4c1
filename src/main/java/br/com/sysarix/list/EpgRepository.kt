/*
 * Downloads an XMLTV guide over HTTP, unzipping it when gzipped, and keeps the parsed result for
 * one URL for thirty minutes. The mutex lets only one load run at a time, so a caller that waited
 * can reuse a guide that was just fetched. A failed request or parse throws before the cache is
 * touched.
 */
package br.com.sysarix.list

import java.util.zip.GZIPInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.OkHttpClient
import okhttp3.Request

/** Downloads and caches an XMLTV guide for half an hour. */
class EpgRepository {
    private val lock = Mutex()
    private var cached: Pair<String, EpgGuide>? = null
    private var expiresAt = 0L
    private val http: OkHttpClient = PlaylistRepository.defaultClient()

    suspend fun load(url: String): EpgGuide = withContext(Dispatchers.IO) {
        lock.withLock {
            // A different URL or an expired entry falls through to a new download, which replaces
            // the single cached pair.
            cached?.takeIf { it.first == url && expiresAt > System.currentTimeMillis() }?.let { return@withContext it.second }
            val guide = http.newCall(Request.Builder().url(url).build()).execute().use { response ->
                check(response.isSuccessful) { "HTTP ${response.code}" }
                val source = checkNotNull(response.body).source()
                // Peeks at the two gzip magic bytes without consuming them; a body shorter than
                // two bytes is read as plain.
                val gz = source.request(2) && source.buffer[0] == 0x1f.toByte() && source.buffer[1] == 0x8b.toByte()
                (if (gz) GZIPInputStream(source.inputStream()) else source.inputStream()).use { XmlTv.read(it, System.currentTimeMillis()) }
            }
            cached = url to guide
            expiresAt = System.currentTimeMillis() + 30 * 60_000L
            guide
        }
    }
}
