package br.com.sysarix.ui

import android.content.Context
import com.google.android.gms.cast.framework.CastOptions
import com.google.android.gms.cast.framework.OptionsProvider
import com.google.android.gms.cast.framework.SessionProvider

/**
 * Configura o Chromecast: o receptor usado e o encerramento do receptor ao fim
 * da sessão.
 */
class PlayDeckCastOptions : OptionsProvider {

    /**
     * The receiver id and the stop flag apply to every Cast session built from these options.
     * Ending a session also stops the receiver app instead of leaving it running.
     */
    override fun getCastOptions(context: Context): CastOptions =
        CastOptions.Builder()
            // Receptor de mídia padrão do Cast.
            .setReceiverApplicationId("CC1AD845")
            // Para o app-receptor ao encerrar a sessão.
            .setStopReceiverApplicationWhenEndingSession(true)
            .build()

    // Sem provedores de sessão adicionais.
    override fun getAdditionalSessionProviders(context: Context): List<SessionProvider>? = null
}
