/*
 * Tests the player screen and its helpers against listServer: the live guide's now, next and day
 * schedule, the message shown without an EPG link, and the episode settings menu for speed and
 * aspect, with the aspect kept in the "playback" preferences. It also covers episode progress
 * saved to WatchStore, EpgRepository reading plain and gzip guides, and VideoPlayback building
 * media items. Activities are only created, and the private initializePlayer and saveEpisode are
 * called by reflection.
 */
package br.com.sysarix.ui

import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.view.menu.MenuItemImpl
import androidx.media3.common.Player
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import br.com.sysarix.R
import br.com.sysarix.app
import br.com.sysarix.core.ListConfig
import br.com.sysarix.core.WatchStore
import br.com.sysarix.list.EpgRepository
import br.com.sysarix.listServer
import br.com.sysarix.waitUntil
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlayerTest {
    private val server = listServer()

    @After
    fun stop() = server.stop()

    /**
     * Every intent carries the channel name; the lambda adds the remaining extras.
     */
    private fun player(extras: Intent.() -> Unit): PlayerActivity {
        val intent = Intent(app, PlayerActivity::class.java).putExtra("extra_name", "Canal Notícias HD").apply(extras)
        // Only created: onStart re-checks access, which the licence stand-in refuses, and closes it.
        return Robolectric.buildActivity(PlayerActivity::class.java, intent).create().get()
    }

    private fun ListView.lines() = (0 until adapter.count).map { adapter.getItem(it).toString() }

    @Test
    fun liveChannelGuideShowsNowNextAndTheDaySchedule() {
        // The EPG link points at the gzip guide.
        app.listStore.save(ListConfig.PlaylistUrl(server.baseUrl() + "/list.m3u", false, "", server.baseUrl() + "/guide.xml.gz"))
        val activity = player {
            putExtra("extra_url", server.baseUrl() + "/live/demo/demo123/101.ts").putExtra("is_live", true).putExtra("tvg_id", "noticias.br")
        }
        // The guide PlayerActivity builds for a live channel, started as onStart would.
        val guide = LiveGuidePanel(activity, "Canal Notícias HD", "noticias.br", {}, activity::updateVideoSize)
        // The guide loads in the background, so the text is awaited below.
        guide.start()
        val now = activity.findViewById<TextView>(R.id.epgNow)
        waitUntil { now.text == "Agora: Jornal da Hora" }
        assertTrue(activity.findViewById<TextView>(R.id.epgDescription).text.endsWith("As notícias desta hora."))
        guide.setControlsVisible(true)
        activity.findViewById<View>(R.id.epgOpen).performClick()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.epgPanel).visibility)
        // The video stays in fit mode while the schedule panel is open.
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FIT, activity.findViewById<PlayerView>(R.id.playerView).resizeMode)
        assertTrue(activity.findViewById<TextView>(R.id.epgNext).text.endsWith(": Entrevista"))
        assertTrue(activity.findViewById<ListView>(R.id.epgDay).lines().any { it.endsWith("  Jornal da Hora") })
        // closeSchedule returns true when it closed an open panel.
        assertTrue(guide.closeSchedule())
        assertEquals(View.GONE, activity.findViewById<View>(R.id.epgPanel).visibility)
        guide.stop()
    }

    @Test
    fun guideWithoutAnEpgLinkSaysSo() {
        app.listStore.save(ListConfig.PlaylistUrl(server.baseUrl() + "/list.m3u", false))
        val activity = player { putExtra("extra_url", server.baseUrl() + "/live/demo/demo123/101.ts").putExtra("is_live", true) }
        // With no tvg id and no EPG link on the list, the description shows the missing-guide
        // message.
        LiveGuidePanel(activity, "Canal Notícias HD", null, {}, {}).start()
        assertEquals(activity.getString(R.string.epg_missing), activity.findViewById<TextView>(R.id.epgDescription).text)
    }

    @Test
    fun episodeSettingsMenuChangesSpeedAndKeepsTheAspect() {
        val activity = player {
            putExtra("extra_url", server.baseUrl() + "/series/demo/demo123/3011.mp4").putExtra("series_key", "xtream:series:301")
        }
        // Behind the access check: the player its first passing check would build.
        PlayerActivity::class.java.getDeclaredMethod("initializePlayer").apply { isAccessible = true }.invoke(activity)
        val playerView = activity.findViewById<PlayerView>(R.id.playerView)
        val player = playerView.player!!
        // The player has started fetching the episode.
        waitUntil { server.hits("/series/demo/demo123/3011.mp4") > 0 }

        // Clicks the settings button and searches the latest popup depth-first for its ListView;
        // it is called again before each choice because every click opens a new popup.
        fun menu(): List<MenuItemImpl> {
            playerView.findViewById<View>(androidx.media3.ui.R.id.exo_settings).performClick()
            fun find(view: View): ListView? = view as? ListView
                ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }
            val list = find(shadowOf(app).latestPopupWindow.contentView)!!
            return (0 until list.adapter.count).map { list.adapter.getItem(it) as MenuItemImpl }
        }
        val items = menu()
        assertEquals(listOf("Velocidade", "Áudio", "Aspecto"), items.map { it.title.toString() })
        // Item 4 of the speed submenu sets 1.5x.
        items[0].subMenu!!.getItem(4).let { (it as MenuItemImpl).invoke() }
        assertEquals(1.5f, player.playbackParameters.speed)
        (menu()[2].subMenu!!.getItem(2) as MenuItemImpl).invoke()
        // Item 2 of the aspect submenu stretches the video to fill, and the choice is saved as
        // STRETCH.
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FILL, playerView.resizeMode)
        assertEquals("STRETCH", activity.getSharedPreferences("playback", Context.MODE_PRIVATE).getString("aspect", null))
        // The next opening starts with the kept aspect; an unknown saved name falls back.
        assertEquals(VideoAspect.STRETCH, player { putExtra("extra_url", "http://h/a.mp4") }.aspect)
        // An unknown saved name such as ZOOM_X falls back to FILL_SCREEN.
        activity.getSharedPreferences("playback", Context.MODE_PRIVATE).edit().putString("aspect", "ZOOM_X").commit()
        assertEquals(VideoAspect.FILL_SCREEN, player { putExtra("extra_url", "http://h/a.mp4") }.aspect)
        assertTrue(player.playbackState != Player.STATE_IDLE)
        // Leaving the screen saves the episode's position for the series' resume.
        player.seekTo(65_000)
        // The progress is stored under the series key with the episode key, position 65,000 ms and
        // false.
        PlayerActivity::class.java.getDeclaredMethod("saveEpisode").apply { isAccessible = true }.invoke(activity)
        val store = WatchStore(app)
        assertEquals(WatchStore.Progress(store.episodeKey(server.baseUrl() + "/series/demo/demo123/3011.mp4"), 65_000, false),
            store.progress("xtream:series:301"))
    }

    @Test
    fun epgRepositoryReadsPlainAndGzipGuides() = runBlocking {
        val repository = EpgRepository()
        val plain = repository.load(server.baseUrl() + "/guide.xml")
        val zipped = repository.load(server.baseUrl() + "/guide.xml.gz")
        // Both files give the same titles.
        assertEquals(plain.forChannel("noticias.br", "x").map { it.title }, zipped.forChannel("noticias.br", "x").map { it.title })
        // With a null tvg id, the channel is matched by name.
        assertEquals(listOf("Bom Dia", "Jornal da Hora", "Entrevista", "Debate"), zipped.forChannel(null, "Canal Notícias").map { it.title })
        repository.load(server.baseUrl() + "/guide.xml.gz")
        // The second load of the same url makes no request, so the guide is kept after the first
        // fetch.
        assertEquals(1, server.hits("/guide.xml.gz"))
    }

    @Test
    fun videoPlaybackPreparesAMediaUrlFromThisMachine() {
        // The .m3u8 check ignores case and the query; a .ts item gets no MIME type.
        assertEquals("application/x-mpegURL", VideoPlayback.item("http://h/live/a.M3U8?t=1").localConfiguration!!.mimeType)
        assertEquals(null, VideoPlayback.item("http://h/live/1.ts").localConfiguration!!.mimeType)
        val player = VideoPlayback.create(app)
        player.setMediaItem(VideoPlayback.item(server.baseUrl() + "/hls/stream.m3u8"))
        player.prepare()
        // A segment request shows that the player read the HLS playlist and followed it.
        waitUntil { server.hits("/hls/segment0.ts") > 0 }
        player.release()
    }
}
