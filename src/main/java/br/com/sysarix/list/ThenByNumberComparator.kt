/*
 * Wraps another episode comparator and breaks its ties by episode number. Wrapping
 * SeasonComparator, for example, orders episodes by season and then by number.
 */
package br.com.sysarix.list

private class ThenByNumberComparator(
    private val previous: Comparator<SeriesCatalog.Episode>,
) : Comparator<SeriesCatalog.Episode> {
    override fun compare(a: SeriesCatalog.Episode, b: SeriesCatalog.Episode): Int {
        val firstLevel = previous.compare(a, b)
        return if (firstLevel != 0) firstLevel else compareValues(a.number, b.number)
    }
}
