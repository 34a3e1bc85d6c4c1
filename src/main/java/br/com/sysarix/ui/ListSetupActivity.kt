/*
 * Lets the user set up a playlist source, either a direct http(s) link or server, user and
 * password credentials, plus an optional list name and EPG link, and then imports it. onCreate
 * binds the views, shows the URL form, then prefills from the stored config, which may switch to
 * the credentials form. Import turns the active form into a ListConfig, loads it through the
 * repository in a coroutine, and on success saves it and opens MainActivity. On failure it shows
 * the message and saves nothing. The mode field decides which form is visible and which fields
 * buildConfig reads.
 */
package br.com.sysarix.ui

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope

import br.com.sysarix.App
import br.com.sysarix.BuildConfig
import br.com.sysarix.R
import br.com.sysarix.core.ListConfig
import br.com.sysarix.list.PlaylistRepository

import kotlinx.coroutines.launch

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

class ListSetupActivity : AppCompatActivity() {
    private enum class Mode { URL, XTREAM }

    private lateinit var app: App
    private lateinit var optionUrl: Button
    private lateinit var optionXtream: Button
    private lateinit var formUrl: View
    private lateinit var formXtream: View
    private lateinit var inputUrl: EditText
    private lateinit var inputListName: EditText
    private lateinit var inputEpg: EditText
    private lateinit var inputServer: EditText
    private lateinit var inputUser: EditText
    private lateinit var inputPassword: EditText
    private lateinit var setupSubtitle: TextView
    private lateinit var setupStatus: TextView
    private lateinit var setupProgress: ProgressBar
    private lateinit var setupImport: Button
    private lateinit var setupBack: Button
    /**
     * Changed only through selectMode, which also keeps form visibility, subtitle and focus in
     * step with it.
     */
    private var mode: Mode = Mode.URL

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_list_setup)
        app = application as App
        bindViews()
        // Selecting URL first means that a missing or local-file config still leaves a visible
        // form, because prefill switches mode only for URL or credential configs.
        selectMode(Mode.URL)
        prefill()
    }

    private fun bindViews() {
        optionUrl = findViewById(R.id.optionUrl)
        optionXtream = findViewById(R.id.optionXtream)
        formUrl = findViewById(R.id.formUrl)
        formXtream = findViewById(R.id.formXtream)
        inputUrl = findViewById(R.id.inputUrl)
        inputListName = findViewById(R.id.inputListName)
        inputEpg = findViewById(R.id.inputEpg)
        inputServer = findViewById(R.id.inputServer)
        inputUser = findViewById(R.id.inputUser)
        inputPassword = findViewById(R.id.inputPassword)
        setupSubtitle = findViewById(R.id.setupSubtitle)
        setupStatus = findViewById(R.id.setupStatus)
        setupProgress = findViewById(R.id.setupProgress)
        setupImport = findViewById(R.id.setupImport)
        setupBack = findViewById(R.id.setupBack)

        optionUrl.setOnClickListener { selectMode(Mode.URL) }
        optionXtream.setOnClickListener { selectMode(Mode.XTREAM) }
        setupImport.setOnClickListener { importList() }
        setupBack.setOnClickListener { finish() }
        // Clears a stale validation or import message when the user returns to the link field.
        inputUrl.setOnFocusChangeListener { _, hasFocus -> if (hasFocus) setupStatus.text = "" }
    }

    private fun prefill() {
        // The EPG link is restored for every stored config type, including a local file, and is
        // empty when nothing is stored.
        inputEpg.setText(app.listStore.config?.epgUrl.orEmpty())
        when (val config = app.listStore.config) {
            is ListConfig.PlaylistUrl -> {
                inputListName.setText(config.name)
                inputUrl.setText(config.url)
                selectMode(Mode.URL)
            }
            is ListConfig.LocalFile -> Unit
            is ListConfig.Xtream -> {
                inputListName.setText(config.name)
                inputServer.setText(config.server)
                inputUser.setText(config.username)
                inputPassword.setText(config.password)
                selectMode(Mode.XTREAM)
            }
            null -> Unit
        }
    }

    private fun selectMode(newMode: Mode) {
        mode = newMode
        // Clearing the status keeps an error from one form from showing under the other.
        setupStatus.text = ""
        setupSubtitle.setText(
            if (newMode == Mode.URL) R.string.list_option_url_hint else R.string.list_option_xtream_hint
        )
        formUrl.isVisible = newMode == Mode.URL
        formXtream.isVisible = newMode == Mode.XTREAM
        when (newMode) {
            Mode.URL -> inputUrl.requestFocus()
            Mode.XTREAM -> inputServer.requestFocus()
        }
    }

    private fun importList() {
        // A null result means validation failed, and buildConfig has already written the reason
        // into setupStatus, so no load starts.
        val config = buildConfig() ?: return
        // Disabling the import button stops a second tap from launching a parallel load while this
        // one runs.
        setBusy(true)
        setupStatus.text = getString(R.string.list_importing)
        // The coroutine is tied to this activity's lifecycle, so it is cancelled if the screen is
        // destroyed mid-import.
        lifecycleScope.launch {
            when (val result = app.playlistRepository.load(config, true)) {
                is PlaylistRepository.Result.Success -> {
                    // The repository's returned config is stored rather than the one built from
                    // the form.
                    app.listStore.save(result.config)
                    setupStatus.text = getString(R.string.list_saved)
                    setBusy(false)
                    // Timing values are logged only in debug builds and only when the repository
                    // supplied them.
                    result.timing?.let { timing ->
                        if (BuildConfig.DEBUG) {
                            Log.d(
                                "PlaylistImport",
                                "loadMs=${timing.networkAndReadMs} receiveMs=${timing.playlistReadMs} saveMs=${timing.saveMs}",
                            )
                        }
                    }
                    startActivity(Intent(this@ListSetupActivity, MainActivity::class.java))
                    finish()
                }
                is PlaylistRepository.Result.Failure -> {
                    // When an earlier list is stored, the error gets a second line saying it was
                    // kept, because this failed import saved nothing over it.
                    setupStatus.text = if (app.listStore.config != null) {
                        "${result.message}\n${getString(R.string.list_previous_kept)}"
                    } else {
                        result.message
                    }
                    setBusy(false)
                }
            }
        }
    }

    private fun buildConfig(): ListConfig? {
        val listName = inputListName.text.toString().trim()
        val epgUrl = inputEpg.text.toString().trim()
        // An empty EPG link is accepted. A non-empty one must parse as an HTTP URL, so
        // "example.com/epg", with no scheme, is rejected.
        if (epgUrl.isNotEmpty() && epgUrl.toHttpUrlOrNull() == null) {
            setupStatus.text = "Informe um link EPG válido, começando com http:// ou https://."
            return null
        }
        return when (mode) {
            Mode.URL -> {
                val value = inputUrl.text.toString().trim()
                if (!value.startsWith("http://") && !value.startsWith("https://")) {
                    setupStatus.text = getString(R.string.list_invalid_url)
                    return null
                }
                ListConfig.PlaylistUrl(value, false, listName, epgUrl)
            }
            Mode.XTREAM -> {
                val server = inputServer.text.toString().trim()
                val user = inputUser.text.toString().trim()
                // The password is not trimmed, so surrounding spaces are kept. The blank check
                // below still rejects a password made only of whitespace.
                val password = inputPassword.text.toString()
                if (server.isBlank() || user.isBlank() || password.isBlank()) {
                    setupStatus.text = getString(R.string.list_invalid_xtream)
                    return null
                }
                ListConfig.Xtream(server, user, password, listName, epgUrl)
            }
        }
    }

    /**
     * The button label switches to the importing text while busy, so it matches the status message
     * set in importList.
     */
    private fun setBusy(busy: Boolean) {
        setupProgress.isVisible = busy
        setupImport.isEnabled = !busy
        setupImport.setText(if (busy) R.string.list_importing else R.string.list_import)
    }
}
