/*
 * Builds one page of a category listing by downloading the category's page through fetchHtml,
 * parsing it with Jsoup and turning title links into Content items. The categoryId "popular" takes
 * a separate path: it collects links to several content sections, removes duplicates by title,
 * stops at 40 items and reports a single page. Other categories read links of class "title" under
 * their own path and take the page count from the pagination links. An unknown categoryId or a
 * failed download returns an unsuccessful result with no items instead of throwing.
 */
package app.scraper

import com.example.tvmon.data.model.CategoryResult
import com.example.tvmon.data.model.Content
import com.example.tvmon.data.model.Pagination
import org.jsoup.Jsoup
import java.util.regex.Pattern

/**
 * The lookup in categories runs before any request, so an id missing from that map never causes a
 * network call; its result carries the name Unknown and a 1-of-1 pagination.
 */
suspend fun getCategory(categoryId: String, page: Int = 1): CategoryResult {
    val category = categories[categoryId] ?: return CategoryResult(
        false,
        "Unknown",
        emptyList(),
        page,
        Pagination(1, 1)
    )

    // Page 1 uses the bare category path, while later pages add a query, so page 3 of a path
    // /drama becomes /drama?page=3.
    val url = if (page == 1) {
        "https://tvmon.site${category.path}"
    } else {
        "https://tvmon.site${category.path}?page=$page"
    }

    // A null from fetchHtml, caused by an error or a non-2xx status, gives success false but keeps
    // the category name and the requested page.
    val html = fetchHtml(url) ?: return CategoryResult(
        false,
        category.name,
        emptyList(),
        page,
        Pagination(page, 1)
    )
    val doc = Jsoup.parse(html)
    val contents = mutableListOf<Content>()
    val seenIds = mutableSetOf<String>()

    // 인기영상: 다양한 카테고리의 메인 콘텐츠 사용
    if (categoryId == "popular") {
        val popularContents = mutableListOf<Content>()
        // 이미 추가된 제목
        val seenTitles = mutableSetOf<String>()

        // The selector and the contains checks below name the same nine sections, so a selected
        // link also passes those checks; it must still hold a path segment followed by digits.
        val links = doc.select(
            "a[href*='/drama/'], a[href*='/movie/'], a[href*='/kor_movie/'], a[href*='/world/'], a[href*='/animation/'], a[href*='/ani_movie/'], a[href*='/ent/'], a[href*='/sisa/'], a[href*='/ott_ent/']"
        )
        for (link in links) {
            val href = link.attr("href")
            if (href.isBlank() || seenIds.contains(href)) continue

            // 콘텐츠 링크인지 확인
            if (!href.contains("/drama/") && !href.contains("/movie/") &&
                !href.contains("/kor_movie/") && !href.contains("/world/") &&
                !href.contains("/animation/") && !href.contains("/ani_movie/") &&
                !href.contains("/ent/") && !href.contains("/sisa/") && !href.contains("/ott_ent/")
            ) continue

            // For an href like /drama/123 the first group gives the section drama and the second
            // gives the play id 123; only the first match is used.
            val match = Pattern.compile("/(\\w+)/(\\d+)").matcher(href)
            if (!match.find()) continue

            val mainCategory = match.group(1)
            val playId = match.group(2)
            val id = idFromHref(href)

            val title = link.text().trim()
            // A later link with the same title is dropped even when it points elsewhere.
            if (title.isBlank() || seenTitles.contains(title) || title.length < 2) continue
            seenTitles.add(title)

            // 이미지 찾기
            val img = link.parent()?.selectFirst("img") ?: link.selectFirst("img")
            var imgSrc = img?.attr("src")?.ifBlank { null } ?: img?.attr("data-src") ?: ""

            seenIds.add(id)

            // Relative paths get the site origin put in front, while a missing image stays an
            // empty string.
            if (!imgSrc.startsWith("http")) {
                imgSrc = if (imgSrc.isNotBlank()) "https://tvmon.site$imgSrc" else ""
            }

            popularContents.add(
                Content(
                    id = playId,
                    title = title,
                    url = id,
                    thumbnail = imgSrc,
                    category = mainCategory
                )
            )

            // Collection stops after 40 items, and the popular view has no further pages, hence
            // the fixed single-page pagination.
            if (popularContents.size >= 40) break
        }

        return CategoryResult(
            success = true,
            category = "인기영상",
            items = popularContents,
            page = page,
            pagination = Pagination(page, 1)
        )
    }

    // 기존 카테고리 처리
    val links = doc.select("a.title[href*=/$categoryId/]")

    for (link in links) {
        val href = link.attr("href")
        if (href.isBlank() || !href.contains("/$categoryId/")) continue

        // Duplicates are caught by the idFromHref value, so two title links to the same entry
        // produce one item.
        val id = idFromHref(href)
        if (seenIds.contains(id)) continue
        seenIds.add(id)

        // Here the digits must be followed by a slash, so /drama/123/ gives 123; without a match
        // the item keeps an empty id.
        val match = Pattern.compile("/$categoryId/(\\d+)/").matcher(href)
        val playId = if (match.find()) match.group(1) ?: "" else ""

        val title = link.text().trim()
        // The thumbnail comes from an anchor of class img with exactly the same href anywhere in
        // the document, not from the title link itself.
        val img = doc.selectFirst("a.img[href=$href]")?.selectFirst("img")
        var imgSrc = img?.attr("src") ?: ""

        if (title.isBlank()) continue
        if (!imgSrc.startsWith("http")) imgSrc = "https://tvmon.site$imgSrc"

        contents.add(
            Content(
                id = playId,
                title = title,
                url = id,
                thumbnail = imgSrc,
                category = categoryId
            )
        )
    }

    // 페이지네이션 정보
    val maxPage = doc.select("a[href*='/page/'], a[href*='page=']")
        .mapNotNull {
            // Both /page/N and page=N forms count, and the fold keeps the largest value starting
            // from 1, so links to pages 2 and 7 give maxPage 7, and a page with no such links
            // gives 1.
            val m = Pattern.compile("[/&]?page[=/](\\d+)").matcher(it.attr("href"))
            if (m.find()) m.group(1).toInt() else null
        }
        .fold(1) { max, n -> if (n > max) n else max }

    return CategoryResult(
        success = true,
        category = category.name,
        items = contents,
        page = page,
        pagination = Pagination(currentPage = page, maxPage = maxPage)
    )
}
