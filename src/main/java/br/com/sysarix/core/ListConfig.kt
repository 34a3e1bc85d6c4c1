/*
 * Models the three places a playlist can come from and turns each into a JSON string and back for
 * storage. Each subclass gives its own display name and falls back to a fixed label when its name
 * is blank. toJson tags the object with a "type" field, and fromJson switches on that field to
 * rebuild the same subclass.
 */
package br.com.sysarix.core

import org.json.JSONObject

/**
 * A origem da lista escolhida.
 */
sealed class ListConfig {
    abstract val displayName: String

    /** URL opcional do guia (EPG) para esta origem, ou "" se não houver. */
    open val epgUrl: String = ""

    /** URL única de playlist; [isHls] indica se o link é HLS. */
    data class PlaylistUrl(val url: String, val isHls: Boolean, val name: String = "", override val epgUrl: String = "") : ListConfig() {
        override val displayName get() = name.ifBlank { if (isHls) "Link HLS" else "Link M3U" }
    }

    /** Arquivo M3U local identificado por URI. */
    data class LocalFile(val uri: String, val fileName: String) : ListConfig() {
        override val displayName get() = fileName.ifBlank { "Arquivo M3U" }
    }

    /** Provedor Xtream Codes. */
    data class Xtream(val server: String, val username: String, val password: String, val name: String = "", override val epgUrl: String = "") : ListConfig() {
        override val displayName get() = name.ifBlank { "Xtream Codes" }
    }


    /**
     * A blank epgUrl is put as null, which makes JSONObject leave the key out. fromJson's
     * optString then gives "" again, so a blank guide URL survives the round trip unchanged.
     */
    fun toJson(): String = when (this) {
        is PlaylistUrl -> JSONObject().put("type", "url").put("url", url).put("isHls", isHls).put("name", name).put("epgUrl", epgUrl.ifBlank { null }).toString()
        is LocalFile -> JSONObject().put("type", "file").put("uri", uri).put("fileName", fileName).toString()
        is Xtream -> JSONObject().put("type", "xtream").put("server", server).put("username", username).put("password", password).put("name", name).put("epgUrl", epgUrl.ifBlank { null }).toString()
    }

    companion object {
        /**
         * Returns null for an unknown or missing "type" and for malformed JSON. It also returns
         * null when a required field such as "url", "uri" or "server" is absent, because getString
         * throws and the catch swallows the exception.
         */
        fun fromJson(raw: String): ListConfig? = try {
            val o = JSONObject(raw)
            when (o.optString("type")) {
                "url" -> PlaylistUrl(o.getString("url"), o.optBoolean("isHls", false), o.optString("name"), o.optString("epgUrl"))
                "file" -> LocalFile(o.getString("uri"), o.optString("fileName"))
                "xtream" -> Xtream(o.getString("server"), o.getString("username"), o.getString("password"), o.optString("name"), o.optString("epgUrl"))
                else -> null
            }
        } catch (e: Exception) { null }
    }
}
