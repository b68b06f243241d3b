package app.search

import app.common.DelayedAction
import app.ui.ShowResultsRunnable
import com.example.tvmon.ui.search.SearchActivity
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 검색 수행 업무 단위 - 스크래퍼 검사 및 검색 실행
 */
suspend fun SearchTask(activity: SearchActivity, query: String) {
    try {
        val scraper = activity.lazyScraper.value
        
        val results = withContext(Dispatchers.IO) {
            scraper.search(query, 1)
        }
        
        activity.runOnUiThread(ShowResultsRunnable(results, 4, activity))
    } catch (e: CancellationException) {
        // A newer query cancelled this search: nothing failed
        throw e
    } catch (e: Exception) {
        activity.runOnUiThread(DelayedAction(10, activity))
    }
}
