/*
 * Fetches the page after the last one loaded for a category, caches its items and advances the
 * per-category counter in repo.loadedPages, which CategoryWithCacheFetch resets to 1 whenever it
 * fetches page 1.
 */
package app.repo.category

import android.util.Log
import com.example.tvmon.data.model.CategoryResult
import com.example.tvmon.data.model.Content
import entity.CachedContentEntity
import remote.FetchCategoryPage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import repository.ContentRepository

class LoadMoreForCategory(
    private val repo: ContentRepository,
    private val category: String
): suspend (CoroutineScope) -> List<Content> {
    override suspend fun invoke(scope: CoroutineScope): List<Content> {
        // The next page follows the last page loaded for this category
        val lastCachedPage = repo.loadedPages[category] ?: 1
        val nextPage = lastCachedPage + 1
        Log.w("CategoryCacheRepo", "loadMoreForCategory: $category currentPage=$lastCachedPage, nextPage=$nextPage")
        val result: CategoryResult = withContext(Dispatchers.IO, FetchCategoryPage(category, nextPage, repo.remote))
        if (result.success && result.items.isNotEmpty()) {
            val entities = result.items.map { content ->
                CachedContentEntity(
                    url = content.url,
                    category = category,
                    contentId = content.id,
                    title = content.title,
                    thumbnail = content.thumbnail,
                    page = nextPage,
                    cachedAt = System.currentTimeMillis()
                )
            }
            repo.dao.insertAll(entities)
            // The counter moves only after a successful, non-empty fetch, so a failed or empty
            // page is requested again on the next call.
            repo.loadedPages[category] = nextPage
            Log.w("CategoryCacheRepo", "loadMoreForCategory: saved ${entities.size} items for page $nextPage")
        } else {
            Log.w("CategoryCacheRepo", "loadMoreForCategory: no more items for $category")
        }
        // The result's items are returned in every case, including failures.
        return result.items
    }
}
