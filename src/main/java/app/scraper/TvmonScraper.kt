package app.scraper

import com.example.tvmon.data.model.Category
import com.example.tvmon.data.model.CategoryResult
import com.example.tvmon.data.model.ContentDetail
import com.example.tvmon.data.model.Episode
import com.example.tvmon.data.model.SearchResult

/** The site's categories by key, in the order the browse screen shows them. */
val categories: Map<String, Category> = listOf(
    Category("popular", "인기영상", "/"),
    Category("drama", "드라마", "/drama"),
    Category("movie", "영화", "/movie"),
    Category("ent", "예능", "/ent"),
    Category("world", "해외드라마", "/world"),
    Category("animation", "애니메이션", "/animation"),
    Category("kor_movie", "한국영화", "/kor_movie"),
    Category("sisa", "시사/다큐", "/sisa"),
    Category("ott_ent", "OTT 예능", "/ott_ent"),
    Category("ani_movie", "극장판 애니", "/ani_movie"),
    Category("old_ent", "추억의 예능", "/old_ent"),
    Category("old_drama", "추억의 드라마", "/old_drama")
).associateBy { it.key }

/** URL fragments of links that are not titles. */
val excludedWords = listOf("/search", "/bbs/", "/login", "/genre/", "/page/", "javascript:")

fun normalizeUrl(src: String): String = when {
    src.isBlank() -> ""
    src.startsWith("http") -> src
    src.startsWith("//") -> "https:$src"
    else -> "https://tvmon.site" + (if (src.startsWith("/")) src else "/$src")
}

/** A listed item is known by its absolute page URL. */
fun idFromHref(href: String): String = normalizeUrl(href)

class TvmonScraper {
    companion object {
        val CATEGORIES: Map<String, Category> get() = categories
    }

    suspend fun loadDetail(url: String, category: String?): ContentDetail = DetailLoader(url, category)()

    suspend fun getEpisodes(url: String): List<Episode> = loadDetail(url, null).episodes

    suspend fun getCategory(categoryId: String, page: Int): CategoryResult = app.scraper.getCategory(categoryId, page)

    suspend fun search(query: String, page: Int): SearchResult = SearchLoader(query, page)()
}
