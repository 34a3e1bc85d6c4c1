/*
 * Drives LibraryActivity against listServer with a saved Xtream list named "Painel". Each test
 * opens the activity for a category kind, waits until the menu has rows, then inspects
 * RecyclerView rows after forcing a layout. The tests cover live groups and favourites, the
 * 24-card movie pages and one cover per series. They also show how refused access sends the screen
 * to ActivationActivity, with nextStartedActivity read in the order screens were started.
 */
package br.com.sysarix.ui

import android.content.Intent
import android.os.Looper
import java.time.Duration
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import br.com.sysarix.R
import br.com.sysarix.app
import br.com.sysarix.core.ListConfig
import br.com.sysarix.core.WatchStore
import br.com.sysarix.listServer
import br.com.sysarix.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.ListServer

@RunWith(RobolectricTestRunner::class)
class LibraryTest {
    private lateinit var server: ListServer

    @Before
    fun list() {
        server = listServer()
        // The list is saved before any activity is built, so each opened screen loads it; the
        // fourth argument is the name shown in sourceLabel.
        app.listStore.save(ListConfig.Xtream(server.baseUrl(), "demo", "demo123", "Painel"))
    }

    @After
    fun stop() = server.stop()

    /**
     * Loading is asynchronous, so the helper waits until the menu adapter has rows before
     * returning.
     */
    private fun open(kind: String, favorites: Boolean = false): LibraryActivity {
        val intent = Intent(app, LibraryActivity::class.java).putExtra("category_kind", kind).putExtra("favorites_only", favorites)
        val activity = Robolectric.buildActivity(LibraryActivity::class.java, intent).setup().get()
        waitUntil { activity.findViewById<RecyclerView>(R.id.menuList).adapter!!.itemCount > 0 }
        return activity
    }

    /**
     * Robolectric does not lay out views by itself, so the helper scrolls, then measures and lays
     * out at 1920x1080, which binds a holder for the position; !! fails if it still isn't bound.
     */
    private fun RecyclerView.holder(position: Int): RecyclerView.ViewHolder {
        scrollToPosition(position)
        measure(1920, 1080)
        layout(0, 0, 1920, 1080)
        return findViewHolderForAdapterPosition(position)!!
    }

    private fun RecyclerView.labels(id: Int) = (0 until adapter!!.itemCount).map { holder(it).itemView.findViewById<TextView>(id).text.toString() }

    @Test
    fun liveChannelsGroupsFavouritesAndPreviewBehindTheAccessCheck() {
        val activity = open("LIVE")
        val menu = activity.findViewById<RecyclerView>(R.id.menuList)
        val channels = activity.findViewById<RecyclerView>(R.id.liveChannelList)
        // The menu holds back, favourites, then each group with its count; index 3 is Notícias.
        assertEquals(listOf("Voltar", "Favoritos", "Esportes  (1)", "Notícias  (2)"), menu.labels(R.id.menuLabel))
        assertEquals("Painel", activity.findViewById<TextView>(R.id.sourceLabel).text)
        // Three channels show before any group is picked, 1 + 2 from the groups.
        assertEquals(3, channels.adapter!!.itemCount)
        menu.holder(3).itemView.performClick()
        assertEquals(listOf("Canal Notícias HD", "Jornal 24h"), channels.labels(R.id.cardTitle))

        // A long click on the second channel, Jornal 24h (stream 102), stores it as a live
        // favourite.
        channels.holder(1).itemView.performLongClick()
        assertTrue(WatchStore(app).isFavorite(server.baseUrl() + "/live/demo/demo123/102.ts", live = true))
        val favourites = open("LIVE", favorites = true)
        assertEquals(listOf("Jornal 24h"), favourites.findViewById<RecyclerView>(R.id.liveChannelList).labels(R.id.cardTitle))

        // The preview checks access first; the licence stand-in never authorizes, so it goes to activation.
        channels.holder(0).itemView.performClick()
        assertTrue(channels.holder(0).itemView.isActivated)
        waitUntil { activity.isFinishing }
        assertEquals(ActivationActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        // A second click on the channel in preview opens the full-screen player.
        channels.holder(0).itemView.performClick()
        // nextStartedActivity pops one start at a time; activation was taken above, so this is the
        // player.
        val player = shadowOf(activity).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, player.component?.className)
        assertEquals(listOf(server.baseUrl() + "/live/demo/demo123/101.ts", true, "noticias.br"),
            listOf(player.getStringExtra("extra_url"), player.getBooleanExtra("is_live", false), player.getStringExtra("tvg_id")))
    }

    @Test
    fun moviesComeInPagesOf24() {
        val activity = open("MOVIE")
        val grid = activity.findViewById<RecyclerView>(R.id.cardList)
        // 30 movies at 24 per page give 24 cards plus the pager row.
        assertEquals(24 + 1, grid.adapter!!.itemCount)
        val pager = grid.holder(24).itemView
        assertEquals("Página 1 de 2", pager.findViewById<TextView>(R.id.catalogPage).text)
        assertEquals("30 filmes", pager.findViewById<TextView>(R.id.catalogTotal).text)
        pager.findViewById<TextView>(R.id.catalogNext).performClick()
        // Page 2 holds the remaining 30 - 24 = 6 cards plus the pager.
        assertEquals(6 + 1, grid.adapter!!.itemCount)
        grid.holder(0).itemView.performClick()
        val detail = shadowOf(activity).nextStartedActivity
        assertEquals(MovieDetailActivity::class.java.name, detail.component?.className)
        // The first card on page 2 is the 25th movie.
        assertEquals("xtream:vod:225", detail.getStringExtra("movie"))
        // Access is re-checked every minute while the screen is open; refused, it closes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        waitUntil { activity.isFinishing }
        assertEquals(ActivationActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }

    @Test
    fun seriesShowOneCoverEachWithTheProviderArtwork() {
        val activity = open("SERIES")
        val grid = activity.findViewById<RecyclerView>(R.id.cardList)
        // Each series shows one card, though each has several episodes.
        assertEquals(listOf("A Casa", "O Porto"), (0 until 2).map { grid.holder(it).itemView.findViewById<TextView>(R.id.cardTitle).text.toString() })
        grid.holder(1).itemView.performClick()
        val detail = shadowOf(activity).nextStartedActivity
        assertEquals(SeriesDetailActivity::class.java.name, detail.component?.className)
        assertEquals("xtream:series:302", detail.getStringExtra("series"))
        // The cover extra is the provider artwork, not a logo taken from an episode.
        assertEquals(server.baseUrl() + "/logo/series-302.png", detail.getStringExtra("cover"))
    }
}
