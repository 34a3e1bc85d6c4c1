/*
 * Returns a JSON row's named field, or null when it is blank or the text "null".
 */
package br.com.sysarix.list

import org.json.JSONObject

internal class CoverFieldReader(private val row: JSONObject) : (String) -> String? {
    override fun invoke(name: String): String? =
        row.optString(name).takeIf { it.isNotBlank() && it != "null" }
}
