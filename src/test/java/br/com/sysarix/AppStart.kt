package br.com.sysarix

import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.TextView
import br.com.sysarix.ui.ActivationActivity
import br.com.sysarix.ui.MainActivity
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.ActivationServer

/**
 * The app's start as it runs here (README): the activation stand-in on the address the build gave
 * BuildConfig.API_BASE_URL, then the launcher, MainActivity, with App and all it creates. It runs
 * until the activation screen has registered and checked once, prints what the screen shows and
 * writes target/start-activation.png. Not part of the test command (its name isn't a test's).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
class AppStart {
    @Test
    fun start() {
        val server = ActivationServer(activationPort)
        try {
            val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            waitUntil { shadowOf(main).peekNextStartedActivity() != null }
            val activity = Robolectric.buildActivity(ActivationActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
            val code = activity.findViewById<TextView>(R.id.deviceCode)
            val status = activity.findViewById<TextView>(R.id.status)
            val check = activity.findViewById<TextView>(R.id.checkButton)
            waitUntil { code.text.toString() == app.secureStore.deviceCode && check.isEnabled }
            println("Ativação: código ${code.text} | ${status.text} (${server.devices()} aparelho registrado em ${BuildConfig.API_BASE_URL})")
            val screen = activity.window.decorView
            val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
            screen.draw(Canvas(bitmap))
            val file = File("target/start-activation.png")
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Tela salva em ${file.absolutePath}")
        } finally {
            server.stop()
        }
    }
}
