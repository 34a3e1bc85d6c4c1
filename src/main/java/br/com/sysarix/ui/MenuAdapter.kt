/*
 * Shows a side menu in a RecyclerView built from sealed Entry values, with at most one row
 * highlighted. Callers replace the whole list with submit, which also sets the highlight, and then
 * move the highlight with select, which redraws only the rows that changed. Tapping a row passes
 * its Entry to the onSelect callback given at construction. selectedIndex is shared by submit,
 * select and binding, and -1 means no row is highlighted.
 */
package br.com.sysarix.ui

import android.graphics.Color
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import br.com.sysarix.R

/**
 * Menu lateral.
 * Mostra: Minha lista, Favoritos, Voltar, os grupos (com contagem) e Trocar lista.
 */
class MenuAdapter(
    private val onSelect: (Entry) -> Unit
) : RecyclerView.Adapter<MenuAdapter.MenuViewHolder>() {

    sealed class Entry {
        abstract val label: String

        data object All : Entry() {          // Minha lista
            override val label: String get() = "Minha lista"
        }
        data object Favorites : Entry() {
            override val label: String get() = "Favoritos"
        }
        data object Back : Entry() {         // Voltar
            override val label: String get() = "Voltar"
        }
        data class Group(val name: String, val count: Int) : Entry() {
            override val label: String get() = name
        }
        data object ChangeList : Entry() {   // Trocar lista
            override val label: String get() = "Trocar lista"
        }
    }

    private val entries = mutableListOf<Entry>()
    /**
     * Holds a position in entries, or -1 when no row is highlighted.
     */
    private var selectedIndex = 0

    fun submit(entries: List<Entry>, selected: Int) {
        this.entries.clear()
        this.entries.addAll(entries)
        // An out-of-range selection turns into -1 instead of being clamped, so with 3 entries,
        // selected = 5 highlights nothing.
        selectedIndex = selected.takeIf { it >= 0 && it < entries.size } ?: -1
        notifyDataSetChanged()
    }

    /**
     * Only -1 or a valid position is accepted, and other values are ignored. Only the old and new
     * rows are redrawn, not the whole list.
     */
    fun select(index: Int) {
        if (index == -1 || index in entries.indices) {
            if (index == selectedIndex) return
            val old = selectedIndex
            selectedIndex = index
            if (old in entries.indices) notifyItemChanged(old)
            if (index in entries.indices) notifyItemChanged(index)
        }
    }

    /**
     * Falls back to 0 when there is no All entry, because indexOfFirst returns -1 in that case.
     */
    fun indexOfAll(): Int = entries.indexOfFirst { it is Entry.All }.coerceAtLeast(0)

    override fun getItemCount(): Int = entries.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MenuViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_menu, parent, false)
        return MenuViewHolder(view)
    }

    override fun onBindViewHolder(holder: MenuViewHolder, position: Int) {
        val entry = entries[position]
        holder.bind(entry, position == selectedIndex)
        // The listener is set again on each bind because holders are recycled, and it captures the
        // entry that is bound to this position.
        holder.itemView.setOnClickListener { onSelect(entry) }
    }

    class MenuViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val icon: TextView = view.findViewById(R.id.menuIcon)
        private val label: TextView = view.findViewById(R.id.menuLabel)
        /**
         * Read once from the inflated layout, before any bind changes it, so it keeps the layout's
         * original size.
         */
        private val labelSize = label.textSize

        fun bind(entry: Entry, isSelected: Boolean) {
            val ctx = itemView.context
            // A recycled group row gets the layout's text size back before other entries bind.
            label.setTextSize(TypedValue.COMPLEX_UNIT_PX, labelSize)
            when (entry) {
                is Entry.All -> {
                    icon.text = "▤"
                    // All and ChangeList read their text from string resources instead of from
                    // entry.label.
                    label.text = ctx.getString(R.string.menu_minha_lista)
                }
                is Entry.Favorites -> {
                    icon.text = "★"
                    label.text = entry.label
                }
                is Entry.Back -> {
                    icon.text = "‹"
                    label.text = entry.label
                }
                is Entry.ChangeList -> {
                    icon.text = "⇄"
                    label.text = ctx.getString(R.string.menu_trocar_lista)
                }
                is Entry.Group -> {
                    icon.text = "•"
                    label.text = entry.name
                    // This setter works in sp. The count step below then replaces this text, so a
                    // group named Filmes with count 12 shows "Filmes  (12)".
                    label.textSize = 14f
                }
            }
            // Grupos mostram a contagem de itens.
            if (entry is Entry.Group) label.text = "${entry.name}  (${entry.count})"

            itemView.setBackgroundResource(
                if (isSelected) R.drawable.bg_menu_active else R.drawable.bg_menu_item
            )
            // Selected rows get white text on the active background, and all other rows get a
            // fixed light tint.
            label.setTextColor(if (isSelected) Color.WHITE else Color.parseColor("#EEF3FB"))
        }
    }
}
