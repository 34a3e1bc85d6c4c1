package br.com.sysarix.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle

import br.com.sysarix.App
import br.com.sysarix.R
import br.com.sysarix.core.AccessController
import br.com.sysarix.list.MediaItem
import br.com.sysarix.util.TimeFormat

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Ponto de entrada: decide a rota.
 * - sem credenciais  -> tela de ativação
 * - com credenciais  -> confere o acesso; autorizado vai para o "Início"
 */
class MainActivity : AppCompatActivity() {

    /**
     * Set once in onCreate; every later method relies on it being initialised.
     */
    private lateinit var app: App
    /**
     * Guards the one-time setup in showHome, since route runs again on every resume and after the
     * trial timer.
     */
    private var homeReady = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        app = application as App

        // Tela de espera enquanto a rota é decidida.
        setContentView(FrameLayout(this).apply {
            setBackgroundColor(getColor(R.color.navy_deep))
            // LayoutParams sizes are raw pixels, not dp.
            addView(ProgressBar(this@MainActivity).apply { visibility = View.VISIBLE },
                FrameLayout.LayoutParams(64, 64).apply { gravity = android.view.Gravity.CENTER })
        })

        lifecycleScope.launch {
            // The block is cancelled on pause and restarted on resume, so access is rechecked each
            // time the screen returns and any pending delay is dropped.
            repeatOnLifecycle(Lifecycle.State.RESUMED) {
                // Checa e, se autorizado, agenda novo check assim que o período de teste vence,
                // para o app revalidar sozinho.
                val trialEndsAt = route() ?: return@repeatOnLifecycle
                // trialEndsAt is in seconds. For example, 1_000 s with now at 999_400 ms gives 600
                // ms. A past end is clamped to 1 ms, so the recheck runs at once.
                val delayMs = (trialEndsAt * 1000 - System.currentTimeMillis()).coerceAtLeast(1L)
                delay(delayMs)
                // The result is ignored, so there is at most one scheduled recheck per resume.
                route()
            }
        }
    }

    /**
     * Decide a rota. Retorna o fim do período de teste se autorizado (pra agendar revalidação
     * quando expirar); nulo em qualquer outro caso.
     */
    private suspend fun route(): Long? {
        val controller = app.accessController
        if (!controller.hasCredentials()) {
            open(ActivationActivity::class.java); return null
        }
        val access = controller.check()
        return when (access.kind) {
            AccessController.Kind.AUTHORIZED -> { showHome(access.trialEndsAt); access.trialEndsAt }
            AccessController.Kind.PENDING,
            AccessController.Kind.DENIED,
            AccessController.Kind.OFFLINE,
            AccessController.Kind.NO_CREDENTIALS -> { open(ActivationActivity::class.java); null }
        }
    }

    private fun showHome(trialEndsAt: Long?) {
        if (!homeReady) {
            setContentView(R.layout.activity_home)
            RemoteControls.bind(this)
            findViewById<Button>(R.id.homeLive).setOnClickListener { openCategory(MediaItem.Kind.LIVE) }
            findViewById<Button>(R.id.homeMovies).setOnClickListener { openCategory(MediaItem.Kind.MOVIE) }
            findViewById<Button>(R.id.homeSeries).setOnClickListener { openCategory(MediaItem.Kind.SERIES) }
            findViewById<Button>(R.id.homeLists).setOnClickListener {
                startActivity(Intent(this, ListSetupActivity::class.java))
            }
            // Sem lista ainda, foca no botão de listas.
            findViewById<Button>(if (app.listStore.config == null) R.id.homeLists else R.id.homeLive)
                .requestFocus()
            homeReady = true
        }
        // Refreshed on every call, unlike the setup above, so a list added elsewhere shows up
        // after resuming.
        findViewById<TextView>(R.id.homeStatus).text =
            app.listStore.config?.displayName ?: getString(R.string.home_add_first)

        val trialView = findViewById<TextView>(R.id.homeTrial)
        if (trialEndsAt != null) {
            trialView.visibility = View.VISIBLE
            trialView.text = getString(R.string.home_trial_until, TimeFormat.dateTime(trialEndsAt))
        } else {
            trialView.visibility = View.GONE
        }
    }

    private fun openCategory(kind: MediaItem.Kind) {
        if (app.listStore.config == null) {
            // Sem lista configurada ainda → leva ao cadastro.
            startActivity(Intent(this, ListSetupActivity::class.java))
            return
        }
        startActivity(Intent(this, LibraryActivity::class.java)
            .putExtra(LibraryActivity.EXTRA_KIND, kind.name))
    }

    private fun open(target: Class<*>) {
        startActivity(Intent(this, target))
        // Finishing keeps Back from returning to this routing screen.
        finish()
    }
}
