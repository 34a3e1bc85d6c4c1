package br.com.sysarix.ui

import androidx.annotation.StringRes
import androidx.media3.ui.AspectRatioFrameLayout
import br.com.sysarix.R

/**
 * Modo de aspecto do player — como o vídeo é enquadrado na tela do aparelho.
 * Cada modo mapeia para um [AspectRatioFrameLayout.RESIZE_MODE_*]: respeitar a
 * proporção da origem (ORIGINAL), ampliar para preencher cortando (FILL_SCREEN) ou
 * esticar sem manter a proporção (STRETCH).
 */
enum class VideoAspect(@StringRes val label: Int, val resizeMode: @AspectRatioFrameLayout.ResizeMode Int) {
    /**
     * Declaration order sets the aspect submenu order. Names differ from the resize modes:
     * FILL_SCREEN uses ZOOM, and STRETCH uses FILL.
     */
    ORIGINAL(R.string.player_aspect_fit, AspectRatioFrameLayout.RESIZE_MODE_FIT),
    FILL_SCREEN(R.string.player_aspect_zoom, AspectRatioFrameLayout.RESIZE_MODE_ZOOM),
    STRETCH(R.string.player_aspect_fill, AspectRatioFrameLayout.RESIZE_MODE_FILL),
    ;
}
