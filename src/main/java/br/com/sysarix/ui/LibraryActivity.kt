/*
 * Drives the main browsing screen for one media category: it loads the configured playlist through
 * the app's repository, filters it by the kind and favorites flags from the launching intent,
 * builds a sorted group menu and fills a card list with the selected group's items. The intent's
 * kind picks one of three layouts: a horizontal carousel with a hero for the focused item, a paged
 * grid for movies and series, or a channel list with an inline ExoPlayer preview for live TV. Data
 * flows one way: applyPlaylist stores the filtered playlist, selectGroup derives the visible
 * items, and showCatalogPage slices them into grid pages. bindViews must run before setupAdapters
 * because the live layout swaps cardList for a list inflated from a stub. Between onResume and
 * onPause a coroutine re-checks access every minute, and a failed check leaves for the activation
 * screen.
 */
package br.com.sysarix.ui

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.ViewStub
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import br.com.sysarix.App
import br.com.sysarix.R
import br.com.sysarix.core.AccessController
import br.com.sysarix.core.WatchStore
import br.com.sysarix.list.MediaItem
import br.com.sysarix.list.Playlist
import br.com.sysarix.list.PlaylistRepository
import br.com.sysarix.list.SeriesCatalog
import br.com.sysarix.util.ImageLoader
import br.com.sysarix.util.TimeFormat
import java.text.Collator
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Tela principal: menu de grupos + carrossel da categoria + hero do item focado. */
class LibraryActivity : AppCompatActivity() {

    private lateinit var menuList: RecyclerView
    /**
     * In the live section bindViews repoints this at the stub's channel list, so adapters and
     * layout managers are attached only afterwards, in setupAdapters.
     */
    private lateinit var cardList: RecyclerView
    /**
     * These preview views are assigned only when the live stub is inflated; each use is reached
     * from a live-section branch, or through a preview item or preview player, which only the live
     * section sets.
     */
    private lateinit var previewView: PlayerView
    private lateinit var previewStatus: TextView
    private lateinit var previewTitle: TextView
    private lateinit var fullscreen: Button
    private lateinit var heroImage: ImageView
    private lateinit var heroScrim: View
    private lateinit var heroTitle: TextView
    private lateinit var heroGroup: TextView
    private lateinit var heroSubtitle: TextView
    private lateinit var sourceLabel: TextView
    private lateinit var statusBadge: TextView
    private lateinit var emptyState: View
    private lateinit var emptyTitle: TextView
    private lateinit var emptyMessage: TextView
    private lateinit var emptyAction: Button
    private lateinit var loadingState: View
    private lateinit var noticeBar: View
    private lateinit var noticeText: TextView
    private lateinit var noticeAction: Button

    private lateinit var menuAdapter: MenuAdapter
    private lateinit var cardAdapter: CardAdapter
    /**
     * Initialised only in grid mode; showCatalogPage, its only user, is reached only when
     * catalogGrid is true.
     */
    private lateinit var pagerAdapter: CatalogPagerAdapter
    private lateinit var app: App

    /**
     * Read from the intent on every access, compared against exact upper-case kind names.
     */
    private val liveBrowser: Boolean
        get() = intent.getStringExtra(EXTRA_KIND) == "LIVE"

    private val seriesBrowser: Boolean
        get() = intent.getStringExtra(EXTRA_KIND) == "SERIES"

    /**
     * Series and movies share the grid layout; series differ in detail navigation, artwork
     * handling and having no favorite action.
     */
    private val catalogGrid: Boolean
        get() = seriesBrowser ||
            intent.getStringExtra(EXTRA_KIND) == "MOVIE"

    /**
     * When true, applyPlaylist keeps only items saved in WatchStore, and the list is reread on
     * each resume and after each removal.
     */
    private val favoritesOnly: Boolean
        get() = intent.getBooleanExtra(EXTRA_FAVORITES, false)

    /**
     * Holds the playlist already filtered by kind and favorites, not the raw load; null means
     * nothing has loaded yet, which onResume and loadPlaylist test.
     */
    private var playlist: Playlist? = null
    /**
     * Null means every group; restored from saved state and kept after a reload only if the group
     * still exists.
     */
    private var currentGroup: String? = null
    /** 1-based catalog page; restored across rotations before the playlist reloads. */
    private var pageNumber = 1
    /** Filtered titles of the selected group. */
    private var catalogItems: List<MediaItem> = emptyList()
    /** Fast startup previews from the currently loaded list. */
    private var seriesListCovers: Map<String, String> = emptyMap()
    /** Artwork supplied by the provider. */
    private var providerSeriesCovers: Map<String, String> = emptyMap()
    /**
     * The item whose hero is on screen; async logo loads compare against it so a late bitmap for
     * an item that lost focus is dropped.
     */
    private var focusedItem: MediaItem? = null
    /**
     * Guards loadPlaylist against overlapping loads; launched in lifecycleScope, so it ends with
     * the activity.
     */
    private var loadJob: Job? = null
    private var artworkJob: Job? = null
    /**
     * Non-null while the periodic access check runs; cleared on pause so the next resume starts a
     * new one.
     */
    private var accessJob: Job? = null
    /**
     * Kept so selectGroup can map a group back to its menu index.
     */
    private var menuEntries: List<MenuAdapter.Entry> = emptyList()

    // Preview lateral de TV ao vivo; só existe na seção ao vivo.
    private var previewPlayer: ExoPlayer? = null
    /**
     * Runs the access check and player setup for the preview; stopPreview cancels it together with
     * releasing the player.
     */
    private var previewJob: Job? = null
    /**
     * Survives onPause, unlike the player, so onResume can restart the same channel; clicking the
     * same id again opens fullscreen.
     */
    private var previewItem: MediaItem? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        app = application as App
        RemoteControls.bind(this)
        currentGroup = savedInstanceState?.getString("group")
        // The page survives only if the restored group still exists after the reload: group A on
        // page 3 keeps page 3, while a vanished A makes applyPlaylist select null, which differs
        // from A and resets the page to 1.
        pageNumber = savedInstanceState?.getInt("page", 1) ?: 1

        // Order matters: bindViews may swap cardList, setupAdapters attaches adapters to whichever
        // list is current, and loadPlaylist needs both.
        bindViews()
        setupAdapters()
        loadPlaylist()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString("group", currentGroup)
        outState.putInt("page", pageNumber)
        super.onSaveInstanceState(outState)
    }

    override fun onResume() {
        super.onResume()
        startAccessWatch()
        // If the load started in onCreate is still running, loadPlaylist's active-job guard turns
        // this call into a no-op; in favorites mode the list is reread on every return, so
        // favorites changed elsewhere show up.
        if (playlist == null) loadPlaylist() else if (favoritesOnly) loadPlaylist(reread = true)
        // Não começa um segundo player no celular enquanto a TV controla a reprodução.
        if (!app.remotePlayback.hasTarget) previewItem?.let { startPreview(it) }
    }

    override fun onPause() {
        // Pairs with startAccessWatch in onResume, so checks run only while the screen is in the
        // foreground.
        stopAccessWatch()
        // Releases the preview player while hidden; previewItem is kept so onResume can restart
        // it.
        stopPreview()
        super.onPause()
    }

    private fun bindViews() {
        menuList = findViewById(R.id.menuList)
        cardList = findViewById(R.id.cardList)
        // The grid has no hero, so the card list gets FrameLayout params that fill its parent.
        if (catalogGrid) {
            findViewById<View>(R.id.heroContainer).visibility = View.GONE
            cardList.layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
            )
        }
        if (liveBrowser) {
            // Ao vivo: sem hero de cartaz. Em seu lugar, o preview lateral da seção.
            findViewById<View>(R.id.catalogArtwork).setVisibility(View.GONE)
            // Inflating replaces the stub; cardList now points at the stub's channel list, and the
            // list found earlier never receives an adapter.
            val live = findViewById<ViewStub>(R.id.liveBrowserStub).inflate()
            cardList = live.findViewById(R.id.liveChannelList)
            previewView = live.findViewById(R.id.livePreview)
            previewStatus = live.findViewById(R.id.livePreviewStatus)
            previewTitle = live.findViewById(R.id.livePreviewTitle)
            fullscreen = live.findViewById(R.id.liveFullscreen)
            // With no channel previewing the click does nothing.
            fullscreen.setOnClickListener {
                previewItem?.let { openPlayer(it) }
            }
        }
        heroImage = findViewById(R.id.heroImage)
        heroScrim = findViewById(R.id.heroScrim)
        heroTitle = findViewById(R.id.heroTitle)
        heroGroup = findViewById(R.id.heroGroup)
        heroSubtitle = findViewById(R.id.heroSubtitle)
        sourceLabel = findViewById(R.id.sourceLabel)
        statusBadge = findViewById(R.id.statusBadge)
        emptyState = findViewById(R.id.emptyState)
        emptyTitle = findViewById(R.id.emptyTitle)
        emptyMessage = findViewById(R.id.emptyMessage)
        emptyAction = findViewById(R.id.emptyAction)
        loadingState = findViewById(R.id.loadingState)
        noticeBar = findViewById(R.id.noticeBar)
        noticeText = findViewById(R.id.noticeText)
        noticeAction = findViewById(R.id.noticeAction)

        // One button for two states: without a saved list config it opens list setup, otherwise it
        // forces a reload past the playlist-already-loaded guard.
        emptyAction.setOnClickListener { if (app.listStore.config == null) openListSetup() else loadPlaylist(force = true) }
        // The notice bar appears only after a failed reload kept the old playlist, so its action
        // always retries with force.
        noticeAction.setOnClickListener { loadPlaylist(force = true) }
    }

    private fun setupAdapters() {
        menuAdapter = MenuAdapter { entry ->
            when (entry) {
                MenuAdapter.Entry.ChangeList -> openListSetup()
                MenuAdapter.Entry.All -> selectGroup(null)
                MenuAdapter.Entry.Back -> finish()
                // Inside the favorites screen this entry does nothing; elsewhere it opens a new
                // favorites screen with kind LIVE for the live section and MOVIE for every other
                // section, series included.
                MenuAdapter.Entry.Favorites -> if (!favoritesOnly) {
                    startActivity(
                        Intent(this, LibraryActivity::class.java)
                            .putExtra(
                                EXTRA_KIND,
                                if (liveBrowser) "LIVE" else "MOVIE",
                            )
                            .putExtra(EXTRA_FAVORITES, true),
                    )
                }
                is MenuAdapter.Entry.Group -> {
                    // Tapping the selected group again clears the filter: with currentGroup News,
                    // a tap on News selects null, and the next tap selects News again.
                    val name = entry.name
                    selectGroup(if (name == currentGroup) null else name) // segundo toque = Todos
                }
            }
        }
        menuList.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        menuList.adapter = menuAdapter

        // Favoritar só existe em canais ao vivo e em filmes.
        val favoriteAction: ((MediaItem) -> Unit)? =
            if (liveBrowser || catalogGrid && !seriesBrowser) ::toggleFavorite else null

        // Because && binds tighter than ||, favoriteAction is non-null for live channels and
        // movies and null for series. The first callback drives the hero only in carousel mode;
        // the second handles a click: live channels go to the preview, series and movies to their
        // detail screens with the series key or movie id, anything else straight to the player.
        cardAdapter = CardAdapter(
            { item ->
                // Catálogos usam sua grade própria. Evita focar o hero escondido.
                if (!liveBrowser && !catalogGrid) updateHero(item)
            },
            { item ->
                if (liveBrowser) selectChannel(item)
                else if (seriesBrowser) startActivity(
                    Intent(this, SeriesDetailActivity::class.java)
                        .putExtra(SeriesDetailActivity.EXTRA_SERIES, SeriesCatalog.key(item))
                        .putExtra(SeriesDetailActivity.EXTRA_COVER, item.logoUrl),
                )
                else if (item.kind == MediaItem.Kind.MOVIE) startActivity(
                    Intent(this, MovieDetailActivity::class.java)
                        .putExtra(MovieDetailActivity.EXTRA_MOVIE, item.id),
                )
                else openPlayer(item)
            },
            liveBrowser,
            catalogGrid,
            favoriteAction,
        )

        // Live channels are listed vertically and the carousel scrolls horizontally; the grid
        // branch does not use this value.
        val orientation = if (liveBrowser) RecyclerView.VERTICAL else RecyclerView.HORIZONTAL
        // Columns: subtract 192 dp for menu and margins, integer-divide by 136 dp per card, then
        // clamp. A 960 dp screen gives 768 / 136 = 5 columns; 320 dp gives 0, raised to 2; 1920 dp
        // gives 12, capped at 6.
        if (catalogGrid) {
            // Column count from the screen width, minus menu and margins.
            val columns = ((resources.configuration.screenWidthDp - 192) / 136)
                .coerceIn(2, 6)
            // The pager reports the chosen page; showing it also moves focus onto the new page's
            // first card.
            pagerAdapter = CatalogPagerAdapter(seriesBrowser) { page ->
                showCatalogPage(page, jumpFocus = true)
            }
            val grid = GridLayoutManager(this, columns).apply {
                spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                    override fun getSpanSize(position: Int): Int {
                        // ConcatAdapter puts the cards first and the pager after them, so any
                        // position past the card count belongs to the pager and spans the whole
                        // row, placing pagination on its own line below the grid.
                        return if (position < cardAdapter.itemCount) {
                            1
                        } else {
                            columns
                        }
                    }
                }
            }
            cardList.layoutManager = grid
            cardList.adapter = ConcatAdapter(cardAdapter, pagerAdapter)
        } else {
            cardList.layoutManager = LinearLayoutManager(this, orientation, false)
            cardList.adapter = cardAdapter
        }
        // With no item animator, submitted lists and page swaps redraw without change animations.
        cardList.itemAnimator = null
    }

    private fun loadPlaylist(force: Boolean = false, reread: Boolean = false) {
        // An active load wins: a second request, even a forced one, is dropped rather than queued
        // or restarted.
        if (loadJob?.isActive == true) return
        // Without force or reread an existing playlist is reused; reread passes force=false to the
        // repository but still reapplies filters and favorites.
        if (!force && !reread && playlist != null) return
        // No list configured: show the import prompt and stop; emptyAction then opens list setup
        // because config is still null.
        val config = app.listStore.config ?: run {
            showEmpty(getString(R.string.list_title), getString(R.string.list_option_url_hint),
                getString(R.string.list_import))
            return
        }
        setLoading(true)
        hideNotice()
        loadJob = lifecycleScope.launch {
            when (val result = app.playlistRepository.load(config, force)) {
                is PlaylistRepository.Result.Success -> {
                    setLoading(false)
                    applyPlaylist(result.playlist)
                }
                is PlaylistRepository.Result.Failure -> {
                    setLoading(false)
                    // A failed reload keeps the previous playlist on screen and shows a retry
                    // notice; only a failure with nothing loaded falls back to the empty state.
                    if (playlist != null) {
                        showNotice(
                            message = result.message + "\n" + getString(R.string.list_previous_kept),
                            action = getString(R.string.list_retry),
                        )
                    } else {
                        showEmpty(getString(R.string.list_error), result.message,
                            getString(R.string.list_retry))
                    }
                }
            }
        }
    }

    private fun applyPlaylist(loaded: Playlist) {
        val kind = intent.getStringExtra(EXTRA_KIND)
        // A null kind keeps every item, and the LIVE section also takes UNKNOWN items: an UNKNOWN
        // item shows among live channels but not among movies or series.
        var filteredItems = loaded.items.filter {
            kind == null || it.kind.name == kind ||
                (kind == "LIVE" && it.kind == MediaItem.Kind.UNKNOWN)
        }
        if (favoritesOnly) {
            // Favorites are looked up by item URL together with the live flag, the same pair
            // toggleFavorite passes.
            val watchStore = WatchStore(this)
            filteredItems = filteredItems.filter { watchStore.isFavorite(it.url, liveBrowser) }
        }
        // Groups are rebuilt from the surviving items in first-seen order, so each group has at
        // least one item; buildMenuEntries relies on this when it calls getValue on the counts.
        val filtered = loaded.copy(
            items = filteredItems,
            groups = filteredItems.map { it.group }.distinct(),
        )
        playlist = filtered
        if (seriesBrowser) {
            // Quick covers come from the loaded list, keyed by series key and only for items with
            // a logo; provider artwork is then requested and takes precedence once it arrives.
            seriesListCovers = SeriesCatalog.covers(filtered.items)
                .mapNotNull { item -> item.logoUrl?.let { SeriesCatalog.key(item) to it } }
                .toMap()
            loadSeriesArtwork()
        }
        sourceLabel.text = loaded.sourceLabel

        buildMenuEntries(filtered)
        // A restored or previous group is kept only if it still exists in the filtered list;
        // otherwise null selects everything.
        val group = currentGroup?.takeIf { it in filtered.groups }
        selectGroup(group)

        // Runs after selectGroup, so this list-wide message replaces the group-level empty text
        // selectGroup may have set.
        if (filtered.isEmpty) {
            showEmpty(
                getString(R.string.list_empty),
                when {
                    favoritesOnly && liveBrowser -> "Você ainda não salvou canais nesta lista."
                    favoritesOnly -> "Você ainda não salvou filmes nesta lista."
                    else -> getString(R.string.list_error)
                },
                getString(R.string.list_retry),
            )
            // Favorites mode hides the action button that showEmpty just made visible.
            if (favoritesOnly) emptyAction.visibility = View.GONE
        } else {
            emptyState.visibility = View.GONE
        }
        // Focus lands on the menu first; when the group has items, the focus request selectGroup
        // posted runs later and moves focus to the cards.
        menuList.requestFocus()
    }

    private fun buildMenuEntries(loaded: Playlist) {
        val entries = mutableListOf<MenuAdapter.Entry>()
        entries += MenuAdapter.Entry.Back
        entries += MenuAdapter.Entry.Favorites
        val counts = loaded.items.groupingBy { it.group }.eachCount()
        // A pt-BR collator sorts accented names next to their base letters instead of by raw code
        // point.
        val collator = Collator.getInstance(Locale("pt", "BR"))
        loaded.groups.sortedWith(collator).forEach { group ->
            entries += MenuAdapter.Entry.Group(group, counts.getValue(group))
        }
        menuEntries = entries
        // -1 submits with no highlighted entry; selectGroup sets the highlight right after.
        menuAdapter.submit(entries, -1)
    }

    private fun selectGroup(group: String?) {
        // Changing group resets to page 1; reselecting the same group, as after a reload, keeps
        // the current page.
        if (group != currentGroup) pageNumber = 1
        currentGroup = group
        // Without a playlist only the group is recorded.
        val loaded = playlist ?: return
        val rawItems = if (group == null) loaded.items else loaded.items.filter { it.group == group }
        // Series are collapsed by SeriesCatalog.covers, and each cover gets the best available
        // artwork from withSeriesArtwork.
        val items = if (seriesBrowser) SeriesCatalog.covers(rawItems).map(::withSeriesArtwork) else rawItems
        // O preview só é descartado quando o canal não está mais na lista visível.
        val previewId = previewItem?.id
        // With channel X previewing, switching to a group that lacks X stops playback and returns
        // the panel to its select-a-channel prompt; a group that still has X leaves it playing.
        if (liveBrowser && previewId != null && items.none { it.id == previewId }) {
            stopPreview()
            previewItem = null
            cardAdapter.selectChannel(null)
            previewTitle.visibility = View.GONE
            fullscreen.isEnabled = false
            showPreviewStatus(getString(R.string.live_preview_select))
        }
        if (catalogGrid) {
            catalogItems = items
            showCatalogPage(pageNumber, jumpFocus = false)
        } else {
            cardAdapter.submit(items)
        }
        emptyState.visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
        // Group-level empty text; applyPlaylist overrides it when the whole list is empty.
        if (items.isEmpty()) {
            emptyTitle.text = getString(R.string.list_empty)
            emptyMessage.text = getString(R.string.groups_empty)
            emptyAction.text = getString(R.string.list_retry)
        }
        // Maps the group back to its menu index. The entries built in buildMenuEntries hold no All
        // entry, so a null group gives -1, the same no-highlight value used at submit.
        menuAdapter.select(menuEntries.indexOfFirst {
            (group == null && it is MenuAdapter.Entry.All) ||
                (it is MenuAdapter.Entry.Group && it.name == group)
        })
        if (items.isNotEmpty()) {
            if (!liveBrowser && !catalogGrid) updateHero(items.first())
            // Posted so scrolling and focus run after the list has taken the new items rather than
            // against the old ones.
            cardList.post {
                cardList.scrollToPosition(0)
                cardList.requestFocus()
            }
        } else {
            if (!liveBrowser && !catalogGrid) updateHero(null)
            // With no cards to focus, focus returns to the menu.
            menuList.requestFocus()
        }
    }

    private fun showCatalogPage(requestedPage: Int, jumpFocus: Boolean) {
        // CatalogPage.of bounds the requested page against the item count; its from and until
        // serve as sublist bounds, and pageNumber is kept at least 1.
        val page = CatalogPage.of(catalogItems.size, requestedPage)
        pageNumber = page.number.coerceAtLeast(1)
        cardAdapter.submit(catalogItems.subList(page.from, page.until))
        pagerAdapter.submit(page)
        // Without a jump, focus stays where it is, as for group changes and artwork refreshes.
        if (!jumpFocus) return
        // A one-shot listener waits for the next layout so the new first card has a view holder
        // before it is focused; it removes itself first so it runs once per page change.
        cardList.addOnLayoutChangeListener(
            object : View.OnLayoutChangeListener {
                override fun onLayoutChange(
                    view: View,
                    left: Int,
                    top: Int,
                    right: Int,
                    bottom: Int,
                    oldLeft: Int,
                    oldTop: Int,
                    oldRight: Int,
                    oldBottom: Int,
                ) {
                    view.removeOnLayoutChangeListener(this)
                    // The first card is ready: focus enters the new page instead
                    // of staying on the pagination card.
                    val firstCard = cardList.findViewHolderForAdapterPosition(0)
                    // Position 0 is the first card because the card adapter comes first in the
                    // ConcatAdapter; with no holder yet, focus is left as is.
                    firstCard?.itemView?.requestFocus()
                }
            },
        )
        // Requests a layout, which the listener above waits for.
        cardList.scrollToPosition(0)
    }

    private fun withSeriesArtwork(item: MediaItem): MediaItem {
        // Priority: provider artwork by name key, then the item's own logo, then the cover from
        // the loaded list. An item without a logo and absent from provider artwork gets its list
        // cover; an item with a logo keeps it unless the provider has one.
        val url = providerSeriesCovers[SeriesCatalog.artworkKey(item.name)]
            ?: item.logoUrl
            ?: seriesListCovers[SeriesCatalog.key(item)]
        // The same instance is returned when the URL is unchanged, so no copy is made.
        return if (url == item.logoUrl) item else item.copy(logoUrl = url)
    }

    private fun loadSeriesArtwork() {
        val config = app.listStore.config ?: return
        // A newer request replaces an older one.
        artworkJob?.cancel()
        artworkJob = lifecycleScope.launch {
            val artwork = try {
                app.playlistRepository.seriesArtwork(config)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                emptyMap()
            }
            // An empty result changes nothing. Otherwise the map is stored for later selectGroup
            // calls, and the current group is remapped and its page redrawn without moving focus.
            if (artwork.isNotEmpty()) {
                providerSeriesCovers = artwork
                catalogItems = catalogItems.map(::withSeriesArtwork)
                showCatalogPage(pageNumber, jumpFocus = false)
            }
        }
    }

    private fun updateHero(item: MediaItem?) {
        focusedItem = item
        // Null clears the hero, as selectGroup does for an empty group.
        if (item == null) {
            heroTitle.text = ""
            heroGroup.text = ""
            heroGroup.visibility = View.GONE
            heroSubtitle.text = ""
            heroImage.setImageDrawable(null)
            heroImage.visibility = View.GONE
            return
        }
        heroTitle.text = item.name
        heroGroup.text = item.group
        heroGroup.visibility = View.VISIBLE
        heroSubtitle.text = when (item.kind) {
            MediaItem.Kind.LIVE -> "Ao vivo"
            MediaItem.Kind.MOVIE -> "Filme"
            MediaItem.Kind.SERIES -> "Série"
            MediaItem.Kind.UNKNOWN -> "Item"
        }
        val logo = item.logoUrl
        // A cached bitmap is shown at once; otherwise the old image is hidden first, so the
        // previous item's art never sits under the new title.
        val cachedLogo = logo?.let(ImageLoader::cached)
        if (cachedLogo != null) showHeroImage(cachedLogo)
        else if (logo.isNullOrBlank()) {
            heroImage.setImageDrawable(null)
            heroImage.visibility = View.GONE
        } else {
            heroImage.setImageDrawable(null)
            heroImage.visibility = View.GONE
            // Loads at 1280x720; the callback drops the bitmap if the activity is gone, focus has
            // moved to another item, or loading failed.
            ImageLoader.load(logo, 1280, 720) { bitmap ->
                if (!isDestroyed && focusedItem?.id == item.id && bitmap != null) {
                    showHeroImage(bitmap)
                }
            }
        }
    }

    private fun showHeroImage(bitmap: Bitmap) {
        heroImage.setImageBitmap(bitmap)
        heroImage.visibility = View.VISIBLE
        heroScrim.visibility = View.VISIBLE
        heroScrim.setBackgroundResource(R.drawable.bg_hero_scrim)
    }

    /**
     * Abre o player em tela cheia, liberando antes o preview. Com uma TV conectada,
     * a reprodução vai para a TV em vez de abrir o player local.
     */
    private fun openPlayer(item: MediaItem) {
        // The preview player is released before either remote playback or the fullscreen player
        // starts.
        stopPreview()
        val media = RemoteMedia(item.url, item.name, liveBrowser)
        // When a connected TV accepts the media, nothing opens locally.
        if (app.remotePlayback.playIfConnected(media)) return
        startActivity(
            Intent(this, PlayerActivity::class.java).apply {
                putExtra(PlayerActivity.EXTRA_NAME, item.name)
                putExtra(PlayerActivity.EXTRA_URL, item.url)
                putExtra(PlayerActivity.EXTRA_IS_LIVE, liveBrowser)
                putExtra(PlayerActivity.EXTRA_TVG_ID, item.tvgId)
            },
        )
    }

    internal fun toggleFavorite(item: MediaItem) {
        // Returns the new state: true when the item was saved, false when removed.
        val saved = WatchStore(this).toggleFavorite(item.url, liveBrowser)
        val resId = if (saved) R.string.favorite_saved else R.string.favorite_removed
        Toast.makeText(this, resId, Toast.LENGTH_SHORT).show()
        // In the favorites screen a removal rereads the list so the item disappears; a save leaves
        // the list as it is.
        if (favoritesOnly && !saved) loadPlaylist(reread = true)
    }

    /** TV ao vivo: clicar no canal toca no preview da coluna; um segundo clique abre o player. */
    private fun selectChannel(item: MediaItem) {
        // With a remote target the local preview stays off: the channel is marked and named,
        // fullscreen is disabled and the channel is sent to the TV on every click, so the
        // second-click fullscreen rule does not apply.
        if (app.remotePlayback.hasTarget) {
            stopPreview()
            previewItem = item
            cardAdapter.selectChannel(item.id)
            previewTitle.text = item.name
            previewTitle.visibility = View.VISIBLE
            fullscreen.isEnabled = false
            showPreviewStatus(getString(R.string.player_cast_active))
            app.remotePlayback.playIfConnected(RemoteMedia(item.url, item.name, true))
            return
        }
        if (previewItem?.id == item.id) {
            // Já está tocando: o mesmo clique abre em tela cheia.
            openPlayer(item)
            return
        }
        // A new channel becomes the preview; startPreview tears down the previous one.
        previewItem = item
        cardAdapter.selectChannel(item.id)
        previewTitle.text = item.name
        previewTitle.visibility = View.VISIBLE
        fullscreen.isEnabled = true
        startPreview(item)
    }

    private fun startPreview(item: MediaItem) {
        // One preview at a time: any earlier job and player are released first.
        stopPreview()
        fullscreen.isEnabled = true
        showPreviewStatus(getString(R.string.player_loading))
        previewJob = lifecycleScope.launch {
            // Access is checked before any player is built; losing it leaves for activation
            // instead of playing.
            val access = app.accessController.check()
            if (!access.authorized) {
                showAccessLost(access)
                return@launch
            }
            try {
                // The player is stored before listeners and media are set, so the catch below and
                // stopPreview can release it if setup throws partway.
                val player = VideoPlayback.create(this@LibraryActivity).also {
                    previewPlayer = it
                    previewView.player = it
                }
                player.addListener(object : Player.Listener {
                    override fun onPlaybackStateChanged(state: Int) {
                        when (state) {
                            // Ready hides the status and buffering shows the loading text; other
                            // states leave the label unchanged.
                            Player.STATE_READY -> previewStatus.visibility = View.GONE
                            Player.STATE_BUFFERING -> {
                                showPreviewStatus(getString(R.string.player_loading))
                            }
                            else -> Unit
                        }
                    }

                    // A playback error leaves the list usable and shows the error code name in the
                    // preview panel.
                    override fun onPlayerError(error: PlaybackException) {
                        val message = getString(
                            R.string.live_preview_error,
                            error.errorCodeName,
                        )
                        showPreviewStatus(message)
                    }
                })
                player.setMediaItem(VideoPlayback.item(item.url))
                player.prepare()
                player.play()
            } catch (error: RuntimeException) {
                // Falha ao criar o player: a lista continua navegável.
                releasePreviewPlayer()
                // Only RuntimeException is caught here; the message carries the exception's class
                // name.
                val message = getString(
                    R.string.live_preview_error,
                    error::class.java.simpleName,
                )
                showPreviewStatus(message)
            }
        }
    }

    private fun showPreviewStatus(message: String) {
        previewStatus.text = message
        previewStatus.visibility = View.VISIBLE
    }

    private fun stopPreview() {
        // Cancelling the job also stops a preview whose access check is still pending.
        previewJob?.cancel()
        previewJob = null
        releasePreviewPlayer()
    }

    private fun releasePreviewPlayer() {
        // A second call finds no player and returns.
        val player = previewPlayer ?: return
        // Field and view are cleared before release, so neither keeps a released player.
        previewPlayer = null
        previewView.player = null
        player.release()
    }

    private fun openListSetup() {
        startActivity(Intent(this, ListSetupActivity::class.java))
    }

    private fun setLoading(loading: Boolean) {
        loadingState.visibility = if (loading) View.VISIBLE else View.GONE
        // Loading hides the empty state, but ending it does not bring it back; callers decide what
        // shows next.
        if (loading) emptyState.visibility = View.GONE
    }

    private fun showEmpty(title: String, message: String, action: String) {
        loadingState.visibility = View.GONE
        emptyState.visibility = View.VISIBLE
        emptyTitle.text = title
        emptyMessage.text = message
        emptyAction.text = action
        // Always re-shows the action button, which applyPlaylist hides again in favorites mode.
        emptyAction.visibility = View.VISIBLE
    }

    private fun showNotice(message: String, action: String) {
        noticeBar.visibility = View.VISIBLE
        noticeText.text = message
        noticeAction.text = action
    }

    private fun hideNotice() {
        noticeBar.visibility = View.GONE
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Back from the cards moves focus to the menu instead of leaving; Back from the menu falls
        // through and closes the screen.
        if (keyCode == KeyEvent.KEYCODE_BACK && cardList.hasFocus()) {
            menuList.requestFocus()
            return true
        }
        // The remote's menu key opens list setup from anywhere on this screen.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            openListSetup()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    /** Re-valida o acesso periodicamente enquanto a tela está em uso. */
    private fun startAccessWatch() {
        // A running watch is not duplicated when onResume repeats.
        if (accessJob?.isActive == true) return
        accessJob = lifecycleScope.launch {
            while (true) {
                // The first check waits a full interval, so resuming runs no immediate check.
                delay(ACCESS_CHECK_INTERVAL_MS)
                val snapshot = app.accessController.check()
                // An unauthorized result ends the loop and the screen; an authorized one refreshes
                // the badge and waits again.
                if (!snapshot.authorized) {
                    showAccessLost(snapshot)
                    return@launch
                }
                updateBadge(snapshot)
            }
        }
    }

    private fun stopAccessWatch() {
        accessJob?.cancel()
        accessJob = null
    }

    private fun updateBadge(snapshot: AccessController.Snapshot) {
        // Only AUTHORIZED snapshots change the badge; other kinds leave its last state.
        if (snapshot.kind == AccessController.Kind.AUTHORIZED) {
            val trialEnd = snapshot.trialEndsAt
            if (trialEnd != null) {
                // Compared in epoch seconds: an end 7200 s after now gives left = 7200, which
                // TimeFormat.remaining formats; an end already past gives a negative value.
                val left = trialEnd - System.currentTimeMillis() / 1000
                statusBadge.visibility = View.VISIBLE
                statusBadge.text = "Teste: " + TimeFormat.remaining(left)
                statusBadge.setTextColor(Color.parseColor("#9FE0FF"))
            } else {
                statusBadge.visibility = View.VISIBLE
                statusBadge.text = "Ativo"
                statusBadge.setTextColor(Color.parseColor("#9BF0BC"))
            }
        }
    }

    private fun showAccessLost(snapshot: AccessController.Snapshot) {
        startActivity(
            Intent(this, ActivationActivity::class.java).apply {
                // CLEAR_TOP clears activities above an existing activation screen, and finish()
                // removes this one; the snapshot status travels as the reason extra.
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
                putExtra("reason", snapshot.status)
            },
        )
        finish()
    }

    companion object {
        /** Mesmo app, categorias diferentes: Filmes e Séries reutilizam a mesma tela. */
        const val EXTRA_KIND = "category_kind"
        /**
         * Private: only this class sets it, through the Favorites menu entry.
         */
        private const val EXTRA_FAVORITES = "favorites_only"
        /**
         * Interval between access checks while resumed: 60,000 ms, one minute.
         */
        const val ACCESS_CHECK_INTERVAL_MS = 60_000L
    }
}
