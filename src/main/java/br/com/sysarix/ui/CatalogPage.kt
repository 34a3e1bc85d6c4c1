/*
 * Computes a page window of 24 items over a catalog count, clamping the requested page and giving
 * the item range from..until, with until exclusive.
 */
package br.com.sysarix.ui

/** Janela de página do catálogo; mostra o intervalo visível. */
data class CatalogPage private constructor(
    val number: Int,
    val totalPages: Int,
    val totalItems: Int,
    val from: Int,
    val until: Int,
) {
    companion object {
        private const val ITEMS_PER_PAGE = 24

        fun of(totalItems: Int, requestedPage: Int): CatalogPage {
            if (totalItems == 0) return CatalogPage(0, 0, 0, 0, 0)
            // Ceiling division: 50 items gives (49 / 24) + 1 = 3 pages, and page 3 covers 48 until
            // 50.
            val totalPages = ((totalItems - 1) / ITEMS_PER_PAGE) + 1
            val number = requestedPage.coerceIn(1, totalPages)
            val from = (number - 1) * ITEMS_PER_PAGE
            return CatalogPage(number, totalPages, totalItems, from, from + minOf(ITEMS_PER_PAGE, totalItems - from))
        }
    }
}
