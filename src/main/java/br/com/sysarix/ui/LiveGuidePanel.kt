/*
 * Runs the live channel's programme guide over the player: a small overlay with an open button,
 * and a schedule panel with the current programme, the next one and today's lineup. start() begins
 * a repeating main-thread tick that re-renders and, once per guide URL, loads the guide on the
 * activity's lifecycle scope; stop() cancels both. render() turns the loaded programmes, the
 * status string and the clock into view state, and skips the panel-only parts while the panel is
 * hidden. Opening the panel hides the overlay, and closing it restores the overlay through
 * setControlsVisible.
 */
package br.com.sysarix.ui

import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import br.com.sysarix.App
import br.com.sysarix.R
import br.com.sysarix.list.Programme
import br.com.sysarix.util.ImageLoader
import java.text.DateFormat
import java.util.Calendar
import java.util.Date
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class LiveGuidePanel(
    private val activity: PlayerActivity,
    private val channelName: String,
    private val channelId: String?,
    private val showControls: () -> Unit,
    private val onScheduleVisibilityChanged: (Boolean) -> Unit
) {
    private val app = activity.application as App
    private val overlay = activity.findViewById<View>(R.id.epgOverlay)
    private val panel = activity.findViewById<View>(R.id.epgPanel)
    private val title = activity.findViewById<TextView>(R.id.epgNow)
    private val description = activity.findViewById<TextView>(R.id.epgDescription)
    private val image = activity.findViewById<ImageView>(R.id.epgImage)
    private val progress = activity.findViewById<ProgressBar>(R.id.epgProgress)
    private val next = activity.findViewById<TextView>(R.id.epgNext)
    private val day = activity.findViewById<ListView>(R.id.epgDay)
    private val open = activity.findViewById<Button>(R.id.epgOpen)
    private val close = activity.findViewById<Button>(R.id.epgClose)
    private val handler = Handler(Looper.getMainLooper())
    private val time = DateFormat.getTimeInstance(DateFormat.SHORT)
    /**
     * Null means no guide has been loaded yet for guideUrl.
     */
    private var programmes: List<Programme>? = null
    /**
     * The day list last bound to the adapter, compared by equality so the adapter is rebuilt only
     * when today's entries change.
     */
    private var shownDay: List<Programme>? = null
    private var guideUrl: String? = null
    /**
     * Poster last requested; the image callback compares against it to drop stale results.
     */
    private var imageUrl: String? = null
    /**
     * String resource shown when no programme is current: loading, missing, empty or failed.
     */
    private var statusText = R.string.epg_loading
    /**
     * Remembered so closeSchedule can reapply the overlay state.
     */
    private var controlsVisible = false
    private var loadJob: Job? = null

    // Refreshes the guide every 15 seconds while started.
    private val tick = object : Runnable {
        override fun run() {
            render()
            handler.postDelayed(this, 15_000)
        }
    }

    init {
        activity.findViewById<TextView>(R.id.epgChannel).text = channelName
        open.setOnClickListener {
            overlay.visibility = View.GONE
            panel.visibility = View.VISIBLE
            onScheduleVisibilityChanged(true)
            render()
            close.requestFocus()
        }
        close.setOnClickListener { closeSchedule() }
    }

    fun start() {
        // Removing first keeps repeated start() calls from running two tick chains.
        handler.removeCallbacks(tick)
        handler.post(tick)
        val config = app.listStore.config
        val url = config?.epgUrl.orEmpty()
        // The URL from config is never null but guideUrl starts null, so the first call always
        // clears state; a later URL change discards everything cached for the old guide so it
        // loads again.
        if (url != guideUrl) {
            guideUrl = url
            programmes = null
            shownDay = null
            imageUrl = null
            image.visibility = View.GONE
            day.adapter = null
        }
        when {
            url.isBlank() -> {
                statusText = R.string.epg_missing
                render()
            }
            // Nothing to do if the guide is already loaded or a load is still running.
            programmes != null -> Unit
            loadJob?.isActive == true -> Unit
            else -> {
                statusText = R.string.epg_loading
                render()
                loadJob = activity.lifecycleScope.launch {
                    try {
                        val guide = app.epgRepository.load(url)
                        programmes = guide.forChannel(channelId, channelName)
                        // Only shown when no programme is current, for example when this channel
                        // has no entries.
                        statusText = R.string.epg_empty
                    } catch (exception: CancellationException) {
                        throw exception
                    } catch (exception: Exception) {
                        statusText = R.string.epg_failed
                    }
                    render()
                }
            }
        }
    }

    fun stop() {
        handler.removeCallbacks(tick)
        loadJob?.cancel()
    }

    fun setControlsVisible(visible: Boolean) {
        controlsVisible = visible
        // The open button is offered only while controls are shown and the panel is closed.
        val canOpen = visible && panel.visibility != View.VISIBLE
        // Focus moves to the player before the focused button is hidden, so focus is not left on a
        // gone view.
        if (!canOpen && open.hasFocus()) {
            activity.findViewById<View>(R.id.playerView).requestFocus()
        }
        overlay.visibility = if (canOpen) View.VISIBLE else View.GONE
    }

    fun closeSchedule(): Boolean {
        // Returns false when the panel was not open, so the caller can tell whether anything was
        // closed.
        if (panel.visibility != View.VISIBLE) return false
        panel.visibility = View.GONE
        onScheduleVisibilityChanged(false)
        showControls()
        setControlsVisible(controlsVisible)
        if (overlay.visibility == View.VISIBLE) open.requestFocus()
        return true
    }

    fun hideForPictureInPicture() {
        panel.visibility = View.GONE
        setControlsVisible(false)
        onScheduleVisibilityChanged(false)
    }

    private fun render() {
        val now = System.currentTimeMillis()
        val list = programmes.orEmpty()
        // The last programme in list order that has started and ends after now; entries without an
        // end are never current.
        val current = list.lastOrNull { it.start <= now && (it.end?.let { end -> end > now } ?: false) }
        val following = list.firstOrNull { it.start > now }
        title.text = current?.let { activity.getString(R.string.epg_now, it.title) } ?: channelName
        description.text = if (current != null) {
            val hours = format(current.start) + current.end?.let { "–${format(it)}" }.orEmpty()
            listOfNotNull(hours, current.description).joinToString(" · ")
        } else {
            activity.getString(statusText)
        }
        val currentEnd = current?.end
        progress.visibility = if (currentEnd != null) View.VISIBLE else View.GONE
        // For 20:00–21:00 at 20:15: 15 min × 1000 / 60 min = 250; coercion keeps a clock outside
        // the slot within 0..1000.
        if (current != null && currentEnd != null) {
            // Elapsed share of the current programme, in thousandths.
            progress.progress = (((now - current.start) * 1000L) / (currentEnd - current.start))
                .toInt()
                .coerceIn(0, 1000)
        }
        val poster = current?.image
        // A new or null poster hides the image until the new bitmap arrives.
        if (poster != imageUrl) {
            imageUrl = poster
            image.visibility = View.GONE
            // The callback checks the activity is alive and the poster is still current, so a slow
            // earlier load cannot overwrite a newer one.
            ImageLoader.load(poster, 256, 160) { bitmap ->
                if (!activity.isDestroyed && poster == imageUrl && bitmap != null) {
                    image.setImageBitmap(bitmap)
                    image.visibility = View.VISIBLE
                }
            }
        }
        // The remaining fields are visible only in the panel, and opening it calls render().
        if (panel.visibility != View.VISIBLE) return
        // With no later programme this shows the status when the list is empty and a blank line
        // otherwise.
        next.text = following?.let { activity.getString(R.string.epg_next, format(it.start), it.title) }
            ?: if (list.isEmpty()) activity.getString(statusText) else ""
        // Local midnight today; after adding one day the calendar holds the next midnight as the
        // upper bound.
        val today = Calendar.getInstance().apply {
            timeInMillis = now
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        val from = today.timeInMillis
        today.add(Calendar.DAY_OF_YEAR, 1)
        // Keeps entries that overlap today, so yesterday's 23:30–00:30 is listed; an entry without
        // an end counts as ending at its start.
        val visibleDay = list.filter { it.start < today.timeInMillis && (it.end ?: it.start) >= from }
        if (shownDay != visibleDay) {
            shownDay = visibleDay
            day.adapter = ArrayAdapter(
                activity,
                android.R.layout.simple_list_item_1,
                visibleDay.map { item ->
                    format(item.start) + (item.end?.let { "–${format(it)}" }.orEmpty()) + "  " + item.title
                }
            )
        }
    }

    private fun format(epoch: Long): String = time.format(Date(epoch))
}
