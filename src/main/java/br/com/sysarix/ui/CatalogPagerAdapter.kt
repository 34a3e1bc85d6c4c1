/*
 * Shows one footer row with the page status, the item total and previous/next buttons, or no row
 * while the catalog is empty. Callers push each new CatalogPage through submit, which sends the
 * matching RecyclerView notification. Button taps pass the target page number to onPage.
 */
package br.com.sysarix.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import br.com.sysarix.R

class CatalogPagerAdapter(private val series: Boolean, private val onPage: (Int) -> Unit) :
    RecyclerView.Adapter<CatalogPagerAdapter.Footer>() {
    private var page = CatalogPage.of(0, 1)
    /**
     * Compares whether a row existed before and after the swap. The row is removed when items drop
     * to zero, inserted when they appear, and otherwise rebound; going from empty to empty
     * notifies nothing.
     */
    fun submit(value: CatalogPage) { val was = page.totalItems > 0; page = value; if (was && itemCount == 0) notifyItemRemoved(0) else if (!was && itemCount == 1) notifyItemInserted(0) else if (itemCount == 1) notifyItemChanged(0) }
    override fun getItemCount() = if (page.totalItems > 0) 1 else 0
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = Footer(LayoutInflater.from(parent.context).inflate(R.layout.item_catalog_pager, parent, false))
    /**
     * The buttons are disabled on the first and last page, so taps ask only for pages inside
     * 1..totalPages. series chooses which plural resource formats the count.
     */
    override fun onBindViewHolder(holder: Footer, position: Int) { val resources = holder.itemView.resources; holder.status.text = resources.getString(R.string.catalog_page, page.number, page.totalPages); holder.total.text = resources.getQuantityString(if (series) R.plurals.catalog_series_count else R.plurals.catalog_movie_count, page.totalItems, page.totalItems); holder.previous.isEnabled = page.number > 1; holder.next.isEnabled = page.number < page.totalPages; holder.previous.setOnClickListener { onPage(page.number - 1) }; holder.next.setOnClickListener { onPage(page.number + 1) } }

    class Footer(view: View) : RecyclerView.ViewHolder(view) {
        val previous: Button = view.findViewById(R.id.catalogPrevious)
        val next: Button = view.findViewById(R.id.catalogNext)
        val status: TextView = view.findViewById(R.id.catalogPage)
        val total: TextView = view.findViewById(R.id.catalogTotal)
    }
}
