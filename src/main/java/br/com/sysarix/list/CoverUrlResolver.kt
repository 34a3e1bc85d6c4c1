/*
 * Resolves a relative or absolute reference against a base URL; values it cannot resolve give
 * null.
 */
package br.com.sysarix.list

import okhttp3.HttpUrl

internal class CoverUrlResolver(private val url: HttpUrl) : (String) -> String? {
    override fun invoke(value: String): String? = url.resolve(value)?.toString()
}
