/*
 * Checks TvmonScraper against the pages kept in the folder named by the standin.dir property. The
 * tests cover a category listing with absolute links and a page count, the popular listing
 * spanning several categories, a title's detail with its episodes, search filtering, and failures.
 * Each test calls the suspend methods inside runBlocking. The last test creates a "down" marker
 * file in that folder so fetches fail, and deletes it in finally so later tests see the site up
 * again.
 */
package app.scraper

import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ScraperTest {
    /**
     * JUnit 4 builds a new ScraperTest for each test method, so no state carries over between
     * tests through this field.
     */
    private val scraper = TvmonScraper()

    @Test
    fun categoryPagesGiveAbsoluteUrlsAndTheMaxPage() = runBlocking {
        val first = scraper.getCategory("drama", 1)
        assertTrue(first.success)
        assertEquals(6, first.items.size)
        assertEquals("https://tvmon.site/drama/101", first.items[0].url)
        assertEquals("https://tvmon.site/img/poster/101.png", first.items[0].thumbnail)
        // Page 1 holds six items and the listing reports two pages, so the page-2 call below reads
        // the last page.
        assertEquals(2, first.pagination.maxPage)
        val second = scraper.getCategory("drama", 2)
        assertEquals(listOf("첫사랑 레시피", "바람의 정원"), second.items.map { it.title })
    }

    @Test
    fun popularGivesTitlesAcrossCategories() = runBlocking {
        val popular = scraper.getCategory("popular", 1)
        assertEquals("인기영상", popular.category)
        assertEquals(setOf("drama", "movie", "ent", "world", "animation"), popular.items.map { it.category }.toSet())
        assertEquals("102", popular.items[1].id)
        // A lazy-loaded poster has only data-src
        assertEquals("https://tvmon.site/img/poster/107.png", popular.items.single { it.id == "107" }.thumbnail)
    }

    @Test
    fun detailGivesItsFieldsAndEpisodesHighestFirst() = runBlocking {
        val detail = scraper.loadDetail("https://tvmon.site/drama/102", "drama")
        assertTrue(detail.success)
        assertEquals("사랑의 온도차", detail.title)
        assertTrue(detail.synopsis.startsWith("같은 회사에 다니는"))
        assertEquals("2020", detail.date)
        assertEquals("한국", detail.country)
        assertEquals(listOf("박서연", "정민호", "최유리"), detail.cast.map { it.name })
        // Episodes are listed from 12 down to 1, and the play URL points at the highest one,
        // episode 12.
        assertEquals((12 downTo 1).map { "$it" }, detail.episodes.map { it.number })
        assertEquals("https://tvmon.site/drama/102/12", detail.playUrl)
        // An episode page's URL leads back to the title's detail
        assertEquals("사랑의 온도차", scraper.loadDetail("https://tvmon.site/drama/102/3", null).title)
    }

    @Test
    fun searchGivesOnlyMatchingTitles() = runBlocking {
        val result = scraper.search("사랑", 1)
        assertEquals(listOf("사랑의 온도차", "첫사랑 레시피"), result.results.map { it.title })
        assertEquals("drama", result.results[0].category)
        assertEquals("https://tvmon.site/drama/102", result.results[0].url)
        assertEquals("https://tvmon.site/img/poster/107.png", result.results[1].thumbnail)
    }

    @Test
    fun unknownCategoryAndFailedFetchesGiveNoSuccess() = runBlocking {
        assertFalse(scraper.getCategory("nothing", 1).success)
        // A bare id with no category path, "999", is expected to give success false rather than
        // throw.
        assertFalse(scraper.loadDetail("999", "drama").success)
        val down = File(System.getProperty("standin.dir"), "down")
        down.createNewFile()
        try {
            val result = scraper.getCategory("drama", 1)
            // With the marker present, a failed fetch gives success false and an empty item list,
            // with no exception reaching the test.
            assertFalse(result.success)
            assertTrue(result.items.isEmpty())
            assertFalse(scraper.search("사랑", 1).success)
        } finally {
            down.delete()
        }
    }
}
