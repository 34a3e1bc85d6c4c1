/*
 * Reads M3U text as trimmed, non-empty lines and turns it into a Playlist, or into a single-item
 * outcome when the text is itself an HLS media or master playlist. #EXTINF and #EXTGRP lines fill
 * a pending metadata record, and the next URL line consumes it to build one MediaItem. Each item
 * gets a hash-based id, a logo resolved against the fallback URL, and a kind picked by the
 * classification rules. Groups are collected afterwards in order of first appearance.
 */
package br.com.sysarix.list

import java.security.MessageDigest
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * Parser for Extended M3U playlists (#EXTINF entries), classifying each entry
 * as live, movie or series.
 */
object M3uParser {

    /**
     * isSingleHlsStream is true only on the early-return path, where the playlist holds one
     * synthetic item pointing at the fallback URL.
     */
    data class ParseOutcome(
        val playlist: Playlist,
        val isSingleHlsStream: Boolean,
    )

    /**
     * Checked before each item is added, so a list can hold exactly this many items and the next
     * URL line throws.
     */
    private const val MAX_ITEMS = 250_000

    /**
     * Quoted attributes such as tvg-logo="x.png", and these values take precedence over unquoted
     * ones.
     */
    private val attributeRegex = Regex("""([A-Za-z0-9_-]+)\s*=\s*"([^"]*)"""")
    /**
     * Unquoted attributes such as tvg-id=abc, where the value stops at whitespace, a quote or a
     * comma.
     */
    private val plainAttributeRegex = Regex("""([A-Za-z0-9_-]+)=([^\s",]+)""")
    private val hlsTags = listOf(
        "#EXT-X-TARGETDURATION",
        "#EXT-X-MEDIA-SEQUENCE",
        "#EXT-X-DISCONTINUITY-SEQUENCE",
        "#EXT-X-PLAYLIST-TYPE",
        "#EXT-X-ENDLIST",
        "#EXT-X-STREAM-INF",
    )
    private val movieTerms = listOf(
        "filme", "movie", "vod", "cinema", "lançamento", "lancamento", "on demand",
    )
    private val seriesTerms = listOf(
        "serie", "série", "series", "temporada", "season",
    )
    private val liveTerms = listOf(
        "ao vivo", "canal", "live", "tv", "esporte", "noticia", "notícia",
    )
    private val liveGroupTerms = listOf("ao vivo", "canais", "live")
    /**
     * Matched against the lowercased group with word boundaries, so "HBO Max" counts as a movie
     * group.
     */
    private val streamingGroup = Regex("""\b(netflix|hbo|max|prime video|disney|globoplay|paramount|apple tv)\b""")

    fun parse(
        content: String,
        sourceLabel: String,
        fallbackUrl: String? = null,
    ): ParseOutcome = parse(content.lineSequence(), sourceLabel, fallbackUrl)

    fun parse(
        lines: Sequence<String>,
        sourceLabel: String,
        fallbackUrl: String? = null,
    ): ParseOutcome {
        val iterator = lines
            .map { it.trim().removePrefix("\uFEFF").trimStart() }
            .filter { it.isNotEmpty() }
            .iterator()

        val firstLine = if (iterator.hasNext()) iterator.next() else ""
        // HLS tags are only honoured when the first line marks an M3U or HLS file, so stray
        // #EXT-X- tags elsewhere in an ordinary list don't trigger the shortcut.
        val canBeHls = firstLine.equals("#EXTM3U", ignoreCase = true) ||
            firstLine.startsWith("#EXT-X-")

        val items = ArrayList<MediaItem>()
        var pendingInfo: PendingInfo? = null
        var itemIndex = 0
        val sha1 = MessageDigest.getInstance("SHA-1")
        val baseUrl = fallbackUrl?.toHttpUrlOrNull()

        // The first line is put back in front of the remaining lines so it is processed like any
        // other line; on empty input it is "" and matches no branch, which yields an empty
        // playlist.
        for (line in sequenceOf(firstLine) + iterator.asSequence()) {
            // A media playlist tag means the source is a single HLS stream, not a channel list.
            if (canBeHls && line.startsWith("#EXT-X-", ignoreCase = true) &&
                hlsTags.any { line.startsWith(it, ignoreCase = true) }
            ) {
                // Items gathered before the tag are dropped. Without a fallback URL the item's url
                // is empty and its id is seeded from "hls:" plus the label.
                return ParseOutcome(
                    playlist = Playlist(
                        items = listOf(
                            MediaItem(
                                id = stableId(fallbackUrl ?: ("hls:" + sourceLabel)),
                                name = sourceLabel,
                                url = fallbackUrl.orEmpty(),
                                logoUrl = null,
                                group = "Vídeo",
                                tvgId = null,
                                kind = MediaItem.Kind.MOVIE,
                            ),
                        ),
                        groups = listOf("Vídeo"),
                        sourceLabel = sourceLabel,
                    ),
                    isSingleHlsStream = true,
                )
            }

            when {
                line.startsWith("#EXTINF", ignoreCase = true) -> {
                    // A second #EXTINF before any URL replaces the earlier pending metadata,
                    // including a group set by #EXTGRP.
                    pendingInfo = parseExtInf(line)
                }
                line.startsWith("#EXTGRP", ignoreCase = true) -> {
                    val group = line.substringAfter(":").trim()
                    if (group.isNotEmpty()) {
                        // An #EXTGRP may come before or after #EXTINF; when it comes after, only
                        // the group field is overwritten and the rest is kept.
                        pendingInfo = (pendingInfo ?: PendingInfo()).copy(group = group)
                    }
                }
                // Only lines starting with one of these lowercase schemes become items. Relative
                // paths and other directives such as #EXTVLCOPT fall through and are ignored.
                !line.startsWith("#") && (
                    line.startsWith("http://") ||
                        line.startsWith("https://") ||
                        line.startsWith("rtmp://") ||
                        line.startsWith("rtsp://") ||
                        line.startsWith("udp://") ||
                        line.startsWith("rtp://") ||
                        line.startsWith("file://") ||
                        line.startsWith("content://")
                    ) -> {
                    if (items.size >= MAX_ITEMS) {
                        throw TooManyItemsException()
                    }
                    val info = pendingInfo ?: PendingInfo()
                    val name = info.name?.takeIf { it.isNotBlank() } ?: guessNameFromUrl(line)
                    val group = info.group?.takeIf { it.isNotBlank() } ?: "Sem grupo"
                    // The running index is part of the seed, so the same URL appearing twice gets
                    // two distinct ids. An id therefore changes if earlier items are inserted or
                    // removed.
                    val id = stableId("$line#$itemIndex", sha1)
                    val resolvedLogo = info.logo?.let { logo ->
                        when {
                            // Absolute http(s) logos are kept as-is, relative ones are resolved
                            // against the fallback URL when it parses, and without a base they are
                            // dropped.
                            logo.startsWith("http://") || logo.startsWith("https://") -> logo
                            baseUrl != null -> baseUrl.resolve(logo)?.toString()
                            else -> null
                        }
                    }
                    items += MediaItem(
                        id = id,
                        name = name,
                        url = line,
                        logoUrl = resolvedLogo,
                        group = group,
                        tvgId = info.tvgId,
                        kind = classify(line, name, group),
                        description = info.description,
                    )
                    // Cleared so metadata applies to exactly one URL, and a URL without its own
                    // #EXTINF gets defaults.
                    pendingInfo = null
                    itemIndex++
                }
            }
        }

        val groups = items.asSequence()
            .map { it.group }
            .distinct()
            .toList()

        return ParseOutcome(
            playlist = Playlist(items = items, groups = groups, sourceLabel = sourceLabel),
            isSingleHlsStream = false,
        )
    }

    class TooManyItemsException : IllegalArgumentException("A lista contém mais de 250 mil itens.")

    private data class PendingInfo(
        val name: String? = null,
        val logo: String? = null,
        val group: String? = null,
        val tvgId: String? = null,
        val description: String? = null,
    )

    private fun parseExtInf(line: String): PendingInfo {
        val attrs = HashMap<String, String>()
        attributeRegex.findAll(line).forEach { match ->
            attrs[match.groupValues[1].lowercase()] = match.groupValues[2]
        }
        /**
         * Only the part before the first comma is scanned, so the display name after it is not
         * mistaken for attributes.
         */
        plainAttributeRegex.findAll(line.substringBefore(",")).forEach { match ->
            val key = match.groupValues[1].lowercase()
            if (!attrs.containsKey(key)) attrs[key] = match.groupValues[2]
        }

        val name = line.substringAfter(',', "").trim().takeIf { it.isNotEmpty() }
        val group = (attrs["group-title"] ?: attrs["group"])?.takeIf { it.isNotBlank() }
        /**
         * Keys are tried in this order, and the first value that is not blank and not a
         * placeholder like "null", "none" or "-" wins.
         */
        val logo = sequenceOf("tvg-logo", "logo", "cover", "poster", "tvg-cover")
            .mapNotNull { attrs[it]?.trim() }
            .firstOrNull { it.isNotBlank() && it.lowercase() !in setOf("null", "", "none", "-") }
        val tvgId = attrs["tvg-id"]?.takeIf { it.isNotBlank() }
        val description = attrs["tvg-description"]
            ?: attrs["description"]
            ?: attrs["plot"]

        return PendingInfo(
            name = name,
            logo = logo,
            group = group,
            tvgId = tvgId,
            description = description,
        )
    }

    /**
     * The rules run in priority order and the first match wins. First comes the "Filmes e Séries"
     * channel group, then the first URL path segment, then series terms in the group or an episode
     * tag, then live group terms, movie or streaming group terms, movie terms in the name, series
     * terms in the name, and finally live terms in either.
     */
    internal fun classify(url: String, name: String, group: String): MediaItem.Kind {
        if (isMoviesAndSeriesChannelGroup(group)) {
            return MediaItem.Kind.LIVE
        }
        val pathSegment = url.substringAfter("://", "").substringBefore('?').substringAfter('/', "")
        when (pathSegment.substringBefore('/').lowercase()) {
            "live" -> return MediaItem.Kind.LIVE
            "movie", "vod" -> return MediaItem.Kind.MOVIE
            "series" -> return MediaItem.Kind.SERIES
        }

        val groupLower = group.lowercase()
        val nameLower = name.lowercase()

        if (seriesTerms.any { groupLower.contains(it) } ||
            SeriesCatalog.hasEpisodeTag(name)
        ) {
            return MediaItem.Kind.SERIES
        }
        if (liveGroupTerms.any { groupLower.contains(it) }) {
            return MediaItem.Kind.LIVE
        }
        if (movieTerms.any { groupLower.contains(it) } ||
            streamingGroup.containsMatchIn(groupLower)
        ) {
            return MediaItem.Kind.MOVIE
        }
        if (movieTerms.any { nameLower.contains(it) }) {
            return MediaItem.Kind.MOVIE
        }
        if (seriesTerms.any { nameLower.contains(it) }) {
            return MediaItem.Kind.SERIES
        }
        if (liveTerms.any { groupLower.contains(it) || nameLower.contains(it) }) {
            return MediaItem.Kind.LIVE
        }
        return MediaItem.Kind.UNKNOWN
    }

    internal fun isMoviesAndSeriesChannelGroup(group: String): Boolean {
        // Only the label after the last colon is compared, so "TV: Filmes e Séries" matches.
        val label = group.substringAfterLast(':').trim()
        return label.equals("Filmes e Séries", ignoreCase = true) ||
            label.equals("Filmes e Series", ignoreCase = true)
    }

    private fun guessNameFromUrl(url: String): String {
        val path = url.substringBefore('?').trimEnd('/').substringAfterLast('/')
        // When there is no dot, substringBeforeLast returns the whole segment; a blank result
        // falls back to "Item".
        val withoutExt = path.substringBeforeLast('.')
        return withoutExt
            .replace('_', ' ')
            .replace('-', ' ')
            .split(' ')
            .filter { it.isNotBlank() }
            .joinToString(" ") { it.replaceFirstChar { c -> c.uppercase() } }
            .ifBlank { "Item" }
    }

    /**
     * MessageDigest.digest resets the instance after each call, which lets parse reuse one
     * instance for all items.
     */
    private fun stableId(seed: String, sha1: MessageDigest = MessageDigest.getInstance("SHA-1")): String {
        val bytes = seed.toByteArray(Charsets.UTF_8)
        val digest = sha1.digest(bytes)
        // First 10 bytes of the digest as lowercase hex.
        return buildString(20) {
            // SHA-1 yields 20 bytes; the first 10 give a 20-character hex id.
            for (i in 0 until 10) {
                val b = digest[i].toInt() and 0xff
                append("0123456789abcdef"[b shr 4])
                append("0123456789abcdef"[b and 0x0f])
            }
        }
    }

    fun looksLikeSingleHls(url: String): Boolean {
        // The query string is dropped and case is ignored, so "a.M3U8?token=1" counts as HLS.
        val path = url.substringBefore('?').lowercase()
        return path.endsWith(".m3u8")
    }
}
