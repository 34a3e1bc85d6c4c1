package br.com.sysarix.ui

import android.view.View
import android.widget.Button
import android.widget.TextView
import br.com.sysarix.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ListSetupActivityTest {
    @Test
    fun opensWithTheLinkFormAndSwitchesToXtream() {
        val activity = Robolectric.buildActivity(ListSetupActivity::class.java).setup().get()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.formUrl).visibility)
        activity.findViewById<Button>(R.id.optionXtream).performClick()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.formUrl).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.formXtream).visibility)
        assertEquals(activity.getString(R.string.list_option_xtream_hint), activity.findViewById<TextView>(R.id.setupSubtitle).text)
    }
}
