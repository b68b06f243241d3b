package app.search

import androidx.appcompat.widget.SearchView
import androidx.lifecycle.lifecycleScope
import com.example.tvmon.ui.search.SearchActivity
import kotlinx.coroutines.launch

class SearchQueryListener(private val activity: SearchActivity) : SearchView.OnQueryTextListener {

    override fun onQueryTextSubmit(query: String?): Boolean {
        if (query != null && query.length >= 2) {
             activity.lifecycleScope.launch {
                 SearchTask(activity, query)
            }
        }
        return false
    }

    override fun onQueryTextChange(query: String?): Boolean {
        if (query != null && query.isNotBlank()) {
            activity.lifecycleScope.launch {
                 SearchTask(activity, query)
            }
        }
        return false
    }
}
