package br.com.sysarix.list

/** Programa do EPG. */
data class Programme(
    val start: Long,
    val end: Long?,
    val title: String,
    val description: String?,
    val image: String?
)
