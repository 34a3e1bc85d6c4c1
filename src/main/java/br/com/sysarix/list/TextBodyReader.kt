/*
 * Reads a response body as text, throwing when it exceeds 32 MiB or is blank.
 */
package br.com.sysarix.list

import okhttp3.Response

internal object TextBodyReader : (Response) -> String {
    override fun invoke(response: Response): String {
        val body = response.body ?: throw PlaylistRepository.ImportException("O servidor respondeu sem enviar dados.")
        val maxBytes = 32L * 1024L * 1024L
        // request(maxBytes + 1) buffers ahead and is true only when more than the limit is
        // available. This also catches bodies whose contentLength is unknown (-1).
        if (body.contentLength() > maxBytes || body.source().request(maxBytes + 1L)) {
            throw PlaylistRepository.ImportException("A resposta da API ultrapassa o limite de 32 MB.")
        }
        val payload = body.string()
        if (payload.isBlank()) throw PlaylistRepository.ImportException("O servidor respondeu sem dados.")
        return payload
    }
}
