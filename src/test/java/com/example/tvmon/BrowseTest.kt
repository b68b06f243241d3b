/*
 * Tests the main browse screen through MainActivity and its single MainFragment, along with the
 * ContentRepository taken from Koin. launch waits until the fragment's adapter ends with the
 * settings row, which the tests treat as the end of the first load. The repository tests check the
 * category cache: fresh pages come from the database, and old or missing ones are fetched. They
 * also check loadedPages, the last page taken for each category, which advances only when a page
 * brings items. Other tests cover loading page two on selection, the screens each click opens, and
 * the site being down.
 */
package com.example.tvmon

import android.view.View
import androidx.leanback.widget.ListRow
import androidx.lifecycle.lifecycleScope
import com.example.tvmon.data.model.Content
import com.example.tvmon.ui.detail.DetailsActivity
import com.example.tvmon.ui.main.MainActivity
import com.example.tvmon.ui.main.MainFragment
import com.example.tvmon.ui.search.SearchActivity
import com.example.tvmon.ui.settings.SettingsActivity
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.java.KoinJavaComponent.get
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import repository.ContentRepository
import support.AppTest

@RunWith(RobolectricTestRunner::class)
class BrowseTest : AppTest() {

    /** With leaveAndReturn, the user leaves the screen and comes back while the first load runs. */
    private fun launch(leaveAndReturn: Boolean = false): MainFragment {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        if (leaveAndReturn) controller.pause().stop().start().resume()
        val fragment = controller.get().supportFragmentManager.fragments.single() as MainFragment
        // Reading the last row's header needs at least one row, hence the size check ahead of it.
        waitUntil { fragment.adapter.size() > 0 && row(fragment, fragment.adapter.size() - 1).headerItem.name == "설정" }
        return fragment
    }

    private fun row(fragment: MainFragment, i: Int) = fragment.adapter.get(i) as ListRow

    private fun titles(row: ListRow) = (0 until row.adapter.size()).map { (row.adapter.get(it) as Content).title }

    private val repository get() = get<ContentRepository>(ContentRepository::class.java)

    @Test
    fun launchShowsARowPerServedCategoryThenSettings() {
        val fragment = launch()
        val headers = (0 until fragment.adapter.size()).map { row(fragment, it).headerItem.name }
        // Row 0 carries the popular category name that ScraperTest also expects, and row 1 holds
        // drama's first page of six titles.
        assertEquals(listOf("인기영상", "드라마", "영화", "예능", "해외드라마", "애니메이션", "설정"), headers)
        assertEquals(listOf("봄날의 약속", "사랑의 온도차", "검은 파도", "우리들의 식탁", "달빛 서점", "마지막 열차"), titles(row(fragment, 1)))
        // Compared by equals against a new instance, so the check relies on SettingsItem's
        // equality, not identity.
        assertEquals(MainFragment.SettingsItem(), row(fragment, 6).adapter.get(0))
    }

    @Test
    fun returningDuringTheFirstLoadAddsEachRowOnce() {
        val fragment = launch(leaveAndReturn = true)
        // With no child jobs left in the fragment's scope, every load has ended, and seven rows
        // means no row was added twice.
        waitUntil { fragment.lifecycleScope.coroutineContext[Job]!!.children.none() }
        assertEquals(7, fragment.adapter.size())
    }

    @Test
    fun theCacheServesFreshPagesAndRefetchesEmptyOrOldOnes() = runBlocking {
        launch()
        val repo = repository
        val cached = repo.fetchCategoryWithCache("movie", 1)
        // launch has already fetched movie page 1, so this read is served from the cache.
        assertTrue(cached.fromCache)
        assertEquals(listOf("별을 쫓는 아이", "고요한 밤", "사막의 왕"), cached.items.map { it.title })
        // A page 2 that repeats page 1's titles leaves the cached page 1 whole
        val popular = repo.fetchCategoryWithCache("popular", 1).items.map { it.title }
        // Popular page 2 must repeat all of page 1's titles for the check below to show that page
        // 1 survives in the cache.
        assertTrue(repo.fetchCategoryWithCache("popular", 2).items.map { it.title }.containsAll(popular))
        val popularAgain = repo.fetchCategoryWithCache("popular", 1)
        assertTrue(popularAgain.fromCache)
        assertEquals(popular, popularAgain.items.map { it.title })
        // An old page goes to the site, and so does one with nothing cached
        val old = System.currentTimeMillis() - 31 * 60 * 1000
        // The DAO calls run on the IO dispatcher; getContents and then insertAll rewrite movie
        // page 1 with the older cachedAt.
        withContext(Dispatchers.IO) { repo.dao.insertAll(repo.dao.getContents("movie", 1).map { it.copy(cachedAt = old) }) }
        assertFalse(repo.fetchCategoryWithCache("movie", 1).fromCache)
        // sisa has no row after launch, so nothing is cached for its page 1.
        assertFalse(repo.fetchCategoryWithCache("sisa", 1).fromCache)
        // Only a page 1 from the site resets loadedPages
        repo.loadedPages["drama"] = 5
        assertFalse(repo.fetchCategoryWithCache("drama", 2).fromCache)
        // The page-2 fetch leaves the preset 5 in place.
        assertEquals(5, repo.loadedPages["drama"])
        // Emptying the table forces the next page-1 read to go to the site.
        withContext(Dispatchers.IO) { repo.dao.deleteAll() }
        repo.fetchCategoryWithCache("drama", 1)
        assertEquals(1, repo.loadedPages["drama"])
    }

    @Test
    fun selectingAnItemInALongRowAppendsPageTwoOnce() {
        val fragment = launch()
        val drama = row(fragment, 1)
        // Selecting the same item twice must still end with eight items, six from page 1 and two
        // from page 2, so page 2 is added only once.
        repeat(2) {
            fragment.onItemSelected(null, drama.adapter.get(0), null, drama)
            waitUntil { drama.adapter.size() == 8 }
        }
        // settle() gives a second page-2 load time to arrive, so a duplicate would show up in the
        // titles read next.
        settle()
        assertEquals(listOf("첫사랑 레시피", "바람의 정원"), titles(drama).drop(6))
        // A short row loads no more
        val movies = row(fragment, 2)
        // Movie page 1 holds only three items, and selecting in that row must leave it at three.
        fragment.onItemSelected(null, movies.adapter.get(0), null, movies)
        settle()
        assertEquals(3, movies.adapter.size())
    }

    @Test
    fun loadMoreAsksTheNextPageAndAdvancesOnlyOnItems() = runBlocking {
        launch()
        val repo = repository
        assertEquals(1, repo.loadedPages["drama"])
        // launch left loadedPages at 1, so page 2 is asked for; its two titles are also stored
        // under page 2.
        assertEquals(listOf("첫사랑 레시피", "바람의 정원"), repo.loadMoreForCategory("drama").map { it.title })
        assertEquals(2, repo.loadedPages["drama"])
        assertEquals(2, withContext(Dispatchers.IO) { repo.dao.getContents("drama", 2) }.size)
        // Page 3 brings nothing, and the empty result leaves loadedPages at 2.
        assertTrue(repo.loadMoreForCategory("drama").isEmpty())
        assertEquals(2, repo.loadedPages["drama"])
    }

    @Test
    fun cardsTheSearchOrbAndSettingsOpenTheirScreens() {
        val fragment = launch()
        val activity = shadowOf(fragment.requireActivity())
        // The movie row's second card; an equal Content must arrive as the extra_content extra.
        val content = row(fragment, 2).adapter.get(1) as Content
        fragment.onItemClicked(null, content, null, row(fragment, 2))
        val details = activity.nextStartedActivity
        assertEquals(DetailsActivity::class.java.name, details.component!!.className)
        assertEquals(content, details.getParcelableExtra<Content>("extra_content"))
        // The title view's search affordance is the search orb, and clicking it opens
        // SearchActivity.
        fragment.titleViewAdapter.searchAffordanceView.performClick()
        assertEquals(SearchActivity::class.java.name, activity.nextStartedActivity.component!!.className)
        // A SettingsItem click with no row still opens SettingsActivity.
        fragment.onItemClicked(null, MainFragment.SettingsItem(), null, null)
        assertEquals(SettingsActivity::class.java.name, activity.nextStartedActivity.component!!.className)
    }

    @Test
    fun withTheSiteDownOnlySettingsAndTheToast() {
        // The down marker makes every fetch fail; AppTest's teardown deletes it.
        File(standIn, "down").createNewFile()
        val fragment = launch()
        // Only the settings row remains, along with the category-failure toast.
        assertEquals(1, fragment.adapter.size())
        assertEquals("카테고리를 불러오지 못했습니다", ShadowToast.getTextOfLatestToast())
    }
}
