/*
 * Drives device activation. On creation it shows any stored device code, then registers through
 * the access controller, shows the code as text and as a QR for a wa.me link prefilled with a
 * request message, and checks access. While the screen is resumed and a code is known, a coroutine
 * re-checks every ten seconds, and manual checks use the same controller. Any AUTHORIZED snapshot
 * stops polling, opens MainActivity and finishes this screen.
 */
package br.com.sysarix.ui

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope

import br.com.sysarix.App
import br.com.sysarix.R
import br.com.sysarix.core.AccessController
import br.com.sysarix.core.ActivationApi
import br.com.sysarix.util.QrCode
import br.com.sysarix.util.TimeFormat

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Tela de ativação do dispositivo.
 *
 * Exibe o código do dispositivo e um QR que abre o WhatsApp do suporte já com
 * esse código preenchido, consultando periodicamente se o acesso foi liberado.
 */
class ActivationActivity : AppCompatActivity() {

    private lateinit var app: App
    private lateinit var codeView: TextView
    private lateinit var statusView: TextView
    private lateinit var remainingView: TextView
    private lateinit var qrView: ImageView
    private lateinit var qrProgress: ProgressBar
    private lateinit var checkButton: Button
    private lateinit var whatsappButton: Button
    private lateinit var manualHint: TextView

    /**
     * Lets startPolling avoid launching a second loop and lets stopPolling cancel the running one;
     * null means no loop.
     */
    private var pollJob: Job? = null
    /**
     * Stays null until a code is known, and startPolling does nothing while it is null.
     */
    private var lastCode: String? = null
    /**
     * Only renderCode sets this, and only for a non-blank code, so the button has no link to open
     * before then.
     */
    private var whatsappUrl: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_activation)
        app = application as App

        codeView = findViewById(R.id.deviceCode)
        statusView = findViewById(R.id.status)
        remainingView = findViewById(R.id.remaining)
        qrView = findViewById(R.id.qrImage)
        qrProgress = findViewById(R.id.qrProgress)
        checkButton = findViewById(R.id.checkButton)
        whatsappButton = findViewById(R.id.whatsappButton)
        manualHint = findViewById(R.id.manualHint)

        checkButton.setOnClickListener { refreshNow() }
        whatsappButton.setOnClickListener { openWhatsApp() }

        // The stored code is shown right away so the screen is not empty while registration runs.
        lastCode = app.secureStore.deviceCode
        lastCode?.let(::renderCode)

        lifecycleScope.launch { bootstrap() }
    }

    override fun onResume() {
        super.onResume()
        startPolling()
    }

    override fun onPause() {
        stopPolling()
        super.onPause()
    }

    /**
     * Runs from onCreate and again from refreshNow when credentials are missing; the registration
     * call suspends, and its result is applied on the main thread afterwards.
     */
    private suspend fun bootstrap() {
        statusView.text = getString(R.string.activation_waiting)
        qrProgress.visibility = View.VISIBLE
        val result = app.accessController.ensureRegistered()
        qrProgress.visibility = View.GONE
        when (result) {
            is ActivationApi.RegisterResult.Success -> {
                lastCode = result.registration.code
                renderCode(result.registration.code)
                // onResume usually runs while the code is still unknown, so startPolling returns
                // early there; polling therefore starts here once a code exists, but only if the
                // screen is still in the foreground.
                if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) startPolling()
                refreshNow()
            }
            is ActivationApi.RegisterResult.Failure -> {
                statusView.text = getString(R.string.activation_retry_connection)
                // refreshNow disables the button before relaunching bootstrap, so a failed
                // registration re-enables it for another attempt.
                checkButton.isEnabled = true
            }
        }
    }

    private fun renderCode(code: String) {
        codeView.text = code
        // A blank code still clears the text field, but produces no link, QR or WhatsApp button.
        if (code.isBlank()) return
        val message = getString(R.string.activation_request_message, code)
        val url = "https://wa.me/5500000000000?text=${Uri.encode(message)}"
        whatsappUrl = url
        qrView.setImageBitmap(QrCode.generate(url, 720))
        whatsappButton.visibility = View.VISIBLE
        manualHint.visibility = View.VISIBLE
    }

    private fun openWhatsApp() {
        val url = whatsappUrl ?: return
        try {
            // If no installed app handles the link, the manual hint is shown in the status line
            // instead.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: ActivityNotFoundException) {
            statusView.text = getString(R.string.activation_manual_hint)
        }
    }

    private fun refreshNow() {
        // A check cannot run without credentials, so registration is retried and the button stays
        // disabled until bootstrap fails or its own check finishes.
        if (!app.accessController.hasCredentials()) {
            checkButton.isEnabled = false
            lifecycleScope.launch { bootstrap() }
            return
        }
        val current = pollJob
        if (current != null && current.isActive) {
            // A second tap is ignored only when a poll loop is running and the button already
            // shows the checking label.
            if (checkButton.text == getString(R.string.activation_checking)) return
        }
        checkButton.isEnabled = false
        checkButton.text = getString(R.string.activation_checking)
        lifecycleScope.launch {
            val snapshot = app.accessController.check()
            applySnapshot(snapshot)
            // Runs after the snapshot is applied, even when it was AUTHORIZED and the activity is
            // already finishing.
            checkButton.isEnabled = true
            checkButton.text = getString(R.string.activation_check)
        }
    }

    private fun applySnapshot(snapshot: AccessController.Snapshot) {
        when (snapshot.kind) {
            AccessController.Kind.AUTHORIZED -> {
                statusView.text = if (snapshot.status == "active") {
                    getString(R.string.activation_active)
                } else {
                    getString(R.string.activation_released_trial)
                }
                snapshot.trialEndsAt?.let { endsAt ->
                    val remaining = endsAt - (System.currentTimeMillis() / 1000)
                    remainingView.visibility = View.VISIBLE
                    remainingView.text = getString(
                        R.string.activation_trial_remaining,
                        TimeFormat.remaining(remaining),
                    )
                }
                // Stopping before navigation keeps the loop from checking again once MainActivity
                // starts.
                stopPolling()
                openLibrary()
            }

            AccessController.Kind.PENDING -> {
                statusView.text = getString(R.string.activation_waiting)
                remainingView.visibility = View.GONE
            }

            AccessController.Kind.DENIED -> {
                // Only an "expired" status with a known end time shows that time; every other
                // denied status uses the generic expired text.
                statusView.text = when (snapshot.status) {
                    "blocked" -> getString(R.string.activation_blocked)
                    "expired" -> snapshot.trialEndsAt
                        ?.let { getString(R.string.activation_trial_expired_at, TimeFormat.dateTime(it)) }
                        ?: getString(R.string.activation_expired)
                    else -> getString(R.string.activation_expired)
                }
                remainingView.visibility = View.GONE
            }

            // OFFLINE and NO_CREDENTIALS leave the remaining-time line as it was.
            AccessController.Kind.OFFLINE -> {
                statusView.text = getString(R.string.activation_retry_connection)
            }

            AccessController.Kind.NO_CREDENTIALS -> {
                statusView.text = getString(R.string.activation_retry_connection)
            }
        }
    }

    private fun openLibrary() {
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }

    private fun startPolling() {
        // No loop starts before a code has been loaded from storage or returned by registration.
        if (lastCode == null) return
        val current = pollJob
        if (current != null && current.isActive) return
        // Consulta o acesso periodicamente até a liberação ou o fim da tela.
        pollJob = lifecycleScope.launch {
            // The first automatic check happens one interval after starting; immediate checks come
            // from bootstrap and the button.
            delay(POLL_INTERVAL_MS)
            while (!isFinishing) {
                val snapshot = app.accessController.check()
                // The loop only applies AUTHORIZED results, so pending, denied or offline states
                // leave the screen unchanged until a manual check.
                if (snapshot.kind == AccessController.Kind.AUTHORIZED) {
                    applySnapshot(snapshot)
                    return@launch
                }
                delay(POLL_INTERVAL_MS)
            }
        }
    }

    private fun stopPolling() {
        // Cancelling interrupts the pending delay, and clearing the field lets the next onResume
        // start a fresh loop.
        pollJob?.cancel()
        pollJob = null
    }

    private companion object {
        const val POLL_INTERVAL_MS = 10_000L
    }
}
