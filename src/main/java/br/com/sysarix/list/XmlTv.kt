/*
 * Parses an XMLTV stream with a SAX handler into an EpgGuide of per-channel programme lists plus a
 * map from normalized display names to channel ids. The handler tracks element depth: the root
 * must be tv, depth 2 opens a channel or programme and resets per-item state, and depth 3 collects
 * title, desc and display-name text and a programme's first icon src. Programmes are stored only
 * inside a time window around now, under a global count limit. After parsing, each channel's list
 * is deduplicated by start, sorted, and missing or non-positive ends are filled from the next
 * start.
 */
package br.com.sysarix.list

import java.io.InputStream
import java.io.StringReader
import java.text.SimpleDateFormat
import java.util.Locale
import javax.xml.XMLConstants
import javax.xml.parsers.SAXParserFactory
import org.xml.sax.Attributes
import org.xml.sax.EntityResolver
import org.xml.sax.InputSource
import org.xml.sax.helpers.DefaultHandler

object XmlTv {
    private val dateSeparator = Regex("\\s+")
    private val offsetFormat = Regex("[+-]\\d{4}")
    private const val DAY_MS = 86_400_000L

    fun read(input: InputStream, now: Long): EpgGuide {
        val programmes = mutableMapOf<String, MutableList<Programme>>()
        val aliasesByKey = mutableMapOf<String, MutableSet<String>>()
        // Non-lenient, so out-of-range fields such as month 13 fail instead of rolling over; a
        // fresh instance per call keeps this non-thread-safe formatter local.
        val clock = SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US).apply { isLenient = false }
        // Counts programmes that passed the window filter, summed over all channels.
        var stored = 0
        val handler = object : DefaultHandler() {
            private val buffer = StringBuilder()
            private var depth = 0
            private var field: String? = null
            private var id = ""
            private var start: Long? = null
            private var end: Long? = null
            private var title: String? = null
            private var description: String? = null
            private var image: String? = null

            override fun startElement(
                uri: String?, local: String?, name: String, attrs: Attributes,
            ) {
                depth += 1
                if (depth == 1 && name != "tv") throw IllegalArgumentException("Formato XMLTV inválido.")
                if (depth == 2 && (name == "channel" || name == "programme")) {
                    // Channels key on id and programmes on channel, both trimmed and lowercased so
                    // they match; a missing attribute gives an empty id, which later blocks
                    // storing.
                    id = attrs.getValue(if (name == "channel") "id" else "channel")
                        ?.trim()?.lowercase().orEmpty()
                    start = if (name == "programme") parseDate(clock, attrs.getValue("start")) else null
                    // Stop is parsed only when start parsed, so a channel element leaves both
                    // null.
                    end = start?.let { parseDate(clock, attrs.getValue("stop")) }
                    title = null; description = null; image = null
                    return
                }
                if (depth == 3) {
                    // A non-null start limits icon capture to programmes with a valid start, and
                    // only the first icon is kept.
                    if (name == "icon" && start != null && image == null) image = attrs.getValue("src")
                    if (name == "title" || name == "desc" || name == "display-name") {
                        field = name
                        // Cleared here because characters may deliver one element's text in
                        // several chunks.
                        buffer.setLength(0)
                    }
                }
            }

            override fun characters(chars: CharArray, offset: Int, length: Int) {
                // Text collected per field is capped at 8192 characters.
                if (field != null && buffer.length < 8_192) {
                    // With 8190 characters buffered and a 5-character chunk, only 2 are appended.
                    buffer.append(chars, offset, minOf(length, 8_192 - buffer.length))
                }
            }

            override fun endElement(uri: String?, local: String?, name: String) {
                if (depth == 3 && field == name) {
                    val value = buffer.toString().trim()
                    // Only the first non-empty title and description are kept.
                    if (value.isNotEmpty()) when (name) {
                        "title" -> if (title == null) title = value
                        "desc" -> if (description == null) description = value
                        "display-name" -> if (id.isNotBlank()) {
                            // One display name may belong to several channels, so ids are gathered
                            // in a set.
                            aliasesByKey.getOrPut(normalizeChannel(value)) { mutableSetOf() }.add(id)
                        }
                    }
                    field = null
                }
                val begins = start
                val showTitle = title
                // Keeps programmes from one day back up to two days ahead.
                if (depth == 2 && name == "programme" && begins != null && showTitle != null && id.isNotBlank()
                    && (end ?: begins) >= now - DAY_MS && begins <= now + DAY_MS * 2
                ) {
                    // The check uses the count before incrementing, so 250,000 programmes are
                    // stored and the next one throws.
                    if (stored++ >= 250_000) throw IllegalArgumentException("Guia EPG grande demais.")
                    programmes.getOrPut(id) { mutableListOf() }.add(
                        Programme(begins, end, showTitle, description, image),
                    )
                }
                // Decremented last so the depth checks above see the closing element's own level.
                depth -= 1
            }
        }
        val factory = SAXParserFactory.newInstance()
        // Parsers that reject the feature are ignored rather than failing the read.
        runCatching { factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true) }
        val reader = factory.newSAXParser().xmlReader
        // External entities resolve to empty content.
        reader.entityResolver = EntityResolver { _, _ -> InputSource(StringReader("")) }
        listOf(
            "http://xml.org/sax/features/external-general-entities",
            "http://xml.org/sax/features/external-parameter-entities",
        ).forEach {
            runCatching { reader.setFeature(it, false) }
        }
        reader.contentHandler = handler
        reader.parse(InputSource(input))
        val finished = programmes.mapValues { (_, shows) ->
            val ordered = shows.distinctBy { it.start }.sortedBy { it.start }
            ordered.mapIndexed { index, show ->
                val next = ordered.getOrElse(index + 1) { null }?.start
                // Starts 10:00 with end 09:00 and 11:00 with no end give the first an end of
                // 11:00; the last keeps a null end.
                show.copy(end = show.end?.takeIf { it > show.start } ?: next)
            }
        }
        return EpgGuide(finished, aliasesByKey)
    }

    /**
     * Accepts 12 or 14 digits with an optional offset such as +0100 or +01:00, defaulting to
     * +0000; 12-digit values get 00 seconds, and missing, malformed or unparseable input returns
     * null.
     */
    private fun parseDate(clock: SimpleDateFormat, raw: String?): Long? {
        val value = raw?.trim() ?: return null
        val parts = value.split(dateSeparator, limit = 2)
        if (parts[0].length != 12 && parts[0].length != 14) return null
        val offset = parts.getOrElse(1) { "+0000" }.replace(":", "")
        if (!offset.matches(offsetFormat)) return null
        return runCatching {
            clock.parse(parts[0].padEnd(14, '0') + " " + offset)?.time
        }.getOrNull()
    }
}
