/*
 * Drives SearchActivity under Robolectric. Setting a query on its search view starts a search
 * coroutine in the activity's lifecycleScope. The tests wait on the results adapter's item count,
 * then read the title and category text of each laid-out row. They check that a newer query
 * cancels the running one with no failure toast, and that a one-letter submit or a blank change
 * starts nothing. They also check that an initial_query extra is filled in and searched, that
 * clicking a row opens DetailsActivity, and that a failing SearchTask shows the toast.
 */
package app.search

import android.content.Intent
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.example.tvmon.R
import com.example.tvmon.data.model.Content
import com.example.tvmon.ui.detail.DetailsActivity
import com.example.tvmon.ui.search.SearchActivity
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import support.AppTest

@RunWith(RobolectricTestRunner::class)
class SearchTest : AppTest() {

    /**
     * setup() takes the activity through create, start and resume so its views exist; a null
     * intent leaves Robolectric to build a default one.
     */
    private fun open(intent: Intent? = null) = Robolectric.buildActivity(SearchActivity::class.java, intent).setup().get()

    /** Each shown result's title and category. */
    private fun shown(activity: SearchActivity): List<String> {
        val list = activity.resultsView
        // The list adds child views only once it has been measured and laid out; 1000 by 4000
        // pixels is room enough for the few results these queries return.
        list.measure(0, 0)
        list.layout(0, 0, 1000, 4000)
        return (0 until list.childCount).map { list.getChildAt(it) }
            .map { "${it.findViewById<TextView>(R.id.title).text}/${it.findViewById<TextView>(R.id.category).text}" }
    }

    @Test
    fun typingListsMatchingTitlesAndAnotherQueryReplacesThem() {
        val activity = open()
        activity.searchView.setQuery("사랑", false)
        waitUntil { activity.resultsAdapter.itemCount == 2 }
        assertEquals(listOf("사랑의 온도차/drama", "첫사랑 레시피/drama"), shown(activity))
        activity.searchView.setQuery("고요", false)
        waitUntil { activity.resultsAdapter.itemCount == 1 }
        assertEquals(listOf("고요한 밤/movie"), shown(activity))
    }

    @Test
    fun aNewQueryCancelsTheSearchUnderWayWithNoFailureToast() {
        val activity = open()
        activity.searchView.setQuery("사랑", false)
        // Right after the first query, the lifecycleScope's Job has exactly one child, that
        // search; single() fails if the query started none or several.
        val earlier = activity.lifecycleScope.coroutineContext[Job]!!.children.single()
        activity.searchView.setQuery("고요", false)
        // The earlier job must already be cancelled when the second setQuery returns, before the
        // main looper has run.
        assertTrue(earlier.isCancelled)
        waitUntil { earlier.isCompleted && activity.resultsAdapter.itemCount == 1 }
        // settle() gives a late failure from the cancelled search time to surface, so the
        // null-toast check below would catch it.
        settle()
        assertEquals(listOf("고요한 밤/movie"), shown(activity))
        assertEquals(null, ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aOneLetterSubmitAndABlankChangeStartNoSearch() {
        val activity = open()
        val listener = SearchQueryListener(activity)
        listener.onQueryTextSubmit("사")
        listener.onQueryTextChange("   ")
        // Neither call adds a child to the lifecycleScope's Job, so no search was started; the
        // two-letter submit below adds exactly one.
        assertEquals(0, activity.lifecycleScope.coroutineContext[Job]!!.children.count())
        listener.onQueryTextSubmit("사랑")
        assertEquals(1, activity.lifecycleScope.coroutineContext[Job]!!.children.count())
    }

    @Test
    fun theInitialQueryIsFilledInAndSearched() {
        val intent = Intent(RuntimeEnvironment.getApplication(), SearchActivity::class.java).putExtra("initial_query", "런던")
        val activity = open(intent)
        assertEquals("런던", activity.searchView.query.toString())
        waitUntil { activity.resultsAdapter.itemCount == 1 }
        assertEquals(listOf("런던의 탐정/world"), shown(activity))
    }

    @Test
    fun clickingAResultOpensItsDetails() {
        val activity = open()
        activity.searchView.setQuery("하늘", false)
        waitUntil { activity.resultsAdapter.itemCount == 1 }
        // Called only for its measure and layout, so that child 0 exists to be clicked.
        shown(activity)
        activity.resultsView.getChildAt(0).performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(DetailsActivity::class.java.name, intent.component!!.className)
        assertEquals("https://tvmon.site/animation/501", intent.getParcelableExtra<Content>("extra_content")!!.url)
    }

    @Test
    fun aSearchThatThrowsShowsTheFailureToast() = runBlocking {
        // Not yet created, the screen has no results list to show results in
        val activity = Robolectric.buildActivity(SearchActivity::class.java).get()
        // The failure toast is expected as soon as SearchTask returns, with no looper run or wait
        // in between.
        SearchTask(activity, "사랑")
        assertEquals("검색에 실패했습니다", ShadowToast.getTextOfLatestToast())
    }
}
