/*
 * Serves one page of a category's content list, from the local cache when it is fresh and
 * otherwise from the network. invoke reads the cached rows, the last-update time and the stored
 * max page from repo.dao, and builds a cached result only when all three checks pass. Otherwise it
 * fetches the page on Dispatchers.IO through FetchCategoryPage and writes non-empty successful
 * pages back with insertAll. Fetching page 1 also resets repo.loadedPages for the category, which
 * LoadMoreForCategory reads to choose its next page.
 */
package app.repo.category

import android.util.Log
import com.example.tvmon.data.model.CategoryResult
import com.example.tvmon.data.model.Content
import com.example.tvmon.data.model.Pagination
import entity.CachedContentEntity
import remote.FetchCategoryPage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import repository.ContentRepository

class CategoryWithCacheFetch(
    private val repo: ContentRepository,
    private val category: String,
    private val page: Int
): suspend (CoroutineScope) -> CategoryPageResult {
    override suspend fun invoke(scope: CoroutineScope): CategoryPageResult {
            // First, check cache
            val cached = repo.dao.getContents(category, page)
            val lastUpdate = repo.dao.getLastUpdated(category)
            // With no stored max page the bound is 1, so only page 1 can then be served from
            // cache.
            val cachedMaxPage = repo.dao.getMaxPage(category) ?: 1
            val cacheTime = System.currentTimeMillis()
            // Cached pages stay valid for 30 minutes
            val isCacheValid = lastUpdate != null && (cacheTime - lastUpdate) < 1800000L
            Log.w("CategoryCacheRepo", "getCategoryWithCache: $category page=$page, cached=${cached.size}, cacheValid=$isCacheValid, cachedMaxPage=$cachedMaxPage")
            if (cached.isNotEmpty() && isCacheValid && page <= cachedMaxPage) {
                // Return cached data if valid and page is within cached range
                val contentList = cached.map { item ->
                    Content(
                        id = item.contentId,
                        title = item.title,
                        url = item.url,
                        thumbnail = item.thumbnail,
                        category = item.category
                    )
                }
                return@invoke CategoryPageResult(
                    success = true,
                    items = contentList,
                    page = page,
                    pagination = Pagination(currentPage = page, maxPage = cachedMaxPage),
                    fromCache = true
                )
            }
            // Network fetch
            val result: CategoryResult = withContext(Dispatchers.IO, FetchCategoryPage(category, page, repo.remote))
            // Failed or empty results skip the cache write and are returned unchanged with
            // fromCache false.
            if (result.success && result.items.isNotEmpty()) {
                // Save to cache
                val entities = result.items.map { content ->
                    CachedContentEntity(
                        url = content.url,
                        category = category,
                        contentId = content.id,
                        title = content.title,
                        thumbnail = content.thumbnail,
                        page = page,
                        cachedAt = System.currentTimeMillis()
                    )
                }
                repo.dao.insertAll(entities)
                // maxPage is only used in the log below; it is not stored here.
                val maxPage = result.pagination.maxPage
                // A freshly fetched first page restarts paging for this category
                if (page == 1) {
                    repo.loadedPages[category] = 1
                }
                Log.w("CategoryCacheRepo", "getCategoryWithCache: fetched from network, saved ${entities.size} items, maxPage=$maxPage")
            }
            // The page reported is the one in the network result, not necessarily the requested
            // page.
            return@invoke CategoryPageResult(
                success = result.success,
                items = result.items,
                page = result.page,
                pagination = result.pagination,
                fromCache = false
            )
        }
}
