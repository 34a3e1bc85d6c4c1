/*
 * Builds the remote-playback interface for an activity on top of the app's RemotePlayback. bind
 * overlays a bottom status button, choose lists the available targets, discover searches for DLNA
 * TVs, and showControls opens a controls dialog. The bar and the controls dialog both stay current
 * by collecting remote.state in the activity's lifecycleScope, and a null state hides or closes
 * them. Dismissing or cancelling a dialog cancels the coroutine it started.
 */
package br.com.sysarix.ui

import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.mediarouter.app.MediaRouteButton
import br.com.sysarix.App
import br.com.sysarix.R
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

/**
 * Remote playback controls: a status bar over the app, a picker for the
 * playback target and a dialog with the TV's controls.
 */
object RemoteControls {
    /** Attach the status bar for this Activity's lifecycle. */
    fun bind(activity: AppCompatActivity) {
        // The cast assumes the Application subclass is App and throws ClassCastException
        // otherwise.
        val remote = (activity.application as App).remotePlayback
        val bar = Button(activity).apply {
            isAllCaps = false
            setBackgroundResource(R.drawable.bg_button)
            setTextColor(0xFFF4F7FF.toInt())
            visibility = View.GONE
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
            setOnClickListener { showControls(activity, remote) }
        }
        // While the bar is shown, the content gets extra bottom padding so the
        // bar does not cover it.
        val margin = (12 * activity.resources.displayMetrics.density).toInt()
        // Read before addContentView appends the bar, so index 0 is still the activity's own
        // layout root; if no layout was set this is null and padding is never touched.
        val content = activity.findViewById<FrameLayout>(android.R.id.content).getChildAt(0)
        // Captured once so each emission recomputes from the same base instead of stacking
        // clearance: with 8px originally and density 2, padding is 128 while a state exists and
        // returns to 8 when it is null.
        val originalBottom = content?.paddingBottom ?: 0
        val barClearance = (60 * activity.resources.displayMetrics.density).toInt()
        activity.addContentView(
            bar,
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL,
            ).apply { setMargins(margin, margin, margin, margin) },
        )
        activity.lifecycleScope.launch {
            // Collection stops at STOPPED and restarts at STARTED, so the bar catches up with the
            // latest state when the activity returns.
            activity.repeatOnLifecycle(Lifecycle.State.STARTED) {
                remote.state.collect { state ->
                    bar.isVisible = state != null
                    content?.let { root ->
                        val requiredBottom = originalBottom + if (state != null) barClearance else 0
                        // Skipping an unchanged padding avoids a relayout on every emission.
                        if (root.paddingBottom != requiredBottom) {
                            root.setPadding(root.paddingLeft, root.paddingTop, root.paddingRight, requiredBottom)
                        }
                    }
                    // An error takes precedence over the title, and a blank title falls back to
                    // the device name.
                    bar.text = when {
                        state == null -> ""
                        state.error != null -> "Na TV · ${state.error}"
                        state.title.isBlank() -> "TV conectada · ${state.device}"
                        else -> "Na TV · ${state.title}"
                    }
                    // Accessibility services read only the error when there is one, otherwise the
                    // visible text.
                    bar.contentDescription = if (state?.error != null) state.error else bar.text
                }
            }
        }
    }

    /** Lets the user pick the TV controls, Google Cast or a DLNA TV.
     * [onDlna] runs once a DLNA TV has been connected. */
    internal fun choose(
        activity: AppCompatActivity,
        remote: RemotePlayback,
        route: MediaRouteButton,
        onDlna: () -> Unit,
    ) {
        // Labels and actions are kept in one list so the dialog's item index selects the matching
        // action; the DLNA entry is always added, so the list is never empty.
        val options = buildList {
            if (remote.hasTarget) add("Controles da TV" to { showControls(activity, remote) })
            if (remote.cast != null) {
                add("Google Cast" to {
                    // A false result from performClick is treated as no receiver being available,
                    // and a message is shown instead of nothing happening.
                    if (!route.performClick()) {
                        AlertDialog.Builder(activity)
                            .setMessage("Nenhum receptor Google Cast foi encontrado.")
                            .setPositiveButton(android.R.string.ok, null)
                            .show()
                    }
                })
            }
            add("Smart TV (DLNA)" to { discover(activity, remote, onDlna) })
        }
        AlertDialog.Builder(activity)
            .setTitle(R.string.player_cast)
            .setItems(options.map { it.first }.toTypedArray()) { _, which ->
                options[which].second()
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    private fun discover(
        activity: AppCompatActivity,
        remote: RemotePlayback,
        connected: () -> Unit,
    ) {
        // Shown before launching so it is visible for the whole search.
        val pending = AlertDialog.Builder(activity)
            .setMessage("Procurando TVs DLNA na rede…")
            .setNegativeButton(android.R.string.cancel, null)
            .show()
        val job = activity.lifecycleScope.launch {
            val devices = try {
                DlnaPlayback.discover()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                emptyList()
            }
            // If the search dialog was dismissed or the activity is finishing, the results are
            // dropped rather than shown in a new dialog.
            if (!pending.isShowing || activity.isFinishing) return@launch
            pending.dismiss()
            AlertDialog.Builder(activity).apply {
                setTitle("Smart TVs DLNA")
                if (devices.isEmpty()) {
                    setMessage("Nenhuma TV receptora DLNA encontrada nesta rede.")
                } else {
                    // Names are built from the same list in the same order, so index maps straight
                    // back into devices.
                    setItems(devices.map { it.name }.toTypedArray()) { _, index ->
                        remote.connect(devices[index])
                        connected()
                    }
                }
                setNegativeButton(android.R.string.cancel, null)
            }.show()
        }
        // Registered after launch because it needs the job; cancelling the search dialog stops
        // discovery.
        pending.setOnCancelListener { job.cancel() }
    }

    private fun showControls(activity: AppCompatActivity, remote: RemotePlayback) {
        val layout = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            val pad = (16 * resources.displayMetrics.density).toInt()
            setPadding(pad, 0, pad, 0)
        }
        val status = TextView(activity)
        val playPause = Button(activity)
        val volumeDown = Button(activity).apply { text = "Volume −" }
        val volumeUp = Button(activity).apply { text = "Volume +" }
        layout.addView(status)
        layout.addView(playPause)
        layout.addView(volumeDown)
        layout.addView(volumeUp)
        playPause.setOnClickListener { remote.togglePause() }
        // Volume changes in steps of 5 in either direction.
        volumeDown.setOnClickListener { remote.changeVolume(-5) }
        volumeUp.setOnClickListener { remote.changeVolume(5) }
        val dialog = AlertDialog.Builder(activity)
            .setTitle("Controles da TV")
            .setView(layout)
            .setNeutralButton("Desconectar") { _, _ -> remote.disconnect() }
            .setPositiveButton("Fechar", null)
            .show()
        // This collector is not tied to repeatOnLifecycle; it runs until the dialog is dismissed
        // or the scope ends.
        val job = activity.lifecycleScope.launch {
            remote.state.collect { state ->
                if (state == null) {
                    // A null state means the target is gone; dismissing also fires the listener
                    // below, which cancels this job.
                    dialog.dismiss()
                    return@collect
                }
                // Missing parts are dropped: device "Sala", volume 40, no title and no error gives
                // "Sala\nVolume 40%".
                status.text = listOfNotNull(
                    state.device,
                    state.title.takeIf(String::isNotBlank),
                    state.volume?.let { "Volume $it%" },
                    state.error,
                ).joinToString("\n")
                playPause.text = if (state.playing) "Pausar" else "Continuar"
                // Disabled while the target is busy or there is no media to toggle.
                playPause.isEnabled = remote.hasMedia && !state.busy
                // Both volume buttons depend on the target reporting a volume.
                volumeDown.isEnabled = state.volume != null
                volumeUp.isEnabled = state.volume != null
            }
        }
        // Cancels the collector on every kind of dismissal, whether by button, back, or a null
        // state.
        dialog.setOnDismissListener { job.cancel() }
    }
}
