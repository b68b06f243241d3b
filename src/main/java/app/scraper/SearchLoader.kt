/*
 * Fetches one page of tvmon.site search results for the query and collects poster anchors whose
 * href contains a known category path. Each match is deduplicated by its normalized URL and
 * skipped if that URL contains any entry of excludedWords. The rest become Content entries
 * carrying the numeric id, category key, poster and title. A failed fetch returns success=false
 * with no results.
 */
package app.scraper

import com.example.tvmon.data.model.Content
import com.example.tvmon.data.model.SearchResult
import org.jsoup.Jsoup
import java.net.URLEncoder

class SearchLoader(
    private val query: String,
    private val page: Int
) {
    suspend operator fun invoke(): SearchResult {
        // The query is URL-encoded as UTF-8. Page 1 sends no page parameter.
        val searchUrl = if (page == 1) {
            "https://tvmon.site/search?stx=${URLEncoder.encode(query, "UTF-8")}"
        } else {
            "https://tvmon.site/search?stx=${URLEncoder.encode(query, "UTF-8")}&page=$page"
        }

        val html = fetchHtml(searchUrl) ?: return SearchResult(
            success = false, query = query, results = emptyList(), page = page
        )

        val doc = Jsoup.parse(html)
        val results = mutableListOf<Content>()
        val seenUrls = mutableSetOf<String>()

        for (aTag in doc.select("a.poster[href*='/movie/'], a.poster[href*='/drama/'], a.poster[href*='/ent/'], a.poster[href*='/world/'], a.poster[href*='/animation/'], a.poster[href*='/kor_movie/'], a.poster[href*='/old_ent/'], a.poster[href*='/sisa/'], a.poster[href*='/ott_ent/'], a.poster[href*='/ani_movie/']")) {
            val href = aTag.attr("href")
            if (href.isBlank()) continue

            val fullUrl = normalizeUrl(href)
            if (fullUrl in seenUrls) continue
            if (excludedWords.any { it in fullUrl }) continue
            // A URL is recorded as seen before its title is checked, so a later anchor with the
            // same URL is skipped even if this one adds no result.
            seenUrls.add(fullUrl)

            // Takes the first all-digit path segment, so "/drama/123/4" gives "123". When no such
            // segment exists the id is empty.
            val idMatch = Regex("/(\\d+)(?:/|$|\\?)").find(href)
            val itemId = idMatch?.groupValues?.get(1) ?: ""

            // Uses the first key of categories for which "/key/" appears in the href, or "unknown"
            // when none does.
            val cat = categories.keys.firstOrNull { "/$it/" in href } ?: "unknown"

            val imgTag = aTag.selectFirst("img")
            // Falls back to data-src when src is blank. A relative path gets the site host put in
            // front of it.
            var poster = imgTag?.attr("src")?.ifBlank { null } ?: imgTag?.attr("data-src") ?: ""
            if (poster.isNotBlank() && !poster.startsWith("http")) {
                poster = "https://tvmon.site$poster"
            }

            // The title is taken from a sibling a.title under the same parent, then from the
            // anchor's title attribute, then from its text. Anchors with no title at all are left
            // out.
            val titleTag = aTag.parent()?.selectFirst("a.title")
            var title = titleTag?.text()?.trim() ?: ""
            if (title.isBlank()) {
                title = aTag.attr("title")
                if (title.isBlank()) title = aTag.text().trim()
            }

            if (title.isNotBlank()) {
                results.add(Content(itemId, title, fullUrl, poster, cat))
            }
        }

        return SearchResult(success = true, query = query, results = results, page = page)
    }
}
