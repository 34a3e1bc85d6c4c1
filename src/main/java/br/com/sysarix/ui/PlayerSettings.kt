package br.com.sysarix.ui

import android.content.Context
import android.view.View
import androidx.appcompat.widget.PopupMenu
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.ui.TrackSelectionDialogBuilder
import br.com.sysarix.R
import java.text.NumberFormat

/**
 * Itens de configuração do player (velocidade, áudio, aspecto, picture-in-picture),
 * agrupados em um único menu ancorado.
 */
object PlayerSettings {
    /**
     * Abre o menu de configurações ancorado em [anchor].
     *
     * @param player player cujo estado (velocidade, faixas) o menu reflete e altera.
     * @param aspect modo de aspecto atual — marcado no sub-menu e selecionável via
     *   [selectAspect].
     * @param enterPictureInPicture ação do item "Picture-in-picture", ou `null` para
     *   esconder o item.
     */
    fun show(
        context: Context,
        anchor: View,
        player: Player,
        aspect: VideoAspect,
        selectAspect: (VideoAspect) -> Unit,
        enterPictureInPicture: (() -> Unit)?,
    ) {
        // Built anew on each call, so the checkmarks reflect the player state at the moment the
        // menu opens.
        val menu = PopupMenu(context, anchor)

        // Velocidade.
        val speedMenu = menu.menu.addSubMenu(R.string.player_speed)
        // Locale-aware with at most two decimals: 0.75 shows as "0.75×" or "0,75×", and 1.0 shows
        // as "1×".
        val speedFormat = NumberFormat.getNumberInstance().apply { maximumFractionDigits = 2 }
        // Checked only on exact float equality, so a speed outside this list, such as 1.1, leaves
        // no option checked.
        for (option in listOf(0.5f, 0.75f, 1.0f, 1.25f, 1.5f, 2.0f)) {
            speedMenu.add("${speedFormat.format(option)}×")
                .setCheckable(true)
                .setChecked(player.playbackParameters.speed == option)
                .setOnMenuItemClickListener {
                    player.setPlaybackSpeed(option)
                    true
                }
        }

        // Faixa de áudio.
        menu.menu.add(R.string.player_audio)
            .setEnabled(player.currentTracks.isTypeSupported(C.TRACK_TYPE_AUDIO))
            .setOnMenuItemClickListener {
                TrackSelectionDialogBuilder(
                    context,
                    context.getString(R.string.player_audio),
                    player,
                    C.TRACK_TYPE_AUDIO,
                ).build().show()
                true
            }

        // Modo de aspecto (renderiza o vídeo na tela conforme a escolha).
        val aspectMenu = menu.menu.addSubMenu(R.string.player_aspect)
        // The order of the enum entries is the order of the submenu.
        VideoAspect.entries.forEach { option ->
            aspectMenu.add(option.label)
                .setCheckable(true)
                .setChecked(option == aspect)
                .setOnMenuItemClickListener {
                    // The menu does not resize anything itself; the caller applies the mode. The
                    // checkmark follows the aspect passed in on the next call.
                    selectAspect(option)
                    true
                }
        }

        // Picture-in-picture — só oferecido quando a ação é fornecida.
        if (enterPictureInPicture != null) {
            menu.menu.add(R.string.player_pip)
                .setOnMenuItemClickListener {
                    enterPictureInPicture()
                    true
                }
        }

        menu.show()
    }
}
