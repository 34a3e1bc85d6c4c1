/*
 * Application root that builds the shared stores, the playlist repository and the access
 * controller once when the process starts, and exposes them to screens through read-only
 * properties; the EPG repository and remote playback are created lazily on first use.
 */
package br.com.sysarix

import android.app.Application
import android.content.Context
import br.com.sysarix.core.AccessController
import br.com.sysarix.core.ListConfigStore
import br.com.sysarix.core.SecureStore
import br.com.sysarix.list.EpgRepository
import br.com.sysarix.list.PlaylistRepository
import br.com.sysarix.ui.RemotePlayback

/**
 * Raiz do aplicativo: expõe os serviços entre as telas. A garantia de trial
 * vive no [AccessController].
 */
class App : Application() {

    lateinit var secureStore: SecureStore
        private set
    lateinit var listStore: ListConfigStore
        private set
    lateinit var playlistRepository: PlaylistRepository
        private set
    /**
     * Built on first access rather than in onCreate, so it costs nothing until a screen asks for
     * it.
     */
    internal val epgRepository by lazy { EpgRepository() }
    lateinit var accessController: AccessController
        private set
    internal val remotePlayback by lazy { RemotePlayback(this) }

    override fun onCreate() {
        super.onCreate()
        secureStore = SecureStore(this)
        listStore = ListConfigStore(this)
        playlistRepository = PlaylistRepository(this)
        // Must come after secureStore is assigned, because the controller receives that same store
        // instance and reads credentials from it.
        accessController = AccessController(this, secureStore)
    }

}
