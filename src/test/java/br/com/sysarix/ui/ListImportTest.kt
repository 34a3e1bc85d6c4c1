/*
 * Drives ListSetupActivity's import form against listServer. The helpers type into fields, click
 * import, wait until the button is enabled again and return the status text. The tests cover a
 * link list saved to listStore and followed by MainActivity, keeping the stored list when a later
 * import fails, an Xtream import, validation messages and a refused Xtream password.
 */
package br.com.sysarix.ui

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import br.com.sysarix.R
import br.com.sysarix.app
import br.com.sysarix.core.ListConfig
import br.com.sysarix.listServer
import br.com.sysarix.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ListImportTest {
    private val server = listServer()

    @After
    fun stop() = server.stop()

    private fun setup() = Robolectric.buildActivity(ListSetupActivity::class.java).setup().get()

    private fun ListSetupActivity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    /**
     * The button stays disabled while an import runs, so waiting for it to be enabled again marks
     * the end before the status is read.
     */
    private fun ListSetupActivity.import(): String {
        findViewById<Button>(R.id.setupImport).performClick()
        waitUntil { findViewById<Button>(R.id.setupImport).isEnabled }
        return findViewById<TextView>(R.id.setupStatus).text.toString()
    }

    @Test
    fun linkListIsImportedStoredAndKeptWhenTheNextImportFails() {
        val url = server.baseUrl() + "/list.m3u"
        val activity = setup()
        activity.type(R.id.inputUrl, url)
        activity.type(R.id.inputListName, "Minha TV")
        activity.type(R.id.inputEpg, server.baseUrl() + "/guide.xml")
        assertEquals(activity.getString(R.string.list_saved), activity.import())
        // The saved config keeps the typed name and the EPG link as well as the url.
        assertEquals(ListConfig.PlaylistUrl(url, false, "Minha TV", server.baseUrl() + "/guide.xml"), app.listStore.config)
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)

        val again = setup()
        // A new form is prefilled from the stored config.
        assertEquals(url, again.findViewById<EditText>(R.id.inputUrl).text.toString())
        again.type(R.id.inputUrl, server.baseUrl() + "/missing.m3u")
        val status = again.import()
        // The status joins the HTTP 404 error and the notice that the previous list was kept, and
        // listStore still holds the first url.
        assertTrue(status, status.startsWith("O servidor da lista respondeu com erro HTTP 404."))
        assertTrue(status.endsWith(again.getString(R.string.list_previous_kept)))
        assertEquals(url, (app.listStore.config as ListConfig.PlaylistUrl).url)
    }

    @Test
    fun xtreamListIsImported() {
        val activity = setup()
        activity.findViewById<Button>(R.id.optionXtream).performClick()
        activity.type(R.id.inputServer, server.baseUrl().removePrefix("http://") + "/")
        activity.type(R.id.inputUser, "demo")
        activity.type(R.id.inputPassword, "demo123")
        assertEquals(activity.getString(R.string.list_saved), activity.import())
        // The server is stored as typed, without a scheme and with the trailing slash.
        assertEquals(ListConfig.Xtream(server.baseUrl().removePrefix("http://") + "/", "demo", "demo123"), app.listStore.config)
        assertTrue(server.hits("/player_api.php") >= 7)
    }

    @Test
    fun formValidationMessages() {
        val activity = setup()
        activity.type(R.id.inputUrl, "ftp://lista")
        assertEquals(activity.getString(R.string.list_invalid_url), activity.import())
        activity.type(R.id.inputUrl, server.baseUrl() + "/list.m3u")
        activity.type(R.id.inputEpg, "guia")
        assertTrue(activity.import().startsWith("Informe um link EPG válido"))
        // The EPG field is cleared so that its error does not hide the Xtream check that follows.
        activity.type(R.id.inputEpg, "")
        activity.findViewById<Button>(R.id.optionXtream).performClick()
        assertEquals(View.GONE to View.VISIBLE, activity.findViewById<View>(R.id.formUrl).visibility to activity.findViewById<View>(R.id.formXtream).visibility)
        assertEquals(activity.getString(R.string.list_option_xtream_hint), activity.findViewById<TextView>(R.id.setupSubtitle).text)
        activity.type(R.id.inputServer, "painel.tv")
        activity.type(R.id.inputPassword, "   ")
        // The user field is empty and the password is blank spaces, so the import is refused.
        assertEquals(activity.getString(R.string.list_invalid_xtream), activity.import())
        // None of the refused attempts saved anything.
        assertEquals(null, app.listStore.config)
    }

    @Test
    fun wrongXtreamPasswordIsReported() {
        val activity = setup()
        activity.findViewById<Button>(R.id.optionXtream).performClick()
        activity.type(R.id.inputServer, server.baseUrl())
        activity.type(R.id.inputUser, "demo")
        activity.type(R.id.inputPassword, "errada")
        assertEquals("Usuário ou senha do Xtream Codes não conferem.", activity.import())
    }
}
