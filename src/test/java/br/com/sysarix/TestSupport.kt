package br.com.sysarix

import android.os.Looper
import java.net.URI
import java.nio.file.Path
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.ListServer

val app: App get() = RuntimeEnvironment.getApplication() as App

/** Runs the main looper, letting background work finish, until [condition] holds. */
fun waitUntil(timeoutMs: Long = 15_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        check(System.currentTimeMillis() < end) { "condition not met in ${timeoutMs}ms" }
        Thread.sleep(20)
    }
}

/** The list / Xtream stand-in on a free port, with its catalog. */
fun listServer() = ListServer(0, Path.of("stubs/servers/catalog.tsv"))

/** The port the build pointed BuildConfig.API_BASE_URL at (-Dactivation.baseUrl). */
val activationPort: Int get() = URI(BuildConfig.API_BASE_URL).port
