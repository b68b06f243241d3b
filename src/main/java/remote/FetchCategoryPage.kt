package remote

import app.scraper.TvmonScraper
import com.example.tvmon.data.model.CategoryResult
import kotlinx.coroutines.CoroutineScope

/** Asks the site for one page of a category. */
class FetchCategoryPage(
    private val category: String,
    private val page: Int,
    private val remote: TvmonScraper
) : suspend (CoroutineScope) -> CategoryResult {
    override suspend fun invoke(scope: CoroutineScope): CategoryResult = remote.getCategory(category, page)
}
