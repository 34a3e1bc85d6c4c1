/*
 * Caches a parsed Playlist on disk as a JSON-lines file managed by AtomicFile, keyed by a SHA-256
 * hash of the list configuration. write emits one header object (key, classification version 2,
 * label, item count), then one JSON array per item. read checks the header key, parses each line
 * in array or object form, and re-derives item kinds. It accepts the result only when the item
 * count matches the header, and any failure yields null.
 */
package br.com.sysarix.list

import android.util.AtomicFile
import br.com.sysarix.core.ListConfig
import java.io.BufferedWriter
import java.io.File
import java.io.OutputStreamWriter
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

class PlaylistCache(directory: File) {
    private val file = AtomicFile(File(directory, "playlist-v1.jsonl"))

    fun read(config: ListConfig): Playlist? = try {
        file.openRead().bufferedReader().use { reader ->
            val header = JSONObject(reader.readLine() ?: return null)
            // A key from a different configuration means the cache belongs to another list, so it
            // is ignored.
            if (header.getString("key") != key(config)) return null
            val cachedItems = reader.lineSequence().map { line ->
                if (line.startsWith("[")) {
                    JSONArray(line).let { row ->
                        MediaItem(
                            row.getString(0),
                            row.getString(1),
                            row.getString(2),
                            row.optString(3).ifEmpty { null },
                            row.getString(4),
                            row.optString(5).ifEmpty { null },
                            MediaItem.Kind.valueOf(row.getString(6)),
                            description = row.optString(7).ifEmpty { null },
                        )
                    }
                } else {
                    JSONObject(line).let {
                        MediaItem(
                            id = it.getString("id"),
                            name = it.getString("name"),
                            url = it.getString("url"),
                            logoUrl = it.optString("logo").ifEmpty { null },
                            group = it.getString("group"),
                            tvgId = it.optString("tvg").ifEmpty { null },
                            kind = MediaItem.Kind.valueOf(it.getString("kind")),
                        )
                    }
                }
            }.map { item ->
                when {
                    // This branch is checked first, so items in the movies-and-series channel
                    // group always end up LIVE, whatever kind was stored.
                    item.kind != MediaItem.Kind.LIVE && M3uParser.isMoviesAndSeriesChannelGroup(item.group) ->
                        item.copy(kind = MediaItem.Kind.LIVE)
                    // optInt yields 0 when a header has no classification field. Files below
                    // version 2 therefore get kinds recomputed with M3uParser.classify, but only
                    // for non-HLS playlist URLs, and an unchanged kind keeps the same item
                    // instance.
                    header.optInt("classification") < 2 &&
                        config is ListConfig.PlaylistUrl &&
                        !config.isHls -> {
                        val kind = M3uParser.classify(item.url, item.name, item.group)
                        if (item.kind == kind) item else item.copy(kind = kind)
                    }
                    else -> item
                }
            }.toList()
            // If the header says 100 items but only 99 rows parse, the whole cache is discarded.
            if (cachedItems.size != header.getInt("count")) return null
            Playlist(
                items = cachedItems,
                groups = cachedItems.map { it.group }.distinct(),
                sourceLabel = header.getString("label"),
            )
        }
    } catch (_: Throwable) {
        // Catching Throwable makes a missing file, malformed JSON or an unknown kind name all read
        // as a cache miss.
        null
    }

    fun write(config: ListConfig, playlist: Playlist) {
        val output = file.startWrite()
        try {
            BufferedWriter(OutputStreamWriter(output, Charsets.UTF_8), 65_536).run {
                append(
                    JSONObject()
                        .put("key", key(config))
                        .put("classification", 2)
                        .put("label", playlist.sourceLabel)
                        .put("count", playlist.items.size)
                        .toString(),
                )
                append('\n')
                // Absent optional fields are written as empty strings, and read maps empty strings
                // back to null.
                playlist.items.forEach { item ->
                    append(
                        JSONArray()
                            .put(item.id)
                            .put(item.name)
                            .put(item.url)
                            .put(item.logoUrl.orEmpty())
                            .put(item.group)
                            .put(item.tvgId.orEmpty())
                            .put(item.kind.name)
                            .put(item.description.orEmpty())
                            .toString(),
                    )
                    append('\n')
                }
                flush()
            }
            // The file is committed only after the flush succeeds. On any exception, failWrite
            // drops the partial output and the error is rethrown.
            file.finishWrite(output)
        } catch (e: Exception) {
            file.failWrite(output)
            throw e
        }
    }

    /**
     * The config's JSON is hashed and rendered as 64 lowercase hex characters.
     */
    private fun key(config: ListConfig): String =
        MessageDigest.getInstance("SHA-256").digest(config.toJson().toByteArray())
            .joinToString("") { "%02x".format(it) }
}
