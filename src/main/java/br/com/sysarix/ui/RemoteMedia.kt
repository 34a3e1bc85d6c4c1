package br.com.sysarix.ui

/**
 * Descrição da mídia a ser reproduzida, remotamente ou localmente no aparelho.
 * [position] é o ponto de retomada; [autoplay] indica se a reprodução começa
 * tocando.
 *
 * [seriesKey] amarra um episódio a uma série, ou é `null`.
 */
data class RemoteMedia(
    val url: String,
    val title: String,
    val live: Boolean,
    val position: Long = 0,
    val autoplay: Boolean = true,
    val seriesKey: String? = null,
)
