/*
 * Robolectric tests that drive MainActivity and ActivationActivity and check what they display and
 * which activity they start. The home test reaches the private showHome by reflection, so no
 * access check runs, and it saves a list through app.listStore to see the screen change. The two
 * activation tests need a server on activationPort. One test uses the always-pending
 * ActivationServer. The other uses a MockWebServer with scripted answers, shut down midway so that
 * the next check fails. waitUntil polls for states that appear only after network calls finish.
 */
package br.com.sysarix.ui

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import br.com.sysarix.R
import br.com.sysarix.activationPort
import br.com.sysarix.app
import br.com.sysarix.core.ListConfig
import br.com.sysarix.util.TimeFormat
import br.com.sysarix.waitUntil
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.ActivationServer

@RunWith(RobolectricTestRunner::class)
class StartAndActivationTest {
    @Test
    fun withoutCredentialsTheStartOpensActivation() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // peek leaves the intent queued, so the next line can still take it; the polling means the
        // test does not assume the redirect happens inside setup().
        waitUntil { shadowOf(main).peekNextStartedActivity() != null }
        assertEquals(ActivationActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)
        assert(main.isFinishing)
    }

    @Test
    fun homeShowsTheListAndTheTrialLineBehindTheAccessCheck() {
        // Only created: its route re-checks access on resume, which the licence stand-in refuses.
        val main = Robolectric.buildActivity(MainActivity::class.java).create().get()
        // java.lang.Long matches the nullable Long parameter; a value shows the trial line through
        // TimeFormat.dateTime, while null hides it, as the second call shows.
        val showHome = MainActivity::class.java.getDeclaredMethod("showHome", java.lang.Long::class.java).apply { isAccessible = true }
        showHome.invoke(main, 1_800_000_000L)
        assertEquals(main.getString(R.string.home_add_first), main.findViewById<TextView>(R.id.homeStatus).text)
        assertEquals("Teste até " + TimeFormat.dateTime(1_800_000_000L), main.findViewById<TextView>(R.id.homeTrial).text)
        main.findViewById<View>(R.id.homeMovies).performClick()
        assertEquals(ListSetupActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)

        app.listStore.save(ListConfig.PlaylistUrl("http://h/l.m3u", false, "Minha lista"))
        showHome.invoke(main, null)
        assertEquals("Minha lista", main.findViewById<TextView>(R.id.homeStatus).text)
        assertEquals(View.GONE, main.findViewById<View>(R.id.homeTrial).visibility)
        main.findViewById<View>(R.id.homeSeries).performClick()
        assertEquals("SERIES", shadowOf(main).nextStartedActivity.getStringExtra("category_kind"))
        // remaining takes seconds: -5 gives 0min, 11,100 = 10,800 + 300 is 3h 05min, and 90,000 =
        // 86,400 + 3,600 is 1d 1h.
        assertEquals(listOf("0min", "3h 05min", "1d 1h"), listOf(-5L, 11_100L, 90_000L).map(TimeFormat::remaining))
    }

    @Test
    fun activationRegistersAndShowsTheCodeWhileTheServerKeepsItPending() {
        val server = ActivationServer(activationPort)
        try {
            val activity = Robolectric.buildActivity(ActivationActivity::class.java).setup().get()
            val code = activity.findViewById<TextView>(R.id.deviceCode)
            val status = activity.findViewById<TextView>(R.id.status)
            val check = activity.findViewById<TextView>(R.id.checkButton)
            // The code shows before the first check starts; the button is enabled again once it answered.
            waitUntil { code.text.toString() == app.secureStore.deviceCode && check.isEnabled }
            assertEquals(app.secureStore.deviceCode, code.text.toString())
            assertEquals(8, code.text.length)
            assertEquals(activity.getString(R.string.activation_waiting), status.text)
            assertNotNull(activity.findViewById<ImageView>(R.id.qrImage).drawable)
            assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.whatsappButton).visibility)
            // A count of one means the start and the first check created no second device.
            assertEquals(1, server.devices())
        } finally {
            server.stop()
        }
    }

    @Test
    fun activationShowsBlockedAndThenOffline() {
        val server = MockWebServer()
        // MockWebServer answers in queue order whatever the path: the first body serves the
        // registration, the second the first status check.
        server.enqueue(MockResponse().setBody("""{"deviceId":"d1","token":"t1","activation":{"code":"ABCD2345"}}"""))
        server.enqueue(MockResponse().setBody("""{"activation":{"status":"blocked","authorized":false}}"""))
        server.start(activationPort)
        val activity = Robolectric.buildActivity(ActivationActivity::class.java).setup().get()
        val status = activity.findViewById<TextView>(R.id.status)
        val check = activity.findViewById<TextView>(R.id.checkButton)
        waitUntil { status.text == activity.getString(R.string.activation_blocked) }
        assertEquals("ABCD2345", activity.findViewById<TextView>(R.id.deviceCode).text.toString())
        // With the server gone, waiting for the button ensures the blocked check has finished; the
        // manual check then cannot connect, so the status turns to the retry-connection message.
        server.shutdown()
        waitUntil { check.isEnabled }
        check.performClick()
        waitUntil { status.text == activity.getString(R.string.activation_retry_connection) }
    }
}
