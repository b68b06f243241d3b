package app.ui

import com.example.tvmon.data.model.SearchResult
import com.example.tvmon.ui.search.SearchActivity

/** Lists a search's results on the search screen. */
class ShowResultsRunnable(
    private val results: SearchResult,
    private val kind: Int,
    private val activity: SearchActivity
) : Runnable {
    override fun run() {
        activity.resultsAdapter.updateResults(results.results)
    }
}
