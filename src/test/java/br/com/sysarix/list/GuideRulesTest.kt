package br.com.sysarix.list

import br.com.sysarix.ui.CatalogPage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class GuideRulesTest {
    // 2026-12-16 12:00:00 UTC
    private val noon = 1_797_422_400_000L
    private val hour = 3_600_000L

    private fun read(body: String) = XmlTv.read("<tv>$body</tv>".byteInputStream(), noon)

    private fun programme(start: String, stop: String? = null, title: String = "P", channel: String = "c") =
        """<programme start="$start"${stop?.let { " stop=\"$it\"" }.orEmpty()} channel="$channel"><title>$title</title></programme>"""

    @Test
    fun datesAndOffsets() {
        val cases = mapOf(
            "20261216120000 +0000" to noon, "202612161500 +0300" to noon, "20261216100000 -01:00" to noon - hour,
            "20261216130000" to noon + hour, "20261216" to null, "20261216140000 BRT" to null, "20261345000000 +0000" to null,
        )
        val guide = read(cases.keys.mapIndexed { index, start -> programme(start, channel = "c$index") }.joinToString(""))
        cases.values.forEachIndexed { index, start -> assertEquals(start, guide.forChannel("c$index", "").singleOrNull()?.start) }
    }

    @Test
    fun windowAndEndFixing() {
        val guide = read(
            programme("20261214120000 +0000", "20261214130000 +0000", "anteontem") +
                programme("20261215113000 +0000", "20261215130000 +0000", "ontem") +
                programme("20261216120000 +0000", "20261216110000 +0000", "fim errado") +
                programme("20261216140000 +0000", null, "último") +
                programme("20261218113000 +0000", null, "depois de amanhã") +
                programme("20261218130000 +0000", null, "longe demais"),
        )
        val shows = guide.forChannel("c", "")
        assertEquals(listOf("ontem", "fim errado", "último", "depois de amanhã"), shows.map { it.title })
        assertEquals(noon + 2 * hour, shows[1].end)
        assertEquals(shows[3].start, shows[2].end)
        assertEquals(null, shows[3].end)
    }

    @Test
    fun idsAndNamesFindChannels() {
        val guide = read(
            """<channel id="Globo.BR"><display-name>Globo HD</display-name></channel>""" +
                """<channel id="sbt1"><display-name>SBT</display-name></channel><channel id="sbt2"><display-name>SBT 4K</display-name></channel>""" +
                programme("20261216120000", channel = "globo.br", title = "Novela") +
                programme("20261216120000", channel = "sbt1") + programme("20261216120000", channel = "sbt2"),
        )
        assertEquals(listOf("Novela"), guide.forChannel(" GLOBO.br ", "x").map { it.title })
        assertEquals(listOf("Novela"), guide.forChannel("outro", "Globo FHD").map { it.title })
        // Two XMLTV ids under one name are not trusted.
        assertEquals(emptyList<Programme>(), guide.forChannel(null, "SBT"))
        assertEquals("globo", normalizeChannel(" Globo HD 4K "))
        assertEquals("sporttv2", normalizeChannel("Sport-TV 2"))
        assertThrows(IllegalArgumentException::class.java) { XmlTv.read("<guide/>".byteInputStream(), noon) }
    }

    @Test
    fun catalogPages() {
        assertEquals(listOf(0, 0, 0, 0), CatalogPage.of(0, 3).let { listOf(it.number, it.totalPages, it.from, it.until) })
        assertEquals(listOf(3, 3, 48, 49), CatalogPage.of(49, 9).let { listOf(it.number, it.totalPages, it.from, it.until) })
        assertEquals(listOf(1, 1, 0, 24), CatalogPage.of(24, 0).let { listOf(it.number, it.totalPages, it.from, it.until) })
    }
}
