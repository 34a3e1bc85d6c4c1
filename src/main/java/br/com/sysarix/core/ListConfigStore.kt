/*
 * Keeps the single chosen ListConfig as JSON under one key in a private preferences file, and
 * every write is committed synchronously before the call returns.
 */
package br.com.sysarix.core

import android.content.Context

/** Armazenamento da configuração única da lista. */
class ListConfigStore(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences("iptv_list", Context.MODE_PRIVATE)

    /**
     * Each read parses the stored JSON again and gives null if nothing is stored or the JSON no
     * longer parses; setting null removes the key.
     */
    var config: ListConfig?
        get() = prefs.getString(KEY_CONFIG, null)?.let { ListConfig.fromJson(it) }
        set(value) {
            prefs.edit().apply {
                if (value == null) remove(KEY_CONFIG) else putString(KEY_CONFIG, value.toJson())
            }.commit()
        }

    /** Grava a configuração de forma síncrona. */
    fun save(value: ListConfig) {
        config = value
    }

    /**
     * Remove a configuração única (código/token de registro ficam no [SecureStore]).
     */
    fun clear() {
        prefs.edit().clear().commit()
    }

    private companion object { const val KEY_CONFIG = "list_config" }
}
