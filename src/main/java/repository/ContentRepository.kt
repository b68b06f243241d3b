package repository

import app.repo.category.CategoryPageResult
import app.repo.category.CategoryWithCacheFetch
import app.repo.category.LoadMoreForCategory
import app.scraper.TvmonScraper
import com.example.tvmon.data.model.Content
import entity.CachedContentDao
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Category pages from the Room cache, or from the site when the cache has none fresh. */
class ContentRepository(val dao: CachedContentDao, val remote: TvmonScraper) {
    /** Category key to the last page loaded for it. */
    val loadedPages: MutableMap<String, Int> = ConcurrentHashMap()

    suspend fun fetchCategoryWithCache(category: String, page: Int): CategoryPageResult =
        withContext(Dispatchers.IO, CategoryWithCacheFetch(this, category, page))

    suspend fun loadMoreForCategory(category: String): List<Content> =
        withContext(Dispatchers.IO, LoadMoreForCategory(this, category))

    suspend fun clearCache() {
        withContext(Dispatchers.IO) { dao.deleteAll() }
        loadedPages.clear()
    }
}

/** Injected by the browse screen; it holds no data yet. */
class UserDataRepository
