/*
 * Turns an HTTP response into a parsed M3U playlist plus timing figures. The body goes through a
 * timing FilterReader and a buffered line sequence. That sequence counts size, stops at the cap
 * and rejects HTML pages while M3uParser pulls lines from it. After parsing, a body with no
 * non-blank line is rejected, and the total elapsed time is reported alongside the time spent
 * reading.
 */
package br.com.sysarix.list

import java.io.BufferedReader
import java.io.FilterReader

import okhttp3.Response

internal class PlaylistResponseParser(
    private val started: Long,
    private val repository: PlaylistRepository,
    private val label: String,
) : (Response) -> PlaylistRepository.DownloadedPlaylist {
    override fun invoke(response: Response): PlaylistRepository.DownloadedPlaylist {
        val body = response.body ?: throw PlaylistRepository.ImportException("O servidor respondeu sem enviar uma lista.")
        // Cap of 256 MiB, checked against the running count below.
        val maxBytes = 256L * 1024L * 1024L
        var downloadedBytes = 0L
        var hasMeaningfulFirstLine = false
        // Starts with the time spent waiting for the response, then adds the time spent reading the body.
        var readNanos = System.nanoTime() - started

        // Only time spent inside read calls is added, so time taken by parsing does not count as
        // reading time.
        val reader = object : FilterReader(body.charStream()) {
            override fun read(cbuf: CharArray, off: Int, len: Int): Int {
                val readStarted = System.nanoTime()
                val count = super.read(cbuf, off, len)
                readNanos += System.nanoTime() - readStarted
                return count
            }
        }
        val parsed = BufferedReader(reader, 64 * 1024).use { source ->
            val outcome = source.lineSequence()
                .onEach { rawLine ->
                    downloadedBytes += rawLine.length + 1L
                    if (downloadedBytes > maxBytes) {
                        throw PlaylistRepository.ImportException("A lista é grande demais para carregar neste aplicativo.")
                    }
                    if (!hasMeaningfulFirstLine) {
                        val firstLine = rawLine.trim().removePrefix("\uFEFF").trimStart()
                        if (firstLine.startsWith("<")) {
                            throw PlaylistRepository.ImportException("O endereço retornou uma página em vez da lista M3U.")
                        }
                        hasMeaningfulFirstLine = firstLine.isNotEmpty()
                    }
                }
                .let { lines -> M3uParser.parse(lines, label, response.request.url.toString()) }
            // Checked after parsing because the flag only changes while the parser pulls lines; a
            // body made only of blank lines ends here.
            if (!hasMeaningfulFirstLine) {
                throw PlaylistRepository.ImportException("O servidor respondeu com uma lista vazia.")
            }
            outcome
        }
        val totalMs = repository.elapsedMs(started)
        return PlaylistRepository.DownloadedPlaylist(
            parsed,
            ImportTiming(
                networkAndReadMs = totalMs,
                playlistReadMs = (readNanos / 1_000_000L).coerceAtMost(totalMs),
            ),
        )
    }
}
