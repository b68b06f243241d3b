package com.example.tvmon

import androidx.leanback.widget.ListRow
import com.example.tvmon.data.model.Content
import com.example.tvmon.ui.main.MainActivity
import com.example.tvmon.ui.main.MainFragment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import support.AppTest

@RunWith(RobolectricTestRunner::class)
class BrowseTest : AppTest() {

    private fun launch(): MainFragment {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val fragment = activity.supportFragmentManager.fragments.single() as MainFragment
        waitUntil { fragment.adapter.size() > 0 && header(fragment, fragment.adapter.size() - 1) == "설정" }
        return fragment
    }

    private fun header(fragment: MainFragment, i: Int) = (fragment.adapter.get(i) as ListRow).headerItem.name

    private fun titles(row: ListRow) = (0 until row.adapter.size()).map { (row.adapter.get(it) as Content).title }

    @Test
    fun launchShowsARowPerServedCategoryThenSettings() {
        val fragment = launch()
        val headers = (0 until fragment.adapter.size()).map { header(fragment, it) }
        assertEquals(listOf("인기영상", "드라마", "영화", "예능", "해외드라마", "애니메이션", "설정"), headers)
        val drama = fragment.adapter.get(1) as ListRow
        assertEquals(listOf("봄날의 약속", "사랑의 온도차", "검은 파도", "우리들의 식탁", "달빛 서점", "마지막 열차"), titles(drama))
    }
}
