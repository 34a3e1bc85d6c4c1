/*
 * Orders episodes by season alone; episodes in the same season compare as ties.
 */
package br.com.sysarix.list

private class SeasonComparator : Comparator<SeriesCatalog.Episode> {
    override fun compare(a: SeriesCatalog.Episode, b: SeriesCatalog.Episode): Int {
        return compareValues(a.season, b.season)
    }
}
