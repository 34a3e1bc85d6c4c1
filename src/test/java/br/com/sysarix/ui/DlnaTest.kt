/*
 * Exercises DLNA playback to a TV. DlnaPlayback sends UPnP AVTransport and RenderingControl
 * commands to a Device and throws CommandFailure with the UPnP error code, or HTTP status, when a
 * command fails. RemotePlayback builds an app-level session on it whose state drives the screens,
 * and DlnaRelay serves a video from this machine for the TV to fetch. The TV is either a
 * DlnaRenderer stub or a MockWebServer queued with SOAP faults, and listServer hosts the media.
 * Tests that play through RemotePlayback first mark its access check as already running.
 */
package br.com.sysarix.ui

import android.content.Intent
import android.view.View
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import br.com.sysarix.R
import br.com.sysarix.app
import br.com.sysarix.listServer
import br.com.sysarix.waitUntil
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubs.DlnaRenderer

@RunWith(RobolectricTestRunner::class)
class DlnaTest {
    /**
     * JUnit builds a new instance for each test, so each test gets its own media server, stopped
     * in stop().
     */
    private val media = listServer()
    private val movie = media.baseUrl() + "/movie/demo/demo123/201.mp4"

    @After
    fun stop() = media.stop()

    /**
     * Both services point at control paths under the given base, which the stub or MockWebServer
     * answers.
     */
    private fun device(base: String) = DlnaPlayback.Device(
        "TV",
        DlnaPlayback.Service("urn:schemas-upnp-org:service:AVTransport:1", "$base/AVTransport/control".toHttpUrl()),
        DlnaPlayback.Service("urn:schemas-upnp-org:service:RenderingControl:1", "$base/RenderingControl/control".toHttpUrl()),
    )

    /**
     * Playback on a TV re-checks access as it starts, and the licence stand-in never authorizes, so
     * these tries begin behind that check: its watch counts as already running.
     */
    private fun behindTheAccessCheck(remote: RemotePlayback) = remote.also {
        // The field is reached by reflection, so renaming accessJob breaks these tests only when
        // they run.
        RemotePlayback::class.java.getDeclaredField("accessJob").apply { isAccessible = true }.set(it, Job())
    }

    /**
     * single() fails if no view, or more than one, shows the text.
     */
    private fun View.findViewWithText(text: String): View =
        ArrayList<View>().also { findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }.single()

    /**
     * Builds an HTTP 500 whose SOAP body carries a UPnP errorCode; DlnaPlayback surfaces that
     * number as CommandFailure.code.
     */
    private fun fault(code: Int) = MockResponse().setResponseCode(500)
        .setBody("<s:Envelope xmlns:s=\"x\"><s:Body><s:Fault><detail><UPnPError><errorCode>$code</errorCode></UPnPError></detail></s:Fault></s:Body></s:Envelope>")

    @Test
    fun videoIsSentPausedTurnedUpAndStopped() = runBlocking {
        val tv = DlnaRenderer(0, null)
        try {
            val device = device(tv.baseUrl())
            // The position is in milliseconds: 3,725,000 ms is 3,725 s, which is 1 h 2 min 5 s, so
            // the TV is asked to seek to 01:02:05.
            DlnaPlayback.load(device, RemoteMedia(movie, "Filme 01", false, position = 3_725_000))
            assertEquals(movie to "PLAYING", tv.uri() to tv.state())
            // The DIDL metadata declares the .mp4 as http-get video/mp4.
            assertTrue(tv.metadata().contains("http-get:*:video/mp4:*"))
            assertEquals("01:02:05", tv.position())
            assertTrue(tv.bytesFetched() > 0)
            // false means pause.
            DlnaPlayback.playback(device, false)
            assertEquals("PAUSED_PLAYBACK", tv.state())
            assertEquals(20, DlnaPlayback.currentVolume(device))
            DlnaPlayback.volume(device, 35)
            assertEquals(35, tv.volume())
            DlnaPlayback.stop(device)
            assertEquals("STOPPED", tv.state())
            // The stub refuses volume 140 with fault 402, which lands in CommandFailure.code;
            // assertThrows takes a plain lambda, so the suspend call needs its own runBlocking.
            assertEquals(402, assertThrows(DlnaPlayback.CommandFailure::class.java) { runBlocking { DlnaPlayback.volume(device, 140) } }.code)
        } finally {
            tv.stop()
        }
    }

    @Test
    fun refusedLinkPlaysThroughTheRelayAndTheTvIsControlled() {
        // Here the stub is given the media host, and the URI asserted below shows the TV was sent
        // a loopback relay address instead of the movie link.
        val tv = DlnaRenderer(0, media.baseUrl())
        // This is the app-wide session the screens observe, so the finally block must disconnect
        // it or later tests would start connected.
        val remote = app.remotePlayback
        // Any screen shows the TV status bar; this one has no list to load.
        val screen = Robolectric.buildActivity(MovieDetailActivity::class.java).setup().get()
        try {
            remote.connect(device(tv.baseUrl()))
            behindTheAccessCheck(remote)
            // The state shows volume 20 once connect has read the TV.
            waitUntil { remote.state.value?.volume == 20 }
            assertTrue(remote.playIfConnected(RemoteMedia(movie, "Filme 01", false)))
            waitUntil { remote.state.value?.busy == false }
            assertNull(remote.state.value?.error)
            assertTrue(tv.uri()!!.matches(Regex("http://127\\.0\\.0\\.1:\\d+/media\\.mp4")))
            assertEquals("PLAYING", tv.state())
            // 32,044 bytes is the whole fixture file, the same total the relay reports in
            // Content-Range.
            assertEquals(32_044, tv.bytesFetched())
            assertTrue(remote.hasMedia(movie))
            val bar = screen.window.decorView.findViewWithText("Na TV · Filme 01")
            assertEquals(View.VISIBLE, bar.visibility)
            remote.togglePause()
            waitUntil { tv.state() == "PAUSED_PLAYBACK" && remote.state.value?.playing == false }
            // The change is relative: 20 + 5 = 25.
            remote.changeVolume(5)
            waitUntil { tv.volume() == 25 && remote.state.value?.volume == 25 }
            // Disconnect stops the TV, clears the state to null and hides the bar.
            remote.disconnect()
            waitUntil { tv.state() == "STOPPED" }
            assertNull(remote.state.value)
            assertEquals(View.GONE, bar.visibility)
        } finally {
            remote.disconnect()
            tv.stop()
        }
    }

    @Test
    fun playerOpenedForTheVideoTheTvPlaysLeavesItThere() {
        val tv = DlnaRenderer(0, null)
        val remote = app.remotePlayback
        try {
            remote.connect(device(tv.baseUrl()))
            behindTheAccessCheck(remote).playIfConnected(RemoteMedia(movie, "Filme 01", false))
            waitUntil { remote.state.value?.busy == false && remote.hasMedia(movie) }
            val intent = Intent(app, PlayerActivity::class.java).putExtra("extra_url", movie)
            val screen = Robolectric.buildActivity(PlayerActivity::class.java, intent).create().get()
            // The receiver's state hands the video over as the screen starts, before the first
            // passing access check builds the player.
            screen.switchToRemote()
            // initializePlayer is private and is called by reflection; since the TV already holds
            // the video, the player is built but stays detached from the view and idle.
            PlayerActivity::class.java.getDeclaredMethod("initializePlayer").apply { isAccessible = true }.invoke(screen)
            val local = PlayerActivity::class.java.getDeclaredField("player").apply { isAccessible = true }.get(screen) as ExoPlayer
            assertNull(screen.findViewById<PlayerView>(R.id.playerView).player)
            assertEquals(Player.STATE_IDLE, local.playbackState)
            assertEquals("PLAYING", tv.state())
            // The TV gives it back: the same player takes the view and loads the video again.
            screen.returnFromCast()
            // The same ExoPlayer instance is reattached rather than a new one.
            assertEquals(local, screen.findViewById<PlayerView>(R.id.playerView).player)
            assertTrue(local.playbackState != Player.STATE_IDLE)
        } finally {
            remote.disconnect()
            tv.stop()
        }
    }

    @Test
    fun aVideoTheTvCannotOpenEndsInAnError() {
        val tv = DlnaRenderer(0, media.baseUrl())
        // A fresh RemotePlayback keeps this failure out of the app-wide session.
        val remote = RemotePlayback(app)
        try {
            remote.connect(device(tv.baseUrl()))
            behindTheAccessCheck(remote).playIfConnected(RemoteMedia(media.baseUrl() + "/movie/demo/demo123/missing.mp4", "Sumiu", false))
            waitUntil { remote.state.value?.error != null }
            assertEquals("A TV não conseguiu abrir este vídeo.", remote.state.value?.error)
            // After the failure no media is held and busy is cleared.
            assertFalse(remote.hasMedia)
            assertFalse(remote.state.value!!.busy)
        } finally {
            remote.disconnect()
            tv.stop()
        }
    }

    @Test
    fun mimeFallbacksKeepTheMostInformativeError() = runBlocking {
        val tv = MockWebServer()
        // There is one reply for each MIME type tried: fault 714, a bare 500 with no fault body,
        // then fault 716.
        listOf(fault(714), MockResponse().setResponseCode(500), fault(716)).forEach(tv::enqueue)
        // The trailing slash is trimmed so that device() does not build double slashes.
        val device = device(tv.url("").toString().trimEnd('/'))
        val failure = assertThrows(DlnaPlayback.CommandFailure::class.java) {
            runBlocking { DlnaPlayback.load(device, RemoteMedia(media.baseUrl() + "/live/1.ts", "Canal", true)) }
        }
        // The bare 500 carries no code, and the failure reports 716.
        assertEquals(716, failure.code)
        val offered = (1..3).map { tv.takeRequest().body.readUtf8() }
        // The .ts stream is offered first as video/mp2t and then as video/mpeg; the third try
        // sends no DIDL-Lite metadata.
        assertTrue(offered[0].contains("video/mp2t") && offered[1].contains("video/mpeg"))
        assertFalse(offered[2].contains("DIDL-Lite"))
        tv.shutdown()
        // With no server, no HTTP reply comes back, so status is 0.
        assertEquals(0, assertThrows(DlnaPlayback.CommandFailure::class.java) { runBlocking { DlnaPlayback.stop(device) } }.status)
    }

    @Test
    fun playIsRetriedOnlyFor701And705() = runBlocking {
        val tv = MockWebServer()
        // For the first load, the URI is set, Play fails with 701 and again with 705, then the
        // third Play succeeds: four requests in all.
        listOf(MockResponse(), fault(701), fault(705), MockResponse()).forEach(tv::enqueue)
        // The next load: Play fails with 702 without a retry, for each MIME type offered.
        listOf(MockResponse(), fault(702), MockResponse(), fault(702)).forEach(tv::enqueue)
        val device = device(tv.url("").toString().trimEnd('/'))
        DlnaPlayback.load(device, RemoteMedia(movie, "Filme", false))
        assertEquals(4, tv.requestCount)
        val failure = assertThrows(DlnaPlayback.CommandFailure::class.java) { runBlocking { DlnaPlayback.load(device, RemoteMedia(movie, "Filme", false)) } }
        assertEquals("Play" to 702, failure.action to failure.code)
        // 8 = 4 + 4: the second load made two MIME tries, each one set plus one Play without a
        // retry.
        assertEquals(8, tv.requestCount)
        tv.shutdown()
    }

    @Test
    fun relayPassesRangesThrough() {
        // open may return null; the !! makes the test fail at this point if it does.
        val relay = DlnaRelay.open("127.0.0.1", RemoteMedia(movie, "Filme", false))!!
        try {
            val http = OkHttpClient()
            // The range 10-19 is inclusive, so 10 bytes come back as 206 with the full length
            // 32044 in Content-Range.
            http.newCall(Request.Builder().url(relay.url).header("Range", "bytes=10-19").build()).execute().use {
                assertEquals(206, it.code)
                assertEquals("bytes 10-19/32044", it.header("Content-Range"))
                assertEquals(10, it.body!!.bytes().size)
            }
            // HEAD reports the full length and advertises byte ranges.
            http.newCall(Request.Builder().url(relay.url).head().build()).execute().use {
                assertEquals("32044" to "bytes", it.header("Content-Length") to it.header("Accept-Ranges"))
            }
        } finally {
            relay.close()
        }
    }

    @Test
    fun castIsAbsentWithoutPlayServices() {
        val remote = RemotePlayback(app)
        // Robolectric has no Play services, so Cast is never set up, and with no device connected
        // playIfConnected declines.
        assertNull(remote.initializeCast(app))
        assertNull(remote.cast)
        assertFalse(remote.playIfConnected(RemoteMedia(movie, "Filme", false)))
    }
}
