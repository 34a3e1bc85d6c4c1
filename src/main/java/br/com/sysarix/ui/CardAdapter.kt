/*
 * Feeds a RecyclerView of media cards, picking one of three layouts from the constructor flags and
 * binding each MediaItem's name and logo into a view holder. submit replaces the whole list.
 * selectChannel marks one channel row as activated and refreshes only the old and new rows. Each
 * bind takes one of three paths: it shows a bitmap ImageLoader already holds, shows two-letter
 * initials when there is no URL, or starts a download whose callback is ignored once the holder
 * has been rebound or detached. Focus, click and optional long-click are forwarded to the caller's
 * lambdas with the bound item.
 */
package br.com.sysarix.ui

import android.graphics.Bitmap
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import br.com.sysarix.R
import br.com.sysarix.list.MediaItem
import br.com.sysarix.util.ImageLoader

/** Adaptador genérico para os cartões das listas. */
class CardAdapter(
    private val onFocused: (MediaItem) -> Unit,
    private val onClicked: (MediaItem) -> Unit,
    private val channelRows: Boolean = false,
    private val catalogCovers: Boolean = false,
    /** Ação opcional do clique longo. */
    private val onLongClicked: ((MediaItem) -> Unit)? = null,
) : RecyclerView.Adapter<CardAdapter.CardViewHolder>() {

    /**
     * Current list, replaced wholesale by submit and read by position in binding and itemAt.
     */
    private var items: List<MediaItem> = emptyList()
    /**
     * Id of the highlighted channel; it only affects the activated state when channelRows is true.
     */
    private var selectedId: String? = null

    /** Move o foco persistente de um canal sem reconstruir toda a coluna. */
    fun selectChannel(id: String?) {
        // Refreshes at most two rows. With previous "a" and id "b", the rows of a and b are
        // notified; with previous null only b is notified; passing null just clears the old row.
        val previous = selectedId
        if (previous == id) return
        selectedId = id
        listOfNotNull(previous, id).forEach { changedId ->
            val index = items.indexOfFirst { it.id == changedId }
            if (index >= 0) notifyItemChanged(index)
        }
    }

    fun submit(newItems: List<MediaItem>) {
        // Full refresh with no diffing, so every visible holder runs bind again.
        items = newItems; notifyDataSetChanged()
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CardViewHolder {
        // channelRows wins if both flags are set; viewType is ignored, so one adapter always
        // inflates a single layout.
        val layout = when {
            channelRows -> R.layout.item_live_channel
            catalogCovers -> R.layout.item_series_cover
            else -> R.layout.item_card
        }
        val view = LayoutInflater.from(parent.context).inflate(layout, parent, false)
        return CardViewHolder(view)
    }

    override fun onBindViewHolder(holder: CardViewHolder, position: Int) {
        val item = items[position]
        // Set on every bind, not only for the selected row, so a recycled view that was activated
        // for another item is reset.
        holder.itemView.isActivated = channelRows && item.id == selectedId
        holder.bind(item)
        // Listeners are reassigned on each bind so they capture the current item rather than the
        // one the recycled view showed before.
        holder.itemView.setOnFocusChangeListener { _, hasFocus -> if (hasFocus) onFocused(item) }
        holder.itemView.setOnClickListener {
            // If the view can take focus and didn't have it, this also fires onFocused through the
            // listener above before onClicked runs.
            it.requestFocus()
            onClicked(item)
        }
        onLongClicked?.let { action -> holder.itemView.setOnLongClickListener { action(item); true } }
    }

    inner class CardViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val root: View = view.findViewById(R.id.cardRoot)
        private val image: ImageView = view.findViewById(R.id.cardImage)
        private val initials: TextView = view.findViewById(R.id.cardInitials)
        val progress: ProgressBar = view.findViewById(R.id.cardProgress)
        private val title: TextView = view.findViewById(R.id.cardTitle)

        /** Item que esta view está exibindo agora; invalida downloads de ligações antigas no RecyclerView reciclado. */
        var boundItemId: String? = null
            private set

        fun bind(item: MediaItem) {
            // Recorded before any download starts so the load callback below can compare against
            // it.
            boundItemId = item.id
            title.text = item.name
            root.contentDescription = item.name
            val url = item.logoUrl
            // A null URL skips the cache lookup; a cached bitmap takes precedence over both other
            // branches.
            val cached = url?.let { ImageLoader.cached(it) }
            when {
                cached != null -> showImage(cached)
                url.isNullOrBlank() -> showFallback(item)
                else -> {
                    // Evita exibir a imagem do cartão previamente reciclado antes do novo download.
                    image.setImageDrawable(null)
                    image.visibility = View.GONE
                    initials.visibility = View.GONE
                    progress.visibility = View.VISIBLE
                    // Tamanho de decodificação conforme o tipo de cartão.
                    val width = if (channelRows) 96 else 480
                    // Decode targets traced: channel rows 96x96, covers 480x640, other cards
                    // 480x270.
                    val height = if (channelRows) 96 else if (catalogCovers) 640 else 270
                    ImageLoader.load(url, width, height) { bitmap ->
                        val stillVisible = boundItemId == item.id && bindingAdapterPosition != RecyclerView.NO_POSITION
                        if (stillVisible) {
                            if (bitmap != null) showImage(bitmap) else showFallback(item)
                            progress.visibility = View.GONE
                        }
                    }
                }
            }
        }

        fun showImage(bitmap: Bitmap) {
            image.setImageBitmap(bitmap)
            image.visibility = View.VISIBLE
            initials.visibility = View.GONE
            progress.visibility = View.GONE
        }

        fun showFallback(item: MediaItem) {
            image.setImageDrawable(null)
            image.visibility = View.GONE
            progress.visibility = View.GONE
            initials.visibility = View.VISIBLE
            // Example: name " matrix " trims to "matrix", takes "ma" and shows "MA"; a blank name
            // shows "TV".
            initials.text = item.name.trim().take(2).uppercase().ifBlank { "TV" }
            initials.setTextColor(Color.parseColor("#93A4C0"))
        }
    }

    /**
     * Bounds-checked lookup that returns null instead of throwing for a position outside the list.
     */
    fun itemAt(position: Int): MediaItem? = items.getOrNull(position)
}
