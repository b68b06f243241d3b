/*
 * A search screen that connects a SearchView to a list of results. The query listener and the
 * result click listener both receive the activity. The scraper is built lazily on first use, and a
 * query passed in the intent is filled in and submitted during onCreate.
 */
package com.example.tvmon.ui.search

import android.os.Bundle
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.search.ResultClickListener
import app.search.SearchQueryListener
import app.search.SearchResultsAdapter
import app.scraper.TvmonScraper
import app.tasks.BaseActivity
import com.example.tvmon.R

class SearchActivity : BaseActivity() {

    /**
     * The first call to `.value` builds the scraper under a lock, so concurrent callers get the
     * same instance; if it is never read, nothing is built.
     */
    val lazyScraper = lazy(LazyThreadSafetyMode.SYNCHRONIZED) { TvmonScraper() }

    lateinit var searchView: SearchView
    lateinit var resultsView: RecyclerView
    lateinit var resultsAdapter: SearchResultsAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search)

        searchView = findViewById(R.id.search_view)
        resultsView = findViewById(R.id.search_results)

        // The adapter and listeners are set up before setQuery at the end, which submits and so
        // can call the query listener immediately.
        resultsAdapter = SearchResultsAdapter(ResultClickListener(this))
        resultsView.layoutManager = LinearLayoutManager(this)
        resultsView.adapter = resultsAdapter
        resultsView.setHasFixedSize(false)

        searchView.setOnQueryTextListener(SearchQueryListener(this))

        searchView.requestFocus()

        // Fill in and submit a query passed by the caller
        val initialQuery = intent.getStringExtra("initial_query")
        // A null or blank query skips the automatic submission.
        if (!initialQuery.isNullOrBlank()) {
            searchView.setQuery(initialQuery, true)
        }
    }

}
