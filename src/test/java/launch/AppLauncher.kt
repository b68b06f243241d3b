/*
 * Asks the package manager for the app's launch intent, loads the activity class named in it, and
 * builds that activity with the intent. It then finds the single BrowseSupportFragment and waits
 * up to 30 seconds for the settings row to come last. Finally it prints the fragment's title and,
 * for each row, its header followed by its card titles.
 */
package launch

import android.app.Activity
import androidx.leanback.app.BrowseSupportFragment
import androidx.leanback.widget.ListRow
import androidx.fragment.app.FragmentActivity
import com.example.tvmon.data.model.Content
import com.example.tvmon.ui.main.MainFragment
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import support.AppTest

/**
 * The host's part for `run.sh app` (not a test: Surefire runs it only by name): starts the
 * manifest's launcher activity under Robolectric, lets it load and prints the browse rows.
 */
@RunWith(RobolectricTestRunner::class)
class AppLauncher : AppTest() {
    @Test
    fun run() {
        val context = RuntimeEnvironment.getApplication()
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(type, intent).setup().get() as FragmentActivity
        val browse = activity.supportFragmentManager.fragments.filterIsInstance<BrowseSupportFragment>().single()
        // A lambda, so each call reads the adapter afresh and sees rows added while waiting.
        val rows = { (0 until browse.adapter.size()).map { browse.adapter.get(it) as ListRow } }
        waitUntil(30000) { rows().lastOrNull()?.headerItem?.name == "설정" }
        println("== ${browse.title}")
        for (row in rows()) {
            // A card is either Content, printed by its title, or a SettingsItem; any other type
            // fails the cast.
            val cards = (0 until row.adapter.size()).map { row.adapter.get(it).let { c -> (c as? Content)?.title ?: (c as MainFragment.SettingsItem).title } }
            println("[${row.headerItem.name}] ${cards.joinToString(" | ")}")
        }
        println("== end")
    }
}
