/*
 * Checks the list layer through its public entry points. M3uParser turns M3U text into a Playlist
 * of named, grouped and classified items, and tells a single HLS media playlist from a channel
 * list. PlaylistCache keeps a playlist on disk for a config. PlaylistRepository answers loads from
 * that cache before the network and maps Xtream panels, and SeriesCatalog reads episode tags from
 * names. Network cases use the listServer fixture, which counts hits per path, or a MockWebServer
 * with queued replies; every repository shares the app's cacheDir.
 */
package br.com.sysarix.list

import br.com.sysarix.app
import br.com.sysarix.core.ListConfig
import br.com.sysarix.listServer
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ListRulesTest {
    private fun item(name: String, url: String = "http://h/$name", kind: MediaItem.Kind = MediaItem.Kind.SERIES) =
        MediaItem(name, name, url, null, "G", null, kind)

    @Test
    fun m3uAttributesGroupsAndClassification() {
        // The text holds several cases in one list: a byte order mark before #EXTM3U, a blank
        // line, a relative logo, a tvg-logo of literal null, a group set by #EXTGRP after its
        // #EXTINF, a bare rtsp URL with no #EXTINF, and an ftp URL.
        val list = """
            |${'\uFEFF'}#EXTM3U url-tvg="http://h/epg.xml"
            |
            |#EXTINF:-1 tvg-id="globo.br" tvg-logo="logos/globo.png" group-title="Canais Abertos",Globo HD
            |http://h/live/u/p/1.ts
            |#EXTINF:-1 tvg-logo=null group-title="Lançamentos" description="Um filme.",Duna
            |http://h/vod/duna.mp4
            |#EXTINF:-1,Casa S01E02
            |#EXTGRP:Séries Nacionais
            |http://h/x/casa-102.mp4
            |#EXTINF:-1 group-title="VOD: Filmes e Séries",Canal 24h
            |http://h/movie/u/p/9.mp4
            |rtsp://cam/entrada_principal-2.sdp
            |#EXTINF:-1 group-title="Outros",Qualquer
            |ftp://nao/e/url
        """.trimMargin()
        val outcome = M3uParser.parse(list, "Lista", "http://h/lista.m3u")
        assertFalse(outcome.isSingleHlsStream)
        val items = outcome.playlist.items
        // Six URLs yield five items: the ftp entry is dropped, and the bare rtsp URL is named from
        // its file, so entrada_principal-2.sdp becomes "Entrada Principal 2".
        assertEquals(listOf("Globo HD", "Duna", "Casa S01E02", "Canal 24h", "Entrada Principal 2"), items.map { it.name })
        // Groups keep first-seen order, and the item with no group lands in "Sem grupo".
        assertEquals(listOf("Canais Abertos", "Lançamentos", "Séries Nacionais", "VOD: Filmes e Séries", "Sem grupo"), outcome.playlist.groups)
        // Canal 24h is LIVE although its url is an .mp4 under /movie/, so the extension alone does
        // not decide the kind.
        assertEquals(
            listOf(MediaItem.Kind.LIVE, MediaItem.Kind.MOVIE, MediaItem.Kind.SERIES, MediaItem.Kind.LIVE, MediaItem.Kind.UNKNOWN),
            items.map { it.kind },
        )
        assertEquals("globo.br", items[0].tvgId)
        assertEquals("http://h/logos/globo.png", items[0].logoUrl)
        // The literal null is read as no logo, not as a relative path.
        assertNull(items[1].logoUrl)
        assertEquals("Um filme.", items[1].description)
        assertEquals(items.size, items.map { it.id }.distinct().size)
        // classify takes url, name and group in that order.
        assertEquals(MediaItem.Kind.LIVE, M3uParser.classify("http://h/a.ts", "Esporte Total", "Diversos"))
        assertEquals(MediaItem.Kind.MOVIE, M3uParser.classify("http://h/a.mp4", "Algo", "Netflix"))
    }

    @Test
    fun hlsMediaPlaylistIsOneStream() {
        // The target-duration tag and the segment line make this a media playlist, so the single
        // item's url is the list address itself.
        val media = M3uParser.parse("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:6\n#EXTINF:6,\nseg0.ts", "Show", "http://h/show.m3u8")
        assertTrue(media.isSingleHlsStream)
        assertEquals("http://h/show.m3u8", media.playlist.items.single().url)
        val channels = M3uParser.parse("#EXTM3U\n#EXTINF:-1,Um\nhttp://h/1.m3u8", "Lista")
        assertFalse(channels.isSingleHlsStream)
        // The extension is matched case-insensitively with the query ignored; a type=m3u8 query
        // parameter does not count.
        assertTrue(M3uParser.looksLikeSingleHls("http://h/a/B.M3U8?token=1"))
        assertFalse(M3uParser.looksLikeSingleHls("http://h/get.php?type=m3u8"))
    }

    @Test
    fun cacheRoundTripAndInvalidation() {
        val cache = PlaylistCache(app.cacheDir)
        val config = ListConfig.PlaylistUrl("http://h/l.m3u", false)
        val playlist = Playlist(listOf(item("a", kind = MediaItem.Kind.LIVE).copy(description = "d"), item("b")), listOf("G"), "L")
        cache.write(config, playlist)
        assertEquals(playlist, cache.read(config))
        // A config that differs only in name misses, so the cached playlist is tied to the whole
        // config.
        assertNull(cache.read(config.copy(name = "outra")))
        val file = java.io.File(app.cacheDir, "playlist-v1.jsonl")
        // Dropping the last line of the JSON-lines file mimics a cut-off write, and read then
        // returns null rather than a partial playlist.
        file.writeText(file.readLines().dropLast(1).joinToString("\n"))
        assertNull(cache.read(config))
    }

    @Test
    fun loadAnswersFromCacheBeforeTheNetworkAndReportsFailures() = runBlocking {
        val server = listServer()
        try {
            val config = ListConfig.PlaylistUrl(server.baseUrl() + "/list.m3u", false)
            val first = PlaylistRepository(app).load(config) as PlaylistRepository.Result.Success
            assertEquals(3 + 30 + 4, first.playlist.items.size)
            // A new repository (a later start) answers from the disk cache.
            assertTrue(PlaylistRepository(app).load(config) is PlaylistRepository.Result.Success)
            // Still one hit after the second load, so that answer came from disk.
            assertEquals(1, server.hits("/list.m3u"))
            PlaylistRepository(app).load(config, force = true)
            assertEquals(2, server.hits("/list.m3u"))

            // The input says isHls false, and the Success carries a config with isHls true.
            val hls = PlaylistRepository(app).load(ListConfig.PlaylistUrl(server.baseUrl() + "/hls/stream.m3u8", false))
            assertEquals(true, ((hls as PlaylistRepository.Result.Success).config as ListConfig.PlaylistUrl).isHls)
        } finally {
            server.stop()
        }
        // Queued replies are served in order, one for each forced load below; the page is caught
        // even with whitespace before its DOCTYPE.
        val web = MockWebServer()
        web.enqueue(MockResponse().setBody("\n  <!DOCTYPE html><html></html>"))
        web.enqueue(MockResponse().setBody("\n\n"))
        web.enqueue(MockResponse().setResponseCode(500))
        val repository = PlaylistRepository(app)
        val url = ListConfig.PlaylistUrl(web.url("/l.m3u").toString(), false)
        listOf(
            "O endereço retornou uma página em vez da lista M3U.",
            "O servidor respondeu com uma lista vazia.",
            "O servidor da lista respondeu com erro HTTP 500.",
        ).forEach { assertEquals(PlaylistRepository.Result.Failure(it), repository.load(url, force = true)) }
        // With the server gone, the connection fails and load still returns a Failure rather than
        // throwing.
        web.shutdown()
        assertTrue(repository.load(url, force = true) is PlaylistRepository.Result.Failure)
    }

    @Test
    fun xtreamCatalogMapping() = runBlocking {
        val server = listServer()
        try {
            val config = ListConfig.Xtream(server.baseUrl(), "demo", "demo123")
            val repository = PlaylistRepository(app)
            val items = (repository.load(config) as PlaylistRepository.Result.Success).playlist.items
            val live = items.first { it.id == "xtream:live:101" }
            // Live urls are built as base/live/user/password/id.ts, and ids as xtream:live: plus
            // the stream id.
            assertEquals(MediaItem(
                "xtream:live:101", "Canal Notícias HD", server.baseUrl() + "/live/demo/demo123/101.ts",
                server.baseUrl() + "/logo/101.png", "Notícias", "noticias.br", MediaItem.Kind.LIVE,
            ), live)
            assertEquals(server.baseUrl() + "/movie/demo/demo123/201.mp4", items.first { it.id == "xtream:vod:201" }.url)
            val series = items.filter { it.kind == MediaItem.Kind.SERIES }
            assertEquals(listOf("A Casa", "O Porto"), series.map { it.name })
            assertEquals("Drama", series.first().group)
            // Artwork keys are the names lowercased with spaces removed: "A Casa" becomes acasa.
            assertEquals(mapOf("acasa" to server.baseUrl() + "/logo/series-301.png", "oporto" to server.baseUrl() + "/logo/series-302.png"),
                repository.seriesArtwork(config))

            val movie = items.first { it.id == "xtream:vod:205" }
            assertEquals("Sinopse do filme 05.", repository.movieSynopsis(movie, config))
            val details = repository.seriesDetails(config, series.first(), items)
            assertEquals("Uma família e seus segredos.", details.synopsis)
            assertEquals(listOf(1 to 1, 1 to 2, 2 to 1), details.episodes.map { it.season to it.number })
            // This episode ends in .mkv, so the extension comes from the panel data.
            assertEquals(server.baseUrl() + "/series/demo/demo123/3021.mkv", details.episodes.last().item.url)

            // A get.php link asks the same panel for a movie's synopsis, on the item's own host only.
            val link = ListConfig.PlaylistUrl(server.baseUrl() + "/get.php?username=demo&password=demo123&type=m3u_plus", false)
            val linked = item("Filme", server.baseUrl() + "/movie/demo/demo123/207.mp4", MediaItem.Kind.MOVIE)
            assertEquals("Sinopse do filme 07.", repository.movieSynopsis(linked, link))
            // The same path on another host gives null.
            assertNull(repository.movieSynopsis(linked.copy(url = "http://outro/movie/demo/demo123/207.mp4"), link))
        } finally {
            server.stop()
        }
    }

    @Test
    fun seriesEpisodeTags() {
        assertTrue(SeriesCatalog.hasEpisodeTag("Show s1 e02"))
        assertTrue(SeriesCatalog.hasEpisodeTag("Show 2x10"))
        assertFalse(SeriesCatalog.hasEpisodeTag("Show 1080p"))
        // S01E02 and 1x02 name the same episode with different urls, and Show Especial carries no
        // tag.
        val items = listOf(item("Show - S02E01"), item("Show S01E02"), item("Show 1x02", "http://h/dup"), item("Show Especial"), item("Outra S01E01"))
        assertEquals("Show", SeriesCatalog.title(items[0]))
        // The two copies of episode 1x2 collapse into one, and the result is sorted even though
        // S02E01 came first.
        assertEquals(listOf(1 to 2, 2 to 1), SeriesCatalog.episodes(items, "show").map { it.season to it.number })
        // There is one cover per title in first-seen order; an untagged name is its own cover.
        assertEquals(listOf("Show", "Show Especial", "Outra"), SeriesCatalog.covers(items).map { it.name })
    }
}
