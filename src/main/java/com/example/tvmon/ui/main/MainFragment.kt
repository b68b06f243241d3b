/*
 * Builds the TV browse screen. On its first start, every category in TvmonScraper.CATEGORIES is
 * fetched at the same time, and each one that returns items becomes a header row of cards,
 * followed by one settings row. Clicks open the details, settings or search screens. Selecting
 * content in a row that holds enough cards fetches page 2 of that category and appends it to the
 * same row. rowsByKey links each category key to its row adapter, is filled during the first load
 * and is read by onItemSelected, while loadingByKey stops a row's extra load from starting twice.
 */
package com.example.tvmon.ui.main

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.leanback.app.BrowseSupportFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.ListRowPresenter
import androidx.leanback.widget.OnItemViewClickedListener
import androidx.leanback.widget.OnItemViewSelectedListener
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.Row
import androidx.leanback.widget.RowPresenter
import androidx.leanback.widget.SearchOrbView
import androidx.lifecycle.lifecycleScope

import com.example.tvmon.R
import com.example.tvmon.data.model.Category
import com.example.tvmon.data.model.Content
import com.example.tvmon.ui.detail.DetailsActivity
import com.example.tvmon.ui.search.SearchActivity
import com.example.tvmon.ui.settings.SettingsActivity

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

import org.koin.android.ext.android.inject

import presenter.CardPresenter
import repository.ContentRepository
import repository.UserDataRepository
import app.scraper.TvmonScraper
import app.repo.category.CategoryPageResult

class MainFragment : BrowseSupportFragment(), OnItemViewClickedListener, OnItemViewSelectedListener {

    private val repository: ContentRepository by inject()
    private val userDataRepository: UserDataRepository by inject()
    /**
     * Held only in this fragment instance, so a newly created fragment loads its categories again.
     */
    private var categoriesLoaded = false

    /**
     * Root adapter of the browse list: category rows in CATEGORIES order, then the settings row
     * last.
     */
    private val rowsAdapter = ArrayObjectAdapter(ListRowPresenter())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        Log.w("TVMON_MAIN", "=== MainFragment onCreate ===")

        setupUI()

        setOnItemViewClickedListener(this)
    }

    override fun onStart() {
        super.onStart()
        Log.w("TVMON_MAIN", "=== MainFragment onStart ===")
        
        if (!categoriesLoaded) {
            Log.w("TVMON_MAIN", "=== loadData called ===")
            // Set as the load starts, so a return to the screen while it runs, or after it ended
            // even with every category failed, does not load again.
            categoriesLoaded = true
            lifecycleScope.launch {
                loadCategories()
            }
        }
    }

    private fun setupUI() {
        Log.w("TVMON_MAIN", "setupUI: Setting up UI")
        // Shows the header column that lists each row's name.
        headersState = HEADERS_ENABLED
        title = getString(R.string.browse_title)

        brandColor = ContextCompat.getColor(requireContext(), R.color.accent)

        val searchAffordanceColor = ContextCompat.getColor(requireContext(), R.color.accent)
        searchAffordanceColors = SearchOrbView.Colors(searchAffordanceColor, searchAffordanceColor, 0)

        adapter = rowsAdapter
        setOnItemViewClickedListener(this)
        setOnItemViewSelectedListener(this)
        setOnSearchClickedListener {
            startActivity(Intent(requireContext(), SearchActivity::class.java))
        }
        Log.w("TVMON_MAIN", "setupUI: UI setup complete, adapter set")
    }

    private suspend fun loadCategories() {
        Log.w("TVMON_MAIN", "=== loadCategories: Starting ===")
        var successCount = 0
        var failCount = 0

        // coroutineScope returns only after every async child has finished, so all fetches are
        // complete before any row is added. loadCategoryRow catches its own errors, so one failed
        // category does not cancel the others.
        val deferredRows = coroutineScope {
            TvmonScraper.CATEGORIES.entries.map { (key, category) ->
                async {
                    val result = loadCategoryRow(category)
                    Pair(key, result)
                }
            }
        }

        // Awaiting in list order keeps the rows in CATEGORIES order whatever order the fetches
        // finish in; with three categories where the second fails, rows one and three are added
        // and fail=1.
        deferredRows.forEach { deferred ->
            val (_, result) = deferred.await()
            if (result != null) {
                activity?.runOnUiThread { rowsAdapter.add(result) }
                successCount++
            } else {
                failCount++
            }
        }

        Log.w("TVMON_MAIN", "=== loadCategories COMPLETE: success=$successCount, fail=$failCount ===")
        // Checked before the settings row is appended, so it counts only category rows; when every
        // category fails, the toast shows and the settings row is still added.
        if (rowsAdapter.size() == 0) {
            Toast.makeText(requireContext(), "카테고리를 불러오지 못했습니다", Toast.LENGTH_LONG).show()
        }
        val settingsAdapter = ArrayObjectAdapter(CardPresenter()).apply { add(SettingsItem()) }
        activity?.runOnUiThread { rowsAdapter.add(ListRow(HeaderItem("설정"), settingsAdapter)) }
        // Runs after the row adds have been queued, so the focus lands on the first row once it
        // exists.
        activity?.runOnUiThread { setSelectedPosition(0) }
    }

    /**
     * Builds one category row from page 1 and returns null when the result failed, is empty or
     * throws. As a side effect, it stores the row's adapter under the category key so
     * onItemSelected can later append to it.
     */
    private suspend fun loadCategoryRow(category: Category): ListRow? {
        return try {
            Log.w("TVMON_MAIN", "loadCategoryRow: ${category.key}")
            val result: CategoryPageResult = repository.fetchCategoryWithCache(category.key, 1)
            if (result.success && result.items.isNotEmpty()) {
                val listRowAdapter = ArrayObjectAdapter(CardPresenter()).apply { result.items.forEach { t -> add(t) } }
                // The async blocks inherit the lifecycleScope main dispatcher, so these map writes
                // run one at a time.
                rowsByKey[category.key] = listRowAdapter
                val header = HeaderItem(category.name)
                val row = ListRow(header, listRowAdapter)
                Log.w("TVMON_MAIN", "Prepared ROW: ${category.name} with ${result.items.size} items (fromCache=${result.fromCache})")
                row
            } else {
                Log.w("TVMON_MAIN", "No items for ${category.key}")
                null
            }
        } catch (e: Exception) {
            Log.e("TVMON_MAIN", "ERROR loading ${category.key}: ${e::class.java.simpleName}: ${e.message}", e)
            null
        }
    }

    override fun onItemClicked(
        itemViewHolder: Presenter.ViewHolder?,
        item: Any?,
        rowViewHolder: RowPresenter.ViewHolder?,
        row: Row?
    ) {
        Log.w("TVMON_MAIN", "=== onItemClicked: item=${item} ===")
        when (item) {
            is Content -> {
                Log.w("TVMON_MAIN", "Content clicked: ${item.title}, url=${item.url}")
                // The whole Content object is passed as the extra named extra_content.
                val intent = Intent(requireContext(), DetailsActivity::class.java).apply {
                    putExtra("extra_content", item)
                }
                startActivity(intent)
            }
            is SettingsItem -> {
                Log.w("TVMON_MAIN", "Settings clicked")
                startActivity(Intent(requireContext(), SettingsActivity::class.java))
            }
            else -> Log.w("TVMON_MAIN", "Unknown item type: ${item?.javaClass?.simpleName}")
        }
    }

    override fun onItemSelected(
        itemViewHolder: Presenter.ViewHolder?,
        item: Any?,
        rowViewHolder: RowPresenter.ViewHolder?,
        row: Row?
    ) {
        // Load more items for a row once it holds at least six entries and is not already loading
        if (item != null && item is Content && row is ListRow) {
            // Maps the selected row back to its category by header name, then by key, to find the
            // adapter stored at first load.
            val index = rowsAdapter.indexOf(row)
            if (index >= 0) {
                (rowsAdapter.get(index) as? ListRow)?.let { r ->
                    val title = r.headerItem?.name ?: return
                    // The first category whose name equals the header wins. A header not in
                    // CATEGORIES ends the handler.
                    val key = TvmonScraper.CATEGORIES.entries.firstOrNull { (_, category) ->
                        category.name == title
                    }?.key ?: return
                    val rowAdapter = rowsByKey[key] ?: return
                    if (loadingByKey[key] == true) return
                    val size = rowAdapter.size()
                    val last = size - 1
                    val threshold = 5
                    // The test uses the row's size, not the selected card's position, so any card
                    // in a long enough row starts the load.
                    if (last >= threshold) {
                        lifecycleScope.launch {
                            loadingByKey[key] = true
                            try {
                                // Always asks for page 2. A result with success false adds nothing
                                // and leaves the flag set.
                                val result = repository.fetchCategoryWithCache(key, 2)
                                if (result.success) {
                                    result.items.forEach { t -> rowAdapter.add(t) }
                                }
                            } catch (e: Exception) {
                                Log.e("TVMON_MAIN", "ERROR loading more $key: ${e.message}", e)
                                // Cleared only on an exception, so a later selection can retry.
                                // After a request that completes, the flag stays true and that row
                                // does not load again.
                                loadingByKey[key] = false
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Per-key flag for a running or finished page-2 load; a missing key counts as not loading.
     */
    private val loadingByKey = mutableMapOf<String, Boolean>()

    /**
     * Category key to the card adapter of its row, filled only for rows that were added with
     * items.
     */
    private val rowsByKey = mutableMapOf<String, ArrayObjectAdapter>()

    /**
     * Marker item for the settings row. onItemClicked matches it by type to open the settings
     * screen.
     */
    data class SettingsItem(val title: String = "설정")
}
