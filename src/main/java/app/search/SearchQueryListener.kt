/*
 * Turns SearchView text events into searches in the activity's lifecycle scope, so they stop when
 * the activity is destroyed. Both callbacks cancel the running searchJob before launching
 * SearchTask, so only the newest launch is left uncancelled.
 */
package app.search

import androidx.appcompat.widget.SearchView
import androidx.lifecycle.lifecycleScope
import com.example.tvmon.ui.search.SearchActivity
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class SearchQueryListener(private val activity: SearchActivity) : SearchView.OnQueryTextListener {

    /** The search under way; a new query cancels it, so an older result never replaces a newer one. */
    private var searchJob: Job? = null

    override fun onQueryTextSubmit(query: String?): Boolean {
        if (query != null && query.length >= 2) {
             searchJob?.cancel()
             searchJob = activity.lifecycleScope.launch {
                 SearchTask(activity, query)
            }
        }
        // Returning false lets SearchView still perform its default action for the event.
        return false
    }

    override fun onQueryTextChange(query: String?): Boolean {
        if (query != null && query.isNotBlank()) {
            searchJob?.cancel()
            searchJob = activity.lifecycleScope.launch {
                 SearchTask(activity, query)
            }
        }
        return false
    }
}
