package app.detail

import android.content.Intent
import androidx.leanback.widget.Action
import androidx.leanback.widget.DetailsOverviewRow
import androidx.leanback.widget.ListRow
import app.tasks.TaskRunnable
import com.example.tvmon.data.model.Content
import com.example.tvmon.data.model.Episode
import com.example.tvmon.ui.detail.DetailsActivity
import com.example.tvmon.ui.playback.PlaybackActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import support.AppTest

@RunWith(RobolectricTestRunner::class)
class DetailsTest : AppTest() {
    private val series = Content("", "사랑의 온도차", "https://tvmon.site/drama/102", "https://tvmon.site/img/poster/102.png", "drama")

    private fun open(content: Content, rows: Int): DetailsFragment {
        val intent = Intent(RuntimeEnvironment.getApplication(), DetailsActivity::class.java).putExtra("extra_content", content)
        val activity = Robolectric.buildActivity(DetailsActivity::class.java, intent).setup().get()
        val fragment = activity.supportFragmentManager.fragments.single() as DetailsFragment
        waitUntil { fragment.rowsAdapter.size() == rows && fragment.contentDetail != null }
        return fragment
    }

    private fun overview(fragment: DetailsFragment) = (fragment.rowsAdapter.get(0) as DetailsOverviewRow).item as Content

    private fun headers(fragment: DetailsFragment) = (1 until fragment.rowsAdapter.size()).map { (fragment.rowsAdapter.get(it) as ListRow).headerItem.name }

    private fun click(fragment: DetailsFragment, item: Any) = fragment.onItemViewClickedListener.onItemClicked(null, item, null, null)

    private fun nextPlayback(fragment: DetailsFragment): Intent {
        val activity = shadowOf(fragment.requireActivity())
        waitUntil { activity.peekNextStartedActivity() != null }
        return activity.nextStartedActivity.also { assertEquals(PlaybackActivity::class.java.name, it.component!!.className) }
    }

    @Test
    fun aSeriesShowsItsOverviewEpisodesAndCast() {
        val fragment = open(series, 3)
        val card = overview(fragment)
        assertEquals("사랑의 온도차", card.title)
        assertEquals("2020", card.date)
        assertEquals("같은 회사에 다니는 두 사람이 서로 다른 속도로 사랑에 빠지는 로맨스.", card.synopsis)
        assertEquals(listOf("에피소드", "출연진"), headers(fragment))
        val episodes = (fragment.rowsAdapter.get(1) as ListRow).adapter
        assertEquals(12, episodes.size())
        assertEquals("12화", (episodes.get(0) as Episode).title)
    }

    @Test
    fun playOpensTheFirstEpisodeOrTheTitlesOwnPage() {
        val fragment = open(series, 3)
        click(fragment, Action(1, "재생"))
        val intent = nextPlayback(fragment)
        assertEquals("https://tvmon.site/drama/102/12", intent.getStringExtra("extra_url"))
        assertEquals("사랑의 온도차", intent.getStringExtra("extra_title"))
        val movie = open(Content("", "고요한 밤", "https://tvmon.site/movie/202", "", "movie"), 2)
        assertEquals(listOf("출연진"), headers(movie))
        click(movie, Action(1, "재생"))
        assertEquals("https://tvmon.site/movie/202", nextPlayback(movie).getStringExtra("extra_url"))
    }

    @Test
    fun anEpisodeOpensPlaybackOfThatEpisode() {
        val fragment = open(series, 3)
        val episode = (fragment.rowsAdapter.get(1) as ListRow).adapter.get(9) as Episode
        click(fragment, episode)
        val intent = nextPlayback(fragment)
        assertEquals("https://tvmon.site/drama/102/3", intent.getStringExtra("extra_url"))
        assertEquals("3화", intent.getStringExtra("extra_title"))
    }

    @Test
    fun refreshReloadsWithOneEpisodesAndOneCastRow() {
        val fragment = open(series, 3)
        val before = fragment.contentDetail
        click(fragment, Action(3, "새로고침"))
        waitUntil { fragment.contentDetail !== before }
        settle()
        assertEquals(listOf("에피소드", "출연진"), headers(fragment))
    }

    @Test
    fun aTitleTheSiteLacksKeepsTheCardsTitle() {
        val missing = Content("", "없는 제목", "https://tvmon.site/drama/999", "", "drama")
        val intent = Intent(RuntimeEnvironment.getApplication(), DetailsActivity::class.java).putExtra("extra_content", missing)
        val fragment = Robolectric.buildActivity(DetailsActivity::class.java, intent).setup().get()
            .supportFragmentManager.fragments.single() as DetailsFragment
        settle()
        assertEquals(1, fragment.rowsAdapter.size())
        assertEquals("없는 제목", overview(fragment).title)
    }

    @Test
    fun taskRunnableUpdatesTheOverviewRowAndRemovesRows() = runBlocking {
        val fragment = open(series, 3)
        val row = fragment.rowsAdapter.get(0) as DetailsOverviewRow
        val detail = fragment.detailRepository.loadDetail("https://tvmon.site/drama/105", "drama")
        val placeholder = row.imageDrawable
        TaskRunnable(fragment, 5, detail).run()
        assertEquals("달빛 서점", overview(fragment).title)
        assertEquals("https://tvmon.site/img/poster/105.png", overview(fragment).thumbnail)
        waitUntil { row.imageDrawable !== placeholder }
        assertNotSame(placeholder, row.imageDrawable)
        TaskRunnable(fragment, 6, fragment.rowsAdapter.get(2)).run()
        assertEquals(listOf("에피소드"), headers(fragment))
    }
}
